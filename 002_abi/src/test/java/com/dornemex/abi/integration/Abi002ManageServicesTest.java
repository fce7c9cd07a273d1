/*
 * Drives the server's theme, theme group, map, view scheme, card, hand-over, access analysis and
 * linkage services over HTTP, with most tests building their own spaces, groups and themes under
 * random names so they do not share data. Each request goes through call, which passes alternating
 * key/value strings to TestServer.callJson and reads back the JSON reply. The helpers theme and
 * squareCard build the usual fixtures and return their ids as arrays. Exported packages are read
 * from the temp export area and passed to imports through upload. The server must be running
 * first, which start ensures once for the class.
 */
package com.dornemex.abi.integration;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dornemex.abi.filesystem.manager.CopyWriteCall;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.manage.accessanalysis.model.DataAccessModel;
import com.dornemex.abi.manage.accessanalysis.model.OperationRecordVo;
import com.dornemex.abi.manage.accessanalysis.model.UserAccessModel;
import com.dornemex.abi.map.MapLoader;
import com.dornemex.abi.server.JdbcDBExecutor;
import com.dornemex.abi.server.Repository;
import com.dornemex.abi.server.TestServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import javax.imageio.ImageIO;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs of 002's theme and map management over HTTP, on data each test makes.
 */
class Abi002ManageServicesTest {

    /**
     * The user behind most calls; in the hand-over test its query of another user's data ends in
     * an error code where the same query by ADMIN returns data.
     */
    private static final String OWNER = "1001";
    /** The preset user, who holds the administrator role. */
    private static final String ADMIN = "1";

    /**
     * Runs once before any test in the class, since every call and every TestServer.query or
     * runJob below needs the server up.
     */
    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    /**
     * keyValues alternate parameter name and value, so an empty array sends only the method; the
     * scheme test relies on that to call with and without a source.
     */
    private static JSONObject call(String user, String path, String method, String... keyValues) throws Exception {
        return TestServer.callJson(user, path, method, keyValues);
    }

    /**
     * Lists as OWNER, the user who made the spaces in the tests that use this overload.
     */
    private static JSONArray themes(String space, String group) throws Exception {
        return themes(OWNER, space, group);
    }

    /**
     * Sorts by T.FORDERID ascending, so the ordering assertions read the order set through
     * saveOrderTheme; the themes come from data.themeList of the reply.
     */
    private static JSONArray themes(String user, String space, String group) throws Exception {
        return call(user, "/abi/theme.do", "listSpaceGroupedTheme", "spaceId", space, "themeGroupID", group,
                "sSortField", "T.FORDERID", "sSortOrder", "ASC")
                .getJSONObject("data").getJSONArray("themeList");
    }

    /** Puts the bytes where the host's upload puts a file, and gives its name. */
    private static String upload(InputStream content) throws Exception {
        // The name of this temp upload file is what the import services take as fileName, so the
        // package must be written here before any import call.
        IFile file = FileFactory.newTempFile(TempFileType.UPLOAD);
        file.write(new CopyWriteCall(content, true), true);
        return file.getName();
    }

