/*
 * Declares the source table request handlers: file encoding detection, table and field discovery,
 * preview and counting, model save and load, extraction start and a check for whether fetching has
 * completed, export, relations, formula checks and summaries. Each takes a string parameter map
 * and returns serialized response bytes, the same convention AnalysisTableService follows.
 */
package com.dornemex.abi.table.service;

import java.util.Map;

public interface ISourceTableService {

    byte[] guessFileEncoding(Map<String, String> params);

    byte[] getTableInfos(Map<String, String> params);

    byte[] getTableFields(Map<String, String> params);

    byte[] getPreviewData(Map<String, String> params);

    byte[] getDataCount(Map<String, String> params);

    byte[] saveSourceTableModel(Map<String, String> params);

    byte[] loadSourceTableModel(Map<String, String> params);

    byte[] getTableFieldSupplied(Map<String, String> params);

    byte[] isDataFetchCompleted(Map<String, String> params);

    byte[] startExtractData(Map<String, String> params);

    byte[] exportToFile(Map<String, String> params);

    byte[] getRelations(Map<String, String> params);

    byte[] checkCalcFieldFormula(Map<String, String> params);

    byte[] checkAllCalcFieldFormula(Map<String, String> params);

    byte[] listSourceTableSummary(Map<String, String> params);

    byte[] previewMaterializedData(Map<String, String> params);

}
