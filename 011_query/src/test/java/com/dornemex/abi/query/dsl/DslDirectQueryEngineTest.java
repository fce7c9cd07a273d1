/*
 * Runs one grouped query plan end to end through QueryEngineUtils against live local databases,
 * and supplies the provider and table fixtures that SqlDirectQueryEngineTest reuses. Each run
 * rebuilds the qt_order and qt_region tables, registers the order-to-region relation in the static
 * JoinGraph, then checks grouped rows, the total count and, where enabled, a two-grain plan. The
 * JoinGraph is built before any calc call and cleared in finally, because it is static state that
 * would otherwise carry into later tests.
 */
package com.dornemex.abi.query.dsl;

import com.dornemex.abi.datasource.meta.DSMetaEntity;
import com.dornemex.abi.datasource.meta.DSMetaProperty;
import com.dornemex.abi.datasource.meta.DSMetaRelation;
import com.dornemex.abi.datasource.meta.DSFieldKey;
import com.dornemex.abi.datasource.meta.DataType;
import com.dornemex.abi.datasource.model.filter.UnderDSDiscreteFilter;
import com.dornemex.abi.datasource.spec.direct.DirectDataSourceInfo;
import com.dornemex.abi.datasource.spec.direct.IDirectDataSourceProvider;
import com.dornemex.abi.query.api.common.query.DimensionQueryField;
import com.dornemex.abi.query.api.common.query.MeasureQueryField;
import com.dornemex.abi.query.api.common.query.QueryPlan;
import com.dornemex.abi.query.api.common.query.QueryTable;
import com.dornemex.abi.query.api.common.query.SortOrderType;
import com.dornemex.abi.query.api.utils.QueryEngineUtils;
import com.dornemex.abi.query.api.utils.analyse.model.JoinGraph;
import com.dornemex.abi.query.api.utils.helper.FilterExpressionHelper;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Jobs 1 and 3: a QueryPlan over two related tables, with a FilterExpressionHelper filter, pushed down through QueryEngineUtils on PostgreSQL,
 * MariaDB and DuckDB.
 */
public class DslDirectQueryEngineTest {

    /**
     * Builds a provider whose info carries only the dialect name; every getConnection call opens a
     * new JDBC connection with an empty password and ignores the timeout, and the name map sends
     * both plan tables to themselves.
     */
    public static IDirectDataSourceProvider provider(String dbType, String url, String user) {
        return new IDirectDataSourceProvider() {
            @Override
            public DirectDataSourceInfo getDirectDataSourceInfo() {
                DirectDataSourceInfo info = new DirectDataSourceInfo();
                info.setDbType(dbType);
                return info;
            }

            @Override
            public Connection getConnection(long timeout, TimeUnit timeUnit) {
                try {
                    return DriverManager.getConnection(url, user, "");
                } catch (Exception e) {
                    // Checked JDBC failures are rethrown unchecked, so an unreachable server fails
                    // the test at its first connection.
                    throw new RuntimeException(e);
                }
            }

            @Override
            public Map<String, String> getRealTableNameMap() {
                Map<String, String> map = new HashMap<>();
                map.put("qt_order", "qt_order");
                map.put("qt_region", "qt_region");
                return map;
            }
        };
    }

    /**
     * Drops and refills both tables so every run starts from the same five orders over three
     * regions, whatever an earlier test left behind.
     */
    public static void createTables(IDirectDataSourceProvider provider) throws Exception {
        try (Connection conn = provider.getConnection(1, TimeUnit.MINUTES); Statement st = conn.createStatement()) {
            st.execute("DROP TABLE IF EXISTS qt_order");
            st.execute("DROP TABLE IF EXISTS qt_region");
            st.execute("CREATE TABLE qt_region (id INTEGER, name VARCHAR(20))");
            st.execute("INSERT INTO qt_region VALUES (1, 'north'), (2, 'south'), (3, 'east')");
            st.execute("CREATE TABLE qt_order (id INTEGER, region_id INTEGER, amount DECIMAL(10,2))");
            // Per region the amounts are 10 and 20 for region 1, 7 and 3 for region 2, and 4 for
            // region 3; the assertions below are traced from these rows.
            st.execute("INSERT INTO qt_order VALUES (1, 1, 10), (2, 1, 20), (3, 2, 7), (4, 2, 3), (5, 3, 4)");
        }
    }

