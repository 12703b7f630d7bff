/*
 * Checks how disturbances reach runs on the crossing example: batches with entry-delay probability
 * 1 and 0 against an undisturbed run, definitions that do not apply yielding nothing, a given
 * running-time extension showing as arrival delay, and a batch stopped mid-run leaving null logger
 * slots. Each instance holds trip 101 at 8:00 and 202 at 8:30.
 */
package cymenia.simulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

import cymenia.dispatching.FCFSDispatchingSystem;
import cymenia.example.CrossingExample;
import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.service.InfrastructureService;
import cymenia.rollingstock.dto.TrainClass;
import cymenia.rollingstock.service.RollingStockServiceUtility;
import cymenia.simulation.deadlock.DeadlockTestResult;
import cymenia.simulation.disturbances.DistributionDefinition;
import cymenia.simulation.disturbances.DistributionType;
import cymenia.simulation.disturbances.Disturbance;
import cymenia.simulation.disturbances.DisturbanceDefinition;
import cymenia.simulation.disturbances.DisturbanceGenerator;
import cymenia.simulation.disturbances.DisturbanceType;
import cymenia.simulation.logs.DelayLogger;
import cymenia.timetable.service.TimetableService;
import cymenia.units.Duration;
import cymenia.units.Time;

class DisturbedSimulationTest {
	private final InfrastructureService network = new InfrastructureService();
	private final TimetableService timetable = new TimetableService();
	private final CrossingExample example = CrossingExample.create(network);

	DisturbedSimulationTest() {
		timetable.addTrip(example.eastbound("101", 8, 0));
		timetable.addTrip(example.westbound("202", 8, 30));
	}

	/**
	 * Exponential distribution with the given probability and the single parameter 120.0, limited
	 * to one train class and a station that may be null.
	 */
	private DisturbanceDefinition definition(DisturbanceType type, double probability, TrainClass trainClass, Station station) {
		return new DisturbanceDefinition(type, new DistributionDefinition(DistributionType.EXPONENTIAL, probability,
				Collections.singletonList(120.0)), Collections.singleton(trainClass), station);
	}

	/**
	 * Batch of entry delays for the example's regional class at its west station; the count 3 goes
	 * to the manager unchanged.
	 */
	private MultipleSimulationManager batch(double probability) {
		return MultipleSimulationManager.getInstance(() -> network, RollingStockServiceUtility.getInstance(),
				() -> timetable, Collections.singletonList(definition(DisturbanceType.ENTRY_DELAY, probability, example.regional, example.west)), 3);
	}

	private DelayLogger[] runBatch(MultipleSimulationManager batch) {
		// start takes the undisturbed run's delay logger, so that run must finish first.
		SingleSimulationManager undisturbed = SingleSimulationManager.getInstance(() -> network, RollingStockServiceUtility.getInstance(), () -> timetable);
		undisturbed.run();
		batch.start(undisturbed.getDelayLogger());
		assertEquals(SingleSimulationManager.INACTIVE, batch.getStatus());
		return batch.getLoggers();
	}

	private DelayLogger[] runBatch(double probability) {
		return runBatch(batch(probability));
	}

	@Test
	void entryDelaysShowInEveryRun() {
		for (DelayLogger logger : runBatch(1.0)) {
			// Kind 1 is read as arrivals and kind 2 as departures; with probability 1 trip 101
			// arrives late at element 0.
			Duration[] late = logger.getDelays("101", 1);
			assertTrue(late[0].getSecond() > 0, Arrays.toString(late));
			for (int type = 1; type <= 2; type++) {
				for (int i = 0; i < 3; i++) {
					// Trip 101 may catch up but stays above -1 s, while trip 202 stays within 1e-6
					// s of its timetable at elements 0 to 2.
					assertTrue(logger.getDelays("101", type)[i].getSecond() > -1);
					assertEquals(0, logger.getDelays("202", type)[i].getSecond(), 1e-6);
				}
			}
		}
		// With probability 0 every departure delay of both trips must be exactly zero.
		for (DelayLogger logger : runBatch(0.0)) {
			for (String trip : Arrays.asList("101", "202")) {
				for (Duration delay : logger.getDelays(trip, 2)) {
					assertEquals(0, delay.getTotalMilliSecond());
				}
			}
		}
	}

	@Test
	void disturbancesApplyOnlyWhereDefined() {
		List<DisturbanceDefinition> elsewhere = Arrays.asList(
				definition(DisturbanceType.ENTRY_DELAY, 1.0, TrainClass.create("freight"), null),
				definition(DisturbanceType.DWELLTIME_EXTENSION, 1.0, example.regional, example.west));
		// With one definition for another class and one dwell extension, index 0 must hold an
		// empty map for trip 202.
		DisturbanceGenerator generator = new DisturbanceGenerator(Collections.singletonList(example.westbound("202", 8, 0)), elsewhere, 1);
		generator.buildDisturbances();
		assertEquals(Collections.emptyMap(), generator.getDisturbances(0).get("202"));

		// a running time extension of 120 s on the leg P1 - E
		Map<DisturbanceType, Map<Integer, Disturbance>> extension = new EnumMap<>(DisturbanceType.class);
		// Keyed by 1, the extension must leave arrival 1 on time and make arrival 2 about 120 s
		// late, within 5 s.
		extension.put(DisturbanceType.RUNNINGTIME_EXTENSION, Collections.singletonMap(1, new Disturbance(Duration.fromTotalSecond(120))));
		SingleSimulationManager simulation = SingleSimulationManager.getInstance(() -> network, RollingStockServiceUtility.getInstance(),
				() -> timetable, Collections.singletonMap("101", extension));
		simulation.run();
		Duration[] arrivals = simulation.getDelayLogger().getDelays("101", 1);
		assertEquals(0, arrivals[1].getSecond(), 5, Arrays.toString(arrivals));
		assertEquals(120, arrivals[2].getSecond(), 5, Arrays.toString(arrivals));
	}

	@Test
	void stoppedRunsLeaveNullSlots() {
		MultipleSimulationManager batch = batch(1.0);
		// Only the first dispatch call stops the batch; every call then defers to plain FCFS.
		AtomicBoolean first = new AtomicBoolean(true);
		batch.setDispatchingSystem(new FCFSDispatchingSystem() {
			@Override
			public TreeMap<Double, List<DeadlockTestResult>> dispatch(List<DeadlockTestResult> passedResults, Time time) {
				if (first.getAndSet(false)) {
					// Stopping from inside dispatch ends the batch while runs are under way, so
					// some logger slots stay null.
					batch.stop();
				}
				return super.dispatch(passedResults, time);
			}
		});
		assertTrue(Arrays.asList(runBatch(batch)).contains(null));
		// a later start runs a full batch
		batch.setDispatchingSystem(new FCFSDispatchingSystem());
		assertTrue(!Arrays.asList(runBatch(batch)).contains(null));
	}
}
