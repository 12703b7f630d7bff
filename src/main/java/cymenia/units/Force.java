/*
 * Immutable force in newtons, stored and returned unchanged.
 */
package cymenia.units;

public final class Force {
	private final double newton;

	private Force(double newton) {
		this.newton = newton;
	}

	public static Force fromNewton(double newton) {
		return new Force(newton);
	}

	public double getNewton() {
		return newton;
	}
}
