/*
 * Drives one train over a fixed list of routes for one trip section by handling scheduled events
 * and raising new ones to the event manager. Route requests go to the infrastructure, and
 * grantRequestedMA stores the returned movement authority and advances indexOfLastGrantedRoute.
 * The following MovementAuthorityGrantedEvent makes simulateInCurrentMA compute a course and
 * schedule location updates, arrivals, signal passings, partial route releases and, for ETCS2 or
 * ETCS3 trains, a request point. Those events then lead to further route requests, releases and
 * finally termination. All handlers share the route and partial route counters declared at the end
 * of the class.
 */
package cymenia.simulation.train;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import cymenia.atp.ATPSystem;
import cymenia.infrastructure.atp.dto.MovementAuthority;
import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.object.dto.IOperationalPoint;
import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.signalling.dto.IDistantSignal;
import cymenia.infrastructure.signalling.dto.ISignal;
import cymenia.infrastructure.signalling.dto.PartialRoute;
import cymenia.infrastructure.signalling.dto.Route;
import cymenia.rollingstock.dto.SimpleTrain;
import cymenia.simulation.disturbances.Disturbance;
import cymenia.simulation.disturbances.DisturbanceGenerator;
import cymenia.simulation.disturbances.DisturbanceType;
import cymenia.simulation.events.IEventManager;
import cymenia.simulation.events.ScheduledEvent;
import cymenia.simulation.events.toinfrastructure.ReleaseResourceEvent;
import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.simulation.events.totrain.ArriveETCS2RequestPointEvent;
import cymenia.simulation.events.totrain.ArriveOperationalPointEvent;
import cymenia.simulation.events.totrain.DepartureDistantSignalEvent;
import cymenia.simulation.events.totrain.DepartureEndSignalEvent;
import cymenia.simulation.events.totrain.DepartureOperationalPointEvent;
import cymenia.simulation.events.totrain.LeavePartialRouteEvent;
import cymenia.simulation.events.totrain.MovementAuthorityGrantedEvent;
import cymenia.simulation.events.totrain.TrainStartEvent;
import cymenia.simulation.events.totrain.TrainTerminateEvent;
import cymenia.simulation.events.totrain.UpdateLocationEvent;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.infrastructure.PartialRouteResource;
import cymenia.simulation.runingdynamics.Course;
import cymenia.simulation.runingdynamics.TrainDynamics;
import cymenia.timetable.dto.TripElement;
import cymenia.timetable.dto.TripSection;
import cymenia.units.Duration;
import cymenia.units.Length;
import cymenia.units.Time;
import cymenia.units.Velocity;

/**
 * Train status values set here are 0 before the first grant, 1 after it and 3 after termination;
 * isListening uses 3 to stop delivery of events.
 */
public class TrainSimulator extends AbstractTrainSimulator {

	/**
	 * Status is reset to 0 so that the first MovementAuthorityGrantedEvent runs the start-up
	 * branch, and so that the required-resource queries report every route until then.
	 */
	public static TrainSimulator getInstance(IEventManager eventManager, TripSection tripSection, SimpleTrain train,
			List<Route> routes) {
		train.setStatus(0);
		return new TrainSimulator(eventManager, tripSection, train, routes);
	}

	/**
	 * involvedStationMap is filled once here from the route list, so it reflects the routes as
	 * they were at construction.
	 */
	private TrainSimulator(IEventManager eventManager, TripSection tripSection, SimpleTrain train, List<Route> routes) {
		super(eventManager, tripSection, train);
		this.routes = routes;
		initializeInvolvedStations();
	}

	public List<Route> getRoutes() {
		return routes;
	}

	@Override
	protected boolean isInterestedOnEvent(ScheduledEvent event) {
		return true;
	}

	/**
	 * Returns null before the first arrival. Once the train has departed the OP it last arrived
	 * at, the departure deviation is returned; otherwise the arrival deviation is returned. For
	 * example, after arriving at OP 2 and before departing (departedOPIndex still 1), the result
	 * is arriveDeviations[2].
	 */
	@Override
	public Duration getDelay() {
		if (arrivedOPIndex < 0) {
			return null;
		}
		if (departedOPIndex == arrivedOPIndex) {
			return departureDeviations[departedOPIndex];
		}
		return arriveDeviations[arrivedOPIndex];
	}

