package cymenia.rollingstock.service;

/**
 * The service layer of the rolling stock model.
 */
public interface IRollingStockServiceUtility {
}
