package cymenia.infrastructure.object.dto;

/**
 * Marks a point where a timetable may stop or pass.
 */
public interface IOperationalPoint {
}
