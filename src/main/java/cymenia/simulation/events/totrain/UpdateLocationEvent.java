/*
 * Event delivering a computed head position and velocity to one train simulator, which reads the
 * dynamics back through the getter.
 */
package cymenia.simulation.events.totrain;

import cymenia.simulation.runingdynamics.TrainDynamics;
import cymenia.simulation.train.AbstractTrainSimulator;

/**
 * Happens at the dynamics' time.
 */
public class UpdateLocationEvent extends AbstractEventToTrain {
	private final TrainDynamics trainDynamics;

	private UpdateLocationEvent(TrainDynamics trainDynamics, AbstractTrainSimulator train) {
		// Taking the time from the dynamics keeps the event time and the delivered state in step;
		// a null dynamics throws here.
		super(trainDynamics.getTime(), train);
		this.trainDynamics = trainDynamics;
	}

	public static UpdateLocationEvent create(TrainDynamics trainDynamics, AbstractTrainSimulator train) {
		return new UpdateLocationEvent(trainDynamics, train);
	}

	public TrainDynamics getTrainDynamics() {
		return trainDynamics;
	}
}
