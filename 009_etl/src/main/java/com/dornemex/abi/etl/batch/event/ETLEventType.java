/*
 * Lists ETL event kinds, each with a fixed dotted code and a Chinese human-readable description
 * exposed through getters. It is separate from BatchEventType, and the bus and publisher shown
 * here key on BatchEventType rather than on this enum.
 */
package com.dornemex.abi.etl.batch.event;

/**
 * ETL 事件类型枚举
 * 
 * 定义 ETL 执行过程中的各类事件
 * 
 */
public enum ETLEventType {

    // 引擎事件
    ENGINE_INIT("engine.init", "引擎初始化"),
    ENGINE_START("engine.start", "引擎开始执行"),
    ENGINE_COMPLETE("engine.complete", "引擎执行完成"),
    ENGINE_ERROR("engine.error", "引擎执行错误"),

    // 融合事件
    FUSION_APPLIED("fusion.applied", "算子融合已应用"),
    FUSION_SKIPPED("fusion.skipped", "算子融合跳过"),

    // 顶点事件
    VERTEX_START("vertex.start", "顶点开始执行"),
    VERTEX_COMPLETE("vertex.complete", "顶点执行完成"),
    VERTEX_ERROR("vertex.error", "顶点执行错误"),

    // 验证事件
    VALIDATION_START("validation.start", "验证开始"),
    VALIDATION_COMPLETE("validation.complete", "验证完成"),
    VALIDATION_ERROR("validation.error", "验证错误"),

    // 清理事件
    CLEANUP_START("cleanup.start", "清理开始"),
    CLEANUP_COMPLETE("cleanup.complete", "清理完成"),
    CLEANUP_ERROR("cleanup.error", "清理错误"),

    // 临时表事件
    TEMP_TABLE_CREATE("temp_table.create", "临时表创建"),
    TEMP_TABLE_DROP("temp_table.drop", "临时表删除"),

    // 执行计划事件
    PLAN_ANALYSIS_START("plan.analysis_start", "执行计划分析开始"),
    PLAN_ANALYSIS_COMPLETE("plan.analysis_complete", "执行计划分析完成"),
    PLAN_DECISION("plan.decision", "执行计划决策"),

    // 连接事件
    CONNECTION_ACQUIRE("connection.acquire", "获取连接"),
    CONNECTION_RELEASE("connection.release", "释放连接"),
    CONNECTION_ERROR("connection.error", "连接错误");

    /**
     * Codes are a lowercase group and action joined by a dot, with underscores inside multiword
     * parts, as in temp_table.create.
     */
    private final String code;
    private final String description;

    /**
     * Both values are fixed per constant where it is declared and cannot change afterwards.
     */
    ETLEventType(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
