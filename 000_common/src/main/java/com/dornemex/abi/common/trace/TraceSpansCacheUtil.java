/*
 * Stores finished spans as JSON lists in the user session, one list per kind and data source tag.
 * The tag comes from a thread-local set by setTag, so append and the later reads must run with the
 * same tag. appendToCacheLimitMax also clears TracerUtil's root spans when a trace ends.
 */
package com.dornemex.abi.common.trace;

import com.dornemex.abi.common.session.IUserSession;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the finished spans of a data source (its tag) in the user's session, by kind of work, so
 * that later steps and the trace views can read them.
 */
public class TraceSpansCacheUtil {

    /** Spans kept per tag and kind by appendToCacheLimitMax; the oldest are dropped beyond. */
    private static final int MAX_CACHED_SPANS = 50;

    /**
     * The time to live is passed again on every append, so each append restarts the list's expiry.
     */
    private static final long CACHE_TIME_TO_LIVE_MINUTES = 60;

    private static final String KEY_PREFIX = "traceSpans.";

    /**
     * The tag is thread-local: pooled threads keep it until setTag(null) removes it.
     */
    private static final ThreadLocal<String> TAG = new ThreadLocal<>();

    /**
     * The kinds of work whose spans are kept apart.
     */
    public enum TraceSpansCacheTypeEnum {
        EXECUTE,
        JOIN
    }

    private TraceSpansCacheUtil() {
    }

    /**
     * @return the data source tag of the work on this thread
     */
    public static String getTag() {
        return TAG.get();
    }

    public static void setTag(String tag) {
        if (tag == null) {
            TAG.remove();
        } else {
            TAG.set(tag);
        }
    }

    private static String cacheKey(String tag, TraceSpansCacheTypeEnum type) {
        // For example, tag "ds1" with EXECUTE gives the key "traceSpans.EXECUTE.ds1". A null tag
        // gives "traceSpans.EXECUTE.", which is shared by all untagged work.
        return KEY_PREFIX + type.name() + "." + (tag == null ? "" : tag);
    }

    public static List<TraceSpan> getCacheTraceSpans(String tag, TraceSpansCacheTypeEnum type) {
        String json = SessionUtil.getUserSessionImpl().get(cacheKey(tag, type));
        if (json == null) {
            return new ArrayList<>();
        }
        // Decoding yields TraceSpan objects, so attribute values come back in whatever types the
        // JSON decoder produces.
        List<TraceSpan> spans = JsonUtil.decodeFromStringToList(json, TraceSpan.class);
        return spans == null ? new ArrayList<>() : spans;
    }

    /**
     * Adds the span to the spans kept for the thread's tag.
     */
    public static void appendToCache(TraceSpansCacheTypeEnum type, TraceSpan traceSpan) {
        // Integer.MAX_VALUE effectively means no trimming, so this list grows until the session
        // entry expires.
        append(type, traceSpan, Integer.MAX_VALUE);
    }

    /**
     * Adds the span to the spans kept for the thread's tag, keeping the latest MAX_CACHED_SPANS.
     *
     * @param endOfTrace whether the span ends the thread's trace: its root spans are then forgotten
     */
    public static void appendToCacheLimitMax(TraceSpansCacheTypeEnum type, TraceSpan traceSpan, boolean endOfTrace) {
        try {
            append(type, traceSpan, MAX_CACHED_SPANS);
        } finally {
            // Runs in finally, so root spans are cleared even if an Error escapes the append.
            if (endOfTrace) {
                TracerUtil.clearCurrentThreadCache();
            }
        }
    }

    private static void append(TraceSpansCacheTypeEnum type, TraceSpan traceSpan, int max) {
        if (traceSpan == null) {
            return;
        }
        try {
            String key = cacheKey(getTag(), type);
            IUserSession session = SessionUtil.getUserSessionImpl();
            // Locking the session object serializes the read, add and write among threads that
            // share that object. Without the lock, two concurrent appends could each drop the
            // other's span.
            synchronized (session) {
                List<TraceSpan> spans = getCacheTraceSpans(getTag(), type);
                spans.add(traceSpan);
                // Drops the oldest spans first. With max 50 and 50 already kept, the new span
                // makes 51, and index 0 is removed.
                while (spans.size() > max) {
                    spans.remove(0);
                }
                session.set(key, JsonUtil.encodeToString(spans), CACHE_TIME_TO_LIVE_MINUTES, TimeUnit.MINUTES);
            }
        } catch (RuntimeException e) {
            LogUtil.warn("cache trace span failed: " + e.getMessage(), e);
        }
    }
}
