package com.dornemex.abi.etl.streaming.events;

/**
 * 事件监听器接口 - 事件订阅的客户端
 *
 * <p><b>设计模式：</b> 观察者模式（Observer Pattern）
 *
 * <p><b>功能：</b>
 * <ul>
 *   <li>接收和处理特定类型的事件</li>
 *   <li>可以访问事件的元数据和载荷</li>
 * </ul>
 *
 * <p><b>线程安全：</b>
 * 监听器实现应该是线程安全的，因为可能会在 EventBus 的多个线程中调用
 */
@FunctionalInterface
public interface EventListener {

    /**
     * 处理事件的方法
     * @param event 接收到的事件
     */
    void onEvent(StreamingEvent event);

    /**
     * 判断该监听器是否应该接收特定类型的事件
     * @param eventType 事件类型
     * @return true表示应该接收该类型的事件，false表示忽略
     */
    default boolean supports(EventType eventType) {
        // Defaults to accepting every type; the bus still calls a listener only for the types it
        // subscribed to.
        return true;
    }
}
