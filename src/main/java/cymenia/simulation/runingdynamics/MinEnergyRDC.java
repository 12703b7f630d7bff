/*
 * Builds courses that stretch the minimum-running-time driving profile by scheduled reserve and
 * running-time disturbances, minus any departure delay. At construction, initReserves computes for
 * each leg the scheduled running time minus the minimum running time. buildCourse then, for each
 * moving section, prorates those reserves and disturbances over the distance the section covers.
 * When that extra time is positive it rebuilds the section with it, and it inserts a dwell point
 * between sections.
 */
package cymenia.simulation.runingdynamics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.simulation.disturbances.Disturbance;
import cymenia.simulation.disturbances.DisturbanceGenerator;
import cymenia.simulation.disturbances.DisturbanceType;
import cymenia.simulation.runingdynamics.sections.BehaviorSection;
import cymenia.simulation.runingdynamics.sections.CharacteristicSection;
import cymenia.simulation.runingdynamics.sections.DiscretePoint;
import cymenia.simulation.runingdynamics.sections.MovingSection;
import cymenia.timetable.dto.TripSection;
import cymenia.units.Duration;
import cymenia.units.Length;
import cymenia.units.Time;
import cymenia.units.Velocity;

public class MinEnergyRDC extends MinRunningTimeRDC{
	/**
	 * Reserve per trip element for the leg arriving at it, never negative; index 0 is zero.
	 */
	private Duration[] reserves;
	public MinEnergyRDC(TrainDefinition trainDef, TripSection tripSection) {
		super(trainDef, tripSection);
		// Reserves are computed once here and reused by every buildCourse call.
		initReserves();
	}
	@Override
	public Course buildCourse(TrainDynamics initialStatus, LinkPath validPath, int nextOPIndex, Duration departureDelay) {
		List<DiscretePoint> points = new ArrayList<>();
		List<MovingSection> movingSections = getMovingSections(initialStatus, validPath, nextOPIndex);
		int currentNextOPIndex = nextOPIndex;
		// dwell times are added after every moving section but the last
		int count = movingSections.size() - 1;
		// Zero-length start marker carrying the initial velocity.
		points.add(new DiscretePoint(Length.fromMeter(0.0), initialStatus.getVelocity(), Duration.fromTotalSecond(0.0)));
		Time startTime = initialStatus.getTime();
		Velocity vInitial = Velocity.copy(initialStatus.getVelocity());
		for(MovingSection movingSection : movingSections) {
			// minimum running time with no additional running time
			List<CharacteristicSection> characteristicSections = movingSection.buildCharacteristicsSectionsWithMinRunningTime(vInitial, Velocity.fromKilometerPerHour(0.0));
			// check if additional running time present, if present build characteristics sections with additional running time
			if(currentNextOPIndex <= tripSection.getTripElements().size() - 1) {
				Duration additionalRunningTime = calculateAdditionalRunningTime(currentNextOPIndex, departureDelay, movingSection.getEdges());
				if(additionalRunningTime.getTotalMilliSecond() > 0){
					characteristicSections = movingSection.buildCharacteristicsSectionsWithReserve(vInitial, Velocity.fromKilometerPerHour(0.0), additionalRunningTime);
				}
			}
			// generate discrete points
			double ms = 0.0;
			for(CharacteristicSection cs : characteristicSections) {
				for(BehaviorSection bs : cs.getBehaviorSections()) {
					for(DiscretePoint point : bs.getPoints()) {
						// Zero-length points are dropped from the course, while ms still counts
						// their durations.
						if(point.getDistance().getMeter() > 0.0) {
							points.add(point);
						}
						ms += point.getDuration().getTotalMilliSecond();
					}
				}
			}
			// add dwell time at the end of each section where required
			if(count > 0) {
				// Finds the next trip element from currentNextOPIndex with a nonzero dwell,
				// disturbances included, adds it as a stopped zero-length point and moves the
				// index past it.
				for(int i = currentNextOPIndex; i < tripSection.getTripElements().size(); i++) {
					Duration dwellTime = DisturbanceGenerator.getDwellTimeWithDisturbances(i, tripSection, disturbanceMap);
					if(!dwellTime.isZero()) {
						points.add(new DiscretePoint(Length.fromMeter(0.0), Velocity.fromMeterPerSecond(0.0), dwellTime));
						ms += dwellTime.getTotalMilliSecond();
						currentNextOPIndex = i+1;
						count --;
						break;
					}
				}
			}
			// update initial velocity for next moving section
			vInitial = Velocity.fromKilometerPerHour(0.0);
			// update start time for next moving section
			startTime = startTime.add(Duration.fromTotalMilliSecond(ms));
		}
		return new Course(points, validPath, initialStatus);
	}		
	
