package cymenia.simulation.disturbances;

import cymenia.units.Duration;

/**
 * One drawn disturbance: how long it holds the train.
 */
public class Disturbance {
	/**
	 * Draws for the same trip, type and index are summed into one Disturbance.
	 */
	private final Duration duration;

	public Disturbance(Duration duration) {
		this.duration = duration;
	}

	public Duration getDuration() {
		return duration;
	}
}
