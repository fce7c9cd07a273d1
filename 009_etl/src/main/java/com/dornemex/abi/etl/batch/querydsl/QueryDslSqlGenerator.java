/*
 * Turns a list of named, typed source columns into a QueryDSL table path, then renders SELECT
 * statements over that path as "CREATE TABLE ... AS" or "INSERT INTO ..." text. setSourceColumns
 * registers the columns on the single table path the generator owns. select() and insert() hand
 * that same path and the shared SQL factory to small builders. A SelectQueryBuilder collects
 * columns, conditions and ordering and renders them in build(). InsertQueryBuilder reuses a select
 * builder's output, stripping its CREATE TABLE prefix. column() and allColumns() look names up
 * when they are called, not when build() runs.
 */
package com.dornemex.abi.etl.batch.querydsl;

import com.querydsl.core.types.Expression;
import com.querydsl.core.types.OrderSpecifier;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.SimpleExpression;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.SQLTemplates;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * QueryDSL SQL生成工具
 * 支持从源表查询生成目标表DDL语句
 */
public class QueryDslSqlGenerator {
    
    /**
     * Created once per generator and handed to every builder it makes; each build() asks it for a
     * fresh query.
     */
    private final QueryDslSqlFactory sqlFactory;
    /**
     * One table path, shared by reference with every builder this generator creates, so they all
     * read the columns that setSourceColumns added to it.
     */
    private final DynamicRelationalPath sourceTable;
    
    /**
     * The connection goes only to the factory, together with the default SQL templates; the table
     * path has no columns until setSourceColumns is called.
     */
    public QueryDslSqlGenerator(Connection connection, String sourceTableName) {
        this.sqlFactory = new QueryDslSqlFactory(connection, SQLTemplates.DEFAULT);
        this.sourceTable = new DynamicRelationalPath(sourceTableName);
    }
    
    /**
     * 设置源表字段信息
     */
    public void setSourceColumns(List<ColumnDefinition> columns) {
        // Each definition is registered on its own. A null type makes toLowerCase throw a
        // NullPointerException, and the columns earlier in the list stay added.
        for (ColumnDefinition col : columns) {
            addColumnByType(col.getName(), col.getType());
        }
    }
    
    /**
     * 根据类型添加字段
     */
    protected void addColumnByType(String name, String type) {
        // Matching is case-insensitive, so "VARCHAR" and "varchar" take the same branch.
        String lowerType = type.toLowerCase();
        switch (lowerType) {
            case "varchar":
            case "string":
                sourceTable.addStringColumn(name);
                break;
            case "integer":
            case "int":
            // Only the bare word "number" lands here as an integer. "number(10,2)" misses every
            // case label and reaches the startsWith("number") test below, so it becomes a decimal.
            case "number":
                sourceTable.addIntegerColumn(name);
                break;
            case "double":
                sourceTable.addDoubleColumn(name);
                break;
            default:
                // Prefix tests let parameterised types match, so "decimal(18,4)" or "numeric(5)"
                // become decimal columns. The tests run in order, so "datetime" matches the date
                // branch before timestamp is tried.
                if (lowerType.startsWith("decimal") || 
                    lowerType.startsWith("numeric") || 
                    lowerType.startsWith("number")) {
                    sourceTable.addDecimalColumn(name);
                } else if (lowerType.startsWith("boolean")) {
                    sourceTable.addBooleanColumn(name);
                } else if (lowerType.startsWith("date")) {
                    sourceTable.addDateColumn(name);
                } else if (lowerType.startsWith("timestamp")) {
                    sourceTable.addTimestampColumn(name);
                } else {
                    // 默认作为字符串类型处理
                    sourceTable.addStringColumn(name);
                }
        }
    }
    
    /**
     * 创建查询构建器
     */
    public SelectQueryBuilder select(String targetTable) {
        // The builder receives the generator's table path itself, not a copy, so its lookups run
        // against whatever columns are registered at that moment.
        return new SelectQueryBuilder(sqlFactory, sourceTable, targetTable);
    }
    
    /**
     * 创建插入查询构建器
     */
    public InsertQueryBuilder insert(String targetTable) {
        return new InsertQueryBuilder(sqlFactory, sourceTable, targetTable);
    }
    
    /**
     * 获取源表路径
     */
    public DynamicRelationalPath getSourceTable() {
        return sourceTable;
    }
    
    /**
     * 字段定义
     */
    public static class ColumnDefinition {
        private String name;
        /**
         * Free-form type name that addColumnByType matches case-insensitively; any name it does
         * not recognise becomes a string column.
         */
        private String type;
        
        public ColumnDefinition(String name, String type) {
            this.name = name;
            this.type = type;
        }
        
