/*
 * Deletes or saves push records, each call keyed by one analysis id.
 */
package com.dornemex.abi.lightapp.service;

public interface PushRecordService {
    void deletePushRecord(long analysisId);

    void saveByAnalysisId(long analysisId);
}
