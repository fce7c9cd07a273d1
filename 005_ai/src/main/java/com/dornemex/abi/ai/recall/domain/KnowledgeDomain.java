/*
 * Keeps a subject's knowledge records in step with its AI-enabled settings, then vectorizes those
 * records in the background. syncSubject and syncTable check, in order, that the subject is
 * enabled, that the table is enabled (table path only) and that embedding is available, purging
 * records and vectors when a switch is off. They then create or delete Knowledge rows on the
 * calling thread and hand vectorization to a thread pool. Each pool task holds a global lock per
 * subject and table while it runs every record through an extractor. Cleanup deletes vectors
 * before rows, because vector ids are found by looking up the rows.
 */
package com.dornemex.abi.ai.recall.domain;

import com.dornemex.abi.ai.recall.dao.KnowledgeDao;
import com.dornemex.abi.ai.recall.dao.KnowledgeSourceDao;
import com.dornemex.abi.ai.recall.dao.KnowledgeSourceDao.FieldInfo;
import com.dornemex.abi.ai.recall.data.KnowledgeDataVectorizer;
import com.dornemex.abi.ai.recall.data.KnowledgeDataVectorizerFactory;
import com.dornemex.abi.ai.recall.enums.KnowledgeSourceType;
import com.dornemex.abi.ai.recall.enums.KnowledgeVectorStatus;
import com.dornemex.abi.ai.recall.model.ExtractData;
import com.dornemex.abi.ai.recall.model.Knowledge;
import com.dornemex.abi.ai.vector.embedding.EmbeddingFactory;
import com.dornemex.abi.ai.vector.vdb.VDBService;
import com.dornemex.abi.ai.vector.vdb.VDBServiceFactory;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.lock.ILock;
import com.dornemex.abi.common.lock.LockFactory;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.ThreadPoolManage;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 知识领域 - 用于管理知识同步流程
 */
public class KnowledgeDomain {

    /**
     * Milliseconds a background task waits in tryLock for the per-table lock (30000 = 30 s) before
     * it gives up and skips that table.
     */
    private static final long LOCK_TIMEOUT_MS = 30000;

    private final IDBExecutor dbExecutor;
    private final KnowledgeDao knowledgeDao;
    private final KnowledgeSourceDao knowledgeSourceDao;

    /**
     * The executor is shared by both DAOs and is passed on to the extractor factory, so all reads,
     * writes and extraction go through the same executor.
     */
    public KnowledgeDomain(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
        this.knowledgeDao = new KnowledgeDao(dbExecutor);
        this.knowledgeSourceDao = new KnowledgeSourceDao(dbExecutor);
    }

    /**
     * 同步知识（模型级）
     * 执行流程：
     * 1. 检查 subject 是否开启 AI
     * 2. 未开启则清理知识表和向量库数据
     * 3. 同步同步阶段（创建 Knowledge 记录），异步阶段（提交任务）
     *
     * @param subjectId 模型 ID
     */
    public void syncSubject(String subjectId) {
        try {
            boolean subjectEnabled = knowledgeSourceDao.isSubjectAIEnabled(subjectId);

            // The disabled check comes before the embedding check, so purging a disabled subject
            // still runs when no embedding model is available.
            if (!subjectEnabled) {
                cleanupDisabledSubjectKnowledge(subjectId);
                return;
            }

            // The records are neither created nor vectorized without embedding, so existing rows
            // and vectors stay as they are.
            if (!EmbeddingFactory.isEmbeddingAvailable()) {
                LogUtil.info("abi embedding is not available, skipping knowledge syncing: subjectId=" + subjectId);
                return;
            }

            // The rows must exist before the async phase starts, because the background tasks only
            // process rows that are already stored.
            syncSubjectKnowledge(subjectId);
            submitAsyncTask(subjectId);

        } catch (Exception e) {
            LogUtil.error("syncSubject sync phase error: subjectId=" + subjectId, e);
        }
    }

