/*
 * Describes a request that carries a list of QuestionInfo entries, tied to an id, a sessionID and
 * an optional Tool that holds a messageID and a callID. QuestionRequest and its nested Tool are
 * both immutable and made only through their own static builder(). The outer builder takes an
 * already built Tool, so Tool.builder()...build() runs first and its result is passed to
 * tool(...).
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.question;

import java.util.List;

/**
 * 问题请求
 */
public class QuestionRequest {

    private final String id;
    private final String sessionID;
    /**
     * The list is kept by the reference given to the builder, and no copy is taken.
     */
    private final List<QuestionInfo> questions;
    /**
     * This is null when the builder's tool(...) was not called.
     */
    private final Tool tool;

    private QuestionRequest(Builder builder) {
        this.id = builder.id;
        this.sessionID = builder.sessionID;
        this.questions = builder.questions;
        this.tool = builder.tool;
    }

    public String getId() {
        return id;
    }

    public String getSessionID() {
        return sessionID;
    }

    public List<QuestionInfo> getQuestions() {
        return questions;
    }

    public Tool getTool() {
        return tool;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each setter replaces its field and returns this. build() creates a new QuestionRequest from
     * whatever is set, with no required fields.
     */
    public static class Builder {
        private String id;
        private String sessionID;
        private List<QuestionInfo> questions;
        private Tool tool;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder sessionID(String sessionID) {
            this.sessionID = sessionID;
            return this;
        }

        public Builder questions(List<QuestionInfo> questions) {
            this.questions = questions;
            return this;
        }

        public Builder tool(Tool tool) {
            this.tool = tool;
            return this;
        }

        public QuestionRequest build() {
            return new QuestionRequest(this);
        }
    }

    /**
     * 工具信息
     */
    public static class Tool {
        /**
         * Both ids are plain strings set through Tool.Builder, and either one stays null if never
         * set.
         */
        private final String messageID;
        private final String callID;

        /**
         * This constructor is private, so a Tool comes only from Tool.builder().build(), which
         * passes in the nested builder's current values.
         */
        private Tool(Builder builder) {
            this.messageID = builder.messageID;
            this.callID = builder.callID;
        }

        public String getMessageID() {
            return messageID;
        }

        public String getCallID() {
            return callID;
        }

        public static Builder builder() {
            return new Builder();
        }

        /**
         * Inside Tool, the simple name Builder refers to this nested Tool.Builder, not to
         * QuestionRequest.Builder.
         */
        public static class Builder {
            private String messageID;
            private String callID;

            public Builder messageID(String messageID) {
                this.messageID = messageID;
                return this;
            }

            public Builder callID(String callID) {
                this.callID = callID;
                return this;
            }

            public Tool build() {
                return new Tool(this);
            }
        }
    }
}
