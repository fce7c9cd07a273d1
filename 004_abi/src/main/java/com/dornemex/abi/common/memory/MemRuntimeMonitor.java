/*
 * Runs a singleton that, on a daemon thread, periodically measures old generation usage (or whole
 * heap usage when no suitable pool exists). It maps the ratio to a MemWarningLevel and notifies
 * observers in priority order. Scan listeners bracket every round with onStart and onFinished.
 * Observers and listeners live in concurrent collections, so they can change while scans run.
 */
package com.dornemex.abi.common.memory;

import com.dornemex.abi.util.LogUtil;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 定时扫描老年代（没有老年代内存池时为整个堆）的占用率，按告警级别通知已登记的观察者。
 * 扫描间隔（毫秒）取设置 abi.memory.scan.interval，默认 1000
 */
public class MemRuntimeMonitor {

    /**
     * Created when the class loads, which also starts the scan thread.
     */
    private static final MemRuntimeMonitor INSTANCE = new MemRuntimeMonitor();

    private final Map<String, MemoryObserver> observers = new ConcurrentHashMap<String, MemoryObserver>();

    private final List<MemScanListener> scanListeners = new CopyOnWriteArrayList<MemScanListener>();

    /**
     * Initialized before the constructor body runs, so the first scheduled scan already sees the
     * chosen pool or null.
     */
    private final MemoryPoolMXBean oldSpacePool = findOldSpacePool();

    private MemRuntimeMonitor() {
        // Read from a JVM system property. It must be positive, because scheduleWithFixedDelay
        // rejects a zero or negative delay and class initialization would then fail.
        long interval = Long.getLong("abi.memory.scan.interval", 1000L);
        ScheduledExecutorService scanner = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "abi-mem-monitor");
            // A daemon thread, so the scanner never keeps the JVM from exiting.
            thread.setDaemon(true);
            return thread;
        });
        scanner.scheduleWithFixedDelay(this::scan, interval, interval, TimeUnit.MILLISECONDS);
    }

    public static MemRuntimeMonitor getInstance() {
        return INSTANCE;
    }

    /**
     * 同一 id 的观察者已登记时不替换
     */
    public void registerIfAbsent(MemoryObserver observer) {
        observers.putIfAbsent(observer.getObserverId(), observer);
    }

    public void unRegister(String observerId) {
        observers.remove(observerId);
    }

    /**
     * 不检查重复登记
     */
    public void unSafeAddScanListener(MemScanListener listener) {
        scanListeners.add(listener);
    }

    /**
     * 老年代占用率，0 到 1
     */
    public double getOldSpaceUsedPercent() {
        MemoryUsage usage = oldSpacePool != null ? oldSpacePool.getUsage()
                : ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        // An undefined max is reported as -1, so committed memory is used instead. Example: 600 MB
        // used of a 1000 MB max gives 0.6. When both values are nonpositive, the ratio is 0.
        long max = usage.getMax() > 0 ? usage.getMax() : usage.getCommitted();
        return max <= 0 ? 0D : (double) usage.getUsed() / max;
    }

    private void scan() {
        try {
            for (MemScanListener listener : scanListeners) {
                listener.onStart();
            }
            double ratio = getOldSpaceUsedPercent();
            MemWarningLevel level = MemWarningLevel.fromRatio(ratio);
            List<MemoryObserver> notified = new ArrayList<MemoryObserver>(observers.values());
            // Sorting a copy leaves the map untouched; the highest priority is notified first.
            notified.sort(Comparator.comparingInt(MemoryObserver::getPriority).reversed());
            for (MemoryObserver observer : notified) {
                // Example: a ratio of 0.82 gives YELLOW (2), so an observer whose lowest level is
                // BLUE (1) is notified and one set to ORANGE (3) is not.
                if (level.getPriority() >= observer.lowestLevel().getPriority()) {
                    observer.notifyMemoryWarning(level, ratio);
                }
            }
            for (MemScanListener listener : scanListeners) {
                listener.onFinished();
            }
        } catch (RuntimeException e) {
            LogUtil.error("memory scan failed", e);
        }
    }

    private static MemoryPoolMXBean findOldSpacePool() {
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            String name = pool.getName();
            // Takes the first heap pool whose name mentions Old or Tenured and that supports usage
            // thresholds.
            if (pool.getType() == MemoryType.HEAP && (name.contains("Old") || name.contains("Tenured"))
                    && pool.isUsageThresholdSupported()) {
                return pool;
            }
        }
        return null;
    }
}
