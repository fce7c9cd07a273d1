/*
 * Resolves aggregates in a HAVING-style filter when the query is split into several grain plans.
 * The measure is looked up in the shared post-filter context, and the plan that owns it picks
 * which sub-table supplies the column.
 */
package com.dornemex.abi.query.dsl.converter.exp.summary;

import com.dornemex.abi.query.api.common.query.MeasureQueryField;
import com.dornemex.abi.query.api.utils.analyse.model.GrainQueryPlan;
import com.dornemex.abi.query.api.utils.analyse.model.PostFilterContext;
import com.dornemex.abi.query.dsl.converter.DslQueryBuilder;
import lombok.AllArgsConstructor;

import java.util.Map;

/**
 * @Description: 粒度GrainQueryPlan的筛选字段DSL转换器
 */
@AllArgsConstructor
public class GrainPostFilterDslFieldExprVisitor extends PostFilterDslFieldExprVisitor {

    private final PostFilterContext postFilterContext;

    private final Map<GrainQueryPlan, DslQueryBuilder.SubSqlTable> subTableMap;

    @Override
    protected MeasureQueryField resolveMeasure(String fieldName) {
        return postFilterContext.getMeasure(fieldName);
    }

    @Override
    protected DslQueryBuilder.SubSqlTable resolveSubSqlTable(MeasureQueryField measure) {
        GrainQueryPlan ownerPlan = postFilterContext.getGrainQueryPlan(measure);
        // A plan with no entry in the map yields null, so the parent visitor converts the
        // aggregate as usual instead.
        return subTableMap.get(ownerPlan);
    }
}
