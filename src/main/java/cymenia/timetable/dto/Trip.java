/*
 * Holds a trip number and a train definition and wraps the given elements into one section that
 * links back to this trip; create is the only way in and adds no checks.
 */
package cymenia.timetable.dto;

import java.util.Collections;
import java.util.List;

import cymenia.rollingstock.dto.TrainDefinition;

/**
 * A numbered trip of one train definition, run as one section.
 */
public class Trip {
	private final String number;
	private final TrainDefinition trainDefinition;
	private final List<TripSection> tripSections;

	private Trip(String number, TrainDefinition trainDefinition, List<TripElement> tripElements) {
		this.number = number;
		this.trainDefinition = trainDefinition;
		// singletonList fixes the sections at exactly one entry, so getTripSections().get(0)
		// cannot fail, while add or remove on it throws.
		this.tripSections = Collections.singletonList(new TripSection(this, tripElements));
	}

	public static Trip create(String number, TrainDefinition trainDefinition, List<TripElement> tripElements) {
		return new Trip(number, trainDefinition, tripElements);
	}

	public String getNumber() {
		return number;
	}

	public List<TripSection> getTripSections() {
		return tripSections;
	}

	public TrainDefinition getTrainDefinition() {
		return trainDefinition;
	}

	@Override
	public String toString() {
		return "Trip " + number;
	}
}
