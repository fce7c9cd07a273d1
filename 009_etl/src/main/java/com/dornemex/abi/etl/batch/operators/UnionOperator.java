/*
 * Combines two or more upstream temporary tables into one output table with a single CREATE TABLE
 * ... AS statement whose body is the UNION ALL of one SELECT per source. doExecute first resolves
 * each configured source to a temp table through findSourceTable. buildUnionSql then describes
 * each table and builds one QueryDSL query per source, using either the configured field mappings
 * or the merged column set of all sources, and fills absent columns with NULL. After the statement
 * runs, the row count and column names are read back from the new table. An optional literal
 * column tags each row with its source id.
 */
package com.dornemex.abi.etl.batch.operators;

import com.dornemex.abi.etl.batch.api.ErrorCode;
import com.dornemex.abi.etl.batch.api.TransformContext;
import com.dornemex.abi.etl.batch.api.TransformResult;
import com.dornemex.abi.etl.batch.config.UnionConfig;
import com.dornemex.abi.etl.batch.exception.TransformException;
import com.dornemex.abi.etl.batch.querydsl.DynamicRelationalPath;
import com.dornemex.abi.etl.batch.querydsl.QueryDslSqlFactory;
import com.dornemex.abi.etl.batch.runtime.Vertex;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.sql.SQLQuery;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UnionOperator extends AbstractQueryDslOperator {

    @Override
    protected String getOperatorPrefix() {
        return "union";
    }

    @Override
    protected Class<?> getSupportedConfigType() {
        return UnionConfig.class;
    }

    @Override
    protected void validateConfig(Object config) throws TransformException {
        UnionConfig unionConfig = (UnionConfig) config;
        // A null source list is reported as a count of 0, so the message always carries a number,
        // and a single source is rejected the same way.
        if (unionConfig.getSources() == null || unionConfig.getSources().size() < 2) {
            int sourceCount = unionConfig.getSources() == null ? 0 : unionConfig.getSources().size();
            throw new TransformException(ErrorCode.UNION_SOURCES_EMPTY,
                    ErrorCode.UNION_SOURCES_EMPTY.formatMessage(String.valueOf(sourceCount)));
        }
    }

    @Override
    protected TransformResult doExecute(TransformContext context, Object config,
                                       String inputTable, String outputTable) throws Exception {
        UnionConfig unionConfig = (UnionConfig) config;

        // Resolve source tables
        List<SourceTableInfo> sourceTables = new ArrayList<>();
        // Sources are resolved in configuration order, and that order becomes the order of the
        // UNION ALL branches. The first source whose table cannot be found or fails
        // validateTableExists aborts the operation before any SQL runs.
        for (UnionConfig.UnionSource source : unionConfig.getSources()) {
            String tableName = findSourceTable(context, source);
            if (tableName == null) {
                throw new TransformException(ErrorCode.UNION_SOURCE_TABLE_NOT_FOUND,
                        ErrorCode.UNION_SOURCE_TABLE_NOT_FOUND.formatMessage(source.getSourceId()));
            }
            validateTableExists(context, tableName);
            sourceTables.add(new SourceTableInfo(tableName, source));
        }

        Connection connection = context.getConnection();
        // The SQL is built outside the try below, so a failure while describing tables propagates
        // from buildUnionSql as is, not wrapped as UNION_EXECUTION_ERROR.
        String sql = buildUnionSql(connection, sourceTables, unionConfig, outputTable);

        try (Statement stmt = connection.createStatement()) {
            stmt.execute(sql);

            // Row count and column names are read from the created table after execution rather
            // than derived from the generated query.
            long rowCount = getRowCount(connection, outputTable);
            List<String> columns = getColumnNames(connection, outputTable);

            TransformResult result = new TransformResult();
            result.setOutputTableName(outputTable);
            result.setRowCount(rowCount);
            result.setColumns(columns);

            return result;
        } catch (SQLException e) {
            throw new TransformException(ErrorCode.UNION_EXECUTION_ERROR,
                    ErrorCode.UNION_EXECUTION_ERROR.getDefaultMessage(), e);
        }
    }

    private String buildUnionSql(Connection connection, List<SourceTableInfo> sourceTables,
                               UnionConfig config, String outputTable) throws Exception {
        QueryDslSqlFactory factory = createSqlFactory(connection);
        List<String> subQueries = new ArrayList<>();

        // 对每个源表构建 SELECT 查询
        for (SourceTableInfo info : sourceTables) {
            // 得到每个源表的字段类型信息
            Map<String, String> columnTypes = getTableColumnsWithTypes(connection, info.tableName);
            // The path is populated from the described column types so that getColumn below
            // returns a Path for each existing column and null for any other name.
            DynamicRelationalPath tablePath = createTablePathWithColumns(info.tableName, columnTypes);
            SQLQuery<?> query = factory.createQuery();
            query.from(tablePath);

            // 使用表达式数组而不是Path数组
            List<Expression<?>> selectExprs = new ArrayList<>();

            // 添加源标识列
            if (config.isAddSourceTag()) {
                // The source id is inlined as a SQL string literal with single quotes doubled, so
                // sourceId o'k becomes 'o''k', and it is aliased to the configured tag column;
                // being added first, the tag is the first column of every branch.
                selectExprs.add(Expressions.as(
                        Expressions.stringTemplate("'" + String.valueOf(info.source.getSourceId()).replace("'", "''") + "'"),
                        config.getSourceColumnName()
                ));
            }

            // 根据字段映射添加列
            if (config.getFieldMappings() != null && !config.getFieldMappings().isEmpty()) {
                // 有字段映射配置，根据映射关系选择列
                for (UnionConfig.UnionFieldMapping mapping : config.getFieldMappings()) {
                    // Each mapping gives the output name and, per source vertex id, the field to
                    // read. A missing entry or a column absent from the table yields NULL under
                    // the same alias, so every branch selects all mappings in the same order and
                    // count.
                    String sourceField = mapping.getSourceFieldName(info.source.getVertexId());
                    if (sourceField != null) {
                        Path<?> col = tablePath.getColumn(sourceField);
                        if (col != null) {
                            selectExprs.add(Expressions.as(col, mapping.getName()));
                        } else {
                            // 如果源表中没有该字段，填充 NULL
                            selectExprs.add(Expressions.as(
                                    Expressions.stringTemplate("NULL"),
                                    mapping.getName()
                            ));
                        }
                    } else {
                        // 目标源配置中没有该字段，填充 NULL
                        selectExprs.add(Expressions.as(
                                Expressions.stringTemplate("NULL"),
                                mapping.getName()
                        ));
                    }
                }
            } else {
                // 没有字段映射配置，使用所有列
                // 获取当前表的列名
                Set<String> tableColumns = getTableColumns(connection, info.tableName);

                // 获取所有源表的列名（合并所有源表的列）
                Set<String> allColumns = new LinkedHashSet<>();
                // The merged column set is recomputed for each source, in source order and then
                // table order, so every branch lists the same names in the same positions. With
                // sources (a,b) and (b,c), both branches select a, b, c, the first with NULL for c
                // and the second with NULL for a.
                for (SourceTableInfo si : sourceTables) {
                    allColumns.addAll(getTableColumns(connection, si.tableName));
                }

                // 为所有列添加选择表达式
                for (String col : allColumns) {
                    if (tableColumns.contains(col)) {
                        // 当前表有该列，使用实际列
                        Path<?> colPath = tablePath.getColumn(col);
                        if (colPath != null) {
                            selectExprs.add(colPath);
                        }
                    } else {
                        // 当前表没有该列，填充 NULL
                        selectExprs.add(Expressions.as(
                                Expressions.stringTemplate("NULL"),
                                col
                        ));
                    }
                }
            }

            query.select(selectExprs.toArray(new Expression[0]));
            // Only the rendered SQL text is kept and any bindings are dropped, which is why the
            // source tag and NULL fillers are raw templates that render inline.
            subQueries.add(query.getSQL().getSQL());
        }

        // 构建 UNION ALL 语句
        String unionClause = String.join(" UNION ALL ", subQueries);

        // 创建输出表
        return "CREATE TABLE " + outputTable + " AS " + unionClause;
    }

    /**
     * 获取表的列名列表
     */
    private Set<String> getTableColumns(Connection connection, String tableName) throws SQLException {
        // Names are taken from the column_name field of each DESCRIBE row, and the LinkedHashSet
        // keeps the order the database returns them in.
        Set<String> columns = new LinkedHashSet<>();
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery("DESCRIBE " + tableName)) {
            while (rs.next()) {
                columns.add(rs.getString("column_name"));
            }
        }
        return columns;
    }

    /**
     * 根据 source 配置查找对应的临时表
     */
    private String findSourceTable(TransformContext context, UnionConfig.UnionSource source) {
        // 1. 优先通过 vertexId 查找
        if (source.getVertexId() != null) {
            // A vertexId lookup that finds no temp table falls through to the predecessor search,
            // and null is returned only when neither step yields a table.
            String tableName = context.getTempTable(source.getVertexId());
            if (tableName != null) {
                return tableName;
            }
        }

        // 2. 按顺序查找当前顶点的前驱节点
        if (context.getCurrentVertexId() != null && context.getModel() != null) {
            Vertex currentVertex =
                    context.getModel().findVertex(context.getCurrentVertexId());
            if (currentVertex != null) {
                List<Vertex> predecessors =
                        context.getModel().findPrev(currentVertex);
                for (Vertex predecessor : predecessors) {
                    // The name test is a substring match, so a sourceId of a matches any
                    // predecessor whose name contains the letter a; the first match in findPrev
                    // order that has a temp table wins.
                    if (predecessor.getId().equals(source.getVertexId()) ||
                        predecessor.getName().contains(source.getSourceId())) {
                        String tableName = context.getTempTable(predecessor.getId());
                        if (tableName != null) {
                            return tableName;
                        }
                    }
                }
                // 如果没有匹配的前驱，按顺序返回第一个可用的
                for (Vertex predecessor : predecessors) {
                    String tableName = context.getTempTable(predecessor.getId());
                    if (tableName != null) {
                        return tableName;
                    }
                }
            }
        }

        // doExecute turns this null into UNION_SOURCE_TABLE_NOT_FOUND.
        return null;
    }

    /**
     * 源表信息内部类
     */
    private static class SourceTableInfo {
        /**
         * Pairs a resolved table name with the source config it came from, so buildUnionSql can
         * read both the table and the source's id and vertex id.
         */
        final String tableName;
        final UnionConfig.UnionSource source;

        SourceTableInfo(String tableName, UnionConfig.UnionSource source) {
            this.tableName = tableName;
            this.source = source;
        }
    }
}
