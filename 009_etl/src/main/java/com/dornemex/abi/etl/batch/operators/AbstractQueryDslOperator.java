/*
 * Base for transform operators that build SQL with QueryDSL against tables whose columns are only
 * known at run time. A DynamicRelationalPath is created either bare or filled with typed columns
 * from a name-to-type map, such as the one getTableColumnsWithTypes returns. Conditions are built
 * on that path and joined with combineAnd or combineOr. The two copy helpers each materialise a
 * new table. copyTableData lets TempTableStrategy decide whether to use a temporary table and
 * build the statement. copyTableDataWithQuery renders a QueryDSL select with an optional filter
 * and wraps it in CREATE TABLE ... AS.
 */
package com.dornemex.abi.etl.batch.operators;

import com.dornemex.abi.etl.batch.api.TransformContext;
import com.dornemex.abi.etl.batch.cache.SchemaCache;
import com.dornemex.abi.etl.batch.querydsl.DynamicRelationalPath;
import com.dornemex.abi.etl.batch.querydsl.QueryDslExpressionHandler;
import com.dornemex.abi.etl.batch.querydsl.QueryDslSqlFactory;
import com.dornemex.abi.etl.batch.querydsl.QueryDslSqlGenerator;
import com.dornemex.abi.etl.batch.util.TempTableStrategy;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.SQLTemplates;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * QueryDSL 算子基类
 * 
 * 提供使用 QueryDSL API 的通用功能，供需要动态列处理的算子继承使用。
 */
public abstract class AbstractQueryDslOperator extends AbstractTransformOperator {
    
    /**
     * 创建动态表路径
     */
    protected DynamicRelationalPath createTablePath(String tableName) {
        return new DynamicRelationalPath(tableName);
    }
    
    /**
     * 创建带列信息的动态表路径
     */
    protected DynamicRelationalPath createTablePathWithColumns(String tableName, Map<String, String> columns) {
        DynamicRelationalPath path = new DynamicRelationalPath(tableName);
        
        // Columns are registered in the map's iteration order. That order is also the select order
        // when copyTableDataWithQuery falls back to the path's column names.
        for (Map.Entry<String, String> entry : columns.entrySet()) {
            addColumnByType(path, entry.getKey(), entry.getValue());
        }
        
        return path;
    }
    
    /**
     * 根据类型添加列
     */
    protected void addColumnByType(DynamicRelationalPath path, String name, String type) {
        // Type names match case-insensitively, so "VARCHAR" and "varchar" behave the same. A null
        // type throws NullPointerException here.
        String lowerType = type.toLowerCase();
        switch (lowerType) {
            case "varchar":
            case "string":
                path.addStringColumn(name);
                break;
            case "integer":
            case "int":
            // "number" becomes an integer column rather than a decimal one.
            case "number":
                path.addIntegerColumn(name);
                break;
            case "double":
            case "float":
                path.addDoubleColumn(name);
                break;
            case "decimal":
                path.addDecimalColumn(name);
                break;
            case "boolean":
                path.addBooleanColumn(name);
                break;
            case "date":
                path.addDateColumn(name);
                break;
            case "timestamp":
                path.addTimestampColumn(name);
                break;
            // Any unlisted type, such as "text" or "bigint", is registered as a string column.
            default:
                path.addStringColumn(name);
                break;
        }
    }
    
    /**
     * 创建 SQL 工厂
     */
    protected QueryDslSqlFactory createSqlFactory(Connection connection) {
        // SQLTemplates.DEFAULT is QueryDSL's generic dialect; it is not chosen from the
        // connection's database.
        return new QueryDslSqlFactory(connection, SQLTemplates.DEFAULT);
    }
    
    /**
     * 创建 SQL 生成器
     */
    protected QueryDslSqlGenerator createSqlGenerator(Connection connection, String sourceTableName) {
        return new QueryDslSqlGenerator(connection, sourceTableName);
    }
    
    /**
     * 创建表达式处理器
     */
    protected QueryDslExpressionHandler createExpressionHandler(
        DynamicRelationalPath tablePath, Map<String, String> fieldTypeMap) {
        return new QueryDslExpressionHandler(tablePath, fieldTypeMap);
    }
    
