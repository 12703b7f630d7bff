/*
 * Event that ends one train simulator's run at the given time, naming the train it ends.
 */
package cymenia.simulation.events.totrain;

import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

public class TrainTerminateEvent extends AbstractEventToTrain {

	private TrainTerminateEvent(Time time, AbstractTrainSimulator train) {
		super(time, train);
	}

	public static TrainTerminateEvent create(Time time, AbstractTrainSimulator train) {
		return new TrainTerminateEvent(time, train);
	}

	/**
	 * The terminated train is the listener, the same simulator the event is addressed to.
	 */
	public AbstractTrainSimulator getTerminatedTrain() {
		return getListener();
	}
}
