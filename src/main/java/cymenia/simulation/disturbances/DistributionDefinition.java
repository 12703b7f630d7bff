package cymenia.simulation.disturbances;

import java.util.List;

/**
 * How often a disturbance happens (probability) and how long it lasts (distribution parameters).
 */
public class DistributionDefinition {
	/** The largest disturbance considered, in seconds; it scales each parameter. */
	public static final double maxDisturbanceInSecond = 600;
	private final DistributionType type;
	private final double probability;
	/**
	 * Positional, with meaning set by the type: EXPONENTIAL reads index 0 as the mean in seconds.
	 */
	private final List<Double> parameters;

	public DistributionDefinition(DistributionType type, double probability, List<Double> parameters) {
		this.type = type;
		this.probability = probability;
		this.parameters = parameters;
	}

	public DistributionType getType() {
		return type;
	}

	public double getProbability() {
		return probability;
	}

	public List<Double> getParameters() {
		return parameters;
	}

	/**
	 * Returns the same bound for every index, e.g. 600 seconds for the exponential mean.
	 */
	public double getMaxParameter(int index) {
		return maxDisturbanceInSecond;
	}

	@Override
	public String toString() {
		return type + " p=" + probability + " " + parameters;
	}
}
