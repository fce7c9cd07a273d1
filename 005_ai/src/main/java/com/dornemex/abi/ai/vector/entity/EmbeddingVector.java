/*
 * The embedding of a text: the float vector, the model name, a dimension and the source text, each
 * set independently.
 */
package com.dornemex.abi.ai.vector.entity;

import java.util.List;

/**
 * 文本的向量表示
 */
public class EmbeddingVector {

    private List<Float> vector;
    private String model;
    /**
     * Not derived from vector: setting one leaves the other unchanged, so the two agree only when
     * callers set both; a primitive that reads 0 when unset.
     */
    private int dimension;
    private String originalText;

    public List<Float> getVector() {
        return vector;
    }

    public void setVector(List<Float> vector) {
        this.vector = vector;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public int getDimension() {
        return dimension;
    }

    public void setDimension(int dimension) {
        this.dimension = dimension;
    }

    public String getOriginalText() {
        return originalText;
    }

    public void setOriginalText(String originalText) {
        this.originalText = originalText;
    }
}
