package com.dornemex.abi.query.sql;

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
import java.util.ArrayList;
import java.util.List;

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
}
