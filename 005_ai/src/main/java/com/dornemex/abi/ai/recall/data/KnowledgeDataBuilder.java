package com.dornemex.abi.ai.recall.data;

import com.dornemex.abi.ai.recall.enums.KnowledgeDataStatus;
import com.dornemex.abi.ai.recall.model.KnowledgeData;

import java.util.ArrayList;
import java.util.List;

/**
 * Builder for new {@link KnowledgeData} entries.
 * Unified builder for per-line embedding values and additional records.
 */
public final class KnowledgeDataBuilder {

    private KnowledgeDataBuilder() {
    }

    /**
     * Build a single KnowledgeData record.
     */
    public static KnowledgeData build(String knowledgeId, String content) {
        KnowledgeData data = new KnowledgeData();
        data.setKnowledgeId(knowledgeId);
        data.setContent(content);
        // Every record built here starts in NEW status. Only the knowledge id and content are set;
        // the standard word and source are left to the caller.
        data.setStatus(KnowledgeDataStatus.NEW);
        return data;
    }

    /**
     * Build a list of KnowledgeData records from a list of content strings.
     */
    public static List<KnowledgeData> buildList(String knowledgeId, List<String> contents) {
        List<KnowledgeData> list = new ArrayList<KnowledgeData>();
        // contents must not be null. A null element still yields a record with null content, and
        // the output keeps the input order.
        for (String c : contents) {
            list.add(build(knowledgeId, c));
        }
        return list;
    }
}
