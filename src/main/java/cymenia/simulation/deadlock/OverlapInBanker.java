/*
 * Records one blocking relation for deadlock analysis: which train holds a resource and which
 * train's request waits on it; toString reads each train's number, so both simulators and their
 * trains must be non-null.
 */
package cymenia.simulation.deadlock;

import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.train.AbstractTrainSimulator;

/**
 * A resource of the requester that the occupier blocks.
 */
public class OverlapInBanker {
	private final AbstractTrainSimulator occupier;
	private final AbstractTrainSimulator requester;
	private final IInfrastructureResource resource;

	public OverlapInBanker(AbstractTrainSimulator occupier, AbstractTrainSimulator requester, IInfrastructureResource resource) {
		this.occupier = occupier;
		this.requester = requester;
		this.resource = resource;
	}

	public AbstractTrainSimulator getOccupier() {
		return occupier;
	}

	public AbstractTrainSimulator getRequester() {
		return requester;
	}

	@Override
	public String toString() {
		return requester.getTrain().getNumber() + " blocked by " + occupier.getTrain().getNumber() + " on " + resource;
	}
}
