/*
 * Adds a subject id to the OpenCode Session. from copies a base Session's fields into a
 * ChatSessionBuilder, and build runs the private constructor, which hands the builder to the
 * Session constructor and then reads subjectId.
 */
package com.dornemex.abi.ai.harness.model;

import com.dornemex.abi.ai.harness.opencode.sdk.model.session.Session;

public class ChatSession extends Session {
    private String subjectId;

    private ChatSession(ChatSessionBuilder builder) {
        super(builder);

        this.subjectId = builder.subjectId;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    /**
     * subjectId is not copied from the source, so the result's subjectId stays null until
     * setSubjectId is called.
     */
    public static ChatSession from(Session session) {
        ChatSessionBuilder builder = new ChatSessionBuilder();

        builder.id(session.getId());
        builder.directory(session.getDirectory());
        builder.projectID(session.getProjectID());
        builder.title(session.getTitle());
        builder.version(session.getVersion());
        builder.time(session.getTime());
        builder.parentID(session.getParentID());
        builder.revert(session.getRevert());
        builder.share(session.getShare());
        builder.summary(session.getSummary());

        return builder.build();
    }

    public static ChatSessionBuilder builder() {
        return new ChatSessionBuilder();
    }

    /**
     * Overrides build so that the inherited setters, chained through this builder, produce a
     * ChatSession that carries subjectId.
     */
    public static class ChatSessionBuilder extends Session.Builder {
        private String subjectId;

        public ChatSessionBuilder subjectId(String subjectId) {
            this.subjectId = subjectId;
            return this;
        }

        @Override
        public ChatSession build() {
            return new ChatSession(this);
        }
    }
}
