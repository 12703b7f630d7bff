/*
 * Gives every event an immutable schedule time; EventManager orders its queue by this time and
 * advances its current time from it.
 */
package cymenia.simulation.events;

import cymenia.units.Time;

/**
 * An event that happens at its schedule time.
 */
public abstract class ScheduledEvent {
	private final Time scheduleTime;

	protected ScheduledEvent(Time scheduleTime) {
		this.scheduleTime = scheduleTime;
	}

	public Time getScheduleTime() {
		return scheduleTime;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [" + scheduleTime + "]";
	}
}
