package cymenia.simulation.runingdynamics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.simulation.disturbances.Disturbance;
import cymenia.simulation.disturbances.DisturbanceGenerator;
import cymenia.simulation.disturbances.DisturbanceType;
import cymenia.simulation.runingdynamics.sections.BehaviorSection;
import cymenia.simulation.runingdynamics.sections.CharacteristicSection;
import cymenia.simulation.runingdynamics.sections.DiscretePoint;
import cymenia.simulation.runingdynamics.sections.MovingSection;
import cymenia.timetable.dto.TripElement;
import cymenia.timetable.dto.TripSection;
import cymenia.units.Duration;
import cymenia.units.Length;
import cymenia.units.Velocity;

/**
 * Builds courses at minimum running time: full traction, cruising at the speed limits, braking
 * at the train's deceleration, and a stop at every dwelled trip element on the way.
 */
public class MinRunningTimeRDC implements IRunningDynamicCalculator {
	protected TrainDefinition trainDef;
	protected TripSection tripSection;
	protected Map<DisturbanceType, Map<Integer, Disturbance>> disturbanceMap;

	public MinRunningTimeRDC(TrainDefinition trainDef, TripSection tripSection) {
		this.trainDef = trainDef;
		this.tripSection = tripSection;
	}

	@Override
	public void setDisturbances(Map<DisturbanceType, Map<Integer, Disturbance>> disturbanceMap) {
		this.disturbanceMap = disturbanceMap;
	}

	@Override
	public Course buildCourse(TrainDynamics initialStatus, LinkPath validPath, int nextOPIndex, Duration departureDelay) {
		List<DiscretePoint> points = new ArrayList<>();
		// The only leading point: zero distance and zero duration, carrying the start velocity.
		points.add(new DiscretePoint(Length.fromMeter(0.0), initialStatus.getVelocity(), Duration.fromTotalSecond(0.0)));
		List<MovingSection> movingSections = getMovingSections(initialStatus, validPath, nextOPIndex);
		Velocity vInitial = initialStatus.getVelocity();
		int opIndex = nextOPIndex;
		for (int s = 0; s < movingSections.size(); s++) {
			for (CharacteristicSection cs : movingSections.get(s).buildCharacteristicsSectionsWithMinRunningTime(vInitial, Velocity.fromKilometerPerHour(0.0))) {
				for (BehaviorSection bs : cs.getBehaviorSections()) {
					for (DiscretePoint point : bs.getPoints()) {
						// Zero-length points from the sections are dropped, so only the start
						// point and dwell stops have zero distance.
						if (point.getDistance().getMeter() > 0.0) {
							points.add(point);
						}
					}
				}
			}
			// every section but the last ends at a dwelled stop
			while (s < movingSections.size() - 1 && opIndex < tripSection.getTripElements().size()) {
				// Elements whose disturbed dwell is zero are consumed and skipped; the first
				// nonzero one becomes a stop point of zero distance and velocity.
				Duration dwellTime = DisturbanceGenerator.getDwellTimeWithDisturbances(opIndex++, tripSection, disturbanceMap);
				if (!dwellTime.isZero()) {
					points.add(new DiscretePoint(Length.fromMeter(0.0), Velocity.fromMeterPerSecond(0.0), dwellTime));
					break;
				}
			}
			// Every later section starts from standstill, because the previous one ended at a
			// stop.
			vInitial = Velocity.fromKilometerPerHour(0.0);
		}
		return new Course(points, validPath, initialStatus);
	}

	/**
	 * The path from the head on, cut at every trip element from nextOPIndex whose scheduled dwell
	 * is not zero and that lies on the path; the last section ends at the path's end. A dwelled
	 * stop at the head gives a zero-length first section.
	 */
	protected List<MovingSection> getMovingSections(TrainDynamics initial, LinkPath path, int nextOPIndex) {
		// Only the part of the path ahead of the head is planned.
		LinkPath rest = path.getForwardPartialPath(initial.getHeadPosition(), path.getLength());
		List<MovingSection> movingSections = new ArrayList<>();
		RelativePosition from = rest.getStartPosition();
		for (int i = Math.max(nextOPIndex, 0); from != null && i < tripSection.getTripElements().size(); i++) {
			TripElement element = tripSection.getTripElements().get(i);
			RelativePosition stop = rest.findFirstPositionFromTrainHeadInMA(element.getOperationalPoint(), from);
			// Elements with zero scheduled dwell, or not found ahead of the previous stop, are
			// passed over, so the cuts follow path order.
			if (element.getDwellTimespan().isZero() || stop == null) {
				continue;
			}
			LinkPath untilStop = rest.getBackwardPartialPath(stop, rest.getLength());
			movingSections.add(MovingSection.create(untilStop.getForwardPartialPath(from, rest.getLength()).getLinkEdges(), trainDef));
			from = stop;
		}
		// The last section runs from the last stop to the path's end, even when that length is
		// zero.
		movingSections.add(MovingSection.create(rest.getForwardPartialPath(from, rest.getLength()).getLinkEdges(), trainDef));
		return movingSections;
	}
}
