/*
 * Streaming callback pair: it receives message events through onMessageEvent and a Response
 * through onFinished.
 */
package com.dornemex.abi.ai.flowengine.api;

import com.dornemex.abi.ai.flowengine.event.MessageEvent;

public interface StreamMessageHandler {
    void onMessageEvent(MessageEvent event);

    void onFinished(Response response);
}
