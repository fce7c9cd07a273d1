/*
 * Session-cacheable error record addressed by tag. The static getCacheKey builds the key from a
 * tag alone, and the instance method yields the same key from this object's tag.
 */
package com.dornemex.abi.exceptionlog.model;

import com.dornemex.abi.common.cache.ISessionCacheable;
import com.dornemex.abi.util.JsonUtil;

/**
 * The error of a data extraction kept in the session under the extraction's tag, so that a later
 * publish of the same tag can record it instead of the missing data.
 */
public class ExceptionLogCache extends AbstractExceptionLog implements ISessionCacheable {

    private static final String KEY_PREFIX = "ExceptionLogCache.";

    private String tag;

    public static String getCacheKey(String tag) {
        // For tag t the key is "ExceptionLogCache." + t; a null tag gives a key ending in "null".
        return KEY_PREFIX + tag;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public String getCacheKey() {
        return getCacheKey(tag);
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
        // Returns a new decoded instance and leaves this object unchanged.
        return JsonUtil.decodeFromString(json, ExceptionLogCache.class);
    }
}
