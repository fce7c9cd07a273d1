/*
 * Per-request run state that FlowRunner hands to both the engine and its queue consumer: the
 * request, its event queue, start and end times, a stop flag and any recorded exception. The
 * conversation id comes from the request; when the request has none, it is replaced by a random
 * UUID and the run is marked as a first conversation.
 */
package com.dornemex.abi.ai.flowengine.runtime;

import com.dornemex.abi.ai.flowengine.api.RequestContext;
import com.dornemex.abi.ai.flowengine.event.Event;

import java.util.UUID;

/**
 * 用于存储单次运行中内容的提供器
 */
public class RunContext {

    private RequestContext requestContext;
    private StreamMessageQueue<Event> streamMessageQueue;
    private long start;
    private long end;
    private Exception exception;
    /**
     * Read by FlowRunner's queue consumer on each pass; once it is true, the consumer returns a
     * stop response.
     */
    private boolean stop;
    private String conversationId;
    private boolean firstConversation = false;

    public RunContext(RequestContext requestContext, StreamMessageQueue<Event> streamMessageQueue) {
        this.requestContext = requestContext;
        this.streamMessageQueue = streamMessageQueue;
        this.conversationId = requestContext.getConversationId();
        // firstConversation is set only here and never cleared, so it tells whether the id was
        // generated rather than supplied.
        if (conversationId == null){
            conversationId = UUID.randomUUID().toString();
            this.firstConversation = true;
        }
    }

    public RequestContext getRequestContext() {
        return requestContext;
    }

    public StreamMessageQueue<Event> getStreamMessageQueue() {
        return streamMessageQueue;
    }

    /**
     * Events reach the request's listener only when one is set and are otherwise dropped; this
     * path does not use the stream queue.
     */
    public void fireEvent(Event event) {
        if (this.getRequestContext().getEventListener() != null){
            this.getRequestContext().getEventListener().onEvent(event);
        }
    }

    public Exception getException() {
        return exception;
    }

    public void setRequestContext(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    public void setStreamMessageQueue(StreamMessageQueue<Event> streamMessageQueue) {
        this.streamMessageQueue = streamMessageQueue;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public void setStop(boolean stop) {
        this.stop=stop;
    }

    public boolean isStop() {
        return stop;
    }

    public String getConversationId() {
        return conversationId;
    }

    public boolean isFirstConversation() {
        return firstConversation;
    }
}