	@Override
	public Duration getCurrentPendingTime(Time time) {
		if (lastPendingRequestTime != null) {
			return time.getDifference(lastPendingRequestTime);
		}
		return Duration.fromTotalMilliSecond(0);
	}

	@Override
	protected void onMovementAuthorityGrantedEvent(MovementAuthorityGrantedEvent event) {
		MovementAuthority ma = event.getMovementAuthority();
		// The start-up branch runs only on the first grant. The first arrival deviation is the
		// grant time minus the planned arrival at element 0; for example, a grant at 08:02 against
		// a planned 08:00 gives +2 minutes.
		if (getTrain().getStatus() == 0) {
			// If the locator cannot be initialized at the grant time, a termination is raised for
			// the trip section start time.
			if (!locator.initialize(event.getScheduleTime())) {
				eventManager.raiseSelfEventToTrain(
						TrainTerminateEvent.create(getTripSection().getStartTime(), this));
			}
			getTrain().setStatus(1);
			activeTime = event.getScheduleTime();
			indexOfReachedRoute = 0;
			arrivedOPIndex = -1;
			arriveDeviations[0] = event.getScheduleTime().getDifference(
					getTripSection().getTripElements().get(0).getArrivalTime());
		}
		// If the train's dynamics are older than the MA's last grant time, they are moved forward
		// to that time, so the course computed next starts no earlier than the grant.
		if (locator.getDynamics().getTime().compareTo(ma.getLastGrantTime()) < 0) {
			locator.updateTrainDynamicsByTime(ma.getLastGrantTime());
		}
		simulateInCurrentMA();
	}

	@Override
	protected void onTrainStartEvent(TrainStartEvent event) {
		// The first request normally holds only route 0. If the first trip element's OP is not on
		// route 0's path, route 1 is requested together with it, and indexOfRouteInRequest records
		// the highest route index that was asked for.
		List<Route> routes = new ArrayList<>();
		routes.add(this.routes.get(0));
		indexOfRouteInRequest = 0;
		if (this.routes.size() > 1) {
			InfrastructureObject firstOP = getTripSection().getTripElements().get(0)
					.getOperationalPoint();
			if (!this.routes.get(0).getPath().include(firstOP)) {
				routes.add(this.routes.get(1));
				indexOfRouteInRequest = 1;
			}
		}
		Time startTime = Time.getInstance(event.getScheduleTime());
		// An ENTRY_DELAY disturbance keyed by the current arrivedOPIndex shifts only the request
		// time. lastPendingRequestTime keeps the undelayed time, so the pending time includes the
		// entry delay.
		if (disturbanceMap != null) {
			Map<Integer, Disturbance> disturbancesForEntryDelay = disturbanceMap.get(DisturbanceType.ENTRY_DELAY);
			if (disturbancesForEntryDelay != null) {
				Disturbance disturbance = disturbancesForEntryDelay.get(arrivedOPIndex);
				if (disturbance != null) {
					startTime = startTime.add(disturbance.getDuration());
				}
			}
		}
		eventManager.raiseEventToInfrastructure(RequestResourceEvent.createRouteRequest(startTime, routes, this));
		lastPendingRequestTime = event.getScheduleTime();
	}

	@Override
	protected void onTrainTerminateEvent(TrainTerminateEvent event) {
		// index counts partial routes across all routes, granted or not. Every partial route after
		// releasedPartialRouteIndex gets a release request; for example, with a released index of
		// 2, releases start at the fourth partial route overall.
		int index = 0;
		for (Route route : routes) {
			for (PartialRoute partialRoute : route.getPartialRoutes()) {
				if (index > releasedPartialRouteIndex) {
					eventManager.raiseEventToInfrastructure(ReleaseResourceEvent.create(event.getScheduleTime(),
							PartialRouteResource.create(partialRoute), this));
					lastPendingRequestTime = event.getScheduleTime();
				}
				++index;
			}
		}
		// Status 3 makes isListening return false. The pending events are cleared before the
		// termination is passed on to the infrastructure.
		getTrain().setStatus(3);
		terminateTime = event.getScheduleTime();
		clearAllEvents();
		eventManager.raiseEventToInfrastructure(event);
	}

