/*
 * Static helpers that only log a channel message through LogUtil.info, naming the client, the
 * channel and the text.
 */
package com.dornemex.abi.common.framework.server.msgpublish;

import com.dornemex.abi.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.abi.util.LogUtil;

/**
 * Messages the server pushes to a client on a channel (progress, finished images). This server has
 * no push connection to its clients, so a message is only written to the log.
 */
public class ServerChannelMessagePublisher {

    public static void publish(String clientId, String channel, String message) {
        LogUtil.info("Message to client " + clientId + " on " + channel + ": " + message);
    }

    /**
     * Publishes to the client of the request the current thread serves.
     */
    public static void publishToCurrentClient(String channel, String message) {
        // The client id comes from the thread's ServerRequestInvokeContext; outside a request it
        // is null, and the log line shows "null".
        publish(ServerRequestInvokeContext.staticGetClientID(), channel, message);
    }
}
