/*
 * Shortcuts that look up the session, code and token caches by their fixed names in
 * CacheServiceFactory; each returns null until that name has been registered.
 */
package com.dornemex.abi.lightapp.cache;

public class CacheUtil {
    
    public static ICacheService getCacheSessionService(){
        return CacheServiceFactory.getCacheServiceImpl(CacheServiceFactory.CACHE_NAME_SESSION);
    }
    
    public static ICacheService getCacheCodeService(){
        return CacheServiceFactory.getCacheServiceImpl(CacheServiceFactory.CACHE_NAME_CODE);
    }
    
    public static ICacheService getCacheTokenService(){
        return CacheServiceFactory.getCacheServiceImpl(CacheServiceFactory.CACHE_NAME_TOKEN);
    }
}
