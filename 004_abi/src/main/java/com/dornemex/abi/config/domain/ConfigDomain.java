/*
 * Fetches configuration values for the current account. It reads a per-account hash in the global
 * session cache first, and queries the database through a lazily created ConfigDao only for keys
 * the cache did not supply. Values loaded from the database are written back to the cache with a
 * 300-second expiry. Keys missing from the database are cached as a marker string instead of null.
 */
package com.dornemex.abi.config.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.session.IGlobalSession;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.config.dao.ConfigDao;
import com.dornemex.abi.util.CollectionUtils;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ConfigDomain {

    private IDBExecutor dbExecutor;

    private UserContext userContext;

    private ConfigDao configDao;

    private static final String CONFIG_CACHE_KEY = ".config.cache";

    /**
     * Marker stored in the cache for keys with no database value; convertOriginal maps it back to
     * null.
     */
    private static final String CONFIG_CACHE_NULL_VALUE = "@ISNULL";

    public ConfigDomain(IDBExecutor dbExecutor, UserContext userContext) {
        this.dbExecutor = dbExecutor;
        this.userContext = userContext;
    }

    private ConfigDao getConfigDao() {
        if (configDao == null){
            configDao = new ConfigDao(this.dbExecutor);
        }

        return this.configDao;
    }

    /**
     * 批量获取配置数据，优先从缓存，如果没命中，则从数据库拿，然后设置到缓存
     */
    public Map<String, String> getConfigByKeysCache(List<String> keys) throws AbstractIntegratedException, SQLException {
        // Null or empty input returns an immutable empty map without touching the cache or the
        // database.
        if (CollectionUtils.isEmpty(keys)){
            return Collections.emptyMap();
        }

        Map<String, String> resultMap = new HashMap<String, String>(keys.size());
        IGlobalSession globalQingSession = SessionUtil.getGlobalSessionImpl();
        //1.从cache获取
        for (String key : keys){
            String value = globalQingSession.hGet(this.getConfigCacheKey(), key);
            // A cache miss (null) and the null marker both convert to null and are left out, so
            // those keys go on to the database step.
            if (this.convertOriginal(value) != null){
                resultMap.put(key, this.convertOriginal(value));
            }
        }

        //2.剩余的从db获取
        keys.removeAll(resultMap.keySet());
        // The preceding removeAll drops cache hits from the caller's list, so keys must be mutable
        // and is changed after this call returns.
        if (CollectionUtils.isNotEmpty(keys)){
            Map<String, String> dbMap = this.getConfigDao().getConfigByKeys(keys);
            for (String key : keys){
                String value = dbMap.get(key);
                // Every queried key is cached, found or not; absent ones get the marker.
                globalQingSession.hSet(this.getConfigCacheKey(), key, this.convertCache(dbMap.get(key)), 
                        300, TimeUnit.SECONDS);
                if (value != null){
                    resultMap.put(key, value);
                }
            }
        }

        return resultMap;
    }

    private String convertOriginal(String cacheValue){
        if (CONFIG_CACHE_NULL_VALUE.equals(cacheValue)){
            return null;
        }

        return cacheValue;
    }

    private String convertCache(String originalValue){
        if (originalValue == null){
            return CONFIG_CACHE_NULL_VALUE;
        }

        return originalValue;
    }

    private String getConfigCacheKey(){
        return this.userContext.getAccountId() + CONFIG_CACHE_KEY;
    }
}
