/*
 * Exercises the analysis service end to end by checking the JSON each job returns against known
 * sales figures. Most tests post forms through TestServer to /abi/core.do with the subject's tag.
 * The pushed-down tests instead build a CoreService in process with run and call its public
 * Map-taking methods by reflection. Request wrappers are assembled as plain JSON strings by model,
 * square, table and direct, all resting on the meta that model fetches once and keeps in a static
 * field. The figures come from region totals of East 30.50, North 110.00 and West 70.00, six
 * region-product rows, and five fields per detail row.
 */
package com.dornemex.abi.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.i18n.DefaultI18nContext;
import com.dornemex.abi.config.ConfigManager;
import com.dornemex.abi.core.engine.AbstractEngine;
import com.dornemex.abi.core.engine.runner.longer.MdEngineRunner;
import com.dornemex.abi.core.engine.runner.square.EngineRunnerFactory;
import com.dornemex.abi.core.model.ModelJsonDecoder;
import com.dornemex.abi.core.model.ResultWrapper;
import com.dornemex.abi.core.model.analysis.common.DataDetailPagination;
import com.dornemex.abi.core.model.analysis.longer.AnalyticalModel;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.core.model.exhibition.common.chart.TreeChartModel;
import com.dornemex.abi.core.model.exhibition.longer.ICell;
import com.dornemex.abi.core.model.exhibition.longer.TableView;
import com.dornemex.abi.core.model.exhibition.longer.cell.RectTreeCell;
import com.dornemex.abi.domain.AbstractDomain;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.monitor.RuntimeMonitor;
import com.dornemex.abi.monitor.config.IPerformanceConfig;
import com.dornemex.abi.monitor.config.PerformanceConfig;
import com.dornemex.abi.server.JdbcDBExecutor;
import com.dornemex.abi.server.Repository;
import com.dornemex.abi.server.TestServer;
import com.dornemex.abi.util.JsonUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The analysis jobs of 003 on the sales subject, over HTTP on a tag of the user's session; the
 * jobs pushed down to SQL get their service as the start builds it, with the direct creator handed in.
 */
class CoreServiceTest {

    /**
     * User id sent with every TestServer call and set on the context that run builds, so both
     * paths read the subject as the same user.
     */
    private static final String USER = "1001";

