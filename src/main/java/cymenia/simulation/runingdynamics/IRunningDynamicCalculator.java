/*
 * Implementations turn a starting state, a path, the next operational point index and a departure
 * delay into a Course; disturbances are supplied separately through setDisturbances.
 */
package cymenia.simulation.runingdynamics;

import java.util.Map;

import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.simulation.disturbances.Disturbance;
import cymenia.simulation.disturbances.DisturbanceType;
import cymenia.units.Duration;

/**
 * 軌道経路における、ある基準車両が通過できる評価点（位置）の時系列をも構築する 
 */
public interface IRunningDynamicCalculator {
	Course buildCourse(TrainDynamics initialStatus, LinkPath validPath, int nextOPIndex, Duration departureDelay);
	void setDisturbances(Map<DisturbanceType, Map<Integer, Disturbance>> disturbanceMap);
}
