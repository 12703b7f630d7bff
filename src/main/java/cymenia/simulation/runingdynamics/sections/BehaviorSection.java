package cymenia.simulation.runingdynamics.sections;

import java.util.ArrayList;
import java.util.List;

/**
 * One phase of running: accelerating, cruising or braking.
 */
public class BehaviorSection {
	/**
	 * Filled by MovingSection through this getter.
	 */
	private final List<DiscretePoint> points = new ArrayList<>();

	BehaviorSection() {
	}

	public List<DiscretePoint> getPoints() {
		return points;
	}
}