    /**
     * 同步知识（表级）
     * 执行流程：
     * 1. 检查 subject 是否开启 AI
     * 2. 检查 table 是否启用 AI
     * 3. 同步同步阶段（创建 Knowledge 记录），异步阶段（提交任务）
     *
     * @param subjectId 模型 ID
     * @param tableId 表配置 ID
     */
    public void syncTable(String subjectId, String tableId) {
        try {
            boolean subjectEnabled = knowledgeSourceDao.isSubjectAIEnabled(subjectId);

            if (!subjectEnabled) {
                cleanupDisabledSubjectKnowledge(subjectId);
                return;
            }

            // Reached only for an enabled subject; a disabled subject purges all of its tables
            // above, not just this one.
            boolean tableEnabled = knowledgeSourceDao.isTableAIEnabled(subjectId, tableId);

            if (!tableEnabled) {
                cleanupDisabledTableKnowledge(subjectId, tableId);
                return;
            }

            if (!EmbeddingFactory.isEmbeddingAvailable()) {
                LogUtil.info("abi embedding is not available, skipping knowledge syncing: subjectId=" + subjectId + ", tableId=" + tableId);
                return;
            }

            syncTableKnowledge(subjectId, tableId);
            submitAsyncTask(subjectId, tableId);

        } catch (Exception e) {
            LogUtil.error("syncTable sync phase error: subjectId=" + subjectId + ", tableId=" + tableId, e);
        }
    }

    // ==================== 模型级同步 ====================

    private void syncSubjectKnowledge(String subjectId) {
        // There is one GLOBAL_SYNONYM record per subject, keyed by the subject id itself.
        knowledgeDao.getOrCreate(KnowledgeSourceType.GLOBAL_SYNONYM, subjectId);

        // Creates records for enabled fields first and then deletes the stale ones; an empty list
        // means every existing field record of the subject is removed.
        List<FieldInfo> activeFieldInfos = knowledgeSourceDao.queryAIEnabledFields(subjectId);
        syncFieldKnowledge(activeFieldInfos);

        Set<String> activeFieldIds = activeFieldInfos.stream()
                .map(FieldInfo::getFieldId)
                .collect(Collectors.toSet());
        cleanupDisabledFieldKnowledge(subjectId, activeFieldIds);

        // TABLE records are reconciled for each enabled table id in turn.
        List<String> tableIds = knowledgeSourceDao.queryAllEnableTableIds(subjectId);
        for (String tableId : tableIds) {
            syncTableLevelKnowledge(subjectId, tableId);
        }
    }

    // ==================== 表级同步 ====================

    private void syncTableKnowledge(String subjectId, String tableId) {
        List<FieldInfo> activeFieldInfos = knowledgeSourceDao.queryAIEnabledFieldsByTable(subjectId, tableId);
        syncFieldKnowledge(activeFieldInfos);

        Set<String> activeFieldIds = activeFieldInfos.stream()
                .map(FieldInfo::getFieldId)
                .collect(Collectors.toSet());
        cleanupDisabledFieldKnowledge(subjectId, tableId, activeFieldIds);

        syncTableLevelKnowledge(subjectId, tableId);
    }

    /**
     * Reconciles TABLE records keyed by table config id. Example: active {c1, c2} and existing
     * [c1, c3] gives getOrCreate for c1 and c2 (only c2 is new), and c3 is deleted.
     */
    private void syncTableLevelKnowledge(String subjectId, String tableId) {
        List<String> activeTableConfigIds = knowledgeSourceDao.queryEnabledTableConfigIds(subjectId, tableId);
        Set<String> activeIdSet = new HashSet<>(activeTableConfigIds);

        // getOrCreate makes repeated syncs idempotent, so an existing record is reused and not
        // duplicated.
        for (String tableConfigId : activeTableConfigIds) {
            knowledgeDao.getOrCreate(KnowledgeSourceType.TABLE, tableConfigId);
        }

        // Existing ids are read after the creates, so ids just created are in the active set and
        // are never deleted here.
        List<String> existingTableSourceIds = knowledgeDao.listTableSourceIdsByTable(subjectId, tableId);
        for (String sourceId : existingTableSourceIds) {
            if (!activeIdSet.contains(sourceId)) {
                knowledgeDao.deleteBySource(KnowledgeSourceType.TABLE, sourceId);
            }
        }
    }

    // ==================== 通用字段级同步 ====================

