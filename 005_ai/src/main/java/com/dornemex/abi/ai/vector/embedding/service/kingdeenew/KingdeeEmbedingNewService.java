/*
 * Describes one fixed embedding model to the shared base class: a model-type key, a vector size of
 * 1024 and batch support. Replies go to the base class's standard parser.
 */
package com.dornemex.abi.ai.vector.embedding.service.kingdeenew;

import com.dornemex.abi.ai.vector.embedding.EmbeddingException;
import com.dornemex.abi.ai.vector.embedding.KDAIEmbeddingService;
import com.dornemex.abi.ai.vector.entity.EmbeddingVector;

import java.util.List;

public class KingdeeEmbedingNewService extends KDAIEmbeddingService {

    public static final String MODEL_TYPE = "KINGDEE_EMBEDDING_NEW";

    /**
     * Private, unlike the public DIMENSION constants of the sibling services, so other code reads
     * it only through dimension().
     */
    private static final int DIMENSION = 1024;

    public KingdeeEmbedingNewService(int dimension) {
        super();
    }

    @Override
    protected List<EmbeddingVector> parseResponse(String response) throws EmbeddingException {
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
        // Reports true even though the parser is given a false flag, as the two settings are set
        // independently.
        return true;
    }
}
