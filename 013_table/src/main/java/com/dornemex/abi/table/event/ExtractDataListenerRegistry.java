/*
 * Keeps one static, process-wide list of extract-data listeners; the copy-on-write list lets
 * callers iterate getListeners while others register.
 */
package com.dornemex.abi.table.event;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 分析表提取数据完成监听器注册表
 */
public class ExtractDataListenerRegistry {

    private static final CopyOnWriteArrayList<IExtractDataListener> listeners = new CopyOnWriteArrayList<>();

    public static void register(IExtractDataListener listener) {
        if (listener == null) {
            return;
        }
        // Null is ignored and a listener already present by equals is not added twice.
        listeners.addIfAbsent(listener);
    }

    public static List<IExtractDataListener> getListeners() {
        return Collections.unmodifiableList(listeners);
    }
}
