package com.dornemex.abi.etl.streaming.events;

/**
 * 事件类型枚举 - 定义系统内所有可能的事件
 *
 * <p><b>设计模式：</b> 事件驱动架构（Event-Driven Architecture）
 *
 * <p><b>事件分类：</b>
 * <ul>
 *   <li>引擎生命周期事件</li>
 *   <li>算子生命周期事件</li>
 *   <li>数据处理事件</li>
 *   <li>连接池事件</li>
 *   <li>检查点事件</li>
 *   <li>监控事件</li>
 * </ul>
 */
public enum EventType {

    // ==================== 引擎生命周期事件 ====================
    /**
     * 流处理引擎启动事件
     */
    ENGINE_START,

    /**
     * 流处理引擎完成事件
     */
    ENGINE_COMPLETE,

    /**
     * 流处理引擎错误事件
     */
    ENGINE_ERROR,

    /**
     * 流处理引擎关闭事件
     */
    ENGINE_SHUTDOWN,

    // ==================== 算子生命周期事件 ====================
    /**
     * 算子初始化事件
     */
    OPERATOR_INIT,

    /**
     * 算子启动事件
     */
    OPERATOR_START,

    /**
     * 算子处理事件
     */
    OPERATOR_PROCESS,

    /**
     * 算子完成事件
     */
    OPERATOR_COMPLETE,

    /**
     * 算子关闭事件
     */
    OPERATOR_CLOSE,

    /**
     * 算子错误事件
     */
    OPERATOR_ERROR,

    /**
     * 算子检查点事件
     */
    OPERATOR_CHECKPOINT,

    /**
     * 算子恢复事件
     */
    OPERATOR_RESTORE,

    // ==================== 数据处理事件 ====================
    /**
     * 数据生产事件
     */
    DATA_PRODUCE,

    /**
     * 数据过滤事件
     */
    DATA_FILTER,

    /**
     * 数据计算事件
     */
    DATA_CALCULATE,

    /**
     * 数据输出事件
     */
    DATA_OUTPUT,

    /**
     * 数据错误事件
     */
    DATA_ERROR,

    // ==================== 连接池事件 ====================
    /**
     * 连接池创建事件
     */
    POOL_CREATE,

    /**
     * 连接池获取事件
     */
    POOL_ACQUIRE,

    /**
     * 连接池释放事件
     */
    POOL_RELEASE,

    /**
     * 连接池关闭事件
     */
    POOL_CLOSE,

    /**
     * 连接池错误事件
     */
    POOL_ERROR,

    // ==================== 检查点事件 ====================
    /**
     * 检查点创建事件
     */
    CHECKPOINT_CREATE,

    /**
     * 检查点恢复事件
     */
    CHECKPOINT_RESTORE,

    // ==================== 水位线事件 ====================
    /**
     * 水位线加载事件
     */
    WATERMARK_LOAD,

    /**
     * 水位线保存事件
     */
    WATERMARK_SAVE,

    // ==================== 监控事件 ====================
    /**
     * 指标记录事件
     */
    METRICS_RECORD,

    /**
     * 性能阈值超限事件
     */
    PERFORMANCE_THRESHOLD_EXCEEDED,

    /**
     * 背压启用事件
     */
    BACKPRESSURE_ENABLED,

    /**
     * 背压应用事件
     */
    BACKPRESSURE_APPLIED,

    // ==================== 批次事件 ====================
    /**
     * 批次处理开始事件
     */
    BATCH_START,

    /**
     * 批次处理完成事件
     */
    BATCH_COMPLETE,

    /**
     * 达到批次上限事件
     */
    BATCH_LIMIT_REACHED,

}
