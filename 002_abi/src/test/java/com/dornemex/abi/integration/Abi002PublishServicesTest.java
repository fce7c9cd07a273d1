/*
 * Exercises 002's publish services over HTTP through TestServer, as user OWNER. It covers runtime
 * dashboard calls with an unknown id, renaming a mail sender, saving e-mail push configurations
 * with and without their schedule job, the pre-edit check of a light-app publish, and the full
 * life of a card with its image. Each test makes its own space and theme with UUID-suffixed names
 * so runs do not collide. Results are checked by reading the tables directly with TestServer.query
 * rather than through the services. A scheduled job one test creates is deleted at its end, since
 * its start lies a day ahead.
 */
package com.dornemex.abi.integration;

import com.alibaba.fastjson.JSONObject;
import com.dornemex.abi.dashboard.model.DashboardModel;
import com.dornemex.abi.dashboard.model.widget.Page;
import com.dornemex.abi.filesystem.manager.CopyWriteCall;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.server.JdbcDBExecutor;
import com.dornemex.abi.server.Repository;
import com.dornemex.abi.server.TestServer;
import com.dornemex.abi.util.JsonUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs of 002's published dashboards and timed pushes over HTTP, on data each test makes.
 */
class Abi002PublishServicesTest {

    /**
     * User id passed to every call here, and also reused as the card test's space id.
     */
    private static final String OWNER = "1001";

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    /**
     * Unlike the sibling classes, the user is a parameter, though every caller passes OWNER.
     */
    private static JSONObject call(String user, String path, String method, String... keyValues) throws Exception {
        return TestServer.callJson(user, path, method, keyValues);
    }

    /** A new space with a theme group holding one theme of the given type (0 subject, 1 dashboard): {space, theme}. */
    private static String[] theme(String name, String type) throws Exception {
        // Space, then group, then theme: the group needs the space id and the theme needs the
        // group id.
        String space = call(OWNER, "/abi/collaborationSpace.do", "saveCollaborationSpace", "spaceModel",
                "{\"name\":\"space " + UUID.randomUUID() + "\"}").getJSONObject("data").getString("id");
        String group = call(OWNER, "/abi/theme.do", "saveOrUpdateThemeGroup", "model",
                "{\"themeGroupName\":\"group\",\"spaceId\":\"" + space + "\"}").getString("data");
        String theme = call(OWNER, "/abi/theme.do", "saveOrUpdateTheme", "spaceId", space, "model",
                "{\"themeName\":\"" + name + "\",\"themeType\":\"" + type + "\",\"themeGroupID\":\"" + group + "\"}").getString("data");
        return new String[] { space, theme };
    }

    @Test
    void runtimeDashboardReachesTheLicenceRefusal() throws Exception {
        // "none" is not a real dashboard id; both runtime calls must answer with error code
        // 1030000, and the whole response is the failure message.
        JSONObject view = call(OWNER, "/abi/dashboardRuntime.do", "loadPublishedDsbWithOper", "dashboardUniqueId", "none");
        assertEquals(1030000, view.getIntValue("errorCode"), view.toJSONString());
        assertEquals(1030000, call(OWNER, "/abi/dashboardRuntime.do", "refreshData", "dashboardUniqueId", "none")
                .getIntValue("errorCode"));
    }

    @Test
    void aSpacesMailSenderIsUpdated() throws Exception {
        String space = call(OWNER, "/abi/collaborationSpace.do", "saveCollaborationSpace", "spaceModel",
                "{\"name\":\"space " + UUID.randomUUID() + "\"}").getJSONObject("data").getString("id");
        // Sender fields without braces or name, so the same fragment builds both the create, which
        // has no id, and the update, which carries the first id.
        String sender = "\"account\":\"sender@example.com\",\"pwd\":\"\",\"smtpHost\":\"127.0.0.1\",\"port\":25,"
                + "\"sendType\":\"smtp\",\"ssl\":false,\"spaceId\":\"" + space + "\"";
        String id = call(OWNER, "/abi/emailPublishManage.do", "saveEmailSender", "emailSender", "{\"name\":\"s\"," + sender + "}")
                .getString("data");
        call(OWNER, "/abi/emailPublishManage.do", "saveEmailSender", "emailSender", "{\"id\":\"" + id + "\",\"name\":\"renamed\","
                + sender + "}");
        // Read by the id of the first save, so "renamed" shows the second save changed that row.
        assertEquals("renamed", TestServer.query("SELECT FNAME FROM T_ABI_PUB_EMAIL_SENDER WHERE FID = ?", id));
    }

