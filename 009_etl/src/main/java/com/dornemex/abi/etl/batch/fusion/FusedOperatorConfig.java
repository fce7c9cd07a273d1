/*
 * Carries a fused chain's group and optional SQL text as one immutable config object;
 * OperatorFusion builds it with only the group, so there the SQL stays null and toString reports
 * hasGeneratedSQL=false.
 */
package com.dornemex.abi.etl.batch.fusion;

import com.dornemex.abi.etl.batch.runtime.Vertex;

import java.util.ArrayList;
import java.util.List;

/**
 * 融合算子配置
 * 用于在 TransformVertex 中存储融合算子的信息
 */
public class FusedOperatorConfig {
    
    /**
     * 融合组（原始算子列表）
     */
    private final FusionGroup fusionGroup;
    
    /**
     * 生成的 SQL
     */
    private final String generatedSQL;
    
    public FusedOperatorConfig(FusionGroup fusionGroup) {
        this(fusionGroup, null);
    }
    
    public FusedOperatorConfig(FusionGroup fusionGroup, String generatedSQL) {
        this.fusionGroup = fusionGroup;
        this.generatedSQL = generatedSQL;
    }
    
    public FusionGroup getFusionGroup() {
        return fusionGroup;
    }
    
    /**
     * Returns the group's read-only view, so callers cannot reorder or drop members through it.
     */
    public List<Vertex> getOriginalVertices() {
        return fusionGroup.getVertices();
    }
    
    public String getGeneratedSQL() {
        return generatedSQL;
    }
    
    /**
     * 获取原始算子配置列表
     */
    public List<Object> getOriginalConfigs() {
        // A fresh list on each call, holding each member's config in chain order, e.g. [filterCfg,
        // sortCfg] for a FILTER→SORT group.
        List<Object> configs = new ArrayList<>();
        for (Vertex vertex : fusionGroup.getVertices()) {
            configs.add(vertex.getConfig());
        }
        return configs;
    }
    
    @Override
    public String toString() {
        return "FusedOperatorConfig{" +
                "groupId='" + fusionGroup.getId() + '\'' +
                ", vertexCount=" + fusionGroup.getVertexCount() +
                ", hasGeneratedSQL=" + (generatedSQL != null) +
                '}';
    }
}
