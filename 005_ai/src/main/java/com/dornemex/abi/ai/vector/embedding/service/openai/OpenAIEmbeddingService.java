/*
 * Embedding service tied to one fixed model type and a 1536-wide vector; it reports both constants
 * through the overridden query methods, declares batch support, and hands raw response text to the
 * superclass's standard parser along with those same constants.
 */
package com.dornemex.abi.ai.vector.embedding.service.openai;

import com.dornemex.abi.ai.vector.embedding.EmbeddingException;
import com.dornemex.abi.ai.vector.embedding.KDAIEmbeddingService;
import com.dornemex.abi.ai.vector.entity.EmbeddingVector;

import java.util.List;

public class OpenAIEmbeddingService extends KDAIEmbeddingService {
    public static final String MODEL_TYPE = "AZURE_EMBEDDING_ADA_002";
    public static final int DIMENSION = 1536;

    public OpenAIEmbeddingService(int dimension) {
        super();
    }

    @Override
    protected List<EmbeddingVector> parseResponse(String response) throws EmbeddingException {
        // Parsing is delegated to the superclass's shared routine, keyed by this service's model
        // type and fixed dimension.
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
        return true;
    }
}