    @Test
    void emailPushConfigIsSavedWithItsScheduleJob() throws Exception {
        String[] made = theme("board", "1");
        String space = made[0];
        String dsbId = made[1];
        // An empty dashboard model with a fresh Page, encoded as the sceneModel parameter.
        DashboardModel scene = new DashboardModel();
        scene.setPage(Page.create());
        String name = "push " + UUID.randomUUID();
        // The schedule is a single run whose start lies 86400000 ms, one day, after now, so a job
        // is stored; senderId "none" names no real sender.
        JSONObject saved = call(OWNER, "/abi/emailPublishManage.do", "saveEmailConfig", "tag", dsbId, "sceneModel", JsonUtil.encodeToString(scene),
                "publishedRuntimeUrl", "http://127.0.0.1/abi", "eamilConfModel", "{\"tagId\":\"" + dsbId + "\",\"spaceId\":\""
                + space + "\",\"senderId\":\"none\",\"receivers\":\"to@example.com\",\"publishSourceType\":\"dashboard\","
                + "\"nameRule\":{\"type\":\"fixed\",\"name\":\"" + name + "\"},\"scheduleSwitch\":true,\"schedule\":{\"period\":\"ONCE\","
                + "\"startTime\":" + (System.currentTimeMillis() + 86400000L) + "}}");
        assertTrue(saved.getBooleanValue("data"), saved.toJSONString());
        // The unique name inside FPARAMS singles out this test's job among any others of the same
        // type.
        String params = TestServer.query("SELECT FPARAMS FROM T_ABI_SCHEDULE_JOB WHERE FJOBTYPE = ? AND FPARAMS LIKE ?",
                "emailPublishExecute", "%" + name + "%");
        // The job's parameters must carry the space id.
        assertTrue(params != null && params.contains(space), String.valueOf(params));
        // Removes the job this test made, using the same filter as the lookup.
        new JdbcDBExecutor(Repository.get()).execute("DELETE FROM T_ABI_SCHEDULE_JOB WHERE FJOBTYPE = ? AND FPARAMS LIKE ?",
                new Object[] { "emailPublishExecute", "%" + name + "%" });
    }

    @Test
    void switchingOffAnEmailPushConfigsScheduleRemovesItsJob() throws Exception {
        String[] made = theme("board", "1");
        String space = made[0];
        String dsbId = made[1];
        DashboardModel scene = new DashboardModel();
        scene.setPage(Page.create());
        // Shared config fragment, so the later update differs from the save only by its id and by
        // scheduleSwitch.
        String config = "\"tagId\":\"" + dsbId + "\",\"spaceId\":\"" + space + "\",\"senderId\":\"none\",\"receivers\":\"to@example.com\",\"content\":\"daily\","
                + "\"publishSourceType\":\"dashboard\",\"nameRule\":{\"type\":\"fixed\",\"name\":\"push\"},\"schedule\":{\"period\":\"ONCE\","
                + "\"startTime\":" + (System.currentTimeMillis() + 86400000L) + "}";
        call(OWNER, "/abi/emailPublishManage.do", "saveEmailConfig", "tag", dsbId, "sceneModel", JsonUtil.encodeToString(scene),
                "publishedRuntimeUrl", "http://127.0.0.1/abi", "eamilConfModel", "{" + config + ",\"scheduleSwitch\":true}");
        // The dashboard is new, so its tag id matches exactly one e-mail config.
        String id = TestServer.query("SELECT FID FROM T_ABI_PUB_EMAIL_CONF WHERE FTAGID = ?", dsbId);
        // Counts the e-mail jobs whose parameters mention the config id; it is 1 after the save
        // and must fall to 0 when the schedule is switched off.
        String jobs = "SELECT COUNT(*) FROM T_ABI_SCHEDULE_JOB WHERE FJOBTYPE = 'emailPublishExecute' AND FPARAMS LIKE ?";
        assertEquals("1", TestServer.query(jobs, "%" + id + "%"));
        JSONObject updated = call(OWNER, "/abi/emailPublishManage.do", "updateEmailConfig", "publishedRuntimeUrl", "http://127.0.0.1/abi",
                "eamilConfModel", "{\"id\":\"" + id + "\"," + config + ",\"scheduleSwitch\":false}");
        // errorCode 0 shows the update was accepted, so the zero count that follows comes from
        // switching off, not from a refused call.
        assertEquals(0, updated.getIntValue("errorCode"), updated.toJSONString());
        assertEquals("0", TestServer.query(jobs, "%" + id + "%"));
    }