	@Override
	protected void onDepartureDistantSignalEvent(DepartureDistantSignalEvent event) {
		// Requests the route after the last granted one, but only if that route exists and has not
		// already been requested.
		int nextRequestIndex = indexOfLastGrantedRoute + 1;
		if (indexOfRouteInRequest < nextRequestIndex && nextRequestIndex < routes.size()) {
			Route route = routes.get(indexOfLastGrantedRoute);
			// If the last granted route contains a later stop with non-zero dwell, no request is
			// made here. onDepartureOperationalPointEvent makes the request when the train leaves
			// that stop.
			if (isIncludeDwelledStop(route.getPath(), arrivedOPIndex + 1)) {
				return;
			}
			RequestResourceEvent requestEvent = RequestResourceEvent.createRouteRequest(event.getScheduleTime(),
					routes.get(nextRequestIndex), this);
			eventManager.raiseEventToInfrastructure(requestEvent);
			indexOfRouteInRequest = nextRequestIndex;
			lastPendingRequestTime = event.getScheduleTime();
		}
	}

	@Override
	protected void onArriveOperationalPointEvent(ArriveOperationalPointEvent event) {
		Time scheduleTime = event.getScheduleTime();
		// Trip elements are taken in order, so each arrival advances the index by exactly one.
		arrivedOPIndex += 1;
		arriveDeviations[arrivedOPIndex] = event.getScheduleTime().getDifference(
				getTripSection().getTripElements().get(arrivedOPIndex).getArrivalTime());
		// At the last trip element, the departure deviation copies the arrival deviation so that
		// getDelay stays defined, and the train terminates at the arrival time instead of
		// departing.
		if (arrivedOPIndex >= getTripSection().getTripElements().size() - 1) {
			departureDeviations[arrivedOPIndex] = Duration.fromTotalMilliSecond(arriveDeviations[arrivedOPIndex]
					.getTotalMilliSecond());
			eventManager.raiseSelfEventToTrain(TrainTerminateEvent.create(scheduleTime, this));
			return;
		}
		// For a stopping OP, the departure time is pushed back by the dwell including
		// disturbances. A standstill location update is scheduled at that time so the locator's
		// dynamics hold the train at its head position until departure.
		if (!event.getDwellTime().isZero()) {
			scheduleTime = scheduleTime.add(DisturbanceGenerator.getDwellTimeWithDisturbances(arrivedOPIndex,
					getTripSection(), disturbanceMap));
			eventManager.raiseEventToTrain(UpdateLocationEvent.create(new TrainDynamics(scheduleTime,
					getTrainHead(), Velocity.fromKilometerPerHour(0)), this));
		}
		if (getTrain().getNumber().equals(traceNumber)) {
			System.out.println(arrivedOPIndex + ": " + arriveDeviations[arrivedOPIndex]);
		}
		// With zero dwell, the departure is raised at the arrival time.
		eventManager.raiseEventToTrain(DepartureOperationalPointEvent.create(scheduleTime,
				event.getOperationalPoint(), this));
	}

	@Override
	protected void onDepartureOperationalPointEvent(DepartureOperationalPointEvent event) {
		departedOPIndex = arrivedOPIndex;
		departureDeviations[departedOPIndex] = event.getScheduleTime().getDifference(
				getTripSection().getTripElements().get(departedOPIndex).getDepartureTime());
		// The method returns early in any of these cases: the next route is already requested,
		// there is no next route, or this is the last trip element.
		if (indexOfLastGrantedRoute + 1 <= indexOfRouteInRequest || indexOfLastGrantedRoute + 1 >= routes.size()
				|| arrivedOPIndex >= getTripSection().getTripElements().size() - 1) {
			return;
		}
		// No request is made while the train has not yet reached the last granted route. The end
		// signal handler covers requests in that situation.
		if (indexOfLastGrantedRoute > indexOfReachedRoute) {
			return;
		}
		// A pass-through OP never triggers a request here. Requests for passing trains come from
		// distant signal, end signal or ETCS request point events.
		if (getTripSection().getTripElements().get(departedOPIndex).getDwellTimespan().isZero()) {
			return;
		}
		Route route = routes.get(indexOfLastGrantedRoute);
		// If a further dwelling stop lies inside the last granted route, the request waits until
		// departure from that stop.
		if (isIncludeDwelledStop(route.getPath(), departedOPIndex + 1)) {
			return;
		}
		RequestResourceEvent requestEvent = RequestResourceEvent.createRouteRequest(event.getScheduleTime(),
				routes.get(indexOfLastGrantedRoute + 1), this);
		eventManager.raiseEventToInfrastructure(requestEvent);
		indexOfRouteInRequest = indexOfLastGrantedRoute + 1;
		lastPendingRequestTime = event.getScheduleTime();
	}

