package com.dornemex.abi.ai.flowengine.event;

public interface Event {
    /**
     * Retrieve the event type.
     * The default type is simpleName.
     */
    default String getEventType() {
        // This value is written as "eventType" in the JSON, so renaming an event class changes
        // what consumers receive.
        return getClass().getSimpleName();
    }

    String getConversationId();

    String toJsonString();
}
