/*
 * Implements the AI configuration sync strategy. Subject sync and table sync run the same three
 * steps in order: invalidate cached source table models, create default configs for the subject's
 * unconfigured tables, then sync knowledge, so the knowledge step reads fresh models and the
 * configs just created. The class also removes knowledge for a disabled table and builds a data
 * profile. The database executor is resolved from the registered ICustomDBStrategy on every call,
 * not stored.
 */
package com.dornemex.abi.ai.recall;

import com.dornemex.abi.ai.config.IAiConfigSyncStrategy;
import com.dornemex.abi.ai.dataprofile.domain.DataProfileDomain;
import com.dornemex.abi.ai.recall.data.semantic.CachingSourceTableModelReader;
import com.dornemex.abi.ai.recall.domain.KnowledgeDomain;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.strategy.ICustomDBStrategy;
import com.dornemex.abi.util.LogUtil;

import java.util.Collections;
import java.util.Map;

/**
 * IAiConfigSyncStrategy 接口实现
 */
public class AiConfigSyncStrategyImpl implements IAiConfigSyncStrategy {

    /**
     * 同步主体
     * 协调编排：清除缓存 → 默认配置 → 知识同步
     */
    public void syncSubject(String subjectId) {
        LogUtil.info("ABI-AI-SYNC syncSubject start, subjectId=" + subjectId);
        try {
            // 1. 清除缓存
            CachingSourceTableModelReader.invalidateSubject(subjectId);

            // This is null when no ICustomDBStrategy is registered; see getDBExecutor.
            final IDBExecutor dbExecutor = getDBExecutor();

            // 2. 默认配置生成
            AiConfigSupplier supplier = new AiConfigSupplier(dbExecutor);
            // supply logs its own failures and returns normally, so knowledge sync still runs
            // after a failed config step.
            supplier.supply(subjectId);

            // 3. 知识同步
            KnowledgeDomain knowledgeDomain = new KnowledgeDomain(dbExecutor);
            knowledgeDomain.syncSubject(subjectId);
            LogUtil.info("ABI-AI-SYNC syncSubject completed, subjectId=" + subjectId);
        } catch (Exception e) {
            // Sync failures are logged with their message only and are not rethrown to the caller.
            LogUtil.warn("ABI-AI-SYNC syncSubject failed, subjectId=" + subjectId + ", error=" + e.getMessage());
        }
    }

    @Override
    public void syncTable(String subjectId, String tableId) {
        LogUtil.info("ABI-AI-SYNC syncTable start, subjectId=" + subjectId + ", tableId=" + tableId);
        try {
            // 1. 清除缓存
            CachingSourceTableModelReader.invalidateTable(subjectId, tableId);

            final IDBExecutor dbExecutor = getDBExecutor();

            // 2. 默认配置生成
            AiConfigSupplier supplier = new AiConfigSupplier(dbExecutor);
            // Even for a single table, supply fills in every unconfigured table of the subject,
            // not only tableId.
            supplier.supply(subjectId);

            // 3. 知识同步
            KnowledgeDomain knowledgeDomain = new KnowledgeDomain(dbExecutor);
            knowledgeDomain.syncTable(subjectId, tableId);
            LogUtil.info("ABI-AI-SYNC syncTable completed, subjectId=" + subjectId + ", tableId=" + tableId);
        } catch (Exception e) {
            LogUtil.warn("ABI-AI-SYNC syncTable failed, subjectId=" + subjectId + ", tableId=" + tableId + ", error=" + e.getMessage());
        }
    }

    public void deleteVectorData(String subjectId, String tableId) {
        LogUtil.info("ABI-AI-SYNC deleteVectorData start, subjectId=" + subjectId + ", tableId=" + tableId);
        try {
            final IDBExecutor dbExecutor = getDBExecutor();
            KnowledgeDomain knowledgeDomain = new KnowledgeDomain(dbExecutor);
            knowledgeDomain.cleanupDisabledTableKnowledge(subjectId, tableId);
        } catch (Exception e) {
            LogUtil.error("ABI-AI-SYNC deleteVectorData failed, subjectId=" + subjectId + ", tableId=" + tableId + ", error=" + e.getMessage());
            // Unlike the sync methods, a deletion failure is rethrown wrapped in a
            // RuntimeException, so the caller learns the knowledge was not removed.
            throw new RuntimeException(e);
        }
    }

    public Map<String, Object> buildDataProfile(IDBExecutor dbExecutor, UserContext userContext, String subjectId) {
        try {
            DataProfileDomain domain = new DataProfileDomain(dbExecutor, userContext);
            return domain.buildDataProfileAsync(subjectId);
        } catch (Exception e) {
            // Failures come back as a one-entry map under the key "error" holding the exception
            // message, instead of being thrown.
            return Collections.singletonMap("error", e.getMessage());
        }
    }

    private IDBExecutor getDBExecutor() {
        ICustomDBStrategy dbStrategy = CustomStrategyRegistrar.getStrategy(ICustomDBStrategy.class);
        if (dbStrategy == null) {
            LogUtil.info("ABI-AI-SYNC getDBExecutor: ICustomDBStrategy not registered");
            return null;
        }
        // The executor comes from the transaction-and-executor pair supplied by the registered
        // strategy each time this is called.
        return dbStrategy.getTXAndDBExecutor().getDBExecutor();
    }
}
