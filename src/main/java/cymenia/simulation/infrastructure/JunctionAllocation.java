/*
 * Records the occupation of one non-track infrastructure element, which at most one train occupies
 * at a time. Occupy and release act only on edges whose link belongs to this element. Whether a
 * train occupies a given edge is derived from the occupier's movement authority path rather than
 * from the edges passed to occupy.
 */
package cymenia.simulation.infrastructure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Track;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.simulation.train.AbstractTrainSimulator;

public class JunctionAllocation implements IInfrastructureElementAllocation {
	
	static JunctionAllocation create(InfrastructureElement junction) {
		// Returns null for a Track, since tracks use TrackAllocation.
		if (junction instanceof Track) return null;
		return new JunctionAllocation(junction);
	}

	JunctionAllocation(InfrastructureElement junction) {
		this.junction = junction;
	}

	@Override
	public InfrastructureElement getInfrastructureElement() {		
		return junction;
	}
	
	@Override
	public Collection<AbstractTrainSimulator> getOccupiers(LinkEdge linkEdge) {
		List<AbstractTrainSimulator> occupiers = new ArrayList<>();
		if (linkEdge.getLink().getInfrastructureElement().equals(this.junction)) {
			if (occupier != null) {
				for (LinkEdge maEdge : this.occupier.getMovementAuthority().getMAPath().getLinkEdges()) {
					if (maEdge.getLink().getInfrastructureElement().equals(this.junction)) {
						// on the same link (in either direction) only an edge with length counts as occupied
						if (maEdge.getLink().equals(linkEdge.getLink()) || maEdge.getLink().equals(linkEdge.getLink().getReverse())) {
							if (linkEdge.getLength().getMeter() > 0) {
								occupiers.add(occupier);
							}
						} else {
							occupiers.add(occupier);
						}
						break;
					}
				}
			}
		}
		return Collections.unmodifiableCollection(occupiers);
	}
	
	@Override
	public boolean occupy(AbstractTrainSimulator train, LinkEdge edge) {
		if (edge.getLink().getInfrastructureElement().equals(junction)) {
			// A new occupier replaces any previous one.
			occupier = train;
			return true;
		}
		return false;
	}

	@Override
	public boolean release(AbstractTrainSimulator train, LinkEdge edge) {
		if (edge.getLink().getInfrastructureElement().equals(junction)) {
			occupier = null;
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isElementFree() {
		if (occupier != null) return false;
		return true;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("JunctionOccupation [");
		sb.append("junction=");
		sb.append(junction);
		sb.append(", occupier = [");
		sb.append(occupier);
		return sb.toString();
	}

	private InfrastructureElement junction;
	private AbstractTrainSimulator occupier;

	@Override
	public IInfrastructureElementAllocation cloneAllocation() {
		return JunctionAllocation.create(junction);
	}
}
