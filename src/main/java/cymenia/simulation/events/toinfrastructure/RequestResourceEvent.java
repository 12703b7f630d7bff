package cymenia.simulation.events.toinfrastructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cymenia.dispatching.conflict.DeadlockConflict;
import cymenia.infrastructure.signalling.dto.PartialRoute;
import cymenia.infrastructure.signalling.dto.Route;
import cymenia.simulation.events.ScheduledEvent;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.infrastructure.PartialRouteResource;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Duration;
import cymenia.units.Time;

/**
 * A train's request for the partial routes of one or more routes, with the result of its latest
 * processing.
 */
public class RequestResourceEvent extends ScheduledEvent {
	private final AbstractTrainSimulator source;
	/**
	 * Filled once in the constructor, one PartialRouteResource per partial route in route order.
	 * For example, routes of 3 and 2 partial routes give 5 resources.
	 */
	private final List<IInfrastructureResource> requestedResources = new ArrayList<>();
	private RequestResult lastResult;
	/**
	 * Advanced only by results with a deadlock conflict, so it marks when this request was last
	 * deadlock-tested.
	 */
	private Time lastDeadlockTestTime;

	/**
	 * An empty route list gives a request with no resources.
	 */
	private RequestResourceEvent(Time time, List<Route> routes, AbstractTrainSimulator source) {
		super(time);
		this.source = source;
		for (Route route : routes) {
			for (PartialRoute partialRoute : route.getPartialRoutes()) {
				requestedResources.add(PartialRouteResource.create(partialRoute));
			}
		}
	}

	/**
	 * Several routes make one request whose resources list them in route order.
	 */
	public static RequestResourceEvent createRouteRequest(Time time, List<Route> routes, AbstractTrainSimulator source) {
		return new RequestResourceEvent(time, routes, source);
	}

	public static RequestResourceEvent createRouteRequest(Time time, Route route, AbstractTrainSimulator source) {
		return new RequestResourceEvent(time, Collections.singletonList(route), source);
	}

	public AbstractTrainSimulator getSource() {
		return source;
	}

	/**
	 * The partial routes of the requested routes in travel order; the same list on each call.
	 */
	public List<IInfrastructureResource> getRequestedResources() {
		return requestedResources;
	}

	public void setProcessingResult(RequestResult result) {
		this.lastResult = result;
		// Every result replaces lastResult, but only a deadlock conflict updates the test time; a
		// null result throws here.
		if (result.getConflict() instanceof DeadlockConflict) {
			this.lastDeadlockTestTime = result.getTime();
		}
	}

	public RequestResult getLastResult() {
		return lastResult;
	}

	/**
	 * The time of the latest result with a deadlock conflict; null before one.
	 */
	public Time getLastDeadlockTestTime() {
		return lastDeadlockTestTime;
	}

	/**
	 * From the request to its latest result; null before a result.
	 */
	public Duration getPendingTime() {
		// Spans the schedule time and the latest result's time; for example, 08:00:00 and 08:02:30
		// are 150 s apart.
		return (lastResult == null) ? null : lastResult.getTime().getDifference(getScheduleTime());
	}

	@Override
	public String toString() {
		return super.toString() + " " + source.getTrain().getNumber() + " requests " + requestedResources
				+ ((lastResult == null) ? "" : ", last result " + lastResult);
	}
}
