/*
 * Copies the upstream operator's table into the table named in the OutputVertex, replacing any
 * existing table of that name. A Querydsl query selects the input table's columns, and the SELECT
 * is wrapped in CREATE OR REPLACE TABLE. The row count and columns of the named table are
 * returned, and cleanup is overridden to do nothing.
 */
package com.dornemex.abi.etl.batch.operators;

import com.dornemex.abi.etl.batch.api.ErrorCode;
import com.dornemex.abi.etl.batch.api.TransformContext;
import com.dornemex.abi.etl.batch.api.TransformResult;
import com.dornemex.abi.etl.batch.exception.TransformException;
import com.dornemex.abi.etl.batch.querydsl.DynamicRelationalPath;
import com.dornemex.abi.etl.batch.querydsl.QueryDslSqlFactory;
import com.dornemex.abi.etl.batch.runtime.OutputVertex;
import com.querydsl.core.types.Expression;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.SQLTemplates;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * OutputOperator - 输出算子
 *
 * 将前驱算子的处理结果写入指定的输出表。
 */
public class OutputOperator extends AbstractQueryDslOperator {

    @Override
    protected String getOperatorPrefix() {
        return "output";
    }

    @Override
    protected Class<?> getSupportedConfigType() {
        return OutputVertex.class;
    }

    @Override
    protected void validateConfig(Object config) throws TransformException {
        OutputVertex outputVertex = (OutputVertex) config;

        if (outputVertex.getOutputTableName() == null || outputVertex.getOutputTableName().trim().isEmpty()) {
            throw new TransformException(ErrorCode.OUTPUT_TABLE_EMPTY, ErrorCode.OUTPUT_TABLE_EMPTY.getDefaultMessage());
        }
    }

    /**
     * The generated outputTable argument is not used: the result always names the configured
     * table, so downstream consumers see the vertex's table name. CREATE OR REPLACE lets the same
     * job run again over an existing output table.
     */
    @Override
    protected TransformResult doExecute(TransformContext context, Object config, String inputTable, String outputTable) throws Exception {
        OutputVertex outputVertex = (OutputVertex) config;
        String finalOutputTable = outputVertex.getOutputTableName();

        String selectSql = buildSelectSql(inputTable, context.getConnection());
        String sql = String.format("CREATE OR REPLACE TABLE %s AS %s",
                finalOutputTable, selectSql);

        try (Statement stmt = context.getConnection().createStatement()) {
            stmt.execute(sql);

            // Row count and columns are read from the final table, not from the input, so they
            // reflect what was actually written.
            long rowCount = getRowCount(context.getConnection(), finalOutputTable);
            List<String> columns = getColumnNames(context.getConnection(), finalOutputTable);

            TransformResult result = new TransformResult();
            result.setOutputTableName(finalOutputTable);
            result.setRowCount(rowCount);
            result.setColumns(columns);
            return result;
        } catch (SQLException e) {
            throw new TransformException(ErrorCode.OUTPUT_EXECUTION_ERROR, ErrorCode.OUTPUT_EXECUTION_ERROR.getDefaultMessage(), e);
        }
    }

    /**
     * Builds a SELECT with an explicit column list taken from the path's column names, in that
     * list's order, and renders it with SQLTemplates.DEFAULT. getSQL().getSQL() returns only the
     * statement text.
     */
    private String buildSelectSql(String inputTable, Connection connection) {
        DynamicRelationalPath tablePath = new DynamicRelationalPath(inputTable);
        QueryDslSqlFactory sqlFactory = new QueryDslSqlFactory(connection, SQLTemplates.DEFAULT);

        SQLQuery<?> query = sqlFactory.createQuery();
        query.from(tablePath);

        List<String> columnNames = new ArrayList<>(tablePath.getColumnNames());
        Expression<?>[] columns = new Expression<?>[columnNames.size()];
        for (int i = 0; i < columnNames.size(); i++) {
            columns[i] = tablePath.getColumn(columnNames.get(i));
        }
        query.select(columns);

        return query.getSQL().getSQL();
    }

    /**
     * Empty override: nothing is done for this operator at cleanup time, so nothing here removes
     * the written output table.
     */
    @Override
    public void cleanup(TransformContext context, Object config) {
    }
}
