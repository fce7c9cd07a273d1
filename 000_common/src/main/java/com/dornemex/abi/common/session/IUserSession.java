/*
 * Declares the same keyed store as IGlobalSession (text, counters, bytes, sets and hashes) but for
 * the values of one user session; SessionUtil returns one MemorySession per session id as the
 * instance.
 */
package com.dornemex.abi.common.session;

import com.dornemex.abi.common.cache.ISessionCacheable;

import java.util.concurrent.TimeUnit;

/**
 * The session of one user: values kept for the user's requests. Each value lives until it is removed or its
 * time to live ends.
 */
public interface IUserSession {

    /**
     * @return the id of the session
     */
    String getId();

    /**
     * @return the text value of the key, null when absent or expired
     */
    String get(String key);

    /**
     * Keeps the value with no time to live; in MemorySession a null value deletes the key.
     */
    void set(String key, String value);

    void set(String key, String value, long timeToLive, TimeUnit unit);

    void remove(String key);

    /**
     * Keeps the model's JSON under its cache key for its timeout.
     */
    void setCache(ISessionCacheable cache);

    /**
     * @return the model kept under the key, decoded as the class; null when absent or expired
     */
    <T extends ISessionCacheable> T getCache(String key, Class<T> clz);

    void setBytesData(String key, byte[] data, long timeToLiveSeconds);

    /**
     * Null when the key is absent, expired or holds no byte array.
     */
    byte[] getByteData(String key);

    /**
     * Adds the delta to the number kept under the key (0 when absent).
     *
     * @return the new number
     */
    long incrBy(String key, long delta);

    /**
     * Lets the key's value live for the given time from now.
     */
    void expireAfter(String key, long timeToLive, TimeUnit unit);

    void addToSet(String key, String[] values, long timeToLive, TimeUnit unit);

    /**
     * Members that aren't there are ignored; MemorySession drops the key once the set is empty.
     */
    void removeSetValue(String key, String[] values);

    /**
     * @return the members of the set under the key, an empty array when absent
     */
    String[] getSetValues(String key);

    String hGet(String key, String field);

    void hSet(String key, String field, String value, long timeToLive, TimeUnit unit);

    /**
     * MemorySession drops the key once its last field is removed.
     */
    void hRemove(String key, String field);
}
