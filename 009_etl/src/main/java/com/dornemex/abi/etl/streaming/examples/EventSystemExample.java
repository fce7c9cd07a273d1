/*
 * Runs a console demo of the event system: it initializes the event system, subscribes four
 * handlers on the shared EventBus instance, then publishes a scripted sequence of engine,
 * operator, data and checkpoint events through one EventPublisher. main fixes the order so that
 * every handler is registered before the first event is published. Each handler reads its payload
 * by key and casts it, so it depends on the publisher storing values of exactly those types under
 * those keys.
 */
package com.dornemex.abi.etl.streaming.examples;

import com.dornemex.abi.etl.streaming.events.EventBus;
import com.dornemex.abi.etl.streaming.events.EventPublisher;
import com.dornemex.abi.etl.streaming.events.EventSystemInitializer;
import com.dornemex.abi.etl.streaming.events.EventType;

/**
 * 事件系统使用示例
 */
public class EventSystemExample {
    
    public static void main(String[] args) {
        // 1. 初始化事件系统
        EventSystemInitializer.initialize();
        
        // 2. 注册自定义事件处理器
        registerCustomHandlers();
        
        // 3. 模拟事件发布
        demonstrateEventPublishing();
    }
    
    /**
     * 注册自定义事件处理器
     */
    private static void registerCustomHandlers() {
        EventBus eventBus = EventBus.getInstance();
        
        // 订阅ENGINE_COMPLETE事件
        eventBus.subscribe(EventType.ENGINE_COMPLETE, event -> {
            // Casting straight into a primitive unboxes the value. A missing "success" or "timeMs"
            // entry throws NullPointerException inside the handler, and a value of another boxed
            // type throws ClassCastException.
            boolean success = (Boolean) event.getPayload("success");
            long timeMs = (Long) event.getPayload("timeMs");
            if (success) {
                System.out.println("[通知] ETL执行成功! 耗时: " + timeMs + "ms");
            } else {
                System.err.println("[告警] ETL执行失败!");
            }
        });
        
        // 订阅DATA_OUTPUT事件
        eventBus.subscribe(EventType.DATA_OUTPUT, event -> {
            // Both counts must arrive as Integer. A Long stored under either key would fail this
            // cast.
            int processed = (Integer) event.getPayload("processed");
            int inserted = (Integer) event.getPayload("inserted");
            System.out.println("[统计] 数据处理进度: processed=" + processed + ", inserted=" + inserted);
        });
        
        // 订阅CHECKPOINT_CREATE事件
        eventBus.subscribe(EventType.CHECKPOINT_CREATE, event -> {
            String operatorId = (String) event.getPayload("operatorId");
            // The offset is unboxed from a Long, which matches the 800L argument passed to
            // checkpointCreate below.
            long offset = (Long) event.getPayload("offset");
            System.out.println("[审计] 检查点创建: operator=" + operatorId + ", offset=" + offset);
        });
        
        // 订阅ENGINE_ERROR事件
        eventBus.subscribe(EventType.ENGINE_ERROR, event -> {
            Exception e = (Exception) event.getPayload("exception");
            System.err.println("[错误日志] ETL错误: " + e.getMessage());
        });
    }
    
    /**
     * 演示事件发布
     */
    private static void demonstrateEventPublishing() {
        // The calls below script one run: 1000 rows produced, 800 kept by the filter, 800 output
        // and checkpointed at offset 800, then completion after 1500 ms with success set to true.
        EventPublisher publisher = new EventPublisher("Example");
        
        System.out.println("\n========== 事件发布演示 ==========\n");
        
        // 模拟引擎启动
        publisher.engineStart(3);
        
        // 模拟算子初始化
        publisher.operatorInit("StreamingSourceOperator for table: test_data");
        
        // 模拟数据产出
        publisher.dataProduce(1000);
        
        // 模拟数据过滤
        publisher.dataFilter(1000, 800);
        
        // 模拟数据输出
        publisher.dataOutput(800, 800);
        
        // 模拟检查点创建
        publisher.checkpointCreate("streaming-source", 800L);
        
        // 模拟引擎完成
        publisher.engineComplete(1500L, true);
        
        System.out.println("\n========== 演示完成 ==========\n");
    }
}
