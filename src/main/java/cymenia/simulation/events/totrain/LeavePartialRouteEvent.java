/*
 * Event telling one train simulator that it leaves a partial route. The constructor wraps the
 * route in a PartialRouteResource, which equals any other wrapper of the same partial route, so it
 * matches resources held elsewhere.
 */
package cymenia.simulation.events.totrain;

import cymenia.infrastructure.signalling.dto.PartialRoute;
import cymenia.simulation.infrastructure.PartialRouteResource;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

public class LeavePartialRouteEvent extends AbstractEventToTrain {
	private final PartialRouteResource releasingResource;

	private LeavePartialRouteEvent(Time time, PartialRoute partialRoute, AbstractTrainSimulator train) {
		super(time, train);
		// Each event makes a new wrapper, and equality rests on the partial route rather than on
		// identity.
		this.releasingResource = PartialRouteResource.create(partialRoute);
	}

	public static LeavePartialRouteEvent create(Time time, PartialRoute partialRoute, AbstractTrainSimulator train) {
		return new LeavePartialRouteEvent(time, partialRoute, train);
	}

	public PartialRouteResource getReleasingResource() {
		return releasingResource;
	}
}
