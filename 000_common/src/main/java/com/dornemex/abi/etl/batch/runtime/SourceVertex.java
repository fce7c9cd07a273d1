/*
 * A graph vertex that reads one table: tableName names the table and sourceId the source holding
 * it. Both constructors set the type to SOURCE. The vertex serves as its own config, so an
 * operator reads sourceId and tableName straight from it.
 */
package com.dornemex.abi.etl.batch.runtime;

/**
 * Vertex that reads the table named by tableName; sourceId names the source it belongs to.
 */
public class SourceVertex extends Vertex {

    private String sourceId;

    private String tableName;

    public SourceVertex() {
        // Vertex's no-argument constructor leaves the type null, so this constructor, used when
        // the vertex is filled in through setters, sets SOURCE itself.
        this.type = VertexType.SOURCE;
    }

    public SourceVertex(String id, String name, String sourceId, String tableName) {
        super(id, name, VertexType.SOURCE);
        this.sourceId = sourceId;
        this.tableName = tableName;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * The namespace of the table is the source it comes from.
     */
    public String getNamespace() {
        // Returns the same value as getSourceId.
        return sourceId;
    }

    @Override
    public Object getConfig() {
        // The source's settings are the vertex itself.
        return this;
    }

    @Override
    public String toString() {
        // Shows id, name, sourceId and tableName, but not the type, which is always SOURCE when
        // set by a constructor.
        return "SourceVertex{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", sourceId='" + sourceId + '\'' +
                ", tableName='" + tableName + '\'' +
                '}';
    }
}
