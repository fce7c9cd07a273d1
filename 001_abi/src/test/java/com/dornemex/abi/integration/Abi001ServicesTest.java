package com.dornemex.abi.integration;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.filesystem.manager.CopyWriteCall;
import com.dornemex.abi.server.AbiServer;
import com.dornemex.abi.server.JdbcDBExecutor;
import com.dornemex.abi.server.Repository;
import com.dornemex.abi.server.TestServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs of 001's services over HTTP, on data each test makes.
 */
class Abi001ServicesTest {

    private static final String OWNER = "1001";
    private static final String OTHER = "1002";
    private static final String CHART_MODEL = "{\"meta\":{\"tables\":[]},\"pages\":[{\"type\":\"L\",\"model\":{\"chartType\":\"%s\"}}]}";

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    private static JSONObject call(String user, String path, String method, String... keyValues) throws Exception {
        return TestServer.callJson(user, path, method, keyValues);
    }

    /** The raw answer of a GET, such as a file chunk behind its status byte. */
    private static byte[] bytes(String url) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).header(AbiServer.USER_HEADER, OWNER).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body();
    }

    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
        return png.toByteArray();
    }

    /** Puts the bytes where the host's upload puts a file, and gives its name. */
    private static String upload(byte[] content) throws Exception {
        IFile file = FileFactory.newTempFile(TempFileType.UPLOAD);
        file.write(new CopyWriteCall(new ByteArrayInputStream(content), true), true);
        return file.getName();
    }

    private static String space(String user) throws Exception {
        return call(user, "/abi/collaborationSpace.do", "saveCollaborationSpace", "spaceModel",
                "{\"name\":\"space " + UUID.randomUUID() + "\"}").getJSONObject("data").getString("id");
    }

    private static String subject(String spaceId, String name, String directoryId) throws Exception {
        return call(OWNER, "/abi/subject.do", "saveOrUpdateSubject", "model", "{\"name\":\"" + name + "\",\"spaceId\":\""
                + spaceId + "\",\"subjectDirectoryId\":\"" + directoryId + "\"}").getString("data");
    }

    private static JSONObject resource(String subjectId, String type, String name) throws Exception {
        return call(OWNER, "/abi/subjectResource.do", "saveOrUpdateResource", "model", "{\"resourceType\":\"" + type
                + "\",\"subjectId\":\"" + subjectId + "\",\"resourceName\":\"" + name + "\"}").getJSONObject("data");
    }

    @Test
    void spacesKeepMembersAndTheLastVisitedSpace() throws Exception {
        String space = space(OWNER);
        assertEquals(3371003, call(OTHER, "/abi/subject.do", "listSubjects", "spaceId", space).getIntValue("errorCode"));
        call(OWNER, "/abi/collaborationSpace.do", "saveCollaborationMembers", "spaceId", space, "memberType", "USER",
                "spaceMembers", "[{\"memberId\":\"" + OWNER + "\",\"memberType\":\"USER\",\"collaborationRoleType\":\"CREATOR\"},"
                        + "{\"memberId\":\"" + OTHER + "\",\"memberType\":\"USER\"}]");
        JSONArray members = call(OWNER, "/abi/collaborationSpace.do", "loadCollaborationMembers", "spaceId", space).getJSONArray("data");
        assertEquals(2, members.size());
        assertTrue(call(OWNER, "/abi/collaborationSpace.do", "updateCollaborationMemberRoleType", "spaceId", space,
                "memberId", OTHER, "roleType", "ADMIN").getBooleanValue("data"));
        assertEquals("ADMIN", call(OTHER, "/abi/collaborationSpace.do", "loadCollaborationSpaces").getJSONArray("data").stream()
                .map(JSONObject.class::cast).filter(s -> space.equals(s.getString("id"))).findFirst().get().getString("collaborationRoleType"));
        assertTrue(call(OTHER, "/abi/subject.do", "listSubjects", "spaceId", space).getJSONArray("data").isEmpty());

        call(OTHER, "/abi/collaborationSpace.do", "recordUserSpaceOperationLog", "spaceId", space);
        assertEquals(space, call(OTHER, "/abi/collaborationSpace.do", "queryUserDefaultSpace").getJSONObject("data").getString("id"));
        call(OWNER, "/abi/collaborationSpace.do", "deleteCollaborationMembers", "spaceId", space,
                "spaceMembers", "[{\"memberId\":\"" + OTHER + "\",\"memberType\":\"USER\"}]");
        assertEquals(1, call(OWNER, "/abi/collaborationSpace.do", "loadCollaborationMembers", "spaceId", space).getJSONArray("data").size());
        String subject = subject(space, "sales", "");
        resource(subject, "0", "orders");
        call(OWNER, "/abi/subjectResource.do", "saveResourceDirectory", "model", "{\"name\":\"charts\",\"subjectId\":\"" + subject + "\",\"resourceType\":\"2\"}");
        assertTrue(call(OWNER, "/abi/collaborationSpace.do", "deleteCollaborationSpace", "spaceId", space).getBooleanValue("data"));
        // The space's subjects' resources and resource folders go with it.
        assertEquals("0", TestServer.query("select count(*) from t_abi_resource where fsubjectid = ?", subject));
        assertEquals("0", TestServer.query("select count(*) from t_abi_resource_directory where fsubjectid = ?", subject));
    }

    @Test
    void spaceListingKeepsToTheRequestedTypes() throws Exception {
        String space = space(OWNER);
        assertTrue(call(OWNER, "/abi/collaborationSpace.do", "loadCollaborationSpaces", "spaceTypes", "[\"COLLABORATION\"]")
                .getJSONArray("data").stream().map(JSONObject.class::cast).anyMatch(s -> space.equals(s.getString("id"))));
        assertTrue(call(OWNER, "/abi/collaborationSpace.do", "loadCollaborationSpaces", "spaceTypes", "[\"PERSONAL\"]")
                .getJSONArray("data").isEmpty());
    }

    @Test
    void subjectsLiveInDirectoriesAndMoveCopyAndDelete() throws Exception {
        String space = space(OWNER);
        String dir = call(OWNER, "/abi/subject.do", "saveOrUpdateDirectory", "model", "{\"name\":\"d1\",\"spaceId\":\"" + space + "\"}").getString("data");
        String sub = call(OWNER, "/abi/subject.do", "saveOrUpdateDirectory", "model", "{\"name\":\"d2\",\"spaceId\":\""
                + space + "\",\"parentId\":\"" + dir + "\"}").getString("data");
        String first = subject(space, "s1", dir);
        String second = call(OWNER, "/abi/subject.do", "saveWithConfig", "modelVO", "{\"name\":\"s2\",\"spaceId\":\"" + space
                + "\",\"subjectDirectoryId\":\"" + sub + "\"}", "configVO", "{}").getJSONObject("data").getString("id");
        assertEquals(second, call(OWNER, "/abi/subject.do", "detailWithConfig", "id", second).getJSONObject("data")
                .getJSONObject("configVO").getString("subjectId"));
        assertEquals(first, call(OWNER, "/abi/subject.do", "getSubjectByName", "spaceId", space, "name", "s1").getJSONObject("data").getString("id"));
        JSONObject tree = call(OWNER, "/abi/subject.do", "getSubjectTree", "spaceId", space).getJSONObject("data");
        assertEquals("s2", tree.getJSONArray("children").getJSONObject(0).getJSONArray("children").getJSONObject(0)
                .getJSONArray("subjects").getJSONObject(0).getString("name"));
        assertEquals(sub, call(OWNER, "/abi/subject.do", "getDirectoryTree", "spaceId", space).getJSONObject("data")
                .getJSONArray("children").getJSONObject(0).getJSONArray("children").getJSONObject(0).getString("id"));
        // A folder is not moved under its own subfolder.
        assertEquals(1020005, call(OWNER, "/abi/subject.do", "saveOrUpdateDirectory", "model", "{\"id\":\"" + dir
                + "\",\"name\":\"d1\",\"spaceId\":\"" + space + "\",\"parentId\":\"" + sub + "\"}").getIntValue("errorCode"));
        // A subject is not copied into a space the user has no rights in.
        String otherSpace = space(OTHER);
        String others = call(OTHER, "/abi/subject.do", "saveOrUpdateSubject", "model", "{\"name\":\"o1\",\"spaceId\":\""
                + otherSpace + "\",\"subjectDirectoryId\":\"\"}").getString("data");
        assertEquals(3371003, call(OTHER, "/abi/subject.do", "copySubject", "id", others, "spaceId", space).getIntValue("errorCode"));

        call(OWNER, "/abi/subject.do", "moveSubject", "spaceId", space, "id", first, "targetDirectoryId", sub);
        String copy = call(OWNER, "/abi/subject.do", "copySubject", "id", first, "name", "s1 copy", "spaceId", space,
                "subjectDirectoryId", dir).getString("data");
        assertEquals(2, call(OWNER, "/abi/subject.do", "listSubjects", "spaceId", space, "subjectDirectoryId", sub).getJSONArray("data").size());
        call(OWNER, "/abi/subject.do", "batchMoveSubjects", "spaceId", space, "ids", first + "," + second, "targetDirectoryId", dir);
        assertEquals(3, call(OWNER, "/abi/subject.do", "listSubjects", "spaceId", space, "subjectDirectoryId", dir).getJSONArray("data").size());
        assertEquals(1020003, call(OWNER, "/abi/subject.do", "deleteDirectory", "spaceId", space, "id", dir).getIntValue("errorCode"));
        call(OWNER, "/abi/subject.do", "deleteSubject", "spaceId", space, "id", copy);
        call(OWNER, "/abi/subject.do", "batchDeleteSubjects", "spaceId", space, "ids", first + "," + second);
        call(OWNER, "/abi/subject.do", "batchDeleteDirectories", "spaceId", space, "ids", sub + "," + dir);
        assertTrue(call(OWNER, "/abi/subject.do", "listSubjects", "spaceId", space).getJSONArray("data").isEmpty());
        assertTrue(call(OWNER, "/abi/subject.do", "listDirectories", "spaceId", space).getJSONArray("data").isEmpty());
        assertTrue(call(OWNER, "/abi/subject.do", "getNavPermissions").getJSONObject("data").getBooleanValue("manage"));
    }

    @Test
    void resourcesAndChartContentAreSavedCopiedRenamedAndDeleted() throws Exception {
        String space = space(OWNER);
        String subject = subject(space, "sales", "");
        assertEquals(1030010, call(OWNER, "/abi/subjectResource.do", "saveOrUpdateResource", "model",
                "{\"resourceType\":\"2\",\"subjectId\":\"" + subject + "\"}").getIntValue("errorCode"));
        String table = resource(subject, "0", "orders").getString("id");
        String dir = call(OWNER, "/abi/subjectResource.do", "saveResourceDirectory", "model", "{\"name\":\"charts\",\"subjectId\":\""
                + subject + "\",\"resourceType\":\"2\"}").getString("data");
        JSONObject chart = call(OWNER, "/abi/subjectResource.do", "saveOrUpdateResource", "model", "{\"resourceType\":\"2\",\"subjectId\":\""
                + subject + "\",\"resourceDirectoryId\":\"" + dir + "\"}").getJSONObject("data");
        String chartId = chart.getString("id");
        assertEquals("未命名图表", chart.getString("resourceName"));

        assertEquals(table, call(OWNER, "/abi/chart.do", "getDefaultTableId", "resourceId", chartId).getString("data"));
        assertEquals("orders", call(OWNER, "/abi/chart.do", "listUsableTables", "resourceId", chartId).getJSONArray("data").getJSONObject(0).getString("name"));
        call(OWNER, "/abi/chart.do", "saveChartContent", "resourceId", chartId, "tableId", table, "model", String.format(CHART_MODEL, "Bar"));
        assertEquals("Bar", call(OWNER, "/abi/chart.do", "loadChartContent", "resourceId", chartId).getJSONObject("data")
                .getJSONArray("pages").getJSONObject(0).getJSONObject("model").getString("chartType"));
        String savedAs = call(OWNER, "/abi/chart.do", "saveChartAs", "sourceResourceId", chartId, "resourceName", "pie", "tableId", table,
                "model", String.format(CHART_MODEL, "Pie")).getJSONObject("data").getString("id");
        assertEquals(2, call(OWNER, "/abi/subjectResource.do", "getSameSourceResources", "chartId", chartId).getJSONArray("data").size());
        assertNotNull(call(OWNER, "/abi/subjectResource.do", "getChartFields", "chartId", chartId).getJSONObject("data").getJSONArray("fields"));
        // A user with no rights in the space gets neither its chart's fields nor its resources.
        assertEquals(3371003, call(OTHER, "/abi/subjectResource.do", "getChartFields", "chartId", chartId).getIntValue("errorCode"));
        assertEquals(3371003, call(OTHER, "/abi/subjectResource.do", "listBySubjectIdAndResourceType", "subjectId", subject,
                "resourceType", "2").getIntValue("errorCode"));
        // A folder is not moved under its own subfolder.
        String inner = call(OWNER, "/abi/subjectResource.do", "saveResourceDirectory", "model", "{\"name\":\"inner\",\"subjectId\":\""
                + subject + "\",\"resourceType\":\"2\",\"parentId\":\"" + dir + "\"}").getString("data");
        assertNull(call(OWNER, "/abi/subjectResource.do", "updateResourceDirectory", "model", "{\"id\":\"" + dir + "\",\"name\":\"charts\","
                + "\"subjectId\":\"" + subject + "\",\"resourceType\":\"2\",\"parentId\":\"" + inner + "\"}").get("data"));
        call(OWNER, "/abi/subjectResource.do", "deleteResourceDirectory", "id", inner);

        assertTrue(call(OWNER, "/abi/subjectResource.do", "rename", "id", chartId, "resourceName", "bar").getBooleanValue("data"));
        String copy = call(OWNER, "/abi/subjectResource.do", "copyResource", "id", chartId, "resourceDirectoryId", dir,
                "resourceName", "bar copy").getJSONObject("data").getString("id");
        assertEquals("Bar", call(OWNER, "/abi/chart.do", "loadChartContent", "resourceId", copy).getJSONObject("data")
                .getJSONArray("pages").getJSONObject(0).getJSONObject("model").getString("chartType"));
        JSONArray checked = call(OWNER, "/abi/subjectResource.do", "batchCheckDuplicateNames", "models", "[{\"resourceType\":\"2\",\"subjectId\":\""
                + subject + "\",\"resourceName\":\"bar\"},{\"resourceType\":\"2\",\"subjectId\":\"" + subject + "\",\"resourceName\":\"x\"}]").getJSONArray("data");
        assertTrue(checked.getJSONObject(0).getBooleanValue("duplicate"));
        assertFalse(checked.getJSONObject(1).getBooleanValue("duplicate"));
        assertEquals(copy, call(OWNER, "/abi/subjectResource.do", "getLastEditedResource", "subjectId", subject).getJSONObject("data").getString("id"));
        call(OWNER, "/abi/subjectResource.do", "moveResource", "id", savedAs, "resourceDirectoryId", "");
        assertEquals(2, call(OWNER, "/abi/subjectResource.do", "listByDirectoryId", "resourceDirectoryId", dir).getJSONArray("data").size());
        assertEquals(dir, call(OWNER, "/abi/subjectResource.do", "getResourceDirectoryTree", "subjectId", subject, "resourceType", "2")
                .getJSONObject("data").getJSONArray("children").getJSONObject(0).getString("id"));
        assertFalse(call(OWNER, "/abi/subjectResource.do", "getDashboardTableReferences", "dashboardId",
                resource(subject, "4", "board").getString("id")).getJSONObject("data").getBooleanValue("hasSameSource"));

        // A folder that holds a resource is refused and kept.
        assertEquals(1030007, call(OWNER, "/abi/subjectResource.do", "deleteResourceDirectory", "id", dir).getIntValue("errorCode"));
        assertEquals(dir, call(OWNER, "/abi/subjectResource.do", "getResourceDirectoryTree", "subjectId", subject, "resourceType", "2")
                .getJSONObject("data").getJSONArray("children").getJSONObject(0).getString("id"));
        call(OWNER, "/abi/subjectResource.do", "delete", "id", copy);
        assertNull(call(OWNER, "/abi/chart.do", "loadChartContent", "resourceId", copy).get("data"));
        assertEquals(2, call(OWNER, "/abi/subjectResource.do", "listBySubjectIdAndResourceType", "subjectId", subject,
                "resourceType", "2").getJSONArray("data").size());
    }

    @Test
    void dataConnectionsAreCheckedSavedWithEncryptedPasswordsUpdatedAndDeleted() throws Exception {
        String maria = "{\"dbType\":\"MYSQL\",\"dbAddress\":\"127.0.0.1\",\"dbPort\":\"3306\",\"dbName\":\"test\",\"userName\":\"root\",\"password\":\"\"}";
        assertTrue(call(OWNER, "/abi/datasource.do", "checkConnection", "source", maria, "passwordUpdated", "true").getBooleanValue("data"));
        assertTrue(call(OWNER, "/abi/datasource.do", "getDatabaseNameList", "source", maria, "passwordUpdated", "true").getJSONArray("data").contains("test"));
        // The repository's PostgreSQL trusts every password, so a stored one can be checked.
        // The database postgres, so no other test's connection to test counts as a duplicate.
        String pg = "{\"dbType\":\"POSTGRESQL\",\"dbAddress\":\"127.0.0.1\",\"dbPort\":\"5432\",\"dbName\":\"postgres\",\"userName\":\"postgres\","
                + "\"password\":\"%s\",\"schema\":\"public\"}";
        assertTrue(call(OWNER, "/abi/datasource.do", "getDatabaseNameList", "source", String.format(pg, "s3cret"), "passwordUpdated", "true")
                .getJSONArray("data").contains("public"));
        String name = "pg " + UUID.randomUUID();
        // A connection left in the repository by an earlier run of this test would count as a duplicate.
        new JdbcDBExecutor(Repository.get()).execute("delete from t_abi_source_connection_info where fname like ?", new Object[] { "pg %" });
        String id = call(OWNER, "/abi/datasource.do", "save", "model", "{\"sourceName\":\"" + name + "\",\"isPublic\":false,\"source\":"
                + String.format(pg, "s3cret") + "}").getString("data");
        String stored = TestServer.query("select convert_from(fcontent, 'UTF8') from t_abi_source_connection_info where fid = ?", id);
        assertTrue(stored.contains("127.0.0.1"));
        assertFalse(stored.contains("s3cret"));
        assertTrue(call(OWNER, "/abi/datasource.do", "checkNameExists", "sourceName", name).getJSONObject("data").getBooleanValue("exists"));
        assertFalse(call(OWNER, "/abi/datasource.do", "checkNameExists", "sourceName", name, "excludeId", id).getJSONObject("data").getBooleanValue("exists"));

        // An unchanged password comes back as a Base64 UUID and is taken from the stored connection.
        String unchanged = String.format(pg, Base64.getEncoder().encodeToString(UUID.randomUUID().toString().getBytes()));
        call(OWNER, "/abi/datasource.do", "update", "passwordUpdated", "false", "model", "{\"id\":\"" + id + "\",\"sourceName\":\""
                + name + " 2\",\"isPublic\":false,\"source\":" + unchanged + "}");
        JSONObject found = call(OWNER, "/abi/datasource.do", "findById", "id", id).getJSONObject("data");
        assertEquals(name + " 2", found.getString("sourceName"));
        assertEquals("s3cret", found.getJSONObject("source").getString("password"));
        assertTrue(call(OWNER, "/abi/datasource.do", "checkConnection", "source", unchanged, "sourceId", id, "passwordUpdated", "false").getBooleanValue("data"));
        assertEquals(1, call(OWNER, "/abi/datasource.do", "queryByPage", "keyword", name + " 2").getJSONObject("data").getIntValue("totalRow"));
        assertTrue(call(OWNER, "/abi/datasource.do", "queryAccessible").toJSONString().contains(id));
        assertFalse(call(OTHER, "/abi/datasource.do", "queryAccessible").toJSONString().contains(id));

        call(OWNER, "/abi/datasource.do", "deleteById", "id", id);
        assertEquals(3401002, call(OWNER, "/abi/datasource.do", "findById", "id", id).getIntValue("errorCode"));
    }

    @Test
    void portalDirectoriesAndPinnedTabs() throws Exception {
        String space = space(OWNER);
        String top = call(OWNER, "/abi/dataPortal.do", "saveDirectory", "spaceId", space, "name", "top").getString("data");
        String child = call(OWNER, "/abi/dataPortal.do", "saveDirectory", "spaceId", space, "name", "child", "parentId", top).getString("data");
        call(OWNER, "/abi/dataPortal.do", "updateDirectory", "spaceId", space, "id", top, "name", "top 2");
        JSONObject root = call(OWNER, "/abi/dataPortal.do", "getDirectoryTree", "spaceId", space).getJSONObject("data");
        JSONObject node = root.getJSONArray("children").getJSONObject(0);
        assertEquals("top 2", node.getString("name"));
        assertEquals(child, node.getJSONArray("children").getJSONObject(0).getString("id"));
        call(OWNER, "/abi/dataPortal.do", "deleteDirectory", "spaceId", space, "id", child);
        assertNull(call(OWNER, "/abi/dataPortal.do", "getDirectoryTree", "spaceId", space).getJSONObject("data")
                .getJSONArray("children").getJSONObject(0).getJSONArray("children"));

        call(OWNER, "/abi/dataPortal.do", "savePinTabList", "pinTabList", "[{\"refId\":\"r1\"},{\"refId\":\"r2\"}]");
        call(OWNER, "/abi/dataPortal.do", "deletePinTab", "refId", "r1");
        JSONArray pins = call(OWNER, "/abi/dataPortal.do", "loadPinTabList").getJSONArray("data");
        assertEquals(1, pins.size());
        assertEquals("r2", pins.getJSONObject(0).getString("refId"));
        assertTrue(call(OTHER, "/abi/dataPortal.do", "loadPinTabList").getJSONArray("data").isEmpty());
    }

    @Test
    void chartIsPublishedToPortalAndAppMenuRefreshedAndCancelled() throws Exception {
        String space = space(OWNER);
        String subject = subject(space, "sales", "");
        String table = resource(subject, "0", "orders").getString("id");
        String chart = resource(subject, "2", "bar").getString("id");
        call(OWNER, "/abi/chart.do", "saveChartContent", "resourceId", chart, "tableId", table, "model", String.format(CHART_MODEL, "Bar"));
        String dir = call(OWNER, "/abi/dataPortal.do", "saveDirectory", "spaceId", space, "name", "top " + space).getString("data");

        String record = call(OWNER, "/abi/publishRecord.do", "savePublishRecord", "spaceId", space, "model", "{\"name\":\"p1\",\"targetType\":\"0\","
                + "\"directoryId\":\"" + dir + "\",\"sourceId\":\"" + chart + "\",\"sourceType\":\"0\",\"imagePath\":\"" + upload(png(20, 20))
                + "\",\"users\":[{\"value\":\"" + OTHER + "\"}]}").getJSONObject("data").getString("recordId");
        assertFalse(call(OWNER, "/abi/publishRecord.do", "getPublishRecordDetail", "spaceId", space, "id", record).getJSONObject("data")
                .getString("imagePath").isEmpty());
        assertTrue(call(OWNER, "/abi/publishRecord.do", "hasPublishRecord", "spaceId", space, "sourceId", chart, "sourceType", "0").getBooleanValue("data"));
        assertTrue(call(OWNER, "/abi/publishRecord.do", "checkPublishRecordNameDuplicate", "spaceId", space, "model",
                "{\"name\":\"p1\",\"targetType\":\"0\",\"directoryId\":\"" + dir + "\"}").getBooleanValue("data"));
        assertEquals(1, call(OWNER, "/abi/publishRecord.do", "loadPublishRecordByDirectoryPagination", "spaceId", space, "targetType", "0",
                "directoryId", dir).getJSONObject("data").getIntValue("totalRow"));
        assertEquals(record, call(OTHER, "/abi/publishRecord.do", "getAccessibleDataPortalTree").getJSONObject("data").getJSONArray("children")
                .stream().map(JSONObject.class::cast).filter(d -> dir.equals(d.getString("id"))).findFirst().get()
                .getJSONArray("children").getJSONObject(0).getString("id"));
        assertEquals(table, call(OTHER, "/abi/publishRecord.do", "getPublishedDefaultTableId", "publishRecordId", record).getString("data"));

        call(OWNER, "/abi/chart.do", "saveChartContent", "resourceId", chart, "tableId", table, "model", String.format(CHART_MODEL, "Line"));
        assertTrue(call(OWNER, "/abi/publishRecord.do", "checkPublishContentChanged", "spaceId", space, "sourceId", chart, "sourceType", "0").getBooleanValue("data"));
        assertEquals("Bar", publishedChartType(record));
        call(OWNER, "/abi/publishRecord.do", "refreshPublishRecordBySource", "spaceId", space, "sourceId", chart, "sourceType", "0");
        assertEquals("Line", publishedChartType(record));

        String menuRecord = call(OWNER, "/abi/publishRecord.do", "savePublishRecord", "spaceId", space, "model", "{\"name\":\"m1\",\"targetType\":\"1\","
                + "\"sourceId\":\"" + chart + "\",\"sourceType\":\"0\",\"appMenuPath\":{\"cloudId\":\"c1\",\"appId\":\"a1\",\"appMenuId\":\"m1\"}}")
                .getJSONObject("data").getString("recordId");
        JSONObject cloud = call(OWNER, "/abi/publishAppMenu.do", "getAppMenuTree", "spaceId", space).getJSONObject("data").getJSONArray("children").getJSONObject(0);
        assertEquals("cloud:c1", cloud.getString("id"));
        assertEquals("menu:m1", cloud.getJSONArray("children").getJSONObject(0).getJSONArray("children").getJSONObject(0).getString("id"));

        call(OWNER, "/abi/publishRecord.do", "updatePublishRecord", "spaceId", space, "model", "{\"id\":\"" + record
                + "\",\"name\":\"p2\",\"directoryId\":\"" + dir + "\",\"users\":[]}");
        assertEquals(5020006, call(OTHER, "/abi/publishRecord.do", "loadPublishedChartContent", "publishRecordId", record).getIntValue("errorCode"));
        call(OWNER, "/abi/publishRecord.do", "cancelPublishRecord", "spaceId", space, "id", record);
        call(OWNER, "/abi/publishRecord.do", "batchCancelPublishRecord", "spaceId", space, "ids", menuRecord);
        assertFalse(call(OWNER, "/abi/publishRecord.do", "hasPublishRecord", "spaceId", space, "sourceId", chart, "sourceType", "0").getBooleanValue("data"));
    }

    private static String publishedChartType(String record) throws Exception {
        return call(OTHER, "/abi/publishRecord.do", "loadPublishedChartContent", "publishRecordId", record).getJSONObject("data")
                .getJSONArray("pages").getJSONObject(0).getJSONObject("model").getString("chartType");
    }

    @Test
    void reportDocumentIsSavedQueriedGivenResourcesLoadedAndDeleted() throws Exception {
        String subject = subject(space(OWNER), "sales", "");
        resource(subject, "0", "orders");
        JSONObject saved = call(OWNER, "/abi/loadAiDoc.do", "saveDocument", "sourceId", subject, "title", "r1", "content", "{\"v\":1}").getJSONObject("data");
        String doc = saved.getString("docId");
        assertEquals("SUCCESS", saved.getString("status"));
        call(OWNER, "/abi/loadAiDoc.do", "saveDocument", "docId", doc, "sourceId", subject, "title", "r2", "content", "{\"v\":2}");
        JSONObject queried = call(OWNER, "/abi/loadAiDoc.do", "queryDocument", "docId", doc).getJSONObject("data");
        assertEquals("r2", queried.getString("title"));
        assertEquals("{\"v\":2}", queried.getString("content"));

        byte[] bytes = "0123456789".getBytes();
        String url = call(OWNER, "/abi/loadAiDoc.do", "uploadResource", "docId", doc, "resourceType", "I", "fileName", "a.png",
                "file", Base64.getEncoder().encodeToString(bytes)).getJSONObject("data").getString("url");
        byte[] chunk = bytes(url + "&offset=4");
        assertEquals(0, chunk[0]);
        assertArrayEquals("456789".getBytes(), Arrays.copyOfRange(chunk, 1, chunk.length));
        // A second upload of the same name keeps the first file.
        call(OWNER, "/abi/loadAiDoc.do", "uploadResource", "docId", doc, "resourceType", "I", "fileName", "a.png",
                "file", Base64.getEncoder().encodeToString("x".getBytes()));
        chunk = bytes(url + "&offset=0");
        assertArrayEquals(bytes, Arrays.copyOfRange(chunk, 1, chunk.length));

        assertEquals("SUCCESS", call(OWNER, "/abi/loadAiDoc.do", "deleteDocument", "docId", doc).getJSONObject("data").getString("status"));
        assertEquals("FAIL", call(OWNER, "/abi/loadAiDoc.do", "queryDocument", "docId", doc).getJSONObject("data").getString("status"));
    }

    @Test
    void imageIsFoundByItsFullPathAndReadInChunks() throws Exception {
        String category = "c" + UUID.randomUUID().toString().substring(0, 8);
        String name = category + ".png";
        String categoryId = call(OWNER, "/abi/imageLibrary.do", "saveOrUpdateCategory", "model",
                "{\"name\":\"" + category + "\",\"categoryType\":\"0\"}").getString("data");
        byte[] png = png(30, 10);
        JSONObject image = call(OWNER, "/abi/imageLibrary.do", "saveImageInfo", "categoryType", "0", "model",
                "{\"imageName\":\"" + name + "\",\"categoryId\":\"" + categoryId + "\",\"imageFileName\":\"" + upload(png) + "\"}").getJSONObject("data");
        assertEquals(30, image.getIntValue("imageWidth"));
        assertEquals(0, call(OWNER, "/abi/imageLibrary.do", "getRefTimeOfImage", "imageFileName", image.getString("imageFileName")).getIntValue("data"));
        JSONArray found = call(OWNER, "/abi/imageLibrary.do", "searchImages", "keyword", category.toUpperCase()).getJSONArray("data");
        assertEquals(1, found.size());
        assertEquals(name, found.getJSONObject(0).getString("imageName"));
        assertTrue(call(OTHER, "/abi/imageLibrary.do", "searchImages", "keyword", category).getJSONArray("data").isEmpty());

        String fullPath = "user/" + OWNER + "/" + category + "/" + name;
        byte[] chunk = bytes("http://127.0.0.1:" + TestServer.start().getPort()
                + "/abi/imageLibrary.do?method=getImageFileNameByFullPath&offset=0&fullPath=" + URLEncoder.encode(fullPath, StandardCharsets.UTF_8));
        assertEquals(0, chunk[0]);
        assertArrayEquals(png, Arrays.copyOfRange(chunk, 1, chunk.length));
    }

    @Test
    void dashboardOverADataTableIsDesignedSavedLoadedPublishedAndViewed() throws Exception {
        String space = space(OWNER);
        String subject = subject(space, "sales", "");
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
                Statement st = c.createStatement()) {
            // In a schema of its own, so the connection is no other test's.
            st.execute("create schema if not exists t001");
            st.execute("drop table if exists t001.t001_sales");
            st.execute("create table t001.t001_sales (id int primary key, region varchar(20))");
            st.execute("insert into t001.t001_sales values (1,'east'),(2,'west')");
        }
        // A connection left in the repository by an earlier run would count as a duplicate.
        new JdbcDBExecutor(Repository.get()).execute("delete from t_abi_source_connection_info where fname like ?", new Object[] { "pg001 %" });
        String db = "\"dbType\":\"POSTGRESQL\",\"dbAddress\":\"127.0.0.1\",\"dbPort\":\"5432\",\"dbName\":\"test\","
                + "\"userName\":\"postgres\",\"password\":\"\",\"schema\":\"t001\"";
        String name = "pg001 " + UUID.randomUUID();
        String source = "{\"name\":\"" + name + "\",\"datasourceId\":\"" + call(OWNER, "/abi/datasource.do", "save", "model",
                "{\"sourceName\":\"" + name + "\",\"isPublic\":true,\"source\":{" + db + "}}").getString("data") + "\"," + db + "}";
        // A source table of the subject, extracted into DuckDB as 013's data modelling does.
        String table = call(OWNER, "/abi/dataModeling.do", "saveSourceTableModel", "spaceId", space, "subjectId", subject, "models", "[{\"source\":"
                + source + ",\"entity\":{\"name\":\"t001_sales\",\"alias\":\"sales\",\"associateName\":\"t001_sales\",\"properties\":["
                + "{\"name\":\"id\",\"alias\":\"id\",\"associateName\":\"id\",\"dataType\":\"NUMBER\"},{\"name\":\"region\",\"alias\":"
                + "\"region\",\"associateName\":\"region\",\"dataType\":\"STRING\"}]},\"resourceName\":\"sales\"}]")
                .getJSONArray("data").getJSONObject(0).getString("tableId");
        for (int i = 0; i < 100 && !call(OWNER, "/abi/dataModeling.do", "isDataFetchCompleted", "spaceId", space, "subjectId", subject,
                "tableId", table).getBooleanValue("data"); i++) {
            Thread.sleep(200);
        }
        String chart = resource(subject, "2", "bar").getString("id");
        call(OWNER, "/abi/chart.do", "saveChartContent", "resourceId", chart, "tableId", table, "model", String.format(CHART_MODEL, "Bar"));
        String board = resource(subject, "4", "board").getString("id");

        assertEquals(chart, call(OWNER, "/abi/dashboardDesign.do", "loadResourceList", "subjectId", subject, "dsbId", board)
                .getJSONObject("data").getJSONArray("chartTree").getJSONObject(0).getString("id"));
        call(OWNER, "/abi/dashboardDesign.do", "saveModel", "dsbId", board, "model", "{\"version\":\"1\",\"componentsTree\":[{\"componentName\":"
                + "\"JqChart\",\"props\":{\"data\":{\"ref\":{\"refToId\":\"" + chart + "\"}}}}]}");
        JSONObject ref = call(OWNER, "/abi/dashboardDesign.do", "loadModel", "dsbId", board).getJSONObject("data")
                .getJSONArray("componentsTree").getJSONObject(0).getJSONObject("props").getJSONObject("data").getJSONObject("ref");
        assertEquals(table, ref.getString("tableId"));
        assertEquals("Bar", call(OWNER, "/abi/dashboardDesign.do", "loadChartModel", "ref", "{\"refType\":\"CHART\",\"refToId\":\""
                + chart + "\"}").getJSONObject("data").getJSONObject("model").getJSONArray("pages").getJSONObject(0).getJSONObject("model").getString("chartType"));
        JSONObject meta = call(OWNER, "/abi/dashboardDesign.do", "getMultiWidgetBoundMeta", "tableIds", "[\"" + table + "\"]")
                .getJSONObject("data").getJSONObject(table);
        assertEquals("sales", meta.getString("tableResourceName"));
        assertTrue(meta.getJSONArray("tables").toJSONString().contains("region"));

        // Published, and viewed by the user it is published to.
        String record = call(OWNER, "/abi/publishRecord.do", "savePublishRecord", "spaceId", space, "model", "{\"name\":\"d1\",\"targetType\":\"0\","
                + "\"directoryId\":\"" + call(OWNER, "/abi/dataPortal.do", "saveDirectory", "spaceId", space, "name", space).getString("data")
                + "\",\"sourceId\":\"" + board + "\",\"sourceType\":\"1\",\"users\":[{\"value\":\"" + OTHER + "\"}]}")
                .getJSONObject("data").getString("recordId");
        assertEquals(chart, call(OTHER, "/abi/publishDashboard.do", "loadModel", "publishRecordId", record).getJSONObject("data")
                .getJSONArray("componentsTree").getJSONObject(0).getJSONObject("props").getJSONObject("data").getJSONObject("ref").getString("refToId"));
        assertEquals("d1", call(OTHER, "/abi/publishDashboard.do", "getDashboardPublishInfo", "publishRecordId", record).getJSONObject("data").getString("name"));
        call(OWNER, "/abi/publishRecord.do", "cancelPublishRecord", "spaceId", space, "id", record);
    }

    @Test
    void publishedChartWithItsExportDisabledAllowsOnlyTheOtherOperations() throws Exception {
        String space = space(OWNER);
        String subject = subject(space, "sales", "");
        String table = resource(subject, "0", "orders").getString("id");
        String chart = resource(subject, "2", "bar").getString("id");
        call(OWNER, "/abi/chart.do", "saveChartContent", "resourceId", chart, "tableId", table, "model", String.format(CHART_MODEL, "Bar"));
        String record = call(OWNER, "/abi/publishRecord.do", "savePublishRecord", "spaceId", space, "model", "{\"name\":\"p1\",\"targetType\":\"0\","
                + "\"directoryId\":\"" + call(OWNER, "/abi/dataPortal.do", "saveDirectory", "spaceId", space, "name", space).getString("data")
                + "\",\"sourceId\":\"" + chart + "\",\"sourceType\":\"0\",\"noOperValueMap\":{\"0\":2}}").getJSONObject("data").getString("recordId");
        assertFalse(call(OTHER, "/abi/publishPerm.do", "isOperationAllowed", "recordId", record, "operType", "0", "operCode", "0").getBooleanValue("data"));
        assertTrue(call(OTHER, "/abi/publishPerm.do", "isOperationAllowed", "recordId", record, "operType", "0", "operCode", "1").getBooleanValue("data"));
        assertTrue(call(OTHER, "/abi/publishPerm.do", "isOperationAllowed", "recordId", record, "operType", "1", "operCode", "0").getBooleanValue("data"));
        call(OWNER, "/abi/publishRecord.do", "cancelPublishRecord", "spaceId", space, "id", record);
    }
}
