/*
 * Builds courses for the first section of a trip from W to P1 in the crossing example, both
 * minimum running time and the calculator chosen by Utilities. It checks length, standstill at
 * both ends and the 120 km/h ceiling. It then compares running time against the 08:01 to 08:05
 * schedule, energy use, braking ahead of a slower stretch, and how a distance along the course
 * maps to a link position.
 */
package cymenia.simulation.runingdynamics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import cymenia.example.CrossingExample;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.service.InfrastructureService;
import cymenia.simulation.runingdynamics.sections.DiscretePoint;
import cymenia.timetable.dto.TripElement;
import cymenia.timetable.dto.TripSection;
import cymenia.timetable.dto.Trip;
import cymenia.units.Energy;
import cymenia.units.Length;
import cymenia.units.Time;
import cymenia.units.Velocity;

class RunningDynamicsTest {
	private final CrossingExample example = CrossingExample.create(new InfrastructureService());
	private final LinkPath path = example.wToP1;
	/** W to P1, 3750 m, leaving at 08:01 and due at 08:05. */
	private final TripSection section = Trip.create("1", example.train, Arrays.asList(
			TripElement.create(example.w, Time.getInstance(8, 0, 0), Time.getInstance(8, 1, 0), path),
			TripElement.create(example.p1, Time.getInstance(8, 5, 0), Time.getInstance(8, 6, 0), LinkPath.create())))
			.getTripSections().get(0);
	/**
	 * The course starts at standstill at the path's start, at the section's 08:01 departure.
	 */
	private final TrainDynamics start = new TrainDynamics(Time.getInstance(8, 1, 0), path.getStartPosition(), Velocity.fromKilometerPerHour(0));

	/**
	 * Seconds from the 08:01 departure to the course state at the path's full length.
	 */
	private static double runningSeconds(Course course, LinkPath path) {
		return course.getDynamics(path.getLength()).getTime().getDifference(Time.getInstance(8, 1, 0)).getSecond();
	}

	/**
	 * Sums the energy entries, counting null ones as zero. It parses the leading number of each
	 * Energy's text form, so it relies on that text starting with the value followed by a space.
	 */
	private static double joules(Course course) {
		double joules = 0;
		for (Energy energy : course.calculateEnergy(CrossingExample.createTrain(null))) {
			joules += (energy == null) ? 0 : Double.parseDouble(energy.toString().split(" ")[0]);
		}
		return joules;
	}

	@Test
	void minimumEnergyCourseUsesTheScheduledTime() {
		Course fastest = new MinRunningTimeRDC(example.train, section).buildCourse(start, path, 1, null);
		Course course = Utilities.getCalculator(example.train, section).buildCourse(start, path, 1, null);

		// Both courses must cover all 3750 m, start and end at standstill, and never exceed 120
		// km/h at any point.
		for (Course c : Arrays.asList(fastest, course)) {
			assertEquals(3750, c.getLength().getMeter(), 1e-6);
			assertEquals(0, c.getPoints().get(0).getVelocity().getMeterPerSecond());
			assertEquals(0, c.getDynamics(path.getLength()).getVelocity().getMeterPerSecond(), 1e-6);
			for (DiscretePoint point : c.getPoints()) {
				assertTrue(point.getVelocity().getKilometerPerHour() <= 120 + 1e-6);
			}
		}
		// The fastest course needs less than 200 s, well inside the 240 s allowed.
		assertTrue(runningSeconds(fastest, path) < 200, "minimum running time " + runningSeconds(fastest, path));
		// 08:01 to 08:05 is 240 s. The energy-saving course should use that time to within 3 s,
		// spending the spare time instead of running flat out.
		assertEquals(240, runningSeconds(course, path), 3);
		assertTrue(joules(course) < joules(fastest));
	}

	@Test
	void brakesForALowerLineSpeedAheadAndLocatesTheHead() {
		Course course = new MinRunningTimeRDC(example.train, section).buildCourse(start, path, 1, null);
		// the straight way through SW1 (100 km/h) starts 3300 m ahead, after 3000 m at 120 km/h, reached by 2800 m
		assertTrue(course.getDynamics(Length.fromMeter(2800)).getVelocity().getKilometerPerHour() > 110);
		assertTrue(course.getDynamics(Length.fromMeter(3300)).getVelocity().getKilometerPerHour() <= 100 + 1e-6);

		// 1000 m into the course, the head must sit 700 m into the path's second link. Its time
		// must lie strictly between departure and arrival at the path's end.
		TrainDynamics inside = course.getDynamics(Length.fromMeter(1000));
		assertEquals(path.getLinkEdges().get(1).getLink(), inside.getHeadPosition().getLink());
		assertEquals(700, inside.getHeadPosition().getDistance().getMeter(), 1e-6);
		assertTrue(inside.getTime().compareTo(start.getTime()) > 0
				&& inside.getTime().compareTo(course.getDynamics(path.getLength()).getTime()) < 0);
	}
}
