/*
 * Implements both session interfaces on one ConcurrentHashMap from key to Entry, where an Entry
 * holds any value (String, Long, byte array, unmodifiable Set or Map) and its expiry instant.
 * Every read goes through entry(), which drops an expired value lazily and marks the session as
 * used; writes go through put(), which treats a null value as a delete. Read-modify-write
 * operations are synchronized on the session and store a new immutable value each time, so
 * unsynchronized readers never see a half-changed set or map.
 */
package com.dornemex.abi.common.session;

import com.dornemex.abi.common.cache.ISessionCacheable;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * A session held in the memory of the server. Values expire at the end of their time to live;
 * the expired ones are dropped when read and by SessionUtil's periodic sweep.
 */
class MemorySession implements IGlobalSession, IUserSession {

    /**
     * An instant that is never reached; also the result for no time to live or for one that would
     * overflow.
     */
    private static final long NEVER = Long.MAX_VALUE;

    private static final class Entry {
        private final Object value;
        /**
         * Volatile because expireAfter changes it in place while other threads read it without a
         * lock.
         */
        private volatile long expireAt;

        private Entry(Object value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }

        private boolean isExpired(long now) {
            return expireAt <= now;
        }
    }

    private final String id;
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();
    /**
     * Read by SessionUtil's sweep to drop idle user sessions; every access refreshes it, even one
     * with a null key.
     */
    private volatile long lastAccess = System.currentTimeMillis();

