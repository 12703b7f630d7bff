package cymenia.rollingstock.dto;

/**
 * One train of one run. Status: 0 not started, 1 running, 3 terminated.
 */
public class SimpleTrain {
	private final String number;
	private final TrainDefinition definition;
	/**
	 * Defaults to 0, not started; setStatus takes any int without checking it against 0, 1 and 3.
	 */
	private int status;
	/**
	 * Independent of status: pend and wakeUp change only this flag, and toString shows it.
	 */
	private boolean pending;

	private SimpleTrain(String number, TrainDefinition definition) {
		this.number = number;
		this.definition = definition;
	}

	public static SimpleTrain create(String number, TrainDefinition definition) {
		return new SimpleTrain(number, definition);
	}

	public String getNumber() {
		return number;
	}

	public TrainDefinition getDefinition() {
		return definition;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Marks the train as waiting for a request; the status stays.
	 */
	public void pend() {
		pending = true;
	}

	public void wakeUp() {
		pending = false;
	}

	@Override
	public String toString() {
		return number + (pending ? " (pending)" : "");
	}
}
