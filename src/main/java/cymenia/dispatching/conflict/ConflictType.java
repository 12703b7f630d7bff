/*
 * Kinds of conflict a dispatching check can report, including none.
 */
package cymenia.dispatching.conflict;

public enum ConflictType {
	NONE, OCCUPANCY, DEADLOCK
}