	/**
	 * Walks the section's edges in order, measuring distance along it; at each edge holding the
	 * next operational point, the distance since the previous point divided by that leg's full
	 * length gives the share of the leg's reserve and disturbance to add. For example, 500 m of a
	 * 1000 m leg with a 60 s reserve adds 30 s; a 10 s departure delay then leaves 20 s, and a
	 * negative total becomes zero.
	 */
	private Duration calculateAdditionalRunningTime( int currentNextOPIndex, Duration departureDelay, List<LinkEdge> edges) {
		double disturbanceMS = 0.0;
		double reserveMS = 0.0;
		double delayMS = 0.0;
		int opIndex = currentNextOPIndex;
		InfrastructureObject op = tripSection.getTripElements().get(opIndex).getOperationalPoint();
		double meter = 0.0;
		double lastOPMeter = 0.0;
		for(LinkEdge edge : edges){
			RelativePosition pos = op.getPosition(edge.getLink());
			// Point not on this edge: the whole edge length is added.
			if(pos == null) {
				meter += edge.getLength().getMeter();
				continue;
			}
			meter += pos.getDistance().getMeter() - edge.getStartPosition().getDistance().getMeter();
			if(opIndex > 0) {
				double untilOPMeter = meter - lastOPMeter;
				double factor = untilOPMeter / tripSection.getNextPathStartFrom(opIndex - 1).getLength().getMeter();
				reserveMS += reserves[opIndex].getTotalMilliSecond() * factor;
				disturbanceMS += getDisturbanceMilliseconds(opIndex - 1) * factor;
			}
			lastOPMeter = meter;
			meter += edge.getEndPosition().getDistance().getMeter() - pos.getDistance().getMeter();
			opIndex ++;
			// Stops at the last trip element, or after passing a point that has dwell time.
			if(opIndex > tripSection.getTripElements().size() - 1) {
				break;
			}
			if(!tripSection.getTripElements().get(opIndex-1).getDwellTimespan().isZero()) {
				break;
			}			

			op = tripSection.getTripElements().get(opIndex).getOperationalPoint();
		}
		// Distance after the last matched point, up to where the walk stopped, is credited as a
		// share of the following leg when one exists.
		if(opIndex > 0 && opIndex <= tripSection.getTripElements().size()-1) {
			double factor = (meter - lastOPMeter)/ tripSection.getNextPathStartFrom(opIndex-1).getLength().getMeter(); 	
			reserveMS += reserves[opIndex].getTotalMilliSecond() * factor;
			disturbanceMS += getDisturbanceMilliseconds(opIndex - 1) * factor;
		}
		if(departureDelay != null) {
			delayMS = departureDelay.getTotalMilliSecond();
		}
		if(disturbanceMS + reserveMS - delayMS > 0){
			return Duration.fromTotalMilliSecond(disturbanceMS + reserveMS - delayMS);
		}
		else{
			return Duration.fromTotalMilliSecond(0.0);
		}
	}
	
	private double getDisturbanceMilliseconds(int startOPIndex){
		// Returns the RUNNINGTIME_EXTENSION disturbance keyed by the leg's starting point index,
		// or 0 when any level of the lookup is missing.
		if(disturbanceMap != null) {
			Map<Integer, Disturbance> disturbancesForRunningTimeExtension = disturbanceMap.get(DisturbanceType.RUNNINGTIME_EXTENSION);
			if(disturbancesForRunningTimeExtension != null) {
				Disturbance disturbance = disturbancesForRunningTimeExtension.get(startOPIndex);
				if(disturbance != null) {
					return disturbance.getDuration().getTotalMilliSecond();
				}
			}
		}
		return 0.0;
	}
		
