/*
 * Answers a data-trace request for a session. It hashes target and context into a key, checks the
 * cache through DataTraceDao, and on a miss builds prompts from the session's message history and
 * asks an LLM for a structured DataTraceInfo. A per-session, per-key lock with a second cache read
 * makes concurrent identical requests wait and then reuse the first result. Only non-empty results
 * are cached, and forceRefresh skips both reads and replaces the stored row. Any exception turns
 * into DataTraceInfo.empty() instead of propagating.
 */
package com.dornemex.abi.ai.trace.domain;

import com.dornemex.abi.ai.harness.domain.OpenCodeSessionDomain;
import com.dornemex.abi.ai.harness.opencode.sdk.model.session.SessionMessagesResponse;
import com.dornemex.abi.ai.llm.LlmChatClient;
import com.dornemex.abi.ai.trace.dao.DataTraceDao;
import com.dornemex.abi.ai.trace.model.DataTraceInfo;
import com.dornemex.abi.ai.trace.prompt.DataTracePromptTemplate;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.lock.ILock;
import com.dornemex.abi.common.lock.LockFactory;
import com.dornemex.abi.util.LogUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

public class DataTraceDomain {

    /**
     * The full lock key is this prefix, then sessionId, a colon and the trace key.
     */
    private static final String LOCK_KEY_PREFIX = "data_trace:";

    private final IDBExecutor dbExecutor;
    private final DataTraceDao traceDao;

    /**
     * The DAO and the session lookup in invokeLlm share this one executor.
     */
    public DataTraceDomain(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
        this.traceDao = new DataTraceDao(dbExecutor);
    }

    public DataTraceInfo trace(String sessionId, String context, String target) {
        // The default path consults the cache before calling the LLM.
        return trace(sessionId, context, target, false);
    }

    /**
     * 执行数据溯源分析
     *
     * @param forceRefresh true 时跳过缓存读取，强制调用 LLM 并覆盖缓存条目
     */
    public DataTraceInfo trace(String sessionId, String context, String target, boolean forceRefresh) {
        // Every log line below reports elapsed time measured from this start.
        long start = System.currentTimeMillis();
        LogUtil.info("数据溯源开始，sessionId=" + sessionId
                + ", contextLength=" + (context == null ? 0 : context.length())
                + ", targetLength=" + (target == null ? 0 : target.length())
                + ", forceRefresh=" + forceRefresh);

        try {
            // Only target and context feed the hash; sessionId is added separately to the lookup
            // and the lock, so identical text in two sessions is cached twice.
            String traceKey = computeTraceKey(target, context);

            // 缓存命中：key 相同时直接返回缓存结果。
            // forceRefresh=true 时跳过缓存读取，强制调用 LLM 并在写入前清除旧条目。
            if (!forceRefresh) {
                DataTraceInfo cached = traceDao.queryBySessionAndKey(sessionId, traceKey);
                if (cached != null) {
                    long elapsed = System.currentTimeMillis() - start;
                    LogUtil.info("数据溯源-缓存命中，sessionId=" + sessionId
                            + ", traceKey=" + traceKey + ", elapsedMs=" + elapsed);
                    return cached;
                }
            }

            // Scoping the lock by session and key keeps requests with different inputs from
            // blocking each other.
            String lockKey = LOCK_KEY_PREFIX + sessionId + ":" + traceKey;
            ILock lock = LockFactory.createGlobalLock(lockKey);
            try {
                lock.lock();
                // 双重检查：拿到锁后再查一次缓存（forceRefresh=true 时同样跳过）
                if (!forceRefresh) {
                    // Another caller may have inserted while this one waited for the lock; reading
                    // again avoids a second LLM call for the same input.
                    DataTraceInfo doubleCheck = traceDao.queryBySessionAndKey(sessionId, traceKey);
                    if (doubleCheck != null) {
                        long elapsed = System.currentTimeMillis() - start;
                        LogUtil.info("数据溯源-double-check缓存命中，sessionId=" + sessionId
                                + ", traceKey=" + traceKey + ", elapsedMs=" + elapsed);
                        return doubleCheck;
                    }
                }

                // The LLM call runs while the lock is held, so waiters block for its whole
                // duration.
                DataTraceInfo result = invokeLlm(sessionId, context, target);

                // 仅当结果有效时才写入缓存；空结果不写入，下次可重试
                if (!isEmptyResult(result)) {
                    // forceRefresh=true 时清除旧缓存条目，再写入新结果
                    if (forceRefresh) {
                        // Needed because insert never replaces a row; if the delete fails it is
                        // only logged and the insert still runs.
                        traceDao.deleteBySessionAndKey(sessionId, traceKey);
                    }
                    // Insert failures are logged inside the DAO and do not change the returned
                    // result.
                    traceDao.insert(sessionId, traceKey, context, target, result);
                }

                long elapsed = System.currentTimeMillis() - start;
                LogUtil.info("数据溯源完成，sessionId=" + sessionId
                        + ", traceType=" + result.getTraceType()
                        + ", stepsCount=" + (result.getTraceSteps() == null ? 0 : result.getTraceSteps().size())
                        + ", totalElapsedMs=" + elapsed);

                // An empty result is still returned to the caller, just not cached, so the next
                // call retries.
                return result;
            } finally {
                // Runs on every exit from the locked block, including the double-check return.
                lock.unlock();
            }
        } catch (Exception e) {
            // MD5, lock, history and LLM failures all end here, and the caller receives an empty
            // object instead of an exception.
            long elapsed = System.currentTimeMillis() - start;
            LogUtil.error("数据溯源调用失败，降级返回空结果，sessionId=" + sessionId
                    + ", totalElapsedMs=" + elapsed + ", error="
                    + e.getClass().getName() + ": " + e);
            return DataTraceInfo.empty();
        }
    }

