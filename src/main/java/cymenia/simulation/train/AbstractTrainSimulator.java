/*
 * Models one train running through its trip section as a listener on the simulation's event
 * manager. The onEvent method sorts each incoming event by its type and hands it to a handler,
 * most of them abstract and left to subclasses. A granted movement authority first clears every
 * event this listener has scheduled. Position tracking is handed to a TrainLocator built in the
 * constructor. Location updates project the train onto the path of the current movement authority,
 * so one must have been granted before the first such update.
 */
package cymenia.simulation.train;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cymenia.infrastructure.atp.dto.MovementAuthority;
import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.rollingstock.dto.SimpleTrain;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.simulation.disturbances.Disturbance;
import cymenia.simulation.disturbances.DisturbanceType;
import cymenia.simulation.events.EventListener;
import cymenia.simulation.events.IEventManager;
import cymenia.simulation.events.ScheduledEvent;
import cymenia.simulation.events.toinfrastructure.ReleaseResourceEvent;
import cymenia.simulation.events.totrain.AbstractEventToTrain;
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
import cymenia.simulation.runingdynamics.Course;
import cymenia.timetable.dto.TripSection;
import cymenia.units.Coordinate;
import cymenia.units.Duration;
import cymenia.units.Time;
import cymenia.units.Velocity;

/**
 * Equality and hash code depend only on the train, so two simulators for the same train count as
 * equal whatever their state.
 */
public abstract class AbstractTrainSimulator extends EventListener {
	
	/**
	 * Number of the train whose events are printed; it is static, so it applies to every
	 * simulator.
	 */
	protected static String traceNumber = "-1";
	/**
	 * The terminate trace only prints when this is true and traceNumber is still "-1".
	 */
	private boolean TRACE = false;
	
	/**
	 * Each type is tested in its own if, not an else-if chain, so an event that matches several
	 * types runs every matching handler in the order written. A MovementAuthorityGrantedEvent
	 * unschedules this listener's pending events before its handler runs, so the handler starts
	 * from an empty schedule.
	 */
	@Override
	public void onEvent(ScheduledEvent event) {
		// order: MovementAuthorityGrantedEvent, UpdateLocationEvent, TrainStartEvent, TrainTerminateEvent
		if(event instanceof MovementAuthorityGrantedEvent) {
			// unschedule all events
			clearAllEvents();
			onMovementAuthorityGrantedEvent((MovementAuthorityGrantedEvent)event);
		}
		if(event instanceof UpdateLocationEvent) {
			onUpdateLocationEvent((UpdateLocationEvent)event);
		}
		if(event instanceof TrainStartEvent) {
			onTrainStartEvent((TrainStartEvent)event);
		}
		if(event instanceof TrainTerminateEvent) {
			onTrainTerminateEvent((TrainTerminateEvent)event);
			
			if(AbstractTrainSimulator.traceNumber.equals("-1") && TRACE) {
				System.out.println(eventCount + " " + event.toString());
				eventCount++;
			}
		}
		
		if(event instanceof ArriveOperationalPointEvent) {
			onArriveOperationalPointEvent((ArriveOperationalPointEvent)event);
		}
		
		if(event instanceof DepartureOperationalPointEvent) {
			onDepartureOperationalPointEvent((DepartureOperationalPointEvent)event);
		}
		
		if(event instanceof DepartureDistantSignalEvent) {
			onDepartureDistantSignalEvent((DepartureDistantSignalEvent)event);
		}
		
		if(event instanceof DepartureEndSignalEvent) {
			onDepartureEndSignalEvent((DepartureEndSignalEvent)event);
		}
		
		if(event instanceof LeavePartialRouteEvent) {
			onLeavePartialRouteEvent((LeavePartialRouteEvent)event);
		}
		
		if(event instanceof ArriveETCS2RequestPointEvent) {
			onArriveETCS2RequestPointEvent((ArriveETCS2RequestPointEvent) event);
		}
		
		// Any event to a train whose number equals traceNumber is printed with a running count.
		if(event instanceof AbstractEventToTrain) {
			if(((AbstractEventToTrain)event).getListener().getTrain().getNumber().equals(traceNumber)) {
				System.out.println(eventCount + " " + event.toString());
				eventCount++;
			}
			
		}
	}
	
	/**
	 * Both deviation arrays get one slot per trip element, so an operational point's index in the
	 * trip section is also its index in these arrays.
	 */
	protected AbstractTrainSimulator(IEventManager eventManager, TripSection tripSection, SimpleTrain train) {
		super(eventManager);
		this.tripSection = tripSection;
		this.train = train;
		this.locator = new TrainLocator(tripSection, train);
		this.ma = null;
		this.arriveDeviations = new Duration[this.tripSection.getTripElements().size()];
		this.departureDeviations = new Duration[this.tripSection.getTripElements().size()];
	}
	
	protected abstract void onMovementAuthorityGrantedEvent(MovementAuthorityGrantedEvent event);
	/**
	 * Reads the path of the current movement authority, so this throws if no authority has been
	 * granted yet.
	 */
	protected void onUpdateLocationEvent(UpdateLocationEvent event) {
		this.locator.updateLocation(event.getTrainDynamics(), this.ma.getMAPath());
	}
	protected abstract void onTrainStartEvent(TrainStartEvent event);
	protected abstract void onTrainTerminateEvent(TrainTerminateEvent event);
	protected abstract void onDepartureDistantSignalEvent(DepartureDistantSignalEvent event);
	protected abstract void onArriveOperationalPointEvent(ArriveOperationalPointEvent event);
	protected abstract void onDepartureOperationalPointEvent(DepartureOperationalPointEvent event);
	protected abstract void onDepartureEndSignalEvent(DepartureEndSignalEvent event);
	protected abstract void onLeavePartialRouteEvent(LeavePartialRouteEvent event);
	protected abstract void onArriveETCS2RequestPointEvent(ArriveETCS2RequestPointEvent event);
	
