package com.dornemex.abi.query.sql;

import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.spec.direct.DirectDataSourceInfo;
import com.dornemex.abi.datasource.spec.direct.IDirectDataSourceProvider;
import com.dornemex.abi.query.api.common.query.DimensionQueryField;
import com.dornemex.abi.query.api.common.query.MeasureQueryField;
import com.dornemex.abi.query.api.common.query.QueryPlan;
import com.dornemex.abi.query.api.common.query.QueryTable;
import com.dornemex.abi.query.api.common.query.SortOrderType;
import com.dornemex.abi.query.dsl.DslDirectQueryEngineTest;
import com.dornemex.abi.query.sql.context.dialect.exp.registry.DialectFunctionRegistry;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

/**
 * Job 2: one QueryPlan translated to PostgreSQL and StarRocks SQL by SqlDirectQueryEngine, both run
 * on PostgreSQL.
 */
class SqlDirectQueryEngineTest {

    static QueryPlan plan() {
        QueryPlan plan = new QueryPlan();
        QueryTable order = new QueryTable("qt_order");
        order.addField(new MeasureQueryField("amount", "qt_order.amount", null, 2));
        order.addField(new MeasureQueryField("region_id", "qt_order.region_id", null, 2));
        plan.addTable(order);
        DimensionQueryField dim = new DimensionQueryField("region", "region", "[qt_order.region_id]", 2);
        dim.setSortOrder(SortOrderType.ASC);
        plan.addDim(dim);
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
                    return Collections.singletonMap("orders", "qt_order_h24b");
                }
            };
            try (Connection c = provider.getConnection(1, TimeUnit.MINUTES); Statement st = c.createStatement()) {
                st.execute("DROP TABLE IF EXISTS qt_order_h24b");
                st.execute("CREATE TABLE qt_order_h24b (id INTEGER, amount DECIMAL(10,2))");
                st.execute("INSERT INTO qt_order_h24b VALUES (1, 10), (2, 20.5), (3, 7)");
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
