/*
 * Keeps database-backed knowledge rows in step with the provider's current content and embeds only
 * rows that are new. extract reads the provider content as an ordered set without duplicates and
 * matches it to stored rows by content text. Unseen text gets a NEW row with a generated ID. It
 * saves the merged list, prunes stored rows against the current content, and returns the merged
 * entries plus the IDs of rows whose text vanished. vectorize takes that result: it deletes the
 * vanished vectors first, embeds the NEW entries, and marks them VECTORIZED only after the vector
 * store call returns.
 */
package com.dornemex.abi.ai.recall.data.vectorizer;

import com.dornemex.abi.ai.recall.data.KnowledgeDataProvider;
import com.dornemex.abi.ai.recall.data.KnowledgeDataProviderFactory;
import com.dornemex.abi.ai.recall.enums.KnowledgeDataStatus;
import com.dornemex.abi.ai.recall.model.ExtractData;
import com.dornemex.abi.ai.recall.model.Knowledge;
import com.dornemex.abi.ai.recall.model.KnowledgeData;
import com.dornemex.abi.ai.vector.entity.Chunk;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.util.LogUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 基于数据库的知识向量化器：增量处理知识数据，抽取、向量化并持久化到数据库。
 * <p>
 * 适用于数据存储在数据库中的知识源。
 * </p>
 */
public class DBKnowledgeDataVectorizer extends AbstractKnowledgeDataVectorizer {

    public DBKnowledgeDataVectorizer(IDBExecutor dbExecutor) {
        super(dbExecutor);
    }

    @Override
    public ExtractData extract(Knowledge knowledge) throws Exception {
        LogUtil.info("ABI-AI-VECTORIZER extract start, knowledgeId=" + knowledge.getId()
                + ", sourceType=" + knowledge.getSourceType());
        Set<String> contents = resolveContents(knowledge);
        LogUtil.info("ABI-AI-VECTORIZER extract contents resolved, knowledgeId=" + knowledge.getId()
                + ", sourceType=" + knowledge.getSourceType()
                + ", count=" + contents.size());

        // Stored rows are loaded before anything is written, so both the deleted IDs and the merge
        // compare against the state from before this run.
        List<KnowledgeData> existing = knowledgeDao.listKnowledgeDataByKnowledge(knowledge.getId());
        LogUtil.info("ABI-AI-VECTORIZER extract existing records loaded, knowledgeId=" + knowledge.getId()
                + ", existingCount=" + existing.size());
        // The deleted IDs come from the existing rows whose content is absent from the current
        // set. The merged list still holds those rows, so this list is the only record of which
        // vectors must go.
        List<String> deletedIds = resolveDeletedIds(existing, contents);
        List<KnowledgeData> entries = mergeEntries(existing, contents, knowledge.getId());
        LogUtil.info("ABI-AI-VECTORIZER extract merge done, knowledgeId=" + knowledge.getId()
                + ", totalEntries=" + entries.size()
                + ", toDelete=" + deletedIds.size());

        knowledgeDao.batchInsertKnowledgeData(knowledge.getId(), entries);
        // The insert runs before this call and receives the current content list, so stored rows
        // are pruned against the same content set used for the merge.
        knowledgeDao.deleteOutdatedKnowledgeData(knowledge.getId(), new ArrayList<>(contents));
        LogUtil.info("ABI-AI-VECTORIZER extract completed, knowledgeId=" + knowledge.getId());

        return new ExtractData(entries, deletedIds);
    }

