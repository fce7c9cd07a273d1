/*
 * Holds an info map and a list of part maps. It has the same fields and builder shape as
 * SessionMessageResponse but is a separate type, so neither can be passed where the other is
 * expected.
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.session;

import java.util.List;
import java.util.Map;

/**
 * 会话消息列表响应
 */
public class SessionMessagesResponse {

    /**
     * Both references are stored as given, so changing the map or list after build() changes what
     * the getters return.
     */
    private final Map<String, Object> info;
    private final List<Map<String, Object>> parts;

    private SessionMessagesResponse(Builder builder) {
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
         * Creates a fresh instance on each call, and fields that were never set stay null.
         */
        public SessionMessagesResponse build() {
            return new SessionMessagesResponse(this);
        }
    }
}