    private DataTraceInfo invokeLlm(String sessionId, String context, String target) {
        // A new session domain is built on each call and wired to the same executor before
        // messages are fetched.
        OpenCodeSessionDomain sessionDomain = new OpenCodeSessionDomain();
        sessionDomain.setDBExecutor(dbExecutor);

        List<SessionMessagesResponse> messages = sessionDomain.getMessages(sessionId);
        LogUtil.info("数据溯源-会话历史获取完成，sessionId=" + sessionId
                + ", message=" + (messages == null ? 0 : messages.size()));

        // A null or empty message list yields an empty history string, not null.
        String history = SessionExtractor.extract(messages);
        LogUtil.info("数据溯源-会话文本提取完成，sessionId=" + sessionId
                + ", historyLength=" + history.length());

        String systemPrompt = DataTracePromptTemplate.systemPrompt();
        String userPrompt = DataTracePromptTemplate.userPrompt(history, context, target);
        LogUtil.info("数据溯源-Prompt构建完成，sessionId=" + sessionId
                + ", userPrompt=" + userPrompt);

        // The client is built from configuration on every call, and a fixed tag string is passed
        // along with the target type.
        LlmChatClient client = LlmChatClient.fromOpenCodeEmbeddedConfig();
        return client.chatStructured(systemPrompt, userPrompt, DataTraceInfo.class, "data-trace");
    }

    /**
     * 计算缓存唯一键：MD5(target + "\n" + context)
     */
    static String computeTraceKey(String target, String context) {
        // A newline separates target from context, and null counts as "", so null and "" give the
        // same key; for example, target "a" with context null hashes "a\n".
        String raw = (target == null ? "" : target) + "\n" + (context == null ? "" : context);
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(raw.getBytes(StandardCharsets.UTF_8));
            // MD5 produces 16 bytes, which become 32 hex characters.
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                // Masking with 0xFF turns the signed byte into 0..255, so -1 prints as "ff" rather
                // than a sign-extended value.
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            // The unchecked wrapper reaches the catch in trace, which returns an empty result.
            throw new IllegalStateException("MD5计算失败", e);
        }
    }

    static boolean isEmptyResult(DataTraceInfo result) {
        // A null result counts as empty and is never cached.
        if (result == null) {
            return true;
        }
        boolean typeEmpty = result.getTraceType() == null || result.getTraceType().isEmpty();
        boolean stepsEmpty = result.getTraceSteps() == null || result.getTraceSteps().isEmpty();
        // A result is empty only when both the type and the steps are missing; a type with no
        // steps, or steps with no type, is still cached.
        return typeEmpty && stepsEmpty;
    }
}
