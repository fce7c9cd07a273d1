/*
 * Describes one fixed embedding model to the shared base class: a model-type key, a vector size of
 * 2048 and no batch support. Replies go to the base class's standard parser.
 */
package com.dornemex.abi.ai.vector.embedding.service.doubao;

import com.dornemex.abi.ai.vector.embedding.EmbeddingException;
import com.dornemex.abi.ai.vector.embedding.KDAIEmbeddingService;
import com.dornemex.abi.ai.vector.entity.EmbeddingVector;

import java.util.List;

/**
 * Doubao large embedding service implementation
 */
public class DoubaoLargeEmbeddingService extends KDAIEmbeddingService {

    public static final String MODEL_TYPE = "DOUBAO_EMBEDDING_LARGE";
    public static final int DIMENSION = 2048;

    public DoubaoLargeEmbeddingService(int dimension) {
        super();
    }


    @Override
    protected List<EmbeddingVector> parseResponse(String response) throws EmbeddingException {
        // Passes the model key, the 2048 constant and a false flag to the base parser.
        return parseStandardResponse(response, MODEL_TYPE, DIMENSION, false);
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
        // Reports false, the same as the 2560-size service in this package.
        return false;
    }
}
