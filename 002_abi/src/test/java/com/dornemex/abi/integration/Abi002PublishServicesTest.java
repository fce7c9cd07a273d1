package com.dornemex.abi.integration;

import com.alibaba.fastjson.JSONObject;
import com.dornemex.abi.dashboard.model.DashboardModel;
import com.dornemex.abi.dashboard.model.widget.Page;
import com.dornemex.abi.server.JdbcDBExecutor;
import com.dornemex.abi.server.Repository;
import com.dornemex.abi.server.TestServer;
import com.dornemex.abi.util.JsonUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs of 002's published dashboards and timed pushes over HTTP, on data each test makes.
 */
class Abi002PublishServicesTest {

    private static final String OWNER = "1001";

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    private static JSONObject call(String user, String path, String method, String... keyValues) throws Exception {
        return TestServer.callJson(user, path, method, keyValues);
    }

    @Test
    void runtimeDashboardReachesTheLicenceRefusal() throws Exception {
        JSONObject view = call(OWNER, "/abi/dashboardRuntime.do", "loadPublishedDsbWithOper", "dashboardUniqueId", "none");
        assertEquals(1030000, view.getIntValue("errorCode"), view.toJSONString());
        assertEquals(1030000, call(OWNER, "/abi/dashboardRuntime.do", "refreshData", "dashboardUniqueId", "none")
                .getIntValue("errorCode"));
    }

    @Test
    void aSpacesMailSenderIsUpdated() throws Exception {
        String space = call(OWNER, "/abi/collaborationSpace.do", "saveCollaborationSpace", "spaceModel",
                "{\"name\":\"space " + UUID.randomUUID() + "\"}").getJSONObject("data").getString("id");
        String sender = "\"account\":\"sender@example.com\",\"pwd\":\"\",\"smtpHost\":\"127.0.0.1\",\"port\":25,"
                + "\"sendType\":\"smtp\",\"ssl\":false,\"spaceId\":\"" + space + "\"";
        String id = call(OWNER, "/abi/emailPublishManage.do", "saveEmailSender", "emailSender", "{\"name\":\"s\"," + sender + "}")
                .getString("data");
        call(OWNER, "/abi/emailPublishManage.do", "saveEmailSender", "emailSender", "{\"id\":\"" + id + "\",\"name\":\"renamed\","
                + sender + "}");
        assertEquals("renamed", TestServer.query("SELECT FNAME FROM T_ABI_PUB_EMAIL_SENDER WHERE FID = ?", id));
    }

    @Test
    void emailPushConfigIsSavedWithItsScheduleJob() throws Exception {
        String space = call(OWNER, "/abi/collaborationSpace.do", "saveCollaborationSpace", "spaceModel",
                "{\"name\":\"space " + UUID.randomUUID() + "\"}").getJSONObject("data").getString("id");
        String group = call(OWNER, "/abi/theme.do", "saveOrUpdateThemeGroup", "model",
                "{\"themeGroupName\":\"group\",\"spaceId\":\"" + space + "\"}").getString("data");
        String dsbId = call(OWNER, "/abi/theme.do", "saveOrUpdateTheme", "spaceId", space, "model",
                "{\"themeName\":\"board\",\"themeType\":\"1\",\"themeGroupID\":\"" + group + "\"}").getString("data");
        DashboardModel scene = new DashboardModel();
        scene.setPage(Page.create());
        String name = "push " + UUID.randomUUID();
        JSONObject saved = call(OWNER, "/abi/emailPublishManage.do", "saveEmailConfig", "tag", dsbId, "sceneModel", JsonUtil.encodeToString(scene),
                "publishedRuntimeUrl", "http://127.0.0.1/abi", "eamilConfModel", "{\"tagId\":\"" + dsbId + "\",\"spaceId\":\""
                + space + "\",\"senderId\":\"none\",\"receivers\":\"to@example.com\",\"publishSourceType\":\"dashboard\","
                + "\"nameRule\":{\"type\":\"fixed\",\"name\":\"" + name + "\"},\"scheduleSwitch\":true,\"schedule\":{\"period\":\"ONCE\","
                + "\"startTime\":" + (System.currentTimeMillis() + 86400000L) + "}}");
        assertTrue(saved.getBooleanValue("data"), saved.toJSONString());
        String params = TestServer.query("SELECT FPARAMS FROM T_ABI_SCHEDULE_JOB WHERE FJOBTYPE = ? AND FPARAMS LIKE ?",
                "emailPublishExecute", "%" + name + "%");
        assertTrue(params != null && params.contains(space), String.valueOf(params));
        new JdbcDBExecutor(Repository.get()).execute("DELETE FROM T_ABI_SCHEDULE_JOB WHERE FJOBTYPE = ? AND FPARAMS LIKE ?",
                new Object[] { "emailPublishExecute", "%" + name + "%" });
    }
}
