/*
 * Decides whether one logical query must be split into several grain sub-queries, and builds them.
 * split collects every table the query touches and groups tables that are one-to-one related in
 * the join graph. It builds one grain plan per group that owns a measure, and puts a fallback plan
 * first for measures no group claims. All plans share one dimension query, which is built from the
 * source dimensions and all filters. That dimension query lives in a field, so
 * createDimensionQuery must run before any grain or fallback plan is built. A null result means no
 * split applies.
 */
package com.dornemex.abi.query.api.utils.analyse.splitter;

import com.dornemex.abi.query.api.common.query.AbstractQueryField;
import com.dornemex.abi.query.api.common.query.CompiledFormula;
import com.dornemex.abi.query.api.common.query.DimensionQueryField;
import com.dornemex.abi.query.api.common.query.MeasureQueryField;
import com.dornemex.abi.query.api.common.query.QueryPlan;
import com.dornemex.abi.query.api.utils.analyse.model.GrainQueryPlan;
import com.dornemex.abi.query.api.utils.analyse.model.JoinEdge;
import com.dornemex.abi.query.api.utils.analyse.model.JoinGraph;
import com.dornemex.abi.query.api.utils.analyse.model.PathAnalyzer;
import com.dornemex.abi.query.api.utils.analyse.model.PostFilterContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class QueryPlanSplitter {

    /**
     * Taken once from JoinGraph.getGraph() at construction; while it is null every split returns
     * null.
     */
    private final JoinGraph joinGraph;

    /**
     * Replaced on each split and read by the grain and fallback builders, so between calls it
     * holds the last split's dimension query.
     */
    private GrainQueryPlan dimensionQuery;

    public QueryPlanSplitter() {
        this.joinGraph = JoinGraph.getGraph();
    }

    /**
     * Returns null when no split applies: no measures or a detail query, no join graph, no tables,
     * a single one-to-one group, no group yielding a plan, or a single plan without source
     * dimensions. Otherwise it returns a mutable list, led by the fallback plan when one was
     * needed.
     */
    public List<GrainQueryPlan> split(QueryPlan queryPlan) {
        if (shouldSkipSplit(queryPlan)) {
            return null;
        }

        if (joinGraph == null) {
            return null;
        }

        Set<String> tables = extractTables(queryPlan);
        if (tables.isEmpty()) {
            return null;
        }

        List<Set<String>> tableGroups = identifyOneToOneTableGroups(tables);
        // A single group means every table is one-to-one with the group's seed table, so there is
        // nothing to split.
        if (tableGroups.size() == 1) {
            return null;
        }

        // Must run before the grain plans are built, since they attach this dimension query and
        // its tables decide which join paths they keep.
        createDimensionQuery(queryPlan, tables);
        Set<String> dimensionTables = extractTables(dimensionQuery);

        List<GrainQueryPlan> grainQueryPlans = buildGrainQueryPlans(tableGroups, queryPlan, tables, dimensionTables);
        if (grainQueryPlans.isEmpty()) {
            return null;
        }

        // Runs after the grain plans exist because it compares their total measure count with the
        // query's.
        processRemainingMeasures(queryPlan, tables, grainQueryPlans);

        if (shouldReturnSinglePlan(grainQueryPlans)) {
            return null;
        }

        // Post filters are analysed only once the final list, including any fallback plan, is
        // known.
        PostFilterContext postFilterContext = new PostFilterContext(queryPlan.getPostFilters());
        postFilterContext.analysePostFilterToQueryPlan(queryPlan, grainQueryPlans);

        return grainQueryPlans;
    }

    /**
     * Splitting serves only aggregated queries that have at least one measure.
     */
    private boolean shouldSkipSplit(QueryPlan queryPlan) {
        return queryPlan.getMeasureCount() == 0 || queryPlan.getQueryMode().isDetailQuery();
    }

    /**
     * A lone plan is kept only when it carries source dimensions; otherwise split reports no
     * split.
     */
    private boolean shouldReturnSinglePlan(List<GrainQueryPlan> grainQueryPlans) {
        return grainQueryPlans.size() == 1 && grainQueryPlans.get(0).getSourceDimensionFields() == null;
    }

    /**
     * Plan order follows the group order, which comes from HashSet iteration. A group whose tables
     * hold no measure gets no main table and yields no plan.
     */
    private List<GrainQueryPlan> buildGrainQueryPlans(List<Set<String>> tableGroups,
                                                      QueryPlan queryPlan, Set<String> allTables,
                                                      Set<String> dimensionTables) {
        List<GrainQueryPlan> grainQueryPlans = new ArrayList<>();
        for (Set<String> tableGroup : tableGroups) {
            String mainTable = selectMainTable(tableGroup, queryPlan);
            if (mainTable != null) {
                GrainQueryPlan grainQueryPlan = createGrainQueryPlanForGroup(
                        mainTable, tableGroup, queryPlan, allTables, dimensionTables
                );
                if (grainQueryPlan != null) {
                    grainQueryPlans.add(grainQueryPlan);
                }
            }
        }
        return grainQueryPlans;
    }

    private void processRemainingMeasures(QueryPlan queryPlan, Set<String> tables,
                                          List<GrainQueryPlan> grainQueryPlans) {
        // Coverage is checked by count alone. For example, if a query has 3 measures and the group
        // plans hold 2, a fallback plan is inserted at index 0.
        if (!isAllMeasuresCovered(queryPlan.getMeasureCount(), grainQueryPlans)) {
            GrainQueryPlan fallbackQuery = createFallbackQueryPlan(queryPlan, tables);
            grainQueryPlans.add(0, fallbackQuery);
        }
    }

    /**
     * Takes an arbitrary table, the first in HashSet order, as grain table, and uses the source
     * dimensions instead of the output ones when the query has them. The query's extension
     * properties are copied into the plan's map, as every plan built here does.
     */
    private void createDimensionQuery(QueryPlan queryPlan, Set<String> tables) {
        String mainTable = tables.iterator().next();
        dimensionQuery = new GrainQueryPlan(mainTable, null);

        List<DimensionQueryField> sourceDimensionFields = queryPlan.getSourceDimensionFields();
        List<DimensionQueryField> dimensionsToAdd = sourceDimensionFields != null ?
                sourceDimensionFields : queryPlan.getDimensionFields();
        dimensionsToAdd.forEach(dimensionQuery::addDim);
        queryPlan.getFilters().forEach(dimensionQuery::addFilter);
        dimensionQuery.getExtensionProperties().putAll(queryPlan.getExtensionProperties());
    }

    /**
     * Collects only measures with a null table, which no table group can claim, because
     * HashSet.contains(null) is false for these groups. It also gets the shared dimension query,
     * all dimensions and every filter.
     */
    private GrainQueryPlan createFallbackQueryPlan(QueryPlan queryPlan,
                                                   Set<String> tables) {
        String mainTable = tables.iterator().next();
        GrainQueryPlan grainQueryPlan = new GrainQueryPlan(mainTable, null);
        queryPlan.getMeasureFields().stream()
                .filter(measure -> measure.getTable() == null)
                .forEach(grainQueryPlan::addMeasure);

        grainQueryPlan.setDimQueryPlan(dimensionQuery);
        addDimensions(queryPlan.getDimensionFields(),
                queryPlan.getSourceDimensionFields(), grainQueryPlan);
        queryPlan.getFilters().forEach(grainQueryPlan::addFilter);
        grainQueryPlan.getExtensionProperties().putAll(queryPlan.getExtensionProperties());
        return grainQueryPlan;
    }

    private boolean isAllMeasuresCovered(int expectedMeasureCount,
                                         List<GrainQueryPlan> subQueries) {
        int actualMeasureCount = subQueries.stream()
                .mapToInt(QueryPlan::getMeasureCount)
                .sum();
        return actualMeasureCount == expectedMeasureCount;
    }

    /**
     * Greedy grouping: each unprocessed table seeds a group and pulls in every other unprocessed
     * table that PathAnalyzer reports as one-to-one with the seed, not with the group's other
     * members. Each table lands in exactly one group, and the result depends on iteration order.
     * For tables {a, b, c} where only a and b are one-to-one, seeing a first gives {a, b} and {c}.
     */
    private List<Set<String>> identifyOneToOneTableGroups(Set<String> tables) {
        List<Set<String>> tableGroups = new ArrayList<>();
        Set<String> processedTables = new HashSet<>();

        for (String table : tables) {
            if (processedTables.contains(table)) {
                continue;
            }
            Set<String> tableGroup = new HashSet<>();
            tableGroup.add(table);
            processedTables.add(table);
            for (String otherTable : tables) {
                if (!otherTable.equals(table) && !processedTables.contains(otherTable)) {
                    if (PathAnalyzer.isOneToOneRelation(table, otherTable, joinGraph)) {
                        tableGroup.add(otherTable);
                        processedTables.add(otherTable);
                    }
                }
            }
            tableGroups.add(tableGroup);
        }
        return tableGroups;
    }

    /**
     * Returns the table of the first measure, in the query's measure order, that lies in the
     * group, or null when none does.
     */
    private String selectMainTable(Set<String> tableGroup, QueryPlan queryPlan) {
        for (MeasureQueryField measure : queryPlan.getMeasureFields()) {
            String table = measure.getTable();
            if (tableGroup.contains(table)) {
                return table;
            }
        }
        return null;
    }

    /**
     * Builds the plan for one group. It holds the group's measures, the required join paths from
     * the main table to tables outside the group, the shared dimension query, all dimensions, and
     * only the filters that can reach the group.
     */
    private GrainQueryPlan createGrainQueryPlanForGroup(String mainTable,
                                                        Set<String> tableGroup,
                                                        QueryPlan queryPlan,
                                                        Set<String> allTables,
                                                        Set<String> dimensionTables) {
        GrainQueryPlan grainQueryPlan = new GrainQueryPlan(mainTable);
        queryPlan.getMeasureFields().stream()
                .filter(measure -> tableGroup.contains(measure.getTable()))
                .forEach(grainQueryPlan::addMeasure);

        if (grainQueryPlan.getMeasureCount() == 0) {
            return null;
        }

        List<List<JoinEdge>> usedJoins = collectRequiredJoinPaths(mainTable, tableGroup,
                allTables, dimensionTables);
        // The dimension query is attached before buildAdditionalDimensionsFromJoins, so that call
        // can see it.
        grainQueryPlan.setDimQueryPlan(dimensionQuery);
        grainQueryPlan.buildAdditionalDimensionsFromJoins(usedJoins);

        addDimensions(queryPlan.getDimensionFields(),
                queryPlan.getSourceDimensionFields(), grainQueryPlan);
        pushDownFilters(tableGroup, queryPlan.getFilters(), grainQueryPlan);
        grainQueryPlan.getExtensionProperties().putAll(queryPlan.getExtensionProperties());
        return grainQueryPlan;
    }

    /**
     * Checks every table outside the group and keeps the shortest path from the main table to it
     * when isJoinPathRequired accepts it; one list entry per kept table.
     */
    private List<List<JoinEdge>> collectRequiredJoinPaths(String mainTable,
                                                          Set<String> tableGroup,
                                                          Set<String> allTables,
                                                          Set<String> dimensionTables) {
        List<List<JoinEdge>> usedJoins = new ArrayList<>();
        for (String currentTable : allTables) {
            if (tableGroup.contains(currentTable)) {
                continue;
            }
            List<JoinEdge> path = joinGraph.findShortestPath(mainTable, currentTable);
            if (isJoinPathRequired(path, mainTable, currentTable, dimensionTables)) {
                usedJoins.add(path);
            }
        }
        return usedJoins;
    }

    /**
     * Keeps a path that PathAnalyzer finds has a non-retaining join from the main table, or one
     * that reaches a dimension-query table through a one-to-many join. An empty path is never
     * kept.
     */
    private boolean isJoinPathRequired(List<JoinEdge> path, String mainTable,
                                       String currentTable, Set<String> dimensionTables) {
        if (path.isEmpty()) {
            return false;
        }
        if (PathAnalyzer.hasNonRetainingJoin(mainTable, path)) {
            return true;
        }
        return dimensionTables.contains(currentTable) &&
                PathAnalyzer.hasOneToManyJoin(mainTable, path);
    }

    /**
     * A filter is pushed only when its table is in the group, or when
     * PathAnalyzer.canPushDownDimension allows it from some group table. A filter with a null
     * table is never pushed to a group plan, whereas the fallback plan receives every filter.
     */
    private void pushDownFilters(Set<String> tableGroup,
                                 List<CompiledFormula> filters, GrainQueryPlan grainQueryPlan) {
        filters.forEach(filter -> {
            if (canPushDownToTableGroup(filter.getTable(), tableGroup)) {
                grainQueryPlan.addFilter(filter.getFormula());
            }
        });
    }

    /**
     * Always adds all output dimensions; source dimensions are added too only when the query has
     * them.
     */
    private void addDimensions(List<DimensionQueryField> dimensions,
                               List<DimensionQueryField> sourceDimensions, GrainQueryPlan grainQueryPlan) {
        dimensions.forEach(grainQueryPlan::addDim);
        if (sourceDimensions != null) {
            sourceDimensions.forEach(grainQueryPlan::addSourceDimension);
        }
    }

    private boolean canPushDownToTableGroup(String targetTable, Set<String> tableGroup) {
        if (targetTable == null) {
            return false;
        }
        if (tableGroup.contains(targetTable)) {
            return true;
        }
        return tableGroup.stream().anyMatch(table ->
                PathAnalyzer.canPushDownDimension(table, targetTable, joinGraph)
        );
    }

    /**
     * Collects the tables of dimensions, measures and filters. Post-filter tables and
     * source-dimension tables count only when post filters exist. This is used for the logical
     * query and for the dimension query, and the post filter list must not be null.
     */
    private Set<String> extractTables(QueryPlan queryPlan) {
        Set<String> tables = new HashSet<>();
        tables.addAll(extractTablesFromQueryFields(queryPlan.getDimensionFields()));
        tables.addAll(extractTablesFromQueryFields(queryPlan.getMeasureFields()));
        tables.addAll(extractTablesFromFormulas(queryPlan.getFilters()));

        List<CompiledFormula> postFilters = queryPlan.getPostFilters();
        if (!postFilters.isEmpty()) {
            tables.addAll(extractTablesFromFormulas(postFilters));
            List<DimensionQueryField> sourceDimensionFields = queryPlan.getSourceDimensionFields();
            if (sourceDimensionFields != null) {
                tables.addAll(extractTablesFromQueryFields(sourceDimensionFields));
            }
        }
        return tables;
    }

    /**
     * Duplicate table names across fields collapse into one entry of the returned set.
     */
    private Set<String> extractTablesFromQueryFields(List<? extends AbstractQueryField> fields) {
        return fields.stream()
                .flatMap(field -> field.getTables().stream())
                .collect(Collectors.toSet());
    }

    private Set<String> extractTablesFromFormulas(List<CompiledFormula> formulas) {
        return formulas.stream()
                .flatMap(formula -> formula.getTables().stream())
                .collect(Collectors.toSet());
    }
}
