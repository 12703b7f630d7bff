/*
 * Describes one vehicle by its length, mass, optional running resistance and tractive effort
 * segments; whether it can pull is derived from the segment list, not stored on its own.
 */
package cymenia.rollingstock.dto;

import java.util.List;

import cymenia.units.Length;

/**
 * A vehicle; it is tractive when it has tractive efforts.
 */
public class VehicleDefinition {
	private final Length length;
	private final double massInKilogram;
	private final ResistanceCoefficient resistanceCoefficient;
	private final List<TractiveEffort> tractiveEfforts;

	private VehicleDefinition(Length length, double massInKilogram, ResistanceCoefficient resistanceCoefficient,
			List<TractiveEffort> tractiveEfforts) {
		this.length = length;
		this.massInKilogram = massInKilogram;
		this.resistanceCoefficient = resistanceCoefficient;
		// The list is kept as passed, not copied, so changes the caller makes afterwards show
		// through getTractiveEfforts and hasTractive.
		this.tractiveEfforts = tractiveEfforts;
	}

	/**
	 * The resistance coefficient may be null; the tractive efforts are empty for a trailer.
	 */
	public static VehicleDefinition create(Length length, double massInKilogram,
			ResistanceCoefficient resistanceCoefficient, List<TractiveEffort> tractiveEfforts) {
		return new VehicleDefinition(length, massInKilogram, resistanceCoefficient, tractiveEfforts);
	}

	/**
	 * True when at least one segment exists; a null list would throw here, so a trailer needs an
	 * empty list.
	 */
	public boolean hasTractive() {
		return !tractiveEfforts.isEmpty();
	}

	public ResistanceCoefficient getResistanceCoefficient() {
		return resistanceCoefficient;
	}

	public List<TractiveEffort> getTractiveEfforts() {
		return tractiveEfforts;
	}

	public Length getLength() {
		return length;
	}

	public double getMassInKilogram() {
		return massInKilogram;
	}
}
