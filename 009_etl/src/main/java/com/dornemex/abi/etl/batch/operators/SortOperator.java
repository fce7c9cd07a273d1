/*
 * Writes the input table's rows into a new output table, ordered by one or more configured fields.
 * validateConfig requires at least one item, each with a non-blank field and a direction of ASC or
 * DESC in any letter case. doExecute then checks every field against the input's column names,
 * builds the ORDER BY text and runs CREATE TABLE AS SELECT * ... ORDER BY. The result reports the
 * new table's row count and columns.
 */
package com.dornemex.abi.etl.batch.operators;

import com.dornemex.abi.etl.batch.api.ErrorCode;
import com.dornemex.abi.etl.batch.api.TransformContext;
import com.dornemex.abi.etl.batch.api.TransformResult;
import com.dornemex.abi.etl.batch.config.SortConfig;
import com.dornemex.abi.etl.batch.exception.TransformException;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * SortOperator - 排序算子
 *
 * 对输入数据进行排序操作，支持多字段排序，每个字段可独立设置升序或降序。
 */
public class SortOperator extends AbstractQueryDslOperator {

    @Override
    protected String getOperatorPrefix() {
        return "sort";
    }

    @Override
    protected Class<?> getSupportedConfigType() {
        return SortConfig.class;
    }

    @Override
    protected void validateConfig(Object config) throws TransformException {
        SortConfig sortConfig = (SortConfig) config;

        if (sortConfig.getSortItems() == null || sortConfig.getSortItems().isEmpty()) {
            throw new TransformException(ErrorCode.SORT_ITEMS_EMPTY, ErrorCode.SORT_ITEMS_EMPTY.getDefaultMessage());
        }
        for (SortConfig.SortItem item : sortConfig.getSortItems()) {
            if (item.getField() == null || item.getField().trim().isEmpty()) {
                throw new TransformException(ErrorCode.SORT_FIELD_EMPTY, ErrorCode.SORT_FIELD_EMPTY.getDefaultMessage());
            }
            // Direction is compared case-insensitively, so asc and Desc both pass. Null or any
            // other word is rejected, and the offending value is appended to the message.
            if (item.getDirection() == null ||
                    (!"ASC".equalsIgnoreCase(item.getDirection()) && !"DESC".equalsIgnoreCase(item.getDirection()))) {
                throw new TransformException(ErrorCode.SORT_DIRECTION_INVALID,
                    ErrorCode.SORT_DIRECTION_INVALID.getDefaultMessage() + ", got: " + item.getDirection());
            }
        }
    }

    @Override
    protected TransformResult doExecute(TransformContext context, Object config, String inputTable, String outputTable) throws Exception {
        SortConfig sortConfig = (SortConfig) config;

        // Fields are checked against the real columns before any SQL runs, so an unknown field
        // raises SORT_EXECUTION_ERROR naming that field instead of surfacing as a database error.
        List<String> inputColumns = getColumnNames(context.getConnection(), inputTable);
        for (SortConfig.SortItem item : sortConfig.getSortItems()) {
            if (!containsColumn(inputColumns, item.getField())) {
                throw new TransformException(ErrorCode.SORT_EXECUTION_ERROR,
                    ErrorCode.SORT_EXECUTION_ERROR.getDefaultMessage() + ", unknown field: " + item.getField());
            }
        }

        String orderByClause = buildOrderByClause(sortConfig.getSortItems());
        String sql = String.format("CREATE TABLE %s AS SELECT * FROM %s ORDER BY %s",
                outputTable, inputTable, orderByClause);

        LOG.debug("[ETL][SortOperator] SQL: {}", sql);

        try (Statement stmt = context.getConnection().createStatement()) {
            stmt.execute(sql);

            long rowCount = getRowCount(context.getConnection(), outputTable);
            List<String> columns = getColumnNames(context.getConnection(), outputTable);

            TransformResult result = new TransformResult();
            result.setOutputTableName(outputTable);
            result.setRowCount(rowCount);
            result.setColumns(columns);
            return result;
        } catch (SQLException e) {
            throw new TransformException(ErrorCode.SORT_EXECUTION_ERROR, ErrorCode.SORT_EXECUTION_ERROR.getDefaultMessage(),e);
        }
    }

    /**
     * Joins the items in list order with commas, keeping each field as written and upper-casing
     * the direction: items (name, asc) and (age, DESC) give name ASC, age DESC. Earlier items take
     * priority in the sort.
     */
    protected String buildOrderByClause(List<SortConfig.SortItem> sortItems) {
        StringBuilder orderByClause = new StringBuilder();
        for (int i = 0; i < sortItems.size(); i++) {
            if (i > 0) {
                orderByClause.append(", ");
            }
            SortConfig.SortItem item = sortItems.get(i);
            orderByClause.append(item.getField())
                    .append(" ")
                    .append(item.getDirection().toUpperCase());
        }
        return orderByClause.toString();
    }

    /**
     * Matches after trimming the field and ignoring case, so " Name " matches column NAME. A null
     * list or a null field counts as no match.
     */
    private boolean containsColumn(List<String> columnNames, String field) {
        if (columnNames == null || field == null) {
            return false;
        }
        String name = field.trim();
        for (String column : columnNames) {
            if (column != null && column.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

}
