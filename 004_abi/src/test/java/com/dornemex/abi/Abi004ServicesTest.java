/*
 * Exercises the collaboration-space, lock, theme, analysis-centre, publish, card, mail, macro,
 * image, message and data-initialisation services by sending form requests through TestServer and
 * reading the JSON answers, while some tests seed or check rows directly through a JdbcDBExecutor
 * on the shared Repository. The server is started once for the class, after a system property is
 * set, and every test then shares it and its database, so each test keeps its rows apart with
 * UUID-based names and nanoTime-based user ids. Requests go as USER through call unless a test
 * needs another user, in which case it calls TestServer.callJson itself. Refusals come back as an
 * errorCode field, which several tests check instead of data.
 */
package com.dornemex.abi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dornemex.abi.data.domain.source.db.util.AESUtil;
import com.dornemex.abi.dbmanage.dao.SQLConstant;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.filesystem.manager.CopyWriteCall;
import com.dornemex.abi.macro.dao.MacroManageDao;
import com.dornemex.abi.message.model.ProductLineEnum;
import com.dornemex.abi.server.TestServer;
import com.dornemex.abi.server.JdbcDBExecutor;
import com.dornemex.abi.server.Repository;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.initialize.DataInitializeKeyEnum;
import com.dornemex.abi.common.initialize.DataInitializeManager;
import com.dornemex.abi.common.initialize.IDataInitializer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The services of 004 through the server over HTTP, as the start registers them.
 */
class Abi004ServicesTest {

    /**
     * Default caller for call; tests that need a second user mint one from System.nanoTime so it
     * has no earlier spaces, senders or publishes.
     */
    private static final String USER = "1001";

    @BeforeAll
    static void start() throws Exception {
        // A setting read when its class loads: the message product line.
        System.setProperty("abi.behavior.product.name", ProductLineEnum.values()[0].getProductName());
        // Must come after the property above, since a value read at class load would be missed if
        // that class loads during start; the server then serves every test in the class.
        TestServer.start();
    }

