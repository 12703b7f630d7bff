package cymenia.simulation.infrastructure;

import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.element.dto.Track;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.infrastructure.signalling.dto.PartialRoute;

/**
 * A partial route as a resource; equal to every other wrapper of the same partial route.
 */
public class PartialRouteResource implements IInfrastructureResource {
	private final PartialRoute partialRoute;

	private PartialRouteResource(PartialRoute partialRoute) {
		this.partialRoute = partialRoute;
	}

	public static PartialRouteResource create(PartialRoute partialRoute) {
		return new PartialRouteResource(partialRoute);
	}

	public PartialRoute getPartialRoute() {
		return partialRoute;
	}

	@Override
	public LinkPath getPath() {
		return partialRoute.getPath();
	}

	/**
	 * The first overlap of an edge of this path, in path order, with an edge of the other.
	 */
	@Override
	public OverlapType getOverlapType(IInfrastructureResource resource) {
		// Returns the type of the first overlapping pair, so when edges overlap in different ways
		// the result depends on path order; an empty path gives NONE.
		for (LinkEdge edge : getPath().getLinkEdges()) {
			for (LinkEdge other : resource.getPath().getLinkEdges()) {
				OverlapType type = getOverlapType(edge, other);
				if (type != OverlapType.NONE) {
					return type;
				}
			}
		}
		return OverlapType.NONE;
	}

	/**
	 * Only edges of positive length overlap. On a track, where the stretches share a length: on
	 * the same link MERGING, on the reverse OPPOSITING. A junction is taken whole: the same link
	 * MERGING, the reverse OPPOSITING, another link CROSSING.
	 */
	static OverlapType getOverlapType(LinkEdge edge, LinkEdge other) {
		Link link = edge.getLink();
		if (edge.getLength().getMeter() <= 0 || other.getLength().getMeter() <= 0
				|| !link.getInfrastructureElement().equals(other.getLink().getInfrastructureElement())) {
			return OverlapType.NONE;
		}
		// Same link and reverse link are both judged by identity.
		boolean isReverse = other.getLink() == link.getReverse();
		if (!(link.getInfrastructureElement() instanceof Track)) {
			return (other.getLink() == link) ? OverlapType.MERGING : isReverse ? OverlapType.OPPOSITING : OverlapType.CROSSING;
		}
		if (other.getLink() != link && !isReverse) {
			return OverlapType.NONE;
		}
		double start = other.getStartPosition().getDistance().getMeter();
		double end = other.getEndPosition().getDistance().getMeter();
		if (isReverse) {
			// Mirror the other edge into this link's direction: on a 100 m link, 20 to 50 m on the
			// reverse becomes 50 to 80 m.
			double length = link.getLength().getMeter();
			double reversedStart = length - end;
			end = length - start;
			start = reversedStart;
		}
		double shared = Math.min(end, edge.getEndPosition().getDistance().getMeter())
				- Math.max(start, edge.getStartPosition().getDistance().getMeter());
		// Stretches that only touch end to start share no length and do not overlap; the small
		// tolerance absorbs rounding.
		if (shared <= 1e-6) {
			return OverlapType.NONE;
		}
		return isReverse ? OverlapType.OPPOSITING : OverlapType.MERGING;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof PartialRouteResource && partialRoute.equals(((PartialRouteResource) obj).partialRoute);
	}

	@Override
	public int hashCode() {
		// Hashes as the partial route, matching equals.
		return partialRoute.hashCode();
	}

	@Override
	public String toString() {
		return partialRoute.toString();
	}
}
