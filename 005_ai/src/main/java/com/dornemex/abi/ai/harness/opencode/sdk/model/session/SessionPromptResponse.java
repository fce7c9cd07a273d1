/*
 * Final-field holder pairing one assistant message with a list of parts, each part a map from
 * field name to value. Instances come only from the nested builder: build passes the builder to
 * the private constructor, and any value left unset stays null.
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.session;

import com.dornemex.abi.ai.harness.opencode.sdk.model.message.AssistantMessage;

import java.util.List;
import java.util.Map;

public class SessionPromptResponse {

    private final AssistantMessage info;

    private final List<Map<String, Object>> parts;

    private SessionPromptResponse(Builder builder) {
        this.info = builder.info;
        // The list reference is stored as given, not copied, so later edits the caller makes to it
        // show through getParts.
        this.parts = builder.parts;
    }

    public AssistantMessage getInfo() {
        return this.info;
    }

    public List<Map<String, Object>> getParts() {
        return this.parts;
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

        public SessionPromptResponse build() {
            return new SessionPromptResponse(this);
        }
    }
}