    /**
     * Walks one space through the whole theme group life cycle, then packs two themes into a zip
     * and imports them into a second space.
     */
    @Test
    void themesAndGroupsAreManagedAndGoThroughAPackage() throws Exception {
        String space = call(OWNER, "/abi/collaborationSpace.do", "saveCollaborationSpace", "spaceModel",
                "{\"name\":\"space " + UUID.randomUUID() + "\"}").getJSONObject("data").getString("id");
        JSONObject group = call(OWNER, "/abi/theme.do", "saveOrUpdateThemeGroup", "model",
                "{\"themeGroupName\":\"group a\",\"spaceId\":\"" + space + "\"}");
        JSONObject group2 = call(OWNER, "/abi/theme.do", "saveOrUpdateThemeGroup", "model",
                "{\"themeGroupName\":\"group b\",\"spaceId\":\"" + space + "\"}");
        // saveOrUpdateThemeGroup returns the new group id directly in data, unlike
        // saveCollaborationSpace, which nests it under data.id.
        String groupA = group.getString("data");
        String groupB = group2.getString("data");
        JSONObject subject = call(OWNER, "/abi/theme.do", "saveOrUpdateTheme", "spaceId", space, "model",
                "{\"themeName\":\"sales\",\"themeType\":\"0\",\"themeGroupID\":\"" + groupA + "\"}");
        JSONObject dsb = call(OWNER, "/abi/theme.do", "saveOrUpdateTheme", "spaceId", space, "model",
                "{\"themeName\":\"board\",\"themeType\":\"1\",\"themeGroupID\":\"" + groupA + "\"}");
        String subjectId = subject.getString("data");
        String dsbId = dsb.getString("data");
        assertEquals(2, themes(space, groupA).size());
        // The copy goes straight into group B, so group A still holds two themes until the move
        // below.
        JSONObject copy = call(OWNER, "/abi/theme.do", "copyTheme", "spaceId", space, "themeID", dsbId, "groupID", groupB,
                "copyName", "board copy");
        // The copy's id is nested at data.themeID, whereas saveOrUpdateTheme returns the id
        // directly in data.
        String copyId = copy.getJSONObject("data").getString("themeID");
        // Moving the subject from A to B leaves A with only the dashboard, which the next line
        // checks: two themes before, one after.
        call(OWNER, "/abi/theme.do", "batchMoveTheme", "spaceId", space, "groupID", groupB, "themeList",
                "{\"themeList\":[{\"themeID\":\"" + subjectId + "\",\"themeType\":\"0\",\"themeGroupID\":\"" + groupA + "\"}]}");
        assertEquals(1, themes(space, groupA).size());
        // Group B now holds the copy and the subject; giving the subject order 1 and the copy
        // order 2 makes the ascending listing return the subject first and the copy second.
        call(OWNER, "/abi/theme.do", "saveOrderTheme", "themeList", "{\"themeList\":[{\"themeID\":\"" + copyId
                + "\",\"orderID\":2},{\"themeID\":\"" + subjectId + "\",\"orderID\":1}]}");
        JSONArray inB = themes(space, groupB);
        assertEquals(subjectId, inB.getJSONObject(0).getString("themeID"));
        assertEquals("board copy", inB.getJSONObject(1).getString("themeName"));
        // Gives group B order 2 and group A order 1; the next assertion expects B to be listed
        // first after this.
        call(OWNER, "/abi/theme.do", "saveOrderThemeGroup", "themeGroupList", "{\"themeGroupList\":[{\"themeGroupID\":\""
                + groupB + "\",\"orderID\":2,\"spaceId\":\"" + space + "\"},{\"themeGroupID\":\"" + groupA
                + "\",\"orderID\":1,\"spaceId\":\"" + space + "\"}]}");
        assertEquals(groupB, call(OWNER, "/abi/theme.do", "listSpaceThemeGroup", "spaceId", space).getJSONObject("data")
                .getJSONArray("themeGroupList").getJSONObject(0).getString("themeGroupID"));
        // Deleting the copy leaves only the moved subject in group B.
        call(OWNER, "/abi/theme.do", "deleteTheme", "spaceId", space, "themeID", copyId);
        assertEquals(1, themes(space, groupB).size());

        // The package holds the subject, now in group B, and the dashboard, still in group A; data
        // is the name of the zip in the temp export area.
        String zip = call(OWNER, "/abi/theme.do", "writeZip", "spaceId", space, "subjectList", "[\"" + subjectId + "\"]",
                "dsbList", "[\"" + dsbId + "\"]").getString("data");
        // The export and the upload are separate temp areas, so the zip is copied across before
        // the import can see it.
        String upload = upload(FileFactory.newFileVisitor(TempFileType.EXPORT, zip).getInputStream());
        String other = call(OWNER, "/abi/collaborationSpace.do", "saveCollaborationSpace", "spaceModel",
                "{\"name\":\"space " + UUID.randomUUID() + "\"}").getJSONObject("data").getString("id");
        // Two selectable entries are expected in the new space, one for each packed theme, which
        // by now sit in different groups.
        assertEquals(2, call(OWNER, "/abi/theme.do", "getSelectableForImportTheme", "spaceId", other, "fileName", upload)
                .getJSONObject("data").getJSONArray("children").size());
        call(OWNER, "/abi/theme.do", "importSelectedTheme", "spaceId", other, "fileName", upload,
                "sourceStrategy", "rename", "firstTimeImport", "true");
        // Builds "group/theme;" for every imported theme in the order the groups and themes are
        // listed, so the expected string checks both where each theme landed and the group order
        // carried over from the source space.
        StringBuilder imported = new StringBuilder();
        for (Object g : call(OWNER, "/abi/theme.do", "listSpaceThemeGroup", "spaceId", other).getJSONObject("data")
                .getJSONArray("themeGroupList")) {
            for (Object t : themes(other, ((JSONObject) g).getString("themeGroupID"))) {
                imported.append(((JSONObject) g).getString("themeGroupName")).append('/')
                        .append(((JSONObject) t).getString("themeName")).append(';');
            }
        }
        assertEquals("group b/sales;group a/board;", imported.toString());

        // While group A still holds the dashboard, deleting it returns error code 1010002; once
        // the dashboard is deleted the same call goes through, leaving only group B in the space.
        assertEquals(1010002, call(OWNER, "/abi/theme.do", "deleteThemeGroup", "spaceId", space, "themeGroupID", groupA)
                .getIntValue("errorCode"));
        call(OWNER, "/abi/theme.do", "deleteTheme", "spaceId", space, "themeID", dsbId);
        call(OWNER, "/abi/theme.do", "deleteThemeGroup", "spaceId", space, "themeGroupID", groupA);
        assertEquals(1, call(OWNER, "/abi/theme.do", "listSpaceThemeGroup", "spaceId", space).getJSONObject("data")
                .getJSONArray("themeGroupList").size());
    }

