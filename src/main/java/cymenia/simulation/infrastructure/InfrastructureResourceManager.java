/*
 * Decides when simulated trains may occupy infrastructure resources and grants them movement
 * authorities. Incoming requests are parked in a pending map keyed by train, and every request or
 * release event triggers a pass over all pending requests. A pass keeps the requests that have no
 * occupancy conflict and are due for testing, runs a Banker deadlock test for each in parallel,
 * and lets the dispatching system order the ones that pass. It then grants authorities one at a
 * time and retests after the first grant, because each grant changes the shared allocation map.
 * Conflicts recorded on pending requests can later be chained into deadlock loops.
 */
package cymenia.simulation.infrastructure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import cymenia.dispatching.FCFSDispatchingSystem;
import cymenia.dispatching.IDispatching;
import cymenia.dispatching.conflict.Conflict;
import cymenia.dispatching.conflict.DeadlockConflict;
import cymenia.dispatching.conflict.OccupancyConflict;
import cymenia.infrastructure.atp.dto.MovementAuthority;
import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Track;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.path.dto.OverlapType;
import cymenia.simulation.deadlock.Banker;
import cymenia.simulation.deadlock.DeadlockTestResult;
import cymenia.simulation.events.IEventManager;
import cymenia.simulation.events.toinfrastructure.ReleaseResourceEvent;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.events.toinfrastructure.RequestResult;
import cymenia.simulation.events.totrain.MovementAuthorityGrantedEvent;
import cymenia.simulation.events.totrain.TrainTerminateEvent;
import cymenia.simulation.logs.RequestLogger;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Duration;
import cymenia.units.Time;

public class InfrastructureResourceManager {
	
	/**
	 * Dispatching defaults to first-come-first-served until setDispatchingSystem replaces it. The
	 * linked collections keep insertion order, so pending requests are scanned in arrival order.
	 */
	InfrastructureResourceManager(IEventManager eventManager) {
		this.eventManager = eventManager;
		this.allocationMap = new LinkedHashMap<>();
		this.pendingRequestMap = new LinkedHashMap<>();
		this.activeTrainSet = new LinkedHashSet<>();
		this.requestLogger = new RequestLogger();
		this.dispatchingSystem = new FCFSDispatchingSystem();
	}
	
	void setDispatchingSystem(IDispatching dispatchingSystem) {
		this.dispatchingSystem = dispatchingSystem;
	}
	
	public void processRequestEvent(RequestResourceEvent requestEvent) {
		// Prints the event only for the train whose number equals traceNumber.
		if (requestEvent.getSource().getTrain().getNumber().equals(this.traceNumber)) {
			System.out.println(requestEvent);
		}
		// A train holds at most one pending request, so a newer request from the same source
		// replaces the older one.
		this.pendingRequestMap.put(requestEvent.getSource(), requestEvent);
		requestEvent.getSource().getTrain().pend();
		
		// Each incoming request starts a full pass at once, so it can be granted at its own
		// schedule time.
		processPendingRequests(requestEvent.getScheduleTime());
	}
	
	public void processReleaseEvent(ReleaseResourceEvent releaseEvent) {
		if (releaseEvent.getSource().getTrain().getNumber().equals(this.traceNumber)) {
			System.out.println(releaseEvent);
		}

		// The edges are freed before the pass runs, so pending requests see the freed capacity in
		// the same step.
		this.release(releaseEvent.getSource(), releaseEvent.getResource());
		
		releaseEvent.getSource().releasePartialRoute(releaseEvent);
	
		processPendingRequests(releaseEvent.getScheduleTime());
	}
	
