/*
 * Immutable instant of the simulated day held as double milliseconds, with hour 0 minute 0 at
 * zero; adding a duration gives a new instant, and ordering and equality use Double.compare.
 */
package cymenia.units;

/**
 * A point in time of the simulated day, held in milliseconds.
 */
public final class Time implements Comparable<Time> {
	private final double milliSecond;

	private Time(double milliSecond) {
		this.milliSecond = milliSecond;
	}

	public static Time getInstance(Time time) {
		return new Time(time.milliSecond);
	}

	public static Time getInstance(int hour, int minute, double second) {
		// For 8:01:30, (8 * 60 + 1) * 60 + 30 = 28890 s, so 28890000 ms; minute and second are not
		// range-checked.
		return new Time(((hour * 60.0 + minute) * 60.0 + second) * 1000.0);
	}

	public Time add(Duration duration) {
		return new Time(milliSecond + duration.getTotalMilliSecond());
	}

	/**
	 * this - other, positive when this is later.
	 */
	public Duration getDifference(Time other) {
		return Duration.fromTotalMilliSecond(milliSecond - other.milliSecond);
	}

	@Override
	public int compareTo(Time other) {
		return Double.compare(milliSecond, other.milliSecond);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Time && Double.compare(((Time) obj).milliSecond, milliSecond) == 0;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(milliSecond);
	}

	@Override
	public String toString() {
		// Rounds to whole seconds, so 28890 s prints 08:01:30; hours are not wrapped at 24.
		long s = Math.round(milliSecond / 1000.0);
		return String.format("%02d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
	}
}
