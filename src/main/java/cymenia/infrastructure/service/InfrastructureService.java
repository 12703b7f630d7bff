package cymenia.infrastructure.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.signalling.dto.Route;

/**
 * Holds the routes of the network.
 */
public class InfrastructureService {
	private static final double EPS = 1e-6;
	/**
	 * Copy-on-write: a search iterates a snapshot, so routes added meanwhile cause no
	 * ConcurrentModificationException.
	 */
	private final List<Route> routes = new CopyOnWriteArrayList<>();

	public void addRoute(Route route) {
		routes.add(route);
	}

	/**
	 * The routes that share a stretch of positive length with the path, in the order they are met
	 * along it. A route that leaves the path before the path ends (or joins it after the path
	 * starts) goes another way and is not taken.
	 */
	public List<Route> findRoutes(LinkPath path) {
		List<Map.Entry<Double, Route>> found = new ArrayList<>();
		for (Route route : routes) {
			Double distance = findSharedStart(route.getPath(), path);
			if (distance != null) {
				found.add(Map.entry(distance, route));
			}
		}
		// List.sort is stable, so routes starting at the same distance keep the order they were
		// added. Example: for p1ToE the route ending at S1E comes at 0 and the route from S1E at
		// 400.
		found.sort(Comparator.comparing(Map.Entry::getKey));
		List<Route> result = new ArrayList<>();
		for (Map.Entry<Double, Route> entry : found) {
			result.add(entry.getValue());
		}
		return result;
	}

	/**
	 * Distance along the path where the route starts to share it, or null.
	 */
	private static Double findSharedStart(LinkPath routePath, LinkPath path) {
		// route distance -> path distance of each shared stretch, start and end
		TreeMap<Double, double[]> shared = new TreeMap<>();
		double routeMeter = 0;
		for (LinkEdge routeEdge : routePath.getLinkEdges()) {
			double pathMeter = 0;
			double rs = routeEdge.getStartPosition().getDistance().getMeter();
			double re = routeEdge.getEndPosition().getDistance().getMeter();
			for (LinkEdge edge : path.getLinkEdges()) {
				double ps = edge.getStartPosition().getDistance().getMeter();
				double pe = edge.getEndPosition().getDistance().getMeter();
				double start = Math.max(rs, ps);
				double end = Math.min(re, pe);
				if (edge.getLink() == routeEdge.getLink() && end - start > EPS) {
					// The value holds route end, path start and path end. Example, route SW to S1E
					// against wToP1: TW gives key 300 with path 0 to 300, and M1 gives key 3650,
					// route end 4050, path 3350 to 3750.
					shared.put(routeMeter + start - rs, new double[] { routeMeter + end - rs, pathMeter + start - ps, pathMeter + end - ps });
				}
				pathMeter += pe - ps;
			}
			routeMeter += re - rs;
		}
		if (shared.isEmpty()) {
			return null;
		}
		// the shared stretches must follow each other without a gap on both paths
		double[] last = null;
		for (Map.Entry<Double, double[]> entry : shared.entrySet()) {
			// Each stretch must start where the previous one ended, on both the route and the
			// path.
			if (last != null && (Math.abs(entry.getKey() - last[0]) > EPS || Math.abs(entry.getValue()[1] - last[2]) > EPS)) {
				return null;
			}
			last = entry.getValue();
		}
		double[] first = shared.firstEntry().getValue();
		// The shared part must begin at the start of the route or the path, and end at the end of
		// one of them. For route SW to S1E and wToP1, path start 0 and path end 3750 meet both
		// tests, so 0 is returned.
		boolean joinsAtStart = shared.firstKey() < EPS || first[1] < EPS;
		boolean leavesAtEnd = last[0] > routeMeter - EPS || last[2] > path.getLength().getMeter() - EPS;
		return (joinsAtStart && leavesAtEnd) ? first[1] : null;
	}
}
