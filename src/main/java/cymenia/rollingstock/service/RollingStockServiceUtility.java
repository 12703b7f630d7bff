/*
 * Provides one eagerly created, process-wide instance through getInstance; it holds no state and
 * adds nothing to the interface.
 */
package cymenia.rollingstock.service;

public class RollingStockServiceUtility implements IRollingStockServiceUtility {
	private static final RollingStockServiceUtility INSTANCE = new RollingStockServiceUtility();

	private RollingStockServiceUtility() {
	}

	public static RollingStockServiceUtility getInstance() {
		return INSTANCE;
	}
}
