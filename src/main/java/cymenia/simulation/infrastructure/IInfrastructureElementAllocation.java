package cymenia.simulation.infrastructure;

import java.util.Collection;

import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.simulation.train.AbstractTrainSimulator;

/**
 * Which trains hold which stretches of one element.
 */
public interface IInfrastructureElementAllocation {
	InfrastructureElement getInfrastructureElement();

	Collection<AbstractTrainSimulator> getOccupiers(LinkEdge linkEdge);

	/**
	 * In TrackAllocation, occupy and release return false and change nothing for an edge on
	 * another element; otherwise they return true.
	 */
	boolean occupy(AbstractTrainSimulator train, LinkEdge edge);

	boolean release(AbstractTrainSimulator train, LinkEdge edge);

	boolean isElementFree();

	/**
	 * The same element with no occupier.
	 */
	IInfrastructureElementAllocation cloneAllocation();
}
