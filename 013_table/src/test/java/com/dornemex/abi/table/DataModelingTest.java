/*
 * Integration tests that drive the data-modelling, analysis-table, permission, subject-resource
 * and core endpoints through TestServer, against live PostgreSQL and MariaDB databases and against
 * files written straight into the store. The @BeforeAll step starts the server and creates one
 * collaboration space, one subject and two saved connections. These are kept in static fields that
 * the call and analysis helpers use as defaults, so all tests share them. The usual path runs as
 * follows: makeTable rebuilds t013_orders over plain JDBC, saveModel registers it as a source
 * table of the subject, and the save starts an extraction into DuckDB. The materialized or regions
 * helpers then poll until the expected row count appears, and only after that do tests query,
 * analyse, copy or export. Several tests recreate or add rows to the same PostgreSQL tables, so
 * each one that needs known rows rebuilds them first.
 */
package com.dornemex.abi.table;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.server.JdbcDBExecutor;
import com.dornemex.abi.server.Repository;
import com.dornemex.abi.server.TestServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The data-modelling service (/abi/dataModeling.do) on tables that the test makes in PostgreSQL
 * and MariaDB.
 */
class DataModelingTest {

    /**
     * Caller id passed with every request; only the outside-user test sends a different id to
     * check that this user's space is closed to others.
     */
    static final String USER = "1001";
    static final String MODELING = "/abi/dataModeling.do";
    /**
     * A bare list of JSON members rather than a whole object, so connection() can splice it both
     * into the datasource save body and into the source object it returns, and both places
     * describe the database with the same fields.
     */
    static final String PG_DB = "\"dbType\":\"POSTGRESQL\",\"dbAddress\":\"localhost\",\"dbPort\":\"5432\","
            + "\"dbName\":\"test\",\"userName\":\"postgres\",\"password\":\"\",\"schema\":\"public\"";
    /**
     * Same shape as PG_DB for MariaDB, declared as dbType MYSQL and carrying no schema member.
     */
    static final String MARIA_DB = "\"dbType\":\"MYSQL\",\"dbAddress\":\"localhost\",\"dbPort\":\"3306\","
            + "\"dbName\":\"test\",\"userName\":\"root\",\"password\":\"\"";
    static String PG;
    static String MARIA;

    /**
     * Ids of the shared space and subject; call() and analysis() fill spaceId and subjectId from
     * these unless a test passes its own.
     */
    static String space;
    static String subject;

    @BeforeAll
    static void start() throws Exception {
        // The server must be up before any callJson below, since each step here is an HTTP call to
        // it.
        TestServer.start();
        // The random UUID keeps the space name unique on every run, and the new space's id is read
        // from data.id of the response.
        space = TestServer.callJson(USER, "/abi/collaborationSpace.do", Map.of("method", "saveCollaborationSpace",
                "spaceModel", "{\"name\":\"space " + UUID.randomUUID() + "\"}")).getJSONObject("data").getString("id");
        // Must follow the space assignment, because newSubject embeds the space id in the subject
        // model.
        subject = newSubject();
        // Each connection name is cleared and saved again, so PG and MARIA always carry the
        // datasource ids of this run.
        PG = connection("pg013", PG_DB);
        MARIA = connection("my013", MARIA_DB);
    }

    /**
     * Creates a subject with a random name in the shared space and returns the id found in the
     * response's data string; the SQL test uses a fresh one so its tables live apart from the
     * shared subject's.
     */
    static String newSubject() throws Exception {
        return TestServer.callJson(USER, "/abi/subject.do", Map.of("method", "saveOrUpdateSubject", "model",
                "{\"name\":\"s" + UUID.randomUUID() + "\",\"spaceId\":\"" + space + "\"}")).getString("data");
    }

    /** The data connection, saved as the connection manager saves it, as the source of a model. */
    static String connection(String name, String db) throws Exception {
        // Removes any stored connection with this name straight from the repository table, so the
        // save below starts from no earlier row of that name.
        new JdbcDBExecutor(Repository.get()).execute("delete from t_abi_source_connection_info where fname = ?", new Object[] { name });
        // Saved as a public connection; the response's data string is the new datasource id.
        String id = TestServer.callJson(USER, "/abi/datasource.do", Map.of("method", "save", "model", "{\"sourceName\":\""
                + name + "\",\"isPublic\":true,\"source\":{" + db + "}}")).getString("data");
        // Merges name, datasourceId and the database members into one object; for "pg013" this
        // gives name pg013, the saved id, and then dbType POSTGRESQL with the rest of PG_DB.
        return "{\"name\":\"" + name + "\",\"datasourceId\":\"" + id + "\"," + db + "}";
    }

    /**
     * Drops and recreates t013_orders with four rows: regions east, west, east and north, with
     * amounts 10.5, 20, 30 and 5. Tests rely on these figures: four rows, three distinct regions,
     * two east rows summing to 40.5.
     */
    static void makeTable(String url, String user) throws Exception {
        // Try-with-resources closes the statement and connection even when a statement fails.
        try (Connection c = DriverManager.getConnection(url, user, ""); Statement s = c.createStatement()) {
            s.execute("drop table if exists t013_orders");
            s.execute("create table t013_orders (id int primary key, region varchar(20), amount decimal(10,2))");
            s.execute("insert into t013_orders values (1,'east',10.5),(2,'west',20),(3,'east',30),(4,'north',5)");
        }
    }

