/*
 * Carries the outcome of one Banker test. A result is a deadlock exactly when it holds a
 * failedTrains collection, which createDeadlock requires to have at least two trains. Otherwise it
 * may carry the resource the requester can still reach, or null. Equality and hashing use only the
 * request event and the failed trains, which are compared as an unordered collection.
 */
package cymenia.simulation.deadlock;

import java.util.Collection;

import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.train.AbstractTrainSimulator;

public class DeadlockTestResult {
	
	static DeadlockTestResult asNoneDeadlock(RequestResourceEvent requestEvent, IInfrastructureResource lastFeasibleResource) {
		return new DeadlockTestResult(requestEvent, lastFeasibleResource);
	}
	
	/**
	 * Rejects a null collection or one with fewer than two trains.
	 */
	static DeadlockTestResult createDeadlock(RequestResourceEvent requestEvent, Collection<AbstractTrainSimulator> failedTrains) {
		if (failedTrains == null || failedTrains.size() < 2) {
			throw new IllegalArgumentException("Involved Trains must more than two trains.");
		}
		
		return new DeadlockTestResult(requestEvent, failedTrains);
	}

	private DeadlockTestResult(RequestResourceEvent requestEvent, Collection<AbstractTrainSimulator> failedTrains) {
		this.requestEvent = requestEvent;
		this.failedTrains = failedTrains;
		this.lastFeasibleResource = null;
	}
	
	private DeadlockTestResult(RequestResourceEvent requestEvent, IInfrastructureResource lastFeasibleResource) {
		this.requestEvent = requestEvent;
		this.failedTrains = null;
		this.lastFeasibleResource = lastFeasibleResource;
	}



	private final RequestResourceEvent requestEvent;
	private final Collection<AbstractTrainSimulator> failedTrains;
	/**
	 * Set only through the package setter, which Banker calls for deadlock results; it stays null
	 * for other results, and also when no overlap of the requester was recorded.
	 */
	private OverlapInBanker overlapOfRequester;
	private final IInfrastructureResource lastFeasibleResource;
	
	public boolean isDeadlock() {
		if (failedTrains != null) {
			return true;
		}
		
		return false;
	}
	
	
	public RequestResourceEvent getRequestEvent() {
		return requestEvent;
	}

	public Collection<AbstractTrainSimulator> getFailedTrains() {
		return failedTrains;
	}
	
	public IInfrastructureResource getLastFeasibleResource() {
		return lastFeasibleResource;
	}
	
	public AbstractTrainSimulator getOccupierOfRequester() {
		return overlapOfRequester.getOccupier();
	}
	
	void setOverlapOfRequester(OverlapInBanker overlap) {
		this.overlapOfRequester = overlap;
	}
	
	
	@Override
	public String toString() {
		if (isDeadlock()) {
			// The output keeps a trailing separator, for example "[failedTrains=A, B, ]".
			StringBuffer sb = new StringBuffer("[failedTrains=");
			for (AbstractTrainSimulator train : failedTrains) {
				sb.append(train.toString());
				sb.append(", ");
			}
			sb.append("]");
			return sb.toString();
		} else {
			return "No deadlock";
		}
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The trains' hashes are summed, so the hash ignores their order as equals does.
		result = prime * result + ((requestEvent == null) ? 0 : requestEvent.hashCode());
		// Results without failed trains hash on the request event alone.
		if (failedTrains != null) {
			for (AbstractTrainSimulator train : this.failedTrains) {
				result += train.hashCode();
			}
			return result;
		}
		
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
		DeadlockTestResult other = (DeadlockTestResult) obj;
		// Failed trains match when the sizes are equal and each of this result's trains is in the
		// other's collection. lastFeasibleResource and overlapOfRequester are not compared.
		if (failedTrains != null) {
			
			if (other.failedTrains == null || failedTrains.size() != other.failedTrains.size()) {
				return false;
			}
			
			for (AbstractTrainSimulator train : this.failedTrains) {
				if (!other.failedTrains.contains(train)) {
					return false;
				}
			}
			
		} else {
			if (other.failedTrains != null)
				return false;
		}
		if (requestEvent == null) {
			if (other.requestEvent != null)
				return false;
		} else if (!requestEvent.equals(other.requestEvent))
			return false;
		return true;
	}
}
