/*
 * Drives the dashboard designer endpoints through TestServer, which starts once per class and
 * serves each call as the user id given first. Each test builds its own space, theme group and
 * dashboard through dashboard(), so ids never collide between tests or runs. Where no endpoint
 * creates a needed row, a few steps write it straight into the repository database. Models are
 * tiny page JSONs from page(width), and width(...) reads the width back, so each distinct width
 * shows which stored copy a later load returned.
 */
package com.dornemex.abi.integration;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dornemex.abi.preset.domain.PresetManageDomain;
import com.dornemex.abi.server.JdbcDBExecutor;
import com.dornemex.abi.server.Repository;
import com.dornemex.abi.server.TestServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 002's dashboard design (the theme dashboard and its published, e-mail-push and light-app-push copies), the view
 * schemes of a published analysis and the preset content, over HTTP on data each test makes.
 */
class Abi002DashboardDesignTest {

    /**
     * Owns everything the tests create; OTHER is never added to any of those spaces.
     */
    private static final String OWNER = "1001";
    private static final String OTHER = "1002";

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    private static JSONObject call(String user, String path, String method, String... keyValues) throws Exception {
        return TestServer.callJson(user, path, method, keyValues);
    }

    /**
     * Builds a minimal model holding one Page widget in which only the width varies. For example,
     * page(1024) gives a page 1024 wide, which lets a test tell the source, published and pushed
     * copies apart after saves and syncs.
     */
    private static String page(int width) {
        return "{\"page\":{\"cardBorder\":{\"type\":\"Simple\"},\"widgetType\":\"Page\",\"name\":\"Page\",\"x\":0,\"y\":0,\"width\":"
                + width + ",\"height\":600}}";
    }

    /**
     * Follows data.page.width in the response; getIntValue yields 0 when the width key is absent,
     * so a wrong shape fails the equality check.
     */
    private static int width(JSONObject model) {
        return model.getJSONObject("data").getJSONObject("page").getIntValue("width");
    }

    /** A space, a group in it and a dashboard in the group: their ids. */
    private static String[] dashboard() throws Exception {
        // The space name carries a random UUID, so repeated runs against the same database create
        // distinct spaces.
        String space = call(OWNER, "/abi/collaborationSpace.do", "saveCollaborationSpace", "spaceModel",
                "{\"name\":\"space " + UUID.randomUUID() + "\"}").getJSONObject("data").getString("id");
        // The group call answers with its id directly in data, unlike the space call, which nests
        // it under data.id.
        String group = call(OWNER, "/abi/theme.do", "saveOrUpdateThemeGroup", "model",
                "{\"themeGroupName\":\"group\",\"spaceId\":\"" + space + "\"}").getString("data");
        // themeType "1" creates a dashboard, and the returned id is what the dsbDesign endpoints
        // take as dsbId.
        String dsb = call(OWNER, "/abi/theme.do", "saveOrUpdateTheme", "spaceId", space, "model",
                "{\"themeName\":\"board\",\"themeType\":\"1\",\"themeGroupID\":\"" + group + "\"}").getString("data");
        return new String[] { space, group, dsb };
    }

    /** Publishes the dashboard to an analysis-center group, shared with the given role. */
    private static String publish(String space, String dsb, String role) throws Exception {
        // A fresh analysis-center group on each call gives the publish a target path of its own.
        String centerGroup = call(OWNER, "/abi/analysisCenterManage.do", "saveCenterGroup", "spaceId", space, "name", "center")
                .getJSONObject("data").getString("id");
        // Goes through the generic invoke entry, with remoteMethod naming savePublishInfo and
        // page(800) as the initial scheme. publishInfo links the source dashboard by tagId, the
        // space, and the center group as path, and shares the publish with one role. The returned
        // data is the publish id, which the published-design endpoints take as dashboardUniqueId
        // or publishId.
        return call(OWNER, "/abi/publish.do", "invoke", "remoteMethod", "savePublishInfo", "publishTargetType", "1", "tag", dsb,
                "schemeModel", "[" + page(800) + "]", "publishInfo", "{\"name\":\"pub " + UUID.randomUUID() + "\",\"publishTargetType\":1,"
                + "\"publishSourceType\":\"dashboard\",\"tagId\":\"" + dsb + "\",\"spaceId\":\"" + space + "\",\"path\":\"" + centerGroup
                + "\",\"roles\":[{\"value\":\"" + role + "\",\"text\":\"role\"}]}").getString("data");
    }

