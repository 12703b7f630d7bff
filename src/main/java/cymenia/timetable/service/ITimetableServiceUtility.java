/*
 * Hands callers the timetable service that holds the trips.
 */
package cymenia.timetable.service;

public interface ITimetableServiceUtility {
	TimetableService getTimetableService();
}
