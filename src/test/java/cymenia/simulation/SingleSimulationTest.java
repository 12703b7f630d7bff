/*
 * Runs single simulations on small networks and checks delays, train position and dispatch timing
 * for one train on time, two opposing trains whose grant of a single-track block could lock them
 * face to face, two trains crossing at the example's loop, and a distant signal at a stop passed
 * without dwelling. Each test instance owns a fresh network and timetable.
 */
package cymenia.simulation;

import static cymenia.example.CrossingExample.edge;
import static cymenia.example.CrossingExample.path;
import static cymenia.example.CrossingExample.position;
import static cymenia.example.CrossingExample.route;
import static cymenia.example.CrossingExample.signal;
import static cymenia.example.CrossingExample.stop;
import static cymenia.example.CrossingExample.track;
import static cymenia.example.CrossingExample.whole;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import cymenia.dispatching.FCFSDispatchingSystem;
import cymenia.example.CrossingExample;
import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.object.dto.OperationalPoint;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.service.InfrastructureService;
import cymenia.infrastructure.signalling.dto.DistantSignal;
import cymenia.infrastructure.signalling.dto.PartialRoute;
import cymenia.infrastructure.signalling.dto.Route;
import cymenia.rollingstock.service.RollingStockServiceUtility;
import cymenia.simulation.deadlock.DeadlockTestResult;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.logs.DelayLogger;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.timetable.dto.Trip;
import cymenia.timetable.dto.TripElement;
import cymenia.timetable.service.TimetableService;
import cymenia.units.Duration;
import cymenia.units.Time;

class SingleSimulationTest {
	private final InfrastructureService network = new InfrastructureService();
	private final TimetableService timetable = new TimetableService();

	private SingleSimulationManager simulation() {
		// Hands this instance's network and timetable to the manager through lambdas, with the
		// shared rolling-stock utility.
		return SingleSimulationManager.getInstance(() -> network, RollingStockServiceUtility.getInstance(), () -> timetable);
	}

	private static void assertOnTime(Duration[] delays) {
		for (Duration delay : delays) {
			// Each delay must be within 5 s of zero; the message shows the whole array.
			assertEquals(0, delay.getSecond(), 5, Arrays.toString(delays));
		}
	}

	@Test
	void aTrainRunsItsTimetable() {
		CrossingExample example = CrossingExample.create(network);
		timetable.addTrip(example.eastbound("101", 8, 0));
		SingleSimulationManager simulation = simulation();
		simulation.run();

		DelayLogger delays = simulation.getDelayLogger();
		// The logger holds three arrival slots for trip 101.
		assertEquals(3, delays.getDelays("101", 1).length);
		assertOnTime(delays.getDelays("101", 1));
		assertOnTime(delays.getDelays("101", 2));
		AbstractTrainSimulator train = simulation.getTrainSimulators().get(0);
		assertEquals(3, train.getTrain().getStatus());
		// At 8:00:30 the train's coordinates must begin with the points (150, 0) and (300, 0), at
		// 8:03 they must differ, and at 9:00 there are none.
		String atW = String.valueOf(train.getLastCoordinates(Time.getInstance(8, 0, 30)));
		String onLine = String.valueOf(train.getLastCoordinates(Time.getInstance(8, 3, 0)));
		assertTrue(atW.startsWith("[(150.0, 0.0), (300.0, 0.0)"), atW);
		assertNotEquals(atW, onLine);
		assertNull(train.getLastCoordinates(Time.getInstance(9, 0, 0)));
	}

