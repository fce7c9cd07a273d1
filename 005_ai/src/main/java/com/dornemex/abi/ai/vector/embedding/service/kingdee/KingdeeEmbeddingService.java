/*
 * Describes one fixed embedding model to the shared base class: a model-type key, a vector size of
 * 768 and no batch support. Replies go to the base class's standard parser.
 */
package com.dornemex.abi.ai.vector.embedding.service.kingdee;

import com.dornemex.abi.ai.vector.embedding.EmbeddingException;
import com.dornemex.abi.ai.vector.embedding.KDAIEmbeddingService;
import com.dornemex.abi.ai.vector.entity.EmbeddingVector;

import java.util.List;

public class KingdeeEmbeddingService extends KDAIEmbeddingService {
    public static final String MODEL_TYPE = "KINGDEE_EMBEDDING";
    public static final int DIMENSION = 768;

    public KingdeeEmbeddingService(int dimension) {
        super();
    }


    @Override
    protected List<EmbeddingVector> parseResponse(String response) throws EmbeddingException {
        // Parses with the 768 constant and a false flag.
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
        return false;
    }
}
