/*
 * Describes one fixed embedding model to the shared base class: a model-type key, a vector size of
 * 1024 and batch support. Parsing of replies is handed to the base class's standard parser.
 */
package com.dornemex.abi.ai.vector.embedding.service.baidu;

import com.dornemex.abi.ai.vector.embedding.EmbeddingException;
import com.dornemex.abi.ai.vector.embedding.KDAIEmbeddingService;
import com.dornemex.abi.ai.vector.entity.EmbeddingVector;

import java.util.List;

/**
 * Baidu BGE-LARGE-ZH embedding service implementation
 * Supports batch processing
 */
public class BaiduBgeLargeZhEmbeddingService extends KDAIEmbeddingService {

    public static final String MODEL_TYPE = "BAIDU_EMBEDDING_BGE_LARGE_ZH";
    public static final int DIMENSION = 1024;

    public BaiduBgeLargeZhEmbeddingService(int dimension) {
        super();
    }

    @Override
    protected List<EmbeddingVector> parseResponse(String response) throws EmbeddingException {
        // Hands the raw response to the base parser, together with this model's key, the 1024
        // constant and a true flag whose effect the base class defines.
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
