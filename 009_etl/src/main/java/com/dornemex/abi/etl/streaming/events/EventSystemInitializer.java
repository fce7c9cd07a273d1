package com.dornemex.abi.etl.streaming.events;

/**
 * 事件系统初始化器 - 初始化事件总线和日志处理器
 *
 * <p><b>用途：</b>
 * <ul>
 *   <li>在应用启动时初始化事件系统</li>
 *   <li>注册默认的事件监听器（如日志处理器）</li>
 * </ul>
 *
 * <p><b>使用示例：</b>
 * <pre>{@code
 * // 应用启动时调用（通常在主程序开始时）
 * EventSystemInitializer.initialize();
 *
 * // 稍后可以注册自定义监听器
 * EventSystemInitializer.registerListener(myListener);
 * }</pre>
 */
public class EventSystemInitializer {

    /**
     * 初始化事件系统
     *
     * <p><b>默认行为：</b>
     * <ul>
     *   <li>注册全局日志处理器</li>
     * </ul>
     */
    public static void initialize() {
        // Each call adds another logging handler, so calling initialize twice logs every event
        // twice.
        EventBus eventBus = EventBus.getInstance();

        // 注册全局日志处理器
        eventBus.subscribe(new LoggingEventHandler());

        // On a fresh bus this reports 33: the single handler counted once for each event type.
        System.out.println("Event system initialized with " + eventBus.getTotalListenerCount() + " listeners");
    }

    /**
     * 注册自定义事件监听器
     *
     * @param listener 事件监听器
     */
    public static void registerListener(EventListener listener) {
        EventBus.getInstance().subscribe(listener);
    }

    /**
     * 注册特定类型的事件监听器
     *
     * @param eventType 事件类型
     * @param listener 事件监听器
     */
    public static void registerListener(com.dornemex.abi.etl.streaming.events.EventType eventType,
                                        EventListener listener) {
        EventBus.getInstance().subscribe(eventType, listener);
    }

    /**
     * 重置事件系统（主要用于测试）
     */
    public static void reset() {
        // Removes every listener, including the logging handler; call initialize again to restore
        // logging.
        EventBus.getInstance().clear();
    }
}
