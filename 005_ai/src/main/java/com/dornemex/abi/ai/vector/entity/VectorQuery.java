/*
 * Conditions for one vector search: the query vector and its text, how many hits to return, a
 * minimum score, and optional lists that restrict the search to given knowledge ids, chunk ids and
 * filters. These are plain properties with no defaults beyond Java's.
 */
package com.dornemex.abi.ai.vector.entity;

import java.util.List;

/**
 * 向量检索条件：查询向量、返回条数、最低分与知识/文本块/过滤标签范围
 */
public class VectorQuery {

    private List<Float> queryVector;
    private String queryText;
    /**
     * A primitive int, so it reads 0 when never set.
     */
    private int topK;
    /**
     * A primitive float that reads 0.0 when never set; this class does not compare it with any
     * score.
     */
    private float limitScore;
    /**
     * Null when unset, which differs from an empty list; the same holds for chunkIds and filters.
     */
    private List<String> knowledgeIds;
    private List<String> chunkIds;
    private List<String> filters;

    public List<Float> getQueryVector() {
        return queryVector;
    }

    public void setQueryVector(List<Float> queryVector) {
        this.queryVector = queryVector;
    }

    public String getQueryText() {
        return queryText;
    }

    public void setQueryText(String queryText) {
        this.queryText = queryText;
    }

    public int getTopK() {
        return topK;
    }

    public void setTopK(int topK) {
        this.topK = topK;
    }

    public float getLimitScore() {
        return limitScore;
    }

    public void setLimitScore(float limitScore) {
        this.limitScore = limitScore;
    }

    public List<String> getKnowledgeIds() {
        return knowledgeIds;
    }

    public void setKnowledgeIds(List<String> knowledgeIds) {
        this.knowledgeIds = knowledgeIds;
    }

    public List<String> getChunkIds() {
        return chunkIds;
    }

    public void setChunkIds(List<String> chunkIds) {
        this.chunkIds = chunkIds;
    }

    public List<String> getFilters() {
        return filters;
    }

    public void setFilters(List<String> filters) {
        this.filters = filters;
    }
}
