/*
 * Pairs a typed AssistantMessage with a list of untyped part maps, assembled once through
 * SessionCommandResponse.builder().
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.session;

import com.dornemex.abi.ai.harness.opencode.sdk.model.message.AssistantMessage;

import java.util.List;
import java.util.Map;

/**
 * 执行命令响应
 */
public class SessionCommandResponse {

    private final AssistantMessage info;
    /**
     * Each part is a raw Map<String, Object>, so callers cast the values themselves. The list
     * reference is stored exactly as passed to the builder.
     */
    private final List<Map<String, Object>> parts;

    private SessionCommandResponse(Builder builder) {
        this.info = builder.info;
        this.parts = builder.parts;
    }

    public AssistantMessage getInfo() {
        return info;
    }

    public List<Map<String, Object>> getParts() {
        return parts;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private AssistantMessage info;
        private List<Map<String, Object>> parts;

        public Builder info(AssistantMessage info) {
            this.info = info;
            return this;
        }

        public Builder parts(List<Map<String, Object>> parts) {
            this.parts = parts;
            return this;
        }

        /**
         * Returns a new response on each call, and info and parts stay null if they were not set.
         */
        public SessionCommandResponse build() {
            return new SessionCommandResponse(this);
        }
    }
}
