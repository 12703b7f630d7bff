/*
 * Immutable length in metres whose ordering and equality both use Double.compare, so they agree
 * even for -0.0 and NaN; toString prints the raw double, e.g. 1500.0 m.
 */
package cymenia.units;

public final class Length implements Comparable<Length> {
	private final double meter;

	private Length(double meter) {
		this.meter = meter;
	}

	public static Length fromMeter(double meter) {
		return new Length(meter);
	}

	public double getMeter() {
		return meter;
	}

	@Override
	public int compareTo(Length other) {
		return Double.compare(meter, other.meter);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Length && Double.compare(((Length) obj).meter, meter) == 0;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(meter);
	}

	@Override
	public String toString() {
		return meter + " m";
	}
}
