/*
 * Listens for every scheduled event and forwards request, release and train-termination events to
 * the resource manager it creates and owns. It also exposes the manager's allocations, request log
 * and deadlock loops, and lets a caller run a pending-request pass without a new event.
 */
package cymenia.simulation.infrastructure;

import java.util.List;
import java.util.Map;

import cymenia.dispatching.IDispatching;
import cymenia.dispatching.conflict.Conflict;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.simulation.events.EventListener;
import cymenia.simulation.events.IEventManager;
import cymenia.simulation.events.ScheduledEvent;
import cymenia.simulation.events.toinfrastructure.ReleaseResourceEvent;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.events.totrain.TrainTerminateEvent;
import cymenia.simulation.logs.RequestLogger;
import cymenia.units.Time;

public class InfrastructureSimulator extends EventListener {
	public InfrastructureSimulator(IEventManager eventManager) {
		super(eventManager);
		this.resourceManager = new InfrastructureResourceManager(eventManager);
	}
	
	public void setDispatchingSystem(IDispatching dispatchingSystem) {
		this.resourceManager.setDispatchingSystem(dispatchingSystem);
	}
	
	@Override
	public boolean isInterestedOnEvent(ScheduledEvent event) {
		// Every event is accepted; onEvent ignores types other than the three it handles.
		return true;
	}

	@Override
	public void onEvent(ScheduledEvent event) {
		// The checks are separate ifs rather than else-ifs, so one event object can reach more
		// than one handler.
		if (event instanceof RequestResourceEvent) {
			RequestResourceEvent requestEvent = (RequestResourceEvent) event;
			resourceManager.processRequestEvent(requestEvent);
		} 
		
		if (event instanceof ReleaseResourceEvent) {
			ReleaseResourceEvent releaseEvent = (ReleaseResourceEvent) event;
			resourceManager.processReleaseEvent(releaseEvent);
		}
		
		if (event instanceof TrainTerminateEvent) {
			TrainTerminateEvent trainTerminateEvent = (TrainTerminateEvent) event;
			resourceManager.processTrainTerminateEvent(trainTerminateEvent);
		}
		
	}

	@Override
	public boolean isListening() {
		return true;
	}
	
	public IInfrastructureElementAllocation getInfrastructureElementAllocation(InfrastructureElement element) {
		return this.resourceManager.getInfrastructureElementAllocation(element);
	} 
	
	/**
	 * Runs a pass without an incoming event, so requests can be granted once their retest interval
	 * has elapsed.
	 */
	public boolean processPendingRequest(Time time) {
		return this.resourceManager.processPendingRequests(time);
	}
	
	public RequestLogger getRequestLogger() {
		return this.resourceManager.getRequestLogger();
	}
	
	public Map<Conflict, List<Conflict>> getDeadlockLoops() {
		return this.resourceManager.getDeadlockLoops();
	}
	
	private InfrastructureResourceManager resourceManager;
}
