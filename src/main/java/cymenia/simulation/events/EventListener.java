package cymenia.simulation.events;

/**
 * Receives the events an event manager delivers to it.
 */
public abstract class EventListener {
	/**
	 * Set by the constructor; clearAllEvents goes through this manager.
	 */
	protected IEventManager eventManager;

	protected EventListener(IEventManager eventManager) {
		this.eventManager = eventManager;
	}

	/**
	 * Checked together with isListening before each delivery; false drops the event.
	 */
	protected abstract boolean isInterestedOnEvent(ScheduledEvent event);

	public abstract void onEvent(ScheduledEvent event);

	public abstract boolean isListening();

	/**
	 * Removes the queued to-train events addressed to this listener.
	 */
	protected void clearAllEvents() {
		eventManager.clearAllEvents(this);
	}
}
