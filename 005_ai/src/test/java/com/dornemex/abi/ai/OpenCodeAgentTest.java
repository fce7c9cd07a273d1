/*
 * Starts the embedded agent server inside the test application server and drives it two ways:
 * through the application's /abi/aiOpenApi.do methods and by direct HTTP calls to the agent's own
 * endpoint. start uses system properties to point the binary, port, config, data, cache and work
 * folders at a fresh temp directory, then waits for READY. The first test takes one chat session
 * from creation to deletion. The second checks health, heartbeat, restart and stop of the shared
 * process, so it must run last.
 */
package com.dornemex.abi.ai;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dornemex.abi.ai.harness.opencode.OpenCodeClientFactory;
import com.dornemex.abi.ai.harness.opencode.embedded.EmbeddedOpenCodeServer;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.server.AbiServer;
import com.dornemex.abi.server.TestServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The embedded agent server (the npm package opencode-ai, which the build installs) started by the settings, its model
 * the LLM stand-in, and chat sessions against it over /abi/aiOpenApi.do.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OpenCodeAgentTest {

    /**
     * Account that owns every session the tests create; 1602 is the other user whose calls must be
     * refused. This id is also a segment of the session folder path.
     */
    private static final String USER = "1601";
    /**
     * Process-wide singleton shared by both tests and the application, so its state carries from
     * the first test into the second.
     */
    private static final EmbeddedOpenCodeServer SERVER = EmbeddedOpenCodeServer.getInstance();
    private static int port;
    private static Path workDir;

    @BeforeAll
    static void start() throws Exception {
        AiOpenApiServiceTest.standIns();
        // The binary path comes from the settings; the assertion fails early with an install hint
        // rather than letting the start time out.
        File binary = new File(AbiServer.loadSettings().getProperty("abi.ai.opencode.embedded.binary"));
        assertTrue(binary.canExecute(), "the agent server's binary is not installed at " + binary.getAbsolutePath()
                + " (npm install --prefix target/opencode opencode-ai@1.19.5)");
        // One fresh temp directory per run holds the agent's config, data and cache folders and
        // the workspace.
        Path dir = Files.createTempDirectory("abi-opencode");
        workDir = dir.resolve("workspace");
        // Binding port 0 lets the system pick a free port; the socket closes right away so the
        // agent server can bind the same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // All these properties are set before TestServer.start so the embedded server's start sees
        // the switch on and these paths.
        System.setProperty("abi.ai.opencode.embedded.enabled", "true");
        System.setProperty("abi.ai.opencode.embedded.binary", binary.getAbsolutePath());
        System.setProperty("abi.ai.opencode.embedded.port", String.valueOf(port));
        for (String name : new String[]{"config", "data", "cache"}) {
            System.setProperty("abi.ai.opencode.embedded." + name + ".dir", dir.resolve(name).toString());
        }
        System.setProperty("abi.ai.opencode.work.dir", workDir.toString());
        TestServer.start();
        if (SERVER.getState() == EmbeddedOpenCodeServer.State.NOT_STARTED) {
            // The start ran earlier in this JVM with the switch off: start it as its initializer does when on.
            SERVER.startAsync();
        }
        // Polls every 200 ms for up to 60 s while the state is STARTING, and leaves early on any
        // other state, which the next assertion rejects unless it is READY.
        for (long end = System.currentTimeMillis() + 60_000; SERVER.getState() == EmbeddedOpenCodeServer.State.STARTING
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
        }
        assertEquals(EmbeddedOpenCodeServer.State.READY, SERVER.getState());
        OpenCodeClientFactory.reset();
    }

    @AfterAll
    static void stop() {
        // Turning the switch off after stopping keeps a later start in this JVM from launching the
        // agent again.
        SERVER.stop();
        System.setProperty("abi.ai.opencode.embedded.enabled", "false");
        OpenCodeClientFactory.reset();
    }

    /**
     * Builds parameters from method plus alternating keys and values, e.g. ("getMessages",
     * "sessionId", id) gives {method=getMessages, sessionId=id}. An odd number of strings fails
     * with an index error, and a repeated key keeps its last value.
     */
    private static JSONObject call(String user, String method, String... keyValues) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("method", method);
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return TestServer.callJson(user, "/abi/aiOpenApi.do", params);
    }

    /**
     * Unwraps data from the answer; when the method was refused or failed, the test fails with the
     * whole answer as its message.
     */
    private static Object data(String method, String... keyValues) throws Exception {
        JSONObject answer = call(USER, method, keyValues);
        assertTrue(answer.containsKey("data"), answer.toJSONString());
        return answer.get("data");
    }

    /**
     * Calls the agent server directly, bypassing the application. A null body sends none, and the
     * response body is returned whatever the status. A refused connection surfaces as IOException,
     * which the stop check relies on.
     */
    private static String agent(String method, String path, String body) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(SERVER.getEndpoint() + path))
                .header("Content-Type", "application/json");
        request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * Runs first because the second test stops the shared agent server.
     */
    @Test
    @Order(1)
    void chatSessionGoesThroughTheAgentServer() throws Exception {
        JSONObject session = (JSONObject) data("createSession", "title", "east sales", "subjectId", "subject-1");
        String id = session.getString("id");
        assertEquals("subject-1", session.getString("subjectId"));
        assertTrue(JSON.toJSONString(data("listSessions")).contains(id));

        // A chat message, as the chat page sends it to the agent server: it reaches the LLM stand-in and comes back.
        String directory = URLEncoder.encode(session.getString("directory"), StandardCharsets.UTF_8);
        // The direct call carries the session's directory, URL-encoded, as a query parameter.
        agent("POST", "/session/" + id + "/message?directory=" + directory,
                "{\"parts\":[{\"type\":\"text\",\"text\":\"What were the east sales in March?\"}]}");
        JSONArray messages = (JSONArray) data("getMessages", "sessionId", id);
        // Two messages: the one just sent and the reply; the reply at index 1 must contain the
        // question text.
        assertEquals(2, messages.size(), messages.toJSONString());
        JSONObject answer = messages.getJSONObject(1);
        assertEquals("standin", answer.getJSONObject("info").getString("providerID"));
        assertTrue(answer.getJSONArray("parts").toJSONString().contains("What were the east sales in March?"));
        assertEquals(id, ((JSONObject) data("getSession", "sessionId", id)).getString("id"));
        assertNull(((JSONObject) data("getSessionStatus", "sessionId", id)).getString("type"));
        assertEquals(Boolean.TRUE, data("abortSession", "sessionId", id));

        assertEquals(Boolean.TRUE, data("updateSessionTitle", "sessionId", id, "title", "east sales by month"));
        assertTrue(JSON.toJSONString(data("listSessions")).contains("east sales by month"));
        // Another user's session is refused.
        assertFalse(call("1602", "getMessages", "sessionId", id).containsKey("data"));

        // No question or permission is pending: the agent server refuses replies to unknown ones.
        assertEquals(0, ((JSONArray) data("getQuestion", "sessionId", id)).size());
        assertFalse(call(USER, "rejectQuestion", "sessionId", id, "requestId", "que_unknown").containsKey("data"));
        assertFalse(call(USER, "replyQuestion", "sessionId", id, "requestId", "que_unknown", "answers", "[[\"a\"]]")
                .containsKey("data"));
        assertFalse(call(USER, "replyPermission", "sessionId", id, "permissionId", "per_unknown", "reply", "once")
                .containsKey("data"));

        // Files of the session's folder ({work dir}/{tenant}/{account}/{user}/{session}).
        Path sessionDir = workDir.resolve(String.join("/", System.getProperty("abi.tenant.id"),
                System.getProperty("abi.account.id"), USER, id));
        // Created here so the file can be written whether or not the session folder already
        // exists.
        Files.createDirectories(sessionDir);
        Files.writeString(sessionDir.resolve("notes.txt"), "east 3");
        assertEquals("east 3", ((JSONObject) data("readFileContent", "sessionId", id, "filePath", "notes.txt"))
                .getString("content"));
        // A relative path leading out of the session folder must be refused.
        assertFalse(call(USER, "readFileContent", "sessionId", id, "filePath", "../../x.txt").containsKey("data"));
        assertTrue(data("listFileStatus", "sessionId", id) instanceof JSONArray);

        // Deleting reaches the agent server too: afterwards the session is gone from the list and
        // a direct GET answers NotFound.
        assertEquals(Boolean.TRUE, data("deleteSession", "sessionId", id));
        assertFalse(JSON.toJSONString(data("listSessions")).contains(id));
        assertTrue(agent("GET", "/session/" + id + "?directory=" + directory, null).contains("NotFound"));
    }

    /**
     * Ends with the shared agent server stopped, so no test may follow it.
     */
    @Test
    @Order(2)
    void agentServerKeepsItsHeartbeatRestartsAndStops() throws Exception {
        String endpoint = SERVER.getEndpoint();
        assertTrue(SERVER.isLeader());
        assertEquals("http://127.0.0.1:" + port, endpoint);
        assertTrue(agent("GET", "/global/health", null).contains("\"healthy\":true"));
        // The heartbeat keeps the endpoint published for the other instances.
        assertEquals(endpoint, SessionUtil.getGlobalSessionImpl().get("abi.opencode.embedded.endpoint"));
        Thread heartbeat = heartbeat();
        assertTrue(heartbeat.isAlive());
        // The pid file lives under java.io.tmpdir, not under the test's temp directory.
        File pidFile = new File(System.getProperty("java.io.tmpdir"), "opencode-embedded/opencode.pid");
        long pid = Long.parseLong(Files.readString(pidFile.toPath()).trim());

        // A restart must launch a process with a new pid, end the old one, answer health again and
        // keep the same heartbeat thread.
        SERVER.restart();
        assertTrue(SERVER.isReady());
        long restarted = Long.parseLong(Files.readString(pidFile.toPath()).trim());
        assertNotEquals(pid, restarted);
        // ProcessHandle.of is empty when no process has that pid, and orElse(false) counts that as
        // not alive.
        assertFalse(ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false));
        assertTrue(agent("GET", "/global/health", null).contains("\"healthy\":true"));
        assertEquals(heartbeat, heartbeat());

        // After stop the process is gone and connections are refused. The published endpoint is
        // also removed, the heartbeat thread ends within 5 s and a restart is no longer allowed.
        SERVER.stop();
        assertEquals(EmbeddedOpenCodeServer.State.STOPPED, SERVER.getState());
        assertFalse(ProcessHandle.of(restarted).map(ProcessHandle::isAlive).orElse(false));
        assertThrows(IOException.class, () -> agent("GET", "/global/health", null));
        assertNull(SessionUtil.getGlobalSessionImpl().get("abi.opencode.embedded.endpoint"));
        heartbeat.join(5_000);
        assertFalse(heartbeat.isAlive());
        assertThrows(IllegalStateException.class, SERVER::restart);
    }

    /**
     * Takes the first live thread named opencode-heartbeat; orElseThrow fails with
     * NoSuchElementException when none runs.
     */
    private static Thread heartbeat() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> "opencode-heartbeat".equals(t.getName()))
                .findFirst().orElseThrow();
    }
}
