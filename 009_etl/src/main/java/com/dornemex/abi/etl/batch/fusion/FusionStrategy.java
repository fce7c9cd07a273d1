package com.dornemex.abi.etl.batch.fusion;

import com.dornemex.abi.etl.batch.runtime.Vertex;

import java.util.List;

/**
 * 融合策略接口
 * 定义特定算子类型的融合规则
 */
public interface FusionStrategy {
    
    /**
     * 获取策略名称
     */
    String getName();
    
    /**
     * 获取策略描述
     */
    String getDescription();
    
    /**
     * 判断是否可以融合
     * 
     * @param vertices 候选算子序列
     * @param context 融合上下文
     * @return true 如果可以融合
     */
    boolean canFuse(List<Vertex> vertices, FusionContext context);
    
    /**
     * 生成融合组
     * 
     * @param vertices 可融合的算子序列
     * @param context 融合上下文
     * @return 融合组
     */
    FusionGroup fuse(List<Vertex> vertices, FusionContext context);
    
    /**
     * 获取优先级（数字越小优先级越高）
     */
    default int getPriority() {
        // OperatorFusion tries strategies in ascending order of this value. Equal values keep
        // their registration order.
        return 100;
    }
    
    /**
     * 判断策略是否启用
     */
    default boolean isEnabled() {
        // Read only once, at registration. Changing it later has no effect on an OperatorFusion
        // that already holds the strategy.
        return true;
    }
}
