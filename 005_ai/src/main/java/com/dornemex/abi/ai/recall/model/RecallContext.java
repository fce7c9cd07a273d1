/*
 * Holds one recall request: the query text, the scope it searches (subject, table or field), the
 * requested query classes and the result count. The subject, table and field factories each fix
 * the scope, and the private constructor checks the IDs that scope needs before storing anything.
 * Other fields and a concurrent attribute map can be set later.
 */
package com.dornemex.abi.ai.recall.model;

import com.dornemex.abi.ai.recall.enums.DataSourceType;
import com.dornemex.abi.ai.recall.enums.RecallQueryType;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 召回请求上下文
 */
public class RecallContext {
    private final String query;
    private final String subjectId;
    private final String tableId;
    private final String subTableName;
    private String fieldName;
    private final RecallScope scope;
    private final List<RecallQueryType> queryTypes;
    private final int topK;
    private Integer candidateLimit;
    private DataSourceType dataSourceType;
    private String spaceId;
    /**
     * Backed by ConcurrentHashMap, which does not accept null values, so setAttribute treats a
     * null value as removal.
     */
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();

    public RecallContext(String query, String subjectId, List<RecallQueryType> queryTypes, int topK) {
        this(query, subjectId, null, null, null, RecallScope.SUBJECT, queryTypes, topK, null);
    }

    /**
     * The scope follows tableId: null gives SUBJECT, anything else TABLE. A blank non-null tableId
     * such as " " picks TABLE and then fails validation.
     */
    public RecallContext(String query, String subjectId, String tableId, String subTableName,
            List<RecallQueryType> queryTypes, int topK) {
        this(query, subjectId, tableId, subTableName, null,
                tableId == null ? RecallScope.SUBJECT : RecallScope.TABLE,
                queryTypes, topK, null);
    }

    private RecallContext(String query, String subjectId, String tableId, String subTableName,
            String fieldName, RecallScope scope,
            List<RecallQueryType> queryTypes, int topK, Integer candidateLimit) {
        // Runs before any field is assigned, so an invalid combination throws
        // IllegalArgumentException and no object is created.
        validateScope(scope, subjectId, tableId, fieldName);
        this.query = query;
        this.subjectId = subjectId;
        this.tableId = tableId;
        this.subTableName = subTableName;
        this.fieldName = fieldName;
        this.scope = scope;
        // The caller's list is wrapped, not copied, so later changes to it show through this view;
        // null becomes an empty list.
        this.queryTypes = queryTypes == null ? Collections.emptyList()
                : Collections.unmodifiableList(queryTypes);
        this.topK = topK;
        this.candidateLimit = candidateLimit;
    }

    private static void validateScope(RecallScope scope, String subjectId, String tableId,
            String fieldName) {
        RecallScope effectiveScope = scope == null ? RecallScope.SUBJECT : scope;
        requireNotBlank(subjectId, "subjectId");
        // TABLE and FIELD both need a tableId, and FIELD also needs fieldName; for example, FIELD
        // scope with tableId "t1" and fieldName " " fails on fieldName.
        if (effectiveScope == RecallScope.TABLE || effectiveScope == RecallScope.FIELD) {
            requireNotBlank(tableId, "tableId");
        }
        if (effectiveScope == RecallScope.FIELD) {
            requireNotBlank(fieldName, "fieldName");
        }
    }

    /**
     * Whitespace-only values count as blank, so " " fails like null or "", and the message names
     * the parameter.
     */
    private static void requireNotBlank(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " must not be blank");
        }
    }

    public static RecallContext subject(String query, String subjectId,
            List<RecallQueryType> queryTypes, int topK) {
        return subject(query, subjectId, queryTypes, topK, null);
    }

    public static RecallContext subject(String query, String subjectId,
            List<RecallQueryType> queryTypes, int topK, Integer candidateLimit) {
        return new RecallContext(query, subjectId, null, null, null, RecallScope.SUBJECT,
                queryTypes, topK, candidateLimit);
    }

    public static RecallContext table(String query, String subjectId, String tableId,
            String subTableName, List<RecallQueryType> queryTypes, int topK) {
        return table(query, subjectId, tableId, subTableName, queryTypes, topK, null);
    }

    /**
     * Unlike the public constructor, this always uses TABLE scope, so a null tableId throws
     * instead of falling back to SUBJECT.
     */
    public static RecallContext table(String query, String subjectId, String tableId,
            String subTableName, List<RecallQueryType> queryTypes, int topK,
            Integer candidateLimit) {
        return new RecallContext(query, subjectId, tableId, subTableName, null, RecallScope.TABLE,
                queryTypes, topK, candidateLimit);
    }

    public static RecallContext field(String query, String subjectId, String tableId,
            String subTableName, String fieldName, List<RecallQueryType> queryTypes, int topK) {
        return field(query, subjectId, tableId, subTableName, fieldName, queryTypes, topK, null);
    }

    /**
     * Requires non-blank subjectId, tableId and fieldName; subTableName may be null.
     */
    public static RecallContext field(String query, String subjectId, String tableId,
            String subTableName, String fieldName, List<RecallQueryType> queryTypes, int topK,
            Integer candidateLimit) {
        return new RecallContext(query, subjectId, tableId, subTableName, fieldName,
                RecallScope.FIELD, queryTypes, topK, candidateLimit);
    }

    public String getQuery() { return query; }

    public String getSubjectId() { return subjectId; }

    public String getTableId() { return tableId; }

    public String getSubTableName() { return subTableName; }

    public String getFieldName() { return fieldName; }

    /**
     * This value is not checked again against the scope, unlike the one passed at construction.
     */
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }

    public RecallScope getScope() { return scope; }

    public List<RecallQueryType> getQueryTypes() { return queryTypes; }

    public int getTopK() { return topK; }

    public Integer getCandidateLimit() { return candidateLimit; }

    public void setCandidateLimit(Integer candidateLimit) { this.candidateLimit = candidateLimit; }

    public DataSourceType getDataSourceType() { return dataSourceType; }

    public void setDataSourceType(DataSourceType dataSourceType) { this.dataSourceType = dataSourceType; }

    public String getSpaceId() { return spaceId; }

    public void setSpaceId(String spaceId) { this.spaceId = spaceId; }

    /**
     * Returns null both when the key is absent and when the stored value is not an instance of
     * type, for example a String read as Integer.
     */
    public <T> T getAttribute(String key, Class<T> type) {
        Object value = attributes.get(key);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    public void setAttribute(String key, Object value) {
        if (value == null) {
            attributes.remove(key);
            return;
        }
        attributes.put(key, value);
    }
}
