/*
 * Immutable energy in joules; toString prints the raw double, e.g. 1500.0 J.
 */
package cymenia.units;

public final class Energy {
	private final double joules;

	private Energy(double joules) {
		this.joules = joules;
	}

	public static Energy fromJoules(double joules) {
		return new Energy(joules);
	}

	/**
	 * The joules, then " J".
	 */
	@Override
	public String toString() {
		return joules + " J";
	}
}
