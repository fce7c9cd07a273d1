/*
 * Drives the AI open API over HTTP through TestServer as user 1001, each call naming its method
 * and form parameters. start first rewrites the LLM, embedding and warehouse settings once per
 * JVM, then starts the server. The tests cover chart option normalising, join inference, recall
 * and SQL over a PostgreSQL schema made per test, recall and SQL over a subject whose tables are
 * saved through the data-modelling API and waited on until fetched, field classification, and chat
 * tracing against a local HTTP server. extractedSubject builds its subject once and caches it for
 * this class and for AiDomainTest.
 */
package com.dornemex.abi.ai;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dornemex.abi.ai.recall.domain.TableRelationParseDomain;
import com.dornemex.abi.server.AbiServer;
import com.dornemex.abi.server.JdbcDBExecutor;
import com.dornemex.abi.server.Repository;
import com.dornemex.abi.server.TestServer;
import com.dornemex.abi.table.domain.SourceTableDomain;
import com.dornemex.abi.table.model.RelationVO;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.llm.LlmStandIn;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The AI open API (/abi/aiOpenApi.do) on data made here: chart options, table joins, data-cloud recall and data trace.
 */
class AiOpenApiServiceTest {

    /**
     * Every call goes to this one endpoint; the method parameter selects the operation.
     */
    private static final String API = "/abi/aiOpenApi.do";
    /**
     * The tests create their tables in this database, and standIns sets it as the warehouse too,
     * so data made here is what the DC calls read.
     */
    static final String PG = "jdbc:postgresql://127.0.0.1:5432/test";
    /**
     * Set once by standIns; a non-null value means the settings are already rewritten.
     */
    private static LlmStandIn llm;
    /**
     * Subject id cached by extractedSubject; null until a build has finished.
     */
    private static String extracted;

    @BeforeAll
    static void start() throws Exception {
        // The properties are set before TestServer.start runs, so the server starts with the
        // rewritten values.
        standIns();
        TestServer.start();
    }

    /**
     * Points the LLM, embedding and warehouse settings at the stand-ins of this machine: the start starts no LLM stand-in
     * (its settings name port 8090), so the tests start one on a free port; the warehouse is the database the tests fill.
     */
    static synchronized void standIns() throws Exception {
        if (llm == null) {
            // Port 0 lets the system choose a free port; getBaseUrl then gives the address the
            // settings are pointed at.
            llm = LlmStandIn.start(0);
            Properties settings = AbiServer.loadSettings();
            // In each setting, replaces every loopback http address with any port that ends in /v1
            // with the chosen base URL, keeping the rest of the value as it is.
            for (String key : new String[]{"abi.ai.opencode.embedded.config", "abi.ai.embedding.default", "abi.ai.aicc.url"}) {
                System.setProperty(key, settings.getProperty(key).replaceAll("http://127\\.0\\.0\\.1:\\d+/v1", llm.getBaseUrl()));
            }
            // The warehouse connection targets the same database the tests fill, as user postgres
            // with an empty password.
            System.setProperty("abi.dw.jdbc.url", PG);
            System.setProperty("abi.dw.jdbc.user", "postgres");
            System.setProperty("abi.dw.jdbc.password", "");
        }
    }

    private static JSONObject call(String method, Map<String, String> form) throws Exception {
        // Copies the form because Map.of maps are immutable, then adds method; a form that already
        // holds method is overwritten.
        Map<String, String> params = new java.util.HashMap<String, String>(form);
        params.put("method", method);
        // Calls as user 1001 and returns the whole JSON answer; callers unwrap data themselves.
        return TestServer.callJson("1001", API, params);
    }

    @Test
    void chartOptionIsCleanedUp() throws Exception {
        // The option arrives inside a fenced json block with an outer option wrapper; the
        // normalised answer must keep the series data, whose second bar value is 5.
        JSONObject ok = call("normalizeEchartsOption", Map.of("option",
                "```json\n{\"option\": {\"xAxis\": {\"type\": \"category\", \"data\": [\"A\", \"B\"]}, \"yAxis\": {}, "
                        + "\"series\": [{\"type\": \"bar\", \"data\": [3, 5]}]}}\n```")).getJSONObject("data");
        assertTrue(ok.getBooleanValue("success"));
        assertEquals(5, ok.getJSONObject("data").getJSONArray("series").getJSONObject(0).getJSONArray("data").getIntValue(1));
        // Text that is not JSON must give success false in the answer rather than a failed call.
        assertFalse(call("normalizeEchartsOption", Map.of("option", "not json")).getJSONObject("data").getBooleanValue("success"));
    }

