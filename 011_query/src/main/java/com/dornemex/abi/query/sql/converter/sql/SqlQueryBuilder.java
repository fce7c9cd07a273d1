/*
 * Accumulates the parts of one SELECT statement (selected fields, tables, WHERE and HAVING
 * filters, grouping and ordering) in separate clause objects and writes them in standard SQL
 * clause order with the given dialect. Another builder can be added as a table, so nested queries
 * are built by composing builders. Parameters are gathered from the clauses in the same order the
 * clauses are written. Nothing is written unless at least one field has been selected.
 */
package com.dornemex.abi.query.sql.converter.sql;

import com.dornemex.abi.query.api.common.query.SortOrderType;
import com.dornemex.abi.query.api.converter.QueryBuilder;
import com.dornemex.abi.query.sql.context.dialect.IDialect;
import com.dornemex.abi.query.sql.converter.sql.clause.FromClause;
import com.dornemex.abi.query.sql.converter.sql.clause.GroupByClause;
import com.dornemex.abi.query.sql.converter.sql.clause.HavingClause;
import com.dornemex.abi.query.sql.converter.sql.clause.OrderByClause;
import com.dornemex.abi.query.sql.converter.sql.clause.SelectClause;
import com.dornemex.abi.query.sql.converter.sql.clause.WhereClause;
import com.dornemex.abi.query.sql.converter.sql.dsl.DynamicSqlTable;
import com.dornemex.abi.query.sql.converter.sql.dsl.ExprConstEntry;
import com.dornemex.abi.query.sql.converter.sql.dsl.Field;
import com.dornemex.abi.query.sql.converter.sql.dsl.SqlTable;
import com.dornemex.abi.query.sql.converter.sql.dsl.StrSqlTable;

import java.util.ArrayList;
import java.util.List;

public class SqlQueryBuilder implements QueryBuilder {
    
    private final SelectClause selectClause;
    private final FromClause fromClause;
    private final IDialect dialect;
    private final WhereClause whereClause;
    private final GroupByClause groupByClause;
    private final HavingClause havingClause;
    private final OrderByClause orderByClause;
    
    public SqlQueryBuilder(IDialect dialect, boolean isDistinct) {
        this.dialect = dialect;
        // The distinct flag is fixed at construction and handed to the select clause.
        this.selectClause = new SelectClause(isDistinct);
        this.fromClause = new FromClause();
        this.whereClause = new WhereClause();
        this.groupByClause = new GroupByClause();
        this.havingClause = new HavingClause();
        this.orderByClause = new OrderByClause();
    }
    
    public IDialect getDialect() {
        return dialect;
    }
    
    public void addField(Field field) {
        selectClause.addField(field);
    }
    
    /**
     * A plain table name is wrapped as a StrSqlTable; the FROM clause decides which SqlTable is
     * handed back.
     */
    public SqlTable addTable(String tableName) {
        return addTable(new StrSqlTable(tableName));
    }
    
    public SqlTable addTable(SqlTable table) {
        return fromClause.addTable(table);
    }
    
    /**
     * The nested builder is wrapped as a DynamicSqlTable, so its query becomes a table source in
     * this FROM clause.
     */
    public SqlTable addTable(SqlQueryBuilder builder) {
        return addTable(new DynamicSqlTable(builder));
    }
    
    public void addGroupField(Field field) {
        // 分组字段也要选出来
        selectClause.addField(field);
        groupByClause.addGroupField(field);
    }
    
    public void addOrderBy(Field field, SortOrderType order) {
        orderByClause.addOrderBy(field, order);
    }
    
    public void addPreFilter(ExprConstEntry exp) {
        // Pre-filters go to WHERE and apply before grouping, while addPostFilter sends filters to
        // HAVING, which apply to grouped rows.
        whereClause.addFilter(exp);
    }
    
    public void addPostFilter(ExprConstEntry exp) {
        havingClause.addFilter(exp);
    }
    
    @Override
    public List<Object> getParams() {
        // A new list is built on each call, in select, from, where, group by, having, order by
        // order, matching the order toSql writes the clauses.
        List<Object> params = new ArrayList<>();
        params.addAll(selectClause.getParams());
        params.addAll(fromClause.getParams());
        params.addAll(whereClause.getParams());
        params.addAll(groupByClause.getParams());
        params.addAll(havingClause.getParams());
        params.addAll(orderByClause.getParams());
        return params;
    }
    
    public StringBuilder toSql(StringBuilder buf) {
        // With no selected field the buffer comes back untouched even if tables or filters were
        // added; each other clause is written only when it holds something.
        if (selectClause.isEmpty()) {
            return buf;
        }
        selectClause.append(buf, dialect);
        fromClause.appendIfNotEmpty(buf, dialect);
        whereClause.appendIfNotEmpty(buf, dialect);
        groupByClause.appendIfNotEmpty(buf, dialect);
        havingClause.appendIfNotEmpty(buf, dialect);
        orderByClause.appendIfNotEmpty(buf, dialect);
        return buf;
    }
    
    /**
     * 生成查询 SQL（分页参数当前未使用）
     *
     * @return 返回 SQL
     */
    public String toSql(int pageSize, int pageIndex) {
        StringBuilder sql = new StringBuilder();
        toSql(sql);
        return sql.toString();
    }
    
    /**
     * 使用方获取此查询语句的 SQL 语句
     *
     * @return 返回 SQL
     */
    @Override
    public String toQuery() {
        // The result is the whole statement written into a fresh buffer, or an empty string when
        // no field is selected.
        return toSql(-1, -1);
    }
    
    @Override
    public String toCountQuery() {
        // No count query is built: this method and getCountParams both return null rather than
        // text or a list.
        return null;
    }
    
    @Override
    public List<Object> getCountParams() {
        return null;
    }
    
}
