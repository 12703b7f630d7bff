/*
 * Event handing a movement authority to one train simulator. The event time is not passed in; the
 * constructor reads it from the authority itself.
 */
package cymenia.simulation.events.totrain;

import cymenia.infrastructure.atp.dto.MovementAuthority;
import cymenia.simulation.train.AbstractTrainSimulator;

/**
 * Happens at the authority's last grant time.
 */
public class MovementAuthorityGrantedEvent extends AbstractEventToTrain {
	private final MovementAuthority movementAuthority;

	private MovementAuthorityGrantedEvent(MovementAuthority movementAuthority, AbstractTrainSimulator train) {
		// A null authority throws NullPointerException here, because its grant time is read before
		// the field is set.
		super(movementAuthority.getLastGrantTime(), train);
		this.movementAuthority = movementAuthority;
	}

	public static MovementAuthorityGrantedEvent create(MovementAuthority movementAuthority, AbstractTrainSimulator train) {
		return new MovementAuthorityGrantedEvent(movementAuthority, train);
	}

	public MovementAuthority getMovementAuthority() {
		return movementAuthority;
	}
}
