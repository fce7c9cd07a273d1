/*
 * Callback for bus events; supports lets an implementation filter event types, and accepts every
 * type by default.
 */
package com.dornemex.abi.etl.batch.event;

/**
 * 事件监听器接口
 */
@FunctionalInterface
public interface BatchEventListener {
    
    /**
     * 处理事件
     * @param event 事件对象
     */
    void onEvent(BatchEvent event);
    
    /**
     * 是否支持该事件类型（默认返回true）
     */
    default boolean supports(BatchEventType eventType) {
        return true;
    }
}
