package cymenia.timetable.service;

/**
 * The service layer of the timetable model: one in-memory service.
 */
public class TimetableServiceUtility implements ITimetableServiceUtility {
	/**
	 * Built eagerly during class initialisation, which the JVM runs once, so every caller shares
	 * one service.
	 */
	private static final TimetableServiceUtility INSTANCE = new TimetableServiceUtility();
	private final TimetableService service = new TimetableService();

	private TimetableServiceUtility() {
	}

	public static TimetableServiceUtility getInstance() {
		return INSTANCE;
	}

	@Override
	public TimetableService getTimetableService() {
		return service;
	}
}