	/*
	 * 1. get all requests feasible for resource occupancy;
	 * 2. run a deadlock test for each request in parallel;
	 * 3. issue movement authorities to the requests passing the deadlock test,
	 *    in the order given by the dispatching system.
	 */
	public boolean processPendingRequests(Time time) {
		List<RequestResourceEvent> feasibleRequests = getFeasibleRequests(time);
		if (feasibleRequests.size() == 0) {
			return false;
		}

		// The pool has one thread per feasible request, and the list is known to be non-empty
		// here. Grants happen only after every future has been collected, so allocationMap does
		// not change while the tests run.
		ExecutorService pool = Executors.newFixedThreadPool(feasibleRequests.size());
		List<Future<DeadlockTestResult>> futures = new ArrayList<>();
		// The candidate set is computed once, so every test and retest in this pass uses the same
		// set.
		Set<AbstractTrainSimulator> allInvolvedTrains = getAllInvolvedTrains(feasibleRequests);
		for (int i = 0; i < feasibleRequests.size(); i++) {
			RequestResourceEvent requestEvent = feasibleRequests.get(i);
			Banker deadlockTester = Banker.getInstance(requestEvent, 
					allocationMap, getInvolvedTrains(allInvolvedTrains, requestEvent.getSource()), time);

			futures.add(pool.submit(deadlockTester));
		}
			
		// shutdown accepts no new tasks but lets the submitted tests finish, and each get below
		// blocks until its result is ready.
		pool.shutdown();
		List<DeadlockTestResult> passedResults = new ArrayList<>();
		for (Future<DeadlockTestResult> future : futures) {
			try {
				DeadlockTestResult result = future.get();
				// A null result drops the request from this pass without recording a processing
				// result.
				if (result == null) 
					continue;
				
				if (result.isDeadlock() == false) 
					passedResults.add(result);
				else {
					// A deadlocked request stays pending with a DeadlockConflict recorded and is
					// not offered for a grant.
					result.getRequestEvent().setProcessingResult(RequestResult.create(
							time, DeadlockConflict.getInstance(result)));
				}
			} catch (InterruptedException | ExecutionException e) {
				// An interrupted or failed test is printed, and its request is skipped for this
				// pass.
				e.printStackTrace();
			}
		}
		return issueMovementAuthorities(passedResults, allInvolvedTrains, time);
	}

	/**
	 * The candidate trains for the deadlock test are all active trains plus those requesters whose
	 * train status is 0. Status 0 is also the condition under which a granted train joins
	 * activeTrainSet.
	 */
	private Set<AbstractTrainSimulator> getAllInvolvedTrains(List<RequestResourceEvent> feasibleRequests) {
		Set<AbstractTrainSimulator> allInvolvedTrains = new HashSet<>();
		allInvolvedTrains.addAll(activeTrainSet);
		for (RequestResourceEvent request : feasibleRequests) {
			if (request.getSource().getTrain().getStatus() == 0) {
				allInvolvedTrains.add(request.getSource());
			}
		}
		return allInvolvedTrains;
	}