	// initialise reserves between stops
	private void initReserves() {
		reserves = new Duration[tripSection.getTripElements().size()];
		// set reserve for the first stop to zero
		reserves[0] = Duration.fromTotalMilliSecond(0.0);
		// calculate reserve for other stops when present, set it to zero when running time is smaller than minimum running time
		for(int i = 1; i < tripSection.getTripElements().size(); i++) {
			Duration minRunningTime = calculateMinRunningTime(i);
			Duration scheduledRunningTime = tripSection.getTripElements().get(i).getArrivalTime().getDifference(tripSection.getTripElements().get(i-1).getDepartureTime());
			Duration reserveTime = Duration.fromTotalMilliSecond(scheduledRunningTime.getTotalMilliSecond() - minRunningTime.getTotalMilliSecond());
			if(reserveTime.getTotalMilliSecond() < 0) {
				reserves[i] = Duration.fromTotalMilliSecond(0.0);
			} else {
				reserves[i] = reserveTime;
			}
		}
	}
	
	private Duration calculateMinRunningTime(int i) {
		// get the next path from the previous operation point of the trip section 
		LinkPath path = tripSection.getNextPathStartFrom(i-1);
		// The leg starts at the departure time of i - 1 and at the path start, entering at that
		// point's target velocity, which is nonzero when it has no dwell.
		TrainDynamics initialStatus = new TrainDynamics(tripSection.getTripElements().get(i-1).getDepartureTime(), path.getStartPosition(), getTargetVelocityAtStop(i-1));
		List<MovingSection> movingSections = getMovingSections(initialStatus, path, i);
		double minMS = 0.0;
		for(MovingSection movingSection : movingSections) {
			List<CharacteristicSection> characteristicSections = movingSection.buildCharacteristicsSectionsWithMinRunningTime(initialStatus.getVelocity(), getTargetVelocityAtStop(i));
			// sum up durations of discrete points
			for(CharacteristicSection cs : characteristicSections) {
				for(BehaviorSection bs : cs.getBehaviorSections()) {
					for(DiscretePoint point : bs.getPoints()) {
						// Every point's duration counts here, zero-length ones included.
						minMS += point.getDuration().getTotalMilliSecond();
					}
				}
			}
		}
		return Duration.fromTotalMilliSecond(minMS);
	}
	private Velocity getTargetVelocityAtStop(int i) {
		// Zero for the first element and for any element with dwell time; a pass-through point
		// gets the leg's average scheduled speed.
		if(i == 0) {
			return Velocity.fromKilometerPerHour(0.0);
		}
		LinkPath path = tripSection.getNextPathStartFrom(i-1);
		if(tripSection.getTripElements().get(i).getDwellTimespan().isZero()) {
			Duration scheduledRunningTime = tripSection.getTripElements().get(i).getArrivalTime().getDifference(tripSection.getTripElements().get(i-1).getDepartureTime());			
			// For example, 2000 m in 100 s gives 20 m/s, then capped by the lower of the last
			// non-empty edge's maximum and the train's maximum, so a 15 m/s edge limit yields 15
			// m/s.
			Velocity targetVelocity = Velocity.fromMeterPerSecond(path.getLength().getMeter() / scheduledRunningTime.getSecond());
			// limit by the maximum velocity on the last edge with a length
			for(int j = path.getLinkEdges().size() - 1; j >= 0; j--) {
				if(path.getLinkEdges().get(j).getLength().getMeter() > 0.0) {
					Velocity maxVelocity = Velocity.fromMeterPerSecond(Math.min(path.getLinkEdges().get(j).getLink().getGeometry().getMaxVelocity().getMeterPerSecond(),trainDef.getMaxVelocity().getMeterPerSecond()));
					if(maxVelocity.getMeterPerSecond() < targetVelocity.getMeterPerSecond()) {
						targetVelocity = maxVelocity;
					}
					break;
				}
			}
			return targetVelocity;
		} else {
			return Velocity.fromKilometerPerHour(0.0);
		}
	}
		
}
