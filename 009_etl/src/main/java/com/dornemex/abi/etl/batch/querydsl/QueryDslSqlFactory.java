/*
 * Builds SQL text for union and join steps with QueryDSL's SQL query builder over dynamic table
 * paths. A factory holds one connection and one literal-mode configuration, and every query it
 * creates shares both. buildUnionSql renders one SELECT per UnionPart, joins them with UNION ALL
 * and wraps the result in CREATE TABLE ... AS; buildJoinSql renders one two-table join selecting
 * all columns. Both only return strings and execute nothing.
 */
package com.dornemex.abi.etl.batch.querydsl;

import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.sql.Configuration;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.SQLTemplates;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * QueryDSL SQL工厂
 * 负责构建SQL语句，使用QueryDSL的SQL查询构建器
 */
public class QueryDslSqlFactory {

    private final Configuration configuration;
    private final Connection connection;

    /**
     * 构造函数
     *
     * @param connection 数据库连接
     * @param templates SQL模板（MySQLTemplates, PostgreSQLTemplates等）
     */
    public QueryDslSqlFactory(Connection connection, SQLTemplates templates) {
        this.connection = connection;
        // Enable literal mode so that getSQL().getSQL() returns values inlined instead of ? placeholders
        Configuration baseConfig = new Configuration(templates);
        // Needed because the build methods hand back only SQL text, with no parameter list that a
        // ? placeholder could be bound from.
        baseConfig.setUseLiterals(true);
        this.configuration = baseConfig;
    }

    /**
     * 创建SQL查询构建器
     *
     * @return SQL查询构建器
     */
    public SQLQuery<?> createQuery() {
        // Each call returns a fresh query, so clauses added for one UNION part or join never carry
        // over to another.
        return new SQLQuery<Void>(connection, configuration);
    }

    /**
     * 获取配置
     *
     * @return 配置
     */
    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * 获取数据库连接
     *
     * @return 数据库连接
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * Union部分内部类
     */
    public static class UnionPart {
        /**
         * One SELECT of a union: the table read, the literal written to the source-tag column, and
         * the columns to select, where null or empty means all columns of the table.
         */
        final DynamicRelationalPath tablePath;
        final String sourceId;
        final List<Expression<?>> selectColumns;
        
        public UnionPart(DynamicRelationalPath tablePath, String sourceId, List<Expression<?>> selectColumns) {
            this.tablePath = tablePath;
            this.sourceId = sourceId;
            this.selectColumns = selectColumns;
        }
    }

    /**
     * 构建Union SQL
     *
     * @param unionParts Union部分列表（每个部分包含表路径和_sourceID值）
     * @param outputTable 输出表名
     * @param addSourceTag 是否添加_sourceID字段
     * @param sourceColumnName _sourceID列名
     * @return SQL语句
     */
    public String buildUnionSql(
            List<UnionPart> unionParts,
            String outputTable,
            boolean addSourceTag,
            String sourceColumnName) {
        
        // 构建每个UNION部分的SQL
        List<String> subQueries = new ArrayList<>();
        for (UnionPart part : unionParts) {
            SQLQuery<?> query = createQuery().from(part.tablePath);
            
            // 构建SELECT列表
            List<Expression<?>> selectExprs = new ArrayList<>();
            
            // 如果需要添加_sourceID字段，使用指定的sourceId作为值
            if (addSourceTag && sourceColumnName != null) {
                // The source tag comes first in each subquery, so every part keeps it at the same
                // position. The id is embedded as a quoted literal with single quotes doubled, so
                // a'b becomes 'a''b'; a null id becomes the string 'null', not SQL NULL.
                selectExprs.add(Expressions.as(
                    Expressions.stringTemplate("'" + (part.sourceId == null ? "null" : part.sourceId.replace("'", "''")) + "'"),
                    sourceColumnName
                ));
            }
            
            // 添加其他字段
            if (part.selectColumns != null && !part.selectColumns.isEmpty()) {
                // Null entries are dropped. UNION ALL pairs columns by position, so every part's
                // list needs the same count and a compatible order.
                for (Expression<?> col : part.selectColumns) {
                    if (col != null) {
                        selectExprs.add(col);
                    }
                }
            } else {
                // 如果没有指定列，选择所有列
                for (String colName : part.tablePath.getColumnNames()) {
                    // Falls back to every column of the table in getColumnNames order, skipping
                    // null lookups.
                    Expression<?> col = part.tablePath.getColumn(colName);
                    if (col != null) {
                        selectExprs.add(col);
                    }
                }
            }
            
            query.select(selectExprs.toArray(new Expression[0]));
            subQueries.add(query.getSQL().getSQL());
        }
        
        // 使用 UNION ALL 连接各部分
        String unionClause = String.join(" UNION ALL ", subQueries);
        
        // 构建 CREATE TABLE AS SQL（直接执行，不需要 INSERT INTO）
        String finalSql = "CREATE TABLE " + outputTable + " AS " + unionClause;
        
        // outputTable is concatenated as given, without quoting; an empty unionParts list leaves
        // nothing after AS.
        return finalSql;
    }

