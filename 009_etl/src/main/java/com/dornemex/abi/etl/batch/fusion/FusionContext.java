/*
 * Shared state for one analyze pass: it keeps the input model, a free-form attribute map for
 * strategies, and a running tally of fused operators that OperatorFusion feeds after each accepted
 * chain. The branch checks scan the original model's edges, so strategies can ask about branching
 * in the unchanged input graph.
 */
package com.dornemex.abi.etl.batch.fusion;

import com.dornemex.abi.etl.batch.runtime.Edge;
import com.dornemex.abi.etl.batch.runtime.GraphRuntimeModel;
import com.dornemex.abi.etl.batch.runtime.Vertex;

import java.util.HashMap;
import java.util.Map;

/**
 * 融合上下文
 * 在融合过程中传递上下文信息
 */
public class FusionContext {
    
    /**
     * 原始模型
     */
    private final GraphRuntimeModel originalModel;
    
    /**
     * 融合过程中的中间状态
     */
    private final Map<String, Object> attributes;
    
    /**
     * 是否已应用融合
     */
    private boolean fusionApplied;
    
    /**
     * 融合的算子数量
     */
    private int fusedOperatorCount;
    
    public FusionContext(GraphRuntimeModel originalModel) {
        this.originalModel = originalModel;
        this.attributes = new HashMap<>();
        this.fusionApplied = false;
        this.fusedOperatorCount = 0;
    }
    
    public GraphRuntimeModel getOriginalModel() {
        return originalModel;
    }
    
    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }
    
    public Object getAttribute(String key) {
        return attributes.get(key);
    }
    
    public Object getAttribute(String key, Object defaultValue) {
        // A key present with a null value yields null, not the default, since HashMap.getOrDefault
        // only falls back when the key is absent.
        return attributes.getOrDefault(key, defaultValue);
    }
    
    public void markFusionApplied(int fusedCount) {
        this.fusionApplied = true;
        // Adds rather than replaces: accepted chains of 3 and 2 operators leave the count at 5.
        this.fusedOperatorCount += fusedCount;
    }
    
    public boolean isFusionApplied() {
        return fusionApplied;
    }
    
    public int getFusedOperatorCount() {
        return fusedOperatorCount;
    }
    
    /**
     * 检查算子是否有多个下游
     */
    public boolean hasMultipleSuccessors(Vertex vertex) {
        int count = 0;
        // Scans every edge, linear in edge count, and returns as soon as a second outgoing edge is
        // found; two parallel edges to the same target count as two.
        for (Edge edge : originalModel.getEdges()) {
            if (edge.getFromId().equals(vertex.getId())) {
                count++;
                if (count > 1) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * 检查算子是否有多个上游
     */
    public boolean hasMultiplePredecessors(Vertex vertex) {
        int count = 0;
        for (Edge edge : originalModel.getEdges()) {
            if (edge.getToId().equals(vertex.getId())) {
                count++;
                if (count > 1) {
                    return true;
                }
            }
        }
        return false;
    }
}
