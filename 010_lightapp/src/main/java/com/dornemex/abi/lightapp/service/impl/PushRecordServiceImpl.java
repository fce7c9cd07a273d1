/*
 * Records analyses saved by scheduled pushes and removes them again. saveByAnalysisId stores the
 * analysis id with the current user's unionId. deletePushRecord removes the record and then
 * deletes the analysis through AnalysisService, in one transaction. AnalysisService is built
 * lazily on first use.
 */
package com.dornemex.abi.lightapp.service.impl;

import com.dornemex.abi.lightapp.context.ContextManager;
import com.dornemex.abi.lightapp.context.TXManageHelper;
import com.dornemex.abi.lightapp.model.push.PushRecordDO;
import com.dornemex.abi.lightapp.repository.PushRecordRepository;
import com.dornemex.abi.lightapp.service.AnalysisService;
import com.dornemex.abi.lightapp.service.PushRecordService;

/**
 * 定时推送的分析记录：推送保存分析时记录，删除推送时连同分析及其分享一起删除
 */
public class PushRecordServiceImpl implements PushRecordService {

    private PushRecordRepository pushRecordRepository;

    private AnalysisService analysisService;

    private PushRecordRepository getPushRecordRepository() {
        if (pushRecordRepository == null) {
            pushRecordRepository = new PushRecordRepository();
        }
        return pushRecordRepository;
    }

    private AnalysisService getAnalysisService() {
        if (analysisService == null) {
            analysisService = new AnalysisServiceImpl();
        }
        return analysisService;
    }

    @Override
    public void deletePushRecord(long analysisId) {
        try {
            TXManageHelper.beginRequired();
            // The record is removed before the analysis. A failure in either step marks the whole
            // transaction for rollback and is rethrown unchecked.
            getPushRecordRepository().deleteByAnalysisId(analysisId);
            getAnalysisService().delete(analysisId, false);
        } catch (Exception e) {
            TXManageHelper.markRollback();
            throw new RuntimeException(e);
        } finally {
            TXManageHelper.end();
        }
    }

    @Override
    public void saveByAnalysisId(long analysisId) {
        // Builds a new record on every call, without looking for an existing one for the same
        // analysis.
        PushRecordDO pushRecordDO = new PushRecordDO();
        pushRecordDO.setAnalysisId(analysisId);
        pushRecordDO.setUnionId(ContextManager.get().getUserContext().getUnionId());
        getPushRecordRepository().saveOrUpdate(pushRecordDO);
    }
}