    /**
     * Returns a fresh plan on every call, so a caller can add paging or measures without changing
     * other runs.
     */
    public static QueryPlan plan() {
        QueryPlan plan = new QueryPlan();
        QueryTable order = new QueryTable("qt_order");
        order.addField(new MeasureQueryField("amount", "qt_order.amount", null, 2));
        order.addField(new MeasureQueryField("region_id", "qt_order.region_id", null, 2));
        QueryTable region = new QueryTable("qt_region");
        region.addField(new MeasureQueryField("name", "qt_region.name", null, 1));
        region.addField(new MeasureQueryField("id", "qt_region.id", null, 2));
        plan.addTable(order);
        plan.addTable(region);
        // Groups by a field of qt_region while the measure reads qt_order, so the query needs the
        // join registered in JoinGraph.
        plan.addDim(new DimensionQueryField("region", "region", "[qt_region.name]", 1));
        MeasureQueryField total = new MeasureQueryField("total", "total", "sum([qt_order.amount])", 2);
        total.setSortOrder(SortOrderType.DESC);
        plan.addMeasure(total);
        // Keeps orders above 3, which drops only order 4 with amount 3.
        plan.addFilter("[qt_order.amount] > 3");
        // a pushdown filter of the data source, written as a formula by FilterExpressionHelper
        UnderDSDiscreteFilter notEast = new UnderDSDiscreteFilter(new DSFieldKey("qt_region", "name"));
        notEast.setFilterMode("WILDCARD");
        notEast.setWildcardCondition("NotEqual");
        notEast.setWildcardValue("EAST");
        plan.addFilter(FilterExpressionHelper.convertSinglePushdownToExpression(notEast));
        return plan;
    }

    /**
     * Declares the single many-to-one left join from qt_order.region_id to qt_region.id that
     * connects the two plan tables.
     */
    public static List<DSMetaRelation> relations() {
        DSMetaProperty regionId = new DSMetaProperty("region_id", "region_id", DataType.INT, null, false, 0);
        DSMetaProperty id = new DSMetaProperty("id", "id", DataType.INT, null, false, 0);
        return Collections.singletonList(new DSMetaRelation(new DSMetaEntity("qt_order", "qt_order"),
                new DSMetaEntity("qt_region", "qt_region"), regionId, id,
                DSMetaRelation.DSMetaRelationType.nToOne, DSMetaRelation.DSMetaJoinType.LeftJoin, 0));
    }

    /**
     * Shared body of the three database tests; grains turns on the extra plan with a region-grain
     * measure.
     */
    void runOn(IDirectDataSourceProvider provider, boolean grains) throws Exception {
        createTables(provider);
        JoinGraph.builtJoinGraph(relations());
        try {
            List<String> rows = new ArrayList<>();
            QueryEngineUtils.calc(plan(), provider, (row, queryPlan) -> {
                rows.add(row.getData("region") + "=" + ((BigDecimal) row.getData("total")).intValue());
                return true;
            });
            // With east and order 4 gone, north sums 10 + 20 = 30 and south keeps only 7, and the
            // descending sort on total puts north first.
            assertEquals("[north=30, south=7]", rows.toString());
            // Two groups survive the filters, so the count is 2.
            assertEquals(2, QueryEngineUtils.calcTotalCount(plan(), provider));
            // the total of a paged plan counts every row, not the page
            QueryPlan paged = plan();
            // Offset 1 and limit 1 leave one row in the page, yet the count must still be 2.
            paged.setOffset(1);
            paged.setLimit(1);
            assertEquals(2, QueryEngineUtils.calcTotalCount(paged, provider));
            if (grains) {
                // a measure of the region grain splits the plan into two grain queries, full-joined
                QueryPlan plan = plan();
                // Counting region ids gives 1 per region rather than 2 for north's two orders, so
                // this measure is counted on rows of qt_region alone.
                plan.addMeasure(new MeasureQueryField("cnt", "cnt", "count([qt_region.id])", 2));
                List<String> grainRows = new ArrayList<>();
                QueryEngineUtils.calc(plan, provider, (row, queryPlan) -> grainRows.add(row.getData("region") + "="
                        + ((BigDecimal) row.getData("total")).intValue() + "/" + row.getData("cnt")));
                // Sorting first keeps the check independent of the order in which the joined grain
                // results arrive.
                Collections.sort(grainRows);
                assertEquals("[north=30/1, south=7/1]", grainRows.toString());
            }
        } finally {
            // Clears the static join graph even when an assertion fails, so the next test starts
            // without this relation.
            JoinGraph.clear();
        }
    }

    @Test
    void postgresql() throws Exception {
        runOn(provider("POSTGRESQL", "jdbc:postgresql://127.0.0.1:5432/test", "postgres"), true);
    }

    @Test
    void mariadb() throws Exception {
        // MariaDB runs only the single-grain checks.
        runOn(provider("MYSQL", "jdbc:mariadb://127.0.0.1:3306/test", "root"), false);
    }

    @Test
    void duckdb() throws Exception {
        // The database file lives in a new temporary directory, so each run starts from an empty
        // file; no user name is passed.
        String file = Files.createTempDirectory("qt").resolve("q.duckdb").toString();
        runOn(provider("DUCKDB", "jdbc:duckdb:" + file, null), true);
    }
}