        public String getName() { return name; }
        public String getType() { return type; }
    }
    
    /**
     * 查询构建器
     */
    public static class SelectQueryBuilder {
        private final QueryDslSqlFactory sqlFactory;
        private final DynamicRelationalPath sourceTable;
        private final String targetTable;
        /**
         * Entry order is the order of the SELECT list; column(), allColumns() and expression() all
         * append to it.
         */
        private final List<Expression<?>> selectColumns;
        /**
         * Null until the first where() call; each later condition is ANDed onto it.
         */
        private BooleanExpression whereClause;
        private List<OrderSpecifier<?>> orderSpecifiers;
        
        public SelectQueryBuilder(QueryDslSqlFactory sqlFactory, DynamicRelationalPath sourceTable, String targetTable) {
            this.sqlFactory = sqlFactory;
            this.sourceTable = sourceTable;
            this.targetTable = targetTable;
            this.selectColumns = new ArrayList<>();
            this.orderSpecifiers = new ArrayList<>();
        }
        
        /**
         * 添加查询字段
         */
        public SelectQueryBuilder column(String columnName) {
            // A name for which the table path returns null is skipped silently, and the select
            // list stays unchanged.
            Path<?> column = sourceTable.getColumn(columnName);
            if (column != null) {
                selectColumns.add(column);
            }
            return this;
        }
        
        /**
         * 添加所有字段
         */
        public SelectQueryBuilder allColumns() {
            // Appends every registered column. Calling it after column(), or calling it twice,
            // repeats those columns in the select list.
            for (String columnName : sourceTable.getColumnNames()) {
                Path<?> column = sourceTable.getColumn(columnName);
                if (column != null) {
                    selectColumns.add(column);
                }
            }
            return this;
        }
        
        /**
         * 添加字段表达式
         */
        public SelectQueryBuilder expression(Expression<?> expr, String alias) {
            // The alias is bound to the expression, so the select list renders it as "expr AS
            // alias".
            SimpleExpression expression = Expressions.as(expr, alias);
            selectColumns.add(expression);
            return this;
        }
        
        /**
         * 添加WHERE条件
         */
        public SelectQueryBuilder where(BooleanExpression condition) {
            if (whereClause == null) {
                whereClause = condition;
            } else {
                // For example, where(a).where(b) yields "a AND b".
                whereClause = whereClause.and(condition);
            }
            return this;
        }
        
        /**
         * 添加ORDER BY
         */
        public SelectQueryBuilder orderBy(OrderSpecifier<?> orderSpec) {
            orderSpecifiers.add(orderSpec);
            return this;
        }
        
        /**
         * 构建SQL语句
         */
        public String build() {
            SQLQuery<?> query = sqlFactory.createQuery();
            
            // 如果没有指定字段，默认选择所有字段
            if (selectColumns.isEmpty()) {
                // This fills selectColumns on the builder itself, so a later build() reuses the
                // full list and a following column() call appends after it.
                allColumns();
            }
            
            // 设置FROM子句
            query.from(sourceTable)
                 .select(selectColumns.toArray(new Expression[0]));
            
            // 添加WHERE条件
            if (whereClause != null) {
                query.where(whereClause);
            }
            
            // 添加ORDER BY
            if (!orderSpecifiers.isEmpty()) {
                // The specifiers are applied in the order orderBy() was called.
                query.orderBy(orderSpecifiers.toArray(new OrderSpecifier[0]));
            }
            
            // 获取SQL
            String sql = query.getSQL().getSQL();
            
            // 添加CREATE TABLE语句
            return "CREATE TABLE " + targetTable + " AS " + sql;
        }
    }
    
    /**
     * 插入查询构建器
     */
    public static class InsertQueryBuilder {
        private final QueryDslSqlFactory sqlFactory;
        private final DynamicRelationalPath sourceTable;
        private final String targetTable;
        
        /**
         * targetTable names the INSERT destination; the SELECT text comes from the builder passed
         * to fromSelect.
         */
        public InsertQueryBuilder(QueryDslSqlFactory sqlFactory, DynamicRelationalPath sourceTable, String targetTable) {
            this.sqlFactory = sqlFactory;
            this.sourceTable = sourceTable;
            this.targetTable = targetTable;
        }
        
        /**
         * 根据查询构建器生成SQL
         */
        public String fromSelect(SelectQueryBuilder selectBuilder) {
            // The given builder's select, taken out of its CREATE TABLE wrapper, goes into this
            // builder's target table.
            return "INSERT INTO " + targetTable + " "
                    + selectBuilder.build().substring(("CREATE TABLE " + selectBuilder.targetTable + " AS ").length());
        }
    }
}
