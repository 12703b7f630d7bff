/*
 * Base of every event addressed to a single train simulator. Each subclass passes its time and
 * target simulator to this constructor, and the stored simulator is the receiver that getListener
 * returns.
 */
package cymenia.simulation.events.totrain;

import cymenia.simulation.events.ScheduledEvent;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

/**
 * An event delivered to one train simulator only.
 */
public abstract class AbstractEventToTrain extends ScheduledEvent {
	private final AbstractTrainSimulator listener;

	protected AbstractEventToTrain(Time time, AbstractTrainSimulator listener) {
		super(time);
		this.listener = listener;
	}

	public AbstractTrainSimulator getListener() {
		return listener;
	}

	@Override
	public String toString() {
		// Appends the target train's number to the scheduled event's own text.
		return super.toString() + " to " + listener.getTrain().getNumber();
	}
}
