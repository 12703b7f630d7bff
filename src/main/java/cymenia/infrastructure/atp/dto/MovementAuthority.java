package cymenia.infrastructure.atp.dto;

import java.util.List;

import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.units.Length;
import cymenia.units.Time;

/**
 * The path a train may run on, extended by each grant and cut back by each release.
 */
public class MovementAuthority {
	private LinkPath maPath;
	private Time lastGrantTime;

	private MovementAuthority(Time grantTime, LinkPath path) {
		this.maPath = path;
		this.lastGrantTime = grantTime;
	}

	public static MovementAuthority create(Time requestTime, Time grantTime, LinkPath path) {
		return new MovementAuthority(grantTime, path);
	}

	public void extend(LinkPath path, Time grantTime) {
		// The path must start where the authority ends, as LinkPath.append requires; otherwise it
		// is left out, yet the grant time still moves.
		maPath.append(path);
		lastGrantTime = grantTime;
	}

	public Time getLastGrantTime() {
		return lastGrantTime;
	}

	public LinkPath getMAPath() {
		return maPath;
	}

	/**
	 * From the position to the end of the authority.
	 */
	public LinkPath getPartialPath(RelativePosition from) {
		// Using the whole authority length as the limit returns everything ahead. The result is
		// empty if the position is off the authority.
		return maPath.getForwardPartialPath(from, maPath.getLength());
	}

	/**
	 * Drops a released partial route from the start of the authority; a path that does not
	 * start it is ignored.
	 */
	public void discardPath(LinkPath path) {
		// Edges are compared with LinkEdge.equals, which needs the same link object and exact
		// metres. For authority [A, B, C], releasing [A, B] leaves [C], while releasing [B]
		// changes nothing.
		List<LinkEdge> edges = maPath.getLinkEdges();
		List<LinkEdge> released = path.getLinkEdges();
		if (edges.size() >= released.size() && edges.subList(0, released.size()).equals(released)) {
			maPath = LinkPath.create(edges.subList(released.size(), edges.size()));
		}
	}

	/**
	 * Distance from the authority's start to the first occurrence of the position at or after
	 * searchFrom (null = 0); null when absent.
	 */
	public Length findFirstDistance(RelativePosition position, Length searchFrom) {
		double from = (searchFrom == null) ? 0 : searchFrom.getMeter();
		double meter = 0;
		for (LinkEdge edge : maPath.getLinkEdges()) {
			double start = edge.getStartPosition().getDistance().getMeter();
			// Adds the length of the earlier edges to the offset into this edge. Example: edges
			// TW[300, 600] and L1[0, 3000] with position L1@1000 give 300 + 1000 − 0 = 1300.
			double distance = meter + position.getDistance().getMeter() - start;
			if (edge.getLink() == position.getLink() && position.getDistance().getMeter() >= start - 1e-6
					&& position.getDistance().getMeter() <= edge.getEndPosition().getDistance().getMeter() + 1e-6
					&& distance >= from - 1e-6) {
				return Length.fromMeter(distance);
			}
			meter += edge.getLength().getMeter();
		}
		return null;
	}

	/**
	 * The position the given length ahead of the position; null past the authority's end.
	 */
	public RelativePosition getForwardHeadPosition(RelativePosition position, Length length) {
		LinkPath ahead = maPath.getForwardPartialPath(position, length);
		// Also null when the position is off the authority, since the partial path is then empty.
		if (ahead.getLinkEdges().isEmpty() || ahead.getLength().getMeter() < length.getMeter() - 1e-6) {
			return null;
		}
		return ahead.getEndPosition();
	}

	@Override
	public String toString() {
		return "MovementAuthority [granted " + lastGrantTime + ", " + maPath + "]";
	}
}
