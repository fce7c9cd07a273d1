package com.dornemex.abi.ai.recall.data;

import com.dornemex.abi.ai.recall.model.ExtractData;
import com.dornemex.abi.ai.recall.model.Knowledge;

/**
 * Strategy contract for turning raw {@link Knowledge} definitions into
 * persisted {@code KnowledgeData} entries and delegating embedding generation.
 */
public interface KnowledgeDataVectorizer {

    /**
     * Extracts data from a knowledge object and returns the raw data without modifying entity state.
     *
     * @param knowledge The knowledge object to extract data from
     * @return ExtractData containing all extracted knowledge data items
     */
    ExtractData extract(Knowledge knowledge) throws Exception;


    /**
     * Second phase after extract. It gets the ExtractData that extract returned for the same
     * knowledge and does the embedding work the contract hands off.
     */
    void vectorize(Knowledge knowledge, ExtractData extractData) throws Exception;
}
