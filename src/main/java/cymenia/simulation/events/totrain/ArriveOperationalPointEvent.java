/*
 * Event telling one train simulator that it arrives at an operational point. It carries the point
 * and the dwell time to spend there, and the factory forwards the time and train to the base
 * event.
 */
package cymenia.simulation.events.totrain;

import cymenia.infrastructure.object.dto.IOperationalPoint;
import cymenia.units.Duration;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

public class ArriveOperationalPointEvent extends AbstractEventToTrain {
	private final IOperationalPoint operationalPoint;
	/**
	 * How long the train stays at the point, taken as given by whoever creates the event.
	 */
	private final Duration dwellTime;

	private ArriveOperationalPointEvent(Time time, IOperationalPoint operationalPoint, Duration dwellTime, AbstractTrainSimulator train) {
		super(time, train);
		this.operationalPoint = operationalPoint;
		this.dwellTime = dwellTime;
	}

	public static ArriveOperationalPointEvent create(Time time, IOperationalPoint operationalPoint, Duration dwellTime, AbstractTrainSimulator train) {
		return new ArriveOperationalPointEvent(time, operationalPoint, dwellTime, train);
	}

	public IOperationalPoint getOperationalPoint() {
		return operationalPoint;
	}

	public Duration getDwellTime() {
		return dwellTime;
	}
}