    @Test
    void aSpacesThemesArePagedWithTheirCount() throws Exception {
        String space = call(OWNER, "/abi/collaborationSpace.do", "saveCollaborationSpace", "spaceModel",
                "{\"name\":\"space " + UUID.randomUUID() + "\"}").getJSONObject("data").getString("id");
        String group = call(OWNER, "/abi/theme.do", "saveOrUpdateThemeGroup", "model",
                "{\"themeGroupName\":\"group\",\"spaceId\":\"" + space + "\"}").getString("data");
        for (String name : new String[] { "a", "b", "c" }) {
            call(OWNER, "/abi/theme.do", "saveOrUpdateTheme", "spaceId", space, "model",
                    "{\"themeName\":\"" + name + "\",\"themeType\":\"0\",\"themeGroupID\":\"" + group + "\"}");
        }
        // With three themes and pages of two, page 1 should give two themes and page 2 one, while
        // total reports all three.
        JSONObject first = call(OWNER, "/abi/theme.do", "loadSubject", "spaceId", space, "page", "1", "size", "2").getJSONObject("data");
        JSONObject second = call(OWNER, "/abi/theme.do", "loadSubject", "spaceId", space, "page", "2", "size", "2").getJSONObject("data");
        assertEquals(3, first.getIntValue("total"));
        // The two pages are joined and the names sorted, so the check covers that each theme
        // appears exactly once without relying on order within or across pages.
        JSONArray listed = new JSONArray(first.getJSONArray("themeList"));
        listed.addAll(second.getJSONArray("themeList"));
        assertEquals("[a, b, c]", listed.stream().map(t -> ((JSONObject) t).getString("themeName")).sorted().toList().toString());
    }

    @Test
    void theUsersThemeGroupsAreListedWithTheirThemesAndTheSchemesOfASource() throws Exception {
        // The subject's id is used as the scheme's bizTag below, which ties the saved scheme to
        // that theme.
        String[] made = theme(OWNER, "sales", "0");
        String space = made[0];
        String group = made[1];
        String subject = made[2];
        call(OWNER, "/abi/schemaManage.do", "schemaManage_updateSchema", "bizTag", subject, "model",
                "{\"schemaAttr\":{\"schemaName\":\"plan\",\"schemaType\":0},\"schemaContent\":{\"meta\":{\"tables\":[]},\"pages\":[]}}");
        // Without a source no scheme is joined; the scheme saved above has source 0.
        for (String[] source : new String[][] { {}, { "schemaSource", "0" } }) {
            // The reply lists every group of the user, so the test picks its own group by id
            // before taking the group's first theme.
            JSONObject theme = call(OWNER, "/abi/theme.do", "loadAllSubjects", source).getJSONArray("data").stream()
                    .map(JSONObject.class::cast).filter(g -> group.equals(g.getString("themeGroupId"))).findFirst().get()
                    .getJSONArray("themes").getJSONObject(0);
            assertEquals("sales", theme.getString("themeName"));
            // source.length / 2 is the expected scheme count: the empty array gives 0, and the one
            // pair schemaSource=0 gives 1, matching the source of the scheme saved above.
            assertEquals(source.length / 2, theme.getJSONArray("schemas").size());
        }
    }

