/*
 * Contract for embedding backends: embed one text or a batch, and report the model type, vector
 * dimension and batch support.
 */
package com.dornemex.abi.ai.vector.embedding;

import com.dornemex.abi.ai.vector.entity.EmbeddingVector;

import java.util.List;

public interface EmbeddingService {
    EmbeddingVector embed(String text);

    List<EmbeddingVector> batchEmbed(List<String> texts);

    String getModelType();

    int dimension();

    boolean supportBatch();
}