    @Override
    public void vectorize(Knowledge knowledge, ExtractData extractData) throws Exception {
        LogUtil.info("ABI-AI-VECTORIZER vectorize start, knowledgeId=" + knowledge.getId());
        deleteExpiredVectors(extractData);
        LogUtil.info("ABI-AI-VECTORIZER vectorize expired vectors deleted, deletedCount="
                + extractData.getDeletedIds().size());

        // 过滤出待向量化的新条目
        List<KnowledgeData> newEntries = new ArrayList<>();
        List<Chunk> newChunks = new ArrayList<>();
        List<String> newTexts = new ArrayList<>();
        for (KnowledgeData entry : extractData.getEntries()) {
            // Only NEW entries are embedded. Entries already VECTORIZED are skipped, so a rerun
            // embeds just the content added since the last run.
            if (entry.getStatus() != KnowledgeDataStatus.NEW) {
                continue;
            }
            Chunk chunk = buildChunk(knowledge, entry.getId(), entry.getContent());
            newEntries.add(entry);
            newChunks.add(chunk);
            newTexts.add(entry.getContent());
        }

        // With nothing new, the method returns before embedding and before any status update.
        // Expired vectors have already been deleted above.
        if (newTexts.isEmpty()) {
            LogUtil.info("ABI-AI-VECTORIZER vectorize skipped, no new entries to vectorize, knowledgeId="
                    + knowledge.getId());
            return;
        }
        LogUtil.info("ABI-AI-VECTORIZER vectorize embedding " + newTexts.size()
                + " new entries, knowledgeId=" + knowledge.getId());

        embedAndStore(newChunks, newTexts);

        // 批量更新状态
        List<String> vectorizedIds = new ArrayList<>(newEntries.size());
        for (KnowledgeData entry : newEntries) {
            vectorizedIds.add(entry.getId());
        }
        // Statuses change only after embedAndStore returns. If it throws, the entries stay NEW and
        // the next run embeds them again.
        knowledgeDao.batchUpdateKnowledgeDataStatus(vectorizedIds, KnowledgeDataStatus.VECTORIZED);
        LogUtil.info("ABI-AI-VECTORIZER vectorize completed, knowledgeId=" + knowledge.getId()
                + ", vectorizedCount=" + vectorizedIds.size());
    }

    /**
     * Existing rows come first in their stored order, then new content in provider order. For
     * example, with existing "a" and "b" and latest {"b", "c"}, the result is [a, b, c(NEW)], and
     * resolveDeletedIds reports a's ID.
     */
    private List<KnowledgeData> mergeEntries(List<KnowledgeData> existing, Set<String> latestContents, String knowledgeId) {
        Map<String, KnowledgeData> entryMap = buildEntryMap(existing);
        for (String content : latestContents) {
            if (!entryMap.containsKey(content)) {
                KnowledgeData newData = new KnowledgeData();
                newData.setId(knowledgeDao.genUUID());
                newData.setKnowledgeId(knowledgeId);
                newData.setContent(content);
                newData.setStatus(KnowledgeDataStatus.NEW);
                entryMap.put(content, newData);
            }
        }
        return new ArrayList<>(entryMap.values());
    }

    private List<String> resolveDeletedIds(List<KnowledgeData> existing, Set<String> latestSet) {
        List<String> deletedIds = new ArrayList<>();
        for (KnowledgeData data : existing) {
            // Rows without an ID have no vector to remove, so they are left out of the deletion
            // list.
            if (!latestSet.contains(data.getContent()) && data.getId() != null && !data.getId().isEmpty()) {
                deletedIds.add(data.getId());
            }
        }
        return deletedIds;
    }

    private Map<String, KnowledgeData> buildEntryMap(List<KnowledgeData> existing) {
        Map<String, KnowledgeData> map = new LinkedHashMap<>();
        for (KnowledgeData data : existing) {
            // For duplicate content, putIfAbsent keeps the first stored row. Later duplicates are
            // left out of the merged list but are not added to the deleted IDs.
            map.putIfAbsent(data.getContent(), data);
        }
        return map;
    }

    private Set<String> resolveContents(Knowledge knowledge) {
        KnowledgeDataProvider provider = KnowledgeDataProviderFactory.getProvider(knowledge.getSourceType(), dbExecutor);
        List<KnowledgeData> dataList = provider.getData(knowledge);
        // A LinkedHashSet drops repeated provider content while keeping the provider's order, so
        // the merge appends new rows in that order.
        Set<String> contents = new LinkedHashSet<>();
        for (KnowledgeData data : dataList) {
            contents.add(data.getContent());
        }
        return contents;
    }

}
