/*
 * Integration tests that drive the data-source endpoints over HTTP through TestServer, on sources
 * each test builds: a local HTTP stub for a REST data set, a demo provider class, files written
 * into the data-modelling store, and tables in local databases. One space and one subject are
 * created before all tests, and call() adds their ids to every request that lacks them. File tests
 * register a file with fileSource and read it back through getTableFields, then getPreviewData or
 * getDataCount. Theme tests schedule their one-off extraction a day ahead, so it runs only when
 * extracted() starts the job and polls for its data files.
 */
package com.dornemex.abi.data;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.data.model.designtime.AbstractDMViewItem;
import com.dornemex.abi.data.model.designtime.DMGroupItemView;
import com.dornemex.abi.data.model.designtime.DMGroupView;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.runtime.process.FixEntitySubViewRuntimeProcess;
import com.dornemex.abi.server.JdbcDBExecutor;
import com.dornemex.abi.server.Repository;
import com.dornemex.abi.server.TestServer;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The data-source jobs of 007 that the subject-modelling (/abi/subjectModeling.do) and data-modelling (/abi/dataModeling.do)
 * services reach, on sources the test makes.
 */
class DataSourceJobsTest {

    /**
     * The user id every request is sent as; fileSource also records it as the owner of each file
     * it writes.
     */
    static final String USER = "1001";
    static String space;
    static String subject;

    @BeforeAll
    static void start() throws Exception {
        // The server must be up before any request, and the space must exist before the subject,
        // whose model names it by id.
        TestServer.start();
        // A random UUID in each name keeps names distinct across runs. The space's id comes back
        // under data.id, while the subject call returns its id as data itself.
        space = TestServer.callJson(USER, "/abi/collaborationSpace.do", Map.of("method", "saveCollaborationSpace",
                "spaceModel", "{\"name\":\"space " + UUID.randomUUID() + "\"}")).getJSONObject("data").getString("id");
        subject = TestServer.callJson(USER, "/abi/subject.do", Map.of("method", "saveOrUpdateSubject", "model",
                "{\"name\":\"s" + UUID.randomUUID() + "\",\"spaceId\":\"" + space + "\"}")).getString("data");
    }

    static JSONObject call(String method, Map<String, String> form) throws Exception {
        // This overload defaults to the data-modelling service; the other overload takes any path.
        return call("/abi/dataModeling.do", method, form);
    }

    static JSONObject call(String path, String method, Map<String, String> form) throws Exception {
        // The form is copied because Map.of maps are immutable and put would throw. The method
        // always comes from the argument, while putIfAbsent lets a caller override the shared
        // space or subject, as saveTheme does with subjectId.
        Map<String, String> all = new HashMap<String, String>(form);
        all.put("method", method);
        all.putIfAbsent("spaceId", space);
        all.putIfAbsent("subjectId", subject);
        return TestServer.callJson(USER, path, all);
    }

    /** Browses the source through the subject-modelling service, reads the entity's fields and gives its preview rows. */
    static JSONArray browseAndPreview(String source, String associateName, String columnToRow) throws Exception {
        String path = "/abi/subjectModeling.do";
        // Only a substring check on the whole response, so any occurrence of the name passes.
        assertTrue(call(path, "getUsableEntities", Map.of("source", source)).toJSONString().contains(associateName));
        // Here getTableFields takes a single associateName and returns one entity under data,
        // unlike the data-modelling form used by previewFile.
        JSONObject entity = call(path, "getTableFields", Map.of("source", source, "associateName", associateName))
                .getJSONObject("data").getJSONObject("entity");
        if (columnToRow != null) {
            // Column-to-row definitions are attached to the fetched entity, so the preview sees
            // the real fields plus the reshaping.
            entity.put("columnToRowProperties", JSONArray.parseArray(columnToRow));
        }
        // Asks for at most ten rows and returns only the row arrays from previewData.data.
        return call(path, "getPreviewData", Map.of("source", source, "entity", entity.toJSONString(), "topRows", "10"))
                .getJSONObject("data").getJSONObject("previewData").getJSONArray("data");
    }