    @Test
    void tableJoinsAreInferred() throws Exception {
        // Over HTTP: tables without a model give no joins.
        JSONObject none = call("tableRelationParse", Map.of("sourceInfo", "[\"s1.orders.order\"]")).getJSONObject("data");
        assertEquals("s1.orders.order", none.getJSONArray("tables").getString(0));
        assertTrue(none.getJSONArray("joins").isEmpty());

        // The inference on a model whose relations are order -> customer -> region.
        SourceTableDomain model = new SourceTableDomain(null, null, null) {
            @Override
            public List<RelationVO> getRelationsByResourceName(String subjectId, String resourceName) {
                return List.of(relation("order", "custId", "customer", "id"), relation("customer", "regionId", "region", "id"));
            }
        };
        // Order and region share no direct relation, so the path runs through customer: two joins,
        // and customer reported as the one bridge table with the same s1.sales prefix.
        JSONObject joins = JSONObject.parseObject(new TableRelationParseDomain(model)
                .tableRelationParse(List.of("s1.sales.order", "s1.sales.region")));
        assertEquals(2, joins.getJSONArray("joins").size());
        assertEquals(List.of("s1.sales.customer"), joins.getJSONArray("bridge_tables").toJavaList(String.class));
    }

    /**
     * Builds one relation from from.fromField to to.toField.
     */
    private static RelationVO relation(String from, String fromField, String to, String toField) {
        RelationVO vo = new RelationVO();
        vo.setFromEntity(from);
        vo.setFromProperty(fromField);
        vo.setToEntity(to);
        vo.setToProperty(toField);
        return vo;
    }

    @Test
    void dataCloudRecallReadsTheWarehouse() throws Exception {
        // A fresh schema name per run, ai_dc_ plus the first eight hex digits of a UUID, keeps
        // runs apart.
        String schema = "ai_dc_" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        // JDBC connections autocommit by default, so the rows are visible to the server's own
        // connection once this block closes.
        try (Connection c = DriverManager.getConnection(PG, "postgres", ""); Statement s = c.createStatement()) {
            s.execute("CREATE SCHEMA " + schema);
            s.execute("CREATE TABLE " + schema + ".sales (region VARCHAR(20), amount INT)");
            s.execute("INSERT INTO " + schema + ".sales VALUES ('east', 3), ('west', 5)");
        }
        // With dataSourceType DC the subjectId names the schema; its one table, sales, must come
        // back with both columns as fields.
        JSONArray tables = call("getDatasetInfo", Map.of("dataSourceType", "DC",
                "param", "{\"subjectId\":\"" + schema + "\"}")).getJSONObject("data").getJSONArray("tables");
        assertEquals("sales", tables.getJSONObject(0).getString("tableName"));
        assertEquals(2, tables.getJSONObject(0).getJSONArray("fields").size());

        // Both subjectId and spaceId carry the schema name; ordered by amount, row 1 holds amount
        // 5, the west row.
        JSONObject rows = call("sqlExecute", Map.of("dataSourceType", "DC", "param", "{\"subjectId\":\"" + schema
                + "\",\"spaceId\":\"" + schema + "\",\"sql\":\"SELECT region, amount FROM sales ORDER BY amount\"}"))
                .getJSONObject("data");
        assertEquals(2, rows.getIntValue("rowCount"));
        assertEquals("west", rows.getJSONArray("data").getJSONObject(1).getString("region"));

        // Only the field the recall ran on is checked here, not the values it found.
        JSONArray values = call("recallFilterValues", Map.of("dataSourceType", "DC", "params", "[{\"query\":\"east\","
                + "\"subjectId\":\"" + schema + "\",\"tableName\":\"sales\",\"field\":\"region\"}]")).getJSONArray("data");
        assertEquals("region", values.getJSONObject(0).getString("field"));
    }

