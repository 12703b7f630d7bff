package cymenia.infrastructure.object.dto;

import java.util.Arrays;
import java.util.List;

import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.element.dto.RelativePosition;

/**
 * An object lying at one or more positions of one element, e.g. a platform on both links of its
 * track.
 */
public class InfrastructureObject {
	private final String name;
	private final List<RelativePosition> positions;

	protected InfrastructureObject(String name, RelativePosition... positions) {
		this.name = name;
		// A fixed-size list backed by the varargs array.
		this.positions = Arrays.asList(positions);
	}

	/**
	 * Null when the object does not lie on that link.
	 */
	public RelativePosition getPosition(Link link) {
		// If several positions lie on the link, the first one wins.
		for (RelativePosition position : positions) {
			if (position.getLink() == link) {
				return position;
			}
		}
		return null;
	}

	public InfrastructureElement getElement() {
		// Taken from the first position, so an object made with no positions throws
		// IndexOutOfBoundsException here.
		return positions.get(0).getLink().getInfrastructureElement();
	}

	@Override
	public String toString() {
		return name;
	}
}
