/*
 * Holds one message as an untyped info map plus a list of untyped part maps, built immutably
 * through SessionMessageResponse.builder().
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.session;

import java.util.List;
import java.util.Map;

/**
 * 获取会话消息响应
 */
public class SessionMessageResponse {

    /**
     * Unlike in SessionCommandResponse, info here is a raw map rather than an AssistantMessage, so
     * fields are read through map keys and casts.
     */
    private final Map<String, Object> info;
    private final List<Map<String, Object>> parts;

    private SessionMessageResponse(Builder builder) {
        this.info = builder.info;
        this.parts = builder.parts;
    }

    public Map<String, Object> getInfo() {
        return info;
    }

    public List<Map<String, Object>> getParts() {
        return parts;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Map<String, Object> info;
        private List<Map<String, Object>> parts;

        public Builder info(Map<String, Object> info) {
            this.info = info;
            return this;
        }

        public Builder parts(List<Map<String, Object>> parts) {
            this.parts = parts;
            return this;
        }

        /**
         * Creates a new instance on each call from the two current references, without copying
         * them.
         */
        public SessionMessageResponse build() {
            return new SessionMessageResponse(this);
        }
    }
}
