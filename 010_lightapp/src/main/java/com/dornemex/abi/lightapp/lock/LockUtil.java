/*
 * Runs work one call at a time per key, using one ReentrantLock per key kept in a static map.
 */
package com.dornemex.abi.lightapp.lock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 按key加锁执行：同一个key的操作依次执行，不同key互不影响
 */
public class LockUtil {

    private static final ConcurrentHashMap<String, ReentrantLock> LOCKS = new ConcurrentHashMap<String, ReentrantLock>();

    public static void process(String key, ILockedService service) {
        // computeIfAbsent gives every thread the same lock for a key, and a null key maps to
        // "null".
        ReentrantLock lock = LOCKS.computeIfAbsent(String.valueOf(key), k -> new ReentrantLock());
        lock.lock();
        try {
            service.process();
        } finally {
            lock.unlock();
        }
    }
}