    /**
     * Copies the form because Map.of gives an immutable map; method is always set, while spaceId
     * and subjectId are added only when absent, so a caller can point a request at another
     * subject.
     */
    static JSONObject call(String method, Map<String, String> form) throws Exception {
        Map<String, String> all = new HashMap<String, String>(form);
        all.put("method", method);
        all.putIfAbsent("spaceId", space);
        all.putIfAbsent("subjectId", subject);
        return TestServer.callJson(USER, MODELING, all);
    }

    /** The entity of t013_orders with its three fields. */
    static String entity(String source) {
        // Maps the database table t013_orders to the alias orders; each property's associateName
        // names the column, with id and amount typed NUMBER and region STRING.
        return "{\"name\":\"t013_orders\",\"alias\":\"orders\",\"associateName\":\"t013_orders\",\"properties\":["
                + "{\"name\":\"id\",\"alias\":\"id\",\"associateName\":\"id\",\"dataType\":\"NUMBER\"},"
                + "{\"name\":\"region\",\"alias\":\"region\",\"associateName\":\"region\",\"dataType\":\"STRING\"},"
                + "{\"name\":\"amount\",\"alias\":\"amount\",\"associateName\":\"amount\",\"dataType\":\"NUMBER\"}]}";
    }

    @Test
    void browseAndPreviewDatabases() throws Exception {
        // Both databases get a freshly built table so the counts below are exact.
        makeTable("jdbc:postgresql://127.0.0.1:5432/test", "postgres");
        makeTable("jdbc:mariadb://127.0.0.1:3306/test", "root");
        // Runs the same browse, preview, count and distinct-value checks on each source in turn.
        for (String source : new String[] { PG, MARIA }) {
            JSONObject infos = call("getTableInfos", Map.of("source", source));
            assertTrue(infos.toJSONString().contains("t013_orders"));
            call("getTableFields", Map.of("source", source, "associateNames", "[\"t013_orders\"]"));
            String entity = entity(source);
            // topRows 2 caps the preview; the rows sit under data.previewData.data as arrays of
            // column values.
            JSONArray preview = call("getPreviewData", Map.of("source", source, "entity", entity, "topRows", "2"))
                    .getJSONObject("data").getJSONObject("previewData").getJSONArray("data");
            // Column 1 is region, and the first preview row is expected to be the row with id 1.
            assertEquals("east", preview.getJSONArray(0).getString(1));
            JSONObject count = call("getDataCount", Map.of("source", source, "entity", entity));
            // All four inserted rows are counted.
            assertEquals(4, count.getIntValue("data"));
            // The distinct region values are east, west and north, three in all, since the two
            // east rows collapse into one.
            assertEquals(3, call("getTableFieldSupplied", Map.of("source", source, "entity", entity, "field", "region"))
                    .getJSONArray("data").size());
        }
    }

    /** Saves the model of t013_orders from the source into the subject, and gives its table id. */
    static String saveModel(String source, String name) throws Exception {
        // A one-element array of model boxes; resourceName becomes the name SQL over the subject
        // uses for the table, as in "from orders_pg".
        String model = "[{\"source\":" + source + ",\"entity\":" + entity(source) + ",\"resourceName\":\"" + name + "\"}]";
        // The response lists one entry per box, and the first entry's tableId is the id of the
        // saved table.
        return call("saveSourceTableModel", Map.of("models", model)).getJSONArray("data").getJSONObject(0).getString("tableId");
    }

    /** Waits until the table's extraction holds the rows, and gives them. */
    static JSONArray materialized(String tableId, String model, int rows) throws Exception {
        // Starts empty, so the loop runs at least once whenever rows is not zero.
        JSONArray data = new JSONArray();
        // Polls up to 100 times at 200 ms each, about 20 seconds, and stops as soon as the row
        // count matches. It returns the last data even when the count never matched, so the
        // caller's assertEquals reports the shortfall.
        for (int i = 0; i < 100 && data.size() != rows; i++) {
            Thread.sleep(200);
            // Reads the extracted rows only after the service reports that fetching has finished,
            // so a half-filled table is not counted.
            if (call("isDataFetchCompleted", Map.of("tableId", tableId)).getBooleanValue("data")) {
                JSONObject preview = call("previewMaterializedData", Map.of("tableId", tableId, "model", model)).getJSONObject("data");
                // A preview without a data array counts as zero rows, which keeps size() in the
                // loop condition from failing on null.
                data = preview.getJSONArray("data") == null ? new JSONArray() : preview.getJSONArray("data");
            }
        }
        return data;
    }