    /** A subject with AI recall enabled whose source tables are extracted into DuckDB, as the data-modelling test makes them. */
    static synchronized String extractedSubject() throws Exception {
        // Built once per JVM; synchronized, so a second caller waits for the first build and
        // reuses it instead of making a second subject.
        if (extracted != null) {
            return extracted;
        }
        // A space with a random name, then a subject in it with its AI config enabled.
        String space = TestServer.callJson("1001", "/abi/collaborationSpace.do", Map.of("method", "saveCollaborationSpace",
                "spaceModel", "{\"name\":\"ai " + UUID.randomUUID() + "\"}")).getJSONObject("data").getString("id");
        String subject = TestServer.callJson("1001", "/abi/subject.do", Map.of("method", "saveWithConfig", "modelVO",
                "{\"name\":\"ai" + UUID.randomUUID() + "\",\"spaceId\":\"" + space + "\"}", "configVO", "{\"enabled\":true}"))
                .getJSONObject("data").getString("id");
        // Both source tables are dropped and recreated each build, so orders always holds two east
        // rows and one west row.
        try (Connection c = DriverManager.getConnection(PG, "postgres", ""); Statement s = c.createStatement()) {
            s.execute("drop table if exists t005_orders");
            s.execute("create table t005_orders (id int primary key, region varchar(20), amount decimal(10,2))");
            s.execute("insert into t005_orders values (1,'east',10.5),(2,'west',20),(3,'east',30)");
            s.execute("drop table if exists t005_regions");
            s.execute("create table t005_regions (region varchar(20) primary key, manager varchar(20))");
            s.execute("insert into t005_regions values ('east','ann'),('west','bob')");
        }
        // The data connection of an earlier run is in the repository, which need not be the database above.
        new JdbcDBExecutor(Repository.get()).execute("delete from t_abi_source_connection_info where fname = ?", new Object[] { "pg005" });
        // These connection fields are reused both for saving the data source and inside each
        // model's source.
        String db = "\"dbType\":\"POSTGRESQL\",\"dbAddress\":\"127.0.0.1\",\"dbPort\":\"5432\",\"dbName\":\"test\","
                + "\"userName\":\"postgres\",\"password\":\"\",\"schema\":\"public\"";
        // The save returns the new data source id directly under data.
        String id = TestServer.callJson("1001", "/abi/datasource.do", Map.of("method", "save", "model",
                "{\"sourceName\":\"pg005\",\"isPublic\":true,\"source\":{" + db + "}}")).getString("data");
        String source = "{\"name\":\"pg005\",\"datasourceId\":\"" + id + "\"," + db + "}";
        // Regions, then orders whose region refers to them; each is extracted before the next is saved.
        String[] models = { "{\"source\":" + source + ",\"entity\":" + entity("t005_regions", "region:STRING", "manager:STRING")
                + ",\"resourceName\":\"t005_regions\"}", "{\"source\":" + source + ",\"entity\":"
                + entity("t005_orders", "id:NUMBER", "region:STRING", "amount:NUMBER") + ",\"resourceName\":\"t005_orders\",\"relations\":["
                + "{\"fromEntity\":\"t005_orders\",\"fromProperty\":\"region\",\"toEntity\":\"t005_regions\",\"toProperty\":\"region\","
                + "\"related\":\"FromNTo1\"}]}" };
        // Every modelling call carries the space and subject ids.
        Map<String, String> ids = Map.of("spaceId", space, "subjectId", subject);
        for (String model : models) {
            // Saves one model and takes the table id of the first table in the answer.
            String tableId = modeling("saveSourceTableModel", ids, "models", "[" + model + "]").getJSONArray("data")
                    .getJSONObject(0).getString("tableId");
            // Polls up to 100 times at 200 ms, about 20 seconds; on timeout the loop ends without
            // failing, so a fetch that never finishes shows up only in later assertions.
            for (int i = 0; i < 100 && !modeling("isDataFetchCompleted", ids, "tableId", tableId).getBooleanValue("data"); i++) {
                Thread.sleep(200);
            }
        }
        // Cached only after both models were saved, so a build that throws is tried again by the
        // next caller.
        extracted = subject;
        return subject;
    }

