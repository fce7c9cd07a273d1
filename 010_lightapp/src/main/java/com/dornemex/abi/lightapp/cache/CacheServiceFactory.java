/*
 * Keeps a process-wide registry from cache name to ICacheService. Implementations must be
 * registered with regist before getCacheServiceImpl can return them; until then, a lookup returns
 * null.
 */
package com.dornemex.abi.lightapp.cache;

import java.util.HashMap;
import java.util.Map;

public class CacheServiceFactory {

    public static final String CACHE_NAME_SESSION = "ehcache-session";// ehcache缓存Session
    public static final String CACHE_NAME_CODE = "ehcache-code";// ehcache缓存Code
    public static final String CACHE_NAME_TOKEN = "ehcache-token";// ehcache缓存Token

    private static Map<String, ICacheService> cacheServiceMap = new HashMap<String, ICacheService>();

    /**
     * Registering the same name again replaces the earlier service.
     */
    public static void regist(String cacheType, ICacheService cacheService) {
        cacheServiceMap.put(cacheType, cacheService);
    }

    public static ICacheService getCacheServiceImpl(String cacheType) {
        return cacheServiceMap.get(cacheType);
    }
}
