/*
 * Describes a network stretch only by its end coordinates.
 */
package cymenia.infrastructure.path.dto;

import java.util.List;

import cymenia.units.Coordinate;

public interface IEdge {
	/**
	 * The stretch's ends.
	 */
	List<Coordinate> getCoordinates();
}