    /**
     * Reads pairs as key, value, key, value into a LinkedHashMap so the form keeps the given
     * order: call(path, "method", "x", "id", "7") sends method=x then id=7. A repeated key keeps
     * its last value, and an odd count fails with ArrayIndexOutOfBoundsException on the last key.
     */
    private static JSONObject call(String path, String... pairs) throws Exception {
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2) {
            form.put(pairs[i], pairs[i + 1]);
        }
        return TestServer.callJson(USER, path, form);
    }

    /**
     * Six licence-checked methods must each answer errorCode 1030000, while the four other calls
     * below answer data.
     */
    @Test
    void licenceCheckedMethodsReachTheRefusalAndOthersRun() throws Exception {
        String pg = "{\"type\":\"db\",\"dbType\":\"POSTGRESQL\",\"dbAddress\":\"127.0.0.1\",\"dbPort\":\"5432\",\"dbName\":\"test\",\"userName\":\"postgres\"}";
        JSONObject[] refused = {
                call("/abi/dbManage.do", "method", "loadDBConnections"),
                call("/abi/dbManage.do", "method", "checkConnection", "source", pg, "passwordUpdated", "true"),
                call("/abi/dbManage.do", "method", "getDatabaseNameList", "source", pg, "passwordUpdated", "true"),
                call("/abi/macro.do", "method", "loadAllMacros"),
                call("/abi/loadFontFile.do", "method", "loadAllFonts"),
                call("/abi/codeLib.do", "method", "loadAllCode") };
        for (JSONObject answer : refused) {
            // The whole answer is the assertion message, so a method that gets past the refusal
            // shows what it returned.
            assertEquals(1030000, answer.getIntValue("errorCode"), answer.toJSONString());
        }
        // No annotation: the menu helpers of the host stand-in grant them.
        assertTrue(call("/abi/dbManage.do", "method", "checkDBManagePermission").getBooleanValue("data"));
        assertTrue(call("/abi/macro.do", "method", "checkMacroPermission").getBooleanValue("data"));
        assertTrue(call("/abi/loadFontFile.do", "method", "checkFontLibManagePermission").getBooleanValue("data"));
        // Only the presence of a data array is checked here, not its contents.
        assertNotNull(call("/abi/codeLib.do", "method", "loadAllCategory").getJSONArray("data"));
    }

    private static final String SPACES = "/abi/spaceManage.do";

    /** The id of this user's space of that name. */
    private static String spaceId(String name) throws Exception {
        // Scans only spaces created by USER and returns the first whose name matches, or null when
        // none does; the UUID in each test's space name makes the match unique, and the null
        // result is what proves a deletion.
        for (Object space : call(SPACES, "method", "loadCollaborationSpacesByCreator").getJSONArray("data")) {
            if (name.equals(((JSONObject) space).getString("name"))) {
                return ((JSONObject) space).getString("id");
            }
        }
        return null;
    }

    @Test
    void spaceMembersLocksAndPackageWithTheDefaultSpaceBehindTheLicence() throws Exception {
        // The random name finds this test's space again through spaceId; member is a fresh user
        // with no tie to the space yet.
        String name = "s " + UUID.randomUUID();
        String member = String.valueOf(System.nanoTime());
        call(SPACES, "method", "saveCollaborationSpace", "spaceModel", "{\"name\":\"" + name + "\"}");
        String space = spaceId(name);
        // Built once so the same theme-group request is sent by the member before and after
        // joining the space.
        Map<String, String> groups = Map.of("method", "listSpaceThemeGroup", "spaceId", space);
        // Before joining, the member's request answers errorCode 3371003; after being added and
        // raised to ADMIN, the same request carries no errorCode at all.
        assertEquals(3371003, TestServer.callJson(member, "/abi/theme.do", groups).getIntValue("errorCode"));
        // USER is listed as CREATOR and member without a role, which the next call sets to ADMIN;
        // the export and import below must keep both roles.
        call(SPACES, "method", "saveCollaborationMembers", "spaceId", space, "memberType", "USER", "spaceMembers",
                "[{\"spaceId\":\"" + space + "\",\"memberId\":\"" + USER + "\",\"memberType\":\"USER\",\"collaborationRoleType\":\"CREATOR\"},"
                        + "{\"spaceId\":\"" + space + "\",\"memberId\":\"" + member + "\",\"memberType\":\"USER\"}]");
        call(SPACES, "method", "updateCollaborationMemberRoleType", "spaceId", space, "memberId", member, "roleType", "ADMIN");
        assertFalse(TestServer.callJson(member, "/abi/theme.do", groups).containsKey("errorCode"));
        // The member's default space needs the space's licence, which the stand-in refuses: the personal space it is.
        TestServer.callJson(member, SPACES, Map.of("method", "updateUserDefaultSpace", "spaceModel", "{\"id\":\"" + space + "\"}"));
        // The answer names the member's own user id as the default space id, not the space just
        // joined.
        assertEquals(member, TestServer.callJson(member, SPACES, Map.of("method", "queryUserDefaultSpace")).getJSONObject("data").getString("id"));

        String resource = UUID.randomUUID().toString();
        // USER's explicit acquire succeeds; the member's explicit attempt then fails and reports
        // USER as holder, checked as one string, USER followed by " false", so a failure shows
        // both values.
        assertTrue(lock(USER, "acquireLock", space, resource, true).getJSONObject("data").getBooleanValue("userAcquiredLock"));
        JSONObject held = lock(member, "acquireLock", space, resource, true).getJSONObject("data");
        assertEquals(USER + " false", held.getString("holderId") + " " + held.getBooleanValue("userAcquiredLock"));
        // Both releases are needed: an explicit acquire also leaves an implicit lock with the
        // holder, as the release-order test shows, so releasing the explicit one alone would keep
        // the member out.
        lock(USER, "releaseLock", space, resource, true);
        lock(USER, "releaseLock", space, resource, false);
        assertTrue(lock(member, "acquireLock", space, resource, true).getJSONObject("data").getBooleanValue("userAcquiredLock"));

        // The export answers a temp file name in the EXPORT area; upload copies it into the UPLOAD
        // area because the import methods take an uploaded file name.
        String export = call(SPACES, "method", "exportCollaborationSpaces", "spaceIds", "[\"" + space + "\"]").getString("data");
        String zip = upload(FileFactory.newFileVisitor(TempFileType.EXPORT, export).getInputStream());
        // Lists the packaged spaces without importing them; this list is later sent back unchanged
        // as the selection to import.
        JSONArray packed = call(SPACES, "method", "loadImportCollaborationSpaces", "fileName", zip).getJSONArray("data");
        assertEquals(name, packed.getJSONObject(0).getString("spaceName"));
        // Deleting first means the import has to recreate the space, and spaceId returning null
        // proves the delete took effect before that.
        call(SPACES, "method", "deleteCollaborationSpace", "spaceId", space);
        assertNull(spaceId(name));
        call(SPACES, "method", "importCollaborationSpaces", "fileName", zip, "collaborationSpaces", packed.toJSONString());
        // Members are compared as "id role" strings in a set so their order in the answer does not
        // matter; the member's ADMIN role must survive export and import.
        Set<String> roles = new HashSet<String>();
        for (Object one : call(SPACES, "method", "loadCollaborationMembers", "spaceId", spaceId(name)).getJSONArray("data")) {
            roles.add(((JSONObject) one).getString("memberId") + " " + ((JSONObject) one).getString("collaborationRoleType"));
        }
        assertEquals(Set.of(USER + " CREATOR", member + " ADMIN"), roles);
    }

    /**
     * The id in the save answer must equal the id the creator's space list gives for the same
     * unique name.
     */
    @Test
    void savingANewSpaceAnswersItsId() throws Exception {
        String name = "s " + UUID.randomUUID();
        JSONObject saved = call(SPACES, "method", "saveCollaborationSpace", "spaceModel", "{\"name\":\"" + name + "\"}");
        assertEquals(spaceId(name), saved.getJSONObject("data").getString("id"));
    }

    /**
     * Covers both release orders: releasing the explicit lock alone keeps the resource held, while
     * releasing implicit then explicit frees it.
     */
    @Test
    void anExplicitReleaseAfterTheImplicitOneLeavesTheResourceFree() throws Exception {
        String name = "s " + UUID.randomUUID();
        String member = String.valueOf(System.nanoTime());
        call(SPACES, "method", "saveCollaborationSpace", "spaceModel", "{\"name\":\"" + name + "\"}");
        String space = spaceId(name);
        call(SPACES, "method", "saveCollaborationMembers", "spaceId", space, "memberType", "USER", "spaceMembers",
                "[{\"spaceId\":\"" + space + "\",\"memberId\":\"" + USER + "\",\"memberType\":\"USER\",\"collaborationRoleType\":\"CREATOR\"},"
                        + "{\"spaceId\":\"" + space + "\",\"memberId\":\"" + member + "\",\"memberType\":\"USER\"}]");
        String resource = UUID.randomUUID().toString();
        lock(USER, "acquireLock", space, resource, true);
        lock(USER, "releaseLock", space, resource, true);
        // the implicit lock under the explicit one stays with its holder
        assertFalse(lock(member, "acquireLock", space, resource, false).getJSONObject("data").getBooleanValue("userAcquiredLock"));
        // Re-acquired explicitly, then released implicit first and explicit second; after both,
        // the member's implicit acquire must succeed.
        lock(USER, "acquireLock", space, resource, true);
        lock(USER, "releaseLock", space, resource, false);
        lock(USER, "releaseLock", space, resource, true);
        assertTrue(lock(member, "acquireLock", space, resource, false).getJSONObject("data").getBooleanValue("userAcquiredLock"));
    }

    /**
     * Sends one lock request as the given user; the space id doubles as groupId, and explicit
     * becomes the string "true" or "false" of isExplicitLock.
     */
    private static JSONObject lock(String user, String method, String space, String resource, boolean explicit) throws Exception {
        return TestServer.callJson(user, SPACES, Map.of("method", method, "spaceId", space, "groupId", space, "resourceId", resource,
                "isExplicitLock", String.valueOf(explicit)));
    }

    @Test
    void emailSenderIsTestedAgainstSmtpSavedAndCronPreviewed() throws Exception {
        // Port 0 lets GreenMail take a free port, read back through getSmtp().getPort() for the
        // sender JSON and the saved-port check.
        GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        try {
            // Account and login are the sender address with password "secret", so only a sender
            // carrying that password can authenticate.
            mail.setUser("sender@example.com", "sender@example.com", "secret");
            // The password travels encrypted with the server's current key, the form the sender
            // JSON carries it in.
            String pwd = TestServer.encryptedMailPassword("secret");
            String sender = "{\"name\":\"s\",\"account\":\"sender@example.com\",\"pwd\":\"" + pwd + "\",\"smtpHost\":\"127.0.0.1\",\"port\":"
                    + mail.getSmtp().getPort() + ",\"sendType\":\"smtp\",\"ssl\":false}";
            assertTrue(call("/abi/emailManage.do", "method", "connectTest", "emailSender", sender).getBooleanValue("data"));
            // Swapping in the encrypted form of another password must make the connect test fail,
            // seen as the exception name in errorStackMessage.
            String bad = sender.replace(pwd, TestServer.encryptedMailPassword("wrong"));
            assertTrue(call("/abi/emailManage.do", "method", "connectTest", "emailSender", bad).getString("errorStackMessage")
                    .contains("SendEmailsSenderException"));
            // A user of its own, whose sender was stored with this run's key.
            String owner = String.valueOf(System.nanoTime());
            // The saved sender is read back for the same owner, whose id also appears as its
            // spaceId and whose port matches the SMTP server.
            String id = TestServer.callJson(owner, "/abi/emailManage.do", Map.of("method", "saveEmailSender", "emailSender", sender))
                    .getString("data");
            JSONObject saved = TestServer.callJson(owner, "/abi/emailManage.do", Map.of("method", "getUserEmailSender"))
                    .getJSONObject("data");
            assertEquals(id, saved.getString("id"));
            assertEquals(owner, saved.getString("spaceId"));
            assertEquals(mail.getSmtp().getPort(), saved.getIntValue("port"));
        } finally {
            // Stops the mail server even when an assertion above fails; the cron check after it
            // needs no mail.
            mail.stop();
        }
        // "0 30 8 * * ?" fires at 08:30:00 every day, so the preview must list five times and the
        // first must end with that time of day.
        JSONArray times = call("/abi/emailManage.do", "method", "cronExpression", "cron", "0 30 8 * * ?").getJSONArray("data");
        assertEquals(5, times.size());
        assertTrue(times.getString(0).endsWith(" 08:30:00"), times.toJSONString());
    }

    /** The analysis-centre folders the viewer sees published to them, in the order shown. */
    private static List<String> publishedFolders(String viewer) throws Exception {
        // Collects folder ids in the order the runtime service answers them for the viewer.
        List<String> folders = new ArrayList<String>();
        for (Object folder : TestServer.callJson(viewer, "/abi/analysisCenterRuntime.do", Map.of("method", "loadAnalysisCenterGroupPubished"))
                .getJSONArray("data")) {
            folders.add(((JSONObject) folder).getString("id"));
        }
        return folders;
    }

    /**
     * Publishes one theme into each of two analysis-centre folders for a fresh viewer, then checks
     * listing, hit counts, the viewer's saved folder order and that unpublishing hides a folder.
     */
    @Test
    void analysisIsPublishedListedOrderedAndUnpublished() throws Exception {
        String viewer = String.valueOf(System.nanoTime());
        // Space, theme group and theme are created by USER; the theme id becomes each publish's
        // tagId and its name "sales" the expected source name.
        String space = call("/abi/collaborationSpace.do", "method", "saveCollaborationSpace", "spaceModel",
                "{\"name\":\"space " + UUID.randomUUID() + "\"}").getJSONObject("data").getString("id");
        String group = call("/abi/theme.do", "method", "saveOrUpdateThemeGroup", "model",
                "{\"themeGroupName\":\"group\",\"spaceId\":\"" + space + "\"}").getString("data");
        String theme = call("/abi/theme.do", "method", "saveOrUpdateTheme", "spaceId", space, "model",
                "{\"themeName\":\"sales\",\"themeType\":\"0\",\"themeGroupID\":\"" + group + "\"}").getString("data");
        List<String> folders = new ArrayList<String>();
        List<String> publishIds = new ArrayList<String>();
        for (String name : List.of("first", "second")) {
            JSONObject folder = call("/abi/analysisCenterManage.do", "method", "saveCenterGroup", "spaceId", space, "name",
                    name + " " + UUID.randomUUID()).getJSONObject("data");
            // The folder's relationId serves as its path in the publish and listing calls, while
            // its id is what the runtime lists to the viewer.
            String path = folder.getString("relationId");
            // Publishes with target type 1 and a scheme of one plan with empty tables and pages;
            // the answer data is the new publish id.
            String publishId = call("/abi/publish.do", "method", "invoke", "remoteMethod", "savePublishInfo", "publishTargetType", "1",
                    "publishInfo", "{\"name\":\"" + name + "\",\"path\":\"" + path + "\",\"publishTargetType\":1,\"publishSourceType\":"
                            + "\"subject\",\"tagId\":\"" + theme + "\",\"spaceId\":\"" + space + "\",\"users\":[{\"value\":\"" + viewer + "\"}]}",
                    "schemeModel", "[{\"schemaAttr\":{\"schemaName\":\"plan\",\"schemaType\":0},\"schemaContent\":{\"meta\":"
                            + "{\"tables\":[]},\"pages\":[]}}]").getString("data");
            JSONObject listed = call("/abi/analysisCenterManage.do", "method", "loadAllPublishInfosByPagination", "spaceId", space, "path", path,
                    "targetPage", "1", "pageSize", "10").getJSONObject("data");
            // Each folder holds only its own publish, so the first listed info must be it, with
            // the theme's name as source.
            assertEquals(publishId + " sales", listed.getJSONArray("infos").getJSONObject(0).getString("id") + " "
                    + listed.getJSONArray("infos").getJSONObject(0).getString("publishSourceName"));
            // The hit numbers come back keyed by path, one publish per folder.
            assertEquals(1, call("/abi/analysisCenterManage.do", "method", "loadHitNumberOfAllPath", "spaceId", space)
                    .getJSONObject("data").getIntValue(path));
            // A type filter that names no source counts as no filter.
            assertEquals(1, call("/abi/analysisCenterManage.do", "method", "loadHitNumberOfAllPath", "spaceId", space, "currentType", "all")
                    .getJSONObject("data").getIntValue(path));
            folders.add(folder.getString("id"));
            publishIds.add(publishId);
        }
        // The viewer sees the folders in creation order before any order is saved.
        assertEquals(folders, publishedFolders(viewer));
        // The viewer's order of the folders, saved again in reverse, replaces the first.
        for (int i = 0; i < 2; i++) {
            // Two saves of reversed lists: [A, B] is sent as [B, A], then as [A, B]. The table
            // read with FPATHINDEX descending must give [A, B], the first id holding the highest
            // index; rows kept from the first save would add two more entries and fail the check.
            Collections.reverse(folders);
            TestServer.callJson(viewer, "/abi/analysisCenterRuntime.do", Map.of("method", "saveAnalysisCenterGroupPubishedOrder",
                    "arrCenterGroupId", JSONArray.toJSONString(folders)));
        }
        assertEquals(folders, new JdbcDBExecutor(Repository.get()).query(
                "SELECT FPATH FROM T_ABI_CENTER_PUBLISH_ORDER WHERE FCREATORID = ? ORDER BY FPATHINDEX DESC", new Object[] { viewer },
                (ResultHandler<List<String>>) rs -> {
                    List<String> paths = new ArrayList<String>();
                    while (rs.next()) {
                        paths.add(rs.getString(1));
                    }
                    return paths;
                }));
        // Removing the first folder's only publish drops that folder from the viewer's list,
        // leaving [B].
        call("/abi/publish.do", "method", "invoke", "remoteMethod", "deletePublishInfo", "publishTargetType", "1", "id", publishIds.get(0));
        assertEquals(folders.subList(1, 2), publishedFolders(viewer));
    }

    @Test
    void theSqlMacroTypeAnswersTheDataCentrePermission() throws Exception {
        // No host permission strategy is registered: every user may use the data centre.
        for (String user : List.of(USER, String.valueOf(System.nanoTime()))) {
            // Checked for USER and for a fresh user, so the answer does not depend on anything
            // granted to USER.
            JSONObject answer = TestServer.callJson(user, "/abi/macro.do", Map.of("method", "checkDataCenterPermission", "macroType", "SQL"));
            assertTrue(answer.getBooleanValue("data"), answer.toJSONString());
        }
    }

    /**
     * Publishes into three kinds of target for one viewer, two analysis-centre publishes in one
     * folder, one card and one menu publish written straight to the tables, then checks the
     * viewer's combined list against getPublishInfoByIds and that a theme export with publishes
     * carries the menu path.
     */
    @Test
    void publishListsAcrossTargetsNameEachPublishAndItsPathAndAMenuPublishIsExported() throws Exception {
        String viewer = String.valueOf(System.nanoTime());
        // Closes each publishInfo object, so it must be appended last; it names the viewer as
        // recipient.
        String users = ",\"users\":[{\"value\":\"" + viewer + "\"}]}";
        String space = call("/abi/collaborationSpace.do", "method", "saveCollaborationSpace", "spaceModel",
                "{\"name\":\"space " + UUID.randomUUID() + "\"}").getJSONObject("data").getString("id");
        String group = call("/abi/theme.do", "method", "saveOrUpdateThemeGroup", "model",
                "{\"themeGroupName\":\"group\",\"spaceId\":\"" + space + "\"}").getString("data");
        String[] themes = new String[2];
        for (int type = 0; type < 2; type++) {
            // themeType 0 and 1 give one theme of each; themes[0] backs the analysis-centre and
            // menu publishes, themes[1] the card.
            themes[type] = call("/abi/theme.do", "method", "saveOrUpdateTheme", "spaceId", space, "model", "{\"themeName\":\"t" + type
                    + "\",\"themeType\":\"" + type + "\",\"themeGroupID\":\"" + group + "\"}").getString("data");
        }
        String folder = "folder " + UUID.randomUUID();
        String folderPath = call("/abi/analysisCenterManage.do", "method", "saveCenterGroup", "spaceId", space, "name", folder)
                .getJSONObject("data").getString("relationId");
        String[] centres = new String[2];
        for (int i = 0; i < 2; i++) {
            centres[i] = call("/abi/publish.do", "method", "invoke", "remoteMethod", "savePublishInfo", "publishTargetType", "1", "publishInfo",
                    "{\"name\":\"" + (i == 0 ? "first" : "second") + "\",\"path\":\"" + folderPath + "\",\"publishTargetType\":1,"
                    + "\"publishSourceType\":\"subject\",\"tagId\":\"" + themes[0] + "\",\"spaceId\":\"" + space + "\"" + users, "schemeModel",
                    "[{\"schemaAttr\":{\"schemaName\":\"plan\",\"schemaType\":0},\"schemaContent\":{\"meta\":{\"tables\":[]},\"pages\":[]}}]")
                    .getString("data");
        }
        String cards = "cards " + UUID.randomUUID();
        String cardGroup = call("/abi/cardManage.do", "method", "saveGroup", "spaceId", space, "name", cards)
                .getJSONObject("data").getString("id");
        // Publishes with target type 5 and the card group id as path; the scheme is a blank 800 by
        // 600 page.
        String card = call("/abi/cardManage.do", "method", "savePublishInfo", "tag", themes[1], "schemeModel", "[{\"page\":{\"cardBorder\":"
                + "{\"type\":\"Simple\"},\"widgetType\":\"Page\",\"name\":\"Page\",\"width\":800,\"height\":600}}]", "publishInfo",
                "{\"name\":\"card\",\"cardDesc\":\"\",\"path\":\"" + cardGroup + "\",\"publishTargetType\":5,\"publishSourceType\":"
                + "\"dashboard\",\"tagId\":\"" + themes[1] + "\",\"spaceId\":\"" + space + "\"" + users).getString("data");
        // The host's app menus (type 0) hold what was published to them: the publish row names the menu path.
        String menu = "menu " + UUID.randomUUID();
        // Written directly with FTYPE 0 and the menu name as FPATH; the T_ABI_PERMPUBLISH row with
        // FTYPE "0" names the viewer for that publish.
        String inMenu = UUID.randomUUID().toString();
        JdbcDBExecutor db = new JdbcDBExecutor(Repository.get());
        db.execute("INSERT INTO T_ABI_PUBLISH (FID,FNAME,FTYPE,FPATH,FSPACEID,FSOURCE,FCREATORID,FTAGID) VALUES (?,?,?,?,?,?,?,?)",
                new Object[] { inMenu, "in menu", 0, menu, space, "subject", USER, themes[0] });
        db.execute("INSERT INTO T_ABI_PERMPUBLISH (FID,FPUBLISHID,FTYPE,FVIEWERID) VALUES (?,?,?,?)",
                new Object[] { UUID.randomUUID().toString(), inMenu, "0", viewer });

        // Answers an object keyed by publish id, which the loop uses to look up each listed
        // publish.
        JSONObject byId = call("/abi/publish.do", "method", "invoke", "remoteMethod", "getPublishInfoByIds", "publishIds",
                JSONArray.toJSONString(List.of(centres[0], card, inMenu, centres[1]))).getJSONObject("data");
        JSONArray listed = TestServer.callJson(viewer, "/abi/publish.do", Map.of("method", "invoke", "remoteMethod",
                "loadAllPublishInfosByUserId", "userId", viewer, "targetPage", "1", "pageSize", "10"))
                .getJSONObject("data").getJSONArray("infos");
        // Exactly four: both analysis-centre publishes, the card and the menu publish.
        assertEquals(4, listed.size(), listed.toJSONString());
        // The two publishes of one folder each keep their own name.
        Map<String, List<String>> namePaths = Map.of(centres[0], List.of("first", folder), centres[1], List.of("second", folder), card, List.of("card", cards), inMenu, List.of("in menu", menu));
        for (Object one : listed) {
            JSONObject info = (JSONObject) one;
            JSONObject detail = byId.getJSONObject(info.getString("publishId"));
            List<String> namePath = namePaths.get(info.getString("publishId"));
            // Listed name and detail name are joined into one string so a failure shows both, e.g.
            // "first first" for the first analysis-centre publish.
            assertEquals(namePath.get(0) + " " + namePath.get(0), info.getString("publishName") + " " + detail.getString("publishName"));
            assertTrue(info.getString("publishPath").endsWith(namePath.get(1)) && detail.getString("fullPathName").endsWith(namePath.get(1)),
                    info + " " + detail);
        }

        // Exports only themes[0] with its publishes and no dashboards; the answer is a file name
        // in the EXPORT area.
        String zip = call("/abi/theme.do", "method", "writeZip", "spaceId", space, "subjectList", "[\"" + themes[0] + "\"]", "dsbList", "[]",
                "withPublish", "true").getString("data");
        StringBuilder packed = new StringBuilder();
        // All entries are joined as UTF-8 text, so the check finds the menu path, written as a
        // CDATA section, in whichever entry holds it.
        try (ZipInputStream in = new ZipInputStream(FileFactory.newFileVisitor(TempFileType.EXPORT, zip).getInputStream())) {
            while (in.getNextEntry() != null) {
                packed.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertTrue(packed.toString().contains("<![CDATA[" + menu + "]]>"), packed.toString());
    }

    @Test
    void updatingOneDbConnectionReferenceLeavesTheOthers() throws Exception {
        // Both rows share FTOID "to", so a match on FTOID would change both; only the row whose id
        // is bound last may take FFROMID "from", and the other keeps its own id, giving "from "
        // followed by the other id.
        JdbcDBExecutor db = new JdbcDBExecutor(Repository.get());
        String one = UUID.randomUUID().toString();
        String other = UUID.randomUUID().toString();
        for (String id : List.of(one, other)) {
            db.execute("INSERT INTO T_ABI_DBINFO_REF (FID, FFROMID, FTOID) VALUES (?,?,?)", new Object[] { id, id, "to" });
        }
        // The values that DBConnectionDao.updateDBInfoRef binds, the reference's id last.
        db.execute(SQLConstant.UPDATE_REFERENCE, new Object[] { "from", "to", "hash", 1, USER, new Date(), one });
        assertEquals("from " + other, TestServer.query("SELECT FFROMID FROM T_ABI_DBINFO_REF WHERE FID = ?", one) + " "
                + TestServer.query("SELECT FFROMID FROM T_ABI_DBINFO_REF WHERE FID = ?", other));
    }

    @Test
    void macrosLoadedWithTheirReferencesCarryTheSummedCount() throws Exception {
        JdbcDBExecutor db = new JdbcDBExecutor(Repository.get());
        String id = UUID.randomUUID().toString();
        // FUID equals FID so one id list serves both the load by uid and the load by id; type 0
        // and FMULTIVALUED '0' are fixed.
        db.execute("INSERT INTO T_ABI_MACRO (FID, FUID, FNAME, FTYPE, FMULTIVALUED) VALUES (?,?,?,0,'0')", new Object[] { id, id, id });
        // Two reference rows point at the macro with counts 2 and 3, so each loader must report 2
        // + 3 = 5 through toMacro.
        for (int refTime : new int[] { 2, 3 }) {
            db.execute("INSERT INTO T_ABI_MACRO_REF (FID, FTOID, FREFTIME) VALUES (?,?,?)", new Object[] { UUID.randomUUID().toString(), id, refTime });
        }
        MacroManageDao dao = new MacroManageDao(db);
        assertEquals(5, dao.loadMacrosWithRefByUIds(List.of(id)).get(0).toMacro().getReference().getRefTimeInTotal());
        assertEquals(5, dao.loadMacrosWithRefByIds(List.of(id)).get(0).toMacro().getReference().getRefTimeInTotal());
    }

    @Test
    void dataInitializerRunsOnceAndIsRecorded() throws Exception {
        JdbcDBExecutor executor = new JdbcDBExecutor(Repository.get());
        String key = DataInitializeKeyEnum.toPersistenceValue(DataInitializeKeyEnum.QING_COLLABORATION_INITIALIZER);
        // Removes any record left by an earlier run so the first initialize below does not skip
        // the initializer.
        executor.execute("DELETE FROM T_ABI_CONFIG WHERE FKEY = ?", new Object[] { key });
        AtomicInteger runs = new AtomicInteger();
        // Counts runs instead of writing data, so the test sees each time the manager invokes it.
        DataInitializeManager.registerDataInitializer(new IDataInitializer() {
            @Override
            public DataInitializeKeyEnum getKey() {
                return DataInitializeKeyEnum.QING_COLLABORATION_INITIALIZER;
            }

            @Override
            public void initialize(IDBExecutor dbExecutor) {
                runs.incrementAndGet();
            }
        });
        // The first call must run it once and record its key in T_ABI_CONFIG.
        DataInitializeManager.initialize(executor, UUID.randomUUID().toString());
        assertEquals(1, runs.get());
        // rs.next() is true when at least one row with the key exists.
        assertTrue(executor.query("SELECT 1 FROM T_ABI_CONFIG WHERE FKEY = ?", new Object[] { key }, (ResultHandler<Boolean>) rs -> rs.next()));
        // Another account on the same repository finds the key recorded.
        DataInitializeManager.initialize(executor, UUID.randomUUID().toString());
        assertEquals(1, runs.get());
    }

    /**
     * The first run throws and the manager passes the SQLException out; the failure leaves nothing
     * that makes the second call, with the same account, skip the initializer, so it runs twice in
     * all.
     */
    @Test
    void failedDataInitializationIsThrownAndTriedAgainOnTheNextCall() throws Exception {
        JdbcDBExecutor executor = new JdbcDBExecutor(Repository.get());
        executor.execute("DELETE FROM T_ABI_CONFIG WHERE FKEY = ?",
                new Object[] { DataInitializeKeyEnum.toPersistenceValue(DataInitializeKeyEnum.RPT_COLLABORATION_INITIALIZER) });
        AtomicInteger runs = new AtomicInteger();
        DataInitializeManager.registerDataInitializer(new IDataInitializer() {
            @Override
            public DataInitializeKeyEnum getKey() {
                return DataInitializeKeyEnum.RPT_COLLABORATION_INITIALIZER;
            }

            @Override
            public void initialize(IDBExecutor dbExecutor) throws SQLException {
                if (runs.incrementAndGet() == 1) {
                    throw new SQLException("first run fails");
                }
            }
        });
        String account = UUID.randomUUID().toString();
        assertThrows(SQLException.class, () -> DataInitializeManager.initialize(executor, account));
        DataInitializeManager.initialize(executor, account);
        assertEquals(2, runs.get());
    }

    /** Puts bytes where the host's upload puts a file, and gives its name. */
    private static String upload(InputStream content) throws Exception {
        // A temp file in the UPLOAD area receives the content through CopyWriteCall; its name is
        // what the save and import services take as a file name.
        IFile file = FileFactory.newTempFile(TempFileType.UPLOAD);
        file.write(new CopyWriteCall(content, true), true);
        return file.getName();
    }

    @Test
    void imageIsUploadedListedExportedDeletedAndImportedAgain() throws Exception {
        String categoryName = "c " + UUID.randomUUID();
        String category = call("/abi/imageLibrary.do", "method", "saveOrUpdateCategory", "model",
                "{\"name\":\"" + categoryName + "\",\"categoryType\":\"0\"}").getString("data");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        // imageFileName is the uploaded temp name; the answer data carries the new image id.
        String id = call("/abi/imageLibrary.do", "method", "saveImageInfo", "categoryType", "0", "model",
                "{\"imageName\":\"a.png\",\"categoryId\":\"" + category + "\",\"imageFileName\":\""
                        + upload(new ByteArrayInputStream(png.toByteArray())) + "\"}").getJSONObject("data").getString("id");
        JSONArray images = call("/abi/imageLibrary.do", "method", "getAllImageOfCategory", "categoryId", category).getJSONArray("data");
        assertEquals(40, images.getJSONObject(0).getIntValue("imageWidth"));
        String export = call("/abi/imageLibrary.do", "method", "exportSelectedImages", "imageIds", "[\"" + id + "\"]").getString("data");
        // The delete takes the listed image object as its model, after which the category must be
        // empty.
        assertTrue(call("/abi/imageLibrary.do", "method", "deleteImage", "model", images.getJSONObject(0).toJSONString()).getBooleanValue("data"));
        assertEquals(0, call("/abi/imageLibrary.do", "method", "getAllImageOfCategory", "categoryId", category).getJSONArray("data").size());

        String zip = upload(FileFactory.newFileVisitor(TempFileType.EXPORT, export).getInputStream());
        // Parses the uploaded export without importing; the first picture's nameSpace and id feed
        // the selection below.
        JSONObject picture = call("/abi/imageLibrary.do", "method", "parseFileToImages", "fileName", zip)
                .getJSONObject("data").getJSONArray("pictures").getJSONObject(0);
        // The selection names the category by name, and the listing by the old category id
        // afterwards shows the image landed there again.
        String selected = "{\"images\":[{\"nameSpace\":\"" + picture.getString("nameSpace") + "\",\"imageName\":\"a.png\",\"imageFileName\":\""
                + picture.getString("id") + "\",\"categoryName\":\"" + categoryName + "\"}]}";
        assertTrue(call("/abi/imageLibrary.do", "method", "importSelectedImages", "cacheFileName", zip, "images", selected)
                .getJSONObject("data").getJSONObject("importResult").getBooleanValue("allSuccess"));
        images = call("/abi/imageLibrary.do", "method", "getAllImageOfCategory", "categoryId", category).getJSONArray("data");
        assertEquals("a.png 20", images.getJSONObject(0).getString("imageName") + " " + images.getJSONObject(0).getIntValue("imageHeight"));
    }

    @Test
    void syncedMessageIsListedReadAndDeleted() throws Exception {
        String title = "m " + UUID.randomUUID();
        String models = "[{\"messageId\":\"" + UUID.randomUUID() + "\",\"messageTitle\":\"" + title + "\",\"messageLevel\":\"1\"}]";
        // The model list is sent encrypted with AESUtil, the form syncMessageData takes; the
        // answer data is true on success.
        assertTrue(call("/abi/messageManage.do", "method", "syncMessageData", "messageModelList",
                AESUtil.aesByString(models, Cipher.ENCRYPT_MODE)).getBooleanValue("data"));
        // The unique title makes the search return this message first.
        JSONObject message = call("/abi/messageManage.do", "method", "queryMessageListByPage", "searchContent", title)
                .getJSONObject("data").getJSONArray("messageDeailVoList").getJSONObject(0);
        assertEquals(title, message.getString("messageTitle"));
        // Reading marks the message, so the same search then shows isRead "1".
        call("/abi/messageManage.do", "method", "readMessage", "messageId", message.getString("messageId"));
        message = call("/abi/messageManage.do", "method", "queryMessageListByPage", "searchContent", title)
                .getJSONObject("data").getJSONArray("messageDeailVoList").getJSONObject(0);
        assertEquals("1", message.getString("isRead"));
        String relation = message.getString("messageReceiverRelId");
        // Deletion goes by the receiver relation id, which the answer echoes back.
        assertEquals(relation, call("/abi/messageManage.do", "method", "deleteMessage", "messageReceiverRelId", relation)
                .getJSONObject("data").getString("messageReceiverRelId"));
    }
}