    /**
     * Runs once before all tests; the server is started before SalesSubject.make, and every helper
     * except run posts to that server.
     */
    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        SalesSubject.make();
    }

    /**
     * Reads the arguments as key-value pairs in order, so ("a","1","b","2") gives {a=1, b=2}; an
     * odd count fails on pairs[i + 1], and a repeated key keeps its last value.
     */
    static Map<String, String> form(String... pairs) {
        Map<String, String> form = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            form.put(pairs[i], pairs[i + 1]);
        }
        return form;
    }

    /** The method of /abi/core.do on the source of the tag. */
    static JSONObject http(String tag, String method, String... pairs) throws Exception {
        // The method and tag are put after the caller's pairs, so they replace any pair with the
        // same key; a null tag sends the job without one, as the jobs that need no subject do.
        Map<String, String> form = form(pairs);
        form.put("method", method);
        if (tag != null) {
            form.put("tag", tag);
        }
        return TestServer.callJson(USER, "/abi/core.do", form);
    }

    /** What the start does for a request, with the given creator. */
    static JSONObject run(AbstractDomain.IDataSourceCreator creator, String method, String... pairs) throws Exception {
        // Wires the service by hand with the same user, a default i18n context and the given data
        // source creator, instead of going through the server.
        CoreService service = new CoreService();
        UserContext userContext = new UserContext();
        userContext.setUserId(USER);
        userContext.setIi18nContext(new DefaultI18nContext());
        service.setUserContext(userContext);
        service.setDataSourceCreator(creator);
        // The current context is set for the call and cleared in finally, so a failing job does
        // not leave this user on the test thread for later tests.
        UserContext.setCurrent(userContext);
        try {
            // getMethod finds only public methods taking a single Map; the job's return value is
            // cast to byte[], decoded as UTF-8 and parsed like an HTTP reply.
            Method m = CoreService.class.getMethod(method, Map.class);
            return JSON.parseObject(new String((byte[]) m.invoke(service, form(pairs)), StandardCharsets.UTF_8));
        } finally {
            UserContext.setCurrent(null);
        }
    }

    /**
     * Template for a dimension field; String.format fills in the field name.
     */
    private static final String DIM = "{\"name\":\"%s\",\"role\":\"dimension\"}";
    /**
     * The one measure every model uses: amount summed, which yields the region totals the tests
     * check.
     */
    private static final String SUM = "{\"name\":\"amount\",\"role\":\"measure\",\"aggregation\":\"SUM\"}";
    /**
     * Filled on the first call to model and reused after that; direct cuts wrappers by its length,
     * so it must be the same meta that built them.
     */
    private static String meta;

    /** A table of the amount by region, as the designer sends it. */
    static String model(String preferences) throws Exception {
        // Fetches the subject's meta once, with its original field order kept.
        if (meta == null) {
            meta = http(SalesSubject.tag(USER), "getMeta", "keepOriginalOrder", "true").getString("data");
        }
        // Puts region on the rows and the amount sum in the marks; preferences is appended inside
        // the wrapper after the model object, so it must be empty or begin with a comma, as in
        // ",\"preferences\":{...}".
        return "{\"meta\":" + meta + ",\"model\":{\"chartType\":\"Table\",\"row\":{\"fields\":[" + String.format(DIM, "region")
                + "]},\"markFieldSet\":{\"fields\":[" + SUM + "]}}" + preferences + "}";
    }

    /**
     * Calls model only to make sure meta is loaded, then wraps a chart definition in the
     * chart-analysis shape, with the chart under model.chart.
     */
    static String square(String chart) throws Exception {
        model("");
        return "{\"meta\":" + meta + ",\"model\":{\"chart\":" + chart + "}}";
    }

    /**
     * Rows are region then product with a page size of 2, so the six region-product rows page as
     * East, North, West when pagination is on.
     */
    static String table(boolean paged) {
        return "{\"chartType\":\"Table\",\"row\":{\"fields\":[" + String.format(DIM, "region") + "," + String.format(DIM, "product")
                + "]},\"marks\":{\"fields\":[" + SUM + "]},\"column\":{},\"chartProperty\":{\"type\":\"Table\",\"paginationEnabled\":"
                + paged + ",\"pageSize\":2}}";
    }

    @Test
    void tableAnalysisRunsFiltersAndWarns() throws Exception {
        String c = SalesSubject.tag(USER);
        String m = model("");
        // The same wrapper goes through execute, christmas and filtering with filter 0; each reply
        // must hold the same table.
        for (JSONObject r : new JSONObject[] { http(c, "execute", "executingModelWrapper", m),
                http(c, "christmas", "executingModelWrapper", m), http(c, "filtering", "executingModelWrapper", m, "filterIndex", "0") }) {
            JSONObject view = r.getJSONObject("data").getJSONObject("tableView");
            assertEquals("[[\"East\"],[\"North\"],[\"West\"]]", view.getString("leftHead"), r.toJSONString());
            // Cell row 1 is North, the second region in order, whose amount sums to 110.00.
            assertEquals("110.00", view.getJSONArray("cells").getJSONArray(1).getJSONObject(0).getString("text"));
        }
        // The filter choices of product come back sorted by name.
        assertEquals("[\"Coffee\",\"Juice\",\"Tea\"]", values(http(c, "getFilterPreparedValue", "executingModelWrapper", m,
                "field", String.format(DIM, "product"))));
        // With VALUE > 50 the rule hits North at 110.00 and West at 70.00 but not East at 30.50,
        // hence two rows.
        JSONObject warn = http(c, "previewWarningRule", "executingModelWrapper", m,
                "definition", "{\"name\":\"w\",\"conditionItems\":[{\"condition\":{\"conditionScript\":\"VALUE > 50\"}}]}");
        assertEquals(2, warn.getJSONObject("data").getIntValue("hitRowsCount"), warn.toJSONString());
        // With one empty dimension picker and one empty measure picker, the brief lists every
        // region with its total.
        JSONObject brief = http(c, "previewBriefOutput", "executingModelWrapper", m,
                "definition", "{\"name\":\"b\",\"dimensionPickers\":[{}],\"measurePickers\":[{}]}");
        assertEquals("East: 30.50; North: 110.00; West: 70.00", brief.getJSONObject("data").getString("display"));
    }

    @Test
    void executeBriefOutputByName() throws Exception {
        // Stores definition b inside the model by inserting briefOutputDefinitions just before
        // markFieldSet; the request asks for b and x, x having no definition, and only b's display
        // is checked.
        String m = model("").replace("\"markFieldSet\":{", "\"briefOutputDefinitions\":[{\"name\":\"b\",\"dimensionPickers\":[{}],\"measurePickers\":[{}]}],\"markFieldSet\":{");
        JSONObject r = http(SalesSubject.tag(USER), "executeBriefOutput", "executingModelWrapper", m, "paramNames", "[\"b\",\"x\"]");
        assertEquals("East: 30.50; North: 110.00; West: 70.00", r.getJSONObject("data").getJSONObject("b").getString("display"), r.toJSONString());
    }

    private static String values(JSONObject prepared) {
        // Turns the list [Coffee, Juice, Tea] into ["Coffee","Juice","Tea"] by text replacement,
        // so it only holds for values without ", " or brackets.
        return prepared.getJSONObject("data").getJSONArray("values").stream()
                .map(v -> ((JSONObject) v).getString("value")).collect(java.util.stream.Collectors.toList()).toString()
                .replace(", ", "\",\"").replace("[", "[\"").replace("]", "\"]");
    }

    @Test
    void pageBreakInNestedGroupsRepeatsTheSubtotalOfEachLevel() throws Exception {
        // Product and qty are dimensions with subtotals shown, so a page break inside a group has
        // a subtotal to repeat at two levels.
        String sub = "{\"name\":\"%s\",\"role\":\"dimension\",\"isShowSubtotal\":true}";
        String t = "{\"chartType\":\"Table\",\"row\":{\"fields\":[" + String.format(sub, "product") + "," + String.format(sub, "qty")
                + "," + String.format(DIM, "region") + "]},\"marks\":{\"fields\":[" + SUM + "]},\"column\":{},\"chartProperty\":"
                + "{\"type\":\"Table\",\"paginationEnabled\":true,\"pageSize\":3,\"columnTotalSubtotal\":true}}";
        // Runs on the subject of manyTag rather than tag, with three rows per page.
        JSONObject r = http(SalesSubject.manyTag(USER), "squareExecute", "executingModelWrapper", square(t));
        // The first page breaks inside (Tea, 1) and Tea: it repeats the subtotal of (Tea, 1), then the one of Tea.
        JSONArray rows = r.getJSONObject("data").getJSONObject("squareView").getJSONObject("chart").getJSONArray("rows");
        // Row 2 is the third row of the first page, and cell 1 sits at the qty level, which shows
        // the subtotal label.
        assertEquals("小计", rows.getJSONObject(2).getJSONArray("cells").getJSONObject(1).getString("value"), r.toJSONString());
    }

    @Test
    void chartAnalysisPagesTheTable() throws Exception {
        String c = SalesSubject.tag(USER);
        // Six rows at two per page give three pages; the first page is East's two rows, 20.00 and
        // 10.50.
        JSONObject first = http(c, "squareExecute", "executingModelWrapper", square(table(true)));
        JSONObject chart = first.getJSONObject("data").getJSONObject("squareView").getJSONObject("chart");
        assertEquals(3, chart.getIntValue("totalPages"), first.toJSONString());
        assertEquals("[[\"20.00\"],[\"10.50\"]]", chart.getString("values"));
        // Later paging calls need only this cache key and no longer send the model.
        String key = chart.getString("cacheKey");
        // Page index 2 is the third page, West's rows 40.00 and 30.00, so pages count from zero.
        JSONObject page = http(c, "squareTablePage", "cacheKey", key, "pageIndex", "2");
        assertEquals("[[\"40.00\"],[\"30.00\"]]", page.getJSONObject("data").getJSONObject("squareView").getJSONObject("chart").getString("values"));
        JSONObject resized = http(c, "squareTablePageSizeChange", "cacheKey", key, "newPageSize", "4");
        assertEquals(4, resized.getJSONObject("data").getJSONObject("squareView").getJSONObject("chart").getJSONArray("values").size());
        JSONObject more = http(c, "squareTableLoadMore", "cacheKey", key, "batchIndex", "1");
        assertTrue(more.getJSONObject("data").getJSONObject("squareView").getJSONObject("chart").getBooleanValue("lazyLoad"), more.toJSONString());
        // Candidates for r_1, the product column, come in the order the rows show them, unlike the
        // sorted filter choices checked next.
        JSONObject candidates = http(c, "squareTableFilterCandidates", "cacheKey", key, "columnKey", "r_1", "type", "rowDim");
        assertEquals("[\"Coffee\",\"Tea\",\"Juice\"]", candidates.getJSONObject("data").getString("candidates"), candidates.toJSONString());
        assertEquals("[\"Coffee\",\"Juice\",\"Tea\"]", values(http(c, "getSquareFilterPreparedValue", "executingModelWrapper",
                square(table(false)), "field", String.format(DIM, "product"))));
        // Sorts the first row dimension descending and keeps only East and North, so North's 60.00
        // and 50.00 come before East's 20.00 and 10.50.
        JSONObject headed = http(c, "squareExecute", "executingModelWrapper", square(table(false).replace("\"pageSize\"",
                "\"headerSortConfig\":{\"dimSorts\":{\"row_0\":\"DESC\"}},\"headerFilterConfig\":{\"filters\":[{\"type\":\"rowDim\","
                + "\"key\":\"r_0\",\"values\":[\"East\",\"North\"]}]},\"pageSize\"")));
        assertEquals("[[\"60.00\"],[\"50.00\"],[\"20.00\"],[\"10.50\"]]",
                headed.getJSONObject("data").getJSONObject("squareView").getJSONObject("chart").getString("values"), headed.toJSONString());
        // A column chart of the amount by region; node 1 of the first series is North, whose total
        // shows as 110 without the table's decimals.
        String column = "{\"chartType\":\"Column\",\"xAxis\":{\"fields\":[" + String.format(DIM, "region") + "]},\"yAxis\":{\"fields\":["
                + SUM + "]},\"series\":{},\"infomation\":{},\"chartProperty\":{\"type\":\"XSYN\"}}";
        JSONObject col = http(c, "squareExecute", "executingModelWrapper", square(column));
        assertEquals("110", col.getJSONObject("data").getJSONObject("squareView").getJSONObject("chart").getJSONArray("series")
                .getJSONObject(0).getJSONArray("nodes").getJSONObject(1).getString("value"), col.toJSONString());
        // The basic insight runs on the same column chart, and its groups must name North.
        JSONObject insight = http(c, "makeBasicInsight", "executingModelWrapper", square(column));
        assertTrue(insight.getJSONObject("data").getString("groups").contains("North"), insight.toJSONString());
    }

    @Test
    void metaFormulasAndDetailRows() throws Exception {
        String c = SalesSubject.tag(USER);
        model("");
        // Checks a formula against the meta; doubling the amount still gives a NUMBER.
        JSONObject checked = http(c, "checkFormula", "meta", meta, "name", "f1", "formula", "[amount]*2");
        assertEquals("NUMBER", checked.getJSONObject("data").getString("dataType"), checked.toJSONString());
        // The first meta table has five fields, matching the five values of each detail row read
        // below.
        assertEquals(5, http(c, "updateMeta", "meta", meta).getJSONObject("data").getJSONArray("tables").getJSONObject(0)
                .getJSONArray("fields").size());
        // Reads detail rows 0 to 2 of the meta's first table; row 1 is an East coffee sale of
        // 20.00 with a qty of 2.
        JSONObject rows = http(c, "getMetaTableDetailRowData", "metaTable", JSON.parseObject(meta).getJSONArray("tables").getString(0),
                "startRowNum", "0", "endRowNum", "2");
        assertEquals("[\"East\",\"Coffee\",\"2024-02-10\",\"20.00\",\"2\"]", rows.getJSONObject("data").getJSONArray("rows").getString(1));
        assertEquals("[\"East\",\"North\",\"West\"]", http(c, "getCustomizedOrderDimensionMembers", "fieldFullName", "region",
                "oriCustomOrder", "[]", "meta", meta).getString("data"));
        // Finds the detail rows behind row 0 of the table; the returned dataRowInfo is sent back
        // as is to fetch those rows.
        JSONObject nums = http(c, "getDetailRowNums", "executingModelWrapper", model(""), "coordinate", "{\"rowIndex\":0}");
        assertEquals(6, nums.getJSONObject("data").getJSONObject("dataRowInfo").getIntValue("end"), nums.toJSONString());
        JSONObject data = http(c, "getDetailRowData", "executingModelWrapper", model(""), "coordinate", "{}", "meta", meta,
                "dataRowInfo", nums.getJSONObject("data").getString("dataRowInfo"));
        assertEquals("10.50", data.getJSONObject("data").getJSONArray("dataSegment").getJSONArray(0).getString(3), data.toJSONString());
    }

    @Test
    void detailRunnerHandsItsPageAndTotalToTheEngine() throws Exception {
        AbstractDomain.IDataSourceCreator d = SalesSubject.direct();
        // Decodes the paged-off table wrapper rewritten for the direct subject, then builds the
        // detail runner on the same creator.
        SquareModel model = ModelJsonDecoder.decodeForExecuting(direct(d, square(table(false)))).getSquareModel();
        com.dornemex.abi.core.engine.runner.square.EngineRunnerForDataDetail runner =
                EngineRunnerFactory.createEngineRunnerForDataDetail(d, model, new DefaultI18nContext(), true);
        runner.setCalculateTotal(true);
        // The engine must receive exactly the pagination and total flag set on the runner; the
        // limit of 3 is the second argument here.
        runner.setDataDetailPagination(new DataDetailPagination(2, 3));
        AbstractEngine.IDataDetailIntercepter intercepter = runner.run(null).getDataDetailIntercepter();
        assertEquals(3, intercepter.getDataDetailPagination().getLimit());
        assertTrue(intercepter.isCalcTotalCount());
    }

    @Test
    void mdRunnerDropsTheFilterWithItsField() throws Exception {
        // Adds product as a filter field with a discrete filter, inserted just before
        // markFieldSet.
        AnalyticalModel model = ModelJsonDecoder.decodeForExecuting(model("").replace("\"markFieldSet\":{", "\"filterFieldSet\":{\"fields\":["
                + String.format(DIM, "product") + "],\"filters\":[{\"name\":\"discrete\"}]},\"markFieldSet\":{")).getAnalyticalModel();
        // Only the constructor runs; the assertion checks how it changed the decoded model.
        new MdEngineRunner(null, model);
        // A plain dimension is no parent-child one: the field goes, and its filter with it.
        assertEquals(0, model.getFilterFieldSet().getFilters().size());
    }

    @Test
    void rectTreeCellDecodesAsItself() {
        // A tree cell with a size ratio and a chart, round-tripped through the result wrapper's
        // JSON.
        RectTreeCell cell = new RectTreeCell();
        cell.setSizeRatio("0.5");
        cell.setChart(new TreeChartModel());
        TableView view = new TableView();
        view.getCells().add(new ICell[] { cell });
        ResultWrapper wrapper = new ResultWrapper();
        wrapper.setTableView(view);
        ICell decoded = ResultWrapper.decodeFromJsonString(JsonUtil.encodeToString(wrapper)).getTableView().getCells().get(0)[0];
        // Decoding must give back a RectTreeCell that still holds its chart, not a plainer cell
        // type.
        assertTrue(decoded instanceof RectTreeCell && ((RectTreeCell) decoded).getChart() != null, decoded.getClass().getName());
    }

    @Test
    void detailRowsFromTheCachedSubset() throws Exception {
        String c = SalesSubject.tag(USER);
        // The reply carries a cache key for the detail subset, which the next two calls use
        // instead of rerunning the analysis.
        JSONObject nums = http(c, "getDetailRowNums", "executingModelWrapper", model(""), "coordinate", "{\"rowIndex\":0}").getJSONObject("data");
        String key = nums.getString("dataSourceCacheKey");
        // Looks up the linked member for row 2 and the region column of the cached subset; only a
        // non-empty answer is required.
        JSONObject member = http(c, "searchDetailRowLinkTargetForeignKeyMember", "dataSourceCacheKey", key, "row", "2", "col", "region");
        assertTrue(member.getString("data").length() > 0, member.toJSONString());
        JSONObject exported = http(c, "exportDetailRowData", "dataSourceCacheKey", key, "dataRowInfo", nums.getString("dataRowInfo"), "meta", meta,
                "executingModelWrapper", model(""), "coordinate", "{\"rowIndex\":0}");
        // The export answers with a file name, which must exist among the temporary export files.
        assertTrue(FileFactory.newFileVisitor(TempFileType.EXPORT, exported.getString("data")).exists(), exported.toJSONString());
    }

    @Test
    void linkageToBusinessFormsStoresTheMembers() throws Exception {
        // The members for the region foreign key are stored for business form b, and the reply
        // must carry the id they are stored under.
        JSONObject r = http(SalesSubject.tag(USER), "searchLinkTargetForeignKeyMembers", "executingModelWrapper", model(""),
                "foreignKey", "region", "bizUiId", "b", "linkageContext", "{\"forLonger\":{}}");
        assertTrue(r.getJSONObject("data").getString("foreignKeyMembersCachedId").length() > 0, r.toJSONString());
    }

    @Test
    void advancedInsightOnADateDimension() throws Exception {
        // The x axis is orderDate cut to months through partValue, so the insight groups by date
        // part rather than by raw value.
        String column = "{\"chartType\":\"Column\",\"xAxis\":{\"fields\":[{\"name\":\"orderDate\",\"partValue\":\"DATE_MONTH\",\"role\":\"dimension\"}]},"
                + "\"yAxis\":{\"fields\":[" + SUM + "]},\"series\":{},\"infomation\":{},\"chartProperty\":{\"type\":\"XSYN\"}}";
        JSONObject r = http(SalesSubject.tag(USER), "makeAdvancedInsight", "executingModelWrapper", square(column));
        assertTrue(r.getJSONObject("data").getString("groups").contains("49.5"), r.toJSONString());
    }

    /** The wrapper over the direct subject, whose fields are named after its entity. */
    static String direct(AbstractDomain.IDataSourceCreator d, String wrapper) throws Exception {
        // Fetches the meta of the direct subject in process, where field names carry the sales
        // prefix.
        String directMeta = run(d, "getMeta", "keepOriginalOrder", "true").getString("data");
        // Skips the 8 characters of {"meta": plus the HTTP meta to keep the rest from ,"model":
        // on, then renames region, product and amount to sales.region and so on.
        String model = wrapper.substring(meta.length() + 8).replaceAll("\"name\":\"(region|product|amount)\"", "\"name\":\"sales.$1\"");
        return "{\"meta\":" + directMeta + model;
    }

    @Test
    void easterReadsTheRowsAfterTheFirstPart() throws Exception {
        // The subject of manyTag has SalesSubject.REGIONS regions, more than the 100 a chart
        // returns at first.
        String c = SalesSubject.manyTag(USER);
        String lines = model("").replace("\"chartType\":\"Table\"", "\"chartType\":\"Line\"");
        JSONObject view = http(c, "execute", "executingModelWrapper", lines).getJSONObject("data").getJSONObject("tableView");
        // A chart answers with its first hundred rows, the rest is read from the cache.
        assertEquals(100, view.getJSONArray("leftHead").size(), view.toJSONString());
        // Asks the cache for 50 rows from row 100, all columns, and expects exactly the REGIONS -
        // 100 rows after the first hundred, starting at R100.
        JSONObject page = http(c, "easter", "cacheKey", view.getString("cacheKey"), "timestamp", "7", "fromRow", "100", "rows", "50",
                "fromCol", "-1", "appendRowAtView", "0");
        JSONObject rest = page.getJSONObject("data").getJSONObject("view");
        assertEquals(SalesSubject.REGIONS - 100, rest.getIntValue("rows"), page.toJSONString());
        assertEquals("[\"R100\"]", rest.getJSONArray("leftHead").getString(0));
    }

    @Test
    void analysisPushedDownToSql() throws Exception {
        AbstractDomain.IDataSourceCreator d = SalesSubject.direct();
        // The same table as the HTTP test, run over the direct creator; it must give the same
        // regions and North total.
        JSONObject r = run(d, "execute", "executingModelWrapper", direct(d, model("")));
        JSONObject view = r.getJSONObject("data").getJSONObject("tableView");
        assertEquals("[[\"East\"],[\"North\"],[\"West\"]]", view.getString("leftHead"), r.toJSONString());
        assertEquals("110.00", view.getJSONArray("cells").getJSONArray(1).getJSONObject(0).getString("text"));
        // The paged square table over the direct subject must give the same first page, East's
        // 20.00 and 10.50.
        JSONObject sq = run(d, "squareExecute", "executingModelWrapper", direct(d, square(table(true))));
        assertEquals("[[\"20.00\"],[\"10.50\"]]", sq.getJSONObject("data").getJSONObject("squareView").getJSONObject("chart").getString("values"), sq.toJSONString());
    }

    @Test
    void exportsTheTable() throws Exception {
        String c = SalesSubject.tag(USER);
        // Both Excel exports answer with a file id of word characters only.
        assertTrue(http(c, "squareExportExcel", "executingModelWrapper", square(table(false))).getString("data").matches("\\w+"));
        assertTrue(http(c, "chartExportExcel", "model", "{\"meta\":" + meta + ",\"pages\":[{\"model\":{\"chart\":" + table(false) + "}}]}")
                .getString("data").matches("\\w+"));
        // Each of the three export types must write a file among the temporary exports.
        for (String type : new String[] { "EXCEL", "PDF", "PNG" }) {
            JSONObject vo = new JSONObject();
            vo.put("exportType", type);
            // The preferences give column widths, row heights and a string export setting, and
            // labels are added to the marks so the exhibition has text to draw.
            vo.put("modelWrapper", model(",\"preferences\":{\"exhibitionStatus\":{\"width\":[120,120],\"height\":[24,24]},\"exportSetting\":\"{}\"}")
                    .replace("\"markFieldSet\":{", "\"markFieldSet\":{\"markTypes\":[\"label\"],"));
            JSONObject exported = http(c, "exportExhibition", "fileName", "sales", "model", vo.toJSONString());
            assertTrue(FileFactory.newFileVisitor(TempFileType.EXPORT, exported.getString("data")).exists(), type + exported.toJSONString());
        }
    }

    /**
     * Posts a form to another service path as the same user, for jobs outside /abi/core.do.
     */
    static JSONObject call(String path, String... pairs) throws Exception {
        return TestServer.callJson(USER, path, form(pairs));
    }

    @Test
    void publishedChartGetsTheImageOfItsChart() throws Exception {
        model("");
        String column = "{\"chartType\":\"Column\",\"xAxis\":{\"fields\":[" + String.format(DIM, "region") + "]},\"yAxis\":{\"fields\":["
                + SUM + "]},\"series\":{},\"infomation\":{},\"chartProperty\":{\"type\":\"XSYN\"}}";
        // A random space name keeps repeated runs from clashing on an existing space.
        String space = call("/abi/collaborationSpace.do", "method", "saveCollaborationSpace", "spaceModel",
                "{\"name\":\"space " + java.util.UUID.randomUUID() + "\"}").getJSONObject("data").getString("id");
        String subject = call("/abi/subject.do", "method", "saveOrUpdateSubject", "model",
                "{\"name\":\"sales\",\"spaceId\":\"" + space + "\",\"subjectDirectoryId\":\"\"}").getString("data");
        String resource = "{\"subjectId\":\"" + subject + "\",\"resourceType\":\"";
        // Saves a resource of type 0 under the subject, then one of type 2 whose id becomes the
        // chart.
        call("/abi/subjectResource.do", "method", "saveOrUpdateResource", "model", resource + "0\",\"resourceName\":\"t\"}");
        String chart = call("/abi/subjectResource.do", "method", "saveOrUpdateResource", "model",
                resource + "2\",\"resourceName\":\"c\"}").getJSONObject("data").getString("id");
        // The chart reads the sales file through its tag, the tag standing as its table.
        call("/abi/chart.do", "method", "saveChartContent", "resourceId", chart, "tableId", SalesSubject.tag(USER), "model",
                "{\"meta\":" + meta + ",\"pages\":[{\"type\":\"S\",\"model\":{\"chart\":" + column + "}}]}");
        String dir = call("/abi/dataPortal.do", "method", "saveDirectory", "spaceId", space, "name", "top").getString("data");
        // Published with no image of its own: 001 draws the chart in process.
        String record = call("/abi/publishRecord.do", "method", "savePublishRecord", "spaceId", space, "model",
                "{\"name\":\"p\",\"targetType\":\"0\",\"directoryId\":\"" + dir + "\",\"sourceId\":\"" + chart
                        + "\",\"sourceType\":\"0\",\"users\":[{\"value\":\"1002\"}]}").getJSONObject("data").getString("recordId");
        // The publish record's detail gives the path of the image made at publish time.
        String image = call("/abi/publishRecord.do", "method", "getPublishRecordDetail", "spaceId", space, "id", record)
                .getJSONObject("data").getString("imagePath");
        byte[] bytes = FileFactory.newFileVisitor(PersistentFileType.CARD_THUMBNAIL, image).getInputStream().readAllBytes();
        // Bytes 1 to 3 of a PNG file are the ASCII letters PNG, which confirms the image format
        // before decoding it.
        assertEquals("PNG", new String(bytes, 1, 3, StandardCharsets.US_ASCII));
        // Drawn at the size of a published chart's image.
        java.awt.image.BufferedImage png = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(bytes));
        assertEquals("360x240", png.getWidth() + "x" + png.getHeight(), image);
    }

    @Test
    void memoryMonitorRefusesAnAnalysisBeyondItsBudget() throws Exception {
        // DefaultConfig.xml, merged into the local file of QingAnalysis.TempDir.
        assertEquals("0.1", ConfigManager.getInstance().getExecutorNode().getChild("UsableMemoryRatio").getAttribute("value"));
        assertEquals(0.1f, RuntimeMonitor.getConfig().getUsableMemoryRatio());
        // A usable memory ratio of 0 leaves no budget, so the monitor must refuse the next
        // analysis.
        RuntimeMonitor.setConfig(new IPerformanceConfig() {
            public float getUsableMemoryRatio() {
                return 0;
            }

            public long getMaxCubeCells() {
                return -1;
            }
        });
        try {
            JSONObject r = http(SalesSubject.tag(USER), "execute", "executingModelWrapper", model(""));
            // The refusal comes back as error code 205401 in the reply.
            assertEquals(205401, r.getIntValue("errorCode"), r.toJSONString());
        } finally {
            // Puts a fresh config back even if the assertion fails, so later tests keep a working
            // budget.
            RuntimeMonitor.setConfig(new PerformanceConfig());
        }
    }

    @Test
    void dashboardsAndSchemesReadTheSubject() throws Exception {
        String tag = SalesSubject.tag(USER);
        // 002's runtime dashboard on AbstractDashboardService: the bound meta and a filter's choices.
        JSONObject bound = call("/abi/dashboardRuntime.do", "method", "getWidgetBoundMeta", "tag", tag);
        assertEquals(5, bound.getJSONObject("data").getJSONArray("tables").getJSONObject(0).getJSONArray("fields").size(), bound.toJSONString());
        JSONObject choices = call("/abi/dashboardRuntime.do", "method", "getFilterPreparedValue", "tag", tag,
                "formalizedType", "Discrete", "metaFieldFullName", "product", "orderByAsc", "true");
        assertEquals("[\"Coffee\",\"Juice\",\"Tea\"]", values(choices));
        // 001's dashboard design on AbstractABIDashboardService.
        JSONObject design = call("/abi/dashboardDesign.do", "method", "getFilterPreparedValue", "tag", tag,
                "key", "region", "orderByAsc", "true");
        assertEquals("[\"East\",\"North\",\"West\"]", values(design));
        // 002's scheme of an asked view, the model made by the Generator.
        JSONObject scheme = call("/abi/schemaManage.do", "method", "schemaManage_askDataLoadContent", "tableId", tag,
                "viewInfos", "[{\"title\":\"t\",\"type\":\"Column\",\"dimensions\":[{\"field\":\"region\"}],"
                        + "\"measures\":[{\"field\":\"amount\",\"aggregation\":\"SUM\"}]}]");
        // The expected schema type is 3, and the content must describe a column chart.
        assertEquals(3, scheme.getJSONObject("data").getIntValue("schemaType"), scheme.toJSONString());
        assertTrue(scheme.getJSONObject("data").getString("schemaContent").contains("Column"), scheme.toJSONString());
    }

    @Test
    void mapTemplateFromTheMapLibrary() throws Exception {
        // Writes a small SVG with one path named East into the persistent map files.
        IFile svg = FileFactory.newPersistentFile(PersistentFileType.MAP);
        svg.write(out -> out.write("<svg><g><path name=\"East\"/></g></svg>".getBytes(StandardCharsets.UTF_8)), true);
        String id = java.util.UUID.randomUUID().toString();
        // Registers the SVG in the map table under one id used for both FId and FMapId, which the
        // map jobs then take as refToId.
        new JdbcDBExecutor(Repository.get()).execute("INSERT INTO T_ABI_Map_Content (FId, FMapId, FImageFileName, FSvgFileName) VALUES (?,?,?,?)",
                new Object[] { id, id, "none.png", svg.getName() });
        // Loading the template needs no subject, so the request carries no tag.
        JSONObject template = http(null, "loadMapTemplate", "refToId", id, "refToFullPath", "/maps/sales");
        assertTrue(template.getJSONObject("data").getString("svg").contains("East"), template.toJSONString());
        // Only East of the three regions has a matching path in the SVG, so it is the only region
        // returned.
        JSONObject regions = http(SalesSubject.tag(USER), "loadMapRegions", "refToId", id, "refToFullPath", "/maps/sales", "executingModelWrapper",
                square("{\"chartType\":\"Column\",\"xAxis\":{\"fields\":[" + String.format(DIM, "region") + "]},\"yAxis\":{\"fields\":[" + SUM + "]}}"));
        assertEquals("[\"East\"]", regions.getJSONObject("data").getString("regions"), regions.toJSONString());
    }

    @Test
    void mapTemplateWithADoctypeReadsWithoutItsDtd() throws Exception {
        // The DOCTYPE names an svg11.dtd that is not present, so the parse must succeed without
        // reading it.
        com.dornemex.abi.common.xml.IXmlElement svg = com.dornemex.abi.common.xml.XmlUtil.loadRootElement(new java.io.ByteArrayInputStream(
                "<!DOCTYPE svg SYSTEM \"svg11.dtd\"><svg><g><path name=\"East\"/></g></svg>".getBytes(StandardCharsets.UTF_8)));
        assertEquals("East", svg.getChild("g").getChild("path").getAttribute("name"));
    }

    @Test
    void jobsWithoutDataOverHttp() throws Exception {
        // The chart palette group has four palettes, the first starting with #5B8FF9.
        JSONObject palettes = http(null, "getPresetPalettes", "paletteGroup", "chartPalette");
        assertEquals(4, palettes.getJSONArray("data").size(), palettes.toJSONString());
        assertEquals("#5B8FF9", palettes.getJSONArray("data").getJSONObject(0).getJSONArray("colors").getString(0));
        // A continuous color scale from 0 to 100 split into 3 segments gives three segment colors.
        JSONObject legend = http(null, "previewContinuousColor", "model", "{\"segment\":3,\"min\":\"0\",\"max\":\"100\",\"forward\":{},\"backward\":{}}");
        assertEquals(3, legend.getJSONObject("data").getJSONArray("segmentColor").size(), legend.toJSONString());
        // An empty date filter still parses, as a continuousDate range.
        JSONObject range = http(null, "parseDateRange", "dateFilter", "{}");
        assertEquals("continuousDate", range.getJSONObject("data").getString("name"), range.toJSONString());
        // The GIS server host answers with a loopback address.
        JSONObject gis = http(null, "getGisServerConfig");
        assertTrue(gis.getJSONObject("data").getString("host").startsWith("http://127.0.0.1:"), gis.toJSONString());
        // The map designer previews a single triangle region and returns SVG carrying its name.
        JSONObject map = call("/abi/mapDesigner.do", "method", "preview", "model",
                "{\"width\":40,\"height\":30,\"regions\":[{\"name\":\"north\",\"path\":\"M0 0 L40 0 L40 15 Z\"}]}");
        assertTrue(map.getString("data").contains("name=\"north\""), map.toJSONString());
    }

}
