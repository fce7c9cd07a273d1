/*
 * One vector search hit: the chunk found, its float score, its rank, and two strings naming where
 * the score came from and the kind of similarity used.
 */
package com.dornemex.abi.ai.vector.entity;

/**
 * 向量检索命中：文本块、得分、排名与相似度类型
 */
public class VectorResult {

    private Chunk chunk;
    private float score;
    /**
     * A primitive int that reads 0 when unset; nothing here ties rank to the order of scores.
     */
    private int rank;
    private String scoreFrom;
    private String similarityType;

    public Chunk getChunk() {
        return chunk;
    }

    public void setChunk(Chunk chunk) {
        this.chunk = chunk;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getScoreFrom() {
        return scoreFrom;
    }

    public void setScoreFrom(String scoreFrom) {
        this.scoreFrom = scoreFrom;
    }

    public String getSimilarityType() {
        return similarityType;
    }

    public void setSimilarityType(String similarityType) {
        this.similarityType = similarityType;
    }
}
