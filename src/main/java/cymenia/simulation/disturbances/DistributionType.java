package cymenia.simulation.disturbances;

/**
 * DisturbanceGenerator.draw reads parameter 0 as the mean without looking at the type.
 */
public enum DistributionType {
	/**
	 * One parameter: the mean in seconds.
	 */
	EXPONENTIAL
}
