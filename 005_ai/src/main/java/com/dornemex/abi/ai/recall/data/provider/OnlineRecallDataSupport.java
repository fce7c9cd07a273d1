/*
 * Provides static helpers for the providers' online recall paths. They cap the candidate list
 * using the context's candidate limit and build KnowledgeData items with no knowledge id, each
 * carrying a fresh copy of its source tagged with the given type.
 */
package com.dornemex.abi.ai.recall.data.provider;

import com.dornemex.abi.ai.recall.data.KnowledgeDataBuilder;
import com.dornemex.abi.ai.recall.enums.KnowledgeSourceType;
import com.dornemex.abi.ai.recall.model.KnowledgeData;
import com.dornemex.abi.ai.recall.model.KnowledgeSource;
import com.dornemex.abi.ai.recall.model.RecallContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class OnlineRecallDataSupport {

    private OnlineRecallDataSupport() {
    }

    /**
     * A null limit gives the default. A positive limit is used as is. Zero or a negative limit
     * means unlimited, so for example 0 gives Integer.MAX_VALUE.
     */
    static int limit(RecallContext context, int defaultLimit) {
        Integer limit = context.getCandidateLimit();
        if (limit == null) {
            return defaultLimit;
        }
        return limit > 0 ? limit : Integer.MAX_VALUE;
    }

    /**
     * A null or non-positive limit, or a list already within it, returns the same list instance.
     * For example, 5 values with limit 3 give a new list of the first 3. Null or empty input gives
     * an immutable empty list.
     */
    static <T> List<T> applyLimit(List<T> values, RecallContext context) {
        if (values == null || values.isEmpty()) {
            return Collections.emptyList();
        }
        Integer limit = context.getCandidateLimit();
        if (limit == null || limit <= 0 || values.size() <= limit) {
            return values;
        }
        return new ArrayList<>(values.subList(0, limit));
    }

    /**
     * The knowledge id is left null because online recall items are not backed by a stored
     * knowledge entry.
     */
    static KnowledgeData build(String content, KnowledgeSource source, KnowledgeSourceType sourceType) {
        KnowledgeData data = KnowledgeDataBuilder.build(null, content);
        data.setSource(copySource(source, sourceType));
        data.setSourceType(sourceType);
        return data;
    }

    /**
     * Copies the eight location and content fields and then always overwrites the source type. A
     * null source yields a copy with only the type set.
     */
    static KnowledgeSource copySource(KnowledgeSource source, KnowledgeSourceType sourceType) {
        KnowledgeSource copy = new KnowledgeSource();
        if (source != null) {
            copy.setSourceId(source.getSourceId());
            copy.setSubjectId(source.getSubjectId());
            copy.setTableId(source.getTableId());
            copy.setSubTableName(source.getSubTableName());
            copy.setFieldId(source.getFieldId());
            copy.setFieldName(source.getFieldName());
            copy.setFieldType(source.getFieldType());
            copy.setRecalledContent(source.getRecalledContent());
        }
        copy.setSourceType(sourceType);
        return copy;
    }
}
