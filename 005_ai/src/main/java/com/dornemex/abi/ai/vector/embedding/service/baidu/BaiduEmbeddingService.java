/*
 * Describes one fixed embedding model to the shared base class: a model-type key, a vector size of
 * 384 and batch support. Replies go to the base class's standard parser.
 */
package com.dornemex.abi.ai.vector.embedding.service.baidu;

import com.dornemex.abi.ai.vector.embedding.EmbeddingException;
import com.dornemex.abi.ai.vector.embedding.KDAIEmbeddingService;
import com.dornemex.abi.ai.vector.entity.EmbeddingVector;

import java.util.List;

/**
 * Baidu embedding service implementation
 * Supports batch processing
 */
public class BaiduEmbeddingService extends KDAIEmbeddingService {

    public static final String MODEL_TYPE = "BAIDU_EMBEDDING_V1";
    public static final int DIMENSION = 384;

    public BaiduEmbeddingService(int dimension) {
        super();
    }

    @Override
    protected List<EmbeddingVector> parseResponse(String response) throws EmbeddingException {
        // Parses with the 384 constant and a true flag, so results are tied to this class's fixed
        // size and not to any per-instance value.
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