    @Test
    void aDashboardReferringToASubjectWithoutSchemeIsExported() throws Exception {
        // Run as ADMIN; the dashboard gets a one-page layout so it has a model to export.
        String[] made = theme(ADMIN, "board", "1");
        String group = made[1];
        String dsb = made[2];
        call(ADMIN, "/abi/dsbDesign.do", "saveModel", "dsbId", dsb, "model", "{\"page\":{\"cardBorder\":{\"type\":\"Simple\"},"
                + "\"widgetType\":\"Page\",\"name\":\"Page\",\"x\":0,\"y\":0,\"width\":800,\"height\":600}}");
        // Writes a reference row straight into the table, from the dashboard to a random subject
        // id that has no scheme, which the export must get past.
        new JdbcDBExecutor(Repository.get()).execute("INSERT INTO T_ABI_DSB_REF (FID,FDSBID,FREFTOID,FREFTYPE,FUID) VALUES (?,?,?,?,?)",
                new Object[] { UUID.randomUUID().toString(), dsb, UUID.randomUUID().toString(), "subject", "u1" });
        String zip = call(ADMIN, "/abi/theme.do", "confirmForExportTheme", "themeList", "{\"exportThemes\":[{\"themeID\":\"" + dsb
                + "\",\"themeName\":\"board\",\"themeType\":\"1\",\"themeGroupID\":\"" + group + "\",\"themeGroupName\":\"group\"}]}")
                .getString("data");
        // Success is judged only by the export file existing in the temp export area.
        assertTrue(FileFactory.newFileVisitor(TempFileType.EXPORT, zip).exists());
    }

