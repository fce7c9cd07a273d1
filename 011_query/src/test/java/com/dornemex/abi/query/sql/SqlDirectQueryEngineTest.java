package com.dornemex.abi.query.sql;

import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.spec.direct.DirectDataSourceInfo;
import com.dornemex.abi.datasource.spec.direct.IDirectDataSourceProvider;
import com.dornemex.abi.query.api.common.query.DimensionQueryField;
import com.dornemex.abi.query.api.common.query.MeasureQueryField;
import com.dornemex.abi.query.api.common.query.QueryPlan;
import com.dornemex.abi.query.api.common.query.QueryTable;
import com.dornemex.abi.query.api.common.query.SortOrderType;
import com.dornemex.abi.query.api.utils.QueryEngineUtils;
import com.dornemex.abi.query.dsl.DslDirectQueryEngineTest;
import com.dornemex.abi.query.sql.context.dialect.exp.registry.DialectFunctionRegistry;
import com.dornemex.abi.query.sql.converter.sql.clause.FromClause;
import com.dornemex.abi.query.sql.converter.sql.dsl.StrSqlTable;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 2: one QueryPlan translated to PostgreSQL and StarRocks SQL by SqlDirectQueryEngine, both run
 * on PostgreSQL.
 */
class SqlDirectQueryEngineTest {

    static QueryPlan regionPlan() {
        QueryPlan plan = new QueryPlan();
        QueryTable order = new QueryTable("qt_order");
        order.addField(new MeasureQueryField("amount", "qt_order.amount", null, 2));
        order.addField(new MeasureQueryField("region_id", "qt_order.region_id", null, 2));
        plan.addTable(order);
        DimensionQueryField dim = new DimensionQueryField("region", "region", "[qt_order.region_id]", 2);
        dim.setSortOrder(SortOrderType.ASC);
        plan.addDim(dim);
        return plan;
    }

    static QueryPlan plan() {
        QueryPlan plan = regionPlan();
        plan.addMeasure(new MeasureQueryField("total", "total", "sum([qt_order.amount])", 2));
        plan.addMeasure(new MeasureQueryField("big", "big", "sum(if([qt_order.amount] > 5, 1, 0))", 2));
        plan.addFilter("or([qt_order.amount] > 3, [qt_order.region_id] = 1)");
        return plan;
    }

    @Test
    void samePlanInBothDialects() throws Exception {
        for (String dialect : new String[]{"POSTGRESQL", "STARROCKS"}) {
            IDirectDataSourceProvider provider = DslDirectQueryEngineTest.provider(dialect,
                    "jdbc:postgresql://127.0.0.1:5432/test", "postgres");
            DslDirectQueryEngineTest.createTables(provider);
            SqlDirectQueryEngine engine = new SqlDirectQueryEngine();
            engine.setDataSourceInfoProvider(provider);
            List<String> rows = new ArrayList<>();
            engine.setResultProcessor((row, queryPlan) -> {
                rows.add(row.getData("region") + ":" + ((BigDecimal) row.getData("total")).intValue()
                        + "/" + ((BigDecimal) row.getData("big")).intValue());
                return true;
            });
            engine.calc(plan());
            assertEquals("[1:30/2, 2:7/1, 3:4/0]", rows.toString(), dialect);
        }
        // the @SqlFunctionBinding scan gives each dialect its own date functions
        DialectFunctionRegistry registry = DialectFunctionRegistry.getInstance();
        assertNotEquals(registry.get("year", "postgresql").get().toSql("d"),
                registry.get("year", "starrocks").get().toSql("d"));
    }

    static Object formula(IDirectDataSourceProvider provider, String formula, int dataType) throws Exception {
        return formula(provider, formula, dataType, false);
    }

    static Object formula(IDirectDataSourceProvider provider, String formula, int dataType, boolean dsl) throws Exception {
        QueryPlan plan = new QueryPlan();
        QueryTable t = new QueryTable("qt_order");
        t.addField(new MeasureQueryField("d", "qt_order.d", null, 4));
        t.addField(new MeasureQueryField("s", "qt_order.s", null, 1));
        t.addField(new MeasureQueryField("n", "qt_order.n", null, 2));
        plan.addTable(t);
        plan.addMeasure(new MeasureQueryField("r", "r", formula, dataType));
        List<Object> r = new ArrayList<>();
        if (dsl) {
            QueryEngineUtils.calc(plan, provider, (row, queryPlan) -> r.add(row.getData("r")));
        } else {
            SqlDirectQueryEngine engine = new SqlDirectQueryEngine();
            engine.setDataSourceInfoProvider(provider);
            engine.setResultProcessor((row, queryPlan) -> r.add(row.getData("r")));
            engine.calc(plan);
        }
        Object v = r.get(0);
        return v instanceof Calendar ? new SimpleDateFormat("yyyy-MM-dd").format(((Calendar) v).getTime())
                : v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v;
    }

