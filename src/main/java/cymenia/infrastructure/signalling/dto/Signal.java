/*
 * Builds main signals as named infrastructure objects at one or more relative positions; the
 * factory passes its arguments straight to InfrastructureObject.
 */
package cymenia.infrastructure.signalling.dto;

import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.object.dto.InfrastructureObject;

public class Signal extends InfrastructureObject implements ISignal {

	private Signal(String name, RelativePosition... positions) {
		super(name, positions);
	}

	public static Signal create(String name, RelativePosition... positions) {
		return new Signal(name, positions);
	}
}