    @Test
    void modelIsSavedExtractedIntoDuckDBAndQueried() throws Exception {
        makeTable("jdbc:postgresql://127.0.0.1:5432/test", "postgres");
        String tableId = saveModel(PG, "orders_pg");
        // The saved model as JSON text; previewMaterializedData needs it alongside the table id to
        // read the extracted rows.
        String model = call("loadSourceTableModel", Map.of("tableId", tableId)).getJSONObject("data").toJSONString();
        assertTrue(model.contains("orders_pg"));
        // The summary for the shared subject now lists the new table id.
        assertTrue(call("listSourceTableSummary", Map.of()).toJSONString().contains(tableId));
        // The save extracts once; after a new row, an extraction by hand brings it into DuckDB too.
        assertEquals(4, materialized(tableId, model, 4).size());
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
                Statement s = c.createStatement()) {
            // A fifth row, id 5 in region south, that only a new extraction can bring in.
            s.execute("insert into t013_orders values (5,'south',1)");
        }
        // Starts a fresh extraction; the polling below waits for the fifth row to appear.
        call("startExtractData", Map.of("tableId", tableId));
        JSONArray rows = materialized(tableId, model, 5);
        assertEquals(5, rows.size());
        // Row index 4 is the fifth row and column 1 is region, so the new row must come back last.
        assertEquals("south", rows.getJSONArray(4).getString(1));
        // SQL over the subject's tables by their names, run by the DuckDB engine.
        JSONArray east = call("executeQuery", Map.of("sql", "select id, region from orders_pg where region = 'east'"))
                .getJSONArray("data");
        // Only ids 1 and 3 have region east.
        assertEquals(2, east.size());
        // Only checks that a data member is present in the response; its content is not examined.
        assertTrue(call("getRelations", Map.of("resourceName", "orders_pg")).containsKey("data"));
    }

    @Test
    void calculatedFieldFormulasAreChecked() throws Exception {
        // A shared member list with a single NUMBER property, amount, so that any other field name
        // in a formula refers to nothing declared.
        String fields = "\"properties\":[{\"name\":\"amount\",\"alias\":\"amount\",\"dataType\":\"NUMBER\"}]";
        // A valid formula; the service also infers the result type of the calculated field.
        JSONObject good = call("checkCalcFieldFormula", Map.of("checking", "{\"name\":\"twice\",\"formula\":\"[amount]*2\"," + fields + "}"));
        assertTrue(good.getJSONObject("data").getBooleanValue("ok"));
        // amount times 2 keeps the NUMBER type of amount.
        assertEquals("NUMBER", good.getJSONObject("data").getString("dataType"));
        // The trailing operator leaves the formula incomplete, so ok must be false.
        JSONObject bad = call("checkCalcFieldFormula", Map.of("checking", "{\"name\":\"bad\",\"formula\":\"[amount]*\"," + fields + "}"));
        assertTrue(!bad.getJSONObject("data").getBooleanValue("ok"));
        // Checks both calculated fields in one request; the results come back keyed by field name
        // under data.map.
        JSONObject all = call("checkAllCalcFieldFormula", Map.of("checking", "{" + fields + ",\"calcFields\":["
                + "{\"name\":\"twice\",\"formula\":\"[amount]*2\"},{\"name\":\"bad\",\"formula\":\"[nope]+1\"}]}"));
        JSONObject each = all.getJSONObject("data").getJSONObject("map");
        assertTrue(each.getJSONObject("twice").getBooleanValue("valid"));
        // "bad" here refers to [nope], which is not among the properties.
        assertTrue(!each.getJSONObject("bad").getBooleanValue("valid"));
    }

    @Test
    void rowPermissionsAreKeptAndApplied() throws Exception {
        makeTable("jdbc:postgresql://127.0.0.1:5432/test", "postgres");
        String tableId = saveModel(PG, "orders_perm");
        String model = call("loadSourceTableModel", Map.of("tableId", tableId)).getJSONObject("data").toJSONString();
        assertEquals(4, materialized(tableId, model, 4).size());
        // A GROUP root holding one LEAF that keeps rows whose region equals the constant east;
        // logicType is passed exactly as the service expects it.
        String config = "{\"rootNode\":{\"nodeType\":\"GROUP\",\"logicType\":\"0\",\"children\":[{\"nodeType\":\"LEAF\","
                + "\"fieldId\":\"region\",\"operator\":\"EQ\",\"valueMode\":\"CONST\",\"value\":\"east\"}]}}";
        String path = "/abi/dataPermission.do";
        // Sent through the permission endpoint directly rather than call(), so no spaceId or
        // subjectId defaults are added.
        TestServer.callJson(USER, path, Map.of("method", "savePermissionConfig", "tableId", tableId, "configJson", config));
        JSONObject saved = TestServer.callJson(USER, path, Map.of("method", "getPermissionConfig", "tableId", tableId));
        // Reading the config back shows that the leaf's value was stored.
        assertEquals("east", saved.getJSONObject("data").getJSONObject("rootNode").getJSONArray("children").getJSONObject(0).getString("value"));
        JSONArray rows = call("executeQuery", Map.of("sql", "select id, region from orders_perm")).getJSONArray("data");
        // With the permission saved, the same query returns only the two east rows out of four.
        assertEquals(2, rows.size());
        // Previewing the USER_NAME system variable returns its name as the first entry of the
        // fields array.
        assertEquals("USER_NAME", TestServer.callJson(USER, path, Map.of("method", "previewDataSysVar", "name", "USER_NAME"))
                .getJSONObject("data").getJSONArray("fields").getString(0));
        TestServer.callJson(USER, path, Map.of("method", "deletePermissionConfig", "tableId", tableId));
        // Once the config is deleted, all four rows are visible again.
        assertEquals(4, call("executeQuery", Map.of("sql", "select id, region from orders_perm")).getJSONArray("data").size());
    }

    /** Writes the file into the data-modelling store, recorded as a file of the space, and gives its source. */
    static String fileSource(String fileName, byte[] content, String more) throws Exception {
        // A UUID without dashes serves as both the stored file name and the record id, so every
        // call writes a new file.
        String url = UUID.randomUUID().toString().replace("-", "");
        // The store folder sits under the abi.data.dir system property; createDirectories does
        // nothing when it already exists.
        java.nio.file.Path folder = java.nio.file.Paths.get(System.getProperty("abi.data.dir"), "datamodelingds");
        java.nio.file.Files.createDirectories(folder);
        java.nio.file.Files.write(folder.resolve(url), content);
        // fid and ffilename both take the generated name, while fdisplayname keeps the name the
        // test gave, tied to the shared space and user.
        new JdbcDBExecutor(Repository.get()).execute("insert into t_abi_file_resource (fid, ffilename, fdisplayname, fspaceid, fuserid) "
                + "values (?,?,?,?,?)", new Object[] { url, url, fileName, space, USER });
        // The xlsx test uses the lower-cased name, so "t013.XLSX" is EXCEL too; the xml test uses
        // the name as given, and any other name becomes CSV.
        String type = fileName.toLowerCase().endsWith(".xlsx") ? "EXCEL" : fileName.endsWith(".xml") ? "XML" : "CSV";
        // more is spliced just before the closing brace, so when it adds members it must begin
        // with a comma, as the CSV splitSign fragment does.
        return "{\"name\":\"" + fileName + "\",\"fileType\":\"" + type + "\",\"fileUrl\":\"" + url
                + "\",\"fileName\":\"" + fileName + "\",\"characterSet\":\"UTF-8\"" + more + "}";
    }

    @Test
    void fileSourcesAreBrowsedPreviewedAndExported() throws Exception {
        // Builds a workbook in memory with a sheet named orders holding a header row and two data
        // rows.
        java.io.ByteArrayOutputStream xlsx = new java.io.ByteArrayOutputStream();
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook()) {
            org.apache.poi.ss.usermodel.Sheet sheet = book.createSheet("orders");
            Object[][] rows = { { "id", "region" }, { 1, "east" }, { 2, "west" } };
            for (int r = 0; r < rows.length; r++) {
                org.apache.poi.ss.usermodel.Row row = sheet.createRow(r);
                for (int c = 0; c < 2; c++) {
                    // Integer ids become numeric cells and everything else string cells; the
                    // preview must still give "1" and "2" as plain text.
                    if (rows[r][c] instanceof Integer) {
                        row.createCell(c).setCellValue((Integer) rows[r][c]);
                    } else {
                        row.createCell(c).setCellValue((String) rows[r][c]);
                    }
                }
            }
            book.write(xlsx);
        }
        // Each row pairs a source with the table name getTableInfos should list: an Excel sheet as
        // file/sheet, a CSV by its base name, and XML as the path to its repeating element, such
        // as "t013/orders/order".
        String[][] files = {
                { fileSource("t013.xlsx", xlsx.toByteArray(), ""), "t013/orders" },
                { fileSource("t013.XLSX", xlsx.toByteArray(), ""), "t013/orders" },
                { fileSource("t013.csv", "id,region\n1,east\n2,west\n".getBytes("UTF-8"), ",\"splitSign\":\",\""), "t013" },
                { fileSource("t013.xml", "<orders><order><id>1</id><region>east</region></order><order><id>2</id><region>west</region></order></orders>"
                        .getBytes("UTF-8"), ""), "t013/orders/order" } };
        for (String[] file : files) {
            String source = file[0];
            // The listing of each file must contain its expected table name.
            assertTrue(call("getTableInfos", Map.of("source", source)).toJSONString().contains(file[1]));
            JSONObject fields = call("getTableFields", Map.of("source", source, "associateNames", "[\"" + file[1] + "\"]"));
            // Uses the entity the service derived for that table rather than a hand-written one,
            // so the preview tests the service's own field mapping.
            String entity = fields.getJSONArray("data").getJSONObject(0).getJSONObject("entity").toJSONString();
            JSONArray preview = call("getPreviewData", Map.of("source", source, "entity", entity, "topRows", "5"))
                    .getJSONObject("data").getJSONObject("previewData").getJSONArray("data");
            // All four formats must give the same two rows as text values.
            assertEquals("[[\"1\",\"east\"],[\"2\",\"west\"]]", preview.toJSONString());
        }
        // A UTF-8 CSV with non-ASCII text; only the generated fileUrl is kept, since both calls
        // below take it.
        String utf8 = JSONObject.parseObject(fileSource("t013u.csv", "编号,地区\n1,华东\n2,华南\n3,西北\n".getBytes("UTF-8"), ""))
                .getString("fileUrl");
        // The encoding guess works on the stored file found by its generated name.
        assertEquals("UTF-8", call("guessFileEncoding", Map.of("filePath", utf8)).getString("data"));
        // exportToFile writes a new export file and returns its url; its content, decoded as
        // UTF-8, must match the input exactly, line breaks included.
        String exported = call("exportToFile", Map.of("fileUrl", utf8)).getJSONObject("data").getString("fileUrl");
        assertEquals("编号,地区\n1,华东\n2,华南\n3,西北\n", new String(com.dornemex.abi.filesystem.manager.FileFactory.getFileContent(
                com.dornemex.abi.filesystem.manager.model.TempFileType.EXPORT, exported), "UTF-8"));
    }

    @Test
    void anXlsxTitleLineBelowAnEmptyFirstRowIsTheSheetsRow() throws Exception {
        java.io.ByteArrayOutputStream xlsx = new java.io.ByteArrayOutputStream();
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook()) {
            org.apache.poi.ss.usermodel.Sheet sheet = book.createSheet("orders");
            // Row 1 is empty, so the file holds no element for it; the title is row 2.
            String[][] rows = { { "id", "region" }, { "1", "east" }, { "2", "west" } };
            for (int r = 0; r < rows.length; r++) {
                // POI rows count from zero, so writing at r + 1 leaves the first row absent and
                // places the title in the second row.
                sheet.createRow(r + 1).createCell(0).setCellValue(rows[r][0]);
                sheet.getRow(r + 1).createCell(1).setCellValue(rows[r][1]);
            }
            book.write(xlsx);
        }
        // A hand-written entity whose titleLine of 2 points at that second row; associateName
        // takes the form base name/sheet, and both columns are STRING.
        String entity = "{\"name\":\"orders\",\"alias\":\"orders\",\"associateName\":\"t013e/orders\",\"titleLine\":2,\"properties\":["
                + "{\"name\":\"id\",\"alias\":\"id\",\"associateName\":\"id\",\"dataType\":\"STRING\"},"
                + "{\"name\":\"region\",\"alias\":\"region\",\"associateName\":\"region\",\"dataType\":\"STRING\"}]}";
        // The title row becomes the field names, and only the two data rows come back.
        assertEquals("[[\"1\",\"east\"],[\"2\",\"west\"]]", call("getPreviewData", Map.of("source", fileSource("t013e.xlsx",
                xlsx.toByteArray(), ""), "entity", entity, "topRows", "10")).getJSONObject("data").getJSONObject("previewData")
                .getJSONArray("data").toJSONString());
    }

    /**
     * Same defaulting as call(), but sent to the analysis-table endpoint.
     */
    static JSONObject analysis(String method, Map<String, String> form) throws Exception {
        Map<String, String> all = new HashMap<String, String>(form);
        all.put("method", method);
        all.putIfAbsent("spaceId", space);
        all.putIfAbsent("subjectId", subject);
        return TestServer.callJson(USER, "/abi/analysisTable.do", all);
    }

    /** The analysis table of region and amount over the source table. */
    static String analysisModel(String tableId, String name) {
        // One source, s1, of type SourceTableEntity pointing at the extracted table, and an entity
        // whose name and alias are both the given name, with region and amount selected from s1.
        return "{\"sources\":[{\"id\":\"s1\",\"name\":\"orders\",\"entityName\":\"orders\",\"tableId\":\"" + tableId
                + "\",\"type\":\"SourceTableEntity\"}],\"entity\":{\"name\":\"" + name + "\",\"alias\":\"" + name + "\",\"properties\":["
                + "{\"name\":\"region\",\"alias\":\"region\",\"associateName\":\"region\",\"sourceId\":\"s1\",\"dataType\":\"STRING\",\"selected\":true},"
                + "{\"name\":\"amount\",\"alias\":\"amount\",\"associateName\":\"amount\",\"sourceId\":\"s1\",\"dataType\":\"NUMBER\",\"selected\":true}]}}";
    }

    /** The region values of the analysis table, once they are as many as expected. */
    static JSONArray regions(String tableId, int count) throws Exception {
        // Starts empty so the first poll always runs.
        JSONArray values = new JSONArray();
        // Polls up to 50 times at 200 ms, about 10 seconds, until the count of distinct regions
        // matches; it returns the last answer either way, and the tests expect it in alphabetical
        // order.
        for (int i = 0; i < 50 && values.size() != count; i++) {
            Thread.sleep(200);
            values = analysis("getTopDistinctFieldValues", Map.of("tableId", tableId, "fieldName", "region")).getJSONArray("data");
        }
        return values;
    }

    /** Saves a source table of t013_orders in PostgreSQL and waits for its first extraction. */
    static String extractedTable(String name) throws Exception {
        // Rebuilding first guarantees exactly four rows whatever earlier tests inserted.
        makeTable("jdbc:postgresql://127.0.0.1:5432/test", "postgres");
        String tableId = saveModel(PG, name);
        // The stored model is loaded once and reused by every poll.
        assertEquals(4, materialized(tableId, model(tableId), 4).size());
        return tableId;
    }

    static String model(String tableId) throws Exception {
        // The stored model of the table as JSON text.
        return call("loadSourceTableModel", Map.of("tableId", tableId)).getJSONObject("data").toJSONString();
    }

    @Test
    void analysisTablesAreSavedMaterializedAndFollowTheExtract() throws Exception {
        String tableId = extractedTable("orders_an");
        String model = analysisModel(tableId, "an013");
        // Previewing before any save; the first row is region and amount of id 1, so the values
        // are not aggregated.
        JSONObject preview = analysis("previewAnalysisTable", Map.of("model", model)).getJSONObject("data");
        assertEquals("[\"east\",10.5]", preview.getJSONArray("data").getJSONArray(0).toJSONString());
        // The data string is the id of the new analysis table, used for every later step.
        String an = analysis("saveAnalysisModel", Map.of("model", model)).getString("data");
        // Materialization is asked for explicitly, and the call returns true on success.
        assertTrue(analysis("materializeAnalysisTable", Map.of("tableId", an)).getBooleanValue("data"));
        assertEquals("an013", analysis("loadAnalysisModel", Map.of("tableId", an)).getJSONObject("data")
                .getJSONObject("model").getJSONObject("entity").getString("alias"));
        // The source table now reports the new analysis table as referencing it.
        assertTrue(analysis("getReferencingAnalysisTables", Map.of("tableId", tableId)).toJSONString().contains(an));
        // Three distinct regions from the first extraction.
        assertEquals("[\"east\",\"north\",\"west\"]", regions(an, 3).toJSONString());
        // A new extraction of the source table materializes the analysis table again.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
                Statement s = c.createStatement()) {
            s.execute("insert into t013_orders values (5,'south',1)");
        }
        // Only this extraction is started; the wait below shows that the analysis table picks up
        // south without another materialize call.
        call("startExtractData", Map.of("tableId", tableId));
        assertEquals("[\"east\",\"north\",\"south\",\"west\"]", regions(an, 4).toJSONString());
        // Renaming changes the entity alias that loadAnalysisModel returns.
        analysis("renameAnalysisTable", Map.of("tableId", an, "name", "an013b"));
        assertEquals("an013b", analysis("loadAnalysisModel", Map.of("tableId", an)).getJSONObject("data")
                .getJSONObject("model").getJSONObject("entity").getString("alias"));
        assertTrue(analysis("deleteAnalysisTable", Map.of("tableId", an)).getBooleanValue("data"));
        // A deleted analysis table loads as an empty data object.
        assertTrue(analysis("loadAnalysisModel", Map.of("tableId", an)).getJSONObject("data").isEmpty());
    }

    @Test
    void aUserOutsideTheSpaceGetsNoneOfItsData() throws Exception {
        // Sets up an extracted source table and an analysis table over it as the first user.
        String tableId = extractedTable("orders_out");
        String an = analysis("saveAnalysisModel", Map.of("model", analysisModel(tableId, "an_out"))).getString("data");
        // Waits until the analysis table holds its three regions, so the errors below cannot come
        // from the data being missing.
        assertEquals(3, regions(an, 3).size());
        // The other user's own subject, in the other user's own space, does not open this space's tables.
        String other = "1002";
        // The other user's own subject, created in a space named by that user's id.
        String own = TestServer.callJson(other, "/abi/subject.do", Map.of("method", "saveOrUpdateSubject", "model",
                "{\"name\":\"s" + UUID.randomUUID() + "\",\"spaceId\":\"" + other + "\"}")).getString("data");
        // Asks for the first user's analysis table through the other user's own subject.
        JSONObject values = TestServer.callJson(other, "/abi/analysisTable.do", Map.of("method", "getTopDistinctFieldValues",
                "subjectId", own, "tableId", an, "fieldName", "region"));
        // The whole response is the assertion message, so a failure shows what came back instead
        // of the error code.
        assertEquals(3371003, values.getIntValue("errorCode"), values.toJSONString());
        // Names the first user's subject directly; this too must come back as the same error code.
        JSONObject rows = TestServer.callJson(other, MODELING, Map.of("method", "executeQuery", "subjectId", subject,
                "sql", "select id, region from orders_out"));
        assertEquals(3371003, rows.getIntValue("errorCode"), rows.toJSONString());
        // Uses the first user's space, subject and PG source together, and must fail in the same
        // way as the other two requests.
        JSONObject count = TestServer.callJson(other, MODELING, Map.of("method", "getDataCount", "spaceId", space,
                "subjectId", subject, "source", PG, "entity", entity(PG)));
        assertEquals(3371003, count.getIntValue("errorCode"), count.toJSONString());
    }

    @Test
    void resourcesAreCopiedRenamedAndDeletedWithTheirTables() throws Exception {
        String tableId = extractedTable("orders_rs");
        String an = analysis("saveAnalysisModel", Map.of("model", analysisModel(tableId, "an_rs"))).getString("data");
        String path = "/abi/subjectResource.do";
        // Copies the source table under a new resource name; the response's data.id is the id of
        // the copy.
        String copyId = TestServer.callJson(USER, path, Map.of("method", "copyResource", "id", tableId, "resourceName", "orders_rs2"))
                .getJSONObject("data").getString("id");
        // The copy is a table of its own: its model loads and its extraction fills it.
        assertTrue(model(copyId).contains("orders_rs2"));
        // The copy is filled by its own extraction, started here by hand.
        call("startExtractData", Map.of("tableId", copyId));
        assertEquals(4, materialized(copyId, model(copyId), 4).size());
        // Renaming through the subject-resource endpoint updates the analysis table's alias as
        // well.
        TestServer.callJson(USER, path, Map.of("method", "rename", "id", an, "resourceName", "an_rs2"));
        assertEquals("an_rs2", analysis("loadAnalysisModel", Map.of("tableId", an)).getJSONObject("data")
                .getJSONObject("model").getJSONObject("entity").getString("alias"));
        // Deleting the analysis resource leaves its model empty on load.
        TestServer.callJson(USER, path, Map.of("method", "delete", "id", an));
        assertTrue(analysis("loadAnalysisModel", Map.of("tableId", an)).getJSONObject("data").isEmpty());
        // Deleting the copied resource removes it from the summary, and the fetch check for its id
        // then reports false.
        TestServer.callJson(USER, path, Map.of("method", "delete", "id", copyId));
        assertTrue(!call("listSourceTableSummary", Map.of()).toJSONString().contains(copyId));
        assertTrue(!call("isDataFetchCompleted", Map.of("tableId", copyId)).getBooleanValue("data"));
    }

    @Test
    void scheduledExtractionRuns() throws Exception {
        makeTable("jdbc:postgresql://127.0.0.1:5432/test", "postgres");
        // A ONCE schedule set 86,400,000 ms, one day, after now, so it cannot fire during the
        // test; the save still extracts at once, which is why four rows appear.
        String schedule = ",\"schedule\":{\"period\":\"ONCE\",\"startTime\":" + (System.currentTimeMillis() + 86400000L) + "}";
        String boxes = "[{\"source\":" + PG + ",\"entity\":" + entity(PG) + ",\"resourceName\":\"orders_sch\"" + schedule + "}]";
        String tableId = call("saveSourceTableModel", Map.of("models", boxes)).getJSONArray("data").getJSONObject(0).getString("tableId");
        String model = model(tableId);
        assertEquals(4, materialized(tableId, model, 4).size());
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
                Statement s = c.createStatement()) {
            s.execute("insert into t013_orders values (5,'south',1)");
        }
        // Runs the extraction job for this table immediately instead of waiting for its start
        // time, and the fifth row must appear.
        TestServer.runJob("abiSourceTableExtractData", tableId);
        assertEquals(5, materialized(tableId, model, 5).size());
    }

    @Test
    void anExtractedTableIsAnalysedByDirectQuery() throws Exception {
        String tableId = extractedTable("orders_dq");
        // An analysis named by the table (no extract of its own in the session) queries the table where it lies.
        String meta = TestServer.callJson(USER, "/abi/core.do", Map.of("method", "getMeta", "tag", tableId)).getString("data");
        // A table chart with region as the row dimension and SUM of amount as the measure; east
        // sums to 10.5 + 30 = 40.5, north to 5 and west to 20.
        String m = "{\"meta\":" + meta + ",\"model\":{\"chartType\":\"Table\",\"row\":{\"fields\":[{\"name\":\"t013_orders.region\","
                + "\"role\":\"dimension\"}]},\"markFieldSet\":{\"fields\":[{\"name\":\"t013_orders.amount\",\"role\":\"measure\",\"aggregation\":\"SUM\"}]}}}";
        JSONObject view = TestServer.callJson(USER, "/abi/core.do", Map.of("method", "execute", "tag", tableId, "executingModelWrapper", m))
                .getJSONObject("data").getJSONObject("tableView");
        // Row headers are sorted: east, north, west.
        assertEquals("[[\"east\"],[\"north\"],[\"west\"]]", view.getString("leftHead"));
        // The first cell is east's sum shown with two decimals.
        assertEquals("40.50", view.getJSONArray("cells").getJSONArray(0).getJSONObject(0).getString("text"));
        // The detail rows of a cell are exported by its coordinate, as they are read.
        for (String region : new String[] { "west", "east" }) {
            Map<String, String> cell = Map.of("tag", tableId, "executingModelWrapper", m, "meta", meta,
                    "coordinate", "{\"row\":[{\"dataType\":\"Str\",\"value\":\"" + region + "\"}]}");
            Map<String, String> form = new HashMap<String, String>(cell);
            form.put("method", "getDetailRowNums");
            // The form is reused, gaining the dataRowInfo returned for the coordinate, so the
            // export sees the same coordinate and meta.
            form.put("dataRowInfo", TestServer.callJson(USER, "/abi/core.do", form).getJSONObject("data").getString("dataRowInfo"));
            // Switching the method to export sends the same form again.
            form.put("method", "exportDetailRowData");
            String file = TestServer.callJson(USER, "/abi/core.do", form).getString("data");
            try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(
                    FileFactory.newFileVisitor(TempFileType.EXPORT, file).getInputStream())) {
                String text = new org.apache.poi.xssf.extractor.XSSFExcelExtractor(book).getText();
                // Counts occurrences of the region in the sheet text: two rows for east, one for
                // west.
                assertEquals(region.equals("east") ? 2 : 1, text.split(region).length - 1, text);
                // No row of the other region may be present in the export.
                assertTrue(!text.contains(region.equals("east") ? "west" : "east"), text);
            }
        }
    }

    @Test
    void detailRowsOfAnExtractedTableShowItsDatesAndAreExported() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
                Statement s = c.createStatement()) {
            // A second table, recreated each run, with a date column and two rows.
            s.execute("drop table if exists t013_dated");
            s.execute("create table t013_dated (id int, odate date)");
            s.execute("insert into t013_dated values (1,'2024-01-05'),(2,'2024-02-10')");
        }
        // odate is declared DATETIME, and the direct query must read it back as a timestamp.
        String entity = "{\"name\":\"t013_dated\",\"alias\":\"dated\",\"associateName\":\"t013_dated\",\"properties\":["
                + "{\"name\":\"id\",\"alias\":\"id\",\"associateName\":\"id\",\"dataType\":\"NUMBER\"},"
                + "{\"name\":\"odate\",\"alias\":\"odate\",\"associateName\":\"odate\",\"dataType\":\"DATETIME\"}]}";
        String tableId = call("saveSourceTableModel", Map.of("models", "[{\"source\":" + PG + ",\"entity\":" + entity
                + ",\"resourceName\":\"dated\"}]")).getJSONArray("data").getJSONObject(0).getString("tableId");
        // Both rows must reach DuckDB before the meta is read.
        assertEquals(2, materialized(tableId, model(tableId), 2).size());
        // The date is a TIMESTAMP column in DuckDB, read by the direct query of the table.
        String meta = TestServer.callJson(USER, "/abi/core.do", Map.of("method", "getMeta", "tag", tableId)).getString("data");
        // Reads rows 0 to 2 of the first table named in the meta, which is the extracted table
        // itself.
        JSONObject rows = TestServer.callJson(USER, "/abi/core.do", Map.of("method", "getMetaTableDetailRowData", "tag", tableId,
                "metaTable", JSONObject.parseObject(meta).getJSONArray("tables").getString(0), "startRowNum", "0", "endRowNum", "2"));
        // Dates come back with a midnight time part, in the form the extracted TIMESTAMP column
        // gives.
        assertTrue(rows.toJSONString().contains("\"2024-02-10 00:00:00\""), rows.toJSONString());
        String m = "{\"meta\":" + meta + ",\"model\":{\"chartType\":\"Table\",\"row\":{\"fields\":[{\"name\":\"t013_dated.odate\","
                + "\"role\":\"dimension\"}]},\"markFieldSet\":{\"fields\":[{\"name\":\"t013_dated.id\",\"role\":\"measure\",\"aggregation\":\"SUM\"}]}}}";
        // Detail row info for the first row header of the view, used for both reading and
        // exporting below.
        String info = TestServer.callJson(USER, "/abi/core.do", Map.of("method", "getDetailRowNums", "tag", tableId, "executingModelWrapper", m,
                "coordinate", "{\"rowIndex\":0}")).getJSONObject("data").getString("dataRowInfo");
        JSONObject data = TestServer.callJson(USER, "/abi/core.do", Map.of("method", "getDetailRowData", "tag", tableId,
                "executingModelWrapper", m, "coordinate", "{}", "meta", meta, "dataRowInfo", info));
        // The detail rows show the earlier date with the same time part.
        assertTrue(data.toJSONString().contains("\"2024-01-05 00:00:00\""), data.toJSONString());
        String file = TestServer.callJson(USER, "/abi/core.do", Map.of("method", "exportDetailRowData", "tag", tableId, "dataRowInfo", info,
                "meta", meta, "executingModelWrapper", m, "coordinate", "{}")).getString("data");
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(
                FileFactory.newFileVisitor(TempFileType.EXPORT, file).getInputStream())) {
            // Takes the first cell of row index 2 in the first sheet as text; the pattern below
            // accepts either inserted date, since which row lands there is not fixed.
            String day = book.getSheetAt(0).getRow(2).getCell(0).getStringCellValue();
            assertTrue(day.matches("2024-0[12]-(05|10) 00:00:00"), day);
        }
    }

    /** The rows of the SQL over the subject's tables. */
    static String sql(String subjectId, String sql) throws Exception {
        // Runs SQL within the given subject and returns the rows as JSON text for exact
        // comparison.
        return call("executeQuery", Map.of("subjectId", subjectId, "sql", sql)).getJSONArray("data").toJSONString();
    }

    @Test
    void sqlOverTablesSavedTogetherAndAMaterializedTableAnswersTheirValues() throws Exception {
        makeTable("jdbc:postgresql://127.0.0.1:5432/test", "postgres");
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
                Statement s = c.createStatement()) {
            // A lookup table from region to manager, with one row per region used in t013_orders.
            s.execute("drop table if exists t013_regions");
            s.execute("create table t013_regions (region varchar(20), manager varchar(20))");
            s.execute("insert into t013_regions values ('east','ann'),('west','bob'),('north','cy')");
        }
        // A new subject's two tables, saved in one call, are extracted at the same time.
        String own = newSubject();
        // Entity for t013_regions with two STRING columns, saved next to orders in the same call.
        String regions = "{\"name\":\"t013_regions\",\"alias\":\"regions\",\"associateName\":\"t013_regions\",\"properties\":["
                + "{\"name\":\"region\",\"alias\":\"region\",\"associateName\":\"region\",\"dataType\":\"STRING\"},"
                + "{\"name\":\"manager\",\"alias\":\"manager\",\"associateName\":\"manager\",\"dataType\":\"STRING\"}]}";
        // Two boxes in one request, both saved into the fresh subject; the response lists a
        // tableId for each, in the same order.
        JSONArray saved = call("saveSourceTableModel", Map.of("subjectId", own, "models", "[{\"source\":" + PG + ",\"entity\":"
                + entity(PG) + ",\"resourceName\":\"orders_sql\"},{\"source\":" + PG + ",\"entity\":" + regions
                + ",\"resourceName\":\"regions_sql\"}]")).getJSONArray("data");
        String orders = saved.getJSONObject(0).getString("tableId");
        // Waits for both extractions, because the joins below need both tables filled.
        assertEquals(4, materialized(orders, model(orders), 4).size());
        String regionsId = saved.getJSONObject(1).getString("tableId");
        assertEquals(3, materialized(regionsId, model(regionsId), 3).size());
        // ids come back as "1.0" and so on: the NUMBER column is read as a decimal and sent as
        // text.
        assertEquals("[[\"1.0\"],[\"2.0\"],[\"3.0\"],[\"4.0\"]]", sql(own, "select id from orders_sql order by id"));
        assertEquals("[[\"1.0\",\"east\"],[\"3.0\",\"east\"]]", sql(own, "select id, region from orders_sql where region = 'east' order by id"));
        // The join gives each order its region's manager, so both east orders show ann.
        assertEquals("[[\"1.0\",\"east\",\"ann\"],[\"2.0\",\"west\",\"bob\"],[\"3.0\",\"east\",\"ann\"],[\"4.0\",\"north\",\"cy\"]]",
                sql(own, "select o.id, o.region, r.manager from orders_sql o join regions_sql r on o.region = r.region order by o.id"));
        // Each materialization drops the analysis table and creates it again.
        String an = analysis("saveAnalysisModel", Map.of("subjectId", own, "model", analysisModel(orders, "an_sql"))).getString("data");
        // Materializing twice must succeed both times, since each run replaces the table.
        assertTrue(analysis("materializeAnalysisTable", Map.of("subjectId", own, "tableId", an)).getBooleanValue("data"));
        assertTrue(analysis("materializeAnalysisTable", Map.of("subjectId", own, "tableId", an)).getBooleanValue("data"));
        // Sums per region from the materialized analysis table: east 10.5 + 30 = 40.5, north 5.0,
        // west 20.0.
        assertEquals("[[\"east\",\"40.5\"],[\"north\",\"5.0\"],[\"west\",\"20.0\"]]",
                sql(own, "select region, sum(amount) from an_sql group by region order by region"));
    }
}
