/*
 * Records which train simulators hold which stretches of one track, as a map from each train to
 * the edges it occupies. occupy and release return false for edges of another element and change
 * nothing then. getOccupiers tests stored edges against a queried edge with PartialRouteResource's
 * edge overlap test, so only stretches that share a positive length count. The track is free once
 * every train has released all its edges.
 */
package cymenia.simulation.infrastructure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Track;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.simulation.train.AbstractTrainSimulator;

/**
 * Allocation of a track: each occupying train with the stretches it holds, so that trains may
 * hold separate stretches of one track.
 */
public class TrackAllocation implements IInfrastructureElementAllocation {
	private final Track track;
	/**
	 * Insertion order is kept, so getOccupiers lists trains in the order they first occupied. A
	 * train with no edges left is removed, so an empty map means the track is free.
	 */
	private final Map<AbstractTrainSimulator, List<LinkEdge>> occupations = new LinkedHashMap<>();

	private TrackAllocation(Track track) {
		this.track = track;
	}

	static TrackAllocation create(Track track) {
		return new TrackAllocation(track);
	}

	@Override
	public InfrastructureElement getInfrastructureElement() {
		return track;
	}

	/**
	 * The trains whose stretch overlaps the edge with a positive length, in either direction.
	 */
	@Override
	public Collection<AbstractTrainSimulator> getOccupiers(LinkEdge linkEdge) {
		List<AbstractTrainSimulator> occupiers = new ArrayList<>();
		for (Map.Entry<AbstractTrainSimulator, List<LinkEdge>> entry : occupations.entrySet()) {
			for (LinkEdge edge : entry.getValue()) {
				// Both directions count: a stored edge and a queried edge on the reverse link give
				// OPPOSITING when their ranges overlap. Example: on a 100 m track, a stored edge
				// at 0–40 m and a reverse query at 50–80 m map to 20–50 m and share 20 m.
				if (PartialRouteResource.getOverlapType(edge, linkEdge) != OverlapType.NONE) {
					occupiers.add(entry.getKey());
					// One overlapping edge is enough, and the break keeps each train listed once.
					break;
				}
			}
		}
		return occupiers;
	}

	@Override
	public boolean occupy(AbstractTrainSimulator train, LinkEdge edge) {
		// An edge of another element is refused and leaves the occupations unchanged.
		if (!edge.getLink().getInfrastructureElement().equals(track)) {
			return false;
		}
		// The same edge added twice is kept twice, and each release then drops only one copy.
		occupations.computeIfAbsent(train, t -> new ArrayList<>()).add(edge);
		return true;
	}

	/**
	 * Drops the stretch; one never held is tolerated.
	 */
	@Override
	public boolean release(AbstractTrainSimulator train, LinkEdge edge) {
		if (!edge.getLink().getInfrastructureElement().equals(track)) {
			return false;
		}
		List<LinkEdge> edges = occupations.get(train);
		if (edges != null) {
			// Removes one occurrence by equals; an edge the train does not hold leaves the list as
			// it was.
			edges.remove(edge);
			if (edges.isEmpty()) {
				occupations.remove(train);
			}
		}
		return true;
	}

	@Override
	public boolean isElementFree() {
		return occupations.isEmpty();
	}

	@Override
	public IInfrastructureElementAllocation cloneAllocation() {
		return TrackAllocation.create(track);
	}

	@Override
	public String toString() {
		return "TrackAllocation [track=" + track + ", occupations=" + occupations + "]";
	}
}