    @Test
    void aDashboardAndItsPublishedAndPushedCopiesAreDesignedAndSyncedBack() throws Exception {
        String[] ids = dashboard();
        String space = ids[0];
        String dsb = ids[2];
        // Saving and loading the source first fixes 800 as the baseline that the later copies are
        // compared with.
        assertTrue(call(OWNER, "/abi/dsbDesign.do", "saveModel", "dsbId", dsb, "model", page(800)).getBooleanValue("data"));
        assertEquals(800, width(call(OWNER, "/abi/dsbDesign.do", "loadModel", "dsbId", dsb)));
        // The second user is not a member of the owner's space, so the load is expected to fail
        // with error code 3371003 instead of returning the model.
        assertEquals(3371003, call(OTHER, "/abi/dsbDesign.do", "loadModel", "dsbId", dsb).getIntValue("errorCode"));
        // The host's app menus (publish type 0) hold what was published to them.
        JdbcDBExecutor db = new JdbcDBExecutor(Repository.get());
        String menu = "menu " + UUID.randomUUID();
        // A random path makes the menu unique, so contains(menu) below can only match this row;
        // FTAGID ties the row to the dashboard.
        db.execute("INSERT INTO T_ABI_PUBLISH (FID,FNAME,FTYPE,FPATH,FSPACEID,FSOURCE,FCREATORID,FTAGID) VALUES (?,?,?,?,?,?,?,?)",
                new Object[] { UUID.randomUUID().toString(), "in menu", 0, menu, space, "dashboard", OWNER, dsb });
        assertTrue(call(OWNER, "/abi/dsbDesign.do", "loadAppMenuTree").getJSONArray("data").contains(menu));
        // Listing by path, space and source type returns the inserted row, whose name comes back
        // as "in menu".
        assertEquals("in menu", call(OWNER, "/abi/dsbDesign.do", "loadAppmenuPublish", "path", menu, "spaceId", space,
                "publishSourceType", "dashboard").getJSONArray("data").getJSONObject(0).getString("name"));

        String publishId = publish(space, dsb, "r1");
        // Saving the published copy at 1024 while the source stays at 800 shows the two are stored
        // apart; the next two loads check both.
        call(OWNER, "/abi/publishedDsbDesign.do", "saveModel", "dashboardUniqueId", publishId, "model", page(1024));
        assertEquals(1024, width(call(OWNER, "/abi/publishedDsbDesign.do", "loadModel", "publishId", publishId)));
        assertEquals(800, width(call(OWNER, "/abi/dsbDesign.do", "loadModel", "dsbId", dsb)));
        // Syncing back answers with the source dashboard id and overwrites the source's model, so
        // the source now reads 1024.
        assertEquals(dsb, call(OWNER, "/abi/publishedDsbDesign.do", "syncModelToDsbSource", "dashboardUniqueId", publishId,
                "model", page(1024)).getString("data"));
        assertEquals(1024, width(call(OWNER, "/abi/dsbDesign.do", "loadModel", "dsbId", dsb)));
        // Creates a new dashboard in the given group from the passed model and returns its id;
        // loading that id gives 640.
        String copy = call(OWNER, "/abi/publishedDsbDesign.do", "syncModelToNewDsb", "dashboardUniqueId", publishId, "spaceId", space,
                "themeGroupID", ids[1], "themeName", "board copy", "model", page(640)).getString("data");
        assertEquals(640, width(call(OWNER, "/abi/dsbDesign.do", "loadModel", "dsbId", copy)));

        // The config has a fixed name rule, its schedule switch off and a once-only schedule
        // starting now. The answer is not used, so the config id is read from the table next.
        call(OWNER, "/abi/emailPublishManage.do", "saveEmailConfig", "tag", dsb, "sceneModel", page(800), "publishedRuntimeUrl",
                "http://127.0.0.1/abi", "eamilConfModel", "{\"tagId\":\"" + dsb + "\",\"spaceId\":\"" + space + "\",\"senderId\":\"none\","
                + "\"receivers\":\"to@example.com\",\"publishSourceType\":\"dashboard\",\"nameRule\":{\"type\":\"fixed\",\"name\":\"mail\"},"
                + "\"scheduleSwitch\":false,\"schedule\":{\"period\":\"ONCE\",\"startTime\":" + System.currentTimeMillis() + "}}");
        // Looking the config up by FTAGID works because this dashboard was made in this test and
        // so has a single e-mail config.
        String emailConfig = TestServer.query("SELECT FID FROM T_ABI_PUB_EMAIL_CONF WHERE FTAGID = ?", dsb);
        // The push copy is addressed by the config id: it is saved at 333, then synced to the
        // source, which then also loads at 333.
        call(OWNER, "/abi/emailPushDsbDesign.do", "saveModel", "dashboardUniqueId", emailConfig, "model", page(333));
        assertEquals(333, width(call(OWNER, "/abi/emailPushDsbDesign.do", "loadModel", "configId", emailConfig)));
        call(OWNER, "/abi/emailPushDsbDesign.do", "syncModelToDsbSource", "dashboardUniqueId", emailConfig, "model", page(333));
        assertEquals(333, width(call(OWNER, "/abi/dsbDesign.do", "loadModel", "dsbId", dsb)));

        String lappConfig = UUID.randomUUID().toString();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // No endpoint creates the light-app push config, so the row is written directly with an
        // empty schedule blob, push target 2 and all three timestamps set to now.
        db.execute("INSERT INTO T_ABI_PUSH_CONFIG_INFO (FID,FUSERID,FTAGID,FSOURCETYPE,FSCHEDULE,FSPACEID,FPUSHTARGET,FCREATETIME,FUPDATETIME,"
                + "FSCHEMAUPDATETIME) VALUES (?,?,?,?,?,?,?,?,?,?)", new Object[] { lappConfig, OWNER, dsb, "dashboard", new byte[0], space, 2, now, now, now });
        // A saved and reloaded width of 444 shows this copy is stored under the config id; the
        // existence check then finds that id.
        call(OWNER, "/abi/lappPushDsbDesign.do", "saveModel", "dashboardUniqueId", lappConfig, "model", page(444));
        assertEquals(444, width(call(OWNER, "/abi/lappPushDsbDesign.do", "loadModel", "configId", lappConfig)));
        assertTrue(call(OWNER, "/abi/lappPushDsbDesign.do", "checkLappConfigExist", "configId", lappConfig).getBooleanValue("data"));
    }

