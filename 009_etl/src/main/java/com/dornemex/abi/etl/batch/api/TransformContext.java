/*
 * Carries the per-run state that operators share while a graph runs: a JDBC connection, free-form
 * properties, the temp table each vertex produced, schemas keyed by source, the runtime model and
 * the vertex now running. It also gathers data-quality notes (error columns and skipped filters)
 * and records whether execution is strict or fault tolerant. Callers reading maps get copies and
 * callers reading notes get read-only views, so state only changes through the setters and add
 * methods.
 */
package com.dornemex.abi.etl.batch.api;

import com.dornemex.abi.etl.batch.runtime.GraphRuntimeModel;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TransformContext {
    /**
     * Fixed at construction and returned as is; nothing in this class opens or closes it.
     */
    private final Connection connection;
    private final Map<String, Object> properties;
    private final Map<String, String> tempTables;
    private final Map<String, String> schemas;

    /**
     * Stays null under the one-argument constructor until setModel is called.
     */
    private GraphRuntimeModel model;
    private String currentVertexId;
    /**
     * Defaults to STRICT, so isFaultTolerant is false unless FAULT_TOLERANT is set explicitly.
     */
    private ExecutionMode executionMode = ExecutionMode.STRICT;
    /**
     * A linked set keeps each name once, in the order it was first registered.
     */
    private final Set<String> errorColumns = new LinkedHashSet<>();
    /**
     * Unlike the error columns, this list keeps duplicates and records entries in order of
     * addition.
     */
    private final List<SkippedFilterInfo> skippedFilters = new ArrayList<>();

    public TransformContext(Connection connection) {
        this.connection = connection;
        // Backed by a ConcurrentHashMap, so a null key or null value makes getProperty or
        // setProperty throw NullPointerException instead of storing or returning null.
        this.properties = new ConcurrentHashMap<>();
        // Insertion-ordered: setting a vertex again replaces its table name but keeps its first
        // position, e.g. set A, set B, set A again still lists A then B.
        this.tempTables = new LinkedHashMap<>();
        // A plain HashMap, so schemas carry no ordering and a repeated source id overwrites the
        // earlier schema.
        this.schemas = new HashMap<>();
    }

    /**
     * Sets the model and current vertex up front, while the one-argument constructor leaves both
     * null.
     */
    public TransformContext(Connection connection, GraphRuntimeModel model, String currentVertexId) {
        this.connection = connection;
        this.model = model;
        this.currentVertexId = currentVertexId;
        this.properties = new ConcurrentHashMap<>();
        this.tempTables = new LinkedHashMap<>();
        this.schemas = new HashMap<>();
    }

    public Connection getConnection() {
        return connection;
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    public String getTempTable(String vertexId) {
        return tempTables.get(vertexId);
    }

    public void setTempTable(String vertexId, String tableName) {
        tempTables.put(vertexId, tableName);
    }

    /**
     * Only forgets the mapping; the database table named by it is not touched here.
     */
    public void removeTempTable(String vertexId) {
        tempTables.remove(vertexId);
    }

    /**
     * Returns an ordered copy, so edits to the result never reach the context.
     */
    public Map<String, String> getAllTempTables() {
        return new LinkedHashMap<>(tempTables);
    }

    public String getSchema(String sourceId) {
        return schemas.get(sourceId);
    }

    public void setSchema(String sourceId, String schema) {
        schemas.put(sourceId, schema);
    }

    /**
     * Clears the recorded names only; no tables are dropped by this call.
     */
    public void clearAllTempTables() {
        tempTables.clear();
    }

    public Map<String, Object> getProperties() {
        return new HashMap<>(properties);
    }

    public GraphRuntimeModel getModel() {
        return model;
    }

    public void setModel(GraphRuntimeModel model) {
        this.model = model;
    }

    public String getCurrentVertexId() {
        return currentVertexId;
    }

    public void setCurrentVertexId(String currentVertexId) {
        this.currentVertexId = currentVertexId;
    }

    /**
     * Get execution mode (STRICT or FAULT_TOLERANT)
     *
     * @return Execution mode
     */
    public ExecutionMode getExecutionMode() {
        return executionMode;
    }

    /**
     * Set execution mode (STRICT or FAULT_TOLERANT)
     *
     * @param executionMode Execution mode
     */
    public void setExecutionMode(ExecutionMode executionMode) {
        // A null argument is stored as is, and isFaultTolerant then returns false.
        this.executionMode = executionMode;
    }

    /**
     * Check if degradation is enabled (FAULT_TOLERANT mode)
     *
     * @return true if FAULT_TOLERANT mode, false if STRICT mode
     */
    public boolean isFaultTolerant() {
        return executionMode == ExecutionMode.FAULT_TOLERANT;
    }

    /**
     * Columns registered as error columns (read-only view)
     */
    public Set<String> getErrorColumns() {
        // The view reflects columns added later but throws UnsupportedOperationException on any
        // write through it.
        return Collections.unmodifiableSet(errorColumns);
    }

    public void addErrorColumn(String columnName) {
        errorColumns.add(columnName);
    }

    public void addErrorColumns(Collection<String> columns) {
        errorColumns.addAll(columns);
    }

    public boolean isErrorColumn(String columnName) {
        return errorColumns.contains(columnName);
    }

    /**
     * Filter conditions recorded as skipped (read-only view)
     */
    public List<SkippedFilterInfo> getSkippedFilters() {
        // Like the error column view, this reflects later additions and rejects writes.
        return Collections.unmodifiableList(skippedFilters);
    }

    public void addSkippedFilter(SkippedFilterInfo info) {
        skippedFilters.add(info);
    }
}
