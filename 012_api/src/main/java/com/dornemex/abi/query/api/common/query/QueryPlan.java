/*
 * Describes one query: its tables, dimension and measure fields, filters and post-filters, a query
 * mode, pagination and string properties. Callers build it up with the add methods, then compile
 * hands the whole plan to QueryPlanCompileHelper against a query context.
 * setDimensionSummarySettings can narrow the dimensions while keeping the full list as source
 * dimensions. Field lookups match on formula text and check dimensions before measures.
 */
package com.dornemex.abi.query.api.common.query;

import com.dornemex.abi.query.api.context.AbstractQueryContext;
import com.dornemex.abi.query.api.utils.QueryPlanCompileHelper;
import com.dornemex.abi.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QueryPlan implements Cloneable {

    /**
     * Final fields are copied by reference in clone, so a clone shares this map, the table set and
     * the filters list with the original.
     */
    private final Map<String, String> extensionProperties = new HashMap<>();
    private final Set<QueryTable> queryTables = new HashSet<>();
    protected List<DimensionQueryField> dimensionFields;
    protected List<MeasureQueryField> measureFields;
    private final List<CompiledFormula> filters;
    private List<CompiledFormula> postFilters;
    private QueryModeSelector queryMode = QueryModeSelector.GROUP;
    // 原始维度字段
    private List<DimensionQueryField> sourceDimensionFields;
    // 分页偏移量
    private long offset = 0;
    // 分页每页元素数量
    private long limit = 0;

    public QueryPlan() {
        dimensionFields = new ArrayList<>();
        measureFields = new ArrayList<>();
        filters = new ArrayList<>();
        postFilters = new ArrayList<>();
    }

    public void addTable(QueryTable queryTable) {
        queryTables.add(queryTable);
    }

    public Set<QueryTable> getTables() {
        return queryTables;
    }

    public List<DimensionQueryField> getDimensionFields() {
        return dimensionFields;
    }

    public DimensionQueryField getDimensionField(int i) {
        return dimensionFields.get(i);
    }

    public List<MeasureQueryField> getMeasureFields() {
        return measureFields;
    }

    public void setMeasureFields(List<MeasureQueryField> measureFields) {
        this.measureFields = measureFields;
    }

    public List<CompiledFormula> getFilters() {
        return filters;
    }

    public List<CompiledFormula> getPostFilters() {
        return this.postFilters;
    }

    public QueryPlan addFilter(String filter) {
        // Null or empty filter text is ignored; returning this lets calls be chained.
        if (StringUtils.isEmpty(filter)) {
            return this;
        }
        filters.add(new CompiledFormula(filter));
        return this;
    }

    public void addFilters(List<String> filters) {
        if (filters != null) {
            // The parameter shadows the field here, so this loops over the given strings, and each
            // one goes through addFilter(String), which drops empty ones.
            filters.forEach(this::addFilter);
        }
    }

    public void addFilter(CompiledFormula filter) {
        // Unlike the String overload, this makes no emptiness check.
        filters.add(filter);
    }

    public void addPostFilter(CompiledFormula filter) {
        postFilters.add(filter);
    }

    public void addPostFilter(String filter) {
        if (StringUtils.isEmpty(filter)) {
            return;
        }
        postFilters.add(new CompiledFormula(filter));
    }

    public void addDim(DimensionQueryField dim) {
        dimensionFields.add(dim);
    }

    public QueryPlan addMeasure(MeasureQueryField field) {
        measureFields.add(field);
        return this;
    }

    public QueryModeSelector getQueryMode() {
        return this.queryMode;
    }

    public void setQueryMode(QueryModeSelector queryMode) {
        this.queryMode = queryMode;
    }

    public long getOffset() {
        return this.offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public long getLimit() {
        return this.limit;
    }

    public void setLimit(long limit) {
        this.limit = limit;
    }

    /**
     * 是否需要分页, 即提供了limit/offset;
     * 默认 limit = 0 = 无需分页
     */
    public boolean isPagination() {
        // A limit of zero or below means no pagination, whatever the offset; offset 20 with limit
        // 0 still gives false.
        return this.limit > 0;
    }

    public String getProperty(String key) {
        return this.extensionProperties.get(key);
    }

    public Map<String, String> getExtensionProperties() {
        return this.extensionProperties;
    }

    public void setProperty(String key, String value) {
        this.extensionProperties.put(key, value);
    }

    @Override
    public QueryPlan clone() throws CloneNotSupportedException {
        // The shallow copy keeps tables, filters, properties, mode and paging, while dimensions,
        // measures and post-filters start empty and source dimensions start null, so callers
        // refill them.
        QueryPlan query = (QueryPlan) super.clone();
        query.sourceDimensionFields = null;
        query.dimensionFields = new ArrayList<>();
        query.measureFields = new ArrayList<>();
        query.postFilters = new ArrayList<>();
        return query;
    }

    public int getDimensionTotalCount() {
        return this.dimensionFields.size();
    }

    public int getMeasureCount() {
        return this.measureFields.size();
    }

    public List<DimensionQueryField> getSourceDimensionFields() {
        return sourceDimensionFields;
    }

    public void addSourceDimension(DimensionQueryField info) {
        if (this.sourceDimensionFields == null) {
            // Created lazily, so getSourceDimensionFields returns null until a source dimension is
            // added or summary settings are applied.
            this.sourceDimensionFields = new ArrayList<>();
        }
        this.sourceDimensionFields.add(info);
    }

    public void setDimensionSummarySettings(boolean[] dimensionSummarySettings) {
        if (dimensionSummarySettings == null) {
            return;
        }
        // The full list becomes the source dimensions and the active list is rebuilt from it. For
        // example, dims [a, b, c] with settings [true, false] give source [a, b, c] and active [a,
        // c], since index 2 lies past the array and is kept. A second call takes the already
        // narrowed list as its source.
        sourceDimensionFields = dimensionFields;
        dimensionFields = new ArrayList<>();
        for (int i = 0; i < sourceDimensionFields.size(); i++) {
            if (i >= dimensionSummarySettings.length) {
                dimensionFields.add(sourceDimensionFields.get(i));
            } else if (dimensionSummarySettings[i]) {
                dimensionFields.add(sourceDimensionFields.get(i));
            }
        }
    }

    public void compile(AbstractQueryContext context) {
        // Each call delegates to a new helper bound to the given context.
        QueryPlanCompileHelper queryPlanCompileHelper = new QueryPlanCompileHelper(context);
        queryPlanCompileHelper.compileAndFilterQueryPlan(this);
    }

    public MeasureQueryField getMeasure(String fieldName) {
        for (MeasureQueryField measure : measureFields) {
            // Matches on formula text, not id or name; the first match wins, and null means none
            // was found.
            if (measure.getFormula().equals(fieldName)) {
                return measure;
            }
        }
        return null;
    }

    public DimensionQueryField getDimensionField(String fieldName) {
        for (DimensionQueryField dim : dimensionFields) {
            if (dim.getFormula().equals(fieldName)) {
                return dim;
            }
        }
        return null;
    }

    public AbstractQueryField getField(String fieldName) {
        // Dimensions are searched first, so a formula present in both lists resolves to the
        // dimension.
        AbstractQueryField dimensionField = getDimensionField(fieldName);
        if (dimensionField != null) {
            return dimensionField;
        }
        for (MeasureQueryField measure : measureFields) {
            if (measure.getFormula().equals(fieldName)) {
                return measure;
            }
        }
        return null;
    }

    public enum QueryModeSelector {
        DETAIL, DISTINCT, GROUP;

        public boolean isDetailQuery() {
            // DISTINCT also counts as a detail query, so isDetailQuery is true for DETAIL and
            // DISTINCT, while isGroupQuery is true only for GROUP.
            return this == DETAIL || this == DISTINCT;
        }

        public boolean isDistinctQuery() {
            return this == DISTINCT;
        }

        public boolean isGroupQuery() {
            return this == GROUP;
        }
    }
}