    @Test
    void abiRecallRunsOverTheSubjectsDuckDBTables() throws Exception {
        String subject = extractedSubject();
        // On the ABI channel, tables are named by subject id, a dot and the table name.
        String orders = subject + ".t005_orders";
        String regions = subject + ".t005_regions";
        JSONArray tables = call("getDatasetInfo", Map.of("channel", "ABI", "param", "{\"subjectId\":\"" + subject + "\"}"))
                .getJSONObject("data").getJSONArray("tables");
        assertEquals(2, tables.size());
        // The dataset info must list the two values of the regions table's manager column.
        assertTrue(tables.toJSONString().contains("[\"ann\",\"bob\"]"), tables.toJSONString());
        // Recalling "orders" must rank the orders table first.
        assertEquals(orders, call("recallTables", Map.of("channel", "ABI", "subjectId", subject, "query", "orders"))
                .getJSONObject("data").getJSONArray("results").getJSONObject(0).getString("tableName"));
        // Kept because its retrievalId feeds buildSchemaContext further down.
        JSONObject fields = call("recallFields", Map.of("channel", "ABI", "query", "region", "tables", "[\"" + orders + "\"]"))
                .getJSONObject("data");
        assertEquals("region", fields.getJSONArray("results").getJSONObject(0).getString("fieldName"));
        // This filter recall takes the bare table name, unlike the qualified names above, and must
        // rank east first.
        assertEquals("east", call("recallFilterValues", Map.of("channel", "ABI", "params", "[{\"query\":\"east\",\"subjectId\":\""
                + subject + "\",\"tableName\":\"t005_orders\",\"field\":\"region\"}]")).getJSONArray("data").getJSONObject(0)
                .getJSONArray("results").getJSONObject(0).getString("value"));
        // The join suggested for orders and regions must come from the saved FromNTo1 relation,
        // with regions on the right side.
        JSONObject join = call("suggestJoins", Map.of("channel", "ABI", "tables", "[\"" + orders + "\",\"" + regions + "\"]"))
                .getJSONObject("data").getJSONArray("joins").getJSONObject(0);
        assertEquals("t005_regions", join.getString("rightTable"));
        // A row count of 3 matches the three inserted orders, so the metadata reflects the fetched
        // data.
        assertEquals(3, call("getTableMetadata", Map.of("channel", "ABI", "tables", "[\"" + orders + "\"]")).getJSONArray("data")
                .getJSONObject(0).getIntValue("rowCount"));
        assertEquals("STRING", call("getFieldMetadata", Map.of("channel", "ABI", "params", "[{\"tableName\":\"" + orders
                + "\",\"fieldName\":\"region\"}]")).getJSONArray("data").getJSONObject(0).getString("fieldType"));
        // The schema context built from the earlier field recall must show the relation as region
        // -> t005_regions.region.
        assertTrue(call("buildSchemaContext", Map.of("channel", "ABI", "retrievalId", fields.getString("retrievalId")))
                .getJSONObject("data").getString("contextText").contains("region -> t005_regions.region"));
        // The SQL uses bare table names; ordered by amount the rows are 10.5, 20 and 30, so row 1
        // is the west order and carries its region's manager.
        JSONObject rows = call("sqlExecute", Map.of("channel", "ABI", "param", "{\"subjectId\":\"" + subject + "\",\"sql\":"
                + "\"SELECT o.amount, r.manager FROM t005_orders o JOIN t005_regions r ON o.region = r.region ORDER BY o.amount\"}"))
                .getJSONObject("data");
        assertEquals(3, rows.getIntValue("rowCount"));
        assertEquals("bob", rows.getJSONArray("data").getJSONObject(1).getString("manager"));
    }