    @Test
    void formulaFunctionsOnPostgresql() throws Exception {
        IDirectDataSourceProvider provider = DslDirectQueryEngineTest.provider("POSTGRESQL",
                "jdbc:postgresql://127.0.0.1:5432/test", "postgres");
        try (Connection c = provider.getConnection(1, TimeUnit.MINUTES); Statement st = c.createStatement()) {
            st.execute("DROP TABLE IF EXISTS qt_order");
            st.execute("CREATE TABLE qt_order (d DATE, s VARCHAR(20), n INTEGER)");
            st.execute("INSERT INTO qt_order VALUES (DATE '2025-11-30', 'abcabc', 13)");
        }
        // 2025-11-30 is a Sunday: it starts its Sunday-to-Saturday week, in both query engines
        for (boolean dsl : new boolean[]{false, true}) {
            assertEquals("2025-11-30", formula(provider, "firstday([qt_order.d], \"WD\")", 4, dsl));
            assertEquals("2025-12-06", formula(provider, "lastday([qt_order.d], \"WD\")", 4, dsl));
            assertEquals("6", formula(provider, "search(\"C\", [qt_order.s], 4)", 2, dsl));
        }
        assertEquals("29", formula(provider, "datediff(date(2023, 11, 1), [qt_order.d], \"YD\")", 2));
        assertEquals("0", formula(provider, "find(\"z\", [qt_order.s], 4)", 2));
        assertEquals("13.00", formula(provider, "format([qt_order.n], \"#,##0.00\")", 1).toString().trim());
        assertEquals("-12.5", formula(provider, "tonumber(\"-12.5\")", 2));
        assertEquals("abcXbc", formula(provider, "replace([qt_order.s], 4, 1, \"X\")", 1));
        assertEquals("0.5625", formula(provider, "time([qt_order.n], 30, 0)", 2));
    }

    static IDirectDataSourceProvider formulaTable(String dbType, String url, String user) throws Exception {
        IDirectDataSourceProvider provider = DslDirectQueryEngineTest.provider(dbType, url, user);
        try (Connection c = provider.getConnection(1, TimeUnit.MINUTES); Statement st = c.createStatement()) {
            st.execute("DROP TABLE IF EXISTS qt_order");
            st.execute("CREATE TABLE qt_order (d DATE, s VARCHAR(20), n INTEGER)");
            st.execute("INSERT INTO qt_order VALUES (DATE '2025-11-30', 'abcabc', 13)");
        }
        return provider;
    }

    @Test
    void searchFromAPositionOnMariadb() throws Exception {
        // MySQL sources take the StarRocks dialect, whose databases have a two-argument INSTR
        IDirectDataSourceProvider provider = formulaTable("MYSQL", "jdbc:mariadb://127.0.0.1:3306/test", "root");
        assertEquals("6", formula(provider, "search(\"C\", [qt_order.s], 4)", 2));
    }

    @Test
    void numberFormatsOnDuckdb() throws Exception {
        IDirectDataSourceProvider provider = formulaTable("DUCKDB",
                "jdbc:duckdb:" + Files.createTempDirectory("qt").resolve("q.duckdb"), null);
        // an integer column, which printf's %f refuses as it is
        assertEquals("13.00", formula(provider, "format([qt_order.n], \"0.00\")", 1, true));
        // a literal suffix whose letters are date tokens: it stays a number format
        assertEquals("13.00 days", formula(provider, "format([qt_order.n], \"0.00 days\")", 1, true));
    }

    @Test
    void fromClauseKnowsTheTablesAddedToIt() {
        FromClause from = new FromClause();
        from.addTable(new StrSqlTable("qt_order"));
        assertTrue(from.hasContainTable("qt_order"));
    }

    @Test
    void negationsAndConstantsFirstKeepTheirMeaning() throws Exception {
        IDirectDataSourceProvider provider = DslDirectQueryEngineTest.provider("POSTGRESQL",
                "jdbc:postgresql://127.0.0.1:5432/test", "postgres");
        DslDirectQueryEngineTest.createTables(provider);
        QueryPlan plan = regionPlan();
        plan.addMeasure(new MeasureQueryField("neg", "neg", "sum(-([qt_order.amount] + 1))", 2));
        plan.addFilter("'5' < [qt_order.amount]");
        SqlDirectQueryEngine engine = new SqlDirectQueryEngine();
        engine.setDataSourceInfoProvider(provider);
        List<String> rows = new ArrayList<>();
        engine.setResultProcessor((row, queryPlan) ->
                rows.add(row.getData("region") + ":" + ((BigDecimal) row.getData("neg")).intValue()));
        engine.calc(plan);
        assertEquals("[1:-32, 2:-8]", rows.toString());
    }

