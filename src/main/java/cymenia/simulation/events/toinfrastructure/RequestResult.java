package cymenia.simulation.events.toinfrastructure;

import cymenia.dispatching.conflict.Conflict;
import cymenia.units.Time;

/**
 * The outcome of processing a request at a time; a null conflict means granted.
 */
public class RequestResult {
	private final Time time;
	private final Conflict conflict;

	private RequestResult(Time time, Conflict conflict) {
		this.time = time;
		this.conflict = conflict;
	}

	/**
	 * The conflict is kept as given, so a null conflict is the only way a caller can tell a grant
	 * from a refusal.
	 */
	public static RequestResult create(Time time, Conflict conflict) {
		return new RequestResult(time, conflict);
	}

	public Conflict getConflict() {
		return conflict;
	}

	public Time getTime() {
		return time;
	}

	@Override
	public String toString() {
		return time + ": " + ((conflict == null) ? "granted" : conflict.toString());
	}
}
