/*
 * Collects the parts of one SQL SELECT (selected expressions, tables and joins, WHERE and HAVING
 * predicates, grouping, ordering, a distinct flag and paging) and assembles them into a QueryDSL
 * SQLQuery with the given templates. getSqlQuery builds a new SQLQuery from the stored lists on
 * each call, so it can be called repeatedly. Regular tables are registered once per logical name
 * and get an alias from their position in the table list. Each SqlTable renders itself as a FROM
 * source or a join, and SubSqlTable nests another builder as a derived table. getParams reads
 * bindings cached by toQuery or getCountParams, so one of those must run first.
 */
package com.dornemex.abi.query.dsl.converter;

import com.dornemex.abi.query.api.converter.QueryBuilder;
import com.dornemex.abi.query.common.util.JoinType;
import com.dornemex.abi.query.dsl.context.DslQueryContext;
import com.querydsl.core.QueryModifiers;
import com.querydsl.core.types.EntityPath;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.ExpressionUtils;
import com.querydsl.core.types.Order;
import com.querydsl.core.types.OrderSpecifier;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.Predicate;
import com.querydsl.sql.RelationalPathBase;
import com.querydsl.sql.SQLBindings;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.SQLTemplates;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DslQueryBuilder implements QueryBuilder {

    /**
     * Every expression passed to select, in the order added; both dimensions and measures land
     * here.
     */
    private final List<Expression<?>> sList = new ArrayList<>(); // 选择字段
    /**
     * Tables in render order: an entry without a join predicate renders through from, and an entry
     * with one renders as a join. The list size also drives alias numbering in getNewAlias.
     */
    private final List<SqlTable> tList = new ArrayList<>(); // 表
    private final List<Predicate> preFilters = new ArrayList<>(); // 前置过滤条件
    /**
     * Filled only by addDimension; GROUP BY is built from it only when distinct mode is off.
     */
    private final List<Expression<?>> gList = new ArrayList<>(); // 分组字段
    private final List<Predicate> postFilters = new ArrayList<>(); // 后置过滤条件
    private final List<OrderSpecifier<?>> orderByList = new ArrayList<>(); // 排序字段
    /**
     * Keyed by logical table name for regular tables and by alias for sub-query tables, so a
     * repeated addTable with the same name returns the same SqlTable and alias.
     */
    private final Map<String, SqlTable> tablesMap = new HashMap<>();
    private final SQLTemplates sqlTemplates;
    private boolean isDistinct = false; // 是否去重

    /**
     * Set by toQuery or getCountParams and read by getParams.
     */
    private SQLBindings sqlBindings;

    /**
     * A limit of 0, the default, means no paging, and the offset is then not applied at all.
     */
    private long offset = 0L;
    private long limit = 0L;

    private final DslQueryContext context;

    public DslQueryBuilder(DslQueryContext context, SQLTemplates sqlTemplates) {
        this.context = context;
        this.sqlTemplates = sqlTemplates;
    }

    public void setDistinct(boolean distinct) {
        isDistinct = distinct;
    }

    /**
     * 添加表
     */
    public SqlTable addTable(String tableName) {
        return addTable(tableName, "t");
    }

    /**
     * An already registered logical name returns its existing entry and ignores tagName. Otherwise
     * the physical name comes from the context (the name itself when context is null), and the
     * alias is the tag plus the current table count: with two tables registered, tag t gives t2.
     */
    public SqlTable addTable(String tableName, String tagName) {
        if (tablesMap.containsKey(tableName)) {
            return tablesMap.get(tableName);
        }

        String realTableName = context == null ? tableName : context.getRealTableName(tableName);
        SqlTable table = new SqlTable(new RelationalPathBase<>(Object.class, getNewAlias(tagName), null, realTableName));
        tablesMap.put(tableName, table);
        tList.add(table);
        return table;
    }


    /**
     * Uses the count before the new table is appended, so two calls with no table added in between
     * return the same alias.
     */
    public String getNewAlias(String tagName) {
        return tagName + this.tList.size();
    }


    /**
     * Sub-query tables are keyed by their alias, not by a source table name.
     */
    public void addTable(SubSqlTable table) {
        tablesMap.put(table.getAlias(), table);
        this.tList.add(table);
    }

    /**
     * 添加维度字段
     *
     * @param expr
     */
    public void addDimension(Expression<?> expr) {
        // A dimension is both selected and grouped by.
        sList.add(expr);
        gList.add(expr);
    }

    /**
     * 添加度量字段
     *
     * @param expr
     */

    public void addMeasure(Expression<?> expr) {
        sList.add(expr);
    }

    public void addJoin(EntityPath<?> table, Predicate joinOn, JoinType type) {
        // Goes straight into the table list without a tablesMap entry, so addTable cannot find it
        // by name.
        tList.add(new SqlTable(table, joinOn, type));
    }

    /**
     * 前置过滤条件
     *
     * @param predicate
     */
    public void addPreFilter(Predicate predicate) {
        // Null predicates are skipped and never reach the WHERE clause.
        if (predicate == null) {
            return;
        }
        preFilters.add(predicate);
    }

    /**
     * 后置过滤条件
     *
     * @param predicate
     */
    public void addPostFilter(Predicate predicate) {
        postFilters.add(predicate);
    }

    /**
     * 排序
     *
     * @param expr  表达式
     * @param order 排序方向
     */
    public void addOrderBy(Expression<?> expr, Order order) {
        // The raw cast lets an expression of any type be wrapped as an ordering target.
        orderByList.add(new OrderSpecifier(order, (Expression) expr));
    }

    /**
     * 分页
     *
     * @param offset 偏移量
     * @param limit  限制数量
     */
    public void setPagination(long offset, long limit) {
        this.offset = offset;
        this.limit = limit;
    }

    private List<OrderSpecifier<?>> buildStableOrderByList() {
        // Appends, in ascending order, each grouping expression that is not already an ordering
        // target, so rows with equal sort keys come back in a fixed order. For example, ordering
        // [m DESC] with groups [a, m] becomes [m DESC, a ASC]. With no explicit ordering, no
        // grouping, or distinct mode (which has no GROUP BY), the list is returned unchanged.
        if (orderByList.isEmpty() || gList.isEmpty() || isDistinct) {
            return orderByList;
        }

        List<OrderSpecifier<?>> stableOrderBy = new ArrayList<>(orderByList);
        for (Expression<?> groupExpr : gList) {
            if (!hasOrderTarget(stableOrderBy, groupExpr)) {
                stableOrderBy.add(new OrderSpecifier(Order.ASC, (Expression) groupExpr));
            }
        }
        return stableOrderBy;
    }

    private boolean hasOrderTarget(List<OrderSpecifier<?>> orderSpecifiers, Expression<?> targetExpr) {
        for (OrderSpecifier<?> orderSpecifier : orderSpecifiers) {
            Expression<?> existingTarget = orderSpecifier.getTarget();
            // A target counts as already ordered if it matches by identity, by equals, or by
            // identical rendered text.
            if (existingTarget == targetExpr || existingTarget.equals(targetExpr)
                    || existingTarget.toString().equals(targetExpr.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 生成SQL
     *
     * @return SQL
     */
    public SQLQuery<?> getSqlQuery() {
        SQLQuery<?> sqlQuery = new SQLQuery<>(sqlTemplates);

        // 选择字段
        sqlQuery.select(sList.toArray(new Expression[0]));

        // 去重
        if (isDistinct) {
            sqlQuery.distinct();
        }

        // 添加表
        tList.forEach(table -> table.toQuery(sqlQuery));

        // 前置过滤条件
        sqlQuery.where(preFilters.toArray(new Predicate[0]));

        // 分组
        if (!gList.isEmpty() && !isDistinct) {
            // GROUP BY is left out in distinct mode even when dimensions exist. DISTINCT then
            // deduplicates the selected rows instead.
            sqlQuery.groupBy(gList.toArray(new Expression[0]));
        }

        // 后置过滤条件
        if (!postFilters.isEmpty()) {
            // The HAVING clause is added only when at least one post filter exists.
            sqlQuery.having(postFilters.toArray(new Predicate[0]));
        }

        // 排序
        List<OrderSpecifier<?>> stableOrderBy = buildStableOrderByList();
        if (!stableOrderBy.isEmpty()) {
            sqlQuery.orderBy(stableOrderBy.toArray(new OrderSpecifier[0]));
        }

        // 分页
        if (limit > 0) {
            // Offset and limit are applied together, and only for a positive limit.
            sqlQuery.offset(offset);
            sqlQuery.limit(limit);
        }
        return sqlQuery;
    }

    /**
     * 转化SQL
     *
     * @return SQL语句
     */
    public String toQuery() {
        // 创建SQLQuery对象，使用模板构造查询
        SQLQuery<?> sqlQuery = getSqlQuery();
        // getParams returns these bindings, so they match the SQL string returned here.
        sqlBindings = sqlQuery.getSQL();
        // 返回完整的SQL查询字符串
        return sqlBindings.getSQL();
    }

    /**
     * 获取参数
     *
     * @return 参数列表
     */
    public List<Object> getParams() {
        return sqlBindings.getNullFriendlyBindings();
    }


    /**
     * 转化SQL以获取记录总数
     *
     * @return 包含记录总数查询的SQL语句
     */
    public String toCountQuery() {
        // 创建SQLQuery对象，使用模板构造查询
        SQLQuery<?> sqlQuery = getUnpagedSqlQuery();

        // 获取原始SQL和绑定参数
        SQLBindings originalBindings = sqlQuery.getSQL();
        // The query has no limit or offset, so the count covers all rows. The parameters for this
        // SQL come from getCountParams, not getParams.
        String originalSql = originalBindings.getSQL();

        // 将查询总数的逻辑包装到子查询中
        return "SELECT COUNT(*) FROM (" + originalSql + ") AS count_table";
    }


    public List<Object> getCountParams() {
        // Fills the bindings for getParams if toQuery has not run; the count uses its own unpaged bindings.
        if (sqlBindings == null) {
            sqlBindings = getSqlQuery().getSQL();
        }
        return getUnpagedSqlQuery().getSQL().getNullFriendlyBindings();
    }

    private SQLQuery<?> getUnpagedSqlQuery() {
        SQLQuery<?> sqlQuery = getSqlQuery();
        // QueryModifiers.EMPTY removes the limit and offset that getSqlQuery may have set.
        sqlQuery.restrict(QueryModifiers.EMPTY);
        return sqlQuery;
    }

    /**
     * SqlTable
     */
    public static class SqlTable {
        /**
         * The table path, an optional join predicate and the join type. With no predicate the
         * entry renders as a FROM source.
         */
        protected EntityPath<?> table;
        protected Predicate joinOn;
        protected JoinType joinType = JoinType.INHERIT;

        public SqlTable(EntityPath<?> table) {
            this.table = table;
        }

        public SqlTable(EntityPath<?> table, Predicate joinOn, JoinType joinType) {
            this.table = table;
            this.joinOn = joinOn;
            this.joinType = joinType;
        }

        public EntityPath<?> getTable() {
            return table;
        }

        public void toQuery(SQLQuery<?> query) {
            // The entry renders as a join only when a predicate exists, and the join type then
            // picks the QueryDSL join method. INHERIT and any other unlisted type fall to a plain
            // join.
            if (joinOn != null) {
                switch (joinType) {
                    case LEFT_JOIN:
                        query.leftJoin(table);
                        break;
                    case RIGHT_JOIN:
                        query.rightJoin(table);
                        break;
                    case FULL_JOIN:
                        query.fullJoin(table);
                        break;
                    case INNER_JOIN:
                        query.innerJoin(table);
                        break;
                    default:
                        query.join(table);
                }
                query.on(joinOn);
            } else {
                query.from(table);
            }
        }


        public void setJoinCondition(JoinType joinType, Predicate tableRelation) {
            // A null relation leaves the current predicate and type as they are, so a table that
            // has none stays a FROM source.
            if (tableRelation == null) {
                return;
            }
            this.joinOn = tableRelation;
            this.joinType = joinType;
        }

    }


    public static class SubSqlTable extends SqlTable {
        protected DslQueryBuilder subQueryBuilder;
        protected String alias;

        public SubSqlTable(DslQueryBuilder subQueryBuilder, String alias) {
            // The alias serves as both variable and table name, so column paths built from
            // getTable render as alias-qualified references into the derived table.
            super(new RelationalPathBase<>(Object.class, alias, null, alias));
            this.alias = alias;
            this.subQueryBuilder = subQueryBuilder;
        }

        @Override
        public void toQuery(SQLQuery<?> query) {
            // The nested builder's query is rebuilt on every render, so anything added to that
            // builder before rendering is included.
            SQLQuery<?> sqlQuery = subQueryBuilder.getSqlQuery();
            Path<?> aliasPath = ExpressionUtils.path(sqlQuery.getType(), alias);
            if (joinOn != null) {
                switch (joinType) {
                    case LEFT_JOIN:
                        query.leftJoin(sqlQuery, aliasPath);
                        break;
                    case RIGHT_JOIN:
                        query.rightJoin(sqlQuery, aliasPath);
                        break;
                    case FULL_JOIN:
                        query.fullJoin(sqlQuery, aliasPath);
                        break;
                    case INNER_JOIN:
                        query.innerJoin(sqlQuery, aliasPath);
                        break;
                    default:
                        query.join(sqlQuery, aliasPath);
                        break;
                }
                query.on(joinOn);
            } else {
                query.from(sqlQuery, aliasPath);
            }
        }

        public String getAlias() {
            return alias;
        }
    }


}
