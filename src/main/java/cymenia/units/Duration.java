/*
 * Immutable span held as double milliseconds, made from seconds or milliseconds and summed with
 * add; equals and hashCode go through the exact double, so 1000.0 ms and 1000.0000001 ms differ.
 */
package cymenia.units;

/**
 * A time span in milliseconds; may be negative.
 */
public final class Duration {
	private final double milliSecond;

	private Duration(double milliSecond) {
		this.milliSecond = milliSecond;
	}

	public static Duration fromTotalSecond(double second) {
		return new Duration(second * 1000.0);
	}

	public static Duration fromTotalMilliSecond(double milliSecond) {
		return new Duration(milliSecond);
	}

	public static Duration add(Duration d1, Duration d2) {
		return new Duration(d1.milliSecond + d2.milliSecond);
	}

	public double getTotalMilliSecond() {
		return milliSecond;
	}

	/**
	 * Whole seconds, truncated toward zero.
	 */
	public long getTotalSecond() {
		// The cast truncates: -1500 ms gives -1, 2999 ms gives 2.
		return (long) (milliSecond / 1000.0);
	}

	/**
	 * Exact seconds.
	 */
	public double getSecond() {
		return milliSecond / 1000.0;
	}

	public boolean isZero() {
		// Uses ==, so -0.0 counts as zero, although equals keeps -0.0 and 0.0 apart.
		return milliSecond == 0.0;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Duration && Double.compare(((Duration) obj).milliSecond, milliSecond) == 0;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(milliSecond);
	}

	@Override
	public String toString() {
		return String.format("%.1f s", getSecond());
	}
}
