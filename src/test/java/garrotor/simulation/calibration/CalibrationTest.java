package garrotor.simulation.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import cymenia.example.CrossingExample;
import cymenia.infrastructure.service.InfrastructureService;
import cymenia.rollingstock.service.RollingStockServiceUtility;
import cymenia.simulation.SingleSimulationManager;
import cymenia.simulation.disturbances.DistributionDefinition;
import cymenia.simulation.disturbances.DistributionType;
import cymenia.simulation.disturbances.Disturbance;
import cymenia.simulation.disturbances.DisturbanceDefinition;
import cymenia.simulation.disturbances.DisturbanceType;
import cymenia.simulation.logs.DelayLogger;
import cymenia.timetable.service.TimetableService;
import cymenia.units.Duration;

class CalibrationTest {
	private final InfrastructureService network = new InfrastructureService();
	private final TimetableService timetable = new TimetableService();
	private final CrossingExample example = CrossingExample.create(network);
	private final SingleSimulationManager undisturbed = run(null);
	/** Target: no delay anywhere. */
	private final DelayLogger[] punctual = { undisturbed.getDelayLogger().getComparedDelayLogger(undisturbed.getDelayLogger()) };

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

	private List<DisturbanceDefinition> entryDelay(double probability) {
		return Collections.singletonList(new DisturbanceDefinition(DisturbanceType.ENTRY_DELAY, new DistributionDefinition(
				DistributionType.EXPONENTIAL, probability, Collections.singletonList(120.0)), Collections.singleton(example.regional), null));
	}

	@Test
	void costOfDelaysAgainstTheTarget() {
		CalibrationEvaluator evaluator = new CalibrationEvaluator(punctual, undisturbed.getTrainSimulators());
		assertEquals(0.0, evaluator.calculateCostsForOperationalSimulation(punctual));

		DelayLogger late = run(Collections.singletonMap("101", Collections.singletonMap(DisturbanceType.ENTRY_DELAY,
				Collections.singletonMap(-1, new Disturbance(Duration.fromTotalSecond(300)))))).getDelayLogger();
		DelayLogger[] delayed = { late.getComparedDelayLogger(undisturbed.getDelayLogger()) };
		Date time = new Date();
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
			Calibrator.getInstance(() -> network, RollingStockServiceUtility.getInstance(), () -> timetable, entryDelay(0.0), punctual)
					.calibrate(null, null, 0.0);
		} finally {
			System.setOut(out);
		}
		String[] lines = printed.toString().trim().split("\n");
		assertEquals(1, lines.length, printed.toString());
		assertTrue(lines[0].contains(": Cost: 0.0 Disturbances: ENTRY_DELAY [regional] at every station: EXPONENTIAL p=0.0 [120.0];"), lines[0]);
	}
}