    /**
     * 复制表数据（使用临时表优化）
     */
    protected void copyTableData(TransformContext context, 
                                String sourceTable, String targetTable) throws SQLException {
        // 检查是否适合使用临时表
        boolean useTempTable = TempTableStrategy.shouldUseTempTable(
            context.getConnection(), sourceTable
        );
        
        // 构建建表语句
        String sql = TempTableStrategy.buildCreateTempTableSql(
            targetTable, sourceTable, useTempTable, context.getConnection()
        );
        
        // try-with-resources closes only the statement. The connection belongs to the context and
        // stays open.
        try (Statement stmt = context.getConnection().createStatement()) {
            stmt.execute(sql);
        }
    }
    
    /**
     * 复制表数据（使用 QueryDSL 生成的查询）
     */
    protected void copyTableDataWithQuery(TransformContext context, 
                                         DynamicRelationalPath sourcePath, 
                                         String targetTable,
                                         List<Expression<?>> columns,
                                         BooleanExpression whereClause) throws SQLException {
        QueryDslSqlFactory factory = createSqlFactory(context.getConnection());
        
        // 构建查询
        SQLQuery<?> query = factory.createQuery();
        query.from(sourcePath);
        
        // 添加列
        if (columns != null && !columns.isEmpty()) {
            // A non-empty explicit column list takes precedence. An empty list is treated the same
            // as null.
            query.select(columns.toArray(new Expression[0]));
        } else {
            // With no columns given, every name registered on the path is selected as an
            // unqualified path built from its name. The column type is irrelevant to the select
            // list.
            List<Expression<?>> pathColumns = new ArrayList<>();
            for (String name : sourcePath.getColumnNames()) {
                pathColumns.add(Expressions.stringPath(name));
            }
            query.select(pathColumns.toArray(new Expression[0]));
        }
        
        // 添加过滤条件
        if (whereClause != null) {
            // A null filter, which combineAnd or combineOr return for an empty list, means no
            // WHERE clause is added.
            query.where(whereClause);
        }
        
        // 生成 SQL
        String sql = query.getSQL().getSQL();
        // The rendered select is spliced in as text. For example, target "t2" yields "CREATE TABLE
        // t2 AS SELECT ...".
        String finalSql = String.format("CREATE TABLE %s AS %s", targetTable, sql);
        
        try (Statement stmt = context.getConnection().createStatement()) {
            stmt.execute(finalSql);
        }
    }
    
    /**
     * 获取表列信息（使用缓存）
     */
    protected Map<String, String> getTableColumnsWithTypes(
        Connection connection, String tableName) throws SQLException {
        // The result is a column-name-to-type map in the shape createTablePathWithColumns and
        // addColumnByType expect.
        return SchemaCache.getSchema(connection, tableName);
    }
    
    /**
     * 创建简单条件表达式
     */
    protected BooleanExpression createSimpleCondition(
        DynamicRelationalPath path, String field, String operator, Object value) {
        QueryDslExpressionHandler handler 
            = createExpressionHandler(path, new HashMap<String, String>());
        return handler.buildFilterExpression(field, operator, value);
    }
    
    /**
     * 组合多个条件（AND）
     */
    protected BooleanExpression combineAnd(List<BooleanExpression> expressions) {
        // Null or empty input yields null rather than a constant true expression. Callers must
        // handle that, as copyTableDataWithQuery does.
        if (expressions == null || expressions.isEmpty()) {
            return null;
        }
        
        BooleanExpression result = expressions.get(0);
        // Left fold: [a, b, c] becomes (a AND b) AND c. A single-element list returns its only
        // expression unchanged.
        for (int i = 1; i < expressions.size(); i++) {
            result = result.and(expressions.get(i));
        }
        return result;
    }
    
    /**
     * 组合多个条件（OR）
     */
    protected BooleanExpression combineOr(List<BooleanExpression> expressions) {
        if (expressions == null || expressions.isEmpty()) {
            return null;
        }
        
        // Same left fold as combineAnd, but with OR: [a, b, c] becomes (a OR b) OR c.
        BooleanExpression result = expressions.get(0);
        for (int i = 1; i < expressions.size(); i++) {
            result = result.or(expressions.get(i));
        }
        return result;
    }
}
