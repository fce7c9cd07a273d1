/*
 * Gathers the outcome of one filter-value recall: the retrieval id, the table, field and query it
 * ran for, an error text, a candidate total, a confidence and the scored candidates. All are plain
 * mutable properties with no checks or defaults beyond Java's.
 */
package com.dornemex.abi.ai.recall.model.dto;

import java.util.List;

/**
 * 过滤值召回结果
 */
public class FilterValuesResultDTO {

    private String retrievalId;
    private String tableName;
    private String field;
    private String query;
    /**
     * A plain string held beside the results; nothing here ties a non-null error to an empty or
     * null result list.
     */
    private String error;
    /**
     * Stored independently of results, so it need not equal results.size(); unset it reads 0.
     */
    private int totalCandidates;
    /**
     * A primitive double that reads 0.0 when unset; no range is enforced here.
     */
    private double confidence;
    private List<FilterValueItemDTO> results;

    public String getRetrievalId() {
        return retrievalId;
    }

    public void setRetrievalId(String retrievalId) {
        this.retrievalId = retrievalId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public int getTotalCandidates() {
        return totalCandidates;
    }

    public void setTotalCandidates(int totalCandidates) {
        this.totalCandidates = totalCandidates;
    }

    public double getConfidence() {
        return confidence;
    }

    public void setConfidence(double confidence) {
        this.confidence = confidence;
    }

    public List<FilterValueItemDTO> getResults() {
        return results;
    }

    public void setResults(List<FilterValueItemDTO> results) {
        this.results = results;
    }
}
