/*
 * Tracks where one train is along its trip section and records its geometry over time. Location is
 * a path that starts at the head position and reaches back over the train's length. Each location
 * update also stores the coordinates of that path under the update's time, so later queries can
 * replay the train's position. The running-dynamics calculator chosen in the constructor builds
 * courses. Later courses are appended to the first one with offsets measured from the state set by
 * initialize.
 */
package cymenia.simulation.train;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import cymenia.infrastructure.atp.dto.MovementAuthority;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.infrastructure.path.dto.IEdge;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.rollingstock.dto.SimpleTrain;
import cymenia.simulation.disturbances.Disturbance;
import cymenia.simulation.disturbances.DisturbanceType;
import cymenia.simulation.runingdynamics.Course;
import cymenia.simulation.runingdynamics.IRunningDynamicCalculator;
import cymenia.simulation.runingdynamics.TrainDynamics;
import cymenia.simulation.runingdynamics.Utilities;
import cymenia.timetable.dto.TripSection;
import cymenia.units.Coordinate;
import cymenia.units.Duration;
import cymenia.units.Length;
import cymenia.units.Time;
import cymenia.units.Velocity;

public class TrainLocator {

	private SimpleTrain train;
	private TripSection tripSection;
	private TrainDynamics dynamics;
	private LinkPath location;
	private Course course;
	
	/**
	 * Chooses the running-dynamics calculator from the train definition and the trip section.
	 * Dynamics and location stay null until initialize or updateLocation runs.
	 */
	TrainLocator(TripSection tripSection, SimpleTrain train) {
		this.train = train;
		this.tripSection = tripSection;
		this.calculator = Utilities.getCalculator(train.getDefinition(), tripSection);
	}
	
	public SimpleTrain getTrain() {
		return train;
	}
	
	public LinkPath getTrainLocation() {
		return location;
	}
	
	public void setDisturbances(Map<DisturbanceType, Map<Integer, Disturbance>> map) {
		this.calculator.setDisturbances(map);
	}
	
	TrainDynamics getDynamics() {
		return this.dynamics;
	}
	
	
	/**
	 * Location is the stretch of the authority path that runs back from the head over the train's
	 * length. Its coordinates are kept under the dynamics time, and a second update at the same
	 * time replaces the first.
	 */
	void updateLocation(TrainDynamics dynamics, LinkPath maPath) {
		this.dynamics = dynamics;
		this.location = maPath.getBackwardPartialPath(dynamics.getHeadPosition(), this.train.getDefinition().getLength());
		this.coordinateMap.put(dynamics.getTime(), this.getCoordinates());
	}
	
	/**
	 * Only the time moves on; head position and velocity are kept as they were.
	 */
	void updateTrainDynamicsByTime(Time time) {
		dynamics = new TrainDynamics(time, dynamics.getHeadPosition(), dynamics.getVelocity());
	}
	
	final Course getCourse() {
		return course;
	}
	
	/**
	 * The first course is stored as it is. Later ones are appended with a time offset since
	 * initialize and a length offset of totalLength minus the first initial head distance, so
	 * initialize must have run first.
	 */
	void updateCourse(Course course, Length initialHeadDistance, Length totalLength) {
		if(this.course == null) {
			this.course = course;
			this.initialHeadDistance = initialHeadDistance;
		}
		else {
			this.course.append(course, this.getDynamics().getTime().getDifference(this.initialTime),
					Length.fromMeter(totalLength.getMeter() - this.initialHeadDistance.getMeter()));
		}
	}
	
	/**
	 * Initialize the train dynamics and location and return 
	 * true if the train head is located on the links of the first tripelement
	 */
	boolean initialize(Time time) {
		InfrastructureObject start = this.tripSection.getTripElements().get(0).getOperationalPoint();
		LinkPath path = this.tripSection.getTripElements().get(0).getPath();
		
		// Takes the first link of the first trip element's path on which the starting operational
		// point has a position.
		RelativePosition startPosition = null;
		for(LinkEdge edge : path.getLinkEdges()) {
			RelativePosition p = start.getPosition(edge.getLink());
			if(p != null) {
				startPosition = p;
				break;
			}
		}
		
		// Leaves dynamics and location untouched when the point lies on none of those links.
		if(startPosition == null) return false;
		
		this.dynamics =  new TrainDynamics(time, startPosition, Velocity.fromKilometerPerHour(0));
		this.location = path.getBackwardPartialPath(startPosition, this.train.getDefinition().getLength());
		
		this.initialTime = time;
		
		return true;
	}
	
	/**
	 * Only the part of the authority path from the current head position onward goes to the
	 * calculator.
	 */
	public Course calculateCourse(TrainDynamics start, MovementAuthority ma, int targetOPIndex, Duration departureDelay) {
		return this.calculator.buildCourse(start, ma.getPartialPath(start.getHeadPosition()), targetOPIndex, departureDelay);
	}
	
	/**
	 * Entries come in ascending time order, so the loop keeps the last entry not later than the
	 * given time. It returns null if every entry is later or none exists.
	 */
	public List<Coordinate> getLastCoordinates(Time time) {
		List<Coordinate> result = null;
		
		for(Map.Entry<Time, List<Coordinate>> entry : this.coordinateMap.entrySet()) {
			if(entry.getKey().compareTo(time) > 0)
				break;
			else {
				result = entry.getValue();
			}
		}
		
		return result;
	}
	private List<Coordinate> getCoordinates() {
		List<Coordinate> result = new ArrayList<Coordinate>();
		for(IEdge e : this.location.getEdges())
			result.addAll(e.getCoordinates());
		
		return result;
	}
	
	
	
	private IRunningDynamicCalculator calculator;
	private Time initialTime = null;
	private Length initialHeadDistance = null;
	/**
	 * Sorted by time, which lets getLastCoordinates stop at the first later entry.
	 */
	private ConcurrentSkipListMap<Time, List<Coordinate>> coordinateMap = new ConcurrentSkipListMap<>();
}
