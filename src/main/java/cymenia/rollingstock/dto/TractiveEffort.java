/*
 * Stores one straight segment of a tractive effort curve as two immutable velocity-force points;
 * VehicleDefinition keeps a list of these, and a non-empty list marks the vehicle as tractive.
 */
package cymenia.rollingstock.dto;

import cymenia.units.Force;
import cymenia.units.Velocity;

/**
 * One segment of a tractive effort curve, from (startV, startF) to (endV, endF).
 */
public class TractiveEffort {
	private final Velocity startV;
	private final Force startF;
	private final Velocity endV;
	private final Force endF;

	private TractiveEffort(Velocity startV, Force startF, Velocity endV, Force endF) {
		this.startV = startV;
		this.startF = startF;
		this.endV = endV;
		this.endF = endF;
	}

	public static TractiveEffort create(Velocity startV, Force startF, Velocity endV, Force endF) {
		return new TractiveEffort(startV, startF, endV, endF);
	}

	public Velocity getStartV() {
		return startV;
	}

	public Velocity getEndV() {
		return endV;
	}

	public Force getStartF() {
		return startF;
	}

	public Force getEndF() {
		return endF;
	}
}