    /** The source's URL, as the model keeps it (Base64). */
    static String base64(String url) {
        // Standard Base64 alphabet with padding, applied to the URL's UTF-8 bytes.
        return java.util.Base64.getEncoder().encodeToString(url.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the statements in PostgreSQL's test database. */
    static void pg(String... sql) throws Exception {
        // Each call opens a new connection, closed with its statement even when one statement
        // fails. Statements run in the given order, so a drop before a create works, and JDBC's
        // default auto-commit makes each one visible at once.
        try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
                java.sql.Statement s = c.createStatement()) {
            for (String each : sql) {
                s.execute(each);
            }
        }
    }

    @Test
    void restfulDataSetFromALocalServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the URL is built, so
        // repeated runs do not clash.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Canned JSON for the paths the stub answers: the entity list, one entity's fields, its
        // row count and its rows, each with errorCode 0.
        Map<String, String> answers = Map.of(
                "/api.QData", "{\"errorCode\":0,\"result\":[{\"name\":\"orders\",\"alias\":\"Orders\"}]}",
                "/api.QData/orders", "{\"errorCode\":0,\"result\":{\"entities\":[{\"name\":\"orders\",\"alias\":\"Orders\",\"properties\":["
                        + "{\"name\":\"id\",\"alias\":\"id\",\"dataType\":\"NUMBER\"},{\"name\":\"region\",\"alias\":\"region\",\"dataType\":\"STRING\"}]}]}}",
                "/api.QData/orders/row_count", "{\"errorCode\":0,\"result\":2}",
                "/api.QData/orders/data", "{\"errorCode\":0,\"result\":{\"data\":[[1,\"east\"],[2,\"west\"]]}}");
        http.createContext("/", exchange -> {
            // Matching on getPath ignores any query string. An unknown path gets a 404 with an
            // empty body, which the JDK server sends chunked because the length passed is 0.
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
            // The numeric ids come back as the strings 1 and 2, so the preview cells are compared
            // as text.
            assertEquals("[[\"1\",\"east\"],[\"2\",\"west\"]]", browseAndPreview(source, "orders", null).toJSONString());
        } finally {
            // Stopped in finally with no delay, so a failed assertion does not leave the port
            // bound.
            http.stop(0);
        }
    }

    @Test
    void programDataSetsFromTheDemoProviders() throws Exception {
        // The URL of a program data set is the provider's class name, Base64-encoded like any URL;
        // taking it from the class literal keeps it in step with the class.
        String source = "{\"name\":\"prog007\",\"openAPIType\":\"PROGRAM_DATA_SET\",\"url\":\""
                + base64(com.dornemex.abi.data.domain.source.api.demo.ProgramDataSetDemo.class.getName()) + "\"}";
        // The check counts as passed when the response has no errorCode key.
        assertTrue(!call("/abi/subjectModeling.do", "openAPIInitialCheck", Map.of("source", source)).containsKey("errorCode"));
        assertEquals("[[\"ash\",\"100\"]]", browseAndPreview(source, "tradeRanking", null).toJSONString());
    }

    /** Writes the file into the data-modelling store, recorded as a file of the space, and gives its source. */
    static String fileSource(String fileName, String type, byte[] content) throws Exception {
        // One random id without dashes serves as the stored file's name, the resource row's fid
        // and the source's fileUrl.
        String url = UUID.randomUUID().toString().replace("-", "");
        // The abi.data.dir system property must be set before this runs, since Paths.get fails on
        // a null first part.
        java.nio.file.Path folder = java.nio.file.Paths.get(System.getProperty("abi.data.dir"), "datamodelingds");
        java.nio.file.Files.createDirectories(folder);
        java.nio.file.Files.write(folder.resolve(url), content);
        // The row records the display name, space and owner for the id; fid and ffilename both
        // hold the id.
        new JdbcDBExecutor(Repository.get()).execute("insert into t_abi_file_resource (fid, ffilename, fdisplayname, fspaceid, fuserid) "
                + "values (?,?,?,?,?)", new Object[] { url, url, fileName, space, USER });
        // Names are spliced into the JSON without escaping, so they must contain no quotes or
        // backslashes. Because UTF-8 appears only once, a caller can swap the charset with
        // String.replace.
        return "{\"name\":\"" + fileName + "\",\"fileType\":\"" + type + "\",\"fileUrl\":\"" + url
                + "\",\"fileName\":\"" + fileName + "\",\"characterSet\":\"UTF-8\",\"splitSign\":\",\"}";
    }

    /** The entity of the file's table as the data-modelling service reads it, with the given definitions (column to row, filters) if any. */
    static JSONArray previewFile(String source, String table, String key, String definitions) throws Exception {
        // This form goes to the data-modelling service, which lists tables with getTableInfos and
        // takes associateNames as a JSON array. It answers with an array of entities, and only the
        // first is used.
        assertTrue(call("getTableInfos", Map.of("source", source)).toJSONString().contains(table));
        JSONObject entity = call("getTableFields", Map.of("source", source, "associateNames", "[\"" + table + "\"]"))
                .getJSONArray("data").getJSONObject(0).getJSONObject("entity");
        if (definitions != null) {
            // The key decides what the definitions become, columnToRowProperties or filters; null
            // definitions preview the table as read.
            entity.put(key, JSONArray.parseArray(definitions));
        }
        return call("getPreviewData", Map.of("source", source, "entity", entity.toJSONString(), "topRows", "10"))
                .getJSONObject("data").getJSONObject("previewData").getJSONArray("data");
    }

    @Test
    void columnsAreTurnedIntoRows() throws Exception {
        String source = fileSource("t007q.csv", "CSV", "region,q1,q2\neast,1,2\nwest,3,4\n".getBytes("UTF-8"));
        // quarter receives each item's fieldName, and amount receives the value of the source
        // column listed in propertyValues, so the q1 and q2 columns become two rows per source
        // row.
        String columnToRow = "[{\"fieldNameProperty\":{\"name\":\"quarter\",\"alias\":\"quarter\",\"dataType\":\"STRING\"},"
                + "\"fieldValueProperties\":[{\"name\":\"amount\",\"alias\":\"amount\",\"dataType\":\"STRING\"}],"
                + "\"columnToRowPropertyItems\":[{\"fieldName\":\"Q1\",\"propertyValues\":[\"q1\"]},"
                + "{\"fieldName\":\"Q2\",\"propertyValues\":[\"q2\"]}]}]";
        // Traced: east,1,2 gives [east,Q1,1] and [east,Q2,2]. region stays the first column, rows
        // keep source order, and items keep their order within each row.
        assertEquals("[[\"east\",\"Q1\",\"1\"],[\"east\",\"Q2\",\"2\"],[\"west\",\"Q1\",\"3\"],[\"west\",\"Q2\",\"4\"]]",
                previewFile(source, "t007q", "columnToRowProperties", columnToRow).toJSONString());
    }

    @Test
    void aTextFilesEncodingIsFoundAndItsRowsRead() throws Exception {
        // Written in GBK, so the source's UTF-8 charset does not match the bytes until detection
        // replaces it.
        String source = fileSource("t007g.csv", "CSV", "编号,地区,客户\n1,华东,客户甲\n2,西北,客户乙\n".getBytes("GBK"));
        // filePath is the stored file's id taken from fileUrl, not a filesystem path.
        String encoding = call("/abi/subjectModeling.do", "guessFileEncoding", Map.of("filePath", JSONObject.parseObject(source)
                .getString("fileUrl"))).getString("data");
        // GB18030 is expected rather than GBK; it is a superset that decodes the same bytes.
        assertEquals("GB18030", encoding);
        // The detected charset replaces UTF-8 in the source JSON before the preview, so the
        // Chinese cells decode correctly.
        assertEquals("[[\"1\",\"华东\",\"客户甲\"],[\"2\",\"西北\",\"客户乙\"]]",
                previewFile(source.replace("UTF-8", encoding), "t007g", null, null).toJSONString());
        // Also when the Chinese text comes after the first 1024 bytes.
        StringBuilder text = new StringBuilder("id,region,customer\n");
        // The ASCII part takes 19 + 10×9 + 90×10 + 100×11 = 2109 bytes, so the first GBK byte
        // falls well past 1024.
        for (int i = 0; i < 200; i++) {
            text.append(i).append(",east,a\n");
        }
        for (int i = 200; i < 210; i++) {
            text.append(i).append(",华东,客户甲\n").append(i).append(",西北,客户乙\n");
        }
        String late = fileSource("t007l.csv", "CSV", text.toString().getBytes("GBK"));
        // Only detection is asserted for this file; it is never previewed.
        assertEquals("GB18030", call("/abi/subjectModeling.do", "guessFileEncoding", Map.of("filePath", JSONObject.parseObject(late)
                .getString("fileUrl"))).getString("data"));
    }

    @Test
    void excelAndXmlFilesArePreviewedAndCounted() throws Exception {
        // The same sheet as an Excel 97 and as an Excel 2007 workbook, and the same records in an XML file.
        Map<String, byte[]> files = new java.util.LinkedHashMap<String, byte[]>();
        // Both workbook formats get the same three rows. The id cells are numeric, yet the
        // expected rows hold 1 and 2 as text.
        for (org.apache.poi.ss.usermodel.Workbook book : new org.apache.poi.ss.usermodel.Workbook[] {
                new org.apache.poi.hssf.usermodel.HSSFWorkbook(), new org.apache.poi.xssf.usermodel.XSSFWorkbook() }) {
            org.apache.poi.ss.usermodel.Sheet sheet = book.createSheet("orders");
            sheet.createRow(0).createCell(0).setCellValue("id");
            sheet.getRow(0).createCell(1).setCellValue("region");
            sheet.createRow(1).createCell(0).setCellValue(1);
            sheet.getRow(1).createCell(1).setCellValue("east");
            sheet.createRow(2).createCell(0).setCellValue(2);
            sheet.getRow(2).createCell(1).setCellValue("west");
            java.io.ByteArrayOutputStream file = new java.io.ByteArrayOutputStream();
            book.write(file);
            // Written before closing. The file name is chosen from the workbook's class, so each
            // format keeps its own extension.
            book.close();
            files.put(book instanceof org.apache.poi.hssf.usermodel.HSSFWorkbook ? "t007.xls" : "t007.xlsx", file.toByteArray());
        }
        // A 2007 workbook's name in capitals.
        files.put("t007.XLSX", files.get("t007.xlsx"));
        // An XML file's records are the elements whose children hold only text.
        files.put("t007x.xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><orders><order><id>1</id><region>east</region></order>"
                + "<order><id>2</id><region>west</region></order></orders>").getBytes("UTF-8"));
        // Entries run in insertion order. t007.XLSX reuses the xlsx bytes, but fileSource gives it
        // a new id and row, so only the capitalized extension differs. Each assertion names the
        // file, so a failure shows which one broke.
        for (Map.Entry<String, byte[]> each : files.entrySet()) {
            boolean xml = each.getKey().endsWith(".xml");
            String source = fileSource(each.getKey(), xml ? "XML" : "EXCEL", each.getValue());
            // All three workbooks share the base name t007, so their table is t007/orders (file,
            // then sheet); the XML table is file, then root element, then record element.
            String table = xml ? "t007x/orders/order" : "t007/orders";
            String rows = "[[\"1\",\"east\"],[\"2\",\"west\"]]";
            assertEquals(rows, browseAndPreview(source, table, null).toJSONString(), each.getKey());
            // Two rows each, because the header row is not counted.
            assertEquals(2, count(source, table), each.getKey());
            // Only t007.xls ends in .xls; t007.xlsx and t007.XLSX do not.
            if (each.getKey().endsWith(".xls")) {
                // 013's data-modelling service reads it with its own handlers (its tests have the other two).
                assertEquals(rows, previewFile(source, table, null, null).toJSONString());
            }
        }
    }

