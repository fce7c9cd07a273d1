/*
 * Declares the dashboard endpoints for loading and saving square and longer schemas, refreshing
 * data, metadata and filter values, relative periods, the testable time, preset cosmetics and
 * keep-alive, each mapping string parameters to response bytes.
 */
package com.dornemex.abi.service;

import java.util.Map;

public interface IDashboardService {
    byte[] squareLoadSchema(Map<String, String> params);

    byte[] squareSaveSchema(Map<String, String> params);

    byte[] longerLoadSchema(Map<String, String> params);

    byte[] longerSaveSchema(Map<String, String> params);

    byte[] refreshData(Map<String, String> params);

    byte[] getWidgetBoundMeta(Map<String, String> params);

    byte[] getFilterPreparedValue(Map<String, String> params);

    byte[] parseRelativePeriod(Map<String, String> params);

    byte[] changeTestableCurrentTimeForRelativePeriod(Map<String, String> params);

    byte[] loadPresetCosmetic(Map<String, String> params);

    byte[] runtimeKeepAlive(Map<String, String> params);
}
