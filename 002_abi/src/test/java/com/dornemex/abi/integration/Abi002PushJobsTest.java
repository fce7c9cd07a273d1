/*
 * Runs 002's scheduled light-app and e-mail push jobs end to end. Each test builds a subject
 * modelled over a small PostgreSQL table and saves a push configuration over HTTP, then fires the
 * job at once with TestServer.runJob under its job type and id instead of waiting for the
 * schedule. Outside receivers are local: listen starts a JDK HttpServer on a free port that
 * records each request and answers fixed JSON, and GreenMail takes SMTP. Results are read from the
 * push record, publish and send-log tables and from the light-app side. Tests that redirect
 * abi.lightapp.missioncloud.url clear it in finally so later tests see it unset.
 */
package com.dornemex.abi.integration;

import com.alibaba.fastjson.JSONObject;
import com.dornemex.abi.dashboard.model.DashboardModel;
import com.dornemex.abi.dashboard.model.widget.Page;
import com.dornemex.abi.publish.lapp.env.LappEnvFactory;
import com.dornemex.abi.server.TestServer;
import com.dornemex.abi.util.JsonUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.IntStream;

import static com.dornemex.abi.server.TestServer.query;
import static com.dornemex.abi.server.TestServer.runJob;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The timed jobs of 002's light-app and e-mail publishing, run as the schedule engine runs them, on
 * subjects over a table of this machine: pushes to a chat robot and to a service account's image-text
 * server (local servers) through the light-app server, thumbnails redrawn onto the light app, and
 * e-mail to a local SMTP server.
 */
class Abi002PushJobsTest {

    /**
     * User id of every call; the timed jobs then act on data this user made.
     */
    private static final String OWNER = "1001";

    /**
     * Scheme of type 0 with empty tables and pages, used as the push model book and as the e-mail
     * scene model.
     */
    private static final String SCHEMA = "{\"schemaAttr\":{\"schemaName\":\"plan\",\"schemaType\":0},"
            + "\"schemaContent\":{\"meta\":{\"tables\":[]},\"pages\":[]}}";

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    private static JSONObject call(String path, String method, String... keyValues) throws Exception {
        return TestServer.callJson(OWNER, path, method, keyValues);
    }

