/*
 * Builds distant signals as named infrastructure objects at one or more relative positions; the
 * factory passes its arguments straight to InfrastructureObject and adds no state.
 */
package cymenia.infrastructure.signalling.dto;

import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.object.dto.InfrastructureObject;

public class DistantSignal extends InfrastructureObject implements IDistantSignal {

	private DistantSignal(String name, RelativePosition... positions) {
		super(name, positions);
	}

	public static DistantSignal create(String name, RelativePosition... positions) {
		return new DistantSignal(name, positions);
	}
}
