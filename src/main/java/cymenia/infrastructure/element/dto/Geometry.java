/*
 * An immutable holder of a link's line speed and its start and end coordinates. Link builds the
 * reverse direction's geometry by swapping start and end, and LinkEdge interpolates between the
 * two points.
 */
package cymenia.infrastructure.element.dto;

import cymenia.units.Coordinate;
import cymenia.units.Velocity;

/**
 * Line speed and end points of a link.
 */
public class Geometry {
	private final Velocity maxVelocity;
	private final Coordinate start;
	private final Coordinate end;

	private Geometry(Velocity maxVelocity, Coordinate start, Coordinate end) {
		this.maxVelocity = maxVelocity;
		this.start = start;
		this.end = end;
	}

	public static Geometry create(Velocity maxVelocity, Coordinate start, Coordinate end) {
		return new Geometry(maxVelocity, start, end);
	}

	public Velocity getMaxVelocity() {
		return maxVelocity;
	}

	public Coordinate getStart() {
		return start;
	}

	public Coordinate getEnd() {
		return end;
	}
}
