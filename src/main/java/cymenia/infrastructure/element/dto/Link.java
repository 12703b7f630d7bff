package cymenia.infrastructure.element.dto;

import cymenia.units.Length;

/**
 * One direction of travel through an element. Each link has its reverse, made with it.
 */
public class Link {
	private final InfrastructureElement element;
	private final Length length;
	private final Geometry geometry;
	/**
	 * Not final because a link and its reverse must point at each other; it is set only in create.
	 */
	private Link reverse;

	private Link(InfrastructureElement element, Length length, Geometry geometry) {
		this.element = element;
		this.length = length;
		this.geometry = geometry;
	}

	/**
	 * Makes the link and its reverse, whose geometry runs from the end to the start.
	 */
	public static Link create(InfrastructureElement element, Length length, Geometry geometry) {
		Link link = new Link(element, length, geometry);
		// The reverse shares element and length, and link.getReverse().getReverse() is the link
		// itself. Links are compared by identity elsewhere, so use these two objects only.
		link.reverse = new Link(element, length,
				Geometry.create(geometry.getMaxVelocity(), geometry.getEnd(), geometry.getStart()));
		link.reverse.reverse = link;
		return link;
	}

	public InfrastructureElement getInfrastructureElement() {
		return element;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public Link getReverse() {
		return reverse;
	}

	public Length getLength() {
		return length;
	}

	@Override
	public String toString() {
		return element.toString();
	}
}
