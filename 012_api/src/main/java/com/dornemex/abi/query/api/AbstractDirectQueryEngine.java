/*
 * Runs a query through a fixed pipeline. The plan's tables are registered in the context, then the
 * plan is compiled and possibly split by grain into a multi-plan. transformQuery turns the result
 * into a QueryBuilder, and exeQuery or exeCountQuery runs it. calc and calcTotalCount share every
 * step up to execution and differ only in the final hook. The plan as passed in is kept in the
 * query field, and that plan is what the execute hooks receive next to the builder. Each phase's
 * elapsed milliseconds go to the debug log.
 */
package com.dornemex.abi.query.api;

import com.dornemex.abi.datasource.spec.direct.IDirectDataSourceProvider;
import com.dornemex.abi.query.api.common.query.QueryPlan;
import com.dornemex.abi.query.api.context.AbstractQueryContext;
import com.dornemex.abi.query.api.converter.QueryBuilder;
import com.dornemex.abi.query.api.result.QueryResult;
import com.dornemex.abi.query.api.result.ResultProcessor;
import com.dornemex.abi.query.api.utils.LogUtils;
import com.dornemex.abi.query.api.utils.analyse.model.GrainQueryPlan;
import com.dornemex.abi.query.api.utils.analyse.result.MultiQueryPlan;
import com.dornemex.abi.query.api.utils.analyse.result.ResultPlanBuilder;
import com.dornemex.abi.query.api.utils.analyse.splitter.QueryPlanSplitter;

import java.sql.SQLException;
import java.util.List;

public abstract class AbstractDirectQueryEngine<T extends AbstractQueryContext> implements DirectQueryEngine {
    /**
     * Set by calc and calcTotalCount to the plan as passed in, before compilation or splitting;
     * the execute hooks get this one.
     */
    protected QueryPlan query;
    /**
     * Not assigned in this class; subclasses set it before calc or calcTotalCount, which
     * dereference it at once through getContext.
     */
    protected T context;
    protected IDirectDataSourceProvider dataSourceInfoProvider;
    protected ResultProcessor processor;

    @Override
    public void setDataSourceInfoProvider(IDirectDataSourceProvider dataSourceInfoProvider) {
        this.dataSourceInfoProvider = dataSourceInfoProvider;
    }

    public QueryPlan getQuery() {
        return query;
    }

    public void setQuery(QueryPlan query) {
        this.query = query;
    }

    @Override
    public QueryResult calc(QueryPlan query) throws Exception {
        long start = System.currentTimeMillis();
        // Tables go into the context before compileAndFilterQueryPlan, which compiles against that
        // same context.
        query.getTables().forEach(table -> getContext().addTable(table));
        setQuery(query);
        //编译&按粒度拆分
        QueryPlan resultQuery = compileAndFilterQueryPlan(query);
        //转成执行计划并执行
        QueryResult queryResult = runQueryAndGetResult(resultQuery);
        LogUtils.debug("calc：%sms", System.currentTimeMillis() - start);
        return queryResult;
    }

    @Override
    public long calcTotalCount(QueryPlan query) throws Exception {
        long start = System.currentTimeMillis();
        query.getTables().forEach(table -> getContext().addTable(table));
        setQuery(query);
        //编译&按粒度拆分
        QueryPlan resultQuery = compileAndFilterQueryPlan(query);
        long totalCount = runCountQuery(resultQuery);
        LogUtils.debug("calcTotalCount：%sms, total: %s", System.currentTimeMillis() - start, totalCount);
        return totalCount;
    }

    /**
     * 编译之后按粒度拆分
     */
    protected QueryPlan compileAndFilterQueryPlan(QueryPlan query) {
        //编译
        query.compile(getContext());
        //按粒度拆分
        List<GrainQueryPlan> queryPlanList = new QueryPlanSplitter().split(query);
        //没有拆分, 直接执行原语句
        if (queryPlanList == null) {
            return query;
        }
        //构建多计划查询
        MultiQueryPlan multiQueryPlan = new ResultPlanBuilder().build(queryPlanList, query);
        //编译
        multiQueryPlan.compile(getContext());
        return multiQueryPlan;
    }

    protected QueryResult runQueryAndGetResult(QueryPlan query) throws Exception {
        long start = System.currentTimeMillis();
        QueryBuilder queryBuilder = transformQuery(query);
        LogUtils.debug("transform：%sms", System.currentTimeMillis() - start);
        start = System.currentTimeMillis();
        // this.query is the plan calc received, not the compiled argument; the builder carries
        // what compilation and splitting derived.
        QueryResult result = exeQuery(this.query, queryBuilder);
        LogUtils.debug("exeQuery：%sms", System.currentTimeMillis() - start);
        return result;
    }


    protected long runCountQuery(QueryPlan query) throws Exception {
        long start = System.currentTimeMillis();
        QueryBuilder queryBuilder = transformQuery(query);
        LogUtils.debug("transform for count：%sms", System.currentTimeMillis() - start);
        start = System.currentTimeMillis();
        long totalCount = exeCountQuery(this.query, queryBuilder);
        LogUtils.debug("exeCountQuery：%sms", System.currentTimeMillis() - start);
        return totalCount;
    }

    protected abstract QueryBuilder transformQuery(QueryPlan query) throws Exception;

    protected abstract QueryResult exeQuery(QueryPlan query, QueryBuilder queryBuilder) throws SQLException;

    protected abstract long exeCountQuery(QueryPlan query, QueryBuilder queryBuilder) throws SQLException;

    public T getContext() {
        return context;
    }

    @Override
    public void setResultProcessor(ResultProcessor processor) {
        this.processor = processor;
    }
}
