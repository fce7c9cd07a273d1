/*
 * Declares the two metadata endpoints that AbstractABIDashboardService implements.
 */
package com.dornemex.abi.service;

import java.util.Map;

public interface IABIDashboardService {
    byte[] getWidgetBoundMeta(Map<String, String> params);

    byte[] getFilterPreparedValue(Map<String, String> params);
}
