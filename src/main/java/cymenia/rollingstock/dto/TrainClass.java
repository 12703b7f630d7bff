package cymenia.rollingstock.dto;

/**
 * A named class of trains, e.g. regional or freight.
 */
public class TrainClass {
	/**
	 * Only a display name. equals and hashCode are not overridden, so Set lookups need the same
	 * instance.
	 */
	private final String name;

	private TrainClass(String name) {
		this.name = name;
	}

	public static TrainClass create(String name) {
		return new TrainClass(name);
	}

	@Override
	public String toString() {
		return name;
	}
}
