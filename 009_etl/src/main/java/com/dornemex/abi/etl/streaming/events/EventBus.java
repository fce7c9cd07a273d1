/*
 * Keeps one process-wide registry from each EventType to its listeners and hands every published
 * StreamingEvent to the listeners registered under that event's type. Listeners subscribe for one
 * type or for all types. publish then calls each matching listener either on the caller's thread
 * or on a shared thread pool, chosen by a mode flag. The registry, the flag and the pool are
 * shared by every caller of getInstance, so clear, setAsyncMode and shutdown affect all publishers
 * at once.
 */
package com.dornemex.abi.etl.streaming.events;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 事件总线 - 事件发布/订阅的核心组件
 *
 * <p><b>设计模式：</b> 观察者模式（Observer Pattern）
 *
 * <p><b>核心功能：</b>
 * <ul>
 *   <li>事件发布和订阅</li>
 *   <li>线程安全的事件分发</li>
 *   <li>同步和异步事件处理</li>
 *   <li>事件过滤和路由</li>
 * </ul>
 *
 * <p><b>线程安全：</b>
 * <ul>
 *   <li>使用 ConcurrentHashMap 存储监听器</li>
 *   <li>使用 CopyOnWriteArrayList 支持并发读取</li>
 *   <li>支持多线程并发发布事件</li>
 * </ul>
 */
public class EventBus {

    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile EventBus instance;

    /**
     * Each per-type list keeps subscription order and allows duplicates, so a listener subscribed
     * twice under one type runs twice per event.
     */
    private final Map<EventType, List<EventListener>> listeners;
    private final ExecutorService executorService;
    private volatile boolean asyncMode = false;

    private EventBus() {
        this.listeners = new ConcurrentHashMap<>();
        // A cached pool makes a new thread whenever none is idle, so in async mode the listeners
        // for one event can run at the same time and in no fixed order.
        this.executorService = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "EventBus-Worker");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * 获取事件总线单例实例
     */
    public static EventBus getInstance() {
        if (instance == null) {
            synchronized (EventBus.class) {
                if (instance == null) {
                    instance = new EventBus();
                }
            }
        }
        return instance;
    }

    /**
     * 设置异步模式
     * @param async true为异步模式，false为同步模式
     */
    public void setAsyncMode(boolean async) {
        this.asyncMode = async;
    }

    /**
     * 订阅特定类型的事件
     * @param eventType 事件类型
     * @param listener 事件监听器
     */
    public void subscribe(EventType eventType, EventListener listener) {
        // computeIfAbsent creates a type's list atomically, so two first subscriptions to the same
        // type end up in one list.
        listeners.computeIfAbsent(eventType, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /**
     * 订阅所有类型的事件
     * @param listener 事件监听器
     */
    public void subscribe(EventListener listener) {
        // Adds the listener once under each of the 33 EventType constants, so
        // getTotalListenerCount grows by 33 for this one call.
        for (EventType eventType : EventType.values()) {
            subscribe(eventType, listener);
        }
    }

    /**
     * 取消订阅特定事件
     * @param eventType 事件类型
     * @param listener 事件监听器
     */
    public void unsubscribe(EventType eventType, EventListener listener) {
        List<EventListener> typeListeners = listeners.get(eventType);
        if (typeListeners != null) {
            // List.remove drops only the first occurrence, and an emptied list stays in the map.
            typeListeners.remove(listener);
        }
    }

    /**
     * 发布事件
     * @param event 事件对象
     */
    public void publish(StreamingEvent event) {
        List<EventListener> typeListeners = listeners.get(event.getType());
        if (typeListeners == null || typeListeners.isEmpty()) {
            return;
        }

        for (EventListener listener : typeListeners) {
            if (listener.supports(event.getType())) {
                // asyncMode is read again for each listener, so a setAsyncMode call during a
                // publish can switch the mode partway through the loop.
                if (asyncMode) {
                    executorService.submit(() -> notifyListener(listener, event));
                } else {
                    notifyListener(listener, event);
                }
            }
        }
    }

    /**
     * 发布事件（便捷方法）
     * @param eventType 事件类型
     * @param source 事件来源
     */
    public void publish(EventType eventType, String source) {
        publish(new StreamingEvent(eventType, source));
    }

    /**
     * 发布事件（带载荷）
     * @param eventType 事件类型
     * @param source 事件来源
     * @param payload 事件载荷
     */
    public void publish(EventType eventType, String source, Map<String, Object> payload) {
        publish(new StreamingEvent(eventType, source, payload));
    }

    /**
     * 通知监听器
     */
    private void notifyListener(EventListener listener, StreamingEvent event) {
        try {
            // An Exception from one listener is caught here and only its message is printed, so
            // the remaining listeners still run and publish does not throw for it.
            listener.onEvent(event);
        } catch (Exception e) {
            // 防止单个监听器故障影响其他监听器
            System.err.println("Event handling error: " + e.getMessage());
        }
    }

    /**
     * 清空所有监听器
     */
    public void clear() {
        listeners.clear();
    }

    /**
     * 关闭事件总线
     */
    public void shutdown() {
        executorService.shutdown();
    }

    /**
     * 获取特定事件类型的监听器数量
     */
    public int getListenerCount(EventType eventType) {
        List<EventListener> typeListeners = listeners.get(eventType);
        return typeListeners != null ? typeListeners.size() : 0;
    }

    /**
     * 获取所有监听器总数
     */
    public int getTotalListenerCount() {
        // Counts subscriptions, not distinct listeners: one listener subscribed to all types
        // counts 33 times.
        return listeners.values().stream().mapToInt(List::size).sum();
    }
}