    static QueryPlan flagPlan() {
        QueryPlan plan = new QueryPlan();
        QueryTable t = new QueryTable("qt_flag");
        t.addField(new MeasureQueryField("id", "qt_flag.id", null, 2));
        t.addField(new MeasureQueryField("flag", "qt_flag.flag", null, 1));
        plan.addTable(t);
        DimensionQueryField id = new DimensionQueryField("id", "id", "[qt_flag.id]", 2);
        id.setSortOrder(SortOrderType.ASC);
        plan.addDim(id);
        plan.addDim(new DimensionQueryField("flag", "flag", "[qt_flag.flag]", 1));
        return plan;
    }

    @Test
    void rowsKeepNullFlagsAndProcessorFailuresSurface() throws Exception {
        IDirectDataSourceProvider provider = DslDirectQueryEngineTest.provider("POSTGRESQL",
                "jdbc:postgresql://127.0.0.1:5432/test", "postgres");
        try (Connection c = provider.getConnection(1, TimeUnit.MINUTES); Statement st = c.createStatement()) {
            st.execute("DROP TABLE IF EXISTS qt_flag");
            st.execute("CREATE TABLE qt_flag (id INTEGER, flag BOOLEAN)");
            st.execute("INSERT INTO qt_flag VALUES (1, true), (2, NULL)");
        }
        SqlDirectQueryEngine engine = new SqlDirectQueryEngine();
        engine.setDataSourceInfoProvider(provider);
        List<Object> flags = new ArrayList<>();
        engine.setResultProcessor((row, queryPlan) -> flags.add(row.getData("flag")));
        engine.calc(flagPlan());
        assertEquals("[true, null]", flags.toString());

        // a row the processor fails on fails the query instead of ending it early
        SqlDirectQueryEngine failing = new SqlDirectQueryEngine();
        failing.setDataSourceInfoProvider(provider);
        failing.setResultProcessor((row, queryPlan) -> {
            throw new IllegalStateException("row " + row.getData("id"));
        });
        Exception e = assertThrows(Exception.class, () -> failing.calc(flagPlan()));
        assertEquals("row 1", ExceptionUtils.getRootCause(e).getMessage());
    }

    @Test
    void planTableNamesGoToTheProvidersTables() throws Exception {
        String[][] dbs = {{"POSTGRESQL", "jdbc:postgresql://127.0.0.1:5432/test", "postgres"},
                {"STARROCKS", "jdbc:mariadb://127.0.0.1:3306/test", "root"}};
        for (String[] db : dbs) {
            IDirectDataSourceProvider base = DslDirectQueryEngineTest.provider(db[0], db[1], db[2]);
            IDirectDataSourceProvider provider = new IDirectDataSourceProvider() {
                public DirectDataSourceInfo getDirectDataSourceInfo() {
                    return base.getDirectDataSourceInfo();
                }

                public Connection getConnection(long timeout, TimeUnit unit) throws AbstractDataSourceException {
                    return base.getConnection(timeout, unit);
                }

                public Map<String, String> getRealTableNameMap() {
                    return Collections.singletonMap("orders", "qt_orders");
                }
            };
            try (Connection c = provider.getConnection(1, TimeUnit.MINUTES); Statement st = c.createStatement()) {
                st.execute("DROP TABLE IF EXISTS qt_orders");
                st.execute("CREATE TABLE qt_orders (id INTEGER, amount DECIMAL(10,2))");
                st.execute("INSERT INTO qt_orders VALUES (1, 10), (2, 20.5), (3, 7)");
            }
            QueryPlan plan = new QueryPlan();
            QueryTable t = new QueryTable("orders");
            t.addField(new MeasureQueryField("amount", "orders.amount", null, 2));
            plan.addTable(t);
            plan.addMeasure(new MeasureQueryField("total", "total", "sum([orders.amount])", 2));
            SqlDirectQueryEngine engine = new SqlDirectQueryEngine();
            engine.setDataSourceInfoProvider(provider);
            List<Object> totals = new ArrayList<>();
            engine.setResultProcessor((row, queryPlan) -> totals.add(row.getData("total")));
            engine.calc(plan);
            assertEquals("[37.50]", totals.toString(), db[0]);
        }
    }
}