    @Test
    void mapsAreDrawnInGroupsAndLoadedBack() throws Exception {
        // The group name carries a random suffix so repeated runs do not meet an existing group.
        String group = call(OWNER, "/abi/mapManage.do", "saveMapGroup", "model",
                "{\"mapGroupName\":\"maps " + UUID.randomUUID() + "\"}").getString("data");
        String mapId = call(OWNER, "/abi/mapManage.do", "saveOrUpdateMap", "model",
                "{\"name\":\"regions\",\"mapType\":\"Map\",\"mapGroupId\":\"" + group + "\"}")
                .getJSONObject("data").getString("mapId");
        // A blank 40 by 30 PNG matching the map's width and height serves as the back image,
        // uploaded like a user file and referred to by its upload name.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        String back = upload(new ByteArrayInputStream(png.toByteArray()));
        // The two paths split the 40 by 30 canvas at y 15, one region named north and one south;
        // saveMap reports success as a boolean in data.
        assertTrue(call(OWNER, "/abi/mapDesigner.do", "saveMap", "mapId", mapId, "model", "{\"width\":40,\"height\":30,"
                + "\"backImageIdentity\":\"" + back + "\",\"regions\":[{\"name\":\"north\",\"path\":\"M0 0 L40 0 L40 15 Z\"},"
                + "{\"name\":\"south\",\"path\":\"M0 15 L40 15 L40 30 Z\"}]}").getBooleanValue("data"));
        JSONObject model = call(OWNER, "/abi/mapDesigner.do", "loadMap", "mapId", mapId).getJSONObject("data");
        assertEquals(2, model.getJSONArray("regions").size());
        // The template loaded through MapLoader must hold both region names as name attributes;
        // the SVG text is passed as the failure message.
        String svg = new String(MapLoader.loadTemplate(new MapLoader.Reference(mapId, null)).readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(svg.contains("name=\"north\"") && svg.contains("name=\"south\""), svg);

        String zip = call(OWNER, "/abi/mapManage.do", "confirmForExportMap", "mapList", "{\"exportMaps\":[{\"mapId\":\""
                + mapId + "\",\"mapGroupId\":\"" + group + "\"}]}").getString("data");
        // After the export is copied into the upload area the map is deleted, so the original
        // group is empty before the import.
        String upload = upload(FileFactory.newFileVisitor(TempFileType.EXPORT, zip).getInputStream());
        call(OWNER, "/abi/mapManage.do", "deleteMap", "model", "{\"mapId\":\"" + mapId + "\",\"mapGroupId\":\"" + group + "\"}");
        assertTrue(call(OWNER, "/abi/mapManage.do", "loadMapList", "mapGroupId", group).getJSONArray("data").isEmpty());
        // The package's first child is a map group; its first child is the exported map, named
        // regions.
        JSONObject selectedGroup = call(OWNER, "/abi/mapManage.do", "getSelectableForImportMap", "fileName", upload)
                .getJSONObject("data").getJSONArray("children").getJSONObject(0);
        assertEquals("regions", selectedGroup.getJSONArray("children").getJSONObject(0).getString("name"));
        // Imports by map name into the group named as in the package with overwrite; afterwards
        // the original group id lists one map again, and its two regions are loaded back.
        call(OWNER, "/abi/mapManage.do", "importSelectedMap", "fileName", upload, "mapList", "{\"exportMaps\":[{\"name\":\"regions\","
                + "\"mapGroupName\":\"" + selectedGroup.getString("name") + "\",\"strategy\":\"overwrite\"}]}");
        JSONArray maps = call(OWNER, "/abi/mapManage.do", "loadMapList", "mapGroupId", group).getJSONArray("data");
        assertEquals(1, maps.size());
        assertEquals(2, call(OWNER, "/abi/mapDesigner.do", "loadMap", "mapId", maps.getJSONObject(0).getString("mapId"))
                .getJSONObject("data").getJSONArray("regions").size());
    }

    @Test
    void oneUsersThemesAreHandedOverToAnother() throws Exception {
        // Two users made up for this test, so the hand-over does not touch OWNER's or ADMIN's
        // data.
        String from = "2001";
        String to = "2002";
        String space = call(from, "/abi/collaborationSpace.do", "saveCollaborationSpace", "spaceModel",
                "{\"name\":\"space " + UUID.randomUUID() + "\"}").getJSONObject("data").getString("id");
        String group = call(from, "/abi/theme.do", "saveOrUpdateThemeGroup", "model",
                "{\"themeGroupName\":\"group\",\"spaceId\":\"" + space + "\"}").getString("data");
        call(from, "/abi/theme.do", "saveOrUpdateTheme", "spaceId", space, "model",
                "{\"themeName\":\"board\",\"themeType\":\"1\",\"themeGroupID\":\"" + group + "\"}");
        // A non-admin querying another user's data gets error code 9110000 instead of a list.
        assertEquals(9110000, call(OWNER, "/abi/handOver.do", "queryDataByUserId", "userId", from).getIntValue("errorCode"));
        // Picks, among the user's items, the one whose sourceId is the new space.
        JSONObject item = call(ADMIN, "/abi/handOver.do", "queryDataByUserId", "userId", from).getJSONArray("data").stream()
                .map(JSONObject.class::cast).filter(d -> space.equals(d.getString("sourceId"))).findFirst().get();
        // handOvers is a JSON array whose entries are JSON strings of the items, not the objects
        // themselves.
        JSONArray items = new JSONArray();
        items.add(item.toJSONString());
        // An empty publishAppTypeMap is sent; afterwards the receiving user's data includes the
        // space, the record names that user as toUserId, and the receiving user can list the board
        // in the original group.
        call(ADMIN, "/abi/handOver.do", "handOver", "handOvers", items.toJSONString(), "toUserId", to, "publishAppTypeMap", "{}");
        assertTrue(call(ADMIN, "/abi/handOver.do", "queryDataByUserId", "userId", to).getJSONArray("data").stream()
                .anyMatch(d -> space.equals(((JSONObject) d).getString("sourceId"))));
        assertEquals(to, call(ADMIN, "/abi/handOver.do", "queryHandOverRecords", "handOver", items.toJSONString())
                .getJSONArray("data").getJSONObject(0).getString("toUserId"));
        assertEquals("board", themes(to, space, group).getJSONObject(0).getString("themeName"));
    }

    @Test
    void accessAnalysisAndStatisticsReachTheLicenceRefusal() throws Exception {
        // The window runs from epoch 0 to now in milliseconds, so any record would fall inside it.
        String now = String.valueOf(System.currentTimeMillis());
        JSONObject access = call(ADMIN, "/abi/accessAnalysis.do", "getNumberOfOperationsByAggUser", "userIds", "[]",
                "timeZone", "UTC", "startTime", "0", "endTime", now, "targetPage", "1", "pageSize", "10");
        // Both this call and resourceStatistics end with error code 1030000, paired here with the
        // message "no ABI license".
        assertEquals(1030000, access.getIntValue("errorCode"));
        assertEquals("no ABI license", access.getString("errorMessage"));
        assertEquals(1030000, call(ADMIN, "/abi/resourceStatistics.do", "queryResourceStatistics").getIntValue("errorCode"));
    }

    /**
     * Plain model code with no server call: objectToMap of each of the three models turns rows
     * into string maps, and a leading plus sign or at sign is dropped from the names.
     */
    @Test
    void theAccessAnalysisExportRowsDropALeadingFormulaSignFromTheNames() {
        DataAccessModel data = new DataAccessModel();
        data.setPubName("sales");
        // The path begins with a plus sign, which the row is expected to lose; creatorName loses
        // its leading at sign.
        data.setPubPathName("+2024/sales");
        data.setPubType("1");
        data.setCreatorId(OWNER);
        data.setCreatorName("@ann");
        Map<String, String> dataRow = DataAccessModel.objectToMap(Collections.singletonList(data)).get(0);
        assertEquals("2024/sales", dataRow.get("pubPathName"));
        assertEquals("ann", dataRow.get("creatorName"));

        OperationRecordVo operation = new OperationRecordVo();
        operation.setUserName("@bob");
        operation.setOperationType("0");
        operation.setPubPathName("+2024/sales");
        operation.setCreatorName("@ann");
        Map<String, String> operationRow = OperationRecordVo.objectToMap(Collections.singletonList(operation)).get(0);
        assertEquals("bob", operationRow.get("userName"));
        assertEquals("2024/sales", operationRow.get("pubPathName"));
        assertEquals("ann", operationRow.get("creatorName"));

        UserAccessModel user = new UserAccessModel();
        user.setUserName("@bob");
        // The four true flags are passed as they stand; only userName is checked, losing its
        // leading at sign.
        assertEquals("bob", UserAccessModel.objectToMap(Collections.singletonList(user), true, true, true, true)
                .get(0).get("userName"));
    }

    @Test
    void aThemeModelIsSavedLockedAndItsTableExtractedIntoADataFile() throws Exception {
        // Makes a two-row table in its own schema of the local PostgreSQL test database, dropped
        // and created again so each run starts from the same rows.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
                Statement st = c.createStatement()) {
            st.execute("create schema if not exists t002");
            st.execute("drop table if exists t002.t002_sales");
            st.execute("create table t002.t002_sales (id int primary key, region varchar(20))");
            st.execute("insert into t002.t002_sales values (1,'east'),(2,'west')");
        }
        String[] made = theme(OWNER, "sales", "0");
        String space = made[0];
        String subject = made[2];
        // An explicit lock is taken and then released, with each step reported as a boolean.
        assertTrue(call(OWNER, "/abi/subjectModeling.do", "acquireLock", "spaceId", space, "themeId", subject,
                "isExplicitLock", "true").getJSONObject("data").getBooleanValue("isUserAcquiredLock"));
        assertTrue(call(OWNER, "/abi/subjectModeling.do", "releaseLock", "spaceId", space, "themeId", subject,
                "isExplicitLock", "true").getBooleanValue("data"));
        // The reply's data is expected to be 10.
        assertEquals(10, call(OWNER, "/abi/subjectModeling.do", "getExtractUserLimit").getIntValue("data"));
        // Extracted once, a day after the save, by the schedule engine's extractThemeData job, which the test makes due.
        String model = "{\"sources\":[{\"name\":\"pg\",\"dbType\":\"POSTGRESQL\",\"dbAddress\":\"127.0.0.1\",\"dbPort\":\"5432\","
                + "\"dbName\":\"test\",\"userName\":\"postgres\",\"password\":\"\",\"schema\":\"t002\"}],\"entities\":[{\"name\":"
                + "\"t002_sales\",\"alias\":\"sales\",\"associateName\":\"t002_sales\",\"source\":\"pg\",\"properties\":[{\"name\":"
                + "\"id\",\"alias\":\"id\",\"associateName\":\"id\",\"dataType\":\"NUMBER\"},{\"name\":\"region\",\"alias\":"
                + "\"region\",\"associateName\":\"region\",\"dataType\":\"STRING\"}]}],\"relations\":[],\"schedule\":{\"period\":"
                + "\"ONCE\",\"startTime\":" + (System.currentTimeMillis() + 86400000L) + ",\"interval\":1}}";
        // The model points one entity at t002.t002_sales, with id as a number and region as a
        // string, on a schedule to run once a day from now, so the schedule does not fire during
        // the test on its own.
        call(OWNER, "/abi/subjectModeling.do", "saveModel", "spaceId", space, "subjectId", subject, "model", model);
        assertEquals("t002_sales", call(OWNER, "/abi/subjectModeling.do", "loadModel", "spaceId", space, "subjectId", subject)
                .getJSONObject("data").getJSONObject("boxModel").getJSONArray("entities").getJSONObject(0).getString("name"));
        // The job is started here by name for the subject instead of waiting for the schedule; it
        // runs on its own, so the test then polls.
        TestServer.runJob("extractThemeData", subject);
        String dataFile = null;
        // Polls up to 120 times at 500 ms, about a minute, until a data file row for the subject
        // appears.
        for (int i = 0; i < 120 && dataFile == null; i++) {
            Thread.sleep(500);
            dataFile = TestServer.query("select fdatapath from t_abi_theme_data_file where fthemeid = ?", subject);
        }
        // Passes only if a row was found and the persisted file it names is not empty.
        assertTrue(dataFile != null && FileFactory.newFileVisitor(PersistentFileType.DATAMODELING_QS, dataFile).getLength() > 0);
    }

