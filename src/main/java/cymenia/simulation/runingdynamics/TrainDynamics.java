/*
 * Immutable snapshot of a train's head position and velocity at a given time. The constructor
 * stores the three values without checks, and the getters only return them.
 */
package cymenia.simulation.runingdynamics;

import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.units.Time;
import cymenia.units.Velocity;

/**
 * Where the train's head is, and how fast it runs, at a time.
 */
public class TrainDynamics {
	/**
	 * UpdateLocationEvent takes its scheduled time from this field.
	 */
	private final Time time;
	private final RelativePosition headPosition;
	private final Velocity velocity;

	public TrainDynamics(Time time, RelativePosition headPosition, Velocity velocity) {
		this.time = time;
		this.headPosition = headPosition;
		this.velocity = velocity;
	}

	public Time getTime() {
		return time;
	}

	public RelativePosition getHeadPosition() {
		return headPosition;
	}

	public Velocity getVelocity() {
		return velocity;
	}

	@Override
	public String toString() {
		return "TrainDynamics [" + time + ", " + headPosition + ", " + velocity + "]";
	}
}
