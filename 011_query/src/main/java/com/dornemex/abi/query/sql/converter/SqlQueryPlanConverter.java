/*
 * Turns a query plan into a SQL query builder for the engine's dialect. Each converter call resets
 * the per-query state, then adds dimensions, measures and filters in that order. Every expression
 * is rendered by one shared formatter, reset before each use, into SQL text plus its bound
 * parameters. addTable gives each logical table one alias and attaches a left-join condition to
 * tables after the first.
 */
package com.dornemex.abi.query.sql.converter;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.query.api.common.query.AbstractQueryField;
import com.dornemex.abi.query.api.common.query.DimensionQueryField;
import com.dornemex.abi.query.api.common.query.QueryField;
import com.dornemex.abi.query.api.common.query.QueryPlan;
import com.dornemex.abi.query.api.common.query.SortOrderType;
import com.dornemex.abi.query.api.converter.QueryBuilder;
import com.dornemex.abi.query.api.converter.QueryPlanConverter;
import com.dornemex.abi.query.common.util.JoinType;
import com.dornemex.abi.query.sql.SqlDirectQueryEngine;
import com.dornemex.abi.query.sql.converter.exp.CalcFieldExpressionFormatter;
import com.dornemex.abi.query.sql.converter.sql.SqlQueryBuilder;
import com.dornemex.abi.query.sql.converter.sql.dsl.ExprConstEntry;
import com.dornemex.abi.query.sql.converter.sql.dsl.Field;
import com.dornemex.abi.query.sql.converter.sql.dsl.SqlTable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqlQueryPlanConverter implements QueryPlanConverter {
    /**
     * Maps each logical table name to the alias the builder assigned; cleared at the start of
     * every conversion.
     */
    private final Map<String, String> tableMap = new HashMap<>();
    private final SqlDirectQueryEngine engine;
    private CalcFieldExpressionFormatter expressionFormatter;
    private SqlQueryBuilder qb;
    private QueryPlan query;

    public SqlQueryPlanConverter(SqlDirectQueryEngine engine) {
        this.engine = engine;
    }

    @Override
    public QueryBuilder converter(QueryPlan query) {
        this.query = query;
        this.tableMap.clear();
        // A fresh builder is created per call, configured with the context's dialect and with
        // whether the query mode asks for DISTINCT.
        this.qb = new SqlQueryBuilder(engine.getContext().getDialect(), this.query.getQueryMode().isDistinctQuery());
        // Parse the various parts of the query plan expression.
        parseQuery();
        return qb;
    }

    private void parseQuery() {
        // Dimensions go first, so their select and ORDER BY entries come before those of measures.
        parseDimensions();
        parseMeasures();
        parseFilterConditions();
    }

    private void parseFilterConditions() {
        CalcFieldExpressionFormatter formatter = getExpressionFormatter();
        query.getFilters().forEach(filter -> {
            try {
                // Clears parameters gathered for the previous expression, so each filter entry
                // carries only its own.
                formatter.reset();
                IExpr expr = filter.getExpression();
                String format = formatter.format(expr);
                List<Object> paramsList = formatter.getParamsList();
                // Filters become pre-filters holding the rendered condition and its parameter
                // values.
                qb.addPreFilter(ExprConstEntry.create(format, paramsList));
            } catch (ExecuteException e) {
                throw new RuntimeException(e);
            }
        });
    }


    private void parseDimensions() {
        int dimensionTotalCount = query.getDimensionTotalCount();
        for (int i = 0; i < dimensionTotalCount; i++) {
            DimensionQueryField field = query.getDimensionField(i);
            Field exp = getFieldExp(field);
            // In a group query, dimensions become grouping fields; otherwise they are plain select
            // fields.
            if (query.getQueryMode().isGroupQuery()) {
                qb.addGroupField(exp);
            } else {
                qb.addField(exp);
            }
            addOrderField(field, exp);
        }
    }

    private void parseMeasures() {
        // Measures are always plain select fields, whatever the query mode.
        query.getMeasureFields().forEach(field -> {
            Field fieldExp = getFieldExp(field);
            qb.addField(fieldExp);
            addOrderField(field, fieldExp);
        });
    }

    private void addOrderField(QueryField queryField, Field field) {
        SortOrderType sort = queryField.getSortOrder();
        // A null or NONE sort order adds no ORDER BY entry.
        if (sort != null && sort != SortOrderType.NONE) {
            qb.addOrderBy(field, sort);
        }
    }

    public Field getFieldExp(AbstractQueryField field) {
        // Build measure/dimension field expressions
        return buildCalculatedFieldExpression(field);
    }

    public String addTable(String table) {
        // A table already added returns its existing alias, so it is never joined twice.
        if(this.tableMap.containsKey(table)) {
            return this.tableMap.get(table);
        }
        SqlTable qTable = qb.addTable(engine.getContext().getRealTableName(table));
        // Only tables after the first get a left-join condition, built against a table already in
        // the map.
        if(!tableMap.isEmpty()) {
            String firstTable = tableMap.keySet().toArray(new String[0])[0];
            String tableRelation = buildJoinCondition(firstTable, table);
            qTable.setJoinCondition(JoinType.LEFT_JOIN, tableRelation);
        }
        this.tableMap.put(table, qTable.getAlias());
        return qTable.getAlias();
    }

    private String buildJoinCondition(String firstTable, String table) {
        return null;
    }

    private CalcFieldExpressionFormatter getExpressionFormatter() {
        // Created lazily once and kept across conversions, bound to the engine context and to this
        // converter.
        if (expressionFormatter == null) {
            expressionFormatter = new CalcFieldExpressionFormatter(engine.getContext(), this);
        }
        return expressionFormatter;
    }

    private Field buildCalculatedFieldExpression(AbstractQueryField field) {
        CalcFieldExpressionFormatter formatter = getExpressionFormatter();
        try {
            formatter.reset();
            String format = formatter.format(field.getExpression());
            List<Object> paramsList = formatter.getParamsList();
            // The field wraps the rendered SQL together with the parameters the formatter
            // collected; ExecuteException is rethrown unchecked.
            return new Field(ExprConstEntry.create(format, paramsList));
        } catch (ExecuteException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the builder from the latest converter call, or null before the first call.
     */
    public SqlQueryBuilder getQueryBuilder() {
        return qb;
    }

}
