package cymenia.infrastructure.path.dto;

import java.util.ArrayList;
import java.util.List;

import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.units.Length;

/**
 * An ordered chain of link edges.
 */
public final class LinkPath {
	/** Positions this close, in metres, are the same point. */
	private static final double EPS = 1e-6;
	/**
	 * Owned and mutable. getLinkEdges hands out this very list, so changes made there change the
	 * path.
	 */
	private final List<LinkEdge> edges;

	private LinkPath(List<LinkEdge> edges) {
		// Takes the list without copying; callers in this class pass only fresh lists.
		this.edges = edges;
	}

	public static LinkPath create() {
		return new LinkPath(new ArrayList<>());
	}

	public static LinkPath create(List<LinkEdge> edges) {
		return new LinkPath(new ArrayList<>(edges));
	}

	/**
	 * Adds the path's edges when it starts where this one ends: on the same link and distance, or
	 * at 0 of another link when this one ends at its link's end. Always true on an empty path.
	 */
	public boolean append(LinkPath path) {
		// If either side is empty, the edges are added with no joining check.
		if (!edges.isEmpty() && !path.edges.isEmpty()) {
			RelativePosition end = getEndPosition();
			RelativePosition start = path.getStartPosition();
			double endMeter = end.getDistance().getMeter();
			double startMeter = start.getDistance().getMeter();
			boolean onSameLink = end.getLink() == start.getLink() && Math.abs(endMeter - startMeter) < EPS;
			// Example: TW ends at 600 of its 600 m and L1 starts at 0, so they join. Whether the
			// two links connect in the network is not checked.
			boolean onNextLink = end.getLink() != start.getLink()
					&& Math.abs(end.getLink().getLength().getMeter() - endMeter) < EPS && startMeter < EPS;
			if (!onSameLink && !onNextLink) {
				return false;
			}
		}
		// Edges keep their identity, so a continuation on the same link stays a separate edge.
		edges.addAll(path.edges);
		return true;
	}

	public List<LinkEdge> getLinkEdges() {
		return edges;
	}

	public List<IEdge> getEdges() {
		// Returns a copy, unlike getLinkEdges.
		return new ArrayList<IEdge>(edges);
	}

	public Length getLength() {
		double meter = 0;
		for (LinkEdge edge : edges) {
			meter += edge.getLength().getMeter();
		}
		return Length.fromMeter(meter);
	}

	public RelativePosition getStartPosition() {
		return edges.isEmpty() ? null : edges.get(0).getStartPosition();
	}

	public RelativePosition getEndPosition() {
		return edges.isEmpty() ? null : edges.get(edges.size() - 1).getEndPosition();
	}

	/**
	 * The stretch of the given length from a position of this path, cut at the path's end; empty
	 * when the position is not on the path.
	 */
	public LinkPath getForwardPartialPath(RelativePosition from, Length length) {
		List<LinkEdge> result = new ArrayList<>();
		// Uses the first edge that holds the position, with EPS slack at both ends.
		int i = indexOf(from);
		double remaining = length.getMeter();
		double start = (i < 0) ? 0 : from.getDistance().getMeter();
		for (; i >= 0 && i < edges.size(); i++) {
			LinkEdge edge = edges.get(i);
			double edgeEnd = edge.getEndPosition().getDistance().getMeter();
			// Example: edges TW[300, 600] and L1[0, 3000], from TW@400 with length 500, give
			// TW[400, 600] for 200 m, then L1[0, 300] for the remaining 300. A length of 0 yields
			// one zero-length edge.
			double end = Math.max(start, Math.min(edgeEnd, start + remaining));
			result.add(LinkEdge.create(edge.getLink(), Length.fromMeter(start), Length.fromMeter(end)));
			remaining -= end - start;
			if (remaining <= EPS || i + 1 == edges.size()) {
				break;
			}
			// Later edges start at their own start, not at 0.
			start = edges.get(i + 1).getStartPosition().getDistance().getMeter();
		}
		return new LinkPath(result);
	}

	/**
	 * The stretch of the given length ending at a position of this path, cut at the path's start;
	 * empty when the position is not on the path.
	 */
	public LinkPath getBackwardPartialPath(RelativePosition to, Length length) {
		List<LinkEdge> result = new ArrayList<>();
		int i = indexOf(to);
		double remaining = length.getMeter();
		double end = (i < 0) ? 0 : to.getDistance().getMeter();
		for (; i >= 0; i--) {
			LinkEdge edge = edges.get(i);
			double edgeStart = edge.getStartPosition().getDistance().getMeter();
			// Mirrors the forward case: from L1@300 back 500 gives TW[400, 600] and L1[0, 300].
			// add(0, ...) keeps path order.
			double start = Math.min(end, Math.max(edgeStart, end - remaining));
			result.add(0, LinkEdge.create(edge.getLink(), Length.fromMeter(start), Length.fromMeter(end)));
			remaining -= end - start;
			if (remaining <= EPS || i == 0) {
				break;
			}
			end = edges.get(i - 1).getEndPosition().getDistance().getMeter();
		}
		return new LinkPath(result);
	}

	/**
	 * Whether the object lies within an edge of this path.
	 */
	public boolean include(InfrastructureObject object) {
		for (LinkEdge edge : edges) {
			// getPosition returns null when the object is not on the link, and isOnEdge then
			// returns false.
			if (isOnEdge(object.getPosition(edge.getLink()), edge)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The first position of the object at or ahead of the head on this path, else null.
	 */
	public RelativePosition findFirstPositionFromTrainHeadInMA(InfrastructureObject object, RelativePosition head) {
		int headIndex = indexOf(head);
		for (int i = Math.max(headIndex, 0); headIndex >= 0 && i < edges.size(); i++) {
			RelativePosition position = object.getPosition(edges.get(i).getLink());
			// On the head's edge the position must be at or ahead of the head; on later edges any
			// position counts. A head that is off the path gives null.
			if (isOnEdge(position, edges.get(i)) && (i > headIndex
					|| position.getDistance().getMeter() >= head.getDistance().getMeter() - EPS)) {
				return position;
			}
		}
		return null;
	}

	private int indexOf(RelativePosition position) {
		for (int i = 0; position != null && i < edges.size(); i++) {
			if (isOnEdge(position, edges.get(i))) {
				return i;
			}
		}
		return -1;
	}

	private static boolean isOnEdge(RelativePosition position, LinkEdge edge) {
		if (position == null || position.getLink() != edge.getLink()) {
			return false;
		}
		// Both ends are inclusive and widened by EPS.
		double meter = position.getDistance().getMeter();
		return meter >= edge.getStartPosition().getDistance().getMeter() - EPS
				&& meter <= edge.getEndPosition().getDistance().getMeter() + EPS;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares exactly through LinkEdge.equals, without EPS.
		return obj instanceof LinkPath && edges.equals(((LinkPath) obj).edges);
	}

	@Override
	public int hashCode() {
		return edges.hashCode();
	}

	@Override
	public String toString() {
		return edges.toString();
	}
}
