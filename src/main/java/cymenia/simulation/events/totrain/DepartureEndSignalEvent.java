/*
 * Event telling one train simulator that it departs at an end signal. It carries the signal's
 * position and the route that follows, which may be null, and can only be built through the static
 * factory.
 */
package cymenia.simulation.events.totrain;

import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.signalling.dto.Route;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

public class DepartureEndSignalEvent extends AbstractEventToTrain {
	private final RelativePosition position;
	private final Route nextRoute;

	private DepartureEndSignalEvent(Time time, RelativePosition position, Route nextRoute, AbstractTrainSimulator train) {
		super(time, train);
		this.position = position;
		this.nextRoute = nextRoute;
	}

	public static DepartureEndSignalEvent create(Time time, RelativePosition position, Route nextRoute, AbstractTrainSimulator train) {
		return new DepartureEndSignalEvent(time, position, nextRoute, train);
	}

	/**
	 * May be null.
	 */
	public Route getNextRoute() {
		return nextRoute;
	}

	@Override
	public String toString() {
		// A null next route prints as "null" through string concatenation.
		return super.toString() + " at " + position + ", next " + nextRoute;
	}
}
