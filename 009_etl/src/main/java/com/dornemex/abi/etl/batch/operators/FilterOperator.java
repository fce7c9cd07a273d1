/*
 * Filters an input table into an output table by running one generated SELECT statement.
 * validateConfig rejects an empty config or any item whose field or operator is blank. doExecute
 * then reads the input's column names and types, hands them to a QueryDSL SQL generator, and
 * passes the config's root node and the usable columns to FilterNodeSqlGenerator to get the WHERE
 * expression, then executes the statement on the context connection. In fault-tolerant mode the
 * context's error columns are dropped from the usable set, and each item on a missing or error
 * column is recorded as skipped. The result reports the output table with its row count and column
 * names.
 */
package com.dornemex.abi.etl.batch.operators;

import com.dornemex.abi.etl.batch.api.ErrorCode;
import com.dornemex.abi.etl.batch.api.SkippedFilterInfo;
import com.dornemex.abi.etl.batch.api.TransformContext;
import com.dornemex.abi.etl.batch.api.TransformResult;
import com.dornemex.abi.etl.batch.config.FilterConfig;
import com.dornemex.abi.etl.batch.exception.TransformException;
import com.dornemex.abi.etl.batch.querydsl.DynamicRelationalPath;
import com.dornemex.abi.etl.batch.querydsl.QueryDslSqlGenerator;
import com.dornemex.abi.etl.batch.util.FilterNodeSqlGenerator;
import com.querydsl.core.types.dsl.BooleanExpression;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * FilterOperator - 过滤算子
 *
 * 按 FilterConfig 的表达式树（AND/OR/NOT/比较）过滤输入表，生成 WHERE 条件。
 * 容错模式下，引用不存在的列或错误列的条件被跳过并记录到上下文。
 */
public class FilterOperator extends AbstractQueryDslOperator {

    @Override
    protected String getOperatorPrefix() {
        return "filter";
    }

    @Override
    protected Class<?> getSupportedConfigType() {
        return FilterConfig.class;
    }

    @Override
    protected void validateConfig(Object config) throws TransformException {
        FilterConfig filterConfig = (FilterConfig) config;

        // Either an empty config or a null item list stops the run with FILTER_ITEMS_EMPTY before
        // any SQL is built.
        if (filterConfig.isEmpty() || filterConfig.getFilterItems() == null) {
            throw new TransformException(ErrorCode.FILTER_ITEMS_EMPTY, ErrorCode.FILTER_ITEMS_EMPTY.getDefaultMessage());
        }
        // Every item needs a non-blank field and operator, and whitespace-only text counts as
        // blank. The first bad item decides which error code is thrown. Values are not checked, so
        // a null value passes.
        for (FilterConfig.FilterItem item : filterConfig.getFilterItems()) {
            if (item.getField() == null || item.getField().trim().isEmpty()) {
                throw new TransformException(ErrorCode.FILTER_FIELD_EMPTY, ErrorCode.FILTER_FIELD_EMPTY.getDefaultMessage());
            }
            if (item.getOperator() == null || item.getOperator().trim().isEmpty()) {
                throw new TransformException(ErrorCode.FILTER_OPERATOR_EMPTY, ErrorCode.FILTER_OPERATOR_EMPTY.getDefaultMessage());
            }
        }
    }

    @Override
    protected TransformResult doExecute(TransformContext context, Object config, String inputTable, String outputTable) throws Exception {
        FilterConfig filterConfig = (FilterConfig) config;

        // This name-to-type map feeds both the generator's source columns and the set of columns
        // the filter may use.
        Map<String, String> columnTypes = getTableColumnsWithTypes(context.getConnection(), inputTable);

        QueryDslSqlGenerator sqlGenerator = createSqlGenerator(context.getConnection(), inputTable);
        List<QueryDslSqlGenerator.ColumnDefinition> columns = new ArrayList<>();
        for (Map.Entry<String, String> entry : columnTypes.entrySet()) {
            columns.add(new QueryDslSqlGenerator.ColumnDefinition(entry.getKey(), entry.getValue()));
        }
        sqlGenerator.setSourceColumns(columns);
        DynamicRelationalPath tablePath = sqlGenerator.getSourceTable();

        // 容错模式：错误列上的条件不参与过滤，引用不可用列的条件记录为跳过
        Map<String, String> usableColumns = new LinkedHashMap<>(columnTypes);
        // usableColumns is a copy, so removing error columns here leaves columnTypes, which the
        // generator already holds, unchanged. Outside fault-tolerant mode every input column stays
        // usable.
        if (context.isFaultTolerant()) {
            usableColumns.keySet().removeAll(context.getErrorColumns());
            // An item is recorded when its field is absent from the input or is an error column;
            // the match is exact and case-sensitive. For example, field score, operator > and
            // value 10 gives "score > 10", and a null value shows as "null". Repeated items give
            // repeated entries.
            for (FilterConfig.FilterItem item : filterConfig.getFilterItems()) {
                if (!usableColumns.containsKey(item.getField())) {
                    context.addSkippedFilter(new SkippedFilterInfo(
                        item.getField() + " " + item.getOperator() + " " + item.getValue()));
                }
            }
        }

        BooleanExpression whereClause;
        try {
            // The expression comes from getRoot(), not from the flat item list, together with
            // usableColumns and the source path's table name. An IllegalArgumentException raised
            // while it is built is rethrown as UNSUPPORTED_FILTER_OPERATOR, and the original
            // message goes into the formatted text.
            whereClause = new FilterNodeSqlGenerator().generateExpression(
                filterConfig.getRoot(), usableColumns, tablePath.getTableName());
        } catch (IllegalArgumentException e) {
            throw new TransformException(ErrorCode.UNSUPPORTED_FILTER_OPERATOR,
                ErrorCode.UNSUPPORTED_FILTER_OPERATOR.formatMessage(e.getMessage()), e);
        }

        QueryDslSqlGenerator.SelectQueryBuilder selectBuilder = sqlGenerator.select(outputTable);
        selectBuilder.allColumns();
        // When the generator returns null, no WHERE is added and every input row is copied.
        if (whereClause != null) {
            selectBuilder.where(whereClause);
        }
        String sql = selectBuilder.build();

        LOG.debug("[ETL][FilterOperator] SQL: {}", sql);

        try (Statement stmt = context.getConnection().createStatement()) {
            stmt.execute(sql);

            TransformResult result = new TransformResult();
            result.setOutputTableName(outputTable);
            // Row count and column names are read back from outputTable after execution, so the
            // statement run above must create that table.
            result.setRowCount(getRowCount(context.getConnection(), outputTable));
            result.setColumns(getColumnNames(context.getConnection(), outputTable));
            return result;
        } catch (SQLException e) {
            throw new TransformException(ErrorCode.FILTER_EXECUTION_ERROR, ErrorCode.FILTER_EXECUTION_ERROR.getDefaultMessage(), e);
        }
    }
}