    @Test
    void theCheckBeforeEditingAPublishWritesNoSchemeRows() throws Exception {
        String[] made = theme("sales", "0");
        String space = made[0];
        String subject = made[1];
        // One default scheme, reused both to create the publish and as the scheme list the check
        // is given.
        String scheme = "{\"schemaAttr\":{\"schemaName\":\"plan\",\"schemaType\":2,\"isDefault\":true},"
                + "\"schemaContent\":{\"meta\":{\"tables\":[]},\"pages\":[]}}";
        String publishId = call(OWNER, "/abi/lappPublishManage.do", "savePublishInfo", "tag", subject, "publishInfo", "{\"name\":\"board\","
                + "\"publishTargetType\":2,\"publishSourceType\":\"subject\",\"publishSourceFId\":\"" + subject + "\",\"tagId\":\""
                + subject + "\",\"spaceId\":\"" + space + "\",\"path\":\"lightapp\"}", "schemeModel", "[" + scheme + "]").getString("data");
        // A table-wide count, because the rows a faulty check would add carry ids the test cannot
        // know.
        String rows = TestServer.query("SELECT COUNT(*) FROM T_ABI_SARelation");
        // publishSourceType is sent as a quoted JSON string, unlike the plain values elsewhere.
        JSONObject checked = call(OWNER, "/abi/lappPublishManage.do", "checkBeforeEditAndPublishInfo", "publishId", publishId,
                "publishSourceType", "\"subject\"", "arrJsonSelectSchemaModel", "[" + scheme + "]");
        // The check answers false for a publish just saved with the same scheme, and the unchanged
        // count after it shows it wrote nothing.
        assertFalse(checked.getBooleanValue("data"), checked.toJSONString());
        assertEquals(rows, TestServer.query("SELECT COUNT(*) FROM T_ABI_SARelation"));
    }

    @Test
    void aCardKeepsItsDescriptionImageAndInfoRowUntilDeleted() throws Exception {
        String[] made = theme("board", "1");
        String space = made[0];
        String dsbId = made[1];
        // The owner's own card group, and the dashboard's image as the designer uploads it.
        String cards = call(OWNER, "/abi/cardManage.do", "saveGroup", "spaceId", OWNER, "name", "cards " + UUID.randomUUID())
                .getJSONObject("data").getString("id");
        // A 40 by 20 all-black RGB image encoded as PNG in memory, standing for the dashboard
        // image.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        // The card save reads the image by upload file name, so the bytes are first written to a
        // new UPLOAD temp file.
        IFile upload = FileFactory.newTempFile(TempFileType.UPLOAD);
        upload.write(new CopyWriteCall(new ByteArrayInputStream(png.toByteArray()), true), true);
        // Card publish type 5 whose path is the new group id; imagePath is a JSON object encoded a
        // second time as a string, naming the upload file and its type "upload".
        String publishId = call(OWNER, "/abi/cardManage.do", "savePublishInfo", "tag", dsbId, "schemeModel",
                "[{\"page\":{\"cardBorder\":{\"type\":\"Simple\"},\"widgetType\":\"Page\",\"width\":800,\"height\":600}}]", "publishInfo",
                "{\"name\":\"card\",\"publishTargetType\":5,\"publishSourceType\":\"dashboard\",\"tagId\":\"" + dsbId
                + "\",\"spaceId\":\"" + OWNER + "\",\"path\":\"" + cards + "\",\"cardDesc\":\"daily sales\",\"imagePath\":"
                + JsonUtil.encodeToString("{\"imageFileName\":\"" + upload.getName() + "\",\"qingFileType\":\"upload\"}") + "}")
                .getString("data");
        // The group is new, so its first card is the one just saved.
        JSONObject card = call(OWNER, "/abi/cardManage.do", "loadPublishInfos", "path", cards).getJSONArray("data").getJSONObject(0);
        // Id and description are joined so one assertion checks both against the saved values.
        assertEquals(publishId + " daily sales", card.getString("id") + " " + card.getString("cardDesc"));
        // The stored image path must equal the loaded one and name an existing CARD_THUMBNAIL
        // file, showing the upload was moved into persistent storage.
        String image = TestServer.query("SELECT FIMAGEPATH FROM T_ABI_PUBLISH_CARDINFO WHERE FPUBLISHID = ?", publishId);
        assertEquals(card.getString("imagePath"), image);
        assertTrue(FileFactory.newFileVisitor(PersistentFileType.CARD_THUMBNAIL, image).exists());

        // Deleting the publish must remove both the card info row and that persistent image file.
        call(OWNER, "/abi/cardManage.do", "deletePublishInfo", "id", publishId);
        assertEquals("0", TestServer.query("SELECT COUNT(*) FROM T_ABI_PUBLISH_CARDINFO WHERE FPUBLISHID = ?", publishId));
        assertFalse(FileFactory.newFileVisitor(PersistentFileType.CARD_THUMBNAIL, image).exists());
    }
}
