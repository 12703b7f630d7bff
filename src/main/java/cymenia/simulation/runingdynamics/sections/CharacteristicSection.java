package cymenia.simulation.runingdynamics.sections;

import java.util.ArrayList;
import java.util.List;

/**
 * A stretch of one speed limit, the lower of line speed and the train's maximum.
 */
public class CharacteristicSection {
	/**
	 * MovingSection starts a new one whenever the speed limit changes between consecutive edges.
	 */
	private final List<BehaviorSection> behaviorSections = new ArrayList<>();

	CharacteristicSection() {
	}

	public List<BehaviorSection> getBehaviorSections() {
		return behaviorSections;
	}
}
