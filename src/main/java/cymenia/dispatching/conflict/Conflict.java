/*
 * Base for conflicts between a requesting train and an occupying train over some resources;
 * subclasses supply the resources and both trains and set conflictType. Equality and hash here
 * depend only on the runtime class and conflictType.
 */
package cymenia.dispatching.conflict;

import java.util.List;

import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.train.AbstractTrainSimulator;

public abstract class Conflict {

	public abstract List<IInfrastructureResource> getRequestedResources();
	public abstract AbstractTrainSimulator getOccupier();
	public abstract AbstractTrainSimulator getRequester();
	protected ConflictType conflictType;

	public ConflictType getConflictType() {
		return conflictType;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((conflictType == null) ? 0 : conflictType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Conflict other = (Conflict) obj;
		if (conflictType != other.conflictType)
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Needs both getRequester and getOccupier to be non-null, since it reads the train number
		// from each; the output looks like "requester -> occupier :TYPE".
		return	getRequester().getTrain().getNumber()+" -> "+ getOccupier().getTrain().getNumber() +" :"+ conflictType;
	}


}
