/*
 * Assembles a MultiQueryPlan from the sub-plans of a split. It first names the sub-plans q0, q1,
 * ... by their current position. It then picks the plan touching the most tables as anchor and
 * moves it to the front, and records a merge node for every other plan. Finally it lays out the
 * output columns: the anchor's dimensions across all plans, then the logical query's measures in
 * their original order.
 */
package com.dornemex.abi.query.api.utils.analyse.result;

import com.dornemex.abi.query.api.common.query.DimensionQueryField;
import com.dornemex.abi.query.api.common.query.MeasureQueryField;
import com.dornemex.abi.query.api.common.query.QueryPlan;
import com.dornemex.abi.query.api.utils.analyse.model.ColumnRef;
import com.dornemex.abi.query.api.utils.analyse.model.GrainQueryPlan;
import com.dornemex.abi.query.api.utils.analyse.model.JoinEdge;
import com.dornemex.abi.query.api.utils.analyse.model.JoinGraph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ResultPlanBuilder {

    /**
     * Changes its arguments in place: the list is renamed, reordered and may gain a measure on the
     * anchor, so it must be modifiable. An empty list throws, because plans.get(0) is evaluated
     * eagerly as the orElse argument.
     */
    public MultiQueryPlan build(List<GrainQueryPlan> plans, QueryPlan source) {
        // 包装一下
        wrapQueryPlans(plans);
        // 挑选合适的锚点查询
        GrainQueryPlan anchor = plans.stream()
                .max(Comparator.comparingInt(this::countInvolvedTables))
                .orElse(plans.get(0));
        // anchor总是放到第1个位置
        if (plans.get(0) != anchor) {
            // Names were set before this move, so the anchor keeps its old name: with plans [A, B,
            // C] and C the widest, the order becomes [C, A, B] while C is still named q2.
            plans.remove(anchor);
            plans.add(0, anchor);
        }

        // 首个查询作为基准, 并识别合并类型
        Map<String, MergeNode> mergeNodeMap = buildMergeNodeMap(plans, anchor);

        // 计算查询列顺序
        List<List<ColumnRef>> sortedColumns = new ArrayList<>();
        // 首先维度列的顺序号都按anchor为准
        List<DimensionQueryField> dimensionFields = anchor.getDimensionFields();
        // One column per anchor dimension, with a ColumnRef for every plan that reuses the
        // dimension's name and type, so values can be matched across sub-queries by position.
        for(DimensionQueryField dimension : dimensionFields){
            sortedColumns.add(plans.stream().map(plan -> new ColumnRef(plan.getName(),
                    dimension.getName(), dimension.getDataType())).collect(Collectors.toList()));
        }

        // 度量字段的顺序号从[逻辑查询]获得
        List<MeasureQueryField> measureFields = source.getMeasureFields();
        for(MeasureQueryField measure : measureFields){
            // Each measure maps to the first plan, anchor first, whose measure list contains it.
            GrainQueryPlan subQueryPlan = findGrainQueryPlan(plans, measure);
            // 从其他子查询找不到就在anchor增加
            if(subQueryPlan == null){
                // A measure that no sub-plan carries is computed by the anchor. Merge nodes are
                // already built at this point, which is possible because adding a measure does not
                // change the anchor's name.
                anchor.addMeasure(measure);
                subQueryPlan = anchor;
            }
            sortedColumns.add(Collections.singletonList(new ColumnRef(subQueryPlan.getName(),
                    measure.getName(), measure.getDataType())));
        }

        return new MultiQueryPlan(plans, mergeNodeMap, sortedColumns);
    }

    /**
     * Matches by List.contains, that is by equals on the measure field; returns null when no plan
     * holds it.
     */
    private GrainQueryPlan findGrainQueryPlan(List<GrainQueryPlan> subPlans, MeasureQueryField measure) {
        for(GrainQueryPlan subPlan : subPlans){
            List<MeasureQueryField> measureFields = subPlan.getMeasureFields();
            if(measureFields.contains(measure)){
                return subPlan;
            }
        }
        return null;
    }

    /**
     * Scores a plan by the distinct tables its dimensions, measures and filters reference, plus
     * every table on the shortest join path from its grain table to each of them. A table with no
     * path still counts once. For example, grain table f referencing d2 through path f-d1-d2
     * scores 3: f, d1 and d2.
     */
    private int countInvolvedTables(GrainQueryPlan plan) {
        String grainTable = plan.getGrainTable();
        JoinGraph joinGraph = JoinGraph.getGraph();

        // Collect all tables directly referenced by the query
        Set<String> allTables = new HashSet<>();

        plan.getDimensionFields().forEach(d -> allTables.addAll(d.getTables()));
        plan.getMeasureFields().forEach(m -> allTables.addAll(m.getTables()));
        plan.getFilters().forEach(f -> allTables.addAll(f.getTables()));

        // Expand the set by finding join paths from grainTable to all other referenced tables
        Set<String> referencedTables = new HashSet<>(allTables);
        // Iterates a copy, because allTables grows inside the loop and changing the set being
        // iterated would throw ConcurrentModificationException.
        for (String refTable : referencedTables) {
            if (grainTable.equals(refTable)) {
                continue;
            }

            List<JoinEdge> path = joinGraph.findShortestPath(grainTable, refTable);
            // not found path, skip
            if (path == null || path.isEmpty()) {
                continue;
            }
            for (JoinEdge edge : path) {
                allTables.add(edge.getLeftTable());
                allTables.add(edge.getRightTable());
            }
        }

        return allTables.size();
    }

    /**
     * These names become the IDs used in merge nodes and ColumnRefs, so build must call this
     * before anything reads plan names.
     */
    private void wrapQueryPlans(List<GrainQueryPlan> plans) {
        for(int i = 0; i < plans.size(); i ++){
            String id = "q" + i;
            plans.get(i).setName(id);
        }
    }

    /**
     * Maps the name of every non-anchor plan to a node that points at the anchor's name. A plan
     * with dimensions joins on a copy of all its dimension fields, and a plan without any
     * broadcasts its scalar result.
     */
    private Map<String, MergeNode> buildMergeNodeMap(List<GrainQueryPlan> subPlans, GrainQueryPlan anchor) {
        Map<String, MergeNode> mergeNodeMap = new HashMap<>();
        for(GrainQueryPlan sub : subPlans){
            // Identity comparison: only the anchor object itself is skipped.
            if(sub == anchor){
                continue;
            }
            if(sub.getDimensionTotalCount() > 0){
                List<DimensionQueryField> joinDimensions = new ArrayList<>(sub.getDimensionFields());
                MergeNode node = new MergeNode(anchor.getName(), MergeType.EQUAL_GRAIN_JOIN, joinDimensions);
                mergeNodeMap.put(sub.getName(), node);
            } else {
                MergeNode node = new MergeNode(anchor.getName(), MergeType.SCALAR_BROADCAST, null);
                mergeNodeMap.put(sub.getName(), node);
            }
        }
        return mergeNodeMap;
    }

}
