/*
 * Extends QueryPlan with a grain table name and a second QueryPlan for dimensions, into which
 * columns reached by join paths are added as extra dimension fields. The two-argument constructor
 * creates that dimension plan and fills additionalDimensions from the paths at once. Each path's
 * first edge gives the grain table's column, which is found in the dimension plan or added to it
 * under a unique alias. compile runs one QueryPlanCompileHelper over this plan and then over the
 * dimension plan, and a PostFilterContext can be attached for later filtering.
 */
package com.dornemex.abi.query.api.utils.analyse.model;

import com.dornemex.abi.query.api.common.query.DimensionQueryField;
import com.dornemex.abi.query.api.common.query.QueryPlan;
import com.dornemex.abi.query.api.context.AbstractQueryContext;
import com.dornemex.abi.query.api.utils.QueryPlanCompileHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 表示针对单个Grain表（具有相同粒度或需要聚合的粒度信息）的查询计划
 */
public class GrainQueryPlan extends QueryPlan {
    private final String grainTable;
    private String name;

    // 维度查询计划
    private QueryPlan dimQueryPlan;
    // 后过滤上下文
    private PostFilterContext postFilterContext;

    /**
     * 自动检测的附加维度信息(需要在基于正常维度查询后, 后续进行关联)
     * key: 附加维度列引用(ColumnRef)
     * value: 附加维度名称
     */
    private Map<ColumnRef, String> additionalDimensions;


    /**
     * Leaves dimQueryPlan null, so setDimQueryPlan must be called before
     * buildAdditionalDimensionsFromJoins is given any non-empty path.
     */
    public GrainQueryPlan(String grainTable) {
        this.grainTable = grainTable;
    }

    public GrainQueryPlan(String grainTable, List<List<JoinEdge>> usedJoins) {
        this.grainTable = grainTable;
        // Created before the paths are read, since resolving each column looks up and adds fields
        // in this plan.
        this.dimQueryPlan = new QueryPlan();
        buildAdditionalDimensionsFromJoins(usedJoins);
    }

    public PostFilterContext getPostFilterContext() {
        return postFilterContext;
    }

    public void setPostFilterContext(PostFilterContext postFilterContext) {
        this.postFilterContext = postFilterContext;
    }

    public QueryPlan getDimQueryPlan() {
        return dimQueryPlan;
    }

    public void setDimQueryPlan(QueryPlan dimQueryPlan) {
        this.dimQueryPlan = dimQueryPlan;
    }

    /**
     * 获取附加维度信息
     *
     * @return 附加维度信息Map，key是附加维度列引用，value是维度名称
     */
    public Map<ColumnRef, String> getAdditionalDimensions() {
        return additionalDimensions;
    }

    /**
     * 获取Grain表名
     *
     * @return Grain表名
     */
    public String getGrainTable() {
        return grainTable;
    }

    /**
     * 根据Join路径构建附加维度信息
     *
     * @param joinPaths Join路径列表
     */
    public void buildAdditionalDimensionsFromJoins(List<List<JoinEdge>> joinPaths) {
        // On null or empty input the map is left as it was, which is null for a fresh plan;
        // otherwise each call starts a new map.
        if (joinPaths == null || joinPaths.isEmpty()) {
            return;
        }

        this.additionalDimensions = new HashMap<>();

        for (List<JoinEdge> joinPath : joinPaths) {
            // 遍历所有路径
            if (joinPath.isEmpty()) {
                continue;
            }
            // 获取对grainTable的引用
            JoinEdge joinEdge = joinPath.get(0);
            // The first edge must touch grainTable; its column on the grain side becomes the map
            // key.
            ColumnRef columnRef = joinEdge.getColumnRefByTable(grainTable);
            // Keys match by instance, since ColumnRef defines no equals, so this skips only a
            // ColumnRef object already seen, such as the same first edge in two paths.
            if (additionalDimensions.containsKey(columnRef)) {
                continue;
            }
            // 是否已经有相应的DimensionField
            DimensionQueryField dimensionField = resolveDimensionFieldForColumn(columnRef);
            additionalDimensions.put(columnRef, dimensionField.getName());
        }
    }

    private DimensionQueryField resolveDimensionFieldForColumn(ColumnRef columnRef) {
        // For table orders and column cust_id the formula is [orders.cust_id], and that string is
        // what getDimensionField is asked for.
        String formula = String.format("[%s.%s]", columnRef.getTable(), columnRef.getColumn());
        DimensionQueryField dimensionField = dimQueryPlan.getDimensionField(formula);

        // 如果字段不存在，就新建
        if (dimensionField == null) {
            // 生成唯一的别名
            String uniqueAlias = buildUniqueDimensionFieldAlias(columnRef.getColumn());
            // The new field takes the bracketed formula in both formula positions, the unique
            // alias and the column's type code.
            dimensionField = new DimensionQueryField(formula, uniqueAlias, formula, columnRef.getType());
            dimQueryPlan.addDim(dimensionField);
        }

        return dimensionField;
    }

    @Override
    public void compile(AbstractQueryContext context) {
        QueryPlanCompileHelper compileHelper = new QueryPlanCompileHelper(context);
        // This plan is compiled before the dimension plan, and both are compiled against the same
        // context.
        compileHelper.compileQueryPlan(this);
        compileHelper.compileQueryPlan(dimQueryPlan);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 构建一个唯一的维度字段名称
     *
     * @param baseColumnName 基础列名
     * @return 唯一的维度字段名称
     */
    private String buildUniqueDimensionFieldAlias(String baseColumnName) {
        // 基本名称格式
        String alias = "additional_" + baseColumnName;

        // 检查是否有重复
        int suffix = 1;
        // For column id the alias tries additional_id, then additional_id_1, additional_id_2 and
        // so on, until no dimension field in dimQueryPlan has that name.
        while (isDimensionFieldNameExists(alias)) {
            alias = "additional_" + baseColumnName + "_" + suffix;
            suffix++;
        }

        return alias;
    }

    /**
     * 检查维度字段名称是否已存在
     *
     * @param fieldName 字段名称
     * @return 是否已存在
     */
    private boolean isDimensionFieldNameExists(String fieldName) {
        return dimQueryPlan.getDimensionFields().stream()
                .anyMatch(dim -> dim.getName().equals(fieldName));
    }
}
