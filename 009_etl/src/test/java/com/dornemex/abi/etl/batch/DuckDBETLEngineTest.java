package com.dornemex.abi.etl.batch;

import com.dornemex.abi.etl.batch.analysis.ExecutionPlanAwareEngine;
import com.dornemex.abi.etl.batch.analysis.ExecutionPlanConfig;
import com.dornemex.abi.etl.batch.api.ExecutionMode;
import com.dornemex.abi.etl.batch.api.TransformResult;
import com.dornemex.abi.etl.batch.config.AggregateLookupConfig;
import com.dornemex.abi.etl.batch.config.CalculatedFieldConfig;
import com.dornemex.abi.etl.batch.config.FilterConfig;
import com.dornemex.abi.etl.batch.config.JoinConfig;
import com.dornemex.abi.etl.batch.config.LookupConfig;
import com.dornemex.abi.etl.batch.config.PaginationConfig;
import com.dornemex.abi.etl.batch.config.SortConfig;
import com.dornemex.abi.etl.batch.config.UnionConfig;
import com.dornemex.abi.etl.batch.connection.DuckDBConnectionFactory;
import com.dornemex.abi.etl.batch.core.DuckDBETLEngine;
import com.dornemex.abi.etl.batch.operators.AggregateLookupOperator;
import com.dornemex.abi.etl.batch.operators.CalculatedFieldOperator;
import com.dornemex.abi.etl.batch.operators.FilterOperator;
import com.dornemex.abi.etl.batch.operators.OutputOperator;
import com.dornemex.abi.etl.batch.operators.SortOperator;
import com.dornemex.abi.etl.batch.operators.SourceOperator;
import com.dornemex.abi.etl.batch.querydsl.DynamicRelationalPath;
import com.dornemex.abi.etl.batch.querydsl.QueryDslSqlFactory;
import com.dornemex.abi.etl.batch.querydsl.QueryDslSqlGenerator;
import com.dornemex.abi.etl.batch.registry.OperatorRegistry;
import com.dornemex.abi.etl.batch.runtime.Edge;
import com.dornemex.abi.etl.batch.runtime.GraphRuntimeModel;
import com.dornemex.abi.etl.batch.runtime.OutputVertex;
import com.dornemex.abi.etl.batch.runtime.SourceVertex;
import com.dornemex.abi.etl.batch.runtime.TransformVertex;
import com.dornemex.abi.etl.batch.runtime.Vertex;
import com.dornemex.abi.etl.batch.runtime.VertexType;
import com.querydsl.sql.SQLTemplates;
import com.querydsl.sql.dml.SQLInsertClause;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DuckDBETLEngineTest {

    @Test
    void batchGraphOnDuckDB() throws Exception {
        // Registered by 013's DataTableInitializeService at the start
        OperatorRegistry registry = OperatorRegistry.getInstance();
        registry.registerOperator(VertexType.SOURCE, SourceOperator.class);
        registry.registerOperator(VertexType.FILTER, FilterOperator.class);
        registry.registerOperator(VertexType.CALCULATED_FIELD, CalculatedFieldOperator.class);
        registry.registerOperator(VertexType.AGGREGATE_LOOKUP, AggregateLookupOperator.class);
        registry.registerOperator(VertexType.OUTPUT, OutputOperator.class);

        DuckDBConnectionFactory factory = new DuckDBConnectionFactory();
        Connection conn = factory.getConnection();
        try (Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE orders_a (id INTEGER, cust_id INTEGER, amount DOUBLE)");
            st.execute("INSERT INTO orders_a VALUES (1, 1, 5), (2, 1, 20), (3, 2, 30)");
            st.execute("CREATE TABLE orders_b (id INTEGER, cust_id INTEGER, amount DOUBLE)");
            st.execute("INSERT INTO orders_b VALUES (4, 2, 40), (5, 3, 50)");
            st.execute("CREATE TABLE customers (cid INTEGER, cname VARCHAR)");
            st.execute("INSERT INTO customers VALUES (1, 'ann'), (2, 'bob'), (3, 'cid')");
            st.execute("CREATE TABLE regions (rcid INTEGER, region VARCHAR)");
            st.execute("INSERT INTO regions VALUES (1, 'north'), (2, 'south')");
        }

        List<Vertex> v = new ArrayList<>();
        List<Edge> e = new ArrayList<>();
        v.add(new SourceVertex("sa", "orders_a", "src", "orders_a"));
        v.add(new SourceVertex("sb", "orders_b", "src", "orders_b"));
        v.add(new SourceVertex("sc", "customers", "src", "customers"));
        v.add(new TransformVertex("u1", "union", VertexType.UNION, new UnionConfig(Arrays.asList(
                new UnionConfig.UnionSource("a", "orders a", "sa"),
                new UnionConfig.UnionSource("b", "orders b", "sb")), false)));
        v.add(new TransformVertex("f1", "filter", VertexType.FILTER, new FilterConfig(Collections.singletonList(
                new FilterConfig.FilterItem("amount", ">", 10)))));
        v.add(new TransformVertex("c1", "calc", VertexType.CALCULATED_FIELD, new CalculatedFieldConfig(Collections.singletonList(
                new CalculatedFieldConfig.CalculatedField("double_amt", "[amount] * 2", "DOUBLE")))));
        v.add(new TransformVertex("j1", "join", VertexType.JOIN, new JoinConfig(Collections.singletonList(
                new JoinConfig.JoinKey("cust_id", "cid")), JoinConfig.JoinType.INNER, "u1", "sc")));
        v.add(new TransformVertex("l1", "lookup", VertexType.LOOKUP, new LookupConfig("regions", Collections.singletonList(
                new LookupConfig.JoinKey("cust_id", "rcid")), LookupConfig.JoinType.LEFT)));
        v.add(new TransformVertex("o1", "sort", VertexType.SORT, new SortConfig(Collections.singletonList(
                new SortConfig.SortItem("amount", "DESC")))));
        v.add(new TransformVertex("p1", "page", VertexType.PAGINATION, new PaginationConfig(2, 1)));
        v.add(new OutputVertex("out", "out", "result"));
        String[][] edges = {{"sa", "u1"}, {"sb", "u1"}, {"u1", "j1"}, {"sc", "j1"}, {"j1", "f1"}, {"f1", "c1"},
                {"c1", "l1"}, {"l1", "o1"}, {"o1", "p1"}, {"p1", "out"}};
        for (String[] edge : edges) {
            e.add(new Edge(edge[0], edge[1]));
        }
        GraphRuntimeModel model = new GraphRuntimeModel();
        model.setVertexes(v);
        model.setEdges(e);
        model.setOutputVertexId("out");

        DuckDBETLEngine engine = new DuckDBETLEngine(factory);
        engine.validateModel(model);
        TransformResult result = engine.execute(model);

        // amount > 10 leaves 20, 30, 40, 50; sorted DESC and paged (2 rows from offset 1): 40, 30
        assertEquals(2, result.getRowCount());
        assertEquals(4, result.getTotalCount());
        List<String> rows = new ArrayList<>();
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT amount, double_amt, cname, region FROM " + result.getOutputTableName())) {
            while (rs.next()) {
                rows.add(rs.getInt(1) + "/" + rs.getInt(2) + "/" + rs.getString(3) + "/" + rs.getString(4));
            }
        }
        assertEquals(Arrays.asList("40/80/bob/south", "30/60/bob/south"), rows);
        factory.close();
    }

    @Test
    void filterAndCalculatedField() throws Exception {
        OperatorRegistry registry = OperatorRegistry.getInstance();
        registry.registerOperator(VertexType.SOURCE, SourceOperator.class);
        registry.registerOperator(VertexType.FILTER, FilterOperator.class);
        registry.registerOperator(VertexType.CALCULATED_FIELD, CalculatedFieldOperator.class);
        registry.registerOperator(VertexType.OUTPUT, OutputOperator.class);
        DuckDBConnectionFactory factory = new DuckDBConnectionFactory();
        try (Statement st = factory.getConnection().createStatement()) {
            st.execute("CREATE TABLE goals (id INTEGER, total DOUBLE, target DOUBLE, label VARCHAR)");
            st.execute("INSERT INTO goals VALUES (1, 30.5, 25, 'ok'), (2, 20, 30.25, 'why?'), (3, 10, 15, 'ok'), (4, 50, 40, 'ok')");
        }
        Vertex calc = new TransformVertex("c", "calc", VertexType.CALCULATED_FIELD, new CalculatedFieldConfig(Collections.singletonList(
                new CalculatedFieldConfig.CalculatedField("gap", "[total] - [target]", "number"))));
        // as 013 builds it, a filter on a calculated field comes after it: row 2 (gap -10.25) goes
        assertEquals(Arrays.asList("1/5.5", "4/10.0"), runChain(factory, calc, new TransformVertex("f", "filter",
                VertexType.FILTER, new FilterConfig(Arrays.asList(new FilterConfig.FilterItem("target", ">", 20),
                        new FilterConfig.FilterItem("gap", ">", -8))))));
        // a filter before the calculated field is fused with it: the gaps keep their decimals
        assertEquals(Arrays.asList("1/5.5", "2/-10.25", "4/10.0"), runChain(factory, new TransformVertex("f", "filter",
                VertexType.FILTER, new FilterConfig(Collections.singletonList(new FilterConfig.FilterItem("target", ">", 20)))), calc));
        // the fused filter keeps a question mark in its value as text
        assertEquals(Collections.singletonList("2/-10.25"), runChain(factory, new TransformVertex("f", "filter",
                VertexType.FILTER, new FilterConfig(Collections.singletonList(new FilterConfig.FilterItem("label", "=", "why?")))), calc));
        // a sort on the calculated field after it orders the rows by it
        registry.registerOperator(VertexType.SORT, SortOperator.class);
        assertEquals(Arrays.asList("4/10.0", "1/5.5", "3/-5.0", "2/-10.25"), runChain(factory, calc, new TransformVertex("o", "sort",
                VertexType.SORT, new SortConfig(Collections.singletonList(new SortConfig.SortItem("gap", "DESC"))))));
        // a function of several arguments gets all of them
        assertEquals(Arrays.asList("4/50.0", "1/30.5", "2/30.25", "3/15.0"), runChain(factory, new TransformVertex("c", "calc",
                VertexType.CALCULATED_FIELD, new CalculatedFieldConfig(Collections.singletonList(new CalculatedFieldConfig.CalculatedField(
                        "gap", "GREATEST([total], [target])", "number")))), new TransformVertex("o", "sort",
                VertexType.SORT, new SortConfig(Collections.singletonList(new SortConfig.SortItem("gap", "DESC"))))));
        Vertex tag = new TransformVertex("c", "calc", VertexType.CALCULATED_FIELD, new CalculatedFieldConfig(Collections.singletonList(
                new CalculatedFieldConfig.CalculatedField("gap", "'No-' || [label] || '+'", "varchar"))));
        Vertex filter = new TransformVertex("f", "filter", VertexType.FILTER, new FilterConfig(Collections.singletonList(
                new FilterConfig.FilterItem("target", ">", 20))));
        // signs inside a quoted text stay as written, with the filter fused in front or after the field
        assertEquals(Arrays.asList("1/No-ok+", "2/No-why?+", "4/No-ok+"), runChain(factory, ExecutionMode.STRICT, filter, tag));
        assertEquals(Arrays.asList("1/No-ok+", "2/No-why?+", "4/No-ok+"), runChain(factory, ExecutionMode.STRICT, tag, filter));
        // a fault-tolerant run keeps strlen and string_split, whose names end in len and split
        Vertex len = new TransformVertex("c", "calc", VertexType.CALCULATED_FIELD, new CalculatedFieldConfig(Collections.singletonList(
                new CalculatedFieldConfig.CalculatedField("gap", "strlen([label]) + len(string_split([label], 'h'))", "integer"))));
        assertEquals(Arrays.asList("1/3", "2/6", "4/3"), runChain(factory, ExecutionMode.FAULT_TOLERANT, len, filter));
        factory.close();
    }

    @Test
    void planAnalysisEstimatesTheSourceRows() throws Exception {
        DuckDBConnectionFactory factory = new DuckDBConnectionFactory();
        try (Statement st = factory.getConnection().createStatement()) {
            st.execute("CREATE TABLE plan_amounts (id INTEGER, amount DOUBLE)");
            st.execute("INSERT INTO plan_amounts VALUES (1, 5), (2, 20), (3, 30), (4, 7)");
        }
        GraphRuntimeModel model = new GraphRuntimeModel();
        model.setVertexes(new ArrayList<>(Collections.singletonList(new SourceVertex("s", "plan", "src", "plan_amounts"))));
        // DuckDB's EXPLAIN shows the estimate as "~4 Rows"
        assertEquals(4L, new ExecutionPlanAwareEngine(factory, new ExecutionPlanConfig(true)).analyzeOnly(model).getTotalEstimatedRows());
        factory.close();
    }

    @Test
    void tablePathFillsAnInsertFromABean() throws Exception {
        DuckDBConnectionFactory factory = new DuckDBConnectionFactory();
        Connection conn = factory.getConnection();
        try (Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE people (id INTEGER, name VARCHAR)");
        }
        DynamicRelationalPath people = new DynamicRelationalPath("people");
        people.addIntegerColumn("id");
        people.addStringColumn("name");
        // the insert takes the columns added to the path from the bean's fields of the same names
        new SQLInsertClause(conn, new QueryDslSqlFactory(conn, SQLTemplates.DEFAULT).getConfiguration(), people)
                .populate(new Person(1, "ann")).execute();
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT id, name FROM people")) {
            rs.next();
            assertEquals("1/ann", rs.getInt(1) + "/" + rs.getString(2));
        }
        factory.close();
    }

    @Test
    void windowLookupGivesEveryAliasAndInsertFillsItsTarget() throws Exception {
        OperatorRegistry.getInstance().registerOperator(VertexType.SOURCE, SourceOperator.class);
        OperatorRegistry.getInstance().registerOperator(VertexType.AGGREGATE_LOOKUP, AggregateLookupOperator.class);
        OperatorRegistry.getInstance().registerOperator(VertexType.OUTPUT, OutputOperator.class);
        DuckDBConnectionFactory factory = new DuckDBConnectionFactory();
        Connection conn = factory.getConnection();
        try (Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE heads (id INTEGER)");
            st.execute("INSERT INTO heads VALUES (1), (2)");
            st.execute("CREATE TABLE lines (head_id INTEGER, qty DOUBLE)");
            st.execute("INSERT INTO lines VALUES (1, 5), (1, 7), (2, 3)");
            st.execute("CREATE TABLE line_copy (head_id INTEGER, qty DOUBLE)");
        }
        // beside a window field, a MAX field and one on an absent column come out as NULL columns
        AggregateLookupConfig config = new AggregateLookupConfig("s", "lines", Collections.singletonList(
                new AggregateLookupConfig.JoinKey("id", "head_id")), Arrays.asList(
                new AggregateLookupConfig.AggregateField("qty", AggregateLookupConfig.AggregateType.ROW_NUMBER, "rn",
                        new AggregateLookupConfig.WindowSpec("head_id", "qty")),
                new AggregateLookupConfig.AggregateField("qty", AggregateLookupConfig.AggregateType.MAX, "top"),
                new AggregateLookupConfig.AggregateField("nope", AggregateLookupConfig.AggregateType.SUM, "lost")));
        GraphRuntimeModel model = new GraphRuntimeModel();
        model.setVertexes(new ArrayList<>(Arrays.asList(new SourceVertex("s", "heads", "src", "heads"),
                new TransformVertex("a", "agg", VertexType.AGGREGATE_LOOKUP, config), new OutputVertex("out", "out", "result"))));
        model.setEdges(new ArrayList<>(Arrays.asList(new Edge("s", "a"), new Edge("a", "out"))));
        model.setOutputVertexId("out");
        String output = new DuckDBETLEngine(factory).execute(model).getOutputTableName();
        List<String> rows = new ArrayList<>();
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT id, rn, top, lost FROM " + output + " ORDER BY id, rn")) {
            while (rs.next()) {
                rows.add(rs.getInt(1) + "/" + rs.getInt(2) + "/" + rs.getObject(3) + "/" + rs.getObject(4));
            }
        }
        assertEquals(Arrays.asList("1/1/null/null", "1/2/null/null", "2/1/null/null"), rows);

        // insert(target).fromSelect(...) inserts the selected rows into its own target
        QueryDslSqlGenerator generator = new QueryDslSqlGenerator(conn, "lines");
        generator.setSourceColumns(Arrays.asList(new QueryDslSqlGenerator.ColumnDefinition("head_id", "integer"),
                new QueryDslSqlGenerator.ColumnDefinition("qty", "double")));
        try (Statement st = conn.createStatement()) {
            st.execute(generator.insert("line_copy").fromSelect(generator.select("line_select")));
            ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM line_copy");
            assertEquals(3, rs.next() ? rs.getInt(1) : -1);
        }
        factory.close();
    }

    static class Person {
        final int id;
        final String name;

        Person(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static List<String> runChain(DuckDBConnectionFactory factory, Vertex first, Vertex second) throws Exception {
        return runChain(factory, ExecutionMode.STRICT, first, second);
    }

    private static List<String> runChain(DuckDBConnectionFactory factory, ExecutionMode mode, Vertex first, Vertex second)
            throws Exception {
        GraphRuntimeModel model = new GraphRuntimeModel();
        model.setVertexes(new ArrayList<>(Arrays.asList(new SourceVertex("s", "goals", "src", "goals"), first, second,
                new OutputVertex("out", "out", "result"))));
        model.setEdges(new ArrayList<>(Arrays.asList(new Edge("s", first.getId()), new Edge(first.getId(), second.getId()),
                new Edge(second.getId(), "out"))));
        model.setOutputVertexId("out");
        TransformResult result = new DuckDBETLEngine(factory, mode).execute(model);
        List<String> rows = new ArrayList<>();
        try (Statement st = factory.getConnection().createStatement();
             ResultSet rs = st.executeQuery("SELECT id, gap FROM " + result.getOutputTableName() + " ORDER BY rowid")) {
            while (rs.next()) {
                rows.add(rs.getInt(1) + "/" + rs.getString(2));
            }
        }
        return rows;
    }
}
