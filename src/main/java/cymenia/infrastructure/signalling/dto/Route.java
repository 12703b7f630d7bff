/*
 * Ties a start signal, an end signal, an optional distant signal and an ordered list of partial
 * routes into one route, and builds the route's whole path once, at construction, by appending
 * each partial route's path in list order.
 */
package cymenia.infrastructure.signalling.dto;

import java.util.List;

import cymenia.infrastructure.path.dto.LinkPath;

/**
 * The way from a start signal to an end signal, which lies at the path's end position.
 */
public class Route {
	private final Signal startSignal;
	private final Signal endSignal;
	private final DistantSignal distantSignal;
	private final List<PartialRoute> partialRoutes;
	/**
	 * Filled only in the constructor, so later changes to the partial route list do not reach this
	 * path.
	 */
	private final LinkPath path = LinkPath.create();

	private Route(Signal startSignal, Signal endSignal, DistantSignal distantSignal, List<PartialRoute> partialRoutes) {
		this.startSignal = startSignal;
		this.endSignal = endSignal;
		this.distantSignal = distantSignal;
		this.partialRoutes = partialRoutes;
		// The path follows the list order; an empty list leaves the path as LinkPath.create() made
		// it.
		for (PartialRoute partialRoute : partialRoutes) {
			path.append(partialRoute.getPath());
		}
	}

	/**
	 * The distant signal may be null.
	 */
	public static Route create(Signal startSignal, Signal endSignal, DistantSignal distantSignal, List<PartialRoute> partialRoutes) {
		return new Route(startSignal, endSignal, distantSignal, partialRoutes);
	}

	public List<PartialRoute> getPartialRoutes() {
		return partialRoutes;
	}

	public LinkPath getPath() {
		return path;
	}

	public Signal getStartSignal() {
		return startSignal;
	}

	public Signal getEndSignal() {
		return endSignal;
	}

	public DistantSignal getDistantSignal() {
		return distantSignal;
	}

	@Override
	public String toString() {
		return "Route " + startSignal + " -> " + endSignal;
	}
}