    private void syncFieldKnowledge(List<FieldInfo> enabledFields) {
        for (FieldInfo field : enabledFields) {
            ensureFieldKnowledgeRecords(field);
        }
    }

    private void ensureFieldKnowledgeRecords(FieldInfo field) {
        knowledgeDao.getOrCreate(KnowledgeSourceType.FIELD, field.getFieldId());
        knowledgeDao.getOrCreate(KnowledgeSourceType.FIELD_SYNONYM, field.getFieldId());

        // Every enabled field gets FIELD and FIELD_SYNONYM records. The dimension-member pair
        // exists only while dimension vectorizing is on and is dropped once it is switched off.
        if (field.isDimVectorizeEnabled()) {
            knowledgeDao.getOrCreate(KnowledgeSourceType.DIM_MEMBER, field.getFieldId());
            knowledgeDao.getOrCreate(KnowledgeSourceType.DIM_MEMBER_SYNONYM, field.getFieldId());
        } else {
            knowledgeDao.deleteBySource(KnowledgeSourceType.DIM_MEMBER, field.getFieldId());
            knowledgeDao.deleteBySource(KnowledgeSourceType.DIM_MEMBER_SYNONYM, field.getFieldId());
        }
    }

    // ==================== 字段级失效清理 ====================

    private void cleanupDisabledFieldKnowledge(String subjectId, Set<String> activeFieldIds) {
        List<String> existingFieldSourceIds = knowledgeDao.listFieldSourceIdsBySubject(subjectId);
        deleteInactiveFieldRecords(existingFieldSourceIds, activeFieldIds);
    }

    private void cleanupDisabledFieldKnowledge(String subjectId, String tableId, Set<String> activeFieldIds) {
        List<String> existingFieldSourceIds = knowledgeDao.listFieldSourceIdsByTable(subjectId, tableId);
        deleteInactiveFieldRecords(existingFieldSourceIds, activeFieldIds);
    }

    private void deleteInactiveFieldRecords(List<String> existingFieldSourceIds, Set<String> activeFieldIds) {
        for (String sourceId : existingFieldSourceIds) {
            if (!activeFieldIds.contains(sourceId)) {
                // The vector service is fetched inside the try, so a failure to obtain it is
                // logged and the row deletions below still run.
                try {
                    deleteFieldVectors(VDBServiceFactory.getVdbService(), sourceId);
                } catch (Exception e) {
                    LogUtil.error("Failed to cleanup field vector store data: sourceId=" + sourceId, e);
                }
                // All four record types of the field are deleted, which matches the four types
                // whose vectors were removed just before.
                knowledgeDao.deleteBySource(KnowledgeSourceType.FIELD, sourceId);
                knowledgeDao.deleteBySource(KnowledgeSourceType.FIELD_SYNONYM, sourceId);
                knowledgeDao.deleteBySource(KnowledgeSourceType.DIM_MEMBER, sourceId);
                knowledgeDao.deleteBySource(KnowledgeSourceType.DIM_MEMBER_SYNONYM, sourceId);
            }
        }
    }

    private void deleteFieldVectors(VDBService vdbService, String sourceId) {
        for (KnowledgeSourceType type : new KnowledgeSourceType[]{
                KnowledgeSourceType.FIELD,
                KnowledgeSourceType.FIELD_SYNONYM,
                KnowledgeSourceType.DIM_MEMBER,
                KnowledgeSourceType.DIM_MEMBER_SYNONYM}) {
            // A missing record of a type (null) is skipped. Each per-id failure is logged so the
            // other types are still attempted.
            Knowledge k = knowledgeDao.findBySource(type, sourceId);
            if (k != null) {
                try {
                    vdbService.deleteByKnowledgeId(k.getId());
                } catch (Exception e) {
                    LogUtil.error("Failed to delete vectors for knowledgeId=" + k.getId(), e);
                }
            }
        }
    }

    // ==================== 清理 ====================

