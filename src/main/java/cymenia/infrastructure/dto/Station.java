/*
 * A named station; the name is all it holds and is what toString returns.
 */
package cymenia.infrastructure.dto;

public class Station {
	private final String name;

	private Station(String name) {
		this.name = name;
	}

	public static Station create(String name) {
		return new Station(name);
	}

	@Override
	public String toString() {
		return name;
	}
}
