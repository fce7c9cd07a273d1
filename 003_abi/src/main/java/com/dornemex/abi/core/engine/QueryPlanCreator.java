/*
 * Builds one QueryPlan step by step from analysis fields and runtime filters, turning each field
 * into an expression string and each filter into a filter or post-filter expression. Every field
 * expression passes through getFieldExp, which also registers the field's table in the plan, so
 * tables and their non-lost fields are added as a side effect of adding dimensions, measures or
 * filters. Runtime pushdown and data-source filters go to the plan's filter list, and cube filters
 * go to its post-filter list. applyTopNPass1PaginationHint reads the dimensions and measures
 * already in the plan, so it must run after addDimension and addMeasure.
 */
package com.dornemex.abi.core.engine;

import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.core.engine.query.builder.FilterExpressionBuilder;
import com.dornemex.abi.core.engine.query.builder.impl.ContinuousDateFilterExpressionBuilder;
import com.dornemex.abi.core.engine.query.builder.impl.ContinuousFilterExpressionBuilder;
import com.dornemex.abi.core.engine.query.builder.impl.DiscreteFilterExpressionBuilder;
import com.dornemex.abi.core.model.analysis.common.Aggregation;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.Order;
import com.dornemex.abi.core.model.analysis.common.PartValue;
import com.dornemex.abi.core.model.analysis.common.SortBy;
import com.dornemex.abi.core.model.analysis.common.SortConfig;
import com.dornemex.abi.core.model.analysis.common.filter.AbstractAnalyticalFilter;
import com.dornemex.abi.core.model.analysis.common.filter.ContinuousDateFilter;
import com.dornemex.abi.core.model.analysis.common.filter.ContinuousFilter;
import com.dornemex.abi.core.model.analysis.common.filter.DiscreteFilter;
import com.dornemex.abi.core.model.analysis.common.filter.TopNFilter;
import com.dornemex.abi.core.model.meta.DataType;
import com.dornemex.abi.core.model.meta.MetaField;
import com.dornemex.abi.core.model.meta.MetaTable;
import com.dornemex.abi.query.api.common.query.DimensionQueryField;
import com.dornemex.abi.query.api.common.query.MeasureQueryField;
import com.dornemex.abi.query.api.common.query.QueryPlan;
import com.dornemex.abi.query.api.common.query.QueryTable;
import com.dornemex.abi.query.api.common.query.SortOrderType;
import com.dornemex.abi.util.CollectionUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 分析模式下查询定义创建器
 */
public class QueryPlanCreator {

	/**
	 * An aggregation whose toPersistance() value is in this list leaves the field expression
	 * unwrapped in formatAggregationExp.
	 */
	public static final List<String> UNSUPPORTED_AGGREGATION = Arrays
			.asList(new String[] { "AGG", "ROW_NUM" });

	/**
	 * MetaTables already registered by addTable, so each table's fields are copied into the plan
	 * at most once per creator.
	 */
	private final Set<MetaTable> tables = new HashSet<>();
	/**
	 * The single plan that every add method changes and that build returns.
	 */
	private final QueryPlan query = new QueryPlan();
	/**
	 * Builders are looked up by the filter's exact getClass(), so a subclass of a listed filter
	 * type finds no builder and transFilter yields null.
	 */
	private static final Map<Class<? extends AbstractAnalyticalFilter>, FilterExpressionBuilder> FILTER_BUILDERS;

	static {
		Map<Class<? extends AbstractAnalyticalFilter>, FilterExpressionBuilder> map =
				new HashMap<Class<? extends AbstractAnalyticalFilter>, FilterExpressionBuilder>();
		map.put(DiscreteFilter.class, new DiscreteFilterExpressionBuilder());
		map.put(ContinuousFilter.class, new ContinuousFilterExpressionBuilder());
		map.put(ContinuousDateFilter.class, new ContinuousDateFilterExpressionBuilder());
		FILTER_BUILDERS = Collections.unmodifiableMap(map);
	}

	/**
	 * Instances come only from create, and each has its own plan and table set.
	 */
	private QueryPlanCreator() {
	}

	/**
	 * 创建
	 * 
	 * @return QueryPlanCreator
	 */
	public static QueryPlanCreator create() {
		return new QueryPlanCreator();
	}

	/**
	 * 增加维度
	 * 
	 * @param dimensionFields
	 *            维度字段列表
	 * @return QueryPlanCreator
	 */
	public QueryPlanCreator addDimension(List<AnalyticalField> dimensionFields) {
		for (AnalyticalField field : dimensionFields) {
			// Skipped fields make the plan's dimension list shorter than the input;
			// alignDimensionSummaryTagWithQueryDimensions applies the same skip so the indexes
			// still match.
			if (isLostOrNull(field)) {
				continue;
			}
			addDim(field);
		}
		return this;
	}

