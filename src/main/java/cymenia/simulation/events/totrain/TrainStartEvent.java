/*
 * Event that starts one train simulator at the given time. It carries nothing beyond the time and
 * the target train.
 */
package cymenia.simulation.events.totrain;

import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

public class TrainStartEvent extends AbstractEventToTrain {

	private TrainStartEvent(Time time, AbstractTrainSimulator train) {
		super(time, train);
	}

	public static TrainStartEvent create(Time time, AbstractTrainSimulator train) {
		return new TrainStartEvent(time, train);
	}
}
