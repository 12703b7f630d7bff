/*
 * An element marked as a track; it adds only a factory over the protected constructor.
 */
package cymenia.infrastructure.element.dto;

import cymenia.infrastructure.dto.Station;

public class Track extends InfrastructureElement {

	private Track(String name, Station station) {
		super(name, station);
	}

	public static Track create(String name, Station station) {
		return new Track(name, station);
	}
}
