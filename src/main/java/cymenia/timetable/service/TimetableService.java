/*
 * Stores trips in a copy-on-write list and returns fresh lists of all trips or of those whose
 * start lies in an inclusive window.
 */
package cymenia.timetable.service;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cymenia.timetable.dto.Trip;
import cymenia.units.Time;

/**
 * Holds the trips of the timetable.
 */
public class TimetableService {
	private final List<Trip> trips = new CopyOnWriteArrayList<>();

	public void addTrip(Trip trip) {
		trips.add(trip);
	}

	public List<Trip> findAllTrips() {
		return new ArrayList<>(trips);
	}

	/**
	 * The trips whose start lies in [from, to].
	 */
	public List<Trip> findAllTrips(Time from, Time to) {
		List<Trip> result = new ArrayList<>();
		for (Trip trip : trips) {
			// Reads element 0's arrival, so a trip with no elements throws here.
			Time start = trip.getTripSections().get(0).getStartTime();
			if (start.compareTo(from) >= 0 && start.compareTo(to) <= 0) {
				result.add(trip);
			}
		}
		return result;
	}
}
