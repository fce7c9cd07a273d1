/*
 * Holds one immutable question entry: its text, a header, a list of options and two optional
 * flags, created through QuestionInfo.builder(). build() hands the builder's current references to
 * a private constructor without checking or copying them.
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.question;

import java.util.List;

/**
 * 问题信息
 */
public class QuestionInfo {

    private final String question;
    private final String header;
    /**
     * The list reference given to the builder is stored as is, so later changes to that list show
     * through getOptions().
     */
    private final List<QuestionOption> options;
    /**
     * These flags are boxed Booleans, so null stays distinct from false when multiple or custom
     * was never set. Unboxing a null getter result into a boolean throws NullPointerException.
     */
    private final Boolean multiple;
    private final Boolean custom;

    private QuestionInfo(Builder builder) {
        this.question = builder.question;
        this.header = builder.header;
        this.options = builder.options;
        this.multiple = builder.multiple;
        this.custom = builder.custom;
    }

    public String getQuestion() {
        return question;
    }

    public String getHeader() {
        return header;
    }

    public List<QuestionOption> getOptions() {
        return options;
    }

    public Boolean getMultiple() {
        return multiple;
    }

    public Boolean getCustom() {
        return custom;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each setter overwrites its field and returns the same builder, and build() may be called
     * more than once.
     */
    public static class Builder {
        private String question;
        private String header;
        private List<QuestionOption> options;
        private Boolean multiple;
        private Boolean custom;

        public Builder question(String question) {
            this.question = question;
            return this;
        }

        public Builder header(String header) {
            this.header = header;
            return this;
        }

        public Builder options(List<QuestionOption> options) {
            this.options = options;
            return this;
        }

        public Builder multiple(Boolean multiple) {
            this.multiple = multiple;
            return this;
        }

        public Builder custom(Boolean custom) {
            this.custom = custom;
            return this;
        }

        public QuestionInfo build() {
            return new QuestionInfo(this);
        }
    }
}