	public abstract LinkedHashSet<IInfrastructureResource> getOccupiedResources();
	public abstract LinkedHashSet<IInfrastructureResource> getMaximumRequiredResources();
	public abstract LinkedHashSet<List<IInfrastructureResource>> getMaximumRequiredResourcesInPartialReleasing();
	
	public SimpleTrain getTrain() {
		return train;
	}
	public TrainDefinition getTrainDefinition() {
		return this.train.getDefinition();
	}
	public TripSection getTripSection() {
		return tripSection;
	}
	public LinkPath getTrainLocation() {
		return locator.getTrainLocation();
	}
	public RelativePosition getTrainHead() {
		return this.getTrainLocation().getEndPosition();
	}
	public RelativePosition getTrainRear() {
		return this.getTrainLocation().getStartPosition();
	}
	public MovementAuthority getMovementAuthority() {
		return this.ma;
	}
	public Time getActiveTime() {
		return activeTime;
	}
	public Time getTerminateTime() {
		return terminateTime;
	}
	
	/**
	 * Returns null once the train has terminated at or before the given time; otherwise it returns
	 * the last recorded coordinates at or before that time.
	 */
	public List<Coordinate> getLastCoordinates(Time time) {
		if(this.terminateTime != null && this.terminateTime.compareTo(time) <= 0)
			return null;
		else return this.locator.getLastCoordinates(time);
	}
	
	public Course getCourse() {
		return this.locator.getCourse();
	}
	/**
	 * The map is kept here and also passed to the locator's running-dynamics calculator.
	 */
	public void setDisturbances(Map<DisturbanceType, Map<Integer, Disturbance>> map) {
		this.disturbanceMap = map;
		this.locator.setDisturbances(map);
	}
	public Duration[] getArriveDeviations() {
		return arriveDeviations;
	}
	public Duration[] getDepartureDeviations() {
		return departureDeviations;
	}
	public abstract void releasePartialRoute(ReleaseResourceEvent releaseEvent);
	public abstract void grantRequestedMA(MovementAuthority ma, IInfrastructureResource maxResource);
	/**
	 * Gives the speed at which the train should pass the operational point at arrivedOPIndex. The
	 * first point and any point with a dwell time get 0.
	 */
	protected Velocity getTargetVelocityAtStop(int arrivedOPIndex) {
		if(arrivedOPIndex == 0) return Velocity.fromKilometerPerHour(0);
		else {
			// Path that runs from the previous operational point towards this one.
			LinkPath nextPath = this.tripSection.getNextPathStartFrom(arrivedOPIndex-1);
			// without dwell time: average scheduled speed, capped by line and train maximum
			if(this.tripSection.getTripElements().get(arrivedOPIndex).getDwellTimespan().isZero()) {
				Duration schedule = this.getTripSection().getTripElements().get(arrivedOPIndex).getArrivalTime().getDifference(
						this.getTripSection().getTripElements().get(arrivedOPIndex-1).getDepartureTime());
				// Average scheduled speed is path length over scheduled run time, e.g. 3000 m in
				// 120 s gives 25 m/s (90 km/h).
				Velocity targetVelocity = Velocity.fromMeterPerSecond(nextPath.getLength().getMeter()/schedule.getSecond());
				// Cap is the lower of the maximum velocity of the path's last link and the train's
				// own maximum. With 20 m/s and 40 m/s, the 25 m/s above drops to 20 m/s.
				Velocity maxVelocity = Velocity.fromMeterPerSecond(Math.min(nextPath.getLinkEdges().get(nextPath.getLinkEdges().size()-1)
						.getLink().getGeometry().getMaxVelocity().getMeterPerSecond(), this.getTrain().getDefinition().getMaxVelocity().getMeterPerSecond()));
				if( maxVelocity.getMeterPerSecond() < targetVelocity.getMeterPerSecond())
					targetVelocity = maxVelocity;
				return targetVelocity;
			}
		
			return Velocity.fromKilometerPerHour(0);
		}
	}
	public abstract Set<Station> getInvolvedStations();
	public abstract Duration getDelay();
	public abstract Duration getCurrentPendingTime(Time time);
	
	/**
	 * Both start at -1, before any trip element index; subclasses move them on.
	 */
	protected int arrivedOPIndex = -1;
	protected int departedOPIndex = -1;
	private SimpleTrain train;
	private TripSection tripSection;
	protected TrainLocator locator;
	protected MovementAuthority ma;
	protected Duration[] arriveDeviations;
	protected Duration[] departureDeviations;
	protected Map<DisturbanceType, Map<Integer, Disturbance>> disturbanceMap;
	protected Time activeTime;
	protected Time terminateTime;



	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((train == null) ? 0 : train.hashCode());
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
		AbstractTrainSimulator other = (AbstractTrainSimulator) obj;
		if (train == null) {
			if (other.train != null)
				return false;
		} else if (!train.equals(other.train))
			return false;
		return true;
	}


	@Override
	public String toString() {
		return "AbstractTrainSimulator [train=" + train + "]";
	}
	/**
	 * Shared by all simulators, so trace output is numbered across the whole run.
	 */
	private static int eventCount = 1;
}
