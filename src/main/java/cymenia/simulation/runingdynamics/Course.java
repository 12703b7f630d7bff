/*
 * Holds a planned run as a list of discrete points, each giving the distance, end velocity and
 * duration of the step ending at it, measured from a starting state along a path. Queries sum
 * these steps: the state at a distance is interpolated inside one step, the state after the last
 * acceleration comes from a backward scan, and append splices a newer plan over the tail that has
 * not been run.
 */
package cymenia.simulation.runingdynamics;

import java.util.List;

import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.simulation.runingdynamics.sections.DiscretePoint;
import cymenia.units.Duration;
import cymenia.units.Energy;
import cymenia.units.Force;
import cymenia.units.Length;
import cymenia.units.Velocity;

public class Course {
	private List<DiscretePoint> pointList;
	private LinkPath validPath;
	/**
	 * Time, head position and velocity at distance zero; all cumulative offsets are added to it.
	 */
	private TrainDynamics initialStatus;
	
	Course(List<DiscretePoint> pointList, LinkPath validPath, TrainDynamics initialStatus) { 
		this.pointList = pointList;
		this.validPath = validPath;
		this.initialStatus = initialStatus;
	}
	
	/**
	 * 車両が指定された位置に達したときの状態を返す
	 * 最後の状態が指定された位置と一致しない場合はnullが返る
	 * @param validDistance
	 * @return
	 */
	public TrainDynamics getDynamics(Length validDistance) {
		double totalMeter = 0.0;
		double totalMS = 0.0;
		Velocity velocity = pointList.get(0).getVelocity();
		for(DiscretePoint p : pointList) {
			totalMeter += p.getDistance().getMeter();
			// Snaps rounding error so that a target on a point boundary ends in that step with
			// factor 1.
			if(Math.abs(totalMeter - validDistance.getMeter()) < 1e-06) {
				totalMeter = validDistance.getMeter();
			}
			if(totalMeter >= validDistance.getMeter()) {
				// in this discrete section 
				double factor = 1.0;
				// Share of this step up to the target: with steps of 100 m each and a target of
				// 150 m, the second 100 m step gives (150 - 100) / 100 = 0.5, so half its time is
				// added and velocity is interpolated halfway; a zero-length step is taken whole.
				if(p.getDistance().getMeter() != 0.0) {
					factor = (validDistance.getMeter() - (totalMeter - p.getDistance().getMeter())) / p.getDistance().getMeter();
				}
				totalMS += (p.getDuration().getTotalMilliSecond() * factor);
				double mPs = velocity.getMeterPerSecond() + (p.getVelocity().getMeterPerSecond() - velocity.getMeterPerSecond()) * factor;
				if(Math.abs(mPs) < 1e-06) {
					mPs = 0.0;
				}
				velocity = Velocity.fromMeterPerSecond(mPs);
				
				// Position is found along the path from the initial head position, and velocity is
				// capped by that link's maximum velocity.
				RelativePosition pos = validPath.getForwardPartialPath(initialStatus.getHeadPosition(), validDistance).getEndPosition();
				Velocity vMax = pos.getLink().getGeometry().getMaxVelocity();
				if(velocity.getMeterPerSecond() > vMax.getMeterPerSecond()) {
					velocity = Velocity.copy(vMax);
				}
				return new TrainDynamics(initialStatus.getTime().add(Duration.fromTotalMilliSecond(totalMS)), pos, velocity);
			}
			
			totalMS += p.getDuration().getTotalMilliSecond();
			velocity = p.getVelocity();
		}
		return null; // the targeted position is not included in pointList
	}

	/**
	 * 走行計画の更新
	 * @param appendedCourse
	 * @param durationUntilUpdate
	 */
	public void append(Course appendedCourse, Duration durationUntilUpdate, Length completeCourseLength) {
		if(pointList.size() == 0) {
			pointList.addAll(appendedCourse.pointList);
			return;
		}
		// Length of the current tail that the appended course replaces: a 300 m plan, a 350 m
		// complete course and a 200 m appended course give 300 - 150 = 150 m.
		double discardMeter = DiscretePoint.getTotalLength(pointList).getMeter() - (completeCourseLength.getMeter() - appendedCourse.getLength().getMeter());
		double originalMS = DiscretePoint.getTotalDuration(pointList).getTotalMilliSecond();
		double totalCheckedMS = 0.0;
		double totalMeter = 0.0;
		// Walks back summing the tail until a step reaches the cut; with two last steps of 100 m,
		// 100 + 100 - 150 = 50 m of the earlier one are kept.
		for(int i = pointList.size() - 1; i >= 0; i--) {
			double distanceDifference = totalMeter + pointList.get(i).getDistance().getMeter() - discardMeter;
			if(Math.abs(distanceDifference) < 1e-06) {
				distanceDifference = 0.0;
			}
			if(distanceDifference >= 0.0) {
				// Time kept in that step: durationUntilUpdate minus the time elapsed before the
				// step starts.
				double timeDifference = durationUntilUpdate.getTotalMilliSecond() - (originalMS - totalCheckedMS - pointList.get(i).getDuration().getTotalMilliSecond());
				if(Math.abs(timeDifference) < 1e-06) {
					timeDifference = 0.0;
				}
				pointList.subList(i, pointList.size()).clear(); // clear pointlist from the i-th element to the end
				// The kept part is re-added with the appended course's first velocity only when
				// some time remains.
				if(timeDifference > 0.0) {
					pointList.add(new DiscretePoint(Length.fromMeter(distanceDifference), Velocity.copy(appendedCourse.pointList.get(0).getVelocity()), Duration.fromTotalMilliSecond(timeDifference)));
				}
				pointList.addAll(appendedCourse.pointList);
				return;
			}
			else {
				totalCheckedMS += pointList.get(i).getDuration().getTotalMilliSecond();
				totalMeter += pointList.get(i).getDistance().getMeter();
			}
		}
	}

