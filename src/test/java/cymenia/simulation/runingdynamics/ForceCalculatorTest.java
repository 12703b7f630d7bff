/*
 * Checks ForceCalculator on a two-vehicle train, a locomotive with a tractive-effort curve and a
 * coach without one. It asserts the tractive force at one speed, the total resistance and the
 * summed train length.
 */
package cymenia.simulation.runingdynamics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;

import cymenia.atp.ATPSystem;
import cymenia.rollingstock.dto.ResistanceCoefficient;
import cymenia.rollingstock.dto.TractiveEffort;
import cymenia.rollingstock.dto.TrainClass;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.rollingstock.dto.VehicleDefinition;
import cymenia.units.Force;
import cymenia.units.Length;
import cymenia.units.Velocity;

class ForceCalculatorTest {

	@Test
	void tractiveForceFollowsTheCurveAndResistanceCountsOnlyTheTractiveVehicle() {
		VehicleDefinition locomotive = VehicleDefinition.create(Length.fromMeter(20), 80000,
				ResistanceCoefficient.create(Force.fromNewton(100), 2, 0.5),
				Arrays.asList(TractiveEffort.create(Velocity.fromKilometerPerHour(10), Force.fromNewton(200),
						Velocity.fromKilometerPerHour(30), Force.fromNewton(100))));
		VehicleDefinition coach = VehicleDefinition.create(Length.fromMeter(26), 40000,
				ResistanceCoefficient.create(Force.fromNewton(1000), 10, 1), Collections.emptyList());
		TrainDefinition train = TrainDefinition.create(TrainClass.create("test"), Arrays.asList(locomotive, coach),
				Velocity.fromKilometerPerHour(100), 0.5, EnumSet.noneOf(ATPSystem.class));

		Velocity v20 = Velocity.fromKilometerPerHour(20);
		// 20 km/h lies between the curve's two points, so the expected force comes from that
		// segment of the curve.
		assertEquals(125, ForceCalculator.calculateTractiveForce(train, v20).getNewton(), 1e-9);
		// 100 + 2 * 20 + 0.5 * 20 * 20; the coach adds nothing
		assertEquals(340, ForceCalculator.calculateResistance(train, v20).getNewton(), 1e-9);
		// 20 m locomotive plus 26 m coach gives 46 m.
		assertEquals(46.0, train.getLength().getMeter());
	}
}
