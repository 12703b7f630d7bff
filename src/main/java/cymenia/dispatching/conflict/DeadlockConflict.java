/*
 * Wraps a deadlock test result as a conflict of type DEADLOCK. The static factory takes the
 * requested resources and the requesting train from the result's request event and the occupier
 * from the result itself, and the private constructor stores them unchanged. Equality and hashing
 * add all three fields to the superclass's own check, so two conflicts match only when the base
 * part, requester, occupier and resource list all match.
 */
package cymenia.dispatching.conflict;

import java.util.List;
import java.util.Objects;

import cymenia.simulation.deadlock.DeadlockTestResult;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.train.AbstractTrainSimulator;

/**
 * Conflict of a request whose grant would lock the requester with the occupier.
 */
public class DeadlockConflict extends Conflict {

	private final List<IInfrastructureResource> requestedResources;
	private final AbstractTrainSimulator occupier;
	private final AbstractTrainSimulator requester;

	public static DeadlockConflict getInstance(DeadlockTestResult result) {
		return new DeadlockConflict(result.getRequestEvent().getRequestedResources(), result.getOccupierOfRequester(),
				result.getRequestEvent().getSource());
	}

	private DeadlockConflict(List<IInfrastructureResource> requestedResources, AbstractTrainSimulator occupier, AbstractTrainSimulator requester) {
		this.conflictType = ConflictType.DEADLOCK;
		this.requestedResources = requestedResources;
		this.occupier = occupier;
		this.requester = requester;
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

	@Override
	public int hashCode() {
		// Combines the inherited hash with the hash of the same three fields that equals compares,
		// so equal conflicts always hash alike.
		return 31 * super.hashCode() + Objects.hash(requester, occupier, requestedResources);
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj))
			return false;
		DeadlockConflict other = (DeadlockConflict) obj;
		return Objects.equals(requester, other.requester) && Objects.equals(occupier, other.occupier)
				&& Objects.equals(requestedResources, other.requestedResources);
	}
}