	// collects the trains connected to the requester through shared stations, directly or via other trains;
	// only these are taken into account by the deadlock test.
	private Set<AbstractTrainSimulator> getInvolvedTrains(Set<AbstractTrainSimulator> allInvolvedTrains, 
			AbstractTrainSimulator requester) {
		Set<AbstractTrainSimulator> involvedTrains = new HashSet<>();
		Set<Station> involvedStations = new HashSet<>();
		
		involvedTrains.add(requester);
		involvedStations.addAll(requester.getInvolvedStations());
		
		// Full sweeps repeat until a sweep adds no train or every candidate is included. Example:
		// requester A has stations S1 and S2, B has S2 and S3, and C has S3. If C is visited
		// before B, the first sweep adds only B, and the second sweep reaches C through S3.
		boolean hasNewTrainFound = true;
		while (involvedTrains.size() != allInvolvedTrains.size() && hasNewTrainFound) {
			hasNewTrainFound = false;
			for (AbstractTrainSimulator train : allInvolvedTrains) {
				if (involvedTrains.contains(train)) continue;
				
				boolean hasCommonStationFound = false;
				for (Station station : train.getInvolvedStations()) {
					if (involvedStations.contains(station)) {
						involvedTrains.add(train);
						hasCommonStationFound = true;
						hasNewTrainFound = true;
						break;
					}
				}
				if (hasCommonStationFound) {
					involvedStations.addAll(train.getInvolvedStations());
				}
			}
		}
		return involvedTrains;
	}
	
	
	private boolean issueMovementAuthorities(List<DeadlockTestResult> passedResults, 
			Set<AbstractTrainSimulator> allInvolvedTrains, Time time) {
		boolean hasIssued = false;
		List<IInfrastructureResource> grantedResources = new ArrayList<>();
		List<RequestResourceEvent> grantedRequests = new ArrayList<>();
		// sort the passed requests 
		TreeMap<Double, List<DeadlockTestResult>> resultMap = filterAndSortPassedResults(passedResults, time);
	
		for (Map.Entry<Double,  List<DeadlockTestResult>> entry : resultMap.entrySet()) {
			for (DeadlockTestResult preTestResult : entry.getValue()) {
				RequestResourceEvent requestEvent = preTestResult.getRequestEvent();
	
				DeadlockTestResult result = preTestResult;
				// Before the first grant, the parallel pre-test still matches the allocation map.
				if (hasIssued) {
					// the allocation has changed since the pre-test, so the test is repeated
					Banker deadlockTester = Banker.getInstance( requestEvent, 
							allocationMap, getInvolvedTrains(allInvolvedTrains, requestEvent.getSource()), time);
					result = deadlockTester.testDeadlock();
					if (result.isDeadlock()) {
						requestEvent.setProcessingResult(RequestResult.create(time, DeadlockConflict.getInstance(result)));
						continue;
					}
				} 
				
				// The test result can replace the requested list with a longer prefix of the
				// train's maximum required resources.
				List<IInfrastructureResource> resourcesForMA = getResourcesForMA(requestEvent, result);
				
				// Occupancy is checked again on the final list. That list can differ from the one
				// screened in getFeasibleRequests, and grants made earlier in this loop can affect
				// it.
				OccupancyConflict occupancyConflict = getOccupancyConflict(resourcesForMA, requestEvent.getSource());
				if (occupancyConflict != null) {
					requestEvent.setProcessingResult(RequestResult.create(time, occupancyConflict));
					continue;
				}
				
				// The request leaves the pending map before the grant, so a later pass will not
				// offer it again.
				pendingRequestMap.remove(requestEvent.getSource());
				
				MovementAuthority ma = grantMovementAuthority(requestEvent.getScheduleTime(), time, resourcesForMA, requestEvent.getSource());
				if (requestEvent.getSource().getTrain().getStatus() == 0)
					activeTrainSet.add(requestEvent.getSource());
				
				// issue movement authority to the requester
				MovementAuthorityGrantedEvent maEvent = 
						MovementAuthorityGrantedEvent.create(ma, requestEvent.getSource());
				
				grantedResources.addAll(requestEvent.getRequestedResources());
				grantedRequests.add(requestEvent);
				
				// A null conflict marks the request as granted.
				requestEvent.setProcessingResult(RequestResult.create(time, null));
				
				requestLogger.log(time, requestEvent);
				
				// The event is raised only after the allocation, the result and the log entry have
				// been recorded.
				eventManager.raiseEventToTrain(maEvent);
				hasIssued = true;
			}
		}
		return hasIssued;
	}
	

	private TreeMap<Double, List<DeadlockTestResult>> filterAndSortPassedResults(List<DeadlockTestResult> passedResults, Time time) {
		return dispatchingSystem.dispatch(passedResults, time);
	}

	/**
	 * If the test reports a last feasible resource that is not in the requested list, the
	 * authority becomes the prefix of the train's maximum required resources up to and including
	 * that resource. Example: requested [R1], maximum [R1,R2,R3] and last feasible R3 give
	 * [R1,R2,R3]. A null result or one already in the request keeps the requested list.
	 */
	private List<IInfrastructureResource> getResourcesForMA(RequestResourceEvent requestEvent, DeadlockTestResult result) {
		List<IInfrastructureResource> resourcesForMA = requestEvent.getRequestedResources();
		if (result.getLastFeasibleResource() != null) {
			if (!requestEvent.getRequestedResources().contains(result.getLastFeasibleResource())) {
				resourcesForMA = new ArrayList<>();
				for (IInfrastructureResource resource : requestEvent.getSource().getMaximumRequiredResources()) {
					resourcesForMA.add(resource);
					if (resource.equals(result.getLastFeasibleResource())) 
						break;
				}
			}
		}
		return resourcesForMA;
	}
	
