package cymenia.simulation.runingdynamics;

import java.util.List;

import cymenia.rollingstock.dto.TractiveEffort;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.rollingstock.dto.VehicleDefinition;
import cymenia.units.Force;
import cymenia.units.Velocity;

public class ForceCalculator {
	/**
	 * Sums resistance only over vehicles with traction; other vehicles add nothing.
	 */
	public static Force calculateResistance(TrainDefinition trainDef, Velocity velocity) {
		double newton = 0.0;
		List<VehicleDefinition> vehicleDefs = trainDef.generateVehicleDefinitions();
		for(VehicleDefinition vehicleDef : vehicleDefs) {
			if(vehicleDef.hasTractive()) { // if tractive(Locomotive)
				newton += calculateResistanceForLocomotive(vehicleDef, velocity).getNewton();
			}
		}
		return Force.fromNewton(newton);
	}

	private static Force calculateResistanceForLocomotive(VehicleDefinition vehicleDef, Velocity velocity) {	// velocity：速度
		if(vehicleDef.getResistanceCoefficient() != null) {
			double v = velocity.getKilometerPerHour();	// 速度(km/h)
			// Quadratic in km/h: constant + linear * v + quadratic * v^2; a vehicle without
			// coefficients contributes zero.
			double newton = vehicleDef.getResistanceCoefficient().getConstantFactor().getNewton() + (vehicleDef.getResistanceCoefficient().getLinearFactor()  * v) + (vehicleDef.getResistanceCoefficient().getQuadraticFactor() * v * v);
			return Force.fromNewton(newton);
		}
		else {
			return Force.fromNewton(0.0);
		}
	}
	
	/**
	 * 車両定義で記載された情報を基に、車両速度と牽引力の関係式を定義し、与えられた速度の牽引力を算出する。
	 * @param trainDef
	 * @param velocity
	 * @return
	 */
	public static Force calculateTractiveForce(TrainDefinition trainDef, Velocity velocity) {
		double newton = 0.0;
		for(VehicleDefinition vehicleDef : trainDef.generateVehicleDefinitions()) {
			if(vehicleDef.hasTractive()) {
				for(TractiveEffort effort : vehicleDef.getTractiveEfforts()) {
					boolean isMoreThanLowerLimit = velocity.getKilometerPerHour() >= effort.getStartV().getKilometerPerHour();
					boolean isNotMoreThanUpperLimit = velocity.getKilometerPerHour() <= effort.getEndV().getKilometerPerHour();
					// Velocities within 1e-06 km/h of a segment's end are accepted to absorb
					// conversion rounding.
					if(Math.abs(velocity.getKilometerPerHour() - effort.getEndV().getKilometerPerHour()) < 1e-06) {
						isNotMoreThanUpperLimit = true;
					}
					if(isMoreThanLowerLimit && isNotMoreThanUpperLimit) {	// この速度に対して、値を採用して良いかの判定
						// calculate new line 
						// F * v is taken as linear in v: F * v = k + b * v, so F = k / v + b
						// b is calculated as ( F2 * v2 - F1 * v1 ) / ( v2 - v1)
						// k is calculated as F1 * v1 - b * v1
						double f1 = effort.getStartF().getNewton();
						double f2 = effort.getEndF().getNewton();
						double v1 = effort.getStartV().getKilometerPerHour();
						double v2 = effort.getEndV().getKilometerPerHour();
						// Example: F1 = 200 N at 10 km/h, F2 = 100 N at 30 km/h give b = (3000 -
						// 2000) / 20 = 50 and k = 2000 - 500 = 1500, so at 20 km/h F = 75 + 50 =
						// 125 N. At v = 0 this divides by zero.
						double b = (f2 * v2 - f1 * v1) / (v2 - v1);
						double k = f1 * v1 - b * v1;
						newton += (k/velocity.getKilometerPerHour() + b);
						// Only the first matching segment per vehicle counts, so overlapping
						// segment bounds pick the earlier one.
						break;
					}
				}
			}
		}
		return Force.fromNewton(newton);		// ニュートン値を返す
	}
}
