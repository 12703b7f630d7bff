/*
 * Carries one train's release of one infrastructure resource at a given time; as a plain scheduled
 * event, it can only be queued through raiseEventToInfrastructure, which delivers it to the
 * infrastructure simulator, and source names the releasing train.
 */
package cymenia.simulation.events.toinfrastructure;

import cymenia.simulation.events.ScheduledEvent;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

public class ReleaseResourceEvent extends ScheduledEvent {
	private final IInfrastructureResource resource;
	private final AbstractTrainSimulator source;

	private ReleaseResourceEvent(Time time, IInfrastructureResource resource, AbstractTrainSimulator source) {
		super(time);
		this.resource = resource;
		this.source = source;
	}

	public static ReleaseResourceEvent create(Time time, IInfrastructureResource resource, AbstractTrainSimulator source) {
		return new ReleaseResourceEvent(time, resource, source);
	}

	public AbstractTrainSimulator getSource() {
		return source;
	}

	public IInfrastructureResource getResource() {
		return resource;
	}

	/**
	 * Needs a non-null source with a train, since it prints the train's number.
	 */
	@Override
	public String toString() {
		return super.toString() + " " + source.getTrain().getNumber() + " releases " + resource;
	}
}
