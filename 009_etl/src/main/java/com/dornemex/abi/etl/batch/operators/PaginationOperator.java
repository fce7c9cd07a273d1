/*
 * Copies one page of the input table into a new output table and reports both the page's size and
 * the input's total row count. validateConfig only requires a positive page size. doExecute first
 * counts all input rows, then creates the output with LIMIT pageSize OFFSET offset.
 */
package com.dornemex.abi.etl.batch.operators;

import com.dornemex.abi.etl.batch.api.TransformContext;
import com.dornemex.abi.etl.batch.api.TransformResult;
import com.dornemex.abi.etl.batch.config.PaginationConfig;
import com.dornemex.abi.etl.batch.exception.TransformException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

/**
 * PaginationOperator - 分页算子
 *
 * 实现数据分页查询，支持指定偏移量和每页大小，返回当前页数据和总记录数。
 */
public class PaginationOperator extends AbstractTransformOperator {

    @Override
    protected String getOperatorPrefix() {
        return "pagination";
    }

    @Override
    protected Class<?> getSupportedConfigType() {
        return PaginationConfig.class;
    }

    @Override
    protected void validateConfig(Object config) throws TransformException {
        PaginationConfig paginationConfig = (PaginationConfig) config;

        if (paginationConfig.getPageSize() <= 0) {
            throw new TransformException(
                    "PAGINATION_INVALID_PAGE_SIZE",
                    "pageSize 必须大于 0，当前值: " + paginationConfig.getPageSize()
            );
        }
    }

    @Override
    protected TransformResult doExecute(TransformContext context, Object config,
                                         String inputTable, String outputTable) throws Exception {
        PaginationConfig paginationConfig = (PaginationConfig) config;

        Connection connection = context.getConnection();

        // The count is taken before paging so the result carries the full total; it stays 0 if the
        // count query returns no row.
        long totalCount = 0;
        try (Statement countStmt = connection.createStatement()) {
            try (ResultSet rs = countStmt.executeQuery("SELECT COUNT(*) FROM " + inputTable)) {
                if (rs.next()) {
                    totalCount = rs.getLong(1);
                }
            }
        }

        // There is no ORDER BY, so which rows fall on a page follows the order in which the
        // database returns them. Example: 45 input rows with pageSize 10 and offset 40 give
        // rowCount 5 and totalCount 45.
        String sql = "CREATE TABLE " + outputTable + " AS " +
                "SELECT * FROM " + inputTable + " " +
                "LIMIT " + paginationConfig.getPageSize() + " " +
                "OFFSET " + paginationConfig.getOffset();

        LOG.debug("[ETL][PaginationOperator] SQL: {}", sql);

        // Unlike the other operators, a SQLException here is not wrapped; it propagates unchanged
        // from doExecute.
        try (Statement createStmt = connection.createStatement()) {
            createStmt.execute(sql);
        }

        long rowCount = getRowCount(connection, outputTable);
        List<String> columns = getColumnNames(connection, outputTable);

        TransformResult result = new TransformResult();
        result.setOutputTableName(outputTable);
        result.setRowCount(rowCount);
        result.setColumns(columns);
        result.setTotalCount(totalCount);

        return result;
    }
}
