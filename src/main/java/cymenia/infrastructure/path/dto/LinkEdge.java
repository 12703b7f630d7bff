/*
 * An immutable stretch of one link, stored as two metre values; positions, length and coordinates
 * are derived from them on each call. Equality uses the link's identity and exact double
 * comparison of both ends, and the hash mixes the same three values, so edges can serve as map
 * keys and be compared inside a path's edge list.
 */
package cymenia.infrastructure.path.dto;

import java.util.Arrays;
import java.util.List;

import cymenia.infrastructure.element.dto.Geometry;
import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.units.Coordinate;
import cymenia.units.Length;

/**
 * A stretch [start, end] of one link; its length may be 0.
 */
public final class LinkEdge implements IEdge {
	private final Link link;
	private final double startMeter;
	private final double endMeter;

	private LinkEdge(Link link, double startMeter, double endMeter) {
		this.link = link;
		this.startMeter = startMeter;
		this.endMeter = endMeter;
	}

	public static LinkEdge create(Link link, Length start, Length end) {
		return new LinkEdge(link, start.getMeter(), end.getMeter());
	}

	public Link getLink() {
		return link;
	}

	public Length getLength() {
		// Zero when start and end coincide.
		return Length.fromMeter(endMeter - startMeter);
	}

	public RelativePosition getStartPosition() {
		return RelativePosition.create(link, Length.fromMeter(startMeter));
	}

	public RelativePosition getEndPosition() {
		return RelativePosition.create(link, Length.fromMeter(endMeter));
	}

	@Override
	public List<Coordinate> getCoordinates() {
		return Arrays.asList(interpolate(startMeter), interpolate(endMeter));
	}

	private Coordinate interpolate(double meter) {
		Geometry geometry = link.getGeometry();
		// Maps a distance linearly between the geometry's end points. On a 50 m link from (3600,
		// 0) to (3650, 50), 25 m gives a factor of 0.5 and the point (3625, 25). A zero-length
		// link yields the start point instead of dividing by zero.
		double factor = link.getLength().getMeter() == 0 ? 0 : meter / link.getLength().getMeter();
		return Coordinate.create(
				geometry.getStart().getX() + (geometry.getEnd().getX() - geometry.getStart().getX()) * factor,
				geometry.getStart().getY() + (geometry.getEnd().getY() - geometry.getStart().getY()) * factor);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof LinkEdge))
			return false;
		LinkEdge other = (LinkEdge) obj;
		return link == other.link && startMeter == other.startMeter && endMeter == other.endMeter;
	}

	@Override
	public int hashCode() {
		return 31 * (31 * System.identityHashCode(link) + Double.hashCode(startMeter)) + Double.hashCode(endMeter);
	}

	@Override
	public String toString() {
		return link + "[" + startMeter + ", " + endMeter + "]";
	}
}