    /**
     * 构建JOIN SQL
     *
     * @param leftTable 左表
     * @param rightTable 右表
     * @param joinType JOIN类型（INNER, LEFT, RIGHT, FULL）
     * @param joinCondition JOIN条件
     * @return SQL语句
     */
    public String buildJoinSql(
            DynamicRelationalPath leftTable,
            DynamicRelationalPath rightTable,
            String joinType,
            BooleanExpression joinCondition) {
        
        // A null joinCondition is replaced by FALSE below, so no right row ever matches: an inner
        // join returns nothing and a LEFT join keeps left rows with null right columns.
        SQLQuery<?> query = createQuery().from(leftTable);
        
        // 构建JOIN，未给出条件时使用FALSE
        @SuppressWarnings("unchecked")
        BooleanExpression condition = joinCondition != null ? joinCondition : Expressions.FALSE;
        
        // joinType is matched exactly and case-sensitively, so "INNER", "left" or any other value
        // gets a plain inner join, and a null joinType throws NullPointerException. The raw
        // SQLQuery casts give access to on() after the join call.
        switch (joinType) {
            case "LEFT":
                ((SQLQuery) query.leftJoin(rightTable)).on(condition);
                break;
            case "RIGHT":
                ((SQLQuery) query.rightJoin(rightTable)).on(condition);
                break;
            case "FULL":
                ((SQLQuery) query.fullJoin(rightTable)).on(condition);
                break;
            default:
                ((SQLQuery) query.join(rightTable)).on(condition);
                break;
        }
        
        // 构建SELECT列表 - 选择所有字段
        List<Expression<?>> selectExprs = new ArrayList<>();
        
        // 添加左表的所有字段
        for (String colName : leftTable.getColumnNames()) {
            Expression<?> col = leftTable.getColumn(colName);
            if (col != null) {
                selectExprs.add(col);
            }
        }
        
        // 添加右表的所有字段（处理同名字段冲突）
        for (String colName : rightTable.getColumnNames()) {
            Expression<?> col = rightTable.getColumn(colName);
            if (col != null) {
                // 检查左表是否已有同名字段
                Expression<?> leftCol = leftTable.getColumn(colName);
                // A right column whose name also exists on the left is aliased tableName_colName,
                // so id from table orders becomes orders_id; the left column keeps the bare name.
                if (leftCol != null) {
                    // 同名字段：使用表名前缀
                    selectExprs.add(Expressions.as(col, rightTable.getTableName() + "_" + colName));
                } else {
                    // 不同名字段：直接添加
                    selectExprs.add(col);
                }
            }
        }
        
        query.select(selectExprs.toArray(new Expression[0]));
        
        // Returns only the SELECT text; unlike buildUnionSql, nothing wraps it in CREATE TABLE.
        return query.getSQL().getSQL();
    }
}
