/*
 * One step of a computed course, together with sums over a list of steps. getTotalLength adds the
 * step lengths and getTotalDuration adds the step durations, so a course's distance and running
 * time both follow from its points.
 */
package cymenia.simulation.runingdynamics.sections;

import java.util.List;

import cymenia.units.Duration;
import cymenia.units.Length;
import cymenia.units.Velocity;

/**
 * One step of a course: its length, the velocity at its end and its duration.
 */
public class DiscretePoint {
	private final Length distance;
	private final Velocity velocity;
	private final Duration duration;

	public DiscretePoint(Length distance, Velocity velocity, Duration duration) {
		this.distance = distance;
		this.velocity = velocity;
		this.duration = duration;
	}

	public Length getDistance() {
		return distance;
	}

	public Velocity getVelocity() {
		return velocity;
	}

	public Duration getDuration() {
		return duration;
	}

	public static Length getTotalLength(List<DiscretePoint> points) {
		// Sums in meters as a double, so an empty list gives 0 m.
		double meter = 0;
		for (DiscretePoint point : points) {
			meter += point.distance.getMeter();
		}
		return Length.fromMeter(meter);
	}

	public static Duration getTotalDuration(List<DiscretePoint> points) {
		// Sums in milliseconds; for example, steps of 2000 ms and 1500 ms give 3500 ms. A
		// zero-length dwell step adds only time.
		double milliSecond = 0;
		for (DiscretePoint point : points) {
			milliSecond += point.duration.getTotalMilliSecond();
		}
		return Duration.fromTotalMilliSecond(milliSecond);
	}
}