	/**
	 * Returns the first overlap other than NONE between a requested resource and any resource held
	 * by another train occupying one of its edges. Elements without an allocation entry yield no
	 * conflict.
	 */
	private OccupancyConflict getOccupancyConflict(List<IInfrastructureResource> resources, AbstractTrainSimulator requester) {

		for (IInfrastructureResource requestedResource : resources) {
			for (LinkEdge edge : requestedResource.getPath().getLinkEdges()) {
				if (edge.getLength().getMeter() == 0) continue; // edges without length are skipped
				
				IInfrastructureElementAllocation allocation = allocationMap.get(edge.getLink().getInfrastructureElement());
				
				if (allocation != null ) {
					
					for (AbstractTrainSimulator occupier : allocation.getOccupiers(edge)) {
						if (occupier.equals(requester)) continue;
						
						for (IInfrastructureResource occupiedResource : occupier.getOccupiedResources()) {
							OverlapType type = requestedResource.getOverlapType(occupiedResource);
							if (!type.equals(OverlapType.NONE)) {
								return OccupancyConflict.getInstance(resources, occupier, requester, type);
							}
						}
					}
				}
			}
		}
		return null;
	}
	
	public void processTrainTerminateEvent(TrainTerminateEvent event) {
		// The train's pending request is discarded here, but its allocations are left as they are.
		activeTrainSet.remove(event.getTerminatedTrain());
		pendingRequestMap.remove(event.getTerminatedTrain());
	}
	
	public IInfrastructureElementAllocation getInfrastructureElementAllocation(InfrastructureElement element) {
		return allocationMap.get(element);
	}
	
	RequestLogger getRequestLogger() {
		return requestLogger;
	}
	
	/**
	 * A conflict-free request is tested again only if it has never been tested, or if
	 * deadlockTestInterval has passed since its last test. Example: a request last tested at 100 s
	 * becomes eligible again from 160 s. A request with a conflict has that conflict recorded and
	 * keeps waiting.
	 */
	private List<RequestResourceEvent> getFeasibleRequests(Time time) {
		List<RequestResourceEvent> feasibleRequests = new ArrayList<>();
		
		for (RequestResourceEvent requestEvent : pendingRequestMap.values()) {
			OccupancyConflict occupancyConflict = getOccupancyConflict(
					requestEvent.getRequestedResources(), requestEvent.getSource());
					
			if (occupancyConflict == null) {
				if (requestEvent.getLastDeadlockTestTime() == null) {
					feasibleRequests.add(requestEvent);
				} else if (time.compareTo(requestEvent.getLastDeadlockTestTime().add(deadlockTestInterval)) >= 0) {
					feasibleRequests.add(requestEvent);
				}				
			}
			else {
				requestEvent.setProcessingResult(RequestResult.create(time, occupancyConflict));
			}
		}
		
		return feasibleRequests;
	}
	
	private MovementAuthority grantMovementAuthority(Time requestTime, Time grantTime, List<IInfrastructureResource> resources, 
			AbstractTrainSimulator requester) {
		// All paths are chained first, and resources are occupied only if every append succeeds;
		// otherwise null is returned and nothing is occupied.
		LinkPath maPath = LinkPath.create();
		for (IInfrastructureResource resource : resources) {
			if (!maPath.append(resource.getPath())) {
				return null;
			}
		}
		
		for (IInfrastructureResource resource : resources) {
			occupy(requester, resource);
		}
		
		// An existing authority is extended; otherwise a new one is created. The last resource of
		// the list is handed to the train, so the list must be non-empty.
		MovementAuthority ma = requester.getMovementAuthority();
		if (ma != null) {
			ma.extend(maPath, grantTime);
		} else {
			ma = MovementAuthority.create(requestTime, grantTime, maPath);
		}
		requester.grantRequestedMA(ma, resources.get(resources.size() - 1));
		return ma;
	}
	
	/**
	 * Elements that have no allocation entry are skipped.
	 */
	private void release(AbstractTrainSimulator occupier, IInfrastructureResource resource) {
		for (LinkEdge edge : resource.getPath().getLinkEdges()) {
			IInfrastructureElementAllocation allocation = allocationMap.get(edge.getLink().getInfrastructureElement());
			if (allocation != null) {
				allocation.release(occupier, edge);
			}
		}
	}
	