    @Test
    void viewSchemesAreSavedRenamedAndDeleted() throws Exception {
        // A random bizTag keeps this test's schemes apart from any other.
        String bizTag = UUID.randomUUID().toString();
        String model = "{\"schemaAttr\":{\"schemaName\":\"plan\",\"schemaType\":0},\"schemaContent\":{\"meta\":{\"tables\":[]},\"pages\":[]}}";
        String fId = call(OWNER, "/abi/schemaManage.do", "schemaManage_updateSchema", "bizTag", bizTag, "model", model).getString("data");
        // Saving the same model again under the same bizTag is refused with error code 2201001,
        // leaving the first scheme in place.
        assertEquals(2201001, call(OWNER, "/abi/schemaManage.do", "schemaManage_updateSchema", "bizTag", bizTag, "model", model)
                .getIntValue("errorCode"));
        call(OWNER, "/abi/schemaManage.do", "schemaManage_renameSchema", "bizTag", bizTag, "fId", fId, "name", "plan b", "schemaType", "0");
        assertEquals("plan b", call(OWNER, "/abi/schemaManage.do", "schemaManage_loadAttrs", "bizTag", bizTag)
                .getJSONArray("data").getJSONObject(0).getString("schemaName"));
        assertTrue(call(OWNER, "/abi/schemaManage.do", "schemaManage_loadContent", "bizTag", bizTag, "fId", fId)
                .getJSONObject("data").getJSONObject("schemaContent").containsKey("pages"));
        // After deletion the bizTag lists no schemes.
        call(OWNER, "/abi/schemaManage.do", "schemaManage_deleteSchema", "bizTag", bizTag, "fId", fId);
        assertTrue(call(OWNER, "/abi/schemaManage.do", "schemaManage_loadAttrs", "bizTag", bizTag).getJSONArray("data").isEmpty());
    }

