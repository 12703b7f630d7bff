/*
 * Event telling one train simulator that it departs from an operational point. The point is
 * carried for the receiver to read, and only the factory builds instances.
 */
package cymenia.simulation.events.totrain;

import cymenia.infrastructure.object.dto.IOperationalPoint;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

public class DepartureOperationalPointEvent extends AbstractEventToTrain {
	/**
	 * The point the train departs from, passed unchanged by the factory.
	 */
	private final IOperationalPoint operationalPoint;

	private DepartureOperationalPointEvent(Time time, IOperationalPoint operationalPoint, AbstractTrainSimulator train) {
		super(time, train);
		this.operationalPoint = operationalPoint;
	}

	public static DepartureOperationalPointEvent create(Time time, IOperationalPoint operationalPoint, AbstractTrainSimulator train) {
		return new DepartureOperationalPointEvent(time, operationalPoint, train);
	}

	public IOperationalPoint getOperationalPoint() {
		return operationalPoint;
	}
}