    @Test
    void recalledFieldsAreMeasuresOrDimensions() throws Exception {
        // A two-word query recalls both fields; the same isMetric check then runs on the recall
        // results and on the fields used by the context built from them.
        JSONObject recalled = call("recallFields", Map.of("channel", "ABI", "query", "amount region", "tables",
                "[\"" + extractedSubject() + ".t005_orders\"]")).getJSONObject("data");
        JSONArray context = call("buildSchemaContext", Map.of("channel", "ABI", "retrievalId", recalled.getString("retrievalId")))
                .getJSONObject("data").getJSONArray("fieldsUsed");
        for (JSONArray fields : List.of(recalled.getJSONArray("results"), context)) {
            // toMap throws on a duplicate fieldName, and a field missing from the list makes
            // metric.get return null, which fails when assertTrue unboxes it.
            Map<String, Boolean> metric = fields.stream().map(JSONObject.class::cast)
                    .collect(Collectors.toMap(f -> f.getString("fieldName"), f -> f.getBooleanValue("isMetric")));
            assertTrue(metric.get("amount"), fields.toJSONString());
            assertFalse(metric.get("region"), fields.toJSONString());
        }
    }

    /** An entity of a source table with its fields, each given as name:TYPE. */
    private static String entity(String name, String... fields) {
        // Each field gets name, alias and associateName equal to its name, plus the given
        // dataType.
        StringBuilder properties = new StringBuilder();
        for (String field : fields) {
            String[] f = field.split(":");
            properties.append(properties.length() == 0 ? "" : ",").append("{\"name\":\"").append(f[0]).append("\",\"alias\":\"")
                    .append(f[0]).append("\",\"associateName\":\"").append(f[0]).append("\",\"dataType\":\"").append(f[1]).append("\"}");
        }
        // The entity alias drops the first five characters, so t005_orders becomes orders; a name
        // shorter than five characters makes substring throw.
        return "{\"name\":\"" + name + "\",\"alias\":\"" + name.substring(5) + "\",\"associateName\":\"" + name
                + "\",\"properties\":[" + properties + "]}";
    }

    private static JSONObject modeling(String method, Map<String, String> ids, String key, String value) throws Exception {
        // Copies the ids so each call can add its own method and key without changing the shared
        // map.
        Map<String, String> params = new java.util.HashMap<String, String>(ids);
        params.put("method", method);
        params.put(key, value);
        return TestServer.callJson("1001", "/abi/dataModeling.do", params);
    }

    @Test
    void chatAnswerIsTraced() throws Exception {
        // The agent server's session messages, as the OpenCode server answers them.
        HttpServer agent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        agent.createContext("/", exchange -> {
            byte[] body = ("[{\"info\":{\"role\":\"user\"},\"parts\":[{\"type\":\"text\",\"text\":\"east sales?\"}]},"
                    + "{\"info\":{\"role\":\"assistant\"},\"parts\":[{\"type\":\"text\",\"text\":\"east sales are 3\"}]}]")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        agent.start();
        // The trace call reads the agent server's messages from here; the property stays set after
        // the test ends.
        System.setProperty("abi.ai.opencode.baseurl", "http://127.0.0.1:" + agent.getAddress().getPort());
        String session = "ses_" + UUID.randomUUID();
        // The session row goes straight into the database for user 1001, with FID equal to the
        // session id.
        try (Connection c = DriverManager.getConnection(PG, "postgres", ""); PreparedStatement s = c.prepareStatement(
                "INSERT INTO T_ABI_AI_CHAT_SESSION(FID, FUSERID, FSESSIONID, FTITLE, FCREATETIME) VALUES (?, ?, ?, 't', now())")) {
            s.setString(1, session);
            s.setString(2, "1001");
            s.setString(3, session);
            s.executeUpdate();
        }
        try {
            JSONObject trace = call("trace", Map.of("sessionId", session, "context", "east", "target", "east sales are 3"))
                    .getJSONObject("data");
            // Passes if either a trace type or trace steps came back.
            assertFalse(trace.getString("traceType") == null && trace.getJSONArray("traceSteps") == null, trace.toJSONString());
            // A second identical call must return the same result, so tracing one session and
            // target gives a repeatable answer.
            assertEquals(trace, call("trace", Map.of("sessionId", session, "context", "east", "target", "east sales are 3"))
                    .getJSONObject("data"));
        } finally {
            // Stopped in finally, so a failed assertion still releases the port.
            agent.stop(0);
        }
    }
}