    @Test
    void aViewSchemeIsExportedAsStatementsThatInsertIt() throws Exception {
        String fId = call(OWNER, "/abi/schemaManage.do", "schemaManage_updateSchema", "bizTag", UUID.randomUUID().toString(), "model",
                "{\"schemaAttr\":{\"schemaName\":\"plan to export\",\"schemaType\":0},\"schemaContent\":{\"meta\":{\"tables\":[]},\"pages\":[]}}")
                .getString("data");
        // data is the name of a SQL file in the temp export area.
        String file = call(OWNER, "/abi/schemaManage.do", "schemaManage_exportSql", "fId", fId).getString("data");
        String sql = new String(FileFactory.newFileVisitor(TempFileType.EXPORT, file).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The content is read back as hex, and the export must contain that same hex text next to
        // the insert statements for both tables and the quoted scheme name.
        String content = TestServer.query("SELECT encode(FCONTENT, 'hex') FROM T_ABI_SACONTENT WHERE FSCHEMAID = ?", fId);
        assertTrue(sql.contains("INSERT INTO T_ABI_SASCHEMA") && sql.contains("'plan to export'")
                && sql.contains("INSERT INTO T_ABI_SACONTENT") && sql.contains(content), sql);
    }

    /** A new space of the user with a theme group holding one theme of the given type (0 subject, 1 dashboard): {space, group, theme}. */
    private static String[] theme(String user, String name, String type) throws Exception {
        String space = call(user, "/abi/collaborationSpace.do", "saveCollaborationSpace", "spaceModel",
                "{\"name\":\"space " + UUID.randomUUID() + "\"}").getJSONObject("data").getString("id");
        String group = call(user, "/abi/theme.do", "saveOrUpdateThemeGroup", "model",
                "{\"themeGroupName\":\"group\",\"spaceId\":\"" + space + "\"}").getString("data");
        String theme = call(user, "/abi/theme.do", "saveOrUpdateTheme", "spaceId", space, "model",
                "{\"themeName\":\"" + name + "\",\"themeType\":\"" + type + "\",\"themeGroupID\":\"" + group + "\"}").getString("data");
        return new String[] { space, group, theme };
    }

    /** A square card of a new subject, in a new card group of a new space: {space, card group, publish id}. */
    private static String[] squareCard() throws Exception {
        // The new subject is both the card's tag and its publish source, and the card group id is
        // passed as the card's path.
        String[] made = theme(OWNER, "sales", "0");
        String space = made[0];
        String subject = made[2];
        String cardGroup = call(OWNER, "/abi/cardManage.do", "saveGroup", "spaceId", space, "name", "cards")
                .getJSONObject("data").getString("id");
        // The scheme model sent with the card is a one-page table chart with no fields, saved
        // under the name plan that the runtime test reads back.
        String publishId = call(OWNER, "/abi/cardManage.do", "savePublishInfo", "spaceId", space, "tag", subject,
                "scene", "Square", "publishInfo", "{\"name\":\"card\",\"publishTargetType\":5,\"publishSourceType\":\"subject\","
                + "\"publishSourceFId\":\"" + subject + "\",\"tagId\":\"" + subject + "\",\"spaceId\":\"" + space
                + "\",\"cardDesc\":\"desc\",\"path\":\"" + cardGroup + "\"}", "schemeModel", "[{\"schemaAttr\":{\"schemaName\":"
                + "\"plan\",\"schemaType\":0},\"schemaContent\":{\"meta\":{\"tables\":[]},\"pages\":[{\"type\":\"S\",\"model\":{\"chart\":{\"chartType\":\"Table\",\"row\":{\"fields\":[]},\"column\":{},\"marks\":{\"fields\":[]},"
                + "\"chartProperty\":{\"type\":\"Table\"}}}}]}}]").getString("data");
        return new String[] { space, cardGroup, publishId };
    }

    @Test
    void aCardGroupIsRenamedListedWithItsCardsAndDeleted() throws Exception {
        String[] card = squareCard();
        String space = card[0];
        String cardGroup = card[1];
        String publishId = card[2];
        // After the rename the group is looked up among the space's groups by id, with the new
        // name.
        call(OWNER, "/abi/cardManage.do", "updateGroup", "id", cardGroup, "name", "renamed");
        // The space's groups: the space's own one and this one.
        assertTrue(call(OWNER, "/abi/cardManage.do", "loadGroups", "spaceId", space).getJSONArray("data").stream()
                .anyMatch(g -> cardGroup.equals(((JSONObject) g).getString("id")) && "renamed".equals(((JSONObject) g).getString("name"))));
        // Listing by path with the card group id finds the one card published into it.
        JSONArray cards = call(OWNER, "/abi/cardManage.do", "loadAllPublishInfosByPagination", "path", cardGroup,
                "targetPage", "1", "pageSize", "10").getJSONObject("data").getJSONArray("infos");
        assertEquals(publishId, cards.getJSONObject(0).getString("id"));
        // A type filter other than dashboard or subject lists and counts every card.
        assertEquals(publishId, call(OWNER, "/abi/cardManage.do", "loadAllPublishInfosByPagination", "path", cardGroup,
                "targetPage", "1", "pageSize", "10", "currentType", "all").getJSONObject("data").getJSONArray("infos")
                .getJSONObject(0).getString("id"));
        // The count comes back as an object keyed by group id, and the card group is expected to
        // hold 1.
        assertEquals(1, call(OWNER, "/abi/cardManage.do", "loadHitNumberOfAllPath", "spaceId", space, "currentType", "all")
                .getJSONObject("data").getIntValue(cardGroup));
        // The card is deleted before its group, after which the group is no longer listed for the
        // space.
        call(OWNER, "/abi/cardManage.do", "deletePublishInfo", "id", publishId);
        call(OWNER, "/abi/cardManage.do", "deleteGroup", "id", cardGroup);
        assertTrue(call(OWNER, "/abi/cardManage.do", "loadGroups", "spaceId", space).getJSONArray("data").stream()
                .noneMatch(g -> cardGroup.equals(((JSONObject) g).getString("id"))));
    }

    @Test
    void aCardIsPublishedAndLoadedAtRuntime() throws Exception {
        String publishId = squareCard()[2];
        // The runtime view carries both the card's name and the name of the theme it was published
        // from.
        JSONObject card = call(OWNER, "/abi/cardRuntime.do", "loadCardInfo", "publishId", publishId).getJSONObject("data");
        assertEquals("card", card.getString("name"));
        assertEquals("sales", card.getString("themeName"));
        // The publish id is used as the bizTag here, and the scheme saved with the card comes back
        // under the name plan.
        assertEquals("plan", call(OWNER, "/abi/cardRuntime.do", "loadSquareSchema", "publishId", publishId, "bizTag", publishId)
                .getJSONObject("data").getString("schemaName"));
    }

    @Test
    void linkedDrillThroughGoesThroughTheHostStandIn() throws Exception {
        // With ids that match nothing, each call still answers: lookupBizMeta with an empty list,
        // cancleJumpToLinkTarget with true, and loadLinkageContext with an empty linkageFormInfos
        // object.
        assertTrue(call(OWNER, "/abi/linkage.do", "lookupBizMeta", "arrBizUiId", "[\"form1\"]", "tag", "t")
                .getJSONArray("data").isEmpty());
        assertTrue(call(OWNER, "/abi/linkage.do", "cancleJumpToLinkTarget", "foreignKeyMembersCachedId", "k")
                .getBooleanValue("data"));
        assertTrue(call(OWNER, "/abi/linkage.do", "loadLinkageContext", "tag", "none").getJSONObject("data")
                .getJSONObject("linkageFormInfos").isEmpty());
    }
}
