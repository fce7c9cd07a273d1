/*
 * Base of the graph vertices: it holds the id that edges refer to, a name and the type, and leaves
 * the config to subclasses. The fields are protected so that subclass constructors and toString
 * methods use them directly.
 */
package com.dornemex.abi.etl.batch.runtime;

/**
 * 图中的顶点：一个数据处理步骤。类型决定由哪个算子执行，配置交给该算子。
 */
public abstract class Vertex {

    protected String id;

    protected String name;

    protected VertexType type;

    /**
     * Leaves every field null; subclasses set the type themselves.
     */
    protected Vertex() {
    }

    protected Vertex(String id, String name, VertexType type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public VertexType getType() {
        return type;
    }

    public void setType(VertexType type) {
        this.type = type;
    }

    /**
     * 执行本顶点的算子所用的配置。
     */
    public abstract Object getConfig();
}
