package com.dornemex.abi.ai.recall.data;

import com.dornemex.abi.ai.recall.enums.KnowledgeSourceType;
import com.dornemex.abi.ai.recall.model.Knowledge;
import com.dornemex.abi.ai.recall.model.KnowledgeData;
import com.dornemex.abi.ai.recall.model.RecallContext;

import java.util.Collections;
import java.util.List;

/**
 * Abstraction for retrieving embedding-ready items for a Knowledge instance.
 * Each KnowledgeSourceType maps to a dedicated implementation that knows
 * how to resolve the business source and convert it into raw embedding values.
 */
public interface KnowledgeDataProvider {

    /**
     * Source type handled by this implementation.
     */
    KnowledgeSourceType getSourceType();

    /**
     * Fetch all source-side embedding values for the specified knowledge.
     */
    List<KnowledgeData> getData(Knowledge knowledge);

    /**
     * Optional recall-time data loading that reuses the embedding data path.
     * Providers can override this when recall needs query-scoped dictionary data.
     */
    default List<KnowledgeData> getRecallData(RecallContext context) {
        // The default is an empty, immutable list. A provider without a recall-time source adds
        // nothing instead of failing, so callers must not add to it.
        return Collections.emptyList();
    }
}
