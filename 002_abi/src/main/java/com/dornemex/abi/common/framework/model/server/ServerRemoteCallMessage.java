/*
 * Carries one call's result back to a client. The client id, call id, order number and response
 * are fixed at construction, while trace points build up in a MessageTraces that is created on
 * first use. ClientCallManager.setCallResult stores the whole message as JSON under its client and
 * call ids.
 */
package com.dornemex.abi.common.framework.model.server;

import com.dornemex.abi.common.framework.model.MessageTraces;
import com.dornemex.abi.response.AbstractResponseWrap;

/**
 * 服务端回给客户端的一次调用结果：客户端、调用号与序号，结果应答，以及消息经过的跟踪点
 */
public class ServerRemoteCallMessage {

    private final String clientID;

    private final String callID;

    private final long orderID;

    private final AbstractResponseWrap response;

    private MessageTraces traces;

    public ServerRemoteCallMessage(String clientID, String callID, long orderID, AbstractResponseWrap response) {
        this.clientID = clientID;
        this.callID = callID;
        this.orderID = orderID;
        this.response = response;
    }

    /**
     * 记下处理线程结束工作的跟踪点
     */
    public void mServiceNodeThreadEndWork() {
        // traces starts null, so the first trace point creates the container. setTraces can later
        // replace it or set it back to null, and the next trace point then starts a fresh one.
        if (traces == null) {
            traces = new MessageTraces();
        }
        traces.addTracePoint("mservice.thread.end:" + System.currentTimeMillis());
    }

    public String getClientID() {
        return clientID;
    }

    public String getCallID() {
        return callID;
    }

    public long getOrderID() {
        return orderID;
    }

    public AbstractResponseWrap getResponse() {
        return response;
    }

    public MessageTraces getTraces() {
        return traces;
    }

    public void setTraces(MessageTraces traces) {
        this.traces = traces;
    }
}
