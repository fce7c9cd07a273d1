/*
 * Carries the result of splitting one logical query into several grain sub-queries: the sub-plans
 * with the anchor first, how each other sub-plan merges into the anchor, and which sub-plan column
 * feeds each logical output column. Compiling it compiles every sub-plan, in list order, against
 * the same context.
 */
package com.dornemex.abi.query.api.utils.analyse.result;

import com.dornemex.abi.query.api.common.query.QueryPlan;
import com.dornemex.abi.query.api.context.AbstractQueryContext;
import com.dornemex.abi.query.api.utils.analyse.model.ColumnRef;
import com.dornemex.abi.query.api.utils.analyse.model.GrainQueryPlan;

import java.util.List;
import java.util.Map;

public class MultiQueryPlan extends QueryPlan {

    /** 拆分后的个别查询, 其中 [0] 为锚点 */
    private final List<GrainQueryPlan> subPlans;

    /** <子查询ID, 合并节点> : 不含锚点查询 */
    private final Map<String, MergeNode> mergeNodeMap;

    /** 逻辑查询中每列在[多个查询子计划]中的顺序 */
    private final List<List<ColumnRef>> sortedColumns;

    public MultiQueryPlan(List<GrainQueryPlan> subPlans,
                          Map<String, MergeNode> mergeNodeMap,
                          List<List<ColumnRef>> sortedColumns) {
        this.subPlans = subPlans;
        this.mergeNodeMap = mergeNodeMap;
        this.sortedColumns = sortedColumns;
    }

    @Override
    public void compile(AbstractQueryContext context) {
        subPlans.forEach(subPlan -> subPlan.compile(context));
    }

    public List<GrainQueryPlan> getSubPlans() {
        return subPlans;
    }

    public Map<String, MergeNode> getMergeNodeMap() {
        return mergeNodeMap;
    }

    /**
     * Each inner list is one logical column in output order: a dimension column holds one
     * ColumnRef per sub-plan, and a measure column holds a single ColumnRef naming the sub-plan
     * that computes it.
     */
    public List<List<ColumnRef>> getSortedColumns() {
        return sortedColumns;
    }
}
