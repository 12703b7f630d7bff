/*
 * Describes a train's make-up and capabilities, and derives its totals from the ordered vehicle
 * list on each call: length and mass are summed afresh, not cached, so they follow any change to
 * the list that was passed in. generateVehicleDefinitions hands out a copy of that list, while
 * isSupport tests membership in the ATP system set.
 */
package cymenia.rollingstock.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import cymenia.atp.ATPSystem;
import cymenia.units.Length;
import cymenia.units.Velocity;

/**
 * A train's make-up: its vehicles in order, its class, maximum velocity, braking deceleration
 * and the train protection systems it supports.
 */
public class TrainDefinition {
	private final TrainClass trainClass;
	private final List<VehicleDefinition> vehicleDefinitions;
	private final Velocity maxVelocity;
	private final double deceleration;
	private final Set<ATPSystem> atpSystems;

	private TrainDefinition(TrainClass trainClass, List<VehicleDefinition> vehicleDefinitions, Velocity maxVelocity,
			double deceleration, Set<ATPSystem> atpSystems) {
		this.trainClass = trainClass;
		this.vehicleDefinitions = vehicleDefinitions;
		this.maxVelocity = maxVelocity;
		this.deceleration = deceleration;
		this.atpSystems = atpSystems;
	}

	/**
	 * @param deceleration braking deceleration in m/s², positive
	 */
	public static TrainDefinition create(TrainClass trainClass, List<VehicleDefinition> vehicleDefinitions,
			Velocity maxVelocity, double deceleration, Set<ATPSystem> atpSystems) {
		return new TrainDefinition(trainClass, vehicleDefinitions, maxVelocity, deceleration, atpSystems);
	}

	/**
	 * The sum of the vehicles' lengths.
	 */
	public Length getLength() {
		// Sums raw meters and converts once at the end; an empty list gives zero, and vehicles of
		// 25 m and 20 m give 45 m.
		double meter = 0;
		for (VehicleDefinition vehicle : vehicleDefinitions) {
			meter += vehicle.getLength().getMeter();
		}
		return Length.fromMeter(meter);
	}

	/**
	 * The sum of the vehicles' masses.
	 */
	public double getMassInKilogram() {
		double kilogram = 0;
		for (VehicleDefinition vehicle : vehicleDefinitions) {
			kilogram += vehicle.getMassInKilogram();
		}
		return kilogram;
	}

	public double getDeceleration() {
		return deceleration;
	}

	public Velocity getMaxVelocity() {
		return maxVelocity;
	}

	/**
	 * Returns a new ArrayList on each call, so callers may reorder or change it without touching
	 * this definition's list; the vehicle objects themselves are shared.
	 */
	public List<VehicleDefinition> generateVehicleDefinitions() {
		return new ArrayList<>(vehicleDefinitions);
	}

	public TrainClass getTrainClass() {
		return trainClass;
	}

	public boolean isSupport(ATPSystem system) {
		return atpSystems.contains(system);
	}
}
