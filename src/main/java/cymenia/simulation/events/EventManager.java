package cymenia.simulation.events;

import java.util.PriorityQueue;

import cymenia.simulation.events.totrain.AbstractEventToTrain;
import cymenia.units.Time;

/**
 * The event queue of one simulation: ordered by time, first in first out at equal times; times in
 * the past are accepted and come next.
 */
public class EventManager implements IEventManager {
	private final PriorityQueue<QueuedEvent> queue = new PriorityQueue<>();
	/**
	 * Taken as each entry is queued; equal schedule times compare by it, giving first in first
	 * out.
	 */
	private long sequence = 0;
	private EventListener infrastructureSimulator;
	private Time currentTime;

	/**
	 * The listener of every to-infrastructure event.
	 */
	public void setInfrastructureSimulator(EventListener infrastructureSimulator) {
		this.infrastructureSimulator = infrastructureSimulator;
	}

	@Override
	public void raiseEventToTrain(AbstractEventToTrain event) {
		queue.add(new QueuedEvent(event, event.getListener(), false));
	}

	@Override
	public void raiseSelfEventToTrain(AbstractEventToTrain event) {
		queue.add(new QueuedEvent(event, event.getListener(), true));
	}

	@Override
	public void raiseEventToInfrastructure(ScheduledEvent event) {
		queue.add(new QueuedEvent(event, null, false));
	}

	@Override
	public void clearAllEvents(EventListener listener) {
		// Compared by identity; self events and to-infrastructure events stay queued.
		queue.removeIf(queued -> queued.listener == listener && !queued.isSelf);
	}

	/**
	 * Delivers the next event to its listener, if it is listening and interested; false when the
	 * queue is empty.
	 */
	public boolean processNextEvent() {
		QueuedEvent queued = queue.poll();
		if (queued == null) {
			return false;
		}
		Time time = queued.event.getScheduleTime();
		// The clock never moves backwards. An event scheduled in the past is still delivered, but
		// an 08:00 event after 08:05 leaves the clock at 08:05.
		if (currentTime == null || time.compareTo(currentTime) > 0) {
			currentTime = time;
		}
		// A null listener marks a to-infrastructure event; setInfrastructureSimulator must already
		// have been called.
		EventListener listener = (queued.listener == null) ? infrastructureSimulator : queued.listener;
		// Events for a listener that is not listening or not interested are dropped but still
		// count as processed.
		if (listener.isListening() && listener.isInterestedOnEvent(queued.event)) {
			listener.onEvent(queued.event);
		}
		return true;
	}

	/**
	 * The latest time of a delivered event; null before the first.
	 */
	public Time getCurrentTime() {
		return currentTime;
	}

	private class QueuedEvent implements Comparable<QueuedEvent> {
		private final ScheduledEvent event;
		/** null for an event to the infrastructure */
		private final EventListener listener;
		private final boolean isSelf;
		/**
		 * Taken from the manager's counter as each entry is built, which needs the enclosing
		 * instance.
		 */
		private final long order = sequence++;

		QueuedEvent(ScheduledEvent event, EventListener listener, boolean isSelf) {
			this.event = event;
			this.listener = listener;
			this.isSelf = isSelf;
		}

		@Override
		public int compareTo(QueuedEvent other) {
			int result = event.getScheduleTime().compareTo(other.event.getScheduleTime());
			return (result != 0) ? result : Long.compare(order, other.order);
		}
	}
}
