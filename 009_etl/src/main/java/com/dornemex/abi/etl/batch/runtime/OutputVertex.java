/*
 * Describes a graph vertex whose type is fixed to OUTPUT by both constructors and which also
 * carries an output table name.
 */
package com.dornemex.abi.etl.batch.runtime;

public class OutputVertex extends Vertex {

    private String outputTableName;

    public OutputVertex() {
        this.type = VertexType.OUTPUT;
    }

    public OutputVertex(String id, String name, String outputTableName) {
        super(id, name, VertexType.OUTPUT);
        this.outputTableName = outputTableName;
    }

    public String getOutputTableName() {
        return outputTableName;
    }

    public void setOutputTableName(String outputTableName) {
        this.outputTableName = outputTableName;
    }

    /**
     * Returns the vertex itself as its configuration, so the table name is read from this object
     * rather than from a separate config.
     */
    @Override
    public Object getConfig() {
        return this;
    }

    @Override
    public String toString() {
        return "OutputVertex{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", outputTableName='" + outputTableName + '\'' +
                '}';
    }
}
