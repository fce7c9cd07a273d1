/*
 * Describes one fixed embedding model to the shared base class: a model-type key, a vector size of
 * 1024 and no batch support. Replies go to the base class's standard parser.
 */
package com.dornemex.abi.ai.vector.embedding.service.baidu;

import com.dornemex.abi.ai.vector.embedding.EmbeddingException;
import com.dornemex.abi.ai.vector.embedding.KDAIEmbeddingService;
import com.dornemex.abi.ai.vector.entity.EmbeddingVector;

import java.util.List;

/**
 * Baidu TAO-8K embedding service implementation
 * Processes a single text per request
 */
public class BaiduTao8KEmbeddingService extends KDAIEmbeddingService {

    public static final String MODEL_TYPE = "BAIDU_EMBEDDING_TAO_8K";
    public static final int DIMENSION = 1024;

    public BaiduTao8KEmbeddingService(int dimension) {
        super();
    }

    @Override
    protected List<EmbeddingVector> parseResponse(String response) throws EmbeddingException {
        // Passes the model key, the 1024 constant and a true flag to the base parser.
        return parseStandardResponse(response, MODEL_TYPE, DIMENSION, true);
    }

    @Override
    public String getModelType() {
        return MODEL_TYPE;
    }

    @Override
    public int dimension() {
        return DIMENSION;
    }

    @Override
    public boolean supportBatch() {
        // Reports false. Apart from the model-type key, this is the only difference from the
        // 1024-size BGE service in the same package.
        return false;
    }
}
