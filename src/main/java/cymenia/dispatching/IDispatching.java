/*
 * Contract for a dispatching strategy: rank two resource requests by priority, and split
 * deadlock-tested requests into grantable groups keyed by a double at a given time.
 */
package cymenia.dispatching;

import java.util.List;
import java.util.TreeMap;

import cymenia.simulation.deadlock.DeadlockTestResult;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.units.Time;

public interface IDispatching {

    public boolean isPriorityHigher(RequestResourceEvent request1, RequestResourceEvent request2);
    public TreeMap<Double, List<DeadlockTestResult>> dispatch(List<DeadlockTestResult> passedResults, Time time);
}