    @Test
    void anXmlTableUnderAnElementNamedAsTheFileIsRead() throws Exception {
        String source = fileSource("t007r.xml", "XML", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><t007r><row><id>1</id><region>east</region></row>"
                + "<row><id>2</id><region>west</region></row></t007r>").getBytes("UTF-8"));
        // The root element shares the file's base name, so t007r appears twice: first as the file,
        // then as the element.
        assertEquals("[[\"1\",\"east\"],[\"2\",\"west\"]]", browseAndPreview(source, "t007r/t007r/row", null).toJSONString());
    }

    @Test
    void anXlsxTitleLineBelowAnEmptyRowIsTheSheetsRow() throws Exception {
        org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook();
        org.apache.poi.ss.usermodel.Sheet sheet = book.createSheet("orders");
        // A title cell sits at row index 0 and no row is created at index 1; the loop below puts
        // the header at index 2.
        sheet.createRow(0).createCell(0).setCellValue("orders");
        // Row 2 is empty, so the file holds no element for it; the title is row 3.
        String[][] rows = { { "id", "region" }, { "1", "east" }, { "2", "west" } };
        for (int r = 0; r < rows.length; r++) {
            // r + 2 puts the header at index 2, which is row 3 in the entity's one-based
            // titleLine. Values are set as text, so the ids stay 1 and 2.
            sheet.createRow(r + 2).createCell(0).setCellValue(rows[r][0]);
            sheet.getRow(r + 2).createCell(1).setCellValue(rows[r][1]);
        }
        java.io.ByteArrayOutputStream file = new java.io.ByteArrayOutputStream();
        book.write(file);
        book.close();
        String source = fileSource("t007t.xlsx", "EXCEL", file.toByteArray());
        // The entity is written by hand rather than read with getTableFields, so titleLine 3 is
        // used exactly as given.
        String entity = "{\"name\":\"orders\",\"alias\":\"orders\",\"associateName\":\"t007t/orders\",\"titleLine\":3,\"properties\":["
                + "{\"name\":\"id\",\"alias\":\"id\",\"associateName\":\"id\",\"dataType\":\"STRING\"},"
                + "{\"name\":\"region\",\"alias\":\"region\",\"associateName\":\"region\",\"dataType\":\"STRING\"}]}";
        assertEquals("[[\"1\",\"east\"],[\"2\",\"west\"]]", call("/abi/subjectModeling.do", "getPreviewData",
                Map.of("source", source, "entity", entity, "topRows", "10")).getJSONObject("data").getJSONObject("previewData")
                .getJSONArray("data").toJSONString());
    }

    @Test
    void anXlsSheetsErrorsTextFormulasAndMergedCellsAreRead() throws Exception {
        org.apache.poi.hssf.usermodel.HSSFWorkbook book = new org.apache.poi.hssf.usermodel.HSSFWorkbook();
        org.apache.poi.ss.usermodel.Sheet sheet = book.createSheet("orders");
        // Row 1 gets a division-by-zero error in state and a text-joining formula in label; row 2
        // leaves region out, to be filled by the merge.
        String[][] cells = { { "id", "region", "label", "state" }, { "1", "east", "\"a\"&\"b\"", "#" }, { "2", null, "c", "ok" } };
        for (int r = 0; r < cells.length; r++) {
            org.apache.poi.ss.usermodel.Row row = sheet.createRow(r);
            for (int c = 0; c < 4; c++) {
                String v = cells[r][c];
                // A null entry creates no cell at all, so the lower cell of the merged region is
                // truly absent.
                if (v == null) {
                    continue;
                }
                org.apache.poi.ss.usermodel.Cell cell = row.createCell(c);
                // Ids in column 0 become numbers only for data rows; the header's id stays text
                // because r is 0 there.
                if (r > 0 && c == 0) {
                    cell.setCellValue(Integer.parseInt(v));
                } else if (v.equals("#")) {
                    cell.setCellErrorValue(org.apache.poi.ss.usermodel.FormulaError.DIV0.getCode());
                } else if (v.startsWith("\"")) {
                    // "a"&"b" joins two string literals, so the cell's value is ab.
                    cell.setCellFormula(v);
                } else {
                    cell.setCellValue(v);
                }
            }
        }
        // The region of the second row is merged with the first's.
        sheet.addMergedRegion(new org.apache.poi.ss.util.CellRangeAddress(1, 2, 1, 1));
        // evaluateAll stores each formula's result in its cell, so the written file holds ab for
        // readers that take cached values.
        book.getCreationHelper().createFormulaEvaluator().evaluateAll();
        java.io.ByteArrayOutputStream file = new java.io.ByteArrayOutputStream();
        book.write(file);
        book.close();
        // In the filter below, value is a JSON array encoded as a string inside the JSON, hence
        // the doubled escaping.
        String source = fileSource("t007m.xls", "EXCEL", file.toByteArray());
        // An error value reads as an empty cell, a text formula as its text.
        assertEquals("[[\"1\",\"east\",\"ab\",\"\"],[\"2\",\"east\",\"c\",\"ok\"]]", browseAndPreview(source, "t007m/orders", null).toJSONString());
        // A filter on the merged column counts both rows.
        assertEquals(2, count(source, "t007m/orders", "[{\"property\":\"region\",\"compare\":\"IN\",\"value\":\"[\\\"east\\\"]\",\"logic\":\"AND\"}]"));
    }

    @Test
    void aTextHeaderWithSpacesKeysItsColumn() throws Exception {
        // The header holds region with a space on each side. The filter names plain region and
        // matches the one east row, so the key is taken trimmed.
        String source = fileSource("t007s.csv", "CSV", "id, region \n1,east\n2,west\n".getBytes("UTF-8"));
        assertEquals("[[\"1\",\"east\"],[\"2\",\"west\"]]", browseAndPreview(source, "t007s", null).toJSONString());
        assertEquals(1, count(source, "t007s", "[{\"property\":\"region\",\"compare\":\"IN\",\"value\":\"[\\\"east\\\"]\",\"logic\":\"AND\"}]"));
    }

    static int count(String source, String table) throws Exception {
        return count(source, table, null);
    }

    /** The row count of the file's table, as the subject-modelling service gives it. */
    static int count(String source, String table, String filters) throws Exception {
        String path = "/abi/subjectModeling.do";
        // Reads the fields through the subject-modelling form, so the filters attach to a real
        // entity.
        JSONObject entity = call(path, "getTableFields", Map.of("source", source, "associateName", table)).getJSONObject("data")
                .getJSONObject("entity");
        if (filters != null) {
            entity.put("filters", JSONArray.parseArray(filters));
        }
        JSONObject count = call(path, "getDataCount", Map.of("source", source, "entity", entity.toJSONString()));
        // The whole response is the failure message; without this check, a missing data key would
        // read as 0 through getIntValue.
        assertTrue(count.containsKey("data"), count.toJSONString());
        return count.getIntValue("data");
    }

    @Test
    void storedProceduresAreListed() throws Exception {
        // Dropped first so a rerun can create it again; drop routine covers a procedure or
        // function of that name.
        pg("drop routine if exists t007_proc", "create procedure t007_proc(p_region varchar) language sql as 'select 1'");
        String source = "{\"name\":\"pg007\",\"dbType\":\"POSTGRESQL\",\"dbAddress\":\"localhost\",\"dbPort\":\"5432\","
                + "\"dbName\":\"test\",\"userName\":\"postgres\",\"password\":\"\",\"schema\":\"public\"}";
        JSONObject procedures = call("/abi/subjectModeling.do", "getStoredProcedures", Map.of("source", source));
        // Both checks are substring matches on the whole response, which also serves as the
        // failure message.
        assertTrue(procedures.toJSONString().contains("t007_proc"), procedures.toJSONString());
        JSONObject parameters = call("/abi/subjectModeling.do", "getStoredProcedureParameters",
                Map.of("source", source, "storedProcedureName", "t007_proc"));
        assertTrue(parameters.toJSONString().contains("p_region"), parameters.toJSONString());
    }

    @Test
    void databasesAreConnectedAndListed() throws Exception {
        String pg = "{\"name\":\"pg007\",\"dbType\":\"POSTGRESQL\",\"dbAddress\":\"localhost\",\"dbPort\":\"5432\","
                + "\"dbName\":\"test\",\"userName\":\"postgres\",\"password\":\"\",\"schema\":\"public\"}";
        String maria = "{\"name\":\"my007\",\"dbType\":\"MYSQL\",\"dbAddress\":\"localhost\",\"dbPort\":\"3306\",\"dbName\":\"test\","
                + "\"userName\":\"root\",\"password\":\"\"}";
        String path = "/abi/subjectModeling.do";
        // PostgreSQL lists its schemas, MariaDB its databases.
        String[][] expected = { { pg, "public" }, { maria, "test" } };
        for (String[] each : expected) {
            // checkConnection answers a boolean under data, and the list must contain the schema
            // or database paired with each source.
            assertTrue(call(path, "checkConnection", Map.of("source", each[0])).getBooleanValue("data"));
            assertTrue(call(path, "getDatabaseNameList", Map.of("source", each[0])).getJSONArray("data").contains(each[1]));
        }
        // The same MySQL source with an unknown user must fail with an errorCode and no data, not
        // with data set to false.
        JSONObject refused = call(path, "checkConnection", Map.of("source", maria.replace("\"root\"", "\"nobody\"")));
        assertTrue(refused.containsKey("errorCode") && !refused.containsKey("data"), refused.toJSONString());
    }

    @Test
    void formulasAreCheckedAgainstTheFields() throws Exception {
        String path = "/abi/subjectModeling.do";
        String fields = "\"properties\":[{\"name\":\"amount\",\"alias\":\"amount\",\"dataType\":\"NUMBER\"}]";
        // The formula multiplies the NUMBER field amount, so the check reports ok and infers
        // NUMBER.
        JSONObject twice = call(path, "checkFormula", Map.of("checking", "{\"name\":\"twice\",\"formula\":\"[amount]*2\"," + fields + "}"))
                .getJSONObject("data");
        assertTrue(twice.getBooleanValue("ok"));
        assertEquals("NUMBER", twice.getString("dataType"));
        JSONObject unfinished = call(path, "checkFormula", Map.of("checking", "{\"name\":\"bad\",\"formula\":\"[amount]*\"," + fields + "}"))
                .getJSONObject("data");
        assertTrue(!unfinished.getBooleanValue("ok"));
        // [amount]* is nine characters long, so 9 is the index just past the trailing *, at the
        // end of the text.
        assertEquals(9, unfinished.getIntValue("errorPosition"));
        // Two fields that reference each other are both invalid; the others stand.
        JSONObject all = call(path, "checkAllFormula", Map.of("checking", "{\"properties\":[{\"name\":\"amount\",\"alias\":\"amount\","
                + "\"dataType\":\"NUMBER\"},{\"name\":\"a\",\"alias\":\"a\",\"formula\":\"[b]+1\"},{\"name\":\"b\",\"alias\":\"b\","
                + "\"formula\":\"[a]+1\"},{\"name\":\"half\",\"alias\":\"half\",\"formula\":\"[amount]/2\"}]}")).getJSONObject("data").getJSONObject("map");
        // a needs b and b needs a, a cycle, so both are invalid, while half depends only on amount
        // and stays valid.
        assertTrue(!all.getJSONObject("a").getBooleanValue("valid") && !all.getJSONObject("b").getBooleanValue("valid"));
        assertTrue(all.getJSONObject("half").getBooleanValue("valid"));
    }

    @Test
    void aGroupViewTakesTheLiveEntitysItemsOnExtraction() {
        // After process, dm's group holds the second entity's items a and b, no longer its own c.
        Entity dm = entityWithGroup("a", "c");
        new FixEntitySubViewRuntimeProcess().process(dm, entityWithGroup("a", "b"));
        List<String> items = new ArrayList<String>();
        // The only view item is the group, hence the cast of index 0.
        for (DMGroupItemView item : ((DMGroupView) dm.getViewItems().get(0)).getItems()) {
            items.add(item.getName());
        }
        // Sorted by natural order because only the set of names is asserted, not their order.
        items.sort(null);
        assertEquals("[a, b]", items.toString());
    }

    /** An entity with the fields a, b and c, and one group view holding the given fields. */
    static Entity entityWithGroup(String... fields) {
        // Every entity gets all three properties; only the group's members vary, so two such
        // entities differ in the group alone.
        Entity entity = new Entity();
        List<Property> properties = new ArrayList<Property>();
        for (String name : new String[] {"a", "b", "c"}) {
            Property property = new Property();
            property.setName(name);
            properties.add(property);
        }
        entity.setProperties(properties);
        DMGroupView group = new DMGroupView();
        group.setName("g");
        for (String field : fields) {
            group.addItem(new DMGroupItemView(field));
        }
        List<AbstractDMViewItem> viewItems = new ArrayList<AbstractDMViewItem>();
        viewItems.add(group);
        entity.setViewItems(viewItems);
        return entity;
    }

    @Test
    void aUserSqlIsPreviewedAndCounted() throws Exception {
        // Recreated on each run, so the table holds exactly these four rows.
        pg("drop table if exists t007_s", "create table t007_s (id int, region varchar(20))",
                "insert into t007_s values (1,'east'),(2,'west'),(3,'north'),(4,'east')");
        String path = "/abi/subjectModeling.do";
        // The user SQL named mine is then addressed like a table through associateName.
        String source = "{\"name\":\"pg007\",\"dbType\":\"POSTGRESQL\",\"dbAddress\":\"localhost\",\"dbPort\":\"5432\",\"dbName\":\"test\","
                + "\"userName\":\"postgres\",\"password\":\"\",\"schema\":\"public\",\"userSqls\":[{\"name\":\"mine\","
                + "\"content\":\"select id, region from t007_s where id > 2\"}]}";
        JSONObject entity = call(path, "getTableFields", Map.of("source", source, "associateName", "mine")).getJSONObject("data")
                .getJSONObject("entity");
        // Only ids 3 and 4 pass id > 2, so the preview has two rows and the count is 2.
        assertEquals("[[\"3\",\"north\"],[\"4\",\"east\"]]", call(path, "getPreviewData", Map.of("source", source, "entity",
                entity.toJSONString(), "topRows", "10")).getJSONObject("data").getJSONObject("previewData").getJSONArray("data").toJSONString());
        assertEquals(2, call(path, "getDataCount", Map.of("source", source, "entity", entity.toJSONString())).getIntValue("data"));
        // A system variable the user has no value for becomes NULL.
        assertEquals("select * from t where org = NULL", call(path, "previewRuntimeUserSQL",
                Map.of("sql", "select * from t where org = @ORG_ID")).getString("data"));
    }

    @Test
    void uniqueFieldCheck() throws Exception {
        // Sends only the method and the shared space and subject, and expects data to be true.
        assertTrue(call("/abi/subjectModeling.do", "isDataFieldUnique", Map.of()).getBooleanValue("data"));
    }

    @Test
    void cronPreview() throws Exception {
        // A six-field cron with seconds first: second 0, minute 30, hour 8, every day, so each
        // listed time ends in 08:30:00.
        JSONArray times = call("/abi/subjectModeling.do", "cronExpression", Map.of("cron", "0 30 8 * * ?")).getJSONArray("data");
        // At least two times are required, with the list itself as the failure message.
        assertTrue(times.size() > 1, String.valueOf(times));
        assertTrue(times.getString(0).endsWith(" 08:30:00"), times.getString(0));
    }

    @Test
    void filtersBecomeSqlConditionsOnADatabaseAndRowFiltersOnAFile() throws Exception {
        // Traced: id > 1 drops (1,north) and IN drops (2,west), leaving (3,north) and (4,east).
        pg("drop table if exists t007_f", "create table t007_f (id int, region varchar(20))",
                "insert into t007_f values (1,'north'),(2,'west'),(3,'north'),(4,'east')");
        // IN becomes a chain of OR'ed equalities in brackets of its own, joined by AND with the item before it.
        String filters = "[{\"property\":\"id\",\"compare\":\"GREATER\",\"value\":\"1\",\"logic\":\"AND\"},"
                + "{\"property\":\"region\",\"compare\":\"IN\",\"value\":\"[\\\"east\\\",\\\"north\\\"]\",\"logic\":\"AND\"}]";
        String source = "{\"name\":\"pg007\",\"dbType\":\"POSTGRESQL\",\"dbAddress\":\"localhost\",\"dbPort\":\"5432\","
                + "\"dbName\":\"test\",\"userName\":\"postgres\",\"password\":\"\",\"schema\":\"public\"}";
        // The entity is written by hand with both fields, so the filters apply without a
        // getTableFields call.
        String entity = "{\"name\":\"f\",\"alias\":\"f\",\"associateName\":\"t007_f\",\"properties\":["
                + "{\"name\":\"id\",\"alias\":\"id\",\"associateName\":\"id\",\"dataType\":\"NUMBER\"},"
                + "{\"name\":\"region\",\"alias\":\"region\",\"associateName\":\"region\",\"dataType\":\"STRING\"}],\"filters\":" + filters + "}";
        JSONObject preview = call("/abi/subjectModeling.do", "getPreviewData", Map.of("source", source, "entity", entity, "topRows", "10"))
                .getJSONObject("data").getJSONObject("previewData");
        assertEquals("[[\"3\",\"north\"],[\"4\",\"east\"]]", preview.getJSONArray("data").toJSONString());
        // sqlContent holds the generated SQL and also serves as the failure message.
        assertTrue(preview.getString("sqlContent").contains(" OR "), preview.getString("sqlContent"));
        String file = fileSource("t007f.csv", "CSV", "id,region\n1,north\n2,west\n3,north\n4,east\n".getBytes("UTF-8"));
        // The same filters on a CSV with the same rows must give the same two rows through the
        // file path of the service.
        assertEquals("[[\"3\",\"north\"],[\"4\",\"east\"]]", previewFile(file, "t007f", "filters", filters).toJSONString());
    }

    @Test
    void aTextPreviewGivesTheRowsAsked() throws Exception {
        String source = fileSource("t007r.csv", "CSV", "id\n1\n2\n3\n".getBytes("UTF-8"));
        JSONObject entity = call("getTableFields", Map.of("source", source, "associateNames", "[\"t007r\"]"))
                .getJSONArray("data").getJSONObject(0).getJSONObject("entity");
        // topRows 2 of three data rows gives only the first two.
        assertEquals("[[\"1\"],[\"2\"]]", call("/abi/subjectModeling.do", "getPreviewData", Map.of("source", source, "entity",
                entity.toJSONString(), "topRows", "2")).getJSONObject("data").getJSONObject("previewData").getJSONArray("data").toJSONString());
    }

    /** A saved theme's entity: its fields from the table of the same names (related to the union's fields of the same names). */
    static String themeEntity(String name, String table, String... fields) {
        // source is fixed as pg, so the theme's source must be named pg unless a caller rewrites
        // it. An empty table leaves the exact substring that the union builders replace with a
        // children array.
        StringBuilder entity = new StringBuilder("{\"name\":\"" + name + "\",\"alias\":\"" + name + "\",\"associateName\":\""
                + table + "\",\"source\":\"pg\",\"properties\":[");
        for (int i = 0; i < fields.length; i++) {
            // Each field uses its name as alias, column and related base property; id is typed
            // NUMBER and every other field STRING.
            entity.append(i == 0 ? "" : ",").append("{\"name\":\"").append(fields[i]).append("\",\"alias\":\"").append(fields[i])
                    .append("\",\"associateName\":\"").append(fields[i]).append("\",\"relatedBaseProperty\":\"").append(fields[i])
                    .append("\",\"dataType\":\"").append("id".equals(fields[i]) ? "NUMBER" : "STRING").append("\"}");
        }
        return entity.append("]}").toString();
    }

    /** Saves a theme of the source and entities, extracted once by the schedule engine a day after, and gives its id. */
    static String saveTheme(String source, String entities) throws Exception {
        // With an empty relations string, the relations array stays empty.
        return saveTheme(source, entities, "");
    }

    static String saveTheme(String source, String entities, String relations) throws Exception {
        // A new theme group, then a theme inside it, each with a random name; the theme's id is
        // what saveModel gets as subjectId.
        String group = call("/abi/theme.do", "saveOrUpdateThemeGroup", Map.of("model",
                "{\"themeGroupName\":\"g" + UUID.randomUUID() + "\",\"spaceId\":\"" + space + "\"}")).getString("data");
        String theme = call("/abi/theme.do", "saveOrUpdateTheme", Map.of("model",
                "{\"themeName\":\"t" + UUID.randomUUID() + "\",\"themeType\":\"0\",\"themeGroupID\":\"" + group + "\"}")).getString("data");
        // subjectId here overrides the shared subject through putIfAbsent in call. The ONCE
        // schedule starts 86400000 ms (one day) from now, so the engine does not extract on its
        // own during the test.
        call("/abi/subjectModeling.do", "saveModel", Map.of("subjectId", theme, "model", "{\"sources\":[" + source + "],\"entities\":["
                + entities + "],\"relations\":[" + relations + "],\"schedule\":{\"period\":\"ONCE\",\"startTime\":" + (System.currentTimeMillis() + 86400000L) + ",\"interval\":1}}"));
        return theme;
    }

    /** Makes the theme's extraction due and runs it, and gives the theme's data files by entity, once they are as many as expected. */
    static Map<String, String> extracted(String theme, int count) throws Exception {
        // Runs the theme's extraction job now instead of waiting for its schedule.
        TestServer.runJob("extractThemeData", theme);
        Map<String, String> files = new HashMap<String, String>();
        // Polls every 200 ms, at most 50 times (about 10 s), until count files are listed. With
        // count 0 the loop never runs, and the empty map returns at once.
        for (int i = 0; i < 50 && files.size() < count; i++) {
            Thread.sleep(200);
            // Rows are keyed by entity name, so each poll overwrites earlier entries. If fewer
            // files appear than asked, they are returned as found for the caller to assert.
            new JdbcDBExecutor(Repository.get()).query("select fentityname, fdatapath from t_abi_theme_data_file where fthemeid = ?",
                    new Object[] { theme }, (ResultHandler<Void>) rs -> {
                        while (rs.next()) {
                            files.put(rs.getString(1), rs.getString(2));
                        }
                        return null;
                    });
        }
        return files;
    }

    @Test
    void aThemeIsFixedUpExtractedWithItsUnionAndReadThroughItsBox() throws Exception {
        // Dropped and recreated, so t007_a holds east and west, t007_b holds only north, and
        // t007_missing is never created.
        pg("create schema if not exists t007", "drop table if exists t007.t007_a, t007.t007_b",
                "create table t007.t007_a (id int, region varchar(20))", "create table t007.t007_b (id int, region varchar(20))",
                "insert into t007.t007_a values (1,'east'),(2,'west')", "insert into t007.t007_b values (3,'north')");
        // A union of two tables, a table with a field that it no longer has, and a table that is gone.
        String union = themeEntity("u", "", "id", "region").replace("\"associateName\":\"\",\"source\":\"pg\",", "\"children\":["
                + themeEntity("a", "t007_a", "id", "region") + "," + themeEntity("b", "t007_b", "id", "region") + "],");
        // u is built by swapping the empty table and pg source in its JSON for a children array of
        // a and b. Then come c, over t007_a with an extra field named gone, and m, over a table
        // never created.
        String theme = saveTheme("{\"name\":\"pg\",\"dbType\":\"POSTGRESQL\",\"dbAddress\":\"127.0.0.1\",\"dbPort\":\"5432\",\"dbName\":\"test\","
                + "\"userName\":\"postgres\",\"password\":\"\",\"schema\":\"t007\"}", union + "," + themeEntity("c", "t007_a", "id", "region", "gone")
                + "," + themeEntity("m", "t007_missing", "id"));
        String path = "/abi/subjectModeling.do";
        // Fixed up for modelling: the lost field and the lost table are marked.
        JSONArray entities = call(path, "loadModel", Map.of("subjectId", theme)).getJSONObject("data").getJSONObject("boxModel")
                .getJSONArray("entities");
        // Index 1 is c, and its property 2 is gone, a field t007_a lacks; index 2 is m.
        assertTrue(entities.getJSONObject(1).getJSONArray("properties").getJSONObject(2).getBooleanValue("isNotExisted"));
        assertEquals("TABLENOTEXIST", entities.getJSONObject(2).getJSONObject("errorInfo").getString("errorState"));
        // Fixed up for extraction: the lost table is left out; the union goes into one columnar file.
        Map<String, String> files = extracted(theme, 2);
        // Two files, for u and c only; m gets none.
        assertEquals(java.util.Set.of("u", "c"), files.keySet());
        // Reads u's file directly, with the iterator initialized for the region field alone.
        com.dornemex.abi.datasource.spec.IDataIterator rows = new com.dornemex.abi.datasource.spec.qs.QSDataSourceVisitor(
                com.dornemex.abi.filesystem.manager.FileFactory.newFileVisitor(
                        com.dornemex.abi.filesystem.manager.model.PersistentFileType.DATAMODELING_QS, files.get("u"))).iterator();
        rows.init(java.util.Set.of(new com.dornemex.abi.datasource.meta.DSFieldKey("region")), null, null);
        java.util.List<Object> regions = new java.util.ArrayList<Object>();
        while (rows.hasNextRow()) {
            regions.add(rows.nextRow().get("region"));
        }
        // Rows come in child order: a's east and west, then b's north.
        assertEquals(java.util.List.of("east", "west", "north"), regions);
        // An analysis of the theme's extract meets its tables through the box, the lost field left out.
        JSONArray tables = call("/abi/core.do", "getMeta", Map.of("tag", "extractThemeData_subject_" + theme)).getJSONObject("data")
                .getJSONArray("tables");
        assertEquals("[\"u\",\"c\"]", JSONArray.toJSONString(tables.stream().map(t -> ((JSONObject) t).getString("name")).toArray()));
        // Tables come in the order u, c, so index 1 is c, with only id and region.
        assertEquals(2, tables.getJSONObject(1).getJSONArray("fields").size());
        // The plain table's data file is read the same way.
        assertEquals("[[\"east\"],[\"west\"]]", sumOfIdByRegion(theme, tables.getJSONObject(1)).getString("leftHead"));
        // The union's rows, named by the entity, are analysed, filtered and offered as a filter's choices.
        String tag = "extractThemeData_subject_" + theme;
        // A table with region as rows and SUM of id as the measure, over u's meta alone; fields
        // are named table.field.
        String m = "{\"meta\":{\"tables\":[" + tables.getJSONObject(0).toJSONString() + "]},\"model\":{\"chartType\":\"Table\",\"row\":"
                + "{\"fields\":[{\"name\":\"u.region\",\"role\":\"dimension\"}]},\"markFieldSet\":{\"fields\":[{\"name\":\"u.id\",\"role\":\"measure\",\"aggregation\":\"SUM\"}]}}}";
        JSONObject view = call("/abi/core.do", "execute", Map.of("tag", tag, "executingModelWrapper", m)).getJSONObject("data").getJSONObject("tableView");
        // The heads come sorted: east, north, west.
        assertEquals("[[\"east\"],[\"north\"],[\"west\"]]", view.getString("leftHead"));
        // Row 1 is north, whose only id is 3.
        assertEquals("3.00", view.getJSONArray("cells").getJSONArray(1).getJSONObject(0).getString("text"));
        // The filter is spliced in by inserting filterFieldSet just before markFieldSet in the
        // model text.
        String filtered = m.replace("\"markFieldSet\"", "\"filterFieldSet\":{\"fields\":[{\"name\":\"u.region\",\"role\":\"dimension\"}],"
                + "\"filters\":[{\"name\":\"discrete\",\"selected\":[\"east\",\"north\"]}]},\"markFieldSet\"");
        assertEquals("[[\"east\"],[\"north\"]]", call("/abi/core.do", "execute", Map.of("tag", tag, "executingModelWrapper", filtered))
                .getJSONObject("data").getJSONObject("tableView").getString("leftHead"));
        // The choices are u's three distinct regions.
        assertEquals(3, call("/abi/core.do", "getFilterPreparedValue", Map.of("tag", tag, "executingModelWrapper", m, "field",
                "{\"name\":\"u.region\",\"role\":\"dimension\"}")).getJSONObject("data").getJSONArray("values").size());
    }

    @Test
    void aUnionOfLiveTablesOfTwoSourcesIsAnalysedOverTheirRows() throws Exception {
        // The same table name exists in public and in t007, with ids 1 and 2 in public and 3 in
        // t007.
        pg("create schema if not exists t007", "drop table if exists public.t007_live_union, t007.t007_live_union",
                "create table public.t007_live_union (id int, region varchar(20))", "create table t007.t007_live_union (id int, region varchar(20))",
                "insert into public.t007_live_union values (1,'east'),(2,'west')", "insert into t007.t007_live_union values (3,'east')");
        String source = "{\"name\":\"pg\",\"dbType\":\"POSTGRESQL\",\"dbAddress\":\"127.0.0.1\",\"dbPort\":\"5432\",\"dbName\":\"test\","
                + "\"userName\":\"postgres\",\"password\":\"\",\"schema\":\"public\"}";
        // a reads through source pg and b through pg2, both marked directModel.
        String a = themeEntity("a", "t007_live_union", "id", "region").replace("\"source\":\"pg\",", "\"source\":\"pg\",\"directModel\":true,");
        String b = themeEntity("b", "t007_live_union", "id", "region").replace("\"source\":\"pg\",", "\"source\":\"pg2\",\"directModel\":true,");
        // pg2 is pg with its name and schema replaced, so b reads t007's table of the same name.
        String theme = saveTheme(source + "," + source.replace("\"pg\"", "\"pg2\"").replace("public", "t007"), themeEntity("u", "", "id",
                "region").replace("\"associateName\":\"\",\"source\":\"pg\",", "\"children\":[" + a + "," + b + "],"));
        // Nothing is extracted of live tables: a row added after the extraction is read as well.
        extracted(theme, 0);
        // Inserted after extracted returns; with count 0, it returns as soon as runJob does,
        // without polling.
        pg("insert into t007.t007_live_union values (4,'west')");
        JSONObject table = call("/abi/core.do", "getMeta", Map.of("tag", "extractThemeData_subject_" + theme)).getJSONObject("data")
                .getJSONArray("tables").getJSONObject(0);
        JSONObject view = sumOfIdByRegion(theme, table);
        // Sums: east 1 + 3 = 4 and west 2 + 4 = 6, the 6 including the row inserted after
        // extraction.
        assertEquals("[[\"east\"],[\"west\"]]", view.getString("leftHead"));
        assertEquals("4.00", view.getJSONArray("cells").getJSONArray(0).getJSONObject(0).getString("text"));
        assertEquals("6.00", view.getJSONArray("cells").getJSONArray(1).getJSONObject(0).getString("text"));
    }

    /** The analysis of a table of the theme's extract: the sum of its id by region. */
    static JSONObject sumOfIdByRegion(String theme, JSONObject table) throws Exception {
        String t = table.getString("name");
        // Only the given table is in meta; its region is the row dimension, and its id is summed.
        String m = "{\"meta\":{\"tables\":[" + table.toJSONString() + "]},\"model\":{\"chartType\":\"Table\",\"row\":{\"fields\":[{\"name\":\""
                + t + ".region\",\"role\":\"dimension\"}]},\"markFieldSet\":{\"fields\":[{\"name\":\"" + t + ".id\",\"role\":\"measure\",\"aggregation\":\"SUM\"}]}}}";
        return call("/abi/core.do", "execute", Map.of("tag", "extractThemeData_subject_" + theme, "executingModelWrapper", m))
                .getJSONObject("data").getJSONObject("tableView");
    }

    @Test
    void theFirstAnalysisOfTwoJoinedEntitiesWaitsForTheJoin() throws Exception {
        pg("create schema if not exists t007", "drop table if exists t007.t007_join_orders, t007.t007_join_stores",
                "create table t007.t007_join_orders (id int, store varchar(10), amount numeric(10,2))",
                "create table t007.t007_join_stores (store varchar(10), city varchar(20))",
                "insert into t007.t007_join_orders values (1,'S1',10.50),(2,'S2',20),(3,'S1',4.25),(4,'S3',7),(5,'S9',1)",
                "insert into t007.t007_join_stores values ('S1','Oslo'),('S2','Bergen'),('S3','Oslo')");
        String source = "{\"name\":\"pg\",\"dbType\":\"POSTGRESQL\",\"dbAddress\":\"127.0.0.1\",\"dbPort\":\"5432\",\"dbName\":\"test\","
                + "\"userName\":\"postgres\",\"password\":\"\",\"schema\":\"t007\"}";
        // amount is switched from STRING to NUMBER by text replacement so it can be summed.
        String entities = themeEntity("orders", "t007_join_orders", "id", "store", "amount").replace("\"amount\",\"dataType\":\"STRING\"",
                "\"amount\",\"dataType\":\"NUMBER\"") + "," + themeEntity("stores", "t007_join_stores", "store", "city");
        // The model text lacks its opening brace and meta; each pass of the loop prepends them
        // with the fetched meta.
        String m = "\"model\":{\"chartType\":\"Table\",\"row\":{\"fields\":[{\"name\":\"stores.city\",\"role\":\"dimension\"}]},"
                + "\"markFieldSet\":{\"fields\":[{\"name\":\"orders.amount\",\"role\":\"measure\",\"aggregation\":\"SUM\"}]}}}";
        // The inner join leaves out the order of a missing store; the left join (the orders' side kept) shows it under no city.
        for (String[] join : new String[][] { { "0", "[\"Bergen\",\"Oslo\"] [\"20.00\",\"21.75\"]" },
                { "1", "[\"Bergen\",\"Oslo\",\"\"] [\"20.00\",\"21.75\",\"1.00\"]" } }) {
            // keepFifthWheel 0 and 1 select the two joins. Oslo sums S1's 10.50 and 4.25 and S3's
            // 7 to 21.75, and Bergen is S2's 20; S9 has no store and gives the 1.00 row.
            String theme = saveTheme(source, entities, "{\"fromEntity\":\"orders\",\"fromProperty\":\"store\",\"toEntity\":\"stores\","
                    + "\"toProperty\":\"store\",\"related\":\"FromNTo1\",\"keepFifthWheel\":" + join[0] + "}");
            // One data file per entity, orders and stores.
            assertEquals(2, extracted(theme, 2).size());
            String tag = "extractThemeData_subject_" + theme;
            String meta = call("/abi/core.do", "getMeta", Map.of("tag", tag)).getString("data");
            // The first analysis of the fresh extract waits for the join and answers its sums.
            JSONObject r = call("/abi/core.do", "execute", Map.of("tag", tag, "executingModelWrapper", "{\"meta\":" + meta + "," + m));
            // The data key must be present on this first call, with the response as the failure
            // message.
            assertTrue(r.containsKey("data"), r.toJSONString());
            JSONObject view = r.getJSONObject("data").getJSONObject("tableView");
            // Compares one string: the first cell of each left-head row, then a space, then the
            // text of each row's first cell.
            assertEquals(join[1], JSONArray.toJSONString(view.getJSONArray("leftHead").stream().map(h -> ((JSONArray) h).get(0)).toArray())
                    + " " + JSONArray.toJSONString(view.getJSONArray("cells").stream().map(c -> ((JSONArray) c).getJSONObject(0).get("text")).toArray()));
        }
    }

    @Test
    void aFileThemesTableIsConvertedOnSaveThenExtractedFromThatFileAndAnalysed() throws Exception {
        String source = fileSource("t007e.csv", "CSV", "id,region\n1,east\n2,west\n3,east\n".getBytes("UTF-8"));
        // The read entity is renamed e, and its source is set to t007e.csv, the name fileSource
        // gave the source.
        JSONObject entity = call("getTableFields", Map.of("source", source, "associateNames", "[\"t007e\"]"))
                .getJSONArray("data").getJSONObject(0).getJSONObject("entity").fluentPut("name", "e").fluentPut("source", "t007e.csv");
        String theme = saveTheme(source, entity.toJSONString());
        // The save converts the file's table into a data file of its own, which the extraction then reads.
        boolean converted = false;
        // Polls every 200 ms, up to 50 times, for a t_abi_entity_qs_file row whose fsourceid is
        // the theme.
        for (int i = 0; i < 50 && !converted; i++) {
            Thread.sleep(200);
            converted = TestServer.query("select 1 from t_abi_entity_qs_file where fsourceid = ?", theme) != null;
        }
        assertTrue(converted);
        // One file, for the single entity.
        assertEquals(1, extracted(theme, 1).size());
        JSONObject table = call("/abi/core.do", "getMeta", Map.of("tag", "extractThemeData_subject_" + theme)).getJSONObject("data")
                .getJSONArray("tables").getJSONObject(0);
        JSONObject view = sumOfIdByRegion(theme, table);
        assertEquals("[[\"east\"],[\"west\"]]", view.getString("leftHead"));
        // east sums ids 1 and 3 to 4.00.
        assertEquals("4.00", view.getJSONArray("cells").getJSONArray(0).getJSONObject(0).getString("text"));
    }
}