    MemorySession(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    private static long expireAt(long timeToLive, TimeUnit unit) {
        if (timeToLive <= 0 || unit == null) {
            return NEVER;
        }
        long millis = unit.toMillis(timeToLive);
        long now = System.currentTimeMillis();
        // Capping avoids long overflow: with now at 1000, a time of Long.MAX_VALUE ms passes NEVER
        // - now, so NEVER is returned instead of a negative instant. 30 seconds at now 1000 gives
        // 31000.
        return millis >= NEVER - now ? NEVER : now + millis;
    }

    private Entry entry(String key) {
        lastAccess = System.currentTimeMillis();
        if (key == null) {
            return null;
        }
        Entry entry = entries.get(key);
        if (entry != null && entry.isExpired(lastAccess)) {
            // The two-argument remove drops only this expired entry, not a fresh value that
            // another thread has just stored.
            entries.remove(key, entry);
            return null;
        }
        return entry;
    }

    private void put(String key, Object value, long expireAt) {
        lastAccess = System.currentTimeMillis();
        if (key == null) {
            return;
        }
        if (value == null) {
            entries.remove(key);
        } else {
            entries.put(key, new Entry(value, expireAt));
        }
    }

    long getLastAccess() {
        return lastAccess;
    }

    boolean isEmpty() {
        return entries.isEmpty();
    }

    void removeExpired() {
        long now = System.currentTimeMillis();
        entries.entrySet().removeIf(e -> e.getValue().isExpired(now));
    }

    @Override
    public String get(String key) {
        Entry entry = entry(key);
        if (entry == null) {
            return null;
        }
        Object value = entry.value;
        // Counters from incrBy are stored as Long and read back as decimal text; sets, hashes and
        // byte arrays give null.
        return value instanceof String ? (String) value : (value instanceof Long ? value.toString() : null);
    }

    @Override
    public void set(String key, String value) {
        put(key, value, NEVER);
    }

    @Override
    public void set(String key, String value, long timeToLive, TimeUnit unit) {
        put(key, value, expireAt(timeToLive, unit));
    }

    @Override
    public void remove(String key) {
        lastAccess = System.currentTimeMillis();
        if (key != null) {
            entries.remove(key);
        }
    }

    @Override
    public void setCache(ISessionCacheable cache) {
        if (cache == null) {
            return;
        }
        // The timeout is taken as seconds; zero or less keeps the cache with no expiry.
        put(cache.getCacheKey(), cache.toJson(), expireAt(cache.getTimeoutSeconds(), TimeUnit.SECONDS));
    }

    @Override
    public <T extends ISessionCacheable> T getCache(String key, Class<T> clz) {
        String json = get(key);
        if (json == null) {
            return null;
        }
        try {
            // The class needs a no-argument constructor, which may be private; fromJson runs on
            // that new instance and its result is cast. A missing or failing constructor becomes
            // an IllegalStateException.
            Constructor<T> constructor = clz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return clz.cast(constructor.newInstance().fromJson(json));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't decode the session cache " + key + " as " + clz.getName(), e);
        }
    }

    @Override
    public void setBytesData(String key, byte[] data, long timeToLiveSeconds) {
        // The bytes are copied on the way in and, in getByteData, on the way out, so neither
        // writer nor reader can change the stored array.
        put(key, data == null ? null : data.clone(), expireAt(timeToLiveSeconds, TimeUnit.SECONDS));
    }

    @Override
    public byte[] getByteData(String key) {
        Entry entry = entry(key);
        return entry != null && entry.value instanceof byte[] ? ((byte[]) entry.value).clone() : null;
    }

    @Override
    public synchronized long incrBy(String key, long delta) {
        Entry entry = entry(key);
        long current = 0;
        long expireAt = NEVER;
        if (entry != null) {
            // Text from set() is parsed, so "5" plus 2 gives 7, and a non-number throws
            // NumberFormatException. The old expiry is kept; an absent key starts at 0 with none.
            current = entry.value instanceof Long ? (Long) entry.value : Long.parseLong(String.valueOf(entry.value));
            expireAt = entry.expireAt;
        }
        long next = current + delta;
        put(key, next, expireAt);
        return next;
    }

    @Override
    public void expireAfter(String key, long timeToLive, TimeUnit unit) {
        Entry entry = entry(key);
        if (entry != null) {
            // The entry is changed in place rather than replaced; an absent or expired key is left
            // alone.
            entry.expireAt = expireAt(timeToLive, unit);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized void addToSet(String key, String[] values, long timeToLive, TimeUnit unit) {
        Entry entry = entry(key);
        Set<String> set = new LinkedHashSet<>();
        // A non-set value under the key is replaced by the new set; members keep their first
        // insertion order and duplicates merge.
        if (entry != null && entry.value instanceof Set) {
            set.addAll((Set<String>) entry.value);
        }
        if (values != null) {
            Collections.addAll(set, values);
        }
        put(key, Collections.unmodifiableSet(set), expireAt(timeToLive, unit));
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized void removeSetValue(String key, String[] values) {
        Entry entry = entry(key);
        if (entry == null || !(entry.value instanceof Set) || values == null) {
            return;
        }
        // Copied first, because the stored set is unmodifiable.
        Set<String> set = new LinkedHashSet<>((Set<String>) entry.value);
        for (String value : values) {
            set.remove(value);
        }
        // An empty set is deleted instead of stored; otherwise the old expiry is kept.
        if (set.isEmpty()) {
            entries.remove(key);
        } else {
            put(key, Collections.unmodifiableSet(set), entry.expireAt);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public String[] getSetValues(String key) {
        Entry entry = entry(key);
        if (entry == null || !(entry.value instanceof Set)) {
            return new String[0];
        }
        // A snapshot: later changes to the key don't reach the returned array.
        return ((Set<String>) entry.value).toArray(new String[0]);
    }

    @Override
    @SuppressWarnings("unchecked")
    public String hGet(String key, String field) {
        Entry entry = entry(key);
        if (entry == null || !(entry.value instanceof Map)) {
            return null;
        }
        return ((Map<String, String>) entry.value).get(field);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized void hSet(String key, String field, String value, long timeToLive, TimeUnit unit) {
        Entry entry = entry(key);
        Map<String, String> hash = new LinkedHashMap<>();
        // As in addToSet, a non-hash value is overwritten, and every hSet restarts the key's
        // expiry from now.
        if (entry != null && entry.value instanceof Map) {
            hash.putAll((Map<String, String>) entry.value);
        }
        if (value == null) {
            hash.remove(field);
        } else {
            hash.put(field, value);
        }
        put(key, Collections.unmodifiableMap(hash), expireAt(timeToLive, unit));
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized void hRemove(String key, String field) {
        Entry entry = entry(key);
        if (entry == null || !(entry.value instanceof Map)) {
            return;
        }
        Map<String, String> hash = new LinkedHashMap<>((Map<String, String>) entry.value);
        hash.remove(field);
        // Removing the last field deletes the key; otherwise the expiry is kept.
        if (hash.isEmpty()) {
            entries.remove(key);
        } else {
            put(key, Collections.unmodifiableMap(hash), entry.expireAt);
        }
    }
}