	/**
	 * Allocations are created lazily: a TrackAllocation for a Track element and a
	 * JunctionAllocation for anything else.
	 */
	private void occupy(AbstractTrainSimulator occupier, IInfrastructureResource resource) {
		for (LinkEdge edge : resource.getPath().getLinkEdges()) {
			IInfrastructureElementAllocation allocation = allocationMap.get(edge.getLink().getInfrastructureElement());
			if (allocation == null) {
				InfrastructureElement element = edge.getLink().getInfrastructureElement();
				if (element instanceof Track) {
					allocation = TrackAllocation.create((Track)element);
				} else {
					allocation = JunctionAllocation.create(element);
				}
				allocationMap.put(element, allocation);
			}
			allocation.occupy(occupier, edge);
		}
	}
	
	/**
	 * Each recorded conflict is followed from requester to occupier to that occupier's own
	 * conflict until an occupier is already a requester in the chain; the chain is then trimmed to
	 * the cycle. Example: A waits on B, B on C and C on B. Starting from A gives [A→B, B→C, C→B],
	 * which is trimmed to [B→C, C→B]. A chain that reaches a train with no conflict produces no
	 * loop, and loops with the same key overwrite each other.
	 */
	public Map<Conflict, List<Conflict>> getDeadlockLoops() {
		Map<Conflict, List<Conflict>> loops = new HashMap<>();
		List<Conflict> conflicts = new ArrayList<>();
		for(RequestResourceEvent request : pendingRequestMap.values()) {
			RequestResult lastResult = request.getLastResult();
			if (lastResult != null && lastResult.getConflict() != null) {
				conflicts.add(lastResult.getConflict());
			}
		}
		
		for (Conflict checkedConflict : conflicts) {
			List<Conflict> loop = new ArrayList<>();
			HashSet<AbstractTrainSimulator> pendingRequesters = new HashSet<>();
			loop.add(checkedConflict);
			pendingRequesters.add(checkedConflict.getRequester());
			AbstractTrainSimulator occupier = checkedConflict.getOccupier();
			Conflict furtherConflict = findFurtherConflict(conflicts, occupier);
			while (furtherConflict != null) {
				loop.add(furtherConflict);
				pendingRequesters.add(furtherConflict.getRequester());
				if (pendingRequesters.contains(furtherConflict.getOccupier())) {
					break;
				} 
				furtherConflict = findFurtherConflict(conflicts, furtherConflict.getOccupier());
			}
			if (furtherConflict != null) {
				int loopIndex = 0;
				for (Conflict conflict : loop) {
					if (conflict.getRequester().equals(furtherConflict.getOccupier())) {
						break;
					}
					loopIndex++;
				}
				loop = loop.subList(loopIndex, loop.size());
				loops.put(getConflictWithLastGrantedOccupier(loop), loop);
			}
		}
		return loops;
	}
	
	/**
	 * Returns the first conflict whose requester is the given train.
	 */
	private Conflict findFurtherConflict(List<Conflict> conflicts, AbstractTrainSimulator occupier) {
		for (Conflict conflict : conflicts) {
			if (conflict.getRequester().equals(occupier)) {
				return conflict;
			}
		}
		return null;
	}
	
	/**
	 * Picks the conflict whose occupier had the latest last grant time, and on a tie keeps the
	 * earlier conflict. Every occupier must hold a movement authority.
	 */
	private Conflict getConflictWithLastGrantedOccupier(List<Conflict> loop) {
		Time time = null;
		Conflict result = null;
		for(Conflict conflict : loop) {
			if (time == null || conflict.getOccupier().getMovementAuthority().getLastGrantTime().
					compareTo(time) > 0) {
				time = conflict.getOccupier().getMovementAuthority().getLastGrantTime();
				result = conflict;
			}
		}
		return result;
	}
	
	private String traceNumber = "-1";
	private IDispatching dispatchingSystem;
	private IEventManager eventManager;
	private RequestLogger requestLogger;
	/**
	 * This is the minimum wait between deadlock retests of the same request.
	 */
	private Duration deadlockTestInterval = Duration.fromTotalSecond(60.0);
	
	/**
	 * This map is shared with every Banker, which reads it while testing.
	 */
	private Map<InfrastructureElement, IInfrastructureElementAllocation> allocationMap;
	private Map<AbstractTrainSimulator, RequestResourceEvent> pendingRequestMap;	
	/**
	 * The constructor replaces this initial set with a LinkedHashSet.
	 */
	private Set<AbstractTrainSimulator> activeTrainSet = new HashSet<>();
}
