package com.dornemex.abi.etl.streaming.api;

/**
 * Sink执行结果
 * 由 StreamingSink.consume / getResult 返回
 */
public class StreamingSinkResult {
}
