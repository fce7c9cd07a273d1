/*
 * Keeps one temporary box-stream file name in the user's session cache under a fixed key,
 * converted to and from JSON through JsonUtil. setCache stores an instance and getCache reads it
 * back by the same key.
 */
package com.dornemex.abi.common.cache;

import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.util.JsonUtil;

/**
 * 会话中缓存的box流临时文件名
 */
public class BoxFileNameCache implements ISessionCacheable {

    /**
     * Shared by getCacheKey and getCache, so an instance stored through setCache is found under
     * this same key when read back.
     */
    private static final String KEY = "BoxFileNameCache";

    private String filename;

    public static void setCache(BoxFileNameCache cache) {
        SessionUtil.setCache(cache);
    }

    public static BoxFileNameCache getCache() {
        return SessionUtil.getCache(KEY, BoxFileNameCache.class);
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    @Override
    public String getCacheKey() {
        return KEY;
    }

    @Override
    public int getTimeoutSeconds() {
        return 0;
    }

    @Override
    public String toJson() {
        return JsonUtil.encodeToString(this);
    }

    @Override
    public ISessionCacheable fromJson(String json) {
        return JsonUtil.decodeFromString(json, BoxFileNameCache.class);
    }
}
