/*
 * Immutable speed held in metres per second; the km/h factory and getter convert by 3.6, and copy
 * makes a new instance with the same value.
 */
package cymenia.units;

public final class Velocity {
	private final double meterPerSecond;

	private Velocity(double meterPerSecond) {
		this.meterPerSecond = meterPerSecond;
	}

	public static Velocity fromMeterPerSecond(double meterPerSecond) {
		return new Velocity(meterPerSecond);
	}

	public static Velocity fromKilometerPerHour(double kilometerPerHour) {
		// For example 72 km/h becomes 72 / 3.6 = 20 m/s.
		return new Velocity(kilometerPerHour / 3.6);
	}

	public static Velocity copy(Velocity velocity) {
		return new Velocity(velocity.meterPerSecond);
	}

	public double getMeterPerSecond() {
		return meterPerSecond;
	}

	public double getKilometerPerHour() {
		return meterPerSecond * 3.6;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Velocity && Double.compare(((Velocity) obj).meterPerSecond, meterPerSecond) == 0;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(meterPerSecond);
	}

	@Override
	public String toString() {
		// Two decimals in km/h, e.g. 20 m/s prints as 72.00 km/h.
		return String.format("%.2f km/h", getKilometerPerHour());
	}
}
