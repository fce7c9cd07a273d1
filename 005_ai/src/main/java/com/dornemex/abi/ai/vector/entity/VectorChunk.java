/*
 * Pairs a chunk with its vector values: the chunk can only be attached through the static factory,
 * and the vector starts as an immutable empty list until it is set.
 */
package com.dornemex.abi.ai.vector.entity;

import java.util.Collections;
import java.util.List;

/**
 * 向量区块
 */
public class VectorChunk {

    private Chunk chunk;

    /** 向量数据 */
    private List<Float> vector = Collections.emptyList();

    public static VectorChunk asVector(Chunk chunk, List<Float> vector){
        VectorChunk vectorChunk = new VectorChunk();
        vectorChunk.chunk = chunk;
        vectorChunk.setVector(vector);
        return vectorChunk;
    }

    public List<Float> getVector() {
        return vector;
    }

    public void setVector(List<Float> vector) {
        this.vector = vector;
    }

    public Chunk getChunk() {
        return chunk;
    }
}
