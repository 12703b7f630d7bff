/*
 * Filters deadlock-tested resource requests so that no two accepted requests overlap on
 * infrastructure, and groups the accepted ones by the requesting train's pending time. dispatch
 * walks the passed results in list order and checks each one with getOccupancyConflict against
 * every result already accepted in this call. That check compares the resource lists built by
 * getResourcesForMA pair by pair through getOverlapType. Accepted results go into a map sorted by
 * descending pending time, while rejected ones get a RequestResult that carries the conflict, so
 * an earlier list entry always wins over a later one.
 */
package cymenia.dispatching;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import cymenia.dispatching.conflict.OccupancyConflict;
import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.simulation.deadlock.DeadlockTestResult;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.events.toinfrastructure.RequestResult;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.units.Time;

public class FCFSDispatchingSystem implements IDispatching {

    /**
     * Always returns false, so no request outranks another and the order of the passed list alone
     * decides.
     */
    @Override
    public boolean isPriorityHigher(RequestResourceEvent request1, RequestResourceEvent request2) {
        return false;
    }

    @Override
    public TreeMap<Double, List<DeadlockTestResult>> dispatch(List<DeadlockTestResult> passedResults, Time time) {
        // The reverse comparator makes iteration yield the largest pending time first; for
        // example, keys 1200.0 and 5000.0 come out as 5000.0 and then 1200.0.
        TreeMap<Double, List<DeadlockTestResult>> resultMap = new TreeMap<Double, List<DeadlockTestResult>>(Collections.reverseOrder());

        for (DeadlockTestResult result : passedResults) {
            // Only results accepted earlier in this same call are checked, which is what makes the
            // order first come, first served.
            OccupancyConflict conflict = getOccupancyConflict(result, resultMap);
            if (conflict==null){
                // The key is the train's pending time in milliseconds, and results with exactly
                // equal times share one list.
                double milliSeconds = result.getRequestEvent().getSource().getCurrentPendingTime(time).getTotalMilliSecond();

                List<DeadlockTestResult> resultList = resultMap.get(milliSeconds);

                if (resultList == null) {
                    resultList = new ArrayList<DeadlockTestResult>();
                    resultMap.put(milliSeconds, resultList);
                }
                resultList.add(result);
            } else {
                // can't choose
                result.getRequestEvent().setProcessingResult(RequestResult.create(time, conflict));
            }
        }

        return resultMap;
    }



    /**
     * Returns the first overlap it finds, scanning accepted results in map order (largest pending
     * time first), or null when the map is empty or no pair overlaps; the conflict lists the
     * tested resources, takes the accepted result's train as occupier and the tested train as
     * requester.
     */
    protected OccupancyConflict getOccupancyConflict(DeadlockTestResult testedResult, TreeMap<Double, List<DeadlockTestResult>> canBeGrantedResultMap) {

        List<IInfrastructureResource> testedResources = getResourcesForMA(testedResult.getRequestEvent(), testedResult);

        for (Map.Entry<Double, List<DeadlockTestResult>> entry : canBeGrantedResultMap.entrySet()){
            for (DeadlockTestResult grantedResult : entry.getValue()){
                List<IInfrastructureResource> grantedResources = getResourcesForMA(grantedResult.getRequestEvent(), grantedResult);
                for (IInfrastructureResource grantedResource : grantedResources) {
                    for (IInfrastructureResource requestedResource : testedResources) {
                        OverlapType type = requestedResource.getOverlapType(grantedResource);
                        // Any overlap kind other than NONE counts as a conflict.
                        if (!type.equals(OverlapType.NONE)) {
                            return OccupancyConflict.getInstance(testedResources, grantedResult.getRequestEvent().getSource(), testedResult.getRequestEvent().getSource(), type);
                        }
                    }
                }
            }
        }

        return null;
    }

	/**
	 * Returns the event's requested resources as they are, unless the deadlock test named a last
	 * feasible resource that is not among them; in that case it takes the prefix of the train's
	 * maximum required resources up to and including that resource. For example, with maximum
	 * [A,B,C,D], last feasible C and requested [A], the result is [A,B,C]. If C is not in the
	 * maximum list at all, the whole list is taken.
	 */
	private List<IInfrastructureResource> getResourcesForMA(RequestResourceEvent requestEvent, DeadlockTestResult result) {
		List<IInfrastructureResource> resourcesForMA = requestEvent.getRequestedResources();
        
        
        if (result.getLastFeasibleResource() != null && !requestEvent.getRequestedResources().contains(result.getLastFeasibleResource())) {
            // must find resources for this ma
        	resourcesForMA = new ArrayList<IInfrastructureResource>();
        	List<IInfrastructureResource> maxReqFromMa = new ArrayList<IInfrastructureResource>(requestEvent.getSource().getMaximumRequiredResources());
            // take the maximum required resources up to and including the last feasible one
            for (IInfrastructureResource resource : maxReqFromMa) {
            	resourcesForMA.add(resource);
                if (resource.equals(result.getLastFeasibleResource())) {
                    break;
                }
            }
        }
		return resourcesForMA;
	}
}
