package com.dornemex.abi.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * One server for all tests, started as the README starts it, on a free port and a fresh data folder.
 */
public class TestServer {

    private static AbiServer server;

    public static synchronized AbiServer start() throws Exception {
        if (server == null) {
            Properties settings = AbiServer.loadSettings();
            settings.setProperty("abi.http.port", "0");
            settings.setProperty("abi.data.dir", Files.createTempDirectory("abi-data").toString());
            server = new AbiServer();
            server.start(settings);
        }
        return server;
    }

    /** Posts the form to /abi/&lt;name&gt;.do as the user and gives the answer's text. */
    public static String call(String userId, String path, Map<String, String> form) throws IOException, InterruptedException {
        String body = form.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
                        + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header(AbiServer.USER_HEADER, userId)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    public static JSONObject callJson(String userId, String path, Map<String, String> form) throws Exception {
        return JSON.parseObject(call(userId, path, form));
    }
}
