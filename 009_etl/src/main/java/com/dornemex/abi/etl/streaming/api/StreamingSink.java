/*
 * Sink operators end a pipeline: they consume a row stream into a target system and report a
 * StreamingSinkResult. The default process runs consume and returns an empty stream, so a sink can
 * be used wherever process is called. Its operator type is "SINK".
 */
package com.dornemex.abi.etl.streaming.api;

import com.dornemex.abi.etl.streaming.exception.StreamingException;

import java.util.stream.Stream;

/**
 * 流式Sink算子接口
 * 消费数据流，写入目标系统
 */
public interface StreamingSink extends StreamingOperator {
    
    /**
     * 消费数据流
     * 
     * @param inputStream 输入数据流
     * @return Sink执行结果
     * @throws StreamingException 如果消费失败
     */
    StreamingSinkResult consume(Stream<Row> inputStream) throws StreamingException;
    
    /**
     * 获取Sink执行结果
     * 
     * @return Sink执行结果
     */
    StreamingSinkResult getResult();
    
    /**
     * 默认实现：Sink不产生输出流
     */
    @Override
    default Stream<Row> process(Stream<Row> input) throws StreamingException {
        // consume's return value is dropped here; callers who need it call consume directly or use
        // getResult.
        consume(input);
        // An empty stream, so nothing flows past the sink.
        return Stream.empty();
    }
    
    @Override
    default String getOperatorType() {
        return "SINK";
    }
}