	/**
	 * 与 {@link #addDimension(List)} 跳过 mf 缺失字段后的维度顺序对齐。
	 */
	public static boolean[] alignDimensionSummaryTagWithQueryDimensions(List<AnalyticalField> dimensionFields,
			boolean[] fullDimensionSummaryTag) {
		// A null tag array is passed back as null rather than aligned.
		if (fullDimensionSummaryTag == null) {
			return null;
		}
		if (dimensionFields == null || dimensionFields.isEmpty()) {
			return new boolean[0];
		}
		// The first pass counts the surviving fields to size the result array exactly.
		int validCount = 0;
		for (int i = 0; i < dimensionFields.size(); i++) {
			if (!isLostOrNull(dimensionFields.get(i))) {
				validCount++;
			}
		}
		boolean[] out = new boolean[validCount];
		int outIdx = 0;
		for (int i = 0; i < dimensionFields.size(); i++) {
			if (!isLostOrNull(dimensionFields.get(i))) {
				// For example, fields [A, lost B, C] with tag [true, true, false] give [true,
				// false]. A field index beyond the tag array's length gives false.
				out[outIdx++] = i < fullDimensionSummaryTag.length && fullDimensionSummaryTag[i];
			}
		}
		return out;
	}

	/**
	 * A field counts as missing when it is null, its meta field is null, or its meta field is
	 * marked lost.
	 */
	private static boolean isLostOrNull(AnalyticalField field) {
		if (field == null) {
			return true;
		}
		MetaField mf = field.getMetaField();
		return mf == null || mf.isLost();
	}

	private void addDim(AnalyticalField field) {
		// getFieldExp also adds the field's table to the plan if it is not there yet.
		String exp = getFieldExp(field, false);
		int dataType = getDataType(field.getDataType());
		PartValue partValue = field.getPartValue();
		DimensionQueryField dim = new DimensionQueryField(field.getId(), field.getName(), exp, dataType,
				partValue == null ? null : partValue.toString());
		// A null order leaves the dimension unsorted, and any order other than ASC becomes DESC.
		Order sort = resolveDimensionSortOrder(field);
		if (sort != null) {
			dim.setSortOrder(sort == Order.ASC ? SortOrderType.ASC : SortOrderType.DESC);
		}
		query.addDim(dim);
	}

	/**
	 * 增加度量
	 * 
	 * @param measureFields
	 *            度量字段列表
	 * @return QueryPlanCreator
	 */
	public QueryPlanCreator addMeasure(List<AnalyticalField> measureFields) {
		if (CollectionUtils.isEmpty(measureFields)) {
			return this;
		}
		for (AnalyticalField field : measureFields) {
			// Only the lost flag is checked here, so each field and its meta field must be
			// non-null.
			if (field.getMetaField().isLost()) {
				continue;
			}
			String exp = getFieldExp(field, false);
			int dataType = getDataType(field.getDataType());
			MeasureQueryField queryField = new MeasureQueryField(field.getId(), field.getName(), exp, dataType);
			Order measureSort = field.getSort();
			if (measureSort != null) {
				queryField.setSortOrder(measureSort == Order.ASC ? SortOrderType.ASC : SortOrderType.DESC);
			}
			query.addMeasure(queryField);
		}
		return this;
	}

	/**
	 * A sort config, when present, takes precedence over field.getSort(): sorting by anything but
	 * VALUE gives no query-level sort, and VALUE uses the config direction, defaulting to ASC.
	 */
	private Order resolveDimensionSortOrder(AnalyticalField field) {
		SortConfig sortConfig = field.getSortConfig();
		if (sortConfig != null) {
			if (sortConfig.getSortBy() != SortBy.VALUE) {
				return null;
			}
			return sortConfig.getDirectionOrDefaultAsc();
		}
		return field.getSort();
	}

	/**
	 * 增加运行时过滤条件
	 * 
	 * @param filters
	 * @return
	 */
	public QueryPlanCreator addFilter(List<AbstractRuntimeFilter.IRuntimePushdownFilter> filters) {
		if (CollectionUtils.isEmpty(filters)) {
			return this;
		}
		// Only RuntimePushdownFilter instances add a filter here. Other implementations add
		// nothing, and the return inside the lambda ends only that element's iteration.
		filters.forEach(filter -> {
			if (filter instanceof RuntimePushdownFilter) {
				RuntimePushdownFilter runtimePushdownFilter = (RuntimePushdownFilter)filter;
				dealModelFilter(runtimePushdownFilter.getField(), runtimePushdownFilter.getFilter());
			} else if (filter instanceof DetailCombinationRuntimePushdownFilter) {
				return;
			}
		});
		return this;
	}