	@Override
	protected void onDepartureEndSignalEvent(DepartureEndSignalEvent event) {
		// Each end signal passing moves the train into the next route. The index is capped at the
		// last route.
		if (indexOfReachedRoute < routes.size() - 1) {
			indexOfReachedRoute++;
		}
		// nextRoute is non-null only for the end signal of the last granted route (see
		// simulateInCurrentMA).
		if (event.getNextRoute() != null) {
			// No request is made when the MA does not end where the last granted route ends.
			if (!ma.getMAPath().getEndPosition().equals(
					routes.get(indexOfLastGrantedRoute).getPath().getEndPosition())) {
				return;
			} else if (indexOfRouteInRequest > indexOfLastGrantedRoute) {
				// This skips the request when the train stands at a dwelling stop whose OP is the
				// next route's start signal and has not yet departed from it. The departure
				// handler requests the route in that case.
				return;
			} else if (arrivedOPIndex >= 0 && getTripSection().getTripElements()
					.get(arrivedOPIndex).getOperationalPoint().equals(event.getNextRoute().getStartSignal())
					&& !getTripSection().getTripElements().get(arrivedOPIndex).getDwellTimespan().isZero()
					&& arrivedOPIndex != departedOPIndex) {
				return;
			}
			RequestResourceEvent requestEvent = RequestResourceEvent.createRouteRequest(event.getScheduleTime(),
					event.getNextRoute(), this);
			eventManager.raiseEventToInfrastructure(requestEvent);
			if (getTrain().getNumber().equals(traceNumber)) {
				System.out.println(requestEvent);
			}
			// This assumes that nextRoute is the route after the last granted one, which is how
			// simulateInCurrentMA chooses it.
			indexOfRouteInRequest = indexOfLastGrantedRoute + 1;
			lastPendingRequestTime = event.getScheduleTime();
		}
	}

	@Override
	protected void onLeavePartialRouteEvent(LeavePartialRouteEvent event) {
		eventManager.raiseEventToInfrastructure(ReleaseResourceEvent.create(event.getScheduleTime(),
				event.getReleasingResource(), this));
	}

	@Override
	protected void onArriveETCS2RequestPointEvent(ArriveETCS2RequestPointEvent event) {
		// The guards match the end signal handler without the dwelling-stop check.
		// scheduleArriveETCS2RequestPoint does not schedule this event when a dwelling stop lies
		// ahead in the last granted route.
		if (event.getNextRoute() == null) {
			return;
		} else if (!ma.getMAPath().getEndPosition().equals(
				routes.get(indexOfLastGrantedRoute).getPath().getEndPosition())) {
			return;
		} else if (indexOfRouteInRequest > indexOfLastGrantedRoute) {
			return;
		}
		RequestResourceEvent requestEvent = RequestResourceEvent.createRouteRequest(event.getScheduleTime(),
				event.getNextRoute(), this);
		eventManager.raiseEventToInfrastructure(requestEvent);
		if (getTrain().getNumber().equals(traceNumber)) {
			System.out.println(requestEvent);
		}
		indexOfRouteInRequest = indexOfLastGrantedRoute + 1;
		lastPendingRequestTime = event.getScheduleTime();
	}

