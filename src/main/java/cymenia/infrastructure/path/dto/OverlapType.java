package cymenia.infrastructure.path.dto;

/**
 * How two resources share the network: on the same way in the same direction (MERGING), in
 * opposite directions (OPPOSITING), through one junction on different ways (CROSSING), or not at
 * all (NONE).
 */
public enum OverlapType {
	/**
	 * Declaration order sets ordinal(), so reordering changes compareTo and EnumSet iteration.
	 */
	NONE, OPPOSITING, CROSSING, MERGING
}