    @Test
    void aCopyIsNotSyncedBackWhileAnotherMemberHoldsTheSourceLock() throws Exception {
        String[] ids = dashboard();
        String space = ids[0];
        // nanoTime gives a fresh member id; the owner is listed as CREATOR and the new member with
        // no role type.
        String member = String.valueOf(System.nanoTime());
        call(OWNER, "/abi/collaborationSpace.do", "saveCollaborationMembers", "spaceId", space, "memberType", "USER", "spaceMembers",
                "[{\"spaceId\":\"" + space + "\",\"memberId\":\"" + OWNER + "\",\"memberType\":\"USER\",\"collaborationRoleType\":"
                + "\"CREATOR\"},{\"spaceId\":\"" + space + "\",\"memberId\":\"" + member + "\",\"memberType\":\"USER\"}]");
        String publishId = publish(space, ids[2], "r1");
        // The member takes an explicit lock on the source dashboard, so the source is held by
        // someone else while the owner works on the published copy.
        call(member, "/abi/dsbDesign.do", "acquireLock", "spaceId", space, "dsbId", ids[2], "isExplicitLock", "true");
        // The lock status is asked for through the publish id, and the holder is reported in
        // holderName by the member's id.
        assertEquals(member, call(OWNER, "/abi/publishedDsbDesign.do", "checkResourceLockStatus", "dashboardUniqueId", publishId)
                .getJSONObject("data").getString("holderName"));
        // While the member holds the lock, syncing the copy back fails with error code 23771004.
        assertEquals(23771004, call(OWNER, "/abi/publishedDsbDesign.do", "syncModelToDsbSource", "dashboardUniqueId", publishId,
                "model", page(1024)).getIntValue("errorCode"));
    }

