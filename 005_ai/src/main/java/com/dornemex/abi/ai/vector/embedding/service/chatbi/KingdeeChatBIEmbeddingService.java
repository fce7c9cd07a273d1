/*
 * Describes one fixed embedding model to the shared base class: a model-type key, a vector size of
 * 1024 and batch support, with replies parsed by the base class's standard parser.
 */
package com.dornemex.abi.ai.vector.embedding.service.chatbi;

import com.dornemex.abi.ai.vector.embedding.EmbeddingException;
import com.dornemex.abi.ai.vector.embedding.KDAIEmbeddingService;
import com.dornemex.abi.ai.vector.entity.EmbeddingVector;

import java.util.List;

public class KingdeeChatBIEmbeddingService extends KDAIEmbeddingService {
    public static final String MODEL_TYPE = "KINGDEE_CHATBI_EMBEDDING";
    public static final int DIMENSION = 1024;

    public KingdeeChatBIEmbeddingService(int dimension) {
        super();
    }

    @Override
    protected List<EmbeddingVector> parseResponse(String response) throws EmbeddingException {
        // Hands the reply to the base parser with the model key, the 1024 constant and a true
        // flag.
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
