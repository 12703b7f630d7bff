package cymenia.simulation.disturbances;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import cymenia.infrastructure.dto.Station;
import cymenia.timetable.dto.Trip;
import cymenia.timetable.dto.TripElement;
import cymenia.timetable.dto.TripSection;
import cymenia.units.Duration;

/**
 * Draws the disturbances of a batch of runs: per run, per trip number, per type, keyed by trip
 * element index (-1 for the entry delay, the leg's first element for a running time extension).
 */
public class DisturbanceGenerator {
	private final Collection<Trip> trips;
	private final Collection<DisturbanceDefinition> definitions;
	private final int size;
	/**
	 * Unseeded, so each build draws different values, and results differ between builds.
	 */
	private final Random random = new Random();
	private final List<Map<String, Map<DisturbanceType, Map<Integer, Disturbance>>>> disturbances = new ArrayList<>();

	public DisturbanceGenerator(Collection<Trip> trips, Collection<DisturbanceDefinition> definitions, int size) {
		this.trips = trips;
		this.definitions = definitions;
		this.size = size;
	}

	/**
	 * Each applicable disturbance happens with its definition's probability; its duration is drawn
	 * from the definition's distribution.
	 */
	public void buildDisturbances() {
		// Rebuilding replaces all earlier runs, so getDisturbances indices refer to the latest
		// build.
		disturbances.clear();
		for (int run = 0; run < size; run++) {
			Map<String, Map<DisturbanceType, Map<Integer, Disturbance>>> runMap = new HashMap<>();
			for (Trip trip : trips) {
				Map<DisturbanceType, Map<Integer, Disturbance>> tripMap = new EnumMap<>(DisturbanceType.class);
				// Only the first trip section's elements are drawn over; a trip with no sections
				// throws here.
				List<TripElement> elements = trip.getTripSections().get(0).getTripElements();
				for (DisturbanceDefinition def : definitions) {
					if (!def.getTrainClassGroup().contains(trip.getTrainDefinition().getTrainClass())) {
						continue;
					}
					if (def.getType() == DisturbanceType.ENTRY_DELAY) {
						// An entry delay is keyed -1 and filtered by the first element's station;
						// a trip with no elements throws here.
						draw(tripMap, def, -1, elements.get(0));
					}
					// The last element is skipped; for example, five elements draw at indices 0 to
					// 3. Dwell extensions are drawn only where the scheduled dwell is non-zero.
					for (int i = 0; i < elements.size() - 1; i++) {
						if (def.getType() == DisturbanceType.RUNNINGTIME_EXTENSION
								|| (def.getType() == DisturbanceType.DWELLTIME_EXTENSION && !elements.get(i).getDwellTimespan().isZero())) {
							draw(tripMap, def, i, elements.get(i));
						}
					}
				}
				// Every trip gets an entry, possibly an empty map, so get returns null only for
				// trips outside this collection.
				runMap.put(trip.getNumber(), tripMap);
			}
			disturbances.add(runMap);
		}
	}

	private void draw(Map<DisturbanceType, Map<Integer, Disturbance>> tripMap, DisturbanceDefinition def, int index, TripElement element) {
		Station station = element.getOperationalPoint().getElement().getStation();
		DistributionDefinition distribution = def.getDistributionDef();
		// The station is checked first, then the probability. Because nextDouble is in [0, 1),
		// probability 0 never fires and 1 always fires.
		if ((def.getStartStation() != null && !def.getStartStation().equals(station))
				|| random.nextDouble() >= distribution.getProbability()) {
			return;
		}
		// exponential with the mean given in seconds
		double second = -distribution.getParameters().get(0) * Math.log(1.0 - random.nextDouble());
		Map<Integer, Disturbance> typeMap = tripMap.computeIfAbsent(def.getType(), t -> new HashMap<>());
		Disturbance drawn = typeMap.get(index);
		// For example, mean 120 s and u = 0.5 give -120 * ln(0.5), about 83 s; using 1 - u keeps
		// the log's argument above zero.
		Duration duration = Duration.fromTotalSecond(second);
		// Definitions of one type hitting the same index add up instead of replacing each other;
		// for example, 30 s and 45 s store 75 s.
		typeMap.put(index, new Disturbance((drawn == null) ? duration : Duration.add(drawn.getDuration(), duration)));
	}

	/**
	 * Run i's disturbances by trip number.
	 */
	public Map<String, Map<DisturbanceType, Map<Integer, Disturbance>>> getDisturbances(int i) {
		// Throws for i outside 0 to size - 1, or before any build.
		return disturbances.get(i);
	}

	/**
	 * The scheduled dwell of element i plus its dwell extension; zero stays zero. The map may be
	 * null.
	 */
	public static Duration getDwellTimeWithDisturbances(int i, TripSection tripSection, Map<DisturbanceType, Map<Integer, Disturbance>> map) {
		Duration dwellTime = tripSection.getTripElements().get(i).getDwellTimespan();
		// A stop with no scheduled dwell never gets an extension, matching the draw rule.
		if (dwellTime.isZero() || map == null || map.get(DisturbanceType.DWELLTIME_EXTENSION) == null) {
			return dwellTime;
		}
		// Elements without a drawn extension keep the scheduled dwell; for example, 60 s plus 20 s
		// gives 80 s.
		Disturbance disturbance = map.get(DisturbanceType.DWELLTIME_EXTENSION).get(i);
		return (disturbance == null) ? dwellTime : Duration.add(dwellTime, disturbance.getDuration());
	}
}
