package com.dornemex.abi.ai.harness.common;

import com.dornemex.abi.common.cache.ISessionCacheable;
import com.dornemex.abi.util.JsonUtil;

/**
 * 会话上下文：一个对话会话所关联的主题，按会话 id 缓存在全局会话中
 */
public class ChatContext implements ISessionCacheable {

    private static final String KEY_PREFIX = "abi.ai.harness.context.";

    private String sessionId;
    private String subjectId;

    public ChatContext() {
    }

    public ChatContext(String sessionId, String subjectId) {
        this.sessionId = sessionId;
        this.subjectId = subjectId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    @Override
    public String getCacheKey() {
        return KEY_PREFIX + sessionId;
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
        return JsonUtil.decodeFromString(json, ChatContext.class);
    }
}
