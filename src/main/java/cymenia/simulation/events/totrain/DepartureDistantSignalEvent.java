/*
 * Event telling one train simulator that it departs at a distant signal. The signal is kept for
 * the event's text form, and only the factory builds instances.
 */
package cymenia.simulation.events.totrain;

import cymenia.infrastructure.signalling.dto.IDistantSignal;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

public class DepartureDistantSignalEvent extends AbstractEventToTrain {
	private final IDistantSignal distantSignal;

	private DepartureDistantSignalEvent(Time time, IDistantSignal distantSignal, AbstractTrainSimulator train) {
		super(time, train);
		this.distantSignal = distantSignal;
	}

	public static DepartureDistantSignalEvent create(Time time, IDistantSignal distantSignal, AbstractTrainSimulator train) {
		return new DepartureDistantSignalEvent(time, distantSignal, train);
	}

	@Override
	public String toString() {
		// Appends the signal after the base text, which ends with the train's number.
		return super.toString() + " at " + distantSignal;
	}
}
