package cymenia.simulation.events;

import cymenia.simulation.events.totrain.AbstractEventToTrain;

public interface IEventManager {
	/**
	 * Queued for the event's own listener; clearAllEvents removes it while it is still queued.
	 */
	void raiseEventToTrain(AbstractEventToTrain event);

	/**
	 * An event the train raises for itself; clearAllEvents keeps it.
	 */
	void raiseSelfEventToTrain(AbstractEventToTrain event);

	/**
	 * Delivered to the infrastructure simulator; clearAllEvents never removes it.
	 */
	void raiseEventToInfrastructure(ScheduledEvent event);

	/**
	 * Removes the queued to-train events addressed to the listener, except its self events.
	 */
	void clearAllEvents(EventListener listener);
}
