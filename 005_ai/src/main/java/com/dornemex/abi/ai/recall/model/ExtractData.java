/*
 * Carries one batch of extracted knowledge entries together with the IDs of knowledge that was
 * deleted.
 */
package com.dornemex.abi.ai.recall.model;

import java.util.Collections;
import java.util.List;

/**
 * 知识数据推送结果
 */
public class ExtractData {
    /** 知识条目列表 */
    private final List<KnowledgeData> entries;

    /** 已删除的知识ID列表 */
    private final List<String> deletedIds;

    public ExtractData(List<KnowledgeData> entries,
    List<String> deletedIds) {
        // Null lists become empty lists, so neither getter returns null; non-null lists are stored
        // as given.
        this.entries = entries != null ? entries : Collections.emptyList();
        this.deletedIds = deletedIds != null ? deletedIds : Collections.emptyList();
    }

    public List<KnowledgeData> getEntries() {
        return entries;
    }

    public List<String> getDeletedIds() {
        return deletedIds;
    }
}
