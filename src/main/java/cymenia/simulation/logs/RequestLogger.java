package cymenia.simulation.logs;

import java.util.LinkedHashMap;
import java.util.Map;

import cymenia.simulation.events.toinfrastructure.RequestResourceEvent;
import cymenia.units.Time;

/**
 * The granted requests of a run, in grant order.
 */
public class RequestLogger {
	private final Map<RequestResourceEvent, Time> grantTimes = new LinkedHashMap<>();

	public RequestLogger() {
	}

	public void log(Time grantTime, RequestResourceEvent request) {
		// Logging the same request again replaces its time but keeps its first place in the
		// iteration order.
		grantTimes.put(request, grantTime);
	}

	/**
	 * Each granted request with its grant time; the waiting time is that less the request's
	 * schedule time.
	 */
	public Map<RequestResourceEvent, Time> getGrantTimes() {
		// This is the live map, not a copy, so a caller's changes reach the logger.
		return grantTimes;
	}
}
