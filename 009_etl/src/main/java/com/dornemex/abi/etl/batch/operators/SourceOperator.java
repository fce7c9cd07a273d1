/*
 * Starts a pipeline by copying a named source table into a new output table; no upstream input
 * table is needed. It reads the source's column types and selects every column plus a constant
 * _data_source column holding the source table name. Any pushed-down filter predicates set on the
 * instance become a WHERE clause. After the CREATE succeeds, it records the vertex's namespace in
 * the context under the vertex id and returns the new table's row count and columns.
 */
package com.dornemex.abi.etl.batch.operators;

import com.dornemex.abi.etl.batch.api.ErrorCode;
import com.dornemex.abi.etl.batch.api.TransformContext;
import com.dornemex.abi.etl.batch.api.TransformResult;
import com.dornemex.abi.etl.batch.config.FilterConfig;
import com.dornemex.abi.etl.batch.exception.TransformException;
import com.dornemex.abi.etl.batch.querydsl.DynamicRelationalPath;
import com.dornemex.abi.etl.batch.querydsl.QueryDslSqlFactory;
import com.dornemex.abi.etl.batch.runtime.SourceVertex;
import com.dornemex.abi.etl.batch.util.FilterNodeSqlGenerator;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.SQLTemplates;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * SourceOperator - 数据源算子
 *
 * 从现有的源表读取数据。这是DAG中的起始节点。
 * 不需要输入表，直接使用源表数据。
 */
public class SourceOperator extends AbstractQueryDslOperator {

    /**
     * Filters pushed down into this source's WHERE clause. They are set before execution and kept
     * across runs until cleared; null or empty means no WHERE clause.
     */
    private List<FilterConfig> pushDownPredicates;

    public void setPushDownPredicates(List<FilterConfig> predicates) {
        this.pushDownPredicates = predicates;
    }

    public List<FilterConfig> getPushDownPredicates() {
        return pushDownPredicates;
    }

    public void clearPushDownPredicates() {
        this.pushDownPredicates = null;
    }

    @Override
    protected String getOperatorPrefix() {
        return "source";
    }

    @Override
    protected Class<?> getSupportedConfigType() {
        return SourceVertex.class;
    }

    /**
     * Overridden to false because the data comes from the SourceVertex table, not from an input
     * table.
     */
    @Override
    protected boolean requireInputTable() {
        return false;
    }

    @Override
    protected void validateConfig(Object config) throws TransformException {
        SourceVertex sourceVertex = (SourceVertex) config;

        if (sourceVertex.getTableName() == null || sourceVertex.getTableName().trim().isEmpty()) {
            throw new TransformException(ErrorCode.SOURCE_TABLE_EMPTY, ErrorCode.SOURCE_TABLE_EMPTY.getDefaultMessage());
        }
    }

    @Override
    protected TransformResult doExecute(TransformContext context, Object config, String inputTable, String outputTable) throws Exception {
        SourceVertex sourceVertex = (SourceVertex) config;
        String sourceTable = sourceVertex.getTableName();

        // The column types are used twice: to build the table path's columns and as input to the
        // filter generator.
        Map<String, String> columnTypes = getTableColumnsWithTypes(context.getConnection(), sourceTable);
        String selectSql = buildSelectSql(sourceTable, context.getConnection(), columnTypes, pushDownPredicates);
        String sql = String.format("CREATE TABLE %s AS %s", outputTable, selectSql);

        LOG.debug("[ETL][SourceOperator] SQL: {}", sql);

        try (Statement stmt = context.getConnection().createStatement()) {
            stmt.execute(sql);

            long rowCount = getRowCount(context.getConnection(), outputTable);
            List<String> columns = getColumnNames(context.getConnection(), outputTable);

            TransformResult result = new TransformResult();
            result.setOutputTableName(outputTable);
            result.setRowCount(rowCount);
            result.setColumns(columns);

            // This is set only after the table is created and counted, so a failed CREATE leaves
            // no schema entry for this vertex.
            context.setSchema(sourceVertex.getId(), sourceVertex.getNamespace());

            return result;
        } catch (SQLException e) {
            throw new TransformException(ErrorCode.SOURCE_EXECUTION_ERROR, ErrorCode.SOURCE_EXECUTION_ERROR.getDefaultMessage(), e);
        }
    }

    /**
     * 构建源表SELECT语句
     * 使用FilterNodeSqlGenerator处理FilterNode树结构
     *
     * @param sourceTable      源表名
     * @param connection       数据库连接
     * @param columnTypes      列类型映射
     * @param predicates       FilterConfig谓词列表（每个FilterConfig是顶层谓词，可包含复杂的FilterNode树）
     * @return SELECT SQL语句
     * @throws SQLException 如果构建表路径失败
     */
    private String buildSelectSql(String sourceTable, Connection connection, Map<String, String> columnTypes, List<FilterConfig> predicates) throws SQLException {
        DynamicRelationalPath tablePath = createTablePathWithColumns(sourceTable, columnTypes);

        QueryDslSqlFactory sqlFactory = new QueryDslSqlFactory(connection, SQLTemplates.DEFAULT);

        SQLQuery<?> query = sqlFactory.createQuery();
        query.from(tablePath);

        List<String> columnNames = new ArrayList<>(tablePath.getColumnNames());
        // The array has one slot more than the column count, for the trailing constant column. For
        // a table orders with columns id and amt, the select list is id, amt, then the literal
        // 'orders' aliased as _data_source.
        Expression<?>[] columns = new Expression<?>[columnNames.size() + 1];
        for (int i = 0; i < columnNames.size(); i++) {
            columns[i] = tablePath.getColumn(columnNames.get(i));
        }
        // 追加一列常量，标记数据来源表
        columns[columnNames.size()] = Expressions.as(
            Expressions.stringTemplate("'" + sourceTable + "'"),
            "_data_source"
        );
        query.select(columns);

        // The clause is null when there are no usable predicates; no WHERE is then added, so every
        // source row is copied.
        BooleanExpression whereClause = buildPushDownWhereClause(predicates, tablePath, columnTypes);
        if (whereClause != null) {
            query.where(whereClause);
        }

        return query.getSQL().getSQL();
    }

    /**
     * 构建下推WHERE子句
     * 使用FilterNodeSqlGenerator生成表达式，并以AND合并
     */
    private BooleanExpression buildPushDownWhereClause(
            List<FilterConfig> predicates,
            DynamicRelationalPath tablePath,
            Map<String, String> columnTypes) {

        if (predicates == null || predicates.isEmpty()) {
            return null;
        }

        String tableName = tablePath.getTableName();
        FilterNodeSqlGenerator generator = new FilterNodeSqlGenerator();
        BooleanExpression combined = null;

        // Null or empty predicates are skipped, and so are predicates whose generated expression
        // is null. The rest are ANDed in list order, so predicates p1 and p2 give p1 and p2. The
        // result is null when nothing survives.
        for (FilterConfig predicate : predicates) {
            if (predicate == null || predicate.isEmpty()) {
                continue;
            }

            BooleanExpression expr = generator.generateExpression(
                predicate.getRoot(), columnTypes, tableName);
            if (expr != null) {
                combined = (combined == null) ? expr : combined.and(expr);
            }
        }

        return combined;
    }
}
