/*
 * Entry point for a flow run: it asks FlowRunner.create for a runner built from the request
 * context, then returns the future from that runner's run call. The stream handler and executor
 * pass through unchanged.
 */
package com.dornemex.abi.ai.flowengine.api;

import com.dornemex.abi.ai.flowengine.runtime.FlowRunner;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

public class FlowEngine {

    public CompletableFuture<Response> execute(RequestContext requestContext, StreamMessageHandler streamMessageHandler, ExecutorService executor) {
        FlowRunner runner = FlowRunner.create(requestContext);
        return runner.run(requestContext, streamMessageHandler, executor);
    }
}
