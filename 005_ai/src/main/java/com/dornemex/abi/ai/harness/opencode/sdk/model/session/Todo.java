package com.dornemex.abi.ai.harness.opencode.sdk.model.session;

/**
 * A todo item of a session.
 */
public class Todo {

    private String id;
    private String content;
    private String status;
    private String priority;

    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public String getStatus() {
        return status;
    }

    public String getPriority() {
        return priority;
    }
}
