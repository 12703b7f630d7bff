package cymenia.simulation.disturbances;

import java.util.Set;

import cymenia.infrastructure.dto.Station;
import cymenia.rollingstock.dto.TrainClass;

/**
 * A disturbance of one type for the trips of a group of train classes, at one station or, when
 * the station is null, at every station.
 */
public class DisturbanceDefinition {
	private final DisturbanceType type;
	private final DistributionDefinition distributionDef;
	/**
	 * Matched with Set.contains against the trip's TrainClass, which compares by identity, so it
	 * must hold the same instances.
	 */
	private final Set<TrainClass> trainClassGroup;
	/**
	 * Compared with equals against the drawn element's station; null matches every station.
	 */
	private final Station startStation;

	public DisturbanceDefinition(DisturbanceType type, DistributionDefinition distributionDef,
			Set<TrainClass> trainClassGroup, Station startStation) {
		this.type = type;
		this.distributionDef = distributionDef;
		this.trainClassGroup = trainClassGroup;
		this.startStation = startStation;
	}

	public DisturbanceType getType() {
		return type;
	}

	public DistributionDefinition getDistributionDef() {
		return distributionDef;
	}

	public Set<TrainClass> getTrainClassGroup() {
		return trainClassGroup;
	}

	public Station getStartStation() {
		return startStation;
	}

	@Override
	public String toString() {
		return type + " " + trainClassGroup + " at " + ((startStation == null) ? "every station" : startStation) + ": " + distributionDef;
	}
}