    @Test
    void viewSchemesOfAPublishedAnalysisAreListed() throws Exception {
        String[] ids = dashboard();
        String publishId = publish(ids[0], ids[2], "r1");
        // Schemes are looked up with the publish id as bizTag, and right after publish() the list
        // is expected to be empty.
        assertTrue(call(OWNER, "/abi/schemaManage.do", "schemaManage_loadAttrs", "bizTag", publishId).getJSONArray("data").isEmpty());
        // The saved scheme has schemaType 0, an empty table list and no pages, and is then listed
        // by its name.
        call(OWNER, "/abi/schemaManage.do", "schemaManage_updateSchema", "bizTag", publishId, "model",
                "{\"schemaAttr\":{\"schemaName\":\"plan\",\"schemaType\":0},\"schemaContent\":{\"meta\":{\"tables\":[]},\"pages\":[]}}");
        assertEquals("plan", call(OWNER, "/abi/schemaManage.do", "schemaManage_loadAttrs", "bizTag", publishId)
                .getJSONArray("data").getJSONObject(0).getString("schemaName"));
    }

    @Test
    void movingASchemeToTheTopMakesItThePublishDefault() throws Exception {
        String[] ids = dashboard();
        String publishId = publish(ids[0], ids[2], "r1");
        // The ids first and top are plain strings with seq 0 and 1, and the same list is sent as
        // both schemaList and arrAllSchema.
        String list = "{\"schemaAttrVOList\":[{\"fId\":\"first\",\"seq\":0},{\"fId\":\"top\",\"seq\":1}]}";
        // With clickPublishSchemaUpIcon set, the update also writes a scheme id into the publish
        // row; the assertion expects top, the entry at seq 1.
        call(OWNER, "/abi/schemaManage.do", "schemaManage_updateSeq", "bizTag", publishId, "clickPublishSchemaUpIcon", "true",
                "schemaList", list, "arrAllSchema", list);
        assertEquals("top", TestServer.query("SELECT FSCHEMAID FROM T_ABI_PUBLISH WHERE FID = ?", publishId));
    }

    @Test
    void presetContentIsInstalledInThePresetSpace() throws Exception {
        // The preset user, who holds the administrator role in the other test class.
        String admin = "1";
        // As after a start (no account installed in this run) and without the record of an earlier install, the listing
        // installs the package again.
        Field installed = PresetManageDomain.class.getDeclaredField("isImportedAccountIds");
        // The field is private and static, so it must be opened before get(null) can return the
        // shared set.
        installed.setAccessible(true);
        ((Set<?>) installed.get(null)).clear();
        // Deleting the samples.zip record under the name abi removes the database's memory of an
        // earlier install.
        new JdbcDBExecutor(Repository.get()).execute("DELETE FROM T_ABI_PRESET_PKG_RECORD WHERE FNAME = ? AND FFILENAME = ?",
                new Object[] { "abi", "samples.zip" });
        // With both records gone, the admin's group listing is the call that installs the package,
        // after which the Samples group appears.
        JSONArray groups = call(admin, "/abi/theme.do", "listThemeGroup").getJSONArray("data");
        // findFirst().get() throws if no group named Samples was installed, which fails the test.
        String samples = groups.stream().map(JSONObject.class::cast).filter(g -> "Samples".equals(g.getString("themeGroupName")))
                .findFirst().get().getString("themeGroupID");
        // The first theme listed in the installed group is expected to be Overview.
        assertEquals("Overview", call(admin, "/abi/theme.do", "listGroupedTheme", "themeGroupID", samples).getJSONArray("data")
                .getJSONObject(0).getString("themeName"));
        // The install writes a fresh package record, whose version reads 1.
        assertEquals("1", TestServer.query("SELECT FVERSION FROM T_ABI_PRESET_PKG_RECORD WHERE FNAME = ? AND FFILENAME = ?", "abi", "samples.zip"));
    }
}
