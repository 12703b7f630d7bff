/*
 * Records that a train's requested resources overlap resources that another train holds or has
 * been granted, along with the kind of overlap. Instances come only from the two factories, and
 * the constructor always sets the conflict type to OCCUPANCY. Equality and hash extend the base
 * class with requester, occupier and requested resources, and leave overlapType out of both.
 */
package cymenia.dispatching.conflict;

import java.util.ArrayList;
import java.util.List;

import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.train.AbstractTrainSimulator;

/**
 * Conflict is created if there is one more MA which conflicts with requested single MA.
 */
public class OccupancyConflict extends Conflict {

    /**
     * Stored exactly as passed, with no copy, so a later change by the caller also changes equals
     * and hashCode results.
     */
    private List<IInfrastructureResource> requestedResources;
    private AbstractTrainSimulator occupier;
    private AbstractTrainSimulator requester;
    private OverlapType overlapType;

    public static OccupancyConflict getInstance(List<IInfrastructureResource> requestedResources, AbstractTrainSimulator occupier, AbstractTrainSimulator requester, OverlapType overlapType) {
        return new OccupancyConflict(requestedResources, occupier, requester, overlapType);
    }

    /**
     * Wraps the single resource in a new one-element list, so the result equals a list-built
     * conflict with the same one resource, trains and type.
     */
    public static OccupancyConflict getInstance(IInfrastructureResource requestedResource, AbstractTrainSimulator occupier, AbstractTrainSimulator requester, OverlapType overlapType) {
        final List<IInfrastructureResource> requestedResources = new ArrayList<IInfrastructureResource>();
        requestedResources.add(requestedResource);
        return new OccupancyConflict(requestedResources, occupier, requester,  overlapType);
    }

    private OccupancyConflict(List<IInfrastructureResource> requestedResources, AbstractTrainSimulator occupier, AbstractTrainSimulator requester, OverlapType overlapType) {
        this.conflictType = ConflictType.OCCUPANCY;
        this.requestedResources = requestedResources;
        this.occupier = occupier;
        this.requester = requester;
        this.overlapType = overlapType;
    }

    @Override
    public List<IInfrastructureResource> getRequestedResources() {
        return requestedResources;
    }

    @Override
    public AbstractTrainSimulator getOccupier() {
        return occupier;
    }

    @Override
    public AbstractTrainSimulator getRequester() {
        return requester;
    }

    public OverlapType getOverlapType() {
        return overlapType;
    }

	@Override
	public int hashCode() {
		final int prime = 31;
		// Starting from super.hashCode folds in conflictType, which keeps hash in step with the
		// super.equals check in equals.
		int result = super.hashCode();
		result = prime * result
				+ ((requester == null) ? 0 : requester.hashCode());
		result = prime * result
				+ ((occupier == null) ? 0 : occupier.hashCode());
		result = prime
				* result
				+ ((requestedResources == null) ? 0
						: requestedResources.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// super.equals already rejects null, a different runtime class and a different conflict
		// type before any field is compared.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		OccupancyConflict other = (OccupancyConflict) obj;
		if (requester == null) {
			if (other.requester != null)
				return false;
		} else if (!requester.equals(other.requester))
			return false;
		if (occupier == null) {
			if (other.occupier != null)
				return false;
		} else if (!occupier.equals(other.occupier))
			return false;
		if (requestedResources == null) {
			if (other.requestedResources != null)
				return false;
		} else if (!requestedResources.equals(other.requestedResources))
			return false;
		return true;
	}
}