	/**
	 * Checks every trip element from startIndex to the end, ignoring those with zero dwell, and
	 * returns true as soon as a dwelling OP lies on the path. For example, if element 3 is a
	 * pass-through on the path and element 4 dwells off the path, the result is false.
	 */
	private boolean isIncludeDwelledStop(LinkPath path, int startIndex) {
		for (int i = startIndex; i < getTripSection().getTripElements().size(); ++i) {
			InfrastructureObject nextOP = getTripSection().getTripElements().get(i)
					.getOperationalPoint();
			if (getTripSection().getTripElements().get(i).getDwellTimespan().isZero()) {
				continue;
			}
			if (path.include(nextOP)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public LinkedHashSet<IInfrastructureResource> getOccupiedResources() {
		LinkedHashSet<IInfrastructureResource> resources = new LinkedHashSet<IInfrastructureResource>();
		int partialRouteIndex = 0;
		for (int i = 0; i <= indexOfLastGrantedRoute; ++i) {
			Route route = routes.get(i);
			for (PartialRoute partialRoute : route.getPartialRoutes()) {
				if (partialRouteIndex > releasedPartialRouteIndex) {
					resources.add(PartialRouteResource.create(partialRoute));
				}
				++partialRouteIndex;
			}
		}
		return resources;
	}

	@Override
	public LinkedHashSet<IInfrastructureResource> getMaximumRequiredResources() {
		LinkedHashSet<IInfrastructureResource> resources = new LinkedHashSet<IInfrastructureResource>();
		if (getTrain().getStatus() == 0) {
			for (int i = 0; i < routes.size(); ++i) {
				Route route = routes.get(i);
				for (PartialRoute partialRoute : route.getPartialRoutes()) {
					resources.add(PartialRouteResource.create(partialRoute));
				}
			}
			return resources;
		}
		for (int i = indexOfLastGrantedRoute + 1; i < routes.size(); ++i) {
			Route route = routes.get(i);
			for (PartialRoute partialRoute : route.getPartialRoutes()) {
				resources.add(PartialRouteResource.create(partialRoute));
			}
		}
		return resources;
	}

	@Override
	public LinkedHashSet<List<IInfrastructureResource>> getMaximumRequiredResourcesInPartialReleasing() {
		LinkedHashSet<List<IInfrastructureResource>> resources = new LinkedHashSet<List<IInfrastructureResource>>();
		if (getTrain().getStatus() == 0) {
			for (int i = 0; i < routes.size(); ++i) {
				Route route = routes.get(i);
				List<IInfrastructureResource> routeResources = new ArrayList<IInfrastructureResource>();
				for (PartialRoute partialRoute : route.getPartialRoutes()) {
					routeResources.add(PartialRouteResource.create(partialRoute));
				}
				resources.add(routeResources);
			}
			return resources;
		}
		for (int i = indexOfLastGrantedRoute + 1; i < routes.size(); ++i) {
			Route route = routes.get(i);
			List<IInfrastructureResource> routeResources = new ArrayList<IInfrastructureResource>();
			for (PartialRoute partialRoute : route.getPartialRoutes()) {
				routeResources.add(PartialRouteResource.create(partialRoute));
			}
			resources.add(routeResources);
		}
		return resources;
	}

	@Override
	public boolean isListening() {
		return getTrain().getStatus() != 3;
	}

	@Override
	public void grantRequestedMA(MovementAuthority ma, IInfrastructureResource lastGrantedResource) {
		getTrain().wakeUp();
		PartialRoute lastGrantedPartialRoute = ((PartialRouteResource) lastGrantedResource).getPartialRoute();
		for (int i = indexOfRouteInRequest; i < routes.size(); ++i) {
			PartialRoute lastPartialRoute = routes
					.get(i).getPartialRoutes().get(routes.get(i).getPartialRoutes().size() - 1);
			if (lastPartialRoute.equals(lastGrantedPartialRoute)) {
				indexOfLastGrantedRoute = i;
				indexOfRouteInRequest = -1;
				lastPendingRequestTime = null;
				break;
			}
		}
		this.ma = ma;
	}

	@Override
	public void releasePartialRoute(ReleaseResourceEvent event) {
		ma.discardPath(event.getResource().getPath());
		++releasedPartialRouteIndex;
	}

	@Override
	public Set<Station> getInvolvedStations() {
		Set<Station> stations = involvedStationMap.get(releasedPartialRouteIndex + 1);
		if (stations == null) {
			stations = new HashSet<Station>();
		}
		return stations;
	}

	/**
	 * Each station found on partial route n is added to entries 0 through n. For example, three
	 * partial routes with stations A, B and C give entry 0 {A,B,C}, entry 1 {B,C} and entry 2 {C}.
	 */
	private void initializeInvolvedStations() {
		int index = 0;
		for (Route route : routes) {
			for (PartialRoute partialRoute : route.getPartialRoutes()) {
				involvedStationMap.put(index, new HashSet<Station>());
				for (LinkEdge edge : partialRoute.getPath().getLinkEdges()) {
					Station station = edge.getLink().getInfrastructureElement().getStation();
					for (int i = 0; i <= index; ++i) {
						involvedStationMap.get(i).add(station);
					}
				}
				++index;
			}
		}
	}

	private void simulateInCurrentMA() {
		TrainDynamics status = locator.getDynamics();
		// headDistance is the train head's distance along the MA. Every object distance below is
		// measured from the same MA origin and then made relative to it.
		Length headDistance = ma.findFirstDistance(status.getHeadPosition(), null);
		TreeMap<Length, Set<InfrastructureObject>> objectsMap = findInfrastructureObjects(headDistance);
		// If there are no objects ahead, neither a course nor any release or request point is
		// scheduled.
		if (objectsMap.size() == 0) {
			return;
		}
		int nextArrivedOPIndex = arrivedOPIndex + 1;
		// The course targets the next unarrived OP and takes the last departure deviation, or null
		// before any departure.
		Course course = locator.calculateCourse(status, ma, nextArrivedOPIndex,
				(departedOPIndex >= 0) ? departureDeviations[departedOPIndex] : null);
		// The summed length of all granted routes gives the locator the total distance covered by
		// granted routes.
		double totalRoutesMeter = 0;
		for (int i = 0; i <= indexOfLastGrantedRoute; ++i) {
			totalRoutesMeter += routes.get(i).getPath().getLength().getMeter();
		}
		locator.updateCourse(course, headDistance, Length.fromMeter(totalRoutesMeter));
		InfrastructureObject nextOP = getTripSection().getTripElements()
				.get(nextArrivedOPIndex).getOperationalPoint();
		Length nextOPDistance = Length.fromMeter(0);
		// Objects are visited in increasing distance. dwellTime is non-zero only for the entry
		// holding the next OP, and nextOPDistance remembers where that OP lies.
		for (Map.Entry<Length, Set<InfrastructureObject>> entry : objectsMap.entrySet()) {
			Set<InfrastructureObject> objects = entry.getValue();
			Duration dwellTime = Duration.fromTotalSecond(0);
			for (InfrastructureObject object : objects) {
				if (object instanceof IOperationalPoint && object.equals(nextOP)) {
					dwellTime = DisturbanceGenerator.getDwellTimeWithDisturbances(nextArrivedOPIndex,
							getTripSection(), disturbanceMap);
					nextOPDistance = Length.fromMeter(entry.getKey().getMeter());
					break;
				}
			}
			// A tolerance of a millionth of a metre keeps objects exactly at the head despite
			// rounding. Only objects clearly behind the head are skipped.
			Length validDistance = Length.fromMeter(entry.getKey().getMeter() - headDistance.getMeter());
			if (validDistance.getMeter() < -0.000001) {
				continue;
			}
			TrainDynamics targetStatus = course.getDynamics(validDistance);
			eventManager.raiseEventToTrain(UpdateLocationEvent.create(targetStatus, this));
			for (InfrastructureObject object : objects) {
				if (object instanceof IDistantSignal) {
					Time scheduleTime = targetStatus.getTime();
					// A signal at the same distance as a dwelling OP is passed at departure. For
					// example, an arrival at 10:00:00 with a 60 s dwell schedules the signal event
					// at 10:01:00.
					if (!dwellTime.isZero() && nextOPDistance.equals(entry.getKey())) {
						scheduleTime = scheduleTime.add(dwellTime);
					}
					eventManager.raiseEventToTrain(DepartureDistantSignalEvent.create(
							scheduleTime, (IDistantSignal) object, this));
				}
				if (object instanceof IOperationalPoint && object.equals(nextOP)) {
					eventManager.raiseEventToTrain(ArriveOperationalPointEvent.create(
							targetStatus.getTime(), (IOperationalPoint) object, dwellTime, this));
					// After an arrival is scheduled, the next trip element becomes the target, so
					// several OPs inside one MA are all scheduled. At the last element the target
					// stays unchanged.
					if (nextArrivedOPIndex < getTripSection().getTripElements().size() - 1) {
						nextArrivedOPIndex += 1;
						nextOP = getTripSection().getTripElements().get(nextArrivedOPIndex)
								.getOperationalPoint();
					}
				}
				if (object instanceof ISignal) {
					// Only the end signals of routes from the reached route up to the last granted
					// route are matched, and the first match wins.
					for (int i = indexOfReachedRoute; i <= indexOfLastGrantedRoute; ++i) {
						if (routes.get(i).getEndSignal().equals(object)) {
							Route nextRoute = null;
							if (routes.get(indexOfLastGrantedRoute).getEndSignal().equals(object)
									&& indexOfLastGrantedRoute + 1 < routes.size()) {
								nextRoute = routes.get(indexOfLastGrantedRoute + 1);
							}
							Time scheduleTime = targetStatus.getTime();
							if (!dwellTime.isZero() && nextOPDistance.equals(entry.getKey())) {
								scheduleTime = scheduleTime.add(dwellTime);
							}
							eventManager.raiseEventToTrain(DepartureEndSignalEvent.create(scheduleTime,
									targetStatus.getHeadPosition(), nextRoute, this));
							break;
						}
					}
				}
			}
		}
		// Releases and the ETCS request point are scheduled only after all object events of this
		// MA.
		scheduleReleaseEvents(course, headDistance);
		if (getTrain().getDefinition().isSupport(ATPSystem.ETCS2)
				|| getTrain().getDefinition().isSupport(ATPSystem.ETCS3)) {
			scheduleArriveETCS2RequestPoint(course);
		}
	}

	/**
	 * For each unreleased partial route of a granted route, the release point is the head position
	 * one train length beyond the partial route's end, which is where the tail has cleared it.
	 */
	private void scheduleReleaseEvents(Course course, Length headDistance) {
		int partialRouteIndex = 0;
		double currentReleaseMeter = 0;
		for (int i = 0; i <= indexOfLastGrantedRoute; ++i) {
			Route route = routes.get(i);
			for (PartialRoute partialRoute : route.getPartialRoutes()) {
				if (partialRouteIndex > releasedPartialRouteIndex) {
					RelativePosition releaseHeadPosition = ma.getForwardHeadPosition(
							partialRoute.getPath().getEndPosition(), getTrain().getDefinition().getLength());
					// A partial route with no such head position in the MA gets no release
					// scheduled now.
					if (releaseHeadPosition != null) {
						// Searching from the previous release distance keeps each release at or
						// beyond the one before. If a release point is not found, all later
						// releases are skipped too.
						Length releaseHeadDistance = ma.findFirstDistance(releaseHeadPosition, Length.fromMeter(currentReleaseMeter));
						if (releaseHeadDistance == null) {
							return;
						}
						currentReleaseMeter = releaseHeadDistance.getMeter();
						Length validDistance = Length.fromMeter(releaseHeadDistance.getMeter() - headDistance.getMeter());
						// If the release point is already behind the head, the release happens at
						// the locator's current time.
						if (validDistance.getMeter() >= 0) {
							TrainDynamics releaseStatus = course.getDynamics(validDistance);
							eventManager.raiseEventToTrain(UpdateLocationEvent.create(releaseStatus, this));
							eventManager.raiseEventToTrain(LeavePartialRouteEvent.create(
									releaseStatus.getTime(), partialRoute, this));
						} else {
							eventManager.raiseEventToTrain(LeavePartialRouteEvent.create(
									locator.getDynamics().getTime(), partialRoute, this));
						}
					}
				}
				++partialRouteIndex;
			}
		}
	}
	
	private void scheduleArriveETCS2RequestPoint(Course course) {
		// There is nothing to request when the last granted route is the final one.
		if (indexOfLastGrantedRoute >= routes.size() - 1) {
			return;
		}
		Route route = routes.get(indexOfLastGrantedRoute);
		if (isIncludeDwelledStop(route.getPath(), arrivedOPIndex + 1)) {
			return;
		}
		// The request point is the last state of the course at its highest velocity. If the course
		// has none, no request point is scheduled.
		TrainDynamics decelerationStatus = course.getLastStatusWithHighestVelocity();
		if (decelerationStatus == null) {
			return;
		}
		eventManager.raiseEventToTrain(UpdateLocationEvent.create(decelerationStatus, this));
		eventManager.raiseEventToTrain(ArriveETCS2RequestPointEvent.create(decelerationStatus.getTime(),
				decelerationStatus.getHeadPosition(), routes.get(indexOfLastGrantedRoute + 1), this));
	}

	/**
	 * Collects the objects that the course must stop or report at, keyed by distance along the MA.
	 * Objects at an equal distance share one set. The map is empty when no MA exists yet.
	 */
	private TreeMap<Length, Set<InfrastructureObject>> findInfrastructureObjects(Length headDistance) {
		TreeMap<Length, Set<InfrastructureObject>> objectsMap = new TreeMap<Length, Set<InfrastructureObject>>();
		if (ma == null) {
			return objectsMap;
		}
		// Distant signals are looked up for the last granted route and up to two routes after it,
		// bounded by the route count.
		for (int i = indexOfLastGrantedRoute; i <= indexOfLastGrantedRoute + 2 && i < routes.size(); ++i) {
			Route supposedToRequestedRoute = getRoutes().get(i);
			InfrastructureObject object = supposedToRequestedRoute.getDistantSignal();
			if (object != null) {
				RelativePosition distantSignalPosition = ma.getMAPath().findFirstPositionFromTrainHeadInMA(
						object, getTrainHead());
				if (distantSignalPosition != null) {
					Length distance = ma.findFirstDistance(distantSignalPosition, null);
					setNextObject(objectsMap, distance, object);
				}
			}
		}
		for (int i = arrivedOPIndex + 1; i < getTripSection().getTripElements().size(); ++i) {
			InfrastructureObject object = getTripSection().getTripElements().get(i)
					.getOperationalPoint();
			if (object != null) {
				RelativePosition opPosition = ma.getMAPath().findFirstPositionFromTrainHeadInMA(object,
						getTrainHead());
				// OPs are searched in trip order. The first one not found in the MA ends the
				// search, so later OPs are not looked for.
				if (opPosition == null) {
					break;
				}
				Length distance = ma.findFirstDistance(opPosition, null);
				setNextObject(objectsMap, distance, object);
			}
		}
		for (int i = indexOfReachedRoute; i <= indexOfLastGrantedRoute; ++i) {
			InfrastructureObject object = getRoutes().get(i).getEndSignal();
			RelativePosition endSignalPosition = getRoutes().get(i).getPath().getEndPosition();
			// End signal distances are searched from the head onward. The first end signal not
			// found ends the loop.
			Length distance = ma.findFirstDistance(endSignalPosition, headDistance);
			if (distance == null) {
				break;
			}
			setNextObject(objectsMap, distance, object);
		}
		return objectsMap;
	}

	private void setNextObject(TreeMap<Length, Set<InfrastructureObject>> objectMap, Length distance,
			InfrastructureObject object) {
		// A null distance means the object was not located, so nothing is added.
		if (distance == null) {
			return;
		}
		Set<InfrastructureObject> objects = objectMap.get(distance);
		if (objects == null) {
			objects = new HashSet<InfrastructureObject>();
			objectMap.put(distance, objects);
		}
		objects.add(object);
	}

	private List<Route> routes;
	/**
	 * Keyed by the running partial route index across all routes, as built in
	 * initializeInvolvedStations.
	 */
	private HashMap<Integer, HashSet<Station>> involvedStationMap = new HashMap<>();
	/**
	 * Highest route index in the outstanding request. It is -1 when no request is open.
	 */
	private int indexOfRouteInRequest = -1;
	/**
	 * Route whose final partial route was granted last. It is -1 before any grant.
	 */
	private int indexOfLastGrantedRoute = -1;
	/**
	 * Route the train is currently running in. It is set to 0 on the first grant and advanced at
	 * each end signal.
	 */
	private int indexOfReachedRoute = -1;
	/**
	 * Running index of the last released partial route, counted across all routes. It is -1 before
	 * any release.
	 */
	private int releasedPartialRouteIndex = -1;
	/**
	 * Time the open request was raised. It is null when no request is outstanding.
	 */
	private Time lastPendingRequestTime = null;
}
