package cymenia.units;

/**
 * A point of the plane, x and y in metres.
 */
public final class Coordinate {
	private final double x;
	private final double y;

	private Coordinate(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public static Coordinate create(double x, double y) {
		return new Coordinate(x, y);
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	@Override
	public String toString() {
		// One decimal. SingleSimulationTest matches this text, e.g. "(150.0, 0.0)", so changing
		// the format breaks it.
		return String.format("(%.1f, %.1f)", x, y);
	}
}
