/*
 * Starts a local HTTP server on a free port before each test and runs a workflow file through
 * FlowEngine, passing the server's address as an input. Each test then checks the response
 * outputs, the streamed messages, the events and the request bodies the server received. Each run
 * waits up to two minutes on the future returned by execute. The shared lists are copy-on-write
 * because the server's handler thread and the engine's callbacks may add to them from threads
 * other than the test thread.
 */
package com.dornemex.abi.ai.flowengine.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornemex.abi.ai.flowengine.event.Event;
import com.dornemex.abi.ai.flowengine.event.MessageEvent;
import com.dornemex.abi.ai.flowengine.event.NodeEndEvent;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs workflows from src/test/resources/flowengine against an HTTP service started here.
 */
class FlowEngineTest {

    /**
     * Cached pool handed to every execute call; shutdownNow in stop interrupts any run still
     * going.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Request bodies the /totals handler received across all runs of one test. run does not clear
     * this list, and the second run's size check relies on that.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * Content of each message event; run clears it first, so the assertions see only the latest
     * run's messages.
     */
    private final List<String> messages = new CopyOnWriteArrayList<>();
    /**
     * Every engine event of the test; never cleared, so later runs add to earlier ones.
     */
    private final List<Event> events = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which the test reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/totals", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Always answers 200 with the same JSON body, which the first test expects to see
            // quoted in the streamed message.
            byte[] body = "{\"saved\":true}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private Response run(String file, Map<String, Object> inputs) throws Exception {
        messages.clear();
        // Loads the workflow text from the test classpath under /flowengine. A missing file gives
        // a null stream, so readAllBytes throws.
        try (InputStream in = getClass().getResourceAsStream("/flowengine/" + file)) {
            RequestContext context = RequestContext.builder()
                    .flowContent(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .query("run").inputs(inputs).eventListener(events::add).build();
            return new FlowEngine().execute(context, new StreamMessageHandler() {
                public void onMessageEvent(MessageEvent event) {
                    messages.add(event.getContent());
                }

                // Left empty because the result is read from the future that execute returns.
                public void onFinished(Response response) {
                }
            }, executor).get(2, TimeUnit.MINUTES);
        }
    }

    @Test
    void branchIterationCodeAndHttpRequest() throws Exception {
        String baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        Response response = run("numbers.yml", Map.of("numbers", List.of(1, 2, 3), "base_url", baseUrl));
        // If the run failed, getError becomes the assertion message.
        assertTrue(response.isSuccess(), response.getError());
        // Outputs are compared as Objects, so total must come back as an Integer 12, not a Long or
        // a Double; 12 is twice 1+2+3.
        assertEquals(12, response.getOutputs().get("total"));
        assertEquals(200, response.getOutputs().get("status"));
        assertEquals(List.of("{\"total\":12}"), received);
        assertEquals(List.of("Total 12, service said {\"saved\":true}"), messages);
        // At this point events holds only the first run's events, because this check comes before
        // the second run.
        assertTrue(events.stream().anyMatch(e -> e instanceof NodeEndEvent
                && "double".equals(((NodeEndEvent) e).getNodeDefineId()) && ((NodeEndEvent) e).getIterationIndex() == 2));

        // Second run with 1 and 2: twice their sum is 6, and the expected message says the total
        // is small.
        response = run("numbers.yml", Map.of("numbers", List.of(1, 2), "base_url", baseUrl));
        assertTrue(response.isSuccess(), response.getError());
        assertEquals(List.of("Total 6 is small"), messages);
        // Still one because received is not cleared: the second run sent no new request to the
        // server.
        assertEquals(1, received.size());
    }

    @Test
    void flowWithoutVariableListsBranchesOnALargeTotal() throws Exception {
        // Empty inputs, so large.yml runs without any input values.
        Response response = run("large.yml", Map.of());
        // String.valueOf turns a null cause into the text null, so the message never fails to
        // build.
        assertTrue(response.isSuccess(), String.valueOf(response.getErrorCause()));
        // 5000000000 is above Integer.MAX_VALUE; the boxed expected value is a Long, so the output
        // must be a Long to be equal.
        assertEquals(5000000000L, response.getOutputs().get("total"));
        assertEquals(List.of("Total 5000000000 is big"), messages);
    }

    @Test
    void failingNodeFailsTheRun() throws Exception {
        Response response = run("failing.yml", Map.of());
        assertFalse(response.isSuccess());
        // The cause's message must contain the error text raised inside the workflow; the full
        // message is shown if the check fails.
        assertTrue(response.getErrorCause().getMessage().contains("ValueError: boom"), response.getErrorCause().getMessage());
    }
}
