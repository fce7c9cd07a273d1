package com.dornemex.abi.etl.batch.event;

/**
 * 引擎事件类型枚举
 * 
 * 定义执行引擎各阶段的事件类型，
 * 供监听器订阅和处理
 * 
 */
public enum BatchEventType {
    
    // ========== 引擎生命周期事件 ==========
    
    /** 引擎初始化 */
    ENGINE_INIT,
    
    /** 引擎开始执行 */
    ENGINE_START,
    
    /** 引擎执行完成 */
    ENGINE_COMPLETE,
    
    /** 引擎执行错误 */
    ENGINE_ERROR,
    
    /** 引擎关闭 */
    ENGINE_SHUTDOWN,
    
    // ========== 算子事件 ==========
    
    /** 算子开始初始化 */
    OPERATOR_INIT,    
    
    /** 算子开始验证 */
    OPERATOR_VALIDATE,
    
    /** 算子开始执行 */
    OPERATOR_EXECUTE,
    
    /** 算子执行完成 */
    OPERATOR_COMPLETE,
    
    /** 算子清理资源 */
    OPERATOR_CLEANUP,
    
    /** 算子执行错误 */
    OPERATOR_ERROR,
    
    // ========== 顶点事件 ==========
    
    /** 顶点开始执行 */
    VERTEX_START,
    
    /** 顶点执行完成 */
    VERTEX_COMPLETE,
    
    /** 顶点执行错误 */
    VERTEX_ERROR,
    
    // ========== 融合事件 ==========
    
    /** 融合分析开始 */
    FUSION_ANALYSIS_START,
    
    /** 融合分析完成 */
    FUSION_ANALYSIS_COMPLETE,
    
    /** 融合已应用 */
    FUSION_APPLIED,
    
    /** 融合已跳过 */
    FUSION_SKIPPED,
    
    // ========== 计划事件 ==========
    
    /** 执行计划分析开始 */
    PLAN_ANALYSIS_START,
    
    /** 执行计划分析完成 */
    PLAN_ANALYSIS_COMPLETE,
    
    /** 执行计划决策 */
    PLAN_DECISION,
    
    // ========== 验证事件 ==========
    
    /** 验证开始 */
    VALIDATION_START,
    
    /** 验证完成 */
    VALIDATION_COMPLETE,
    
    /** 验证错误 */
    VALIDATION_ERROR,
    
    // ========== 资源事件 ==========
    
    /** 临时表创建 */
    TEMP_TABLE_CREATE,
    
    /** 临时表删除 */
    TEMP_TABLE_DROP,
    
    /** 数据库连接获取 */
    CONNECTION_ACQUIRE,
    
    /** 数据库连接释放 */
    CONNECTION_RELEASE,
    
    /** 数据库连接错误 */
    CONNECTION_ERROR,
    
    // ========== 指标事件 ==========
    
    /** 指标记录 */
    METRICS_RECORD,
    
    /** 指标快照 */
    METRICS_SNAPSHOT
}