	@Test
	void aGrantThatWouldLockTwoTrainsFaceToFaceWaits() {
		// W - block 1 - middle signal - block 2 - E, single track
		Station w = Station.create("W");
		Station e = Station.create("E");
		// Four links of 600, 3000, 3000 and 600 m lie end to end on y 0 from x 0 to 7200; only the
		// outer two belong to stations.
		Link tw = track("TW", w, 600, 0, 0, 600, 0);
		Link l1 = track("L1", null, 3000, 600, 0, 3600, 0);
		Link l2 = track("L2", null, 3000, 3600, 0, 6600, 0);
		Link te = track("TE", e, 600, 6600, 0, 7200, 0);
		// Eastbound, SW to ME covers TW and L1 and ME to SEE covers L2 and TE; westbound mirrors
		// this on reversed links, so both directions need L1 and L2.
		network.addRoute(route(signal("SW", tw, 0), signal("ME", l1, 3000), whole(tw), whole(l1)));
		network.addRoute(route(signal("ME", l1, 3000), signal("SEE", te, 600), whole(l2), whole(te)));
		network.addRoute(route(signal("SE", te.getReverse(), 0), signal("MW", l2.getReverse(), 3000), whole(te.getReverse()), whole(l2.getReverse())));
		network.addRoute(route(signal("MW", l2.getReverse(), 3000), signal("SWW", tw.getReverse(), 600), whole(l1.getReverse()), whole(tw.getReverse())));
		OperationalPoint atW = stop("W", tw, 300);
		OperationalPoint atE = stop("E", te, 300);
		// Train 1 arrives at W at 8:00:30 and departs 8:01; train 2 departs E at 8:01 and is due
		// at W at 8:08, so both want the single track at once.
		timetable.addTrip(Trip.create("1", CrossingExample.createTrain(null), Arrays.asList(
				TripElement.create(atW, Time.getInstance(8, 0, 30), Time.getInstance(8, 1, 0),
						path(edge(tw, 300, 600), whole(l1), whole(l2), edge(te, 0, 300))),
				TripElement.create(atE, Time.getInstance(8, 9, 0), Time.getInstance(8, 10, 0), LinkPath.create()))));
		timetable.addTrip(Trip.create("2", CrossingExample.createTrain(null), Arrays.asList(
				TripElement.create(atE, Time.getInstance(8, 0, 0), Time.getInstance(8, 1, 0),
						path(edge(te.getReverse(), 300, 600), whole(l2.getReverse()), whole(l1.getReverse()), edge(tw.getReverse(), 0, 300))),
				TripElement.create(atW, Time.getInstance(8, 8, 0), Time.getInstance(8, 9, 0), LinkPath.create()))));
		// Collects every request the dispatcher receives, before delegating, so the test can find
		// train 1's first one.
		List<RequestResourceEvent> dispatched = new ArrayList<>();
		SingleSimulationManager simulation = simulation();
		simulation.setDispatchingSystem(new FCFSDispatchingSystem() {
			@Override
			public TreeMap<Double, List<DeadlockTestResult>> dispatch(List<DeadlockTestResult> passedResults, Time time) {
				passedResults.forEach(result -> dispatched.add(result.getRequestEvent()));
				return super.dispatch(passedResults, time);
			}
		});
		simulation.run();

		RequestResourceEvent firstOfTrain1 = dispatched.stream().filter(r -> r.getSource().getTrain().getNumber().equals("1")).findFirst().get();
		// That first request must carry 8:00:30, train 1's arrival at W, as its last deadlock test
		// time.
		assertEquals(Time.getInstance(8, 0, 30), firstOfTrain1.getLastDeadlockTestTime());
		DelayLogger delays = simulation.getDelayLogger();
		// Train 2 must keep its timetable at each arrival.
		assertOnTime(delays.getDelays("2", 1));
		// train 1 waits at W until train 2 has arrived there
		assertTrue(delays.getDelays("1", 2)[0].getSecond() > 6 * 60, "dep " + Arrays.toString(delays.getDelays("1", 2)));
		// The wait at W carries through, so train 1 also reaches E over 60 s late.
		assertTrue(delays.getDelays("1", 1)[1].getSecond() > 60, Arrays.toString(delays.getDelays("1", 1)));
	}

	@Test
	void opposingTrainsCrossAtThePassingLoop() {
		CrossingExample example = CrossingExample.create(network);
		timetable.addTrip(example.eastbound("101", 8, 0));
		// Starting 202 two minutes after 101 makes the two meet while both are running.
		timetable.addTrip(example.westbound("202", 8, 2));
		SingleSimulationManager simulation = simulation();
		simulation.run();

		DelayLogger delays = simulation.getDelayLogger();
		assertOnTime(delays.getDelays("202", 1));
		// Only 101's first two departures must be on time, leaving room for the crossing wait
		// later on.
		assertOnTime(Arrays.copyOf(delays.getDelays("101", 2), 2));
		// 101 leaves the loop only once 202 has cleared the single track towards E
		assertTrue(delays.getDelays("101", 1)[2].getSecond() > 10);
	}

	@Test
	void aDistantSignalAtAStopPassedThroughRequestsTheNextRoute() {
		// The signal and the stop share one distance; run often so that the signal comes first.
		for (int run = 0; run < 20; run++) {
			// Fresh services each run, shadowing the fields, so nothing carries over between runs.
			InfrastructureService network = new InfrastructureService();
			TimetableService timetable = new TimetableService();
			Link tw = track("TW", Station.create("W"), 600, 0, 0, 600, 0);
			Link l1 = track("L1", null, 3000, 600, 0, 3600, 0);
			Link te = track("TE", Station.create("E"), 600, 3600, 0, 4200, 0);
			network.addRoute(route(signal("SW", tw, 0), signal("ME", l1, 3000), whole(tw), whole(l1)));
			// The route ME to SEE gets distant signal DE at 300 m on TW, the same spot as the W
			// stop, and one partial route over TE.
			network.addRoute(Route.create(signal("ME", l1, 3000), signal("SEE", te, 600), DistantSignal.create("DE", position(tw, 300)),
					Arrays.asList(PartialRoute.create(path(whole(te))))));
			OperationalPoint atW = stop("W", tw, 300);
			// Arrival and departure at W are both 8:00, so the dwell is zero and the train passes
			// W without stopping.
			timetable.addTrip(Trip.create("1", CrossingExample.createTrain(null), Arrays.asList(
					TripElement.create(atW, Time.getInstance(8, 0, 0), Time.getInstance(8, 0, 0), path(edge(tw, 300, 600), whole(l1), edge(te, 0, 300))),
					TripElement.create(stop("E", te, 300), Time.getInstance(8, 4, 0), Time.getInstance(8, 5, 0), LinkPath.create()))));
			SingleSimulationManager simulation = SingleSimulationManager.getInstance(() -> network, RollingStockServiceUtility.getInstance(), () -> timetable);
			simulation.run();

			// Each of the 20 runs must reach every stop within 5 s of the timetable.
			assertOnTime(simulation.getDelayLogger().getDelays("1", 1));
		}
	}
}
