/*
 * Turns a list of recall query types into the distinct knowledge source types they need, ordered
 * by KnowledgeSourceType.getEmbeddingOrder() rather than by input order.
 * KnowledgeDataProviderFactory.getProviders uses the result to create one provider per source
 * type.
 */
package com.dornemex.abi.ai.recall.data;

import com.dornemex.abi.ai.recall.enums.KnowledgeSourceType;
import com.dornemex.abi.ai.recall.enums.RecallQueryType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Resolves query types into knowledge source types in embedding priority order.
 */
public final class KnowledgeSourceTypeResolver {

    private KnowledgeSourceTypeResolver() {
    }

    public static List<KnowledgeSourceType> resolve(List<RecallQueryType> queryTypes) {
        if (queryTypes == null || queryTypes.isEmpty()) {
            return Collections.emptyList();
        }
        // EnumSet drops duplicates, so two query types that share a source type yield it only
        // once. Null entries in the input list are skipped.
        Set<KnowledgeSourceType> selected = EnumSet.noneOf(KnowledgeSourceType.class);
        for (RecallQueryType queryType : queryTypes) {
            if (queryType != null) {
                selected.addAll(queryType.getSourceTypes());
            }
        }
        List<KnowledgeSourceType> result = new ArrayList<KnowledgeSourceType>();
        for (KnowledgeSourceType sourceType : KnowledgeSourceType.getEmbeddingOrder()) {
            if (selected.contains(sourceType)) {
                result.add(sourceType);
            }
        }
        return Collections.unmodifiableList(result);
    }
}