    private void cleanupDisabledSubjectKnowledge(String subjectId) {
        // Stage one removes vectors for every record of the subject. Each record has its own try,
        // so one failure does not stop the rest.
        try {
            VDBService vdbService = VDBServiceFactory.getVdbService();
            List<Knowledge> allKnowledge = knowledgeDao.listAllKnowledgeBySubject(subjectId);
            for (Knowledge k : allKnowledge) {
                try {
                    vdbService.deleteByKnowledgeId(k.getId());
                } catch (Exception e) {
                    LogUtil.error("Failed to delete vectors for knowledgeId=" + k.getId(), e);
                }
            }
        } catch (Exception e) {
            LogUtil.error("Failed to cleanup vector store data: subjectId=" + subjectId, e);
        }

        // The rows are deleted in a separate stage that runs even if the vector stage failed
        // entirely. It has to come after the vector stage, because the rows supply the knowledge
        // ids.
        try {
            knowledgeDao.deleteAllBySubject(subjectId);
        } catch (Exception e) {
            LogUtil.error("Failed to cleanup knowledge records: subjectId=" + subjectId, e);
        }
    }

    /**
     * Removes field and TABLE knowledge for one table in four independent stages: field vectors,
     * table vectors, field rows, then table rows. A failed stage is logged and the next one still
     * runs.
     */
    public void cleanupDisabledTableKnowledge(String subjectId, String tableId) {
        List<String> fieldSourceIds;
        List<String> tableSourceIds;
        // Both id lists are read up front. If either query fails, nothing is deleted, because the
        // later stages depend on these lists.
        try {
            fieldSourceIds = knowledgeDao.listFieldSourceIdsByTable(subjectId, tableId);
            tableSourceIds = knowledgeDao.listTableSourceIdsByTable(subjectId, tableId);
        } catch (Exception e) {
            LogUtil.error("Failed to query source ids for cleanup: subjectId=" + subjectId + ", tableId=" + tableId, e);
            return;
        }

        try {
            // Empty lists skip fetching the vector service altogether.
            if (!fieldSourceIds.isEmpty()) {
                VDBService vdbService = VDBServiceFactory.getVdbService();
                for (String sourceId : fieldSourceIds) {
                    deleteFieldVectors(vdbService, sourceId);
                }
            }
        } catch (Exception e) {
            LogUtil.error("Failed to cleanup field vector store data for table: subjectId=" + subjectId + ", tableId=" + tableId, e);
        }

        try {
            if (!tableSourceIds.isEmpty()) {
                VDBService vdbService = VDBServiceFactory.getVdbService();
                for (String sourceId : tableSourceIds) {
                    Knowledge k = knowledgeDao.findBySource(KnowledgeSourceType.TABLE, sourceId);
                    if (k != null) {
                        try {
                            vdbService.deleteByKnowledgeId(k.getId());
                        } catch (Exception e) {
                            LogUtil.error("Failed to delete TABLE vectors for knowledgeId=" + k.getId(), e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.error("Failed to cleanup TABLE vector store data for table: subjectId=" + subjectId + ", tableId=" + tableId, e);
        }

        // Row deletion comes after both vector stages, because those stages resolve knowledge ids
        // through findBySource on these same rows.
        try {
            for (String sourceId : fieldSourceIds) {
                knowledgeDao.deleteBySource(KnowledgeSourceType.FIELD, sourceId);
                knowledgeDao.deleteBySource(KnowledgeSourceType.FIELD_SYNONYM, sourceId);
                knowledgeDao.deleteBySource(KnowledgeSourceType.DIM_MEMBER, sourceId);
                knowledgeDao.deleteBySource(KnowledgeSourceType.DIM_MEMBER_SYNONYM, sourceId);
            }
        } catch (Exception e) {
            LogUtil.error("Failed to cleanup field knowledge records for table: subjectId=" + subjectId + ", tableId=" + tableId, e);
        }

        try {
            for (String sourceId : tableSourceIds) {
                knowledgeDao.deleteBySource(KnowledgeSourceType.TABLE, sourceId);
            }
        } catch (Exception e) {
            LogUtil.error("Failed to cleanup TABLE knowledge records for table: subjectId=" + subjectId + ", tableId=" + tableId, e);
        }
    }

    // ==================== 异步阶段 ====================

    private void submitAsyncTask(String subjectId) {
        // The caller's context is captured once, on the submitting thread, and every pool task
        // runs with it.
        UserContext userContext = UserContext.getCurrent();

        // The global synonym record is vectorized synchronously on the calling thread, outside any
        // table lock.
        Knowledge globalSynonym = knowledgeDao.findGlobalSynonymBySubject(subjectId);
        if (globalSynonym != null) {
            processSingleKnowledge(globalSynonym);
        }

        List<String> tableIds = knowledgeSourceDao.queryAllTableIds(subjectId);
        // Submits one pool task per table id returned by queryAllTableIds. The tasks run
        // independently and are serialized only against other work on the same table by the lock.
        for (String tableId : tableIds) {
            ThreadPoolManage.executeThreadWithContext(
                    ThreadPoolManage.ABIThreadPoolName.ABI_AI_VECTORIZE_TASK_HANDLER,
                    () -> {
                        processTableKnowledgeWithLock(subjectId, tableId);
                        return null;
                    },
                    userContext
            );
        }
    }

    public void submitAsyncTask(String subjectId, String tableId) {
        ThreadPoolManage.executeThreadWithContext(
                ThreadPoolManage.ABIThreadPoolName.ABI_AI_VECTORIZE_TASK_HANDLER,
                () -> {
                    processTableKnowledgeWithLock(subjectId, tableId);
                    return null;
                },
                UserContext.getCurrent()
        );
    }

    private void processTableKnowledgeWithLock(String subjectId, String tableId) {
        // The key scopes the lock to one subject and table; for example, subject "s1" and table
        // "t1" give "knowledge.sync.s1.t1".
        String lockKey = "knowledge.sync." + subjectId + "." + tableId;
        ILock lock = LockFactory.createGlobalLock(lockKey);

        boolean locked = false;
        try {
            // locked records whether the lock was acquired, so finally only unlocks a lock this
            // task actually holds.
            locked = lock.tryLock(LOCK_TIMEOUT_MS);
            if (!locked) {
                LogUtil.warn("Knowledge sync lock timeout, skipping: subjectId=" + subjectId + ", tableId=" + tableId);
                return;
            }

            processTableKnowledge(subjectId, tableId);

        } catch (InterruptedException e) {
            // Restores the interrupt flag that tryLock cleared, so code further up the pool thread
            // can still see it.
            Thread.currentThread().interrupt();
            LogUtil.warn("Knowledge sync lock interrupted: subjectId=" + subjectId + ", tableId=" + tableId);
        } catch (Exception e) {
            LogUtil.error("Knowledge sync failed: subjectId=" + subjectId + ", tableId=" + tableId, e);
        } finally {
            if (locked) {
                lock.unlock();
            }
        }
    }

    private void processTableKnowledge(String subjectId, String tableId) {
        // Records are processed one after another. processSingleKnowledge catches its own errors,
        // so one failed record does not stop the rest of the table.
        List<Knowledge> knowledgeList = knowledgeDao.listAllKnowledgeBySubject(subjectId, tableId);
        if (knowledgeList.isEmpty()) {
            return;
        }

        for (Knowledge knowledge : knowledgeList) {
            processSingleKnowledge(knowledge);
        }
    }

    private void processSingleKnowledge(Knowledge knowledge) {
        try {
            // The status moves from PROCESSING to DONE on success. Any exception from the status
            // update, the extractor lookup, extract or vectorize leaves the record at FAILED.
            knowledgeDao.updateStatus(knowledge.getId(), KnowledgeVectorStatus.PROCESSING);

            // The factory chooses an extractor for this knowledge record. extract must run before
            // vectorize, which consumes its output.
            KnowledgeDataVectorizer extractor = KnowledgeDataVectorizerFactory.getExtractor(knowledge, dbExecutor);
            ExtractData extractData = extractor.extract(knowledge);
            extractor.vectorize(knowledge, extractData);

            knowledgeDao.updateStatus(knowledge.getId(), KnowledgeVectorStatus.DONE);

        } catch (Exception e) {
            LogUtil.error("Async vectorization failed: knowledgeId=" + knowledge.getId(), e);
            // The failure is logged first, then the record is marked FAILED.
            knowledgeDao.updateStatusSilently(knowledge.getId(), KnowledgeVectorStatus.FAILED);
        }
    }

}
