package cymenia.simulation.infrastructure;

import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.path.dto.OverlapType;

/**
 * A piece of the network that is allocated and released as a whole.
 */
public interface IInfrastructureResource {
	/**
	 * PartialRouteResource compares these paths edge by edge to find an overlap.
	 */
	LinkPath getPath();

	/**
	 * Never null; NONE when the two do not share the network.
	 */
	OverlapType getOverlapType(IInfrastructureResource resource);
}
