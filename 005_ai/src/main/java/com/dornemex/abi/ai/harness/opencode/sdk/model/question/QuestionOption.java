package com.dornemex.abi.ai.harness.opencode.sdk.model.question;

/**
 * One option offered by a question.
 */
public class QuestionOption {

    private String label;
    private String description;

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }
}
