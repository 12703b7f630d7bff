/*
 * Gives access to the infrastructure service that holds the network's routes.
 */
package cymenia.infrastructure.service;

public interface IInfrastructureServiceUtility {
	InfrastructureService getInfrastructureService();
}
