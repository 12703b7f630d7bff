/*
 * Tests CalibrationEvaluator and Calibrator on the crossing example with eastbound regional trip
 * 101. A run without disturbances gives a target delay log, made by comparing that run's delays
 * with themselves, so the target records no delay. Other runs add disturbances or a second trip
 * and are scored against that target. The calibration tests redirect System.out, read back the
 * printed progress lines, and restore the stream in finally.
 */
package garrotor.simulation.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import org.junit.jupiter.api.Test;

import cymenia.example.CrossingExample;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.service.InfrastructureService;
import cymenia.rollingstock.dto.TrainClass;
import cymenia.rollingstock.service.RollingStockServiceUtility;
import cymenia.simulation.SingleSimulationManager;
import cymenia.simulation.disturbances.DistributionDefinition;
import cymenia.simulation.disturbances.DistributionType;
import cymenia.simulation.disturbances.Disturbance;
import cymenia.simulation.disturbances.DisturbanceDefinition;
import cymenia.simulation.disturbances.DisturbanceType;
import cymenia.simulation.logs.DelayLogger;
import cymenia.timetable.dto.Trip;
import cymenia.timetable.dto.TripElement;
import cymenia.timetable.service.TimetableService;
import cymenia.units.Duration;
import cymenia.units.Time;

class CalibrationTest {
	private final InfrastructureService network = new InfrastructureService();
	private final TimetableService timetable = new TimetableService();
	private final CrossingExample example = CrossingExample.create(network);
	/**
	 * Runs during construction, so each test instance starts with trip 101 simulated once, with no
	 * disturbances.
	 */
	private final SingleSimulationManager undisturbed = run(null);
	/** Target: no delay anywhere. */
	private final DelayLogger[] punctual = { undisturbed.getDelayLogger().getComparedDelayLogger(undisturbed.getDelayLogger()) };

	/**
	 * Adds trip 101 at 08:00 only while the timetable is empty, so repeated runs in one instance
	 * share it. With a null map it uses the getInstance overload that takes no disturbances.
	 */
	private SingleSimulationManager run(Map<String, Map<DisturbanceType, Map<Integer, Disturbance>>> disturbances) {
		if (timetable.findAllTrips().isEmpty()) {
			timetable.addTrip(example.eastbound("101", 8, 0));
		}
		SingleSimulationManager simulation = (disturbances == null)
				? SingleSimulationManager.getInstance(() -> network, RollingStockServiceUtility.getInstance(), () -> timetable)
				: SingleSimulationManager.getInstance(() -> network, RollingStockServiceUtility.getInstance(), () -> timetable, disturbances);
		simulation.run();
		return simulation;
	}

	/**
	 * A single exponential entry-delay definition for the regional class, with one distribution
	 * parameter, 120.0. The line printed in calibrationEndsOnceTheCostConverges shows the null
	 * last argument as "at every station".
	 */
	private List<DisturbanceDefinition> entryDelay(double probability) {
		return Collections.singletonList(new DisturbanceDefinition(DisturbanceType.ENTRY_DELAY, new DistributionDefinition(
				DistributionType.EXPONENTIAL, probability, Collections.singletonList(120.0)), Collections.singleton(example.regional), null));
	}

	@Test
	void costOfDelaysAgainstTheTarget() {
		CalibrationEvaluator evaluator = new CalibrationEvaluator(punctual, undisturbed.getTrainSimulators());
		assertEquals(0.0, evaluator.calculateCostsForOperationalSimulation(punctual));

		// Gives trip 101 a fixed 300 s entry delay under key -1, so this run's delays differ from
		// the target.
		DelayLogger late = run(Collections.singletonMap("101", Collections.singletonMap(DisturbanceType.ENTRY_DELAY,
				Collections.singletonMap(-1, new Disturbance(Duration.fromTotalSecond(300)))))).getDelayLogger();
		DelayLogger[] delayed = { late.getComparedDelayLogger(undisturbed.getDelayLogger()) };
		Date time = new Date();
		// log returns the cost for the delayed log and records it under the given time. getCost
		// then reads the same value back.
		double cost = evaluator.log(time, delayed, entryDelay(1.0));
		assertTrue(cost > 0);
		assertEquals(evaluator.calculateCostsForOperationalSimulation(delayed), cost);
		assertEquals(cost, evaluator.getCost(time));
	}

	@Test
	void calibrationEndsOnceTheCostConverges() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			// With probability 0.0 the simulated delays match the punctual target. Exactly one
			// printed line, with cost 0.0, is expected.
			Calibrator.getInstance(() -> network, RollingStockServiceUtility.getInstance(), () -> timetable, entryDelay(0.0), punctual)
					.calibrate(null, null, 0.0);
		} finally {
			System.setOut(out);
		}
		String[] lines = printed.toString().trim().split("\n");
		assertEquals(1, lines.length, printed.toString());
		assertTrue(lines[0].contains(": Cost: 0.0 Disturbances: ENTRY_DELAY [regional] at every station: EXPONENTIAL p=0.0 [120.0];"), lines[0]);
	}

	@Test
	void aClassTheTargetDidNotRecordIsNotScored() {
		// Adds an intercity trip 202 running E to P2 to W. The target was built from the regional
		// trip alone.
		timetable.addTrip(Trip.create("202", CrossingExample.createTrain(TrainClass.create("intercity")), Arrays.asList(
				TripElement.create(example.e, Time.getInstance(8, 2, 0), Time.getInstance(8, 3, 0), example.eToP2),
				TripElement.create(example.p2, Time.getInstance(8, 7, 0), Time.getInstance(8, 8, 0), example.p2ToW),
				TripElement.create(example.w, Time.getInstance(8, 12, 0), Time.getInstance(8, 13, 0), LinkPath.create()))));
		SingleSimulationManager both = run(null);
		CalibrationEvaluator evaluator = new CalibrationEvaluator(punctual, both.getTrainSimulators());
		// Each run's delays are compared with themselves, so no train is late. The intercity
		// class, which the target never recorded, must add nothing, and the cost stays 0.0.
		DelayLogger[] onTime = { both.getDelayLogger().getComparedDelayLogger(both.getDelayLogger()) };
		assertEquals(0.0, evaluator.calculateCostsForOperationalSimulation(onTime));
	}

	@Test
	void everyParameterOfADefinitionIsProbed() {
		// One definition carrying two distribution parameters, 120.0 and 60.0, besides its
		// probability.
		List<DisturbanceDefinition> twoParameters = Collections.singletonList(new DisturbanceDefinition(DisturbanceType.ENTRY_DELAY,
				new DistributionDefinition(DistributionType.EXPONENTIAL, 1.0, Arrays.asList(120.0, 60.0)), Collections.singleton(example.regional), null));
		List<String> lines = new ArrayList<>();
		PrintStream out = System.out;
		// ends the calibration once the third parameter's derivative is printed
		System.setOut(new PrintStream(OutputStream.nullOutputStream()) {
			@Override
			public void println(String line) {
				lines.add(line);
				if (line.startsWith("2th-partialDerivatives")) {
					throw new CancellationException();
				}
			}
		});
		try {
			assertThrows(CancellationException.class, () -> Calibrator.getInstance(() -> network, RollingStockServiceUtility.getInstance(),
					() -> timetable, twoParameters, punctual).calibrate(null, null, 0.0));
		} finally {
			System.setOut(out);
		}
		// Before the cancellation, the definition's "Value:" line must appear three times, one for
		// each partial derivative, 0th to 2th, that the calibration prints.
		assertEquals(3, lines.stream().filter(line -> line.equals("Value:" + twoParameters.get(0))).count(), lines.toString());
	}
}
