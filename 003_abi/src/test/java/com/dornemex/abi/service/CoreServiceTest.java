package com.dornemex.abi.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.framework.server.dependency.ServiceFactory;
import com.dornemex.abi.common.i18n.DefaultI18nContext;
import com.dornemex.abi.config.ConfigManager;
import com.dornemex.abi.core.model.ResultWrapper;
import com.dornemex.abi.core.model.exhibition.longer.TableView;
import com.dornemex.abi.domain.AbstractDomain;
import com.dornemex.abi.domain.PostExecuteDomain;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.map.MapLoader;
import com.dornemex.abi.map.mapload.MapLibraryLoader;
import com.dornemex.abi.monitor.RuntimeMonitor;
import com.dornemex.abi.server.TestServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The analysis jobs of 003 on the sales subject. Jobs that read no data go over HTTP; the others
 * get their service as the start builds it, with the subject's creator handed in.
 */
class CoreServiceTest {

    private static final String USER = "1001";

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        // The folder of ConfigManager's local file, as the settings name it.
        if (System.getProperty("QingAnalysis.TempDir") == null) {
            System.setProperty("QingAnalysis.TempDir", System.getProperty("java.io.tmpdir"));
        }
        // As ABIMangerInitializeService registers it, until that initializer is in the build.
        ServiceFactory.regist("/abi/core.do", CoreService.class);
        // As ThemeInitializeService registers it, until that initializer is in the build.
        MapLoader.setMapLibraryLoader(new MapLibraryLoader());
        SalesSubject.make();
    }

    static Map<String, String> form(String... pairs) {
        Map<String, String> form = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            form.put(pairs[i], pairs[i + 1]);
        }
        return form;
    }

    static JSONObject http(String... pairs) throws Exception {
        return TestServer.callJson(USER, "/abi/core.do", form(pairs));
    }

    /** What the start does for a request, with the creator of the request's tag. */
    static JSONObject run(AbstractDomain.IDataSourceCreator creator, String method, String... pairs) throws Exception {
        CoreService service = new CoreService();
        UserContext userContext = new UserContext();
        userContext.setUserId(USER);
        userContext.setIi18nContext(new DefaultI18nContext());
        service.setUserContext(userContext);
        service.setDataSourceCreator(creator);
        UserContext.setCurrent(userContext);
        try {
            Method m = CoreService.class.getMethod(method, Map.class);
            return JSON.parseObject(new String((byte[]) m.invoke(service, form(pairs)), StandardCharsets.UTF_8));
        } finally {
            UserContext.setCurrent(null);
        }
    }

    private static final String DIM = "{\"name\":\"%s\",\"role\":\"dimension\"}";
    private static final String SUM = "{\"name\":\"amount\",\"role\":\"measure\",\"aggregation\":\"SUM\"}";
    private static String meta;

    /** A table of the amount by region, as the designer sends it. */
    static String model(String preferences) throws Exception {
        if (meta == null) {
            meta = run(SalesSubject.file(), "getMeta", "keepOriginalOrder", "true").getString("data");
        }
        return "{\"meta\":" + meta + ",\"model\":{\"chartType\":\"Table\",\"row\":{\"fields\":[" + String.format(DIM, "region")
                + "]},\"markFieldSet\":{\"fields\":[" + SUM + "]}}" + preferences + "}";
    }

    static String square(String chart) throws Exception {
        model("");
        return "{\"meta\":" + meta + ",\"model\":{\"chart\":" + chart + "}}";
    }

    static String table(boolean paged) {
        return "{\"chartType\":\"Table\",\"row\":{\"fields\":[" + String.format(DIM, "region") + "," + String.format(DIM, "product")
                + "]},\"marks\":{\"fields\":[" + SUM + "]},\"column\":{},\"chartProperty\":{\"type\":\"Table\",\"paginationEnabled\":"
                + paged + ",\"pageSize\":2}}";
    }

    @Test
    void tableAnalysisRunsFiltersAndWarns() throws Exception {
        AbstractDomain.IDataSourceCreator c = SalesSubject.file();
        String m = model("");
        for (JSONObject r : new JSONObject[] { run(c, "execute", "executingModelWrapper", m),
                run(c, "christmas", "executingModelWrapper", m), run(c, "filtering", "executingModelWrapper", m, "filterIndex", "0") }) {
            JSONObject view = r.getJSONObject("data").getJSONObject("tableView");
            assertEquals("[[\"East\"],[\"North\"],[\"West\"]]", view.getString("leftHead"), r.toJSONString());
            assertEquals("110.00", view.getJSONArray("cells").getJSONArray(1).getJSONObject(0).getString("text"));
        }
        assertEquals("[\"Coffee\",\"Juice\",\"Tea\"]", values(run(c, "getFilterPreparedValue", "executingModelWrapper", m,
                "field", String.format(DIM, "product"))));
        JSONObject warn = run(c, "previewWarningRule", "executingModelWrapper", m,
                "definition", "{\"name\":\"w\",\"conditionItems\":[{\"condition\":{\"conditionScript\":\"VALUE > 50\"}}]}");
        assertEquals(2, warn.getJSONObject("data").getIntValue("hitRowsCount"), warn.toJSONString());
        JSONObject brief = run(c, "previewBriefOutput", "executingModelWrapper", m,
                "definition", "{\"name\":\"b\",\"dimensionPickers\":[{}],\"measurePickers\":[{}]}");
        assertEquals("East: 30.50; North: 110.00; West: 70.00", brief.getJSONObject("data").getString("display"));
    }

    @Test
    void executeBriefOutputByName() throws Exception {
        String m = model("").replace("\"markFieldSet\":{", "\"briefOutputDefinitions\":[{\"name\":\"b\",\"dimensionPickers\":[{}],\"measurePickers\":[{}]}],\"markFieldSet\":{");
        JSONObject r = run(SalesSubject.file(), "executeBriefOutput", "executingModelWrapper", m, "paramNames", "[\"b\",\"x\"]");
        assertEquals("East: 30.50; North: 110.00; West: 70.00", r.getJSONObject("data").getJSONObject("b").getString("display"), r.toJSONString());
    }

    private static String values(JSONObject prepared) {
        return prepared.getJSONObject("data").getJSONArray("values").stream()
                .map(v -> ((JSONObject) v).getString("value")).collect(java.util.stream.Collectors.toList()).toString()
                .replace(", ", "\",\"").replace("[", "[\"").replace("]", "\"]");
    }

    @Test
    void chartAnalysisPagesTheTable() throws Exception {
        AbstractDomain.IDataSourceCreator c = SalesSubject.file();
        JSONObject first = run(c, "squareExecute", "executingModelWrapper", square(table(true)));
        JSONObject chart = first.getJSONObject("data").getJSONObject("squareView").getJSONObject("chart");
        assertEquals(3, chart.getIntValue("totalPages"), first.toJSONString());
        assertEquals("[[\"20.00\"],[\"10.50\"]]", chart.getString("values"));
        String key = chart.getString("cacheKey");
        JSONObject page = run(c, "squareTablePage", "cacheKey", key, "pageIndex", "2");
        assertEquals("[[\"40.00\"],[\"30.00\"]]", page.getJSONObject("data").getJSONObject("squareView").getJSONObject("chart").getString("values"));
        JSONObject resized = run(c, "squareTablePageSizeChange", "cacheKey", key, "newPageSize", "4");
        assertEquals(4, resized.getJSONObject("data").getJSONObject("squareView").getJSONObject("chart").getJSONArray("values").size());
        JSONObject more = run(c, "squareTableLoadMore", "cacheKey", key, "batchIndex", "1");
        assertTrue(more.getJSONObject("data").getJSONObject("squareView").getJSONObject("chart").getBooleanValue("lazyLoad"), more.toJSONString());
        assertEquals("[\"Coffee\",\"Juice\",\"Tea\"]", values(run(c, "getSquareFilterPreparedValue", "executingModelWrapper",
                square(table(false)), "field", String.format(DIM, "product"))));
        String column = "{\"chartType\":\"Column\",\"xAxis\":{\"fields\":[" + String.format(DIM, "region") + "]},\"yAxis\":{\"fields\":["
                + SUM + "]},\"series\":{},\"infomation\":{},\"chartProperty\":{\"type\":\"XSYN\"}}";
        JSONObject col = run(c, "squareExecute", "executingModelWrapper", square(column));
        assertEquals("110", col.getJSONObject("data").getJSONObject("squareView").getJSONObject("chart").getJSONArray("series")
                .getJSONObject(0).getJSONArray("nodes").getJSONObject(1).getString("value"), col.toJSONString());
        JSONObject insight = run(c, "makeBasicInsight", "executingModelWrapper", square(column));
        assertTrue(insight.getJSONObject("data").getString("groups").contains("North"), insight.toJSONString());
    }

    @Test
    void metaFormulasAndDetailRows() throws Exception {
        AbstractDomain.IDataSourceCreator c = SalesSubject.file();
        model("");
        JSONObject checked = run(c, "checkFormula", "meta", meta, "name", "f1", "formula", "[amount]*2");
        assertEquals("NUMBER", checked.getJSONObject("data").getString("dataType"), checked.toJSONString());
        assertEquals(5, run(c, "updateMeta", "meta", meta).getJSONObject("data").getJSONArray("tables").getJSONObject(0)
                .getJSONArray("fields").size());
        JSONObject rows = run(c, "getMetaTableDetailRowData", "metaTable", JSON.parseObject(meta).getJSONArray("tables").getString(0),
                "startRowNum", "0", "endRowNum", "2");
        assertEquals("[\"East\",\"Coffee\",\"2024-02-10\",\"20.00\",\"2\"]", rows.getJSONObject("data").getJSONArray("rows").getString(1));
        assertEquals("[\"East\",\"North\",\"West\"]", run(c, "getCustomizedOrderDimensionMembers", "fieldFullName", "region",
                "oriCustomOrder", "[]", "meta", meta).getString("data"));
        JSONObject nums = run(c, "getDetailRowNums", "executingModelWrapper", model(""), "coordinate", "{\"rowIndex\":0}");
        assertEquals(6, nums.getJSONObject("data").getJSONObject("dataRowInfo").getIntValue("end"), nums.toJSONString());
        JSONObject data = run(c, "getDetailRowData", "executingModelWrapper", model(""), "coordinate", "{}", "meta", meta,
                "dataRowInfo", nums.getJSONObject("data").getString("dataRowInfo"));
        assertEquals("10.50", data.getJSONObject("data").getJSONArray("dataSegment").getJSONArray(0).getString(3), data.toJSONString());
    }

    @Test
    void detailRowsFromTheCachedSubset() throws Exception {
        AbstractDomain.IDataSourceCreator c = SalesSubject.cached();
        JSONObject nums = run(c, "getDetailRowNums", "executingModelWrapper", model(""), "coordinate", "{\"rowIndex\":0}").getJSONObject("data");
        String key = nums.getString("dataSourceCacheKey");
        JSONObject member = run(c, "searchDetailRowLinkTargetForeignKeyMember", "dataSourceCacheKey", key, "row", "2", "col", "region");
        assertTrue(member.getString("data").length() > 0, member.toJSONString());
        JSONObject exported = run(c, "exportDetailRowData", "dataSourceCacheKey", key, "dataRowInfo", nums.getString("dataRowInfo"), "meta", meta);
        assertTrue(FileFactory.newFileVisitor(TempFileType.EXPORT, exported.getString("data")).exists(), exported.toJSONString());
    }

    @Test
    void linkageToBusinessFormsStoresTheMembers() throws Exception {
        JSONObject r = run(SalesSubject.file(), "searchLinkTargetForeignKeyMembers", "executingModelWrapper", model(""),
                "foreignKey", "region", "bizUiId", "b", "tag", "t", "linkageContext", "{\"forLonger\":{}}");
        assertTrue(r.getJSONObject("data").getString("foreignKeyMembersCachedId").length() > 0, r.toJSONString());
    }

    @Test
    void advancedInsightOnADateDimension() throws Exception {
        String column = "{\"chartType\":\"Column\",\"xAxis\":{\"fields\":[{\"name\":\"orderDate\",\"partValue\":\"DATE_MONTH\",\"role\":\"dimension\"}]},"
                + "\"yAxis\":{\"fields\":[" + SUM + "]},\"series\":{},\"infomation\":{},\"chartProperty\":{\"type\":\"XSYN\"}}";
        JSONObject r = run(SalesSubject.file(), "makeAdvancedInsight", "executingModelWrapper", square(column));
        assertTrue(r.getJSONObject("data").getString("groups").contains("49.5"), r.toJSONString());
    }

    /** The wrapper over the direct subject, whose fields are named after its entity. */
    static String direct(AbstractDomain.IDataSourceCreator d, String wrapper) throws Exception {
        String directMeta = run(d, "getMeta", "keepOriginalOrder", "true").getString("data");
        String model = wrapper.substring(meta.length() + 8).replaceAll("\"name\":\"(region|product|amount)\"", "\"name\":\"sales.$1\"");
        return "{\"meta\":" + directMeta + model;
    }

    @Test
    void easterReadsAPageOfTheCachedTable() throws Exception {
        AbstractDomain.IDataSourceCreator c = SalesSubject.file();
        TableView tv = ResultWrapper.decodeFromJsonString(run(c, "execute", "executingModelWrapper", model("")).getString("data")).getTableView();
        // A first part of one row, so the rest is left to the cache.
        new PostExecuteDomain().cacheNormalExhibition(c.createExhibitionCacheWriter(null), tv, 1, 1);
        JSONObject page = run(c, "easter", "cacheKey", tv.getCacheKey(), "timestamp", "7", "fromRow", "1", "rows", "2", "fromCol", "-1",
                "appendRowAtView", "0");
        assertEquals("[[\"North\"],[\"West\"]]", page.getJSONObject("data").getJSONObject("view").getString("leftHead"), page.toJSONString());
    }

    @Test
    void analysisPushedDownToSql() throws Exception {
        AbstractDomain.IDataSourceCreator d = SalesSubject.direct();
        JSONObject r = run(d, "execute", "executingModelWrapper", direct(d, model("")));
        JSONObject view = r.getJSONObject("data").getJSONObject("tableView");
        assertEquals("[[\"East\"],[\"North\"],[\"West\"]]", view.getString("leftHead"), r.toJSONString());
        assertEquals("110.00", view.getJSONArray("cells").getJSONArray(1).getJSONObject(0).getString("text"));
        JSONObject sq = run(d, "squareExecute", "executingModelWrapper", direct(d, square(table(true))));
        assertEquals("[[\"20.00\"],[\"10.50\"]]", sq.getJSONObject("data").getJSONObject("squareView").getJSONObject("chart").getString("values"), sq.toJSONString());
    }

    @Test
    void exportsTheTable() throws Exception {
        AbstractDomain.IDataSourceCreator c = SalesSubject.file();
        assertTrue(run(c, "squareExportExcel", "executingModelWrapper", square(table(false))).getString("data").matches("\\w+"));
        assertTrue(run(c, "chartExportExcel", "model", "{\"meta\":" + meta + ",\"pages\":[{\"model\":{\"chart\":" + table(false) + "}}]}")
                .getString("data").matches("\\w+"));
        for (String type : new String[] { "EXCEL", "PDF", "PNG" }) {
            JSONObject vo = new JSONObject();
            vo.put("exportType", type);
            vo.put("modelWrapper", model(",\"preferences\":{\"exhibitionStatus\":{\"width\":[120,120],\"height\":[24,24]},\"exportSetting\":\"{}\"}")
                    .replace("\"markFieldSet\":{", "\"markFieldSet\":{\"markTypes\":[\"label\"],"));
            JSONObject exported = run(c, "exportExhibition", "fileName", "sales", "model", vo.toJSONString());
            assertTrue(FileFactory.newFileVisitor(TempFileType.EXPORT, exported.getString("data")).exists(), type + exported.toJSONString());
        }
    }

    @Test
    void configManagerReadsItsDefaults() {
        assertEquals("-1", ConfigManager.getInstance().getExecutorNode().getChild("CubeMaxCell").getAttribute("value"));
        assertEquals(0.1f, RuntimeMonitor.getConfig().getUsableMemoryRatio());
    }

    @Test
    void mapTemplateFromTheMapLibrary() throws Exception {
        IFile svg = FileFactory.newPersistentFile(PersistentFileType.MAP);
        svg.write(out -> out.write("<svg><g><path name=\"East\"/></g></svg>".getBytes(StandardCharsets.UTF_8)), true);
        try (Connection c = DriverManager.getConnection(SalesSubject.PG_URL, "postgres", "");
             PreparedStatement p = c.prepareStatement("INSERT INTO T_ABI_Map_Content (FId, FMapId, FImageFileName, FSvgFileName) VALUES (?,?,?,?)")) {
            String id = java.util.UUID.randomUUID().toString();
            p.setString(1, id);
            p.setString(2, id);
            p.setString(3, "none.png");
            p.setString(4, svg.getName());
            p.executeUpdate();
            JSONObject template = http("method", "loadMapTemplate", "refToId", id, "refToFullPath", "/maps/sales");
            assertTrue(template.getJSONObject("data").getString("svg").contains("East"), template.toJSONString());
            JSONObject regions = run(SalesSubject.file(), "loadMapRegions", "refToId", id, "refToFullPath", "/maps/sales", "executingModelWrapper",
                    square("{\"chartType\":\"Column\",\"xAxis\":{\"fields\":[" + String.format(DIM, "region") + "]},\"yAxis\":{\"fields\":[" + SUM + "]}}"));
            assertEquals("[\"East\"]", regions.getJSONObject("data").getString("regions"), regions.toJSONString());
        }
    }

    @Test
    void jobsWithoutDataOverHttp() throws Exception {
        JSONObject palettes = http("method", "getPresetPalettes", "paletteGroup", "chartPalette");
        assertEquals(4, palettes.getJSONArray("data").size(), palettes.toJSONString());
        assertEquals("#5B8FF9", palettes.getJSONArray("data").getJSONObject(0).getJSONArray("colors").getString(0));
        JSONObject legend = http("method", "previewContinuousColor", "model", "{\"segment\":3,\"min\":\"0\",\"max\":\"100\",\"forward\":{},\"backward\":{}}");
        assertEquals(3, legend.getJSONObject("data").getJSONArray("segmentColor").size(), legend.toJSONString());
        JSONObject range = http("method", "parseDateRange", "dateFilter", "{}");
        assertEquals("continuousDate", range.getJSONObject("data").getString("name"), range.toJSONString());
        JSONObject gis = http("method", "getGisServerConfig");
        assertTrue(gis.getJSONObject("data").getString("host").startsWith("http://127.0.0.1:"), gis.toJSONString());
    }

}
