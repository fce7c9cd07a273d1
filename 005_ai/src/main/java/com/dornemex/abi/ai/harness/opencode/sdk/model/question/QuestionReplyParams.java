/*
 * Carries reply data, answers as a list of string lists plus a directory, built immutably through
 * QuestionReplyParams.builder().
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.question;

import java.util.List;

/**
 * 回复问题请求
 */
public class QuestionReplyParams {

    /**
     * The outer and inner lists are kept by the reference given, so [["a"],["b","c"]] stays one
     * outer list holding two inner lists. A null or empty list passes through build() unchanged.
     */
    private final List<List<String>> answers;
    private final String directory;

    private QuestionReplyParams(Builder builder) {
        this.answers = builder.answers;
        this.directory = builder.directory;
    }

    public List<List<String>> getAnswers() {
        return answers;
    }

    public String getDirectory() {
        return directory;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * build() applies no checks, so a builder with no setters called yields an object with both
     * getters returning null.
     */
    public static class Builder {
        private List<List<String>> answers;
        private String directory;

        public Builder answers(List<List<String>> answers) {
            this.answers = answers;
            return this;
        }

        public Builder directory(String directory) {
            this.directory = directory;
            return this;
        }

        public QuestionReplyParams build() {
            return new QuestionReplyParams(this);
        }
    }
}
