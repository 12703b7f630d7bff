/*
 * Holds one eagerly created, process-wide instance that owns a single InfrastructureService;
 * getInstance returns that instance, and getInfrastructureService returns the same service on
 * every call.
 */
package cymenia.infrastructure.service;

/**
 * The service layer of the infrastructure model: one in-memory service.
 */
public class InfrastructureServiceUtility implements IInfrastructureServiceUtility {
	private static final InfrastructureServiceUtility INSTANCE = new InfrastructureServiceUtility();
	private final InfrastructureService service = new InfrastructureService();

	private InfrastructureServiceUtility() {
	}

	public static InfrastructureServiceUtility getInstance() {
		return INSTANCE;
	}

	@Override
	public InfrastructureService getInfrastructureService() {
		return service;
	}
}
