/*
 * Holds the three coefficients of a vehicle's running resistance as immutable values; only the
 * constant term carries a Force unit, while the linear and quadratic factors are bare numbers,
 * multiplied by the velocity and by its square.
 */
package cymenia.rollingstock.dto;

import cymenia.units.Force;

/**
 * Running resistance: constant + linear * v + quadratic * v^2, v in km/h.
 */
public class ResistanceCoefficient {
	private final Force constantFactor;
	private final double linearFactor;
	private final double quadraticFactor;

	private ResistanceCoefficient(Force constantFactor, double linearFactor, double quadraticFactor) {
		this.constantFactor = constantFactor;
		this.linearFactor = linearFactor;
		this.quadraticFactor = quadraticFactor;
	}

	public static ResistanceCoefficient create(Force constantFactor, double linearFactor, double quadraticFactor) {
		return new ResistanceCoefficient(constantFactor, linearFactor, quadraticFactor);
	}

	public Force getConstantFactor() {
		return constantFactor;
	}

	public double getLinearFactor() {
		return linearFactor;
	}

	public double getQuadraticFactor() {
		return quadraticFactor;
	}
}