    /** A subject over a table of sales in a new space: {space, subject}. */
    private static String[] subject() throws Exception {
        // One fixed table shared by every test: the schema and table are created only if absent
        // and the insert skips conflicting ids, so repeated calls leave the same two rows, 1 east
        // and 2 west.
        String table = "t002_push_sales";
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
                Statement st = c.createStatement()) {
            st.execute("create schema if not exists t002");
            st.execute("create table if not exists t002." + table + " (id int primary key, region varchar(20))");
            st.execute("insert into t002." + table + " values (1,'east'),(2,'west') on conflict do nothing");
        }
        String space = call("/abi/collaborationSpace.do", "saveCollaborationSpace", "spaceModel",
                "{\"name\":\"space " + UUID.randomUUID() + "\"}").getJSONObject("data").getString("id");
        String group = call("/abi/theme.do", "saveOrUpdateThemeGroup", "model",
                "{\"themeGroupName\":\"group\",\"spaceId\":\"" + space + "\"}").getString("data");
        String subject = call("/abi/theme.do", "saveOrUpdateTheme", "spaceId", space, "model",
                "{\"themeName\":\"sales\",\"themeType\":\"0\",\"themeGroupID\":\"" + group + "\"}").getString("data");
        // Models the subject with one source pointing at the t002 schema of the local database and
        // one entity, alias "sales", whose id is NUMBER and region STRING.
        call("/abi/subjectModeling.do", "saveModel", "spaceId", space, "subjectId", subject, "model",
                "{\"sources\":[{\"name\":\"pg\",\"dbType\":\"POSTGRESQL\",\"dbAddress\":\"127.0.0.1\",\"dbPort\":\"5432\","
                + "\"dbName\":\"test\",\"userName\":\"postgres\",\"password\":\"\",\"schema\":\"t002\"}],\"entities\":[{\"name\":\""
                + table + "\",\"alias\":\"sales\",\"associateName\":\"" + table + "\",\"source\":\"pg\",\"properties\":[{\"name\":"
                + "\"id\",\"alias\":\"id\",\"associateName\":\"id\",\"dataType\":\"NUMBER\"},{\"name\":\"region\",\"alias\":"
                + "\"region\",\"associateName\":\"region\",\"dataType\":\"STRING\"}]}],\"relations\":[]}");
        // Same order as theme elsewhere: space id first, subject id second.
        return new String[] { space, subject };
    }

    private static String schedule() {
        // A single run starting 86400000 ms, one day, after now, so the saved schedule lies in the
        // future while the tests fire jobs themselves.
        return "{\"period\":\"ONCE\",\"startTime\":" + (System.currentTimeMillis() + 86400000L) + "}";
    }

    /** A local server that keeps each request as "path body" and answers each path with its JSON. */
    private static HttpServer listen(List<String> received, String... pathsAndAnswers) throws Exception {
        // Port 0 lets the system choose a free port, which callers read back from
        // getAddress().getPort(); backlog 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Arguments come in path and answer pairs; an odd count makes the last pair's answer index
        // go past the array end and throw.
        for (int i = 0; i < pathsAndAnswers.length; i += 2) {
            // Encoded once per path; its length is sent as the exact content length before the
            // body is written.
            byte[] answer = pathsAndAnswers[i + 1].getBytes(StandardCharsets.UTF_8);
            // Contexts match by path prefix and getPath drops the query, so a webhook ending
            // "/robot?key=k" is handled by "/robot" and recorded as "/robot ...".
            server.createContext(pathsAndAnswers[i], exchange -> {
                // Runs on the server's thread while the test reads the list, which is why callers
                // pass a CopyOnWriteArrayList.
                received.add(exchange.getRequestURI().getPath() + " "
                        + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            });
        }
        // Starts serving before returning, so the caller can hand out the URL at once.
        server.start();
        return server;
    }

    /** Saves the timed push of the subject to the target (with its own settings) and gives its id. */
    private static String savePushConfig(String[] subject, String name, int pushTarget, String targetSettings) throws Exception {
        // Target settings are appended as siblings of the model, e.g. a webhook fragment gives
        // {"lappSchedulePushConfigModel":{...},"webhook":"..."}.
        String config = "{\"lappSchedulePushConfigModel\":{\"name\":\"" + name + "\",\"descText\":\"daily sales\",\"tagId\":\""
                + subject[1] + "\",\"sourceType\":\"subject\",\"schemaType\":0,\"pushTargetType\":" + pushTarget + ",\"spaceId\":\""
                + subject[0] + "\",\"openSchedule\":true,\"schedule\":" + schedule() + "}," + targetSettings + "}";
        JSONObject saved = call("/abi/lappPublishManage.do", "saveConfigInfo", "tag", subject[1], "configModel", config,
                "modelBook", SCHEMA, "thumbnailModelBook", "{\"meta\":{\"tables\":[]},\"pages\":[]}",
                "paramPathPrefix", System.getProperty("abi.server.url"));
        // The save must answer true, or the test stops here with the response.
        assertTrue(saved.getBooleanValue("data"), saved.toJSONString());
        // The name is unique per test, so it picks out this configuration's id.
        return query("SELECT FID FROM T_ABI_PUSH_CONFIG_INFO WHERE FNAME = ?", name);
    }

    @Test
    void aTimedPushSharesThePublishedAnalysisOnTheLightAppAndCallsTheRobot() throws Exception {
        // Filled from the local server's thread while the test reads it.
        List<String> messages = new CopyOnWriteArrayList<>();
        HttpServer robot = listen(messages, "/robot", "{\"errcode\":0,\"errmsg\":\"ok\"}");
        try {
            String[] subject = subject();
            String name = "push " + UUID.randomUUID();
            // A WeCom robot (push target 1) whose webhook is the local robot.
            String configId = savePushConfig(subject, name, 1, "\"webhook\":\"http://127.0.0.1:" + robot.getAddress().getPort()
                    + "/robot?key=k\"");

            // The push job type runs with the configuration id as its key.
            runJob("pushExecute", configId);

            // Record and publish ids are read separately from the same push record row.
            String analysisId = query("SELECT FANALYSISID FROM T_ABI_PUSH_RECORD WHERE FCONFIGID = ?", configId);
            String publishId = query("SELECT FPUBLISHID FROM T_ABI_PUSH_RECORD WHERE FCONFIGID = ?", configId);
            assertNotNull(analysisId);
            // The publish carries the subject's data, and the light app holds the shared analysis of it.
            assertEquals(subject[1], query("SELECT FTAGID FROM T_ABI_PUBLISH WHERE FID = ?", publishId));
            assertNotNull(query("SELECT FPUBLISHID FROM T_ABI_PUB_SUBJECT_FILE WHERE FPUBLISHID = ?", publishId));
            // Read as the push itself, passing the config id as lappUserId with type "50".
            JSONObject analysis = TestServer.lapp(OWNER, "lappAnalysisMgr/get", Map.of("id", analysisId, "lappUserId", configId,
                    "lappUserType", "50"), null).getJSONObject("data");
            assertEquals(name, analysis.getString("name"));
            // The analysis URL must point at the publish the push made.
            assertTrue(analysis.getString("url").contains("publishId=" + publishId), analysis.toJSONString());
            // The robot got the message: its title, and the link into the shared analysis.
            String message = messages.get(0);
            assertTrue(message.contains(name) && message.contains("analysisId=" + analysisId), message);
        } finally {
            robot.stop(0);
        }
    }

    @Test
    void aPushThatOneOfTwoRobotsRefusesIsRecordedWithTheRefusal() throws Exception {
        List<String> messages = new CopyOnWriteArrayList<>();
        // Two webhooks on one server: "/ok" accepts and "/full" answers errcode 45009.
        HttpServer robots = listen(messages, "/ok", "{\"errcode\":0,\"errmsg\":\"ok\"}",
                "/full", "{\"errcode\":45009,\"errmsg\":\"too many\"}");
        try {
            String robot = "http://127.0.0.1:" + robots.getAddress().getPort();
            // Webhooks are joined with ";" into a single setting.
            String configId = savePushConfig(subject(), "two " + UUID.randomUUID(), 1,
                    "\"webhook\":\"" + robot + "/ok;" + robot + "/full\"");

            runJob("pushExecute", configId);

            // Both robots got a message, so one refusal does not stop the other send.
            assertEquals(2, messages.size());
            // A push record exists despite the refusal, and its error is read back over HTTP.
            String recordId = query("SELECT FID FROM T_ABI_PUSH_RECORD WHERE FCONFIGID = ?", configId);
            JSONObject error = call("/abi/lappPublishManage.do", "loadPushRecordErrorInfo", "pushRecordId", recordId)
                    .getJSONObject("data");
            // Expected code 4300114; the message carries the refusing path with its code and text,
            // joined as "/full】:45009:too many".
            assertEquals(4300114, error.getIntValue("errorCode"));
            assertTrue(error.getString("errorMessage").contains("/full】:45009:too many"), error.toJSONString());
        } finally {
            robots.stop(0);
        }
    }

    @Test
    void aServiceAccountPushUploadsTheImageTextAndPushesItToItsUsers() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        // The upload answers msg_data_id "media-1", which the push call must then carry.
        HttpServer pushServer = listen(requests, "/api/bus/uploadImgText", "{\"errcode\":0,\"msg_data_id\":\"media-1\"}",
                "/api/bus/imgTextPushMsg", "{\"errcode\":0}");
        // Redirects the server's service-account calls to the local server for this test only.
        System.setProperty("abi.lightapp.missioncloud.url", "http://127.0.0.1:" + pushServer.getAddress().getPort());
        try {
            String name = "service " + UUID.randomUUID();
            // Push target 2 with pushToTarget 0 and users "u1,u2".
            String configId = savePushConfig(subject(), name, 2, "\"pushToTarget\":0,\"userIds\":\"u1,u2\"");

            runJob("pushExecute", configId);

            assertNotNull(query("SELECT FANALYSISID FROM T_ABI_PUSH_RECORD WHERE FCONFIGID = ?", configId));
            // Order matters: the image-text upload comes first and carries the name; the push
            // follows, carrying "media-1" from the upload answer and the users.
            assertTrue(requests.get(0).startsWith("/api/bus/uploadImgText ") && requests.get(0).contains(name), requests.toString());
            assertTrue(requests.get(1).startsWith("/api/bus/imgTextPushMsg ") && requests.get(1).contains("media-1")
                    && requests.get(1).contains("u1,u2"), requests.toString());
        } finally {
            System.clearProperty("abi.lightapp.missioncloud.url");
            pushServer.stop(0);
        }
    }

    @Test
    void aThumbnailJobRedrawsTheAnalysisPublishedToTheLightApp() throws Exception {
        String[] subject = subject();
        // A plain light-app publish of the subject, type 2, with the shared scheme.
        String publishId = call("/abi/lappPublishManage.do", "savePublishInfo", "tag", subject[1], "publishInfo", "{\"name\":\"board\","
                + "\"publishTargetType\":2,\"publishSourceType\":\"subject\",\"publishSourceFId\":\"" + subject[1] + "\",\"tagId\":\""
                + subject[1] + "\",\"spaceId\":\"" + subject[0] + "\",\"path\":\"lightapp\"}", "schemeModel", "[" + SCHEMA + "]")
                .getString("data");
        // The light-app client saves the published analysis for the user.
        long directory = TestServer.lapp(OWNER, "lappDirectoryMgr/getDirListIfEmptyThenCreate", Map.of(), null)
                .getJSONArray("data").getJSONObject(0).getLongValue("id");
        // The analysis the thumbnail job will redraw, tied to that publish.
        String analysisId = TestServer.lapp(OWNER, "lappAnalysisMgr/saveLappAnalysis", Map.of("model", "{\"name\":\"board "
                + UUID.randomUUID() + "\",\"parentId\":" + directory + ",\"publishId\":\"" + publishId + "\",\"scene\":\"IERP\"}"), null)
                .getString("data");
        // A square table of the sum of id by the subject's region: the redraw fetches the published data.
        String chart = "{\"chartType\":\"Table\",\"row\":{\"fields\":[{\"name\":\"t002_push_sales.region\",\"role\":\"dimension\"}]},"
                + "\"column\":{},\"marks\":{\"fields\":[{\"name\":\"t002_push_sales.id\",\"role\":\"measure\",\"aggregation\":\"SUM\"}]},"
                + "\"chartProperty\":{\"type\":\"Table\"}}";
        // Stores the thumbnail settings: analysis, publish, schedule, and a model book whose
        // single page holds the chart.
        JSONObject saved = call("/abi/lappPublishManage.do", "saveThumbnailInfo", "thumbnailInfo", "{\"analysisId\":\"" + analysisId
                + "\",\"publishId\":\"" + publishId + "\",\"schedule\":" + schedule() + ",\"modelBook\":{\"meta\":{\"tables\":[]},"
                + "\"pages\":[{\"model\":{\"chart\":" + chart + "}}]}}");
        // A non-null data object shows the settings were saved.
        assertNotNull(saved.getJSONObject("data"), saved.toJSONString());

        // This job type takes the analysis id, not a configuration id.
        runJob("updateLappThumbnail", analysisId);

        String thumbnail = TestServer.lapp(OWNER, "lappAnalysisMgr/get", Map.of("id", analysisId), null).getJSONObject("data")
                .getString("largeThumb");
        assertNotNull(thumbnail);
        byte[] image = LappEnvFactory.getLappEnv(false).getDownloadThumbnail(thumbnail);
        // A PNG file starts with one byte then the letters "PNG", so bytes 1 to 3 identify the
        // format.
        assertEquals("PNG", new String(image, 1, 3, StandardCharsets.US_ASCII));
        // The sums are written in dark text; the picture for no data holds only its light grey message.
        BufferedImage png = ImageIO.read(new ByteArrayInputStream(image));
        // Walks every pixel with index i at (i % width, i / width) and wants one that is not fully
        // transparent and whose low byte, blue, is below 128; e.g. 0xFF333333 passes (alpha 255,
        // blue 51) and 0xFFDDDDDD fails (blue 221).
        assertTrue(IntStream.range(0, png.getWidth() * png.getHeight()).map(i -> png.getRGB(i % png.getWidth(), i / png.getWidth()))
                .anyMatch(rgb -> rgb >>> 24 > 0 && (rgb & 0xff) < 128));
    }

    @Test
    void aTimedEmailPushSendsTheLinkOfItsPublishThroughTheSpacesSender() throws Exception {
        // Port 0 again lets the SMTP server take a free port, later passed as the sender's port.
        GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        try {
            // The account the sender will log in with, with password "secret".
            mail.setUser("sender@example.com", "sender@example.com", "secret");
            // The password travels encrypted with the public half of the server's e-mail key.
            String senderId = call("/abi/emailManage.do", "saveEmailSender", "emailSender", "{\"name\":\"s\",\"account\":"
                    + "\"sender@example.com\",\"pwd\":\"" + TestServer.encryptedMailPassword("secret") + "\",\"smtpHost\":\"127.0.0.1\",\"port\":" + mail.getSmtp().getPort()
                    + ",\"sendType\":\"smtp\",\"ssl\":false}").getString("data");

            String[] subject = subject();
            String name = "mail " + UUID.randomUUID();
            // A subject-sourced e-mail push to one receiver with body text "the sales"; the sender
            // is the one just saved.
            JSONObject saved = call("/abi/emailPublishManage.do", "saveEmailConfig", "tag", subject[1], "sceneModel", SCHEMA,
                    "publishedRuntimeUrl", "http://127.0.0.1/abi/portal", "eamilConfModel", "{\"tagId\":\"" + subject[1]
                    + "\",\"spaceId\":\"" + subject[0] + "\",\"senderId\":\"" + senderId + "\",\"receivers\":\"to@example.com\","
                    + "\"content\":\"the sales\",\"publishSourceType\":\"subject\",\"nameRule\":{\"type\":\"fixed\",\"name\":\""
                    + name + "\"},\"scheduleSwitch\":true,\"schedule\":" + schedule() + "}");
            assertTrue(saved.getBooleanValue("data"), saved.toJSONString());
            // The job's key FPKID is the configuration id that runJob needs.
            String configId = query("SELECT FPKID FROM T_ABI_SCHEDULE_JOB WHERE FJOBTYPE = ? AND FPARAMS LIKE ?",
                    "emailPublishExecute", "%" + name + "%");

            runJob("emailPublishExecute", configId);

            // Waits up to 10000 ms for one message and fails if none has arrived.
            assertTrue(mail.waitForIncomingEmail(10000, 1));
            MimeMessage received = mail.getReceivedMessages()[0];
            assertEquals(name, received.getSubject());
            assertEquals("to@example.com", received.getAllRecipients()[0].toString());
            // The success log, FSTATUS 1, gives the publish the mail links to.
            String publishId = query("SELECT FPUBLISHID FROM T_ABI_PUB_EMAIL_SEND_LOG WHERE FCONFIGID = ? AND FSTATUS = 1", configId);
            assertEquals(subject[1], query("SELECT FTAGID FROM T_ABI_PUBLISH WHERE FID = ?", publishId));
            // mixed > related > the HTML text
            String body = (String) ((MimeMultipart) ((MimeMultipart) received.getContent()).getBodyPart(0).getContent())
                    .getBodyPart(0).getContent();
            // The HTML text must carry the configured content and the publish link.
            assertTrue(body.contains("the sales") && body.contains("publishId=" + publishId), body);
        } finally {
            mail.stop();
        }
    }

    @Test
    void aServiceAccountPushThatTheServerRefusesLeavesNoRecordAndNoPublish() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        // The upload succeeds with "media-2", but the push call answers errcode 40001.
        HttpServer pushServer = listen(requests, "/api/bus/uploadImgText", "{\"errcode\":0,\"msg_data_id\":\"media-2\"}",
                "/api/bus/imgTextPushMsg", "{\"errcode\":40001,\"errmsg\":\"no such user\"}");
        System.setProperty("abi.lightapp.missioncloud.url", "http://127.0.0.1:" + pushServer.getAddress().getPort());
        try {
            String configId = savePushConfig(subject(), "refused " + UUID.randomUUID(), 2, "\"pushToTarget\":0,\"userIds\":\"nobody\"");

            runJob("pushExecute", configId);

            // Both calls were made, so the refusal happened at the push step, not before.
            assertEquals(2, requests.size(), requests.toString());
            // A refused push leaves neither a push record nor a publish whose path is the
            // configuration id.
            assertNull(query("SELECT FID FROM T_ABI_PUSH_RECORD WHERE FCONFIGID = ?", configId));
            assertNull(query("SELECT FID FROM T_ABI_PUBLISH WHERE FPATH = ?", configId));
        } finally {
            System.clearProperty("abi.lightapp.missioncloud.url");
            pushServer.stop(0);
        }
    }

    @Test
    void anEmailPushWithoutItsSenderIsLoggedAsFailedAndKeepsNoPublish() throws Exception {
        String space = call("/abi/collaborationSpace.do", "saveCollaborationSpace", "spaceModel",
                "{\"name\":\"space " + UUID.randomUUID() + "\"}").getJSONObject("data").getString("id");
        String group = call("/abi/theme.do", "saveOrUpdateThemeGroup", "model",
                "{\"themeGroupName\":\"group\",\"spaceId\":\"" + space + "\"}").getString("data");
        // Theme type "1", a dashboard, as the source of the e-mail push.
        String dsbId = call("/abi/theme.do", "saveOrUpdateTheme", "spaceId", space, "model",
                "{\"themeName\":\"board\",\"themeType\":\"1\",\"themeGroupID\":\"" + group + "\"}").getString("data");
        DashboardModel scene = new DashboardModel();
        scene.setPage(Page.create());
        String name = "board mail " + UUID.randomUUID();
        // senderId "none" names no saved sender, so the job can publish but cannot send.
        call("/abi/emailPublishManage.do", "saveEmailConfig", "tag", dsbId, "sceneModel", JsonUtil.encodeToString(scene),
                "publishedRuntimeUrl", "http://127.0.0.1/abi/portal", "eamilConfModel", "{\"tagId\":\"" + dsbId + "\",\"spaceId\":\""
                + space + "\",\"senderId\":\"none\",\"receivers\":\"to@example.com\",\"publishSourceType\":\"dashboard\","
                + "\"nameRule\":{\"type\":\"fixed\",\"name\":\"" + name + "\"},\"scheduleSwitch\":true,\"schedule\":" + schedule() + "}");
        String configId = query("SELECT FPKID FROM T_ABI_SCHEDULE_JOB WHERE FJOBTYPE = ? AND FPARAMS LIKE ?",
                "emailPublishExecute", "%" + name + "%");

        runJob("emailPublishExecute", configId);

        // The dashboard is published, but no sender sends it: a failed send, whose exception the configuration shows.
        String logId = query("SELECT FID FROM T_ABI_PUB_EMAIL_SEND_LOG WHERE FCONFIGID = ? AND FSTATUS = 0", configId);
        assertNotNull(logId);
        // The stored exception must carry error code 2314101.
        assertEquals(2314101, call("/abi/emailPublishManage.do", "loadExceptionLog", "id", logId).getJSONObject("data")
                .getIntValue("errorCode"));
        // After the failed send no publish with the configuration id as its path is kept.
        assertNull(query("SELECT FID FROM T_ABI_PUBLISH WHERE FPATH = ?", configId));
    }
}