	public Energy[] calculateEnergy(TrainDefinition trainDef) {
		// Entry 0 and every step with falling velocity stay null.
		Energy[] energyArray = new Energy[pointList.size()];
		if(energyArray.length <= 1){
			return energyArray;
		}
		for(int i = 1 ; i < pointList.size(); i++) {
			// Force is taken at the step's mean velocity; a constant-speed step uses running
			// resistance instead of tractive force, and energy is force times step length.
			if(pointList.get(i).getVelocity().getMeterPerSecond() >= pointList.get(i-1).getVelocity().getMeterPerSecond()) {
				Velocity velocity = Velocity.fromMeterPerSecond(0.5 * (pointList.get(i).getVelocity().getMeterPerSecond()+pointList.get(i-1).getVelocity().getMeterPerSecond()));
				Force tractiveForce = ForceCalculator.calculateTractiveForce(trainDef, velocity);
				Force resistance = ForceCalculator.calculateResistance(trainDef, velocity);
				
				double newton = tractiveForce.getNewton();
				if(pointList.get(i).getVelocity().getMeterPerSecond() == pointList.get(i-1).getVelocity().getMeterPerSecond()){
					newton = resistance.getNewton();
				}
				energyArray[i] = Energy.fromJoules(newton * pointList.get(i).getDistance().getMeter());
			}
		}
		return energyArray;
	}
	
	/**
	 * Returns the live list, so changes made through it alter this course.
	 */
	public final List<DiscretePoint> getPoints() {
		return this.pointList;
	}

	public Length getLength() {
		double totalMeter = 0.0;
		for(DiscretePoint point : pointList) {
			totalMeter += point.getDistance().getMeter();
		}
		return Length.fromMeter(totalMeter);		
	}

	public Duration getDuration() { 
		return DiscretePoint.getTotalDuration(pointList);
	}

	/**
	 * 定義された走行計画において ,最高速度点の後に速度差が生じる最初の位置（ブレーキ開始位置/惰行先頭位置）を返す 
	 * @return 最高速度点の後, ブレーキ開始位置/惰行先頭位置に一致する先頭位置
	 */
	public TrainDynamics getLastStatusWithHighestVelocity() {
		// Finds the last step whose velocity rises by more than 1e-06; velocities 0, 10, 20, 20,
		// 15, 0 stop at i = 1, giving point 2's time, position and 20 m/s, and with no rise the
		// initial state is returned.
		double lastMpS = pointList.get(pointList.size() - 1).getVelocity().getMeterPerSecond();
		for(int i = pointList.size() - 2; i >= 0; i--) {
			if(pointList.get(i).getVelocity().getMeterPerSecond() < lastMpS) {
				if(Math.abs(pointList.get(i).getVelocity().getMeterPerSecond() - lastMpS) <= 1e-06) {
					// nothing
				}
				else {
					double totalMS = 0.0;
					double totalMeter = 0.0;
					int idxOfRequestPoint = i+1;
					for(int j = 0; j <= idxOfRequestPoint; j++) {
						totalMS += pointList.get(j).getDuration().getTotalMilliSecond();
						totalMeter += pointList.get(j).getDistance().getMeter();
					}
					RelativePosition pos = validPath.getForwardPartialPath(initialStatus.getHeadPosition(), Length.fromMeter(totalMeter)).getEndPosition();
					return new TrainDynamics(initialStatus.getTime().add(Duration.fromTotalMilliSecond(totalMS)), pos, Velocity.fromMeterPerSecond(lastMpS));
				}
			}
			lastMpS = pointList.get(i).getVelocity().getMeterPerSecond();
		}
		return initialStatus;
	}
}
