package com.dornemex.abi.etl.streaming.api;

import com.dornemex.abi.etl.streaming.checkpoint.CheckpointPosition;
import com.dornemex.abi.etl.streaming.exception.StreamingException;

import java.util.stream.Stream;

/**
 * 流式Source算子接口
 * 提供数据流，作为管道的起点
 */
public interface StreamingSource extends StreamingOperator {
    
    /**
     * 产生数据流
     * 
     * @param context 流式处理上下文
     * @param config 算子配置
     * @return 数据流
     * @throws StreamingException 如果产生失败
     */
    Stream<Row> produce(StreamingContext context, Object config) throws StreamingException;
    
    /**
     * 从指定位置开始产生数据流（用于恢复）
     * 
     * @param context 流式处理上下文
     * @param config 算子配置
     * @param checkpoint 检查点位置
     * @return 数据流
     * @throws StreamingException 如果产生失败
     */
    Stream<Row> produceFromPosition(StreamingContext context, Object config, 
                                   CheckpointPosition checkpoint) 
            throws StreamingException;
    
    /**
     * 获取预估总行数
     * 
     * @param context 流式处理上下文
     * @param config 算子配置
     * @return 预估总行数
     */
    long getEstimatedRowCount(StreamingContext context, Object config);
    
    /**
     * 是否有更多数据
     * 
     * @param context 流式处理上下文
     * @param config 算子配置
     * @return 是否有更多数据
     */
    default boolean hasMoreData(StreamingContext context, Object config) {
        // Defaults to true, so a source without an override always reports more data. A loop
        // driven by this needs another way to stop.
        return true;
    }
    
    /**
     * 默认实现：Source不处理输入流
     */
    @Override
    default Stream<Row> process(Stream<Row> input) throws StreamingException {
        // Sources start a pipeline through produce or produceFromPosition. Calling process always
        // throws with code SOURCE_NO_PROCESS.
        throw new StreamingException("SOURCE_NO_PROCESS", 
            "Source operator should use produce() method instead of process()");
    }
    
    @Override
    default String getOperatorType() {
        return "SOURCE";
    }
}
