package cymenia.timetable.dto;

import java.util.List;

import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.units.Time;

/**
 * A part of a trip run by one train.
 */
public class TripSection {
	/**
	 * The list is held by reference, so later changes by the caller show through here.
	 */
	private final Trip trip;
	private final List<TripElement> tripElements;

	TripSection(Trip trip, List<TripElement> tripElements) {
		this.trip = trip;
		this.tripElements = tripElements;
	}

	public List<TripElement> getTripElements() {
		return tripElements;
	}

	/**
	 * The path from element i's point to element i + 1's.
	 */
	public LinkPath getNextPathStartFrom(int i) {
		return tripElements.get(i).getPath();
	}

	public Trip getTrip() {
		return trip;
	}

	/**
	 * The first element's arrival.
	 */
	public Time getStartTime() {
		return tripElements.get(0).getArrivalTime();
	}
}
