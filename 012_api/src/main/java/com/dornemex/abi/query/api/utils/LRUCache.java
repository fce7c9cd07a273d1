/*
 * Wraps an access-ordered LinkedHashMap whose removeEldestEntry hook trims it after each put.
 */
package com.dornemex.abi.query.api.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 定长的最近最少使用缓存：超出容量时淘汰最久未访问的项。各方法同步，可供多线程共用。
 */
public class LRUCache<K, V> {

    private final Map<K, V> map;

    public LRUCache(final int capacity) {
        // The third argument true selects access order, so get moves an entry to the end. With
        // capacity 2, the calls put a, put b, get a, put c evict b.
        this.map = new LinkedHashMap<K, V>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > capacity;
            }
        };
    }

    public synchronized boolean containsKey(K key) {
        return map.containsKey(key);
    }

    public synchronized V get(K key) {
        return map.get(key);
    }

    public synchronized void put(K key, V value) {
        map.put(key, value);
    }
}
