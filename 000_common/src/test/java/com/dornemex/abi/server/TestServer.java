/*
 * Test helper that starts one shared server for the whole run and gives tests ways to drive it:
 * form posts as a given user, light-app JSON posts, repository queries, forcing scheduled jobs to
 * run, and encrypting mail passwords. start() must run first, because it sets the static server
 * and mailKeys that call and mailKey read.
 */
package com.dornemex.abi.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.schedule.IScheduleEngine;

import javax.crypto.Cipher;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * One server for all tests, started as the README starts it, on a free port and a fresh data folder.
 */
public class TestServer {

    private static AbiServer server;
    private static KeyPair mailKeys;

    /**
     * Synchronized, so parallel tests create the server only once. Every later call returns that
     * same instance and keeps its settings.
     */
    public static synchronized AbiServer start() throws Exception {
        if (server == null) {
            // The e-mail password key, read once when its class loads.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            mailKeys = generator.generateKeyPair();
            // Stored as the Base64 of the private key's PKCS#8 encoding and set before the server
            // starts. The public half stays in mailKeys for encryptedMailPassword.
            System.setProperty("abi.email.rsa.privateKey", Base64.getEncoder().encodeToString(mailKeys.getPrivate().getEncoded()));
            Properties settings = AbiServer.loadSettings();
            // Port 0 lets the system pick a free port, and call() reads the real port back through
            // server.getPort().
            settings.setProperty("abi.http.port", "0");
            settings.setProperty("abi.data.dir", Files.createTempDirectory("abi-data").toString());
            // The tests run the due jobs themselves (runJob): the engine's own timer waits a day.
            settings.setProperty("abi.schedule.interval.seconds", "86400");
            server = new AbiServer();
            server.start(settings);
        }
        return server;
    }

    /** The public half of the e-mail password key: the password of a mail sender travels encrypted with it. */
    public static PublicKey mailKey() {
        // Throws NullPointerException if start() has not run yet, because mailKeys is only set
        // there.
        return mailKeys.getPublic();
    }

    /** The password encrypted with the e-mail key, as a mail sender's settings carry it. */
    public static String encryptedMailPassword(String password) throws Exception {
        // With the 1024-bit key, PKCS#1 v1.5 padding accepts at most 128 - 11 = 117 bytes of
        // input. A password longer than 117 UTF-8 bytes makes doFinal throw.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, mailKey());
        return Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
    }

    /** Makes the job of the type for the key due, lets the schedule engine run the due jobs, and drops the job. */
    public static void runJob(String jobType, String pkId) throws Exception {
        JdbcDBExecutor db = new JdbcDBExecutor(Repository.get());
        try {
            // Setting FNEXTTIME to 0 on the matching row is what makes the job due. fireDueJobs
            // then runs it now instead of waiting for the one-day timer set in start().
            db.execute("UPDATE T_ABI_SCHEDULE_JOB SET FNEXTTIME = 0 WHERE FPKID = ? AND FJOBTYPE = ?", new Object[] { pkId, jobType });
            ((RepositoryScheduleEngine) CustomStrategyRegistrar.getStrategy(IScheduleEngine.class)).fireDueJobs();
        } finally {
            // Runs in finally, so the job row is deleted even when firing fails and cannot fire
            // again in a later test.
            db.execute("DELETE FROM T_ABI_SCHEDULE_JOB WHERE FPKID = ? AND FJOBTYPE = ?", new Object[] { pkId, jobType });
        }
    }

    /** The first column of the repository query's first row, or null. */
    public static String query(String sql, Object... params) throws Exception {
        // Only the first row's first column is read, as a String, and any further rows are
        // ignored.
        return new JdbcDBExecutor(Repository.get()).query(sql, params, (ResultHandler<String>) rs -> rs.next() ? rs.getString(1) : null);
    }

    /** Posts the form to /abi/&lt;name&gt;.do as the user and gives the answer's text. */
    public static String call(String userId, String path, Map<String, String> form) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header(AbiServer.USER_HEADER, userId)
                .POST(HttpRequest.BodyPublishers.ofString(encode(form))).build();
        // A new HttpClient is made per call. The body is returned whatever the HTTP status, so
        // error pages also come back as text.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Posts to the light-app server, &lt;light-app URL&gt;&lt;prefix&gt;/&lt;method&gt;, the form in the query and the JSON body. */
    public static JSONObject lapp(String userId, String path, Map<String, String> form, String json) throws Exception {
        // The base URL comes from the abi.lightapp.serverurl system property. A '?' is always
        // appended, even for an empty form, and a null json posts an empty body.
        HttpRequest request = HttpRequest.newBuilder(URI.create(System.getProperty("abi.lightapp.serverurl") + path
                        + "?" + encode(form)))
                .header("Content-Type", "application/json").header(AbiServer.USER_HEADER, userId)
                .POST(HttpRequest.BodyPublishers.ofString(json == null ? "" : json)).build();
        return JSON.parseObject(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    private static String encode(Map<String, String> form) {
        // Keys and values are URL-encoded as UTF-8, joined as key=value, and separated by '&' in
        // the map's iteration order.
        return form.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
                        + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }

    public static JSONObject callJson(String userId, String path, Map<String, String> form) throws Exception {
        return JSON.parseObject(call(userId, path, form));
    }

    /** Posts the method and the key/value pairs as the form. */
    public static JSONObject callJson(String userId, String path, String method, String... keyValues) throws Exception {
        // A LinkedHashMap keeps method first and the pairs in the given order. A later duplicate
        // key, including a second "method", replaces the earlier value.
        Map<String, String> form = new LinkedHashMap<>();
        form.put("method", method);
        // keyValues must alternate key and value, and an odd count throws
        // ArrayIndexOutOfBoundsException on the last key. For example, ("a", "1", "b", "2") posts
        // method=...&a=1&b=2.
        for (int i = 0; i < keyValues.length; i += 2) {
            form.put(keyValues[i], keyValues[i + 1]);
        }
        return callJson(userId, path, form);
    }
}
