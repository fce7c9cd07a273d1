/*
 * Describes a status with a type string plus three optional details: an Integer attempt, a message
 * and a Long named next. All four are reference types, so any of them is null when the builder
 * never set it. Build copies the builder's fields into final fields through the private
 * constructor.
 */
package com.dornemex.abi.ai.harness.opencode.sdk.model.session;

public class SessionStatus {

    private final String type;

    private final Integer attempt;

    private final String message;

    /**
     * Kept as a boxed Long so that an absent value reads as null rather than zero.
     */
    private final Long next;

    private SessionStatus(Builder builder) {
        this.type = builder.type;
        this.attempt = builder.attempt;
        this.message = builder.message;
        this.next = builder.next;
    }

    public String getType() {
        return this.type;
    }

    public Integer getAttempt() {
        return this.attempt;
    }

    public String getMessage() {
        return this.message;
    }

    public Long getNext() {
        return this.next;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String type;
        private Integer attempt;
        private String message;
        private Long next;

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder attempt(Integer attempt) {
            this.attempt = attempt;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder next(Long next) {
            this.next = next;
            return this;
        }

        public SessionStatus build() {
            return new SessionStatus(this);
        }
    }
}
