package com.dornemex.abi.data;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dornemex.abi.collaboration.model.AppType;
import com.dornemex.abi.collaborationspace.CollaborationSpaceService;
import com.dornemex.abi.collaborationspace.access.CollaborationSpacePermissionProvider;
import com.dornemex.abi.common.framework.server.dependency.ServiceFactory;
import com.dornemex.abi.data.domain.source.db.QingTableFieldHelper;
import com.dornemex.abi.data.domain.source.db.TableFieldHelper;
import com.dornemex.abi.server.TestServer;
import com.dornemex.abi.subject.SubjectService;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The data-source jobs of 007 that the data-modelling service (/abi/dataModeling.do) reaches, on sources the test makes.
 */
class DataSourceJobsTest {

    static final String USER = "1001";
    static String space;
    static String subject;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        ServiceFactory.regist("/abi/subject.do", SubjectService.class);
        ServiceFactory.regist("/abi/collaborationSpace.do", CollaborationSpaceService.class);
        CollaborationSpacePermissionProvider.register();
        TableFieldHelper.register(AppType.ABI, new QingTableFieldHelper());
        space = TestServer.callJson(USER, "/abi/collaborationSpace.do", Map.of("method", "saveCollaborationSpace",
                "spaceModel", "{\"name\":\"space " + UUID.randomUUID() + "\"}")).getJSONObject("data").getString("id");
        subject = TestServer.callJson(USER, "/abi/subject.do", Map.of("method", "saveOrUpdateSubject", "model",
                "{\"name\":\"s" + UUID.randomUUID() + "\",\"spaceId\":\"" + space + "\"}")).getString("data");
    }

    static JSONObject call(String method, Map<String, String> form) throws Exception {
        return call("/abi/dataModeling.do", method, form);
    }

    static JSONObject call(String path, String method, Map<String, String> form) throws Exception {
        Map<String, String> all = new HashMap<String, String>(form);
        all.put("method", method);
        all.putIfAbsent("spaceId", space);
        all.putIfAbsent("subjectId", subject);
        return TestServer.callJson(USER, path, all);
    }

    /** Browses the source through the subject-modelling service, reads the entity's fields and gives its preview rows. */
    static JSONArray browseAndPreview(String source, String associateName, String columnToRow) throws Exception {
        String path = "/abi/subjectModeling.do";
        assertTrue(call(path, "getUsableEntities", Map.of("source", source)).toJSONString().contains(associateName));
        JSONObject entity = call(path, "getTableFields", Map.of("source", source, "associateName", associateName))
                .getJSONObject("data").getJSONObject("entity");
        if (columnToRow != null) {
            entity.put("columnToRowProperties", JSONArray.parseArray(columnToRow));
        }
        return call(path, "getPreviewData", Map.of("source", source, "entity", entity.toJSONString(), "topRows", "10"))
                .getJSONObject("data").getJSONObject("previewData").getJSONArray("data");
    }

    /** The source's URL, as the model keeps it (Base64). */
    static String base64(String url) {
        return java.util.Base64.getEncoder().encodeToString(url.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void restfulDataSetFromALocalServer() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        Map<String, String> answers = Map.of(
                "/api.QData", "{\"errorCode\":0,\"result\":[{\"name\":\"orders\",\"alias\":\"Orders\"}]}",
                "/api.QData/orders", "{\"errorCode\":0,\"result\":{\"entities\":[{\"name\":\"orders\",\"alias\":\"Orders\",\"properties\":["
                        + "{\"name\":\"id\",\"alias\":\"id\",\"dataType\":\"NUMBER\"},{\"name\":\"region\",\"alias\":\"region\",\"dataType\":\"STRING\"}]}]}}",
                "/api.QData/orders/row_count", "{\"errorCode\":0,\"result\":2}",
                "/api.QData/orders/data", "{\"errorCode\":0,\"result\":{\"data\":[[1,\"east\"],[2,\"west\"]]}}");
        http.createContext("/", exchange -> {
            String answer = answers.get(exchange.getRequestURI().getPath());
            byte[] body = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        try {
            String source = "{\"name\":\"rest007\",\"openAPIType\":\"RESTFUL_DATA_SET\",\"url\":\"" + base64("http://127.0.0.1:"
                    + http.getAddress().getPort() + "/api.QData") + "\"}";
            assertEquals("[[\"1\",\"east\"],[\"2\",\"west\"]]", browseAndPreview(source, "orders", null).toJSONString());
        } finally {
            http.stop(0);
        }
    }

    @Test
    void programDataSetsFromTheDemoProviders() throws Exception {
        String source = "{\"name\":\"prog007\",\"openAPIType\":\"PROGRAM_DATA_SET\",\"url\":\""
                + base64(com.dornemex.abi.data.domain.source.api.demo.ProgramDataSetDemo.class.getName()) + "\"}";
        assertTrue(!call("/abi/subjectModeling.do", "openAPIInitialCheck", Map.of("source", source)).containsKey("errorCode"));
        assertEquals("[[\"ash\",\"100\"]]", browseAndPreview(source, "tradeRanking", null).toJSONString());
    }

    /** Writes the file into the data-modelling store, recorded as a file of the space, and gives its source. */
    static String fileSource(String fileName, String type, byte[] content) throws Exception {
        String url = UUID.randomUUID().toString().replace("-", "");
        java.nio.file.Path folder = java.nio.file.Paths.get(System.getProperty("abi.data.dir"), "datamodelingds");
        java.nio.file.Files.createDirectories(folder);
        java.nio.file.Files.write(folder.resolve(url), content);
        try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
                java.sql.PreparedStatement s = c.prepareStatement("insert into t_abi_file_resource (fid, ffilename, fdisplayname, fspaceid, fuserid) values (?,?,?,?,?)")) {
            s.setString(1, url);
            s.setString(2, url);
            s.setString(3, fileName);
            s.setString(4, space);
            s.setString(5, USER);
            s.executeUpdate();
        }
        return "{\"name\":\"" + fileName + "\",\"fileType\":\"" + type + "\",\"fileUrl\":\"" + url
                + "\",\"fileName\":\"" + fileName + "\",\"characterSet\":\"UTF-8\",\"splitSign\":\",\"}";
    }

    /** The entity of the file's table as the data-modelling service reads it, with the column-to-row definitions if any. */
    static JSONArray previewFile(String source, String table, String columnToRow) throws Exception {
        assertTrue(call("getTableInfos", Map.of("source", source)).toJSONString().contains(table));
        JSONObject entity = call("getTableFields", Map.of("source", source, "associateNames", "[\"" + table + "\"]"))
                .getJSONArray("data").getJSONObject(0).getJSONObject("entity");
        if (columnToRow != null) {
            entity.put("columnToRowProperties", JSONArray.parseArray(columnToRow));
        }
        return call("getPreviewData", Map.of("source", source, "entity", entity.toJSONString(), "topRows", "10"))
                .getJSONObject("data").getJSONObject("previewData").getJSONArray("data");
    }

    @Test
    void columnsAreTurnedIntoRows() throws Exception {
        String source = fileSource("t007q.csv", "CSV", "region,q1,q2\neast,1,2\nwest,3,4\n".getBytes("UTF-8"));
        String columnToRow = "[{\"fieldNameProperty\":{\"name\":\"quarter\",\"alias\":\"quarter\",\"dataType\":\"STRING\"},"
                + "\"fieldValueProperties\":[{\"name\":\"amount\",\"alias\":\"amount\",\"dataType\":\"STRING\"}],"
                + "\"columnToRowPropertyItems\":[{\"fieldName\":\"Q1\",\"propertyValues\":[\"q1\"]},"
                + "{\"fieldName\":\"Q2\",\"propertyValues\":[\"q2\"]}]}]";
        assertEquals("[[\"east\",\"Q1\",\"1\"],[\"east\",\"Q2\",\"2\"],[\"west\",\"Q1\",\"3\"],[\"west\",\"Q2\",\"4\"]]",
                previewFile(source, "t007q", columnToRow).toJSONString());
    }

    @Test
    void excel97FilesArePreviewed() throws Exception {
        java.io.ByteArrayOutputStream xls = new java.io.ByteArrayOutputStream();
        try (org.apache.poi.hssf.usermodel.HSSFWorkbook book = new org.apache.poi.hssf.usermodel.HSSFWorkbook()) {
            org.apache.poi.ss.usermodel.Sheet sheet = book.createSheet("orders");
            sheet.createRow(0).createCell(0).setCellValue("id");
            sheet.getRow(0).createCell(1).setCellValue("region");
            sheet.createRow(1).createCell(0).setCellValue(1);
            sheet.getRow(1).createCell(1).setCellValue("east");
            sheet.createRow(2).createCell(0).setCellValue(2);
            sheet.getRow(2).createCell(1).setCellValue("west");
            book.write(xls);
        }
        String source = fileSource("t007.xls", "EXCEL", xls.toByteArray());
        assertEquals("[[\"1\",\"east\"],[\"2\",\"west\"]]", previewFile(source, "t007/orders", null).toJSONString());
    }

    @Test
    void storedProceduresAreListed() throws Exception {
        try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
                java.sql.Statement s = c.createStatement()) {
            s.execute("drop routine if exists t007_proc");
            s.execute("create procedure t007_proc(p_region varchar) language sql as 'select 1'");
        }
        String source = "{\"name\":\"pg007\",\"dbType\":\"POSTGRESQL\",\"dbAddress\":\"localhost\",\"dbPort\":\"5432\","
                + "\"dbName\":\"test\",\"userName\":\"postgres\",\"password\":\"\",\"schema\":\"public\"}";
        JSONObject procedures = call("/abi/subjectModeling.do", "getStoredProcedures", Map.of("source", source));
        assertTrue(procedures.toJSONString().contains("t007_proc"), procedures.toJSONString());
        JSONObject parameters = call("/abi/subjectModeling.do", "getStoredProcedureParameters",
                Map.of("source", source, "storedProcedureName", "t007_proc"));
        assertTrue(parameters.toJSONString().contains("p_region"), parameters.toJSONString());
    }

    @Test
    void uniqueFieldCheck() throws Exception {
        assertTrue(call("/abi/subjectModeling.do", "isDataFieldUnique", Map.of()).getBooleanValue("data"));
    }

    @Test
    void cronPreview() throws Exception {
        JSONArray times = call("/abi/subjectModeling.do", "cronExpression", Map.of("cron", "0 30 8 * * ?")).getJSONArray("data");
        assertTrue(times.size() > 1, String.valueOf(times));
        assertTrue(times.getString(0).endsWith(" 08:30:00"), times.getString(0));
    }
}
