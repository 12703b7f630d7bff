/*
 * Keys the per-trip disturbance maps: entry delay, running time extension and dwell time
 * extension.
 */
package cymenia.simulation.disturbances;

public enum DisturbanceType {
	ENTRY_DELAY, RUNNINGTIME_EXTENSION, DWELLTIME_EXTENSION
}
