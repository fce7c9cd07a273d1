/*
 * Describes one fixed embedding model to the shared base class: a model-type key, a vector size of
 * 2560 and no batch support. Replies go to the base class's standard parser.
 */
package com.dornemex.abi.ai.vector.embedding.service.doubao;

import com.dornemex.abi.ai.vector.embedding.EmbeddingException;
import com.dornemex.abi.ai.vector.embedding.KDAIEmbeddingService;
import com.dornemex.abi.ai.vector.entity.EmbeddingVector;

import java.util.List;

/**
 * Doubao embedding service implementation
 */
public class DoubaoEmbeddingService extends KDAIEmbeddingService {

    public static final String MODEL_TYPE = "DOUBAO_EMBEDDING";
    public static final int DIMENSION = 2560;

    public DoubaoEmbeddingService(int dimension) {
        super();
    }


    @Override
    protected List<EmbeddingVector> parseResponse(String response) throws EmbeddingException {
        // Parses with the 2560 constant and a false flag.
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
        // Reports false, so this service declares itself single-request only.
        return false;
    }
}
