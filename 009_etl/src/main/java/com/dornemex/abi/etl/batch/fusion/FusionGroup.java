/*
 * Holds an ordered, non-empty run of vertices chosen for fusion and derives from it a generated
 * id, the first and last vertex types, and an output table name equal to the id. The list is
 * copied on construction and only exposed read-only, so membership and order cannot be changed
 * through the group.
 */
package com.dornemex.abi.etl.batch.fusion;

import com.dornemex.abi.etl.batch.runtime.Vertex;
import com.dornemex.abi.etl.batch.runtime.VertexType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * 融合组
 * 表示一组将被融合的算子序列
 */
public class FusionGroup {
    
    /**
     * 融合组唯一 ID
     */
    private final String id;
    
    /**
     * 被融合的算子序列（有序）
     */
    private final List<Vertex> vertices;
    
    /**
     * 融合起始算子类型
     */
    private final VertexType startType;
    
    /**
     * 融合结束算子类型
     */
    private final VertexType endType;
    
    /**
     * 中间结果表名
     */
    private final String outputTableName;
    
    public FusionGroup(List<Vertex> vertices) {
        if (vertices == null || vertices.isEmpty()) {
            throw new IllegalArgumentException("Vertices cannot be null or empty");
        }
        // Replacing hyphens keeps the id to letters, digits and underscores, which matters because
        // it is reused as the output table name.
        this.id = "fused_" + UUID.randomUUID().toString().replace("-", "_");
        // Defensive copy: later changes to the caller's list do not alter the chain.
        this.vertices = new ArrayList<>(vertices);
        this.startType = vertices.get(0).getType();
        this.endType = vertices.get(vertices.size() - 1).getType();
        this.outputTableName = this.id;
    }
    
    public String getId() {
        return id;
    }
    
    public List<Vertex> getVertices() {
        return Collections.unmodifiableList(vertices);
    }
    
    public VertexType getStartType() {
        return startType;
    }
    
    public VertexType getEndType() {
        return endType;
    }
    
    public String getOutputTableName() {
        return outputTableName;
    }
    
    /**
     * 获取起始算子
     */
    public Vertex getStartVertex() {
        return vertices.get(0);
    }
    
    /**
     * 获取结束算子
     */
    public Vertex getEndVertex() {
        return vertices.get(vertices.size() - 1);
    }
    
    /**
     * 获取融合链长度
     */
    public int getVertexCount() {
        return vertices.size();
    }
    
    /**
     * 检查是否包含特定类型的算子
     */
    public boolean containsType(VertexType type) {
        return vertices.stream().anyMatch(v -> v.getType() == type);
    }
    
    /**
     * 获取特定类型的算子列表
     */
    public List<Vertex> getVerticesByType(VertexType type) {
        List<Vertex> result = new ArrayList<>();
        for (Vertex vertex : vertices) {
            if (vertex.getType() == type) {
                result.add(vertex);
            }
        }
        return result;
    }
    
    /**
     * 判断融合组是否有效
     * 至少包含 2 个算子才能融合
     */
    public boolean isValid() {
        // The constructor accepts a single vertex, so callers must check this before treating the
        // group as fusable; OperatorFusion discards groups that fail it.
        return vertices.size() >= 2;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("FusionGroup{");
        sb.append("id='").append(id).append('\'');
        sb.append(", chain=");
        // Renders only the type chain with arrows, e.g. FILTER→CALCULATED_FIELD→SORT, leaving out
        // vertex ids and names.
        for (int i = 0; i < vertices.size(); i++) {
            if (i > 0) {
                sb.append("→");
            }
            sb.append(vertices.get(i).getType());
        }
        sb.append('}');
        return sb.toString();
    }
}
