/*
 * Keeps one process-wide registry that maps each BatchEventType to its listeners and delivers
 * published events to them. Callers get the shared instance from getInstance, register with
 * subscribe, then call publish. publish looks up the event's type, asks each listener whether it
 * supports that type, and calls it either on the calling thread or on a daemon worker pool,
 * depending on asyncMode. Exceptions from a listener are caught per call, so one failing listener
 * does not stop delivery to the others.
 */
package com.dornemex.abi.etl.batch.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 事件总线 - 发布-订阅模式实现
 * 
 * 支持：
 * - 事件发布/订阅
 * - 同步/异步处理
 * 
 */
public class BatchEventBus {
    
    /**
     * Marked volatile and paired with the double-checked lock in getInstance so that other threads
     * see a fully built bus.
     */
    private static volatile BatchEventBus instance;
    private final Map<BatchEventType, List<BatchEventListener>> listeners;
    private final ExecutorService executorService;
    /**
     * Read once per listener dispatch, so a change applies to later deliveries, including those
     * not yet reached in a publish loop already running.
     */
    private volatile boolean asyncMode = false;
    
    private BatchEventBus() {
        this.listeners = new ConcurrentHashMap<>();
        // Workers are daemon threads, so pending async notifications do not keep the JVM alive.
        this.executorService = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "BatchEventBus-Worker");
            t.setDaemon(true);
            return t;
        });
    }
    
    public static BatchEventBus getInstance() {
        if (instance == null) {
            synchronized (BatchEventBus.class) {
                if (instance == null) {
                    instance = new BatchEventBus();
                }
            }
        }
        return instance;
    }
    
    /**
     * 设置异步模式
     */
    public void setAsyncMode(boolean async) {
        this.asyncMode = async;
    }
    
    /**
     * 订阅事件
     */
    public void subscribe(BatchEventType eventType, BatchEventListener listener) {
        // CopyOnWriteArrayList lets publish iterate a snapshot while other threads subscribe or
        // unsubscribe. Duplicates are kept, so a listener added twice receives each event twice.
        listeners.computeIfAbsent(eventType, k -> new CopyOnWriteArrayList<>())
                .add(listener);
    }
    
    /**
     * 订阅所有事件类型的监听器
     */
    public void subscribe(BatchEventListener listener) {
        // Adds the listener once for each of the 31 constants, so getTotalListenerCount rises by
        // 31 for a single call.
        for (BatchEventType type : BatchEventType.values()) {
            subscribe(type, listener);
        }
    }
    
    /**
     * 取消订阅
     */
    public void unsubscribe(BatchEventType eventType, BatchEventListener listener) {
        List<BatchEventListener> typeListeners = listeners.get(eventType);
        if (typeListeners != null) {
            // Removes only the first occurrence of a listener that was added more than once.
            typeListeners.remove(listener);
        }
    }
    
    /**
     * 发布事件
     */
    public void publish(BatchEvent event) {
        List<BatchEventListener> typeListeners = listeners.get(event.getType());
        if (typeListeners == null || typeListeners.isEmpty()) {
            return;
        }
        
        // 遍历所有监听器，异步模式下提交到线程池处理，否则同步通知
        for (BatchEventListener listener : typeListeners) {
            if (listener.supports(event.getType())) {
                if (asyncMode) {
                    // Once shutdown has run, submit throws RejectedExecutionException, so async
                    // publishing has to end before shutdown is called.
                    executorService.submit(() -> notifyListener(listener, event));
                } else {
                    notifyListener(listener, event);
                }
            }
        }
    }
    
    /**
     * 发布事件（通过类型和源）
     */
    public void publish(BatchEventType eventType, String source) {
        publish(new BatchEvent(eventType, source));
    }
    
    /**
     * 发布事件（通过类型、源和数据）
     */
    public void publish(BatchEventType eventType, String source, Map<String, Object> data) {
        publish(new BatchEvent(eventType, source, data));
    }
    
    /**
     * 通知监听器
     */
    private void notifyListener(BatchEventListener listener, BatchEvent event) {
        try {
            listener.onEvent(event);
        } catch (Exception e) {
            // 记录错误但不影响其他监听器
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
     * 获取注册的监听器数量
     */
    public int getListenerCount(BatchEventType eventType) {
        List<BatchEventListener> typeListeners = listeners.get(eventType);
        return typeListeners != null ? typeListeners.size() : 0;
    }
    
    /**
     * 获取总监听器数量
     */
    public int getTotalListenerCount() {
        return listeners.values().stream()
                .mapToInt(List::size)
                .sum();
    }
}
