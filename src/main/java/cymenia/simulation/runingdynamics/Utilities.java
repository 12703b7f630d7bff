package cymenia.simulation.runingdynamics;

import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.timetable.dto.TripSection;

public class Utilities {

	private Utilities() {
	}

	/**
	 * A new minimum energy calculator for one train.
	 */
	public static IRunningDynamicCalculator getCalculator(TrainDefinition trainDef, TripSection tripSection) {
		// Returns MinEnergyRDC, not MinRunningTimeRDC, as a new instance on every call.
		return new MinEnergyRDC(trainDef, tripSection);
	}
}