	/**
	 * 创建
	 * 
	 * @return QueryPlan
	 */
	public QueryPlan build() {
		// The live plan is returned, so add calls made after build still change it.
		return query;
	}

	private String getFieldExp(AnalyticalField field, boolean isFilter) {
		MetaField metaField = field.getMetaField();
		addTable(metaField.getMetaTable());
		// Calculated fields use their encoded expression. Plain fields use the bracketed full
		// name, wrapped as dim([name], 'P') when a part value named P is set, and then the
		// aggregation is applied.
		if (metaField.isCalculation()) {
			IExpr expr = metaField.getExpr();
			return formatAggregationExp(expr.encode(), field.getAggregation(), isFilter);
		} else {
			String exp = '[' + metaField.getFullName() + ']';
			PartValue partValue = field.getPartValue();
			if (partValue != null) {
				exp = String.format("dim(%1$s, '%2$s')", exp, partValue.name());
			}
			return formatAggregationExp(exp, field.getAggregation(), isFilter);
		}
	}

	/**
	 * With no aggregation, one in UNSUPPORTED_AGGREGATION, or PROPERTIES inside a filter, the
	 * expression stays bare. CNTD and CNT map to COUNTD and COUNT, and any other aggregation uses
	 * its persisted name, so for a persisted name N, [T.x] becomes N([T.x]).
	 */
	private String formatAggregationExp(String exp, Aggregation agg, boolean isFilter) {
		if (agg == null) {
			return exp;
		}
		if (UNSUPPORTED_AGGREGATION.contains(agg.toPersistance())) {
			return exp;
		}

		if (isFilter && agg == Aggregation.PROPERTIES) {
			return exp;
		}

		switch (agg) {
		case CNTD:
			return "COUNTD(" + exp + ")";
		case CNT:
			return "COUNT(" + exp + ")";
		default:
			return agg.toPersistance() + "(" + exp + ")";
		}
	}

	/**
	 * These codes (STRING 1, NUMBER 2, DATE 4, anything else 0) are shared by dimensions, measures
	 * and table fields.
	 */
	private int getDataType(DataType dataType) {
		switch (dataType) {
		case STRING:
			return 1;
		case NUMBER:
			return 2;
		case DATE:
			return 4;
		default:
			return 0;
		}
	}

	private void dealModelFilter(AnalyticalField field, AbstractAnalyticalFilter filter) {
		// The expression is null when the field is lost or no builder matches, and it is passed to
		// addFilter unchanged.
		String exp = transFilter(field, filter);
		query.addFilter(exp);
	}

	private String transFilter(AnalyticalField field, AbstractAnalyticalFilter filter) {
		if (field.getMetaField().isLost()) {
			return null;
		}
		String fieldExp = getFieldExp(field, true);
		// A full-value filter becomes notnull(expr) whatever its filter class, before any builder
		// lookup.
		if (filter.isFullValue()) {
			return "notnull(" + fieldExp + ")";
		}
		FilterExpressionBuilder builder = FILTER_BUILDERS.get(filter.getClass());
		return builder != null ? builder.buildExpression(filter, fieldExp, field) : null;
	}

	private void addTable(MetaTable metaTable) {
		if (tables.contains(metaTable)) {
			return;
		}
		// Plan tables are matched by name, so a different MetaTable with the same name merges into
		// the existing QueryTable, which gains only the fields whose full names it lacks.
		String tableName = metaTable.getName();
		QueryTable existingTable = null;
		for (QueryTable qt : query.getTables()) {
			if (tableName.equals(qt.getName())) {
				existingTable = qt;
				break;
			}
		}
		if (existingTable != null) {
			for (MetaField field : metaTable.getFields()) {
				if (field.isLost()) {
					continue;
				}
				if (existingTable.getField(field.getFullName()) != null) {
					continue;
				}
				existingTable.addField(buildQueryField(field));
			}
		} else {
			QueryTable queryTable = new QueryTable(tableName);
			for (MetaField field : metaTable.getFields()) {
				if (field.isLost()) {
					continue;
				}
				queryTable.addField(buildQueryField(field));
			}
			query.addTable(queryTable);
		}
		// The table is recorded only after its fields are merged, so later calls return at the
		// first check.
		tables.add(metaTable);
	}

	/**
	 * Table fields are described as MeasureQueryFields, with the pure name as id, the full name as
	 * name and the formula as expression, and are flagged when calculated.
	 */
	private MeasureQueryField buildQueryField(MetaField field) {
		int dataType = getDataType(field.getDataType());
		MeasureQueryField queryField = new MeasureQueryField(field.getPureName(),
				field.getFullName(), field.getFormula(), dataType);
		if (field.isCalculation()) {
			queryField.setCalculatedField(true);
		}
		return queryField;
	}

