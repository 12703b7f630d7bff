/*
 * An infrastructure object that is also a timetable point; the varargs positions, e.g. one per
 * direction of a link, go straight to the superclass.
 */
package cymenia.infrastructure.object.dto;

import cymenia.infrastructure.element.dto.RelativePosition;

public class OperationalPoint extends InfrastructureObject implements IOperationalPoint {

	private OperationalPoint(String name, RelativePosition... positions) {
		super(name, positions);
	}

	public static OperationalPoint create(String name, RelativePosition... positions) {
		return new OperationalPoint(name, positions);
	}
}
