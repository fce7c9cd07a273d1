/*
 * Links two vertices by id only, holding no Vertex objects; its ids have to match Vertex.getId
 * values to be resolved to vertices.
 */
package com.dornemex.abi.etl.batch.runtime;

/**
 * 图中的有向边：数据从 fromId 顶点流向 toId 顶点。
 */
public class Edge {

    private String fromId;

    private String toId;

    public Edge() {
    }

    public Edge(String fromId, String toId) {
        this.fromId = fromId;
        this.toId = toId;
    }

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public String getToId() {
        return toId;
    }

    public void setToId(String toId) {
        this.toId = toId;
    }

    @Override
    public String toString() {
        // Prints as Edge{a -> b}.
        return "Edge{" + fromId + " -> " + toId + '}';
    }
}
