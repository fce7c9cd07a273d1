/*
 * Minimal string-to-string cache contract, used by the caches that CacheServiceFactory registers
 * and CacheUtil fetches by name.
 */
package com.dornemex.abi.lightapp.cache;

public interface ICacheService {
    
    /**
     * 获得缓存信息
     * 
     * @param key
     * @return
     */
    String get(String key);

    /**
     * 设置缓存信息
     * 
     * @param key
     * @param value
     */
    void set(String key, String value);
    
    /**
     * 删除缓存信息
     * 
     * @param key
     */
    void remove(String key);
}