	/**
	 * <pre>
	 * 总入口，处理所有类型的过滤
	 * 1、按不同的类型，处理放在不同的域的过滤条件；比如：pushdownFilters放在推向数据库层的filter，postFilters放在查询数据后面filter，
	 * 2、另外建模阶段的过滤，不在此处处理，只有运行时的才在此处处理
	 * </pre>
	 * @param modelVisitorForRuntimeFilter
	 * @param cuboid
	 * @return
	 */
	public QueryPlanCreator processFilter(AbstractRuntimeFilter.IModelVisitor modelVisitorForRuntimeFilter, Cuboid cuboid) {
		// Pushdown filters go through addFilter, data-source filters go straight into the same
		// filter list, and cube filters, built against the cuboid, go to the post filters.
		List<AbstractRuntimeFilter.IRuntimePushdownFilter> runtimePushdownFilters = AbstractRuntimeFilter.createRuntimePushdownFilters(modelVisitorForRuntimeFilter);
		addFilter(runtimePushdownFilters);

		List<AbstractRuntimeDsFilter> runtimeDsFilters = AbstractRuntimeFilter.createRuntimeDsFilters(modelVisitorForRuntimeFilter);
		for (AbstractRuntimeDsFilter runtimeDsFilter : runtimeDsFilters) {
			dealModelFilter(runtimeDsFilter.getField(), runtimeDsFilter.getFilter());
		}

		List<AbstractRuntimeCubeFilter> runtimeCubeFilters =
				AbstractRuntimeFilter.createRuntimeCubeFilters(modelVisitorForRuntimeFilter, cuboid);
		for (AbstractRuntimeCubeFilter runtimeCubeFilter : runtimeCubeFilters) {
			String exp = transFilter(runtimeCubeFilter.getField(), runtimeCubeFilter.getFilter());
			// transFilter can return null here, as it does for a lost field.
			query.addPostFilter(exp);
		}
		return this;
	}

	/**
	 * <p>
	 * 1 个维度 + N 个度量时：若配置 TopN（N &gt; 0、sortby 为度量 ID）且该度量有排序，则设置 offset=0、limit=N，
	 * 由数据库只返回<strong>前 N 行</strong>。
	 * </p>
	 * <p>
	 * 若 TopN 所在字段不是该维度、{@code sortby} 不是已有度量的 ID、或该度量无排序或为 NONE，则不做处理。
	 * </p>
	 *
	 * @param modelVisitorForRuntimeFilter 运行时过滤器访问者
	 * @param enableHint 是否启用该优化（由调用方根据业务条件判断）
	 * @return QueryPlanCreator
	 */
	public QueryPlanCreator applyTopNPass1PaginationHint(
			AbstractRuntimeFilter.IModelVisitor modelVisitorForRuntimeFilter, boolean enableHint) {
		if (!enableHint || modelVisitorForRuntimeFilter == null) {
			return this;
		}
		// The hint applies only to a plan with exactly one dimension and at least one measure,
		// which requires addDimension and addMeasure to have run first.
		if (query.getDimensionTotalCount() != 1 || query.getMeasureCount() < 1) {
			return this;
		}
		TopNFilter topNFilter = null;
		AnalyticalField topNField = null;
		// Only the first TopN filter found is considered, even if more exist.
		for (int i = 0; i < modelVisitorForRuntimeFilter.getFilterCount(); i++) {
			AbstractAnalyticalFilter filter = modelVisitorForRuntimeFilter.getFilter(i);
			if (filter instanceof TopNFilter) {
				topNFilter = (TopNFilter) filter;
				topNField = modelVisitorForRuntimeFilter.getFilterField(i);
				break;
			}
		}
		if (topNFilter == null || topNField == null || topNFilter.getN() <= 0) {
			return this;
		}
		DimensionQueryField dim = query.getDimensionField(0);
		// The TopN field is matched by name against the plan's only dimension.
		if (!topNField.getName().equals(dim.getName())) {
			return this;
		}
		String sortMeasureId = topNFilter.getSortMeasureId();
		if (sortMeasureId == null || sortMeasureId.isEmpty()) {
			return this;
		}
		MeasureQueryField sortMeasure = null;
		for (MeasureQueryField mf : query.getMeasureFields()) {
			// The sort measure id is compared with each measure's getName().
			if (sortMeasureId.equals(mf.getName())) {
				sortMeasure = mf;
				break;
			}
		}
		if (sortMeasure == null) {
			return this;
		}
		if (sortMeasure.getSortOrder() == null || sortMeasure.getSortOrder() == SortOrderType.NONE) {
			return this;
		}
		// 度量已排序：从第 0 行起只取前 N 行
		query.setOffset(0L);
		// For example, N = 10 sets offset 0 and limit 10, so the query returns rows 0 to 9.
		query.setLimit(topNFilter.getN());
		return this;
	}
}
