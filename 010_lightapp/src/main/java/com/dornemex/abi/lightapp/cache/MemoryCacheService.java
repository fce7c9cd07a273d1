/*
 * Keeps cache entries in a concurrent map inside the process; setting a null value deletes the
 * key.
 */
package com.dornemex.abi.lightapp.cache;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 进程内缓存，供会话、一次性code、token使用
 */
public class MemoryCacheService implements ICacheService {

    private final ConcurrentHashMap<String, String> values = new ConcurrentHashMap<String, String>();

    @Override
    public String get(String key) {
        // ConcurrentHashMap rejects null keys, so a null key reads as a miss instead of throwing.
        return key == null ? null : values.get(key);
    }

    @Override
    public void set(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void remove(String key) {
        if (key != null) {
            values.remove(key);
        }
    }
}
