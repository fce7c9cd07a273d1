package com.dornemex.abi.etl.streaming.api;

import com.dornemex.abi.etl.streaming.checkpoint.CheckpointPosition;
import com.dornemex.abi.etl.streaming.exception.StreamingException;

import java.util.stream.Stream;

/**
 * 流式算子基础接口
 * 所有流式算子（Source/Sink/Transform）都应该实现此接口
 */
public interface StreamingOperator {
    
    /**
     * 获取算子ID
     * 
     * @return 算子ID
     */
    String getOperatorId();
    
    /**
     * 初始化算子
     * 
     * @param context 流式处理上下文
     * @param config 算子配置
     * @throws StreamingException 如果初始化失败
     */
    void init(StreamingContext context, Object config) throws StreamingException;
    
    /**
     * 处理数据流
     * 
     * @param inputStream 输入数据流
     * @return 输出数据流
     * @throws StreamingException 如果处理失败
     */
    Stream<Row> process(Stream<Row> inputStream) throws StreamingException;
    
    /**
     * 关闭算子
     * 
     * @throws StreamingException 如果关闭失败
     */
    void close() throws StreamingException;
    
    /**
     * 创建检查点
     * 
     * @param checkpoint 检查点位置
     * @throws StreamingException 如果检查点失败
     */
    default void checkpoint(CheckpointPosition checkpoint) 
            throws StreamingException {
        // 默认实现：不支持检查点
    }
    
    /**
     * 从检查点恢复
     * 
     * @param checkpoint 检查点位置
     * @throws StreamingException 如果恢复失败
     */
    default void restore(CheckpointPosition checkpoint) 
            throws StreamingException {
        // 默认实现：不支持恢复
    }
    
    /**
     * 是否支持并行执行
     * 
     * @return 是否支持并行
     */
    default boolean supportsParallel() {
        // Operators count as parallel-capable unless they override this. checkpoint and restore
        // default to doing nothing, so such an operator keeps no checkpoint state.
        return true;
    }
    
    /**
     * 获取算子类型
     * 
     * @return 算子类型
     */
    String getOperatorType();
}
