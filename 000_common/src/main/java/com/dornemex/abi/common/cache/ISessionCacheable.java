/*
 * Lets a session keep a model as text and rebuild it: toJson writes it under getCacheKey, and
 * fromJson, called on an instance, decodes one.
 */
package com.dornemex.abi.common.cache;

/**
 * A model that a session keeps as JSON under its cache key for its time to live.
 */
public interface ISessionCacheable {

    String getCacheKey();

    /**
     * @return how long the session keeps the model, in seconds (0 or less: as long as the session)
     */
    int getTimeoutSeconds();

    String toJson();

    /**
     * @return the model decoded from the JSON that toJson wrote
     */
    ISessionCacheable fromJson(String json);
}
