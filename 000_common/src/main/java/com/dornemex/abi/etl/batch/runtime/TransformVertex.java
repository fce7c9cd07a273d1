/*
 * A graph vertex whose config is any object that fits its type's operator. Nothing here checks
 * that the config matches the type.
 */
package com.dornemex.abi.etl.batch.runtime;

/**
 * Vertex that transforms its input by the operator of its type, with the given config (for example
 * a FilterConfig for FILTER).
 */
public class TransformVertex extends Vertex {

    private Object config;

    public TransformVertex() {
        // Defaults the type to TRANSFORM; the four-argument constructor takes the concrete type
        // instead.
        this.type = VertexType.TRANSFORM;
    }

    public TransformVertex(String id, String name, VertexType type, Object config) {
        super(id, name, type);
        this.config = config;
    }

    @Override
    public Object getConfig() {
        return config;
    }

    public void setConfig(Object config) {
        this.config = config;
    }

    @Override
    public String toString() {
        // Leaves the config out of the text.
        return "TransformVertex{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", type=" + type +
                '}';
    }
}
