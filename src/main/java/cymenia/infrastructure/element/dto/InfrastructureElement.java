package cymenia.infrastructure.element.dto;

import cymenia.infrastructure.dto.Station;

/**
 * A piece of the network. A plain element that is not a Track is a junction; each way through it
 * is a Link.
 */
public class InfrastructureElement {
	private final String name;
	private final Station station;

	/**
	 * Station is null on open line, as for L1 and L2 in the example. The name is what
	 * Link.toString shows.
	 */
	protected InfrastructureElement(String name, Station station) {
		this.name = name;
		this.station = station;
	}

	public static InfrastructureElement create(String name, Station station) {
		return new InfrastructureElement(name, station);
	}

	/**
	 * May be null for an element outside stations.
	 */
	public Station getStation() {
		return station;
	}

	@Override
	public String toString() {
		return name;
	}
}
