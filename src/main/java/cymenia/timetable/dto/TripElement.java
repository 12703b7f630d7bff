package cymenia.timetable.dto;

import cymenia.infrastructure.object.dto.OperationalPoint;
import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.units.Duration;
import cymenia.units.Time;

/**
 * A scheduled stop or pass at an operational point, with the path to the next one.
 */
public class TripElement {
	/**
	 * Declared as OperationalPoint, but the getter below hands it out as the wider
	 * InfrastructureObject.
	 */
	private final OperationalPoint operationalPoint;
	private final Time arrivalTime;
	private final Time departureTime;
	private final LinkPath path;

	private TripElement(OperationalPoint operationalPoint, Time arrivalTime, Time departureTime, LinkPath path) {
		this.operationalPoint = operationalPoint;
		this.arrivalTime = arrivalTime;
		this.departureTime = departureTime;
		this.path = path;
	}

	/**
	 * @param path from this point to the next one; empty for the last element
	 */
	public static TripElement create(OperationalPoint operationalPoint, Time arrivalTime, Time departureTime, LinkPath path) {
		return new TripElement(operationalPoint, arrivalTime, departureTime, path);
	}

	public InfrastructureObject getOperationalPoint() {
		return operationalPoint;
	}

	public Time getArrivalTime() {
		return arrivalTime;
	}

	public Time getDepartureTime() {
		return departureTime;
	}

	/**
	 * Departure - arrival; zero when the train passes through.
	 */
	public Duration getDwellTimespan() {
		return departureTime.getDifference(arrivalTime);
	}

	public LinkPath getPath() {
		return path;
	}
}
