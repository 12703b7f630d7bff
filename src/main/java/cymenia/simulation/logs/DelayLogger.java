package cymenia.simulation.logs;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Duration;

/**
 * The deviations of one run: per trip number, one arrival and one departure deviation per trip
 * element of the trip's first section.
 */
public class DelayLogger {
	private final Map<String, Duration[]> arriveDelays = new HashMap<>();
	private final Map<String, Duration[]> departureDelays = new HashMap<>();

	private DelayLogger() {
	}

	/**
	 * A trip with an unset deviation is left out.
	 */
	public static DelayLogger create(List<AbstractTrainSimulator> trainSimulators) {
		DelayLogger logger = new DelayLogger();
		for (AbstractTrainSimulator simulator : trainSimulators) {
			// Only a simulator on its trip's first section is logged, compared by identity, so
			// each trip number is put once per simulator of that section.
			if (simulator.getTripSection() != simulator.getTripSection().getTrip().getTripSections().get(0)
					|| Arrays.asList(simulator.getArriveDeviations()).contains(null)
					|| Arrays.asList(simulator.getDepartureDeviations()).contains(null)) {
				continue;
			}
			String number = simulator.getTripSection().getTrip().getNumber();
			// The arrays are cloned, so later writes into the simulator's arrays do not change the
			// log.
			logger.arriveDelays.put(number, simulator.getArriveDeviations().clone());
			logger.departureDelays.put(number, simulator.getDepartureDeviations().clone());
		}
		return logger;
	}

	/**
	 * @param type 1 arrival, 2 departure
	 * @return null for a trip not logged
	 */
	public Duration[] getDelays(String tripNumber, int type) {
		// Any type other than 1 reads departures.
		return (type == 1 ? arriveDelays : departureDelays).get(tripNumber);
	}

	/**
	 * Per element, this - baseline, for the trips both logged.
	 */
	public DelayLogger getComparedDelayLogger(DelayLogger baseline) {
		DelayLogger compared = new DelayLogger();
		compare(arriveDelays, baseline.arriveDelays, compared.arriveDelays);
		compare(departureDelays, baseline.departureDelays, compared.departureDelays);
		return compared;
	}

	private static void compare(Map<String, Duration[]> delays, Map<String, Duration[]> baseline, Map<String, Duration[]> result) {
		for (Map.Entry<String, Duration[]> entry : delays.entrySet()) {
			Duration[] base = baseline.get(entry.getKey());
			// Trips absent from the baseline are left out; trips only in the baseline are never
			// visited.
			if (base == null) {
				continue;
			}
			Duration[] difference = new Duration[entry.getValue().length];
			for (int i = 0; i < difference.length; i++) {
				// Example: 90000 ms against a baseline of 60000 ms gives 30000 ms. A baseline
				// array shorter than this one throws.
				difference[i] = Duration.fromTotalMilliSecond(entry.getValue()[i].getTotalMilliSecond() - base[i].getTotalMilliSecond());
			}
			result.put(entry.getKey(), difference);
		}
	}
}
