/*
 * Wraps one LinkPath as a partial route; Route joins the paths of its partial routes, and
 * RequestResourceEvent turns each into a resource.
 */
package cymenia.infrastructure.signalling.dto;

import cymenia.infrastructure.path.dto.LinkPath;

/**
 * The unit of allocation and release.
 */
public class PartialRoute {
	private final LinkPath path;

	private PartialRoute(LinkPath path) {
		this.path = path;
	}

	public static PartialRoute create(LinkPath path) {
		return new PartialRoute(path);
	}

	public LinkPath getPath() {
		return path;
	}

	@Override
	public String toString() {
		return "PartialRoute " + path;
	}
}
