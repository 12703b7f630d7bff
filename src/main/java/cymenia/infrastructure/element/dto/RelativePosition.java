/*
 * An immutable point on a link. Equality needs the very same Link object (compared with ==) and an
 * equal distance, and the hash uses the link's identity hash to match. A link and its reverse, or
 * two links built alike, therefore never give equal positions.
 */
package cymenia.infrastructure.element.dto;

import java.util.Objects;

import cymenia.units.Length;

/**
 * A point on a link, at a distance from the link's start in its direction.
 */
public final class RelativePosition {
	private final Link link;
	private final Length distance;

	private RelativePosition(Link link, Length distance) {
		this.link = link;
		this.distance = distance;
	}

	public static RelativePosition create(Link link, Length distance) {
		return new RelativePosition(link, distance);
	}

	public Link getLink() {
		return link;
	}

	public Length getDistance() {
		return distance;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof RelativePosition))
			return false;
		RelativePosition other = (RelativePosition) obj;
		return link == other.link && distance.equals(other.distance);
	}

	@Override
	public int hashCode() {
		return Objects.hash(System.identityHashCode(link), distance);
	}

	@Override
	public String toString() {
		return link + "@" + distance;
	}
}
