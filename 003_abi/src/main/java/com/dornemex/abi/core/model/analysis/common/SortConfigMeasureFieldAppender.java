/*
 * Makes sure a caller's list of aggregated measure fields holds every measure that three other
 * features need: dimensions sorted by a measure, continuous filters on measures (cube filters),
 * and conditional style cards. Each append method adds to `measureFields` in place and treats two
 * entries as duplicates when they share a meta-field full name and the same `Aggregation`.
 * Measures that are not yet in the list are resolved through an `IMetaFieldSearcher`, which the
 * two factory methods build from `Meta.createSearchingMap()`; one of them also adds physical
 * fields from the data source. Aggregation strings go through `parseAggregation`, which forces AGG
 * for relative-aggregation calculations and otherwise defaults to SUM or CNT by data type.
 */
package com.dornemex.abi.core.model.analysis.common;

import com.dornemex.abi.core.condition.ConditionalStyleCard;
import com.dornemex.abi.core.engine.conditional.ConditionalStyleCompiler;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.common.filter.AbstractAnalyticalFilter;
import com.dornemex.abi.core.model.analysis.common.filter.ContinuousFilter;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FilterItem;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty.IAdditionalMeasureProvider.IMetaFieldSearcher;
import com.dornemex.abi.core.model.meta.DataType;
import com.dornemex.abi.core.model.meta.Meta;
import com.dornemex.abi.core.model.meta.MetaField;
import com.dornemex.abi.datasource.meta.DSMeta;
import com.dornemex.abi.domain.MetaDomain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * 与排序配置 {@link SortConfig} 及度量分析字段相关的实用方法：
 * 摘要值排序、cube 过滤、条件样式等场景所需度量的补入。
 */
public final class SortConfigMeasureFieldAppender {
	
	/**
	 * Only static helpers live here, so the class is never instantiated.
	 */
	private SortConfigMeasureFieldAppender() {
	}
	
	/**
	 * 累计汇总值排序：保证度量列表中包含 {@link SortConfig#getMeasureField()} 所指定的度量。
	 */
	public static void appendMeasuresRequiredBySummaryValueSorting(SquareModel model, List<AnalyticalField> measureFields,
			IMetaFieldSearcher metaFieldSearcher) {
		// Summary-value sorting has the same need as measure-based dimension sorting, so it reuses
		// that chart walk.
		appendMissingSortMeasures(model, measureFields, metaFieldSearcher);
	}
	
	/**
	 * 仅收集参与 cube 过滤的度量元数据全名。
	 */
	public static void collectMetaNamesForAggregatedValueCubeFilters(SquareModel model, Set<String> collector) {
		// With a null model or collector this does nothing; otherwise it only adds full names to
		// `collector` and never removes any.
		if (model == null || collector == null) {
			return;
		}
		List<FilterItem> items = model.getFilters();
		if (items == null || items.isEmpty()) {
			return;
		}
		// The skip conditions match those in `appendMeasuresForAggregatedValueCubeFilters` up to
		// the meta-field check, so the names collected here are the measures that method would
		// consider.
		for(com.dornemex.abi.core.model.analysis.square.FilterItem item : items) {
			AnalyticalField field = item.getField();
			AbstractAnalyticalFilter filter = item.getFilter();
			// 忽略无效的计算字段
			if (field.getMetaField() != null && field.getMetaField().isCalculation() && !field.getMetaField().isValidCalculation()) {
				continue;
			}
			// 忽略全接受的过滤条件
			if(filter.isAllAccepted()) {
				continue;
			}
			if(!field.isMeasure()) {
				continue;
			}
			if(!(filter instanceof ContinuousFilter)) {
				continue;
			}
			// Non-numeric measures are kept only when they carry an explicit aggregation.
			if(!isContinuousFilterMeasureTypeSupported(field)) {
				continue;
			}
			MetaField mf = field.getMetaField();
			// Lost or invalid meta fields add nothing, and the `Set` absorbs repeated filters on
			// the same measure.
			if(mf != null && !mf.isLost() && !mf.isInvalid()) {
				collector.add(mf.getFullName());
			}
		}
	}
	
	/**
	 * 将参与 cube 过滤但尚未出现在 {@code measureFields} 中的度量补入集合；无效的计算度量跳过补入。
	 */
	public static void appendMeasuresForAggregatedValueCubeFilters(SquareModel model, List<AnalyticalField> measureFields,
			IMetaFieldSearcher metaFieldSearcher) {
		// Any null argument makes the call a no-op, so callers get no error and no additions.
		if (model == null || measureFields == null || metaFieldSearcher == null) {
			return;
		}
		List<FilterItem> items = model.getFilters();
		if (items == null || items.isEmpty()) {
			return;
		}

		// Chart measures are fetched once, before the loop, so that each filter can look up a
		// chart configuration to reuse.
		List<AnalyticalField> chartMeasures = model.getChartModel().searchAllMeasures();
		for(com.dornemex.abi.core.model.analysis.square.FilterItem item : items) {
			AnalyticalField field = item.getField();
			AbstractAnalyticalFilter filter = item.getFilter();
			// 忽略无效的计算字段
			if (field.getMetaField() != null && field.getMetaField().isCalculation() && !field.getMetaField().isValidCalculation()) {
				continue;
			}
			// 忽略全接受的过滤条件
			if(filter.isAllAccepted()) {
				continue;
			}
			if(!field.isMeasure()) {
				continue;
			}
			if(!(filter instanceof ContinuousFilter)) {
				continue;
			}
			if(!isContinuousFilterMeasureTypeSupported(field)) {
				continue;
			}
			MetaField mf = field.getMetaField();
			if(mf == null || mf.isLost() || mf.isInvalid()) {
				continue;
			}
			String fullName = mf.getFullName();
			// Unlike the sort path, the check here ignores aggregation: a measure already present
			// under any name, id, full name or pure name is not added a second time.
			if(isMeasureRefAlreadyInList(measureFields, fullName)) {
				continue;
			}
			// 优先复用图表中已有的同一度量字段配置
			AnalyticalField chartCopy = findChartMeasureCopy(chartMeasures, fullName);
			if (chartCopy != null) {
				// The setters act on the value returned by `copy()`, not on `chartCopy`; id and
				// name both become the full name, so later name checks find this entry.
				AnalyticalField copy = chartCopy.copy();
				copy.setId(fullName);
				copy.setName(fullName);
				// 去掉总汇总字段标识
				copy.setTotalUsing(null);
				// The append is skipped if an entry with the same full name and aggregation is
				// already present.
				appendCubeFilterMeasureIfNotDuplicate(measureFields, copy);
				continue;
			}

			// Reached only when no valid chart measure has this full name; the searcher may report
			// the reference to its lost or invalid consumers.
			MetaField metaField = metaFieldSearcher.search(fullName);
			if(metaField == null || metaField.isInvalid()) {
				continue;
			}
			// A parse failure skips this filter and the loop moves on to the next one.
			try {
				// 使用已设置的聚合类型（如果有）
				Aggregation agg = (field.getAggregation() != null) ? field.getAggregation() : parseAggregation(null, metaField);
				appendCubeFilterMeasureFromMeta(measureFields, field, metaField, agg);
			} catch (PersistentModelParseException ignore) {
			}
		}
	}
	
	/**
	 * A field is supported when its data type is NUMBER, or otherwise when its aggregation is
	 * non-null; a null field or a null meta field is rejected.
	 */
	private static boolean isContinuousFilterMeasureTypeSupported(AnalyticalField field) {
		if(field == null || field.getMetaField() == null) {
			return false;
		}
		if(DataType.NUMBER == field.getMetaField().getDataType()) {
			return true;
		}
		return field.getAggregation() != null;
	}
	
	/**
	 * 将排序里的度量标识（与 {@link SortConfig#getMeasureField()} 及 {@link MetaField#getFullName()} 比对）解析为元数据。
	 * 也按 {@link MetaField#getPureName()} 短名匹配。
	 */
	public static MetaField resolveMeasureMetaField(Map<String, MetaField> metaFields, String measureRef) {
		// A null or empty reference, or a null map, gives null.
		if(measureRef == null || measureRef.isEmpty() || metaFields == null) {
			return null;
		}
		// The direct key lookup comes first; if that entry is missing or invalid, a linear scan
		// matches on full name or pure name.
		MetaField direct = metaFields.get(measureRef);
		if(direct != null && !direct.isInvalid()) {
			return direct;
		}
		// The scan skips invalid entries, and the first match in the map's iteration order wins,
		// so with duplicate pure names the result depends on that order.
		for(MetaField candidate : metaFields.values()) {
			if(candidate == null || candidate.isInvalid()) {
				continue;
			}
			if(measureRef.equals(candidate.getFullName()) || measureRef.equals(candidate.getPureName())) {
				return candidate;
			}
		}
		return null;
	}
	
	/**
	 * 基于当前报表的 {@link Meta#createSearchingMap()} 构建 {@link IMetaFieldSearcher}。
	 *
	 * @param lostMeasureRefConsumer 查找失败的度量标识回调，可为 {@code null}
	 * @param invalidMetaDisplayConsumer 跳过失效字段时的名称回调，可为 {@code null}
	 */
	public static IMetaFieldSearcher createSearchingMapMetaFieldSearcher(Meta meta,
			Consumer<String> lostMeasureRefConsumer,
			Consumer<String> invalidMetaDisplayConsumer) {
		// With no meta, every lookup returns null and neither consumer is ever called.
		if(meta == null) {
			return measureRef -> null;
		}
		// The searching map is built once, when the searcher is created, and every later call on
		// the returned searcher shares it.
		Map<String, MetaField> mapExec = meta.createSearchingMap();
		return measureRef -> {
			if(measureRef == null) {
				return null;
			}
			MetaField metaField = lookupMeasureMetaFieldInSearchingMap(mapExec, measureRef, invalidMetaDisplayConsumer);
			// An invalid field also comes back as null here, so it triggers the invalid-display
			// callback inside the lookup and then this lost-reference callback as well.
			if(metaField == null && lostMeasureRefConsumer != null) {
				lostMeasureRefConsumer.accept(measureRef);
			}
			return metaField;
		};
	}
	
	/**
	 * 在 {@link Meta#createSearchingMap()} 基础上，将 {@link BeyondMarksDependencyOrchestrator} 收集到、
	 * 查询表中缺失的引用从数据源解析为物理字段并补入查询表。
	 */
	public static IMetaFieldSearcher createBeyondMarksSquareMetaFieldSearcher(SquareModel model, Meta meta,
			DSMeta dataSourceMeta,
			Consumer<String> lostMeasureRefConsumer,
			Consumer<String> invalidMetaDisplayConsumer) {
		if(meta == null) {
			return measureRef -> null;
		}
		// Fields from the data source are written into this `HashMap` copy, not into the map that
		// `createSearchingMap()` returned.
		Map<String, MetaField> mapExec = new HashMap<>(meta.createSearchingMap());
		if(model != null && dataSourceMeta != null) {
			Set<String> beyond = new HashSet<>();
			// The references are trimmed, and null or blank ones are skipped before any lookup.
			BeyondMarksDependencyOrchestrator.collectStandardSquare(model, beyond);
			for(String ref : beyond) {
				if(ref == null) {
					continue;
				}
				ref = ref.trim();
				if(ref.isEmpty()) {
					continue;
				}
				// A null consumer keeps this preparation step silent; only references the map
				// cannot already resolve, directly or by name scan, are fetched from the data
				// source.
				if(lookupMeasureMetaFieldInSearchingMap(mapExec, ref, null) != null) {
					continue;
				}
				MetaField fromDs = MetaDomain.resolvePhysicalFieldFromDataSource(ref, dataSourceMeta);
				if(fromDs == null || fromDs.isInvalid()) {
					continue;
				}
				// Registering the field under both its full name and its pure name lets later
				// lookups hit the direct `get`. A put under the pure name replaces any entry
				// already stored under that key.
				mapExec.put(fromDs.getFullName(), fromDs);
				String pure = fromDs.getPureName();
				if(pure != null) {
					mapExec.put(pure, fromDs);
				}
			}
		}
		// Lookups behave as in `createSearchingMapMetaFieldSearcher`, but they run against the
		// extended map.
		return measureRef -> {
			if(measureRef == null) {
				return null;
			}
			MetaField metaField = lookupMeasureMetaFieldInSearchingMap(mapExec, measureRef, invalidMetaDisplayConsumer);
			if(metaField == null && lostMeasureRefConsumer != null) {
				lostMeasureRefConsumer.accept(measureRef);
			}
			return metaField;
		};
	}
	
	/**
	 * 按度量标识在查询表中查找字段；遇到失效字段时回调其显示名并返回 {@code null}。
	 */
	private static MetaField lookupMeasureMetaFieldInSearchingMap(Map<String, MetaField> metaFields, String measureRef,
			Consumer<String> invalidMetaDisplayConsumer) {
		// Lookup order: exact key first. If that entry exists but is invalid, its display name is
		// reported and null is returned without scanning the other entries.
		if(metaFields == null || measureRef == null) {
			return null;
		}
		MetaField metaField = metaFields.get(measureRef);
		if(metaField != null && metaField.isInvalid()) {
			if(invalidMetaDisplayConsumer != null) {
				invalidMetaDisplayConsumer.accept(metaField.getFullDisplayName());
			}
			return null;
		}
		if(metaField == null) {
			// The fallback scan matches on full name or pure name and skips invalid candidates.
			metaField = resolveMeasureMetaField(metaFields, measureRef);
		}
		if(metaField == null) {
			return null;
		}
		if(metaField.isInvalid()) {
			if(invalidMetaDisplayConsumer != null) {
				invalidMetaDisplayConsumer.accept(metaField.getFullDisplayName());
			}
			return null;
		}
		return metaField;
	}
	
	/**
	 * 度量基准排序：维度绑定的 {@link SortConfig#getMeasureField()} 须出现在最终聚合度量列表中。
	 */
	public static void appendMissingSortMeasuresForDimensionFields(Iterable<AnalyticalField> dimensionFields,
			List<AnalyticalField> measureFields, IMetaFieldSearcher metaFieldSearcher) {
		// Entries that are not dimensions are ignored by the per-field helper, so a mixed iterable
		// is fine.
		if(dimensionFields == null || measureFields == null || metaFieldSearcher == null) {
			return;
		}
		for(AnalyticalField field : dimensionFields) {
			appendMissingMeasureForMeasureSortDimension(field, measureFields, metaFieldSearcher);
		}
	}
	
	/**
	 * 遍历图表字段：若维度配置「按度量排序」但该度量未参与聚合，则补添加到 {@code measureFields}。
	 */
	public static void appendMissingSortMeasures(SquareModel model, List<AnalyticalField> measureFields,
			IMetaFieldSearcher metaFieldSearcher) {
		if(model == null || measureFields == null || metaFieldSearcher == null) {
			return;
		}
		// Each visited chart field goes through the same per-field helper, which ignores
		// non-dimensions and dimensions that have no measure sort.
		model.getChartModel().visitEachField(new AbstractChart.AbstractFieldVisitor() {
            @Override
            public boolean visit(AnalyticalField field) {
            	appendMissingMeasureForMeasureSortDimension(field, measureFields, metaFieldSearcher);
                return false;
            }
        });
	}
	
	/**
	 * 若维度上配置「按度量排序」，且该度量尚未存在于 {@code measureFields} 中，则补充一个汇总类型与排序一致的度量。
	 * 已出现该度量时仍校对聚合类型：如 MAX 排序却仅有 SUM 列时补充 MAX。
	 */
	static void appendMissingMeasureForMeasureSortDimension(AnalyticalField field, List<AnalyticalField> measureFields,
			IMetaFieldSearcher metaFieldSearcher) {
		// Work is done only for a dimension whose `SortConfig` is a measure sort with a non-empty
		// measure reference.
		if(field == null || !field.isDimension()) {
			return;
		}
		SortConfig sc = field.getSortConfig();
		if(sc == null || !sc.isMeasureSort()) {
			return;
		}
		String measureRef = sc.getMeasureField();
		if(measureRef == null || measureRef.isEmpty()) {
			return;
		}
		// If the reference cannot be resolved, nothing is added; the searcher may already have
		// reported it.
		MetaField metaField = metaFieldSearcher.search(measureRef);
		if(metaField == null) {
			return;
		}
		AnalyticalField exists = null;
		// The first entry matching by name, id, full name or pure name is taken as the existing
		// column for this reference.
		for(AnalyticalField m : measureFields) {
			if(measureRef.equals(m.getName()) || measureRef.equals(m.getId())) {
				exists = m;
				break;
			}
			MetaField mm = m.getMetaField();
			if(mm != null && (measureRef.equals(mm.getFullName()) || measureRef.equals(mm.getPureName()))) {
				exists = m;
				break;
			}
		}
		Aggregation agg;
		try {
			// An aggregation string that cannot be parsed leaves the list unchanged.
			agg = parseAggregation(sc.getAggregation(), metaField);
		} catch (PersistentModelParseException e) {
			return;
		}
		if(exists != null) {
			// An append is skipped here only when the matched column has both the same aggregation
			// and the same full name. For example, a MAX sort whose matching column is SUM goes on
			// to add a MAX column.
			if(exists.getAggregation() == agg && exists.getMetaField() != null
					&& exists.getMetaField().getFullName().equals(metaField.getFullName())) {
				return;
			}
			// 同一度量在 measureFields 中为其它聚合时，按排序的聚合类型再补列
		}
		// `appendOne` checks the whole list again on full name plus aggregation, so a column that
		// matches further down the list still blocks the append.
		appendOne(measureFields, metaField, agg);
	}
	
	/**
	 * 解析持久化的聚合类型（含 COUNT / COUNT_DISTINCT 等写法）；相对聚合的计算字段取 AGG，
	 * 未指定时按数据类型取 SUM 或 CNT。
	 */
	private static Aggregation parseAggregation(String persistenceAggregation, MetaField metaField)
			throws PersistentModelParseException {
		// A calculation with relative aggregation always gives AGG, whatever string was persisted.
		if (metaField.isCalculation()) {
			MetaField.FormulaAggStatus formulaAgg = metaField.getFormulaAggStatus();
			if (MetaField.FormulaAggStatus.isRelativeAggregation(formulaAgg)) {
				return Aggregation.AGG;
			}
		}
		if (persistenceAggregation == null || persistenceAggregation.isEmpty()) {
			// With no persisted value, a NUMBER field gets SUM and any other data type gets CNT.
			return (metaField.getDataType() == DataType.NUMBER) ? Aggregation.SUM : Aggregation.CNT;
		}
		// The spellings `count` and `COUNT_DISTINCT` are mapped case-insensitively to CNT and
		// CNTD; every other string goes to `fromPersistance`, which can throw.
		if ("COUNT".equalsIgnoreCase(persistenceAggregation)) {
			return Aggregation.CNT;
		}
		if ("COUNT_DISTINCT".equalsIgnoreCase(persistenceAggregation)) {
			return Aggregation.CNTD;
		}
		return Aggregation.fromPersistance(persistenceAggregation);
	}
	
	/**
	 * The duplicate test compares aggregation by identity and meta fields by full name.
	 */
	private static void appendOne(List<AnalyticalField> measures, MetaField metaField, Aggregation aggregation) {
		for(int i = 0; i < measures.size(); i++) {
			AnalyticalField field = measures.get(i);
			if(aggregation == field.getAggregation() && field.getMetaField() != null
					&& metaField.getFullName().equals(field.getMetaField().getFullName())) {
				return;
			}
		}
		AnalyticalField neo = new AnalyticalField();
		neo.bindMetaField(metaField);
		// Setting the name to the full name lets `isMeasureRefAlreadyInList` and the
		// existing-column scan recognise this column later.
		neo.setName(metaField.getFullName());
		neo.setRole("measure");
		neo.setAggregation(aggregation);
		neo.setContinuous(true);
		// The id is random, a prefix plus 32 hex digits, so it never equals a measure reference;
		// later matches rely on the name or the meta field instead.
		neo.setId("sort_msrsup_" + java.util.UUID.randomUUID().toString().replace("-", ""));
		measures.add(neo);
	}
	
	/**
	 * The match ignores aggregation; a null or empty reference, or a null list, counts as not
	 * present.
	 */
	private static boolean isMeasureRefAlreadyInList(List<AnalyticalField> measureFields, String measureRef) {
		if(measureRef == null || measureRef.isEmpty() || measureFields == null) {
			return false;
		}
		for(AnalyticalField m : measureFields) {
			if(measureRef.equals(m.getName()) || measureRef.equals(m.getId())) {
				return true;
			}
			MetaField mm = m.getMetaField();
			if(mm != null && (measureRef.equals(mm.getFullName()) || measureRef.equals(mm.getPureName()))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the first chart measure whose meta field is neither lost nor invalid and has this
	 * full name.
	 */
	private static AnalyticalField findChartMeasureCopy(List<AnalyticalField> chartMeasures, String fullName) {
		if(chartMeasures == null || fullName == null) {
			return null;
		}
		for(AnalyticalField measure : chartMeasures) {
			MetaField mfm = measure.getMetaField();
			if(mfm == null || mfm.isLost() || mfm.isInvalid()) {
				continue;
			}
			if(fullName.equals(mfm.getFullName())) {
				return measure;
			}
		}
		return null;
	}
	
	/**
	 * A candidate with no meta field is dropped; otherwise it is added unless the same full name
	 * and aggregation are already present.
	 */
	private static void appendCubeFilterMeasureIfNotDuplicate(List<AnalyticalField> measures, AnalyticalField candidate) {
		MetaField metaField = candidate.getMetaField();
		if(metaField == null) {
			return;
		}
		
		Aggregation aggregation = candidate.getAggregation();
		for(int i = 0; i < measures.size(); i++) {
			AnalyticalField field = measures.get(i);
			if(aggregation == field.getAggregation() && field.getMetaField() != null
					&& metaField.getFullName().equals(field.getMetaField().getFullName())) {
				return;
			}
		}
		measures.add(candidate);
	}
	
	private static void appendCubeFilterMeasureFromMeta(List<AnalyticalField> measures, AnalyticalField filterField, MetaField metaField, Aggregation aggregation) {
		for(int i = 0; i < measures.size(); i++) {
			AnalyticalField field = measures.get(i);
			if(aggregation == field.getAggregation() && field.getMetaField() != null
					&& metaField.getFullName().equals(field.getMetaField().getFullName())) {
				return;
			}
		}
		
		// Starting from a copy of the filter field carries over its other settings; the meta
		// field, name, role, aggregation and id are then replaced.
		AnalyticalField neo = filterField.copy();
		neo.bindMetaField(metaField);
		neo.setName(metaField.getFullName());
		neo.setRole("measure");
		neo.setAggregation(aggregation);
		// 去掉总汇总字段标识
		neo.setTotalUsing(null);
		neo.setId("sort_msrsup_" + java.util.UUID.randomUUID().toString().replace("-", ""));
		measures.add(neo);
	}
	
	/**
	 * 将 {@link ConditionalStyleCard} 的 {@code basisField} 所指、尚未参与聚合的度量补入 {@code measureFields}。
	 *
	 * @param chart             当前图表
	 * @param measureFields     将要参与聚合的度量列表（于原地追加）
	 * @param metaFieldSearcher metafield 检索
	 */
	public static void appendMeasuresForConditionalStyle(AbstractChart chart,
			List<AnalyticalField> measureFields, IMetaFieldSearcher metaFieldSearcher) {
		// Any null argument, or a chart with no conditional style cards, leaves the list
		// untouched.
		if (chart == null || measureFields == null || metaFieldSearcher == null) {
			return;
		}
		List<ConditionalStyleCard> cards = chart.getConditionalStyleCards();
		if (cards == null || cards.isEmpty()) {
			return;
		}
		for (ConditionalStyleCard card : cards) {
			// Cards that fail the compiler's validation are skipped.
			if (!ConditionalStyleCompiler.validate(card)) {
				continue;
			}
			String basisRef = card.getBasisField();
			if (basisRef == null || (basisRef = basisRef.trim()).isEmpty()) {
				continue;
			}
			String aggStr = card.getAggregation();
			// A blank aggregation or NONE means the card needs no aggregated value, so no measure
			// is added for it.
			if (aggStr == null || aggStr.trim().isEmpty() || "NONE".equalsIgnoreCase(aggStr.trim())) {
				continue;
			}
			// When the basis reference is the id of a chart dimension, no measure is created for
			// it.
			if (chartFieldIdUsedByDimension(chart, basisRef)) {
				continue;
			}
			// A matching chart field is preferred over the searcher.
			MetaField metaField = resolveMetaFieldForConditionalBasis(chart, card, metaFieldSearcher);
			if (metaField == null || metaField.isInvalid()) {
				continue;
			}
			Aggregation agg;
			try {
				agg = parseAggregation(aggStr, metaField);
			} catch (PersistentModelParseException ex) {
				continue;
			}
			// An entry with the same full name and aggregation already satisfies the card.
			if (alreadyHasMeasureWithMetaAndAgg(measureFields, metaField, agg)) {
				continue;
			}
			// The trimmed basis reference is passed along and becomes the preferred id of the new
			// measure.
			appendConditionalStyleSyntheticMeasure(measureFields, metaField, agg, basisRef);
		}
	}

	/**
	 * 条件样式等场景：根据卡上 {@code basisField} 解析 {@link MetaField}；先在图表字段中匹配，未匹配时交由检索器查找。
	 *
	 * @return 无法解析时为 {@code null}
	 */
	public static MetaField resolveMetaFieldForConditionalBasis(AbstractChart chart, ConditionalStyleCard card,
			IMetaFieldSearcher metaFieldSearcher) {
		// Any null argument, or a blank basis field, gives null.
		if (chart == null || card == null || metaFieldSearcher == null) {
			return null;
		}
		String basisFullName = card.getBasisField();
		if (basisFullName == null || basisFullName.trim().isEmpty()) {
			return null;
		}
		final String basisKey = basisFullName.trim();
		final List<AnalyticalField> matches = new ArrayList<>();
		// Every field whose meta field is valid and that matches the key is collected, in visit
		// order.
		chart.visitAllFields(new AbstractChart.AbstractFieldVisitor() {
			@Override
			public boolean visit(AnalyticalField field) {
				if (field == null || field.getMetaField() == null || field.getMetaField().isInvalid()) {
					return false;
				}
				if (matchesConditionalBasisFieldRef(field, basisKey)) {
					matches.add(field);
				}
				return false;
			}
		});
		// The searcher is consulted only when no chart field matched, so it reports a lost
		// reference only in that case.
		if (matches.isEmpty()) {
			return metaFieldSearcher.search(basisKey);
		}
		// The first matching chart field in visit order determines the result.
		return matches.get(0).getMetaField();
	}

	private static boolean matchesConditionalBasisFieldRef(AnalyticalField field, String basisKey) {
		if (field == null || basisKey == null || basisKey.isEmpty()) {
			return false;
		}
		// The key is tried against the id, the name and the display name, then against the meta
		// field's full name and pure name.
		if (basisKey.equals(field.getId()) || basisKey.equals(field.getName()) || basisKey.equals(field.getDisplayName())) {
			return true;
		}
		MetaField metaField = field.getMetaField();
		return metaField != null && !metaField.isInvalid()
				&& (basisKey.equals(metaField.getFullName()) || basisKey.equals(metaField.getPureName()));
	}

	/** 条件样式使用的聚合类型解析 */
	public static Aggregation parseAggregationForConditionalStyle(String persistenceAggregation, MetaField metaField)
			throws PersistentModelParseException {
		// Cards get the same aggregation rules as sorting: AGG for relative calculations, SUM or
		// CNT as defaults, and the COUNT aliases.
		return parseAggregation(persistenceAggregation, metaField);
	}

	private static boolean chartFieldIdUsedByDimension(AbstractChart chart, final String fieldId) {
		if (chart == null || fieldId == null || fieldId.isEmpty()) {
			return false;
		}
		// A one-element array lets the anonymous visitor set a flag, since the locals it captures
		// must be effectively final.
		final boolean[] hit = new boolean[1];
		chart.visitAllFields(new AbstractChart.AbstractFieldVisitor() {
			@Override
			public boolean visit(AnalyticalField field) {
				if (field.isDimension() && fieldId.equals(field.getId())) {
					hit[0] = true;
					// Returning true on a hit is the value used when a dimension with this id is
					// found.
					return true;
				}
				return false;
			}
		});
		return hit[0];
	}

	private static boolean alreadyHasMeasureWithMetaAndAgg(List<AnalyticalField> measureFields, MetaField metaField, Aggregation agg) {
		for (AnalyticalField m : measureFields) {
			// Aggregation is compared by identity and meta fields by full name.
			if (m.getAggregation() == agg && m.getMetaField() != null && metaField.getFullName().equals(m.getMetaField().getFullName())) {
				return true;
			}
		}
		return false;
	}

	private static void appendConditionalStyleSyntheticMeasure(List<AnalyticalField> measureFields,
			MetaField metaField, Aggregation agg, String basisRef) {
		if (metaField == null) {
			return;
		}
		// This repeats the duplicate check so the method also holds when it is called on its own.
		for (AnalyticalField m : measureFields) {
			if (m.getMetaField() != null && metaField.getFullName().equals(m.getMetaField().getFullName())
					&& m.getAggregation() == agg) {
				return;
			}
		}
		// The new measure keeps the basis reference as its id, so it can be found through the
		// card. If any field already uses that id, the new measure gets a random
		// `condstyle_synth_m_` id. Example: a SUM column with id "sales" and a card asking for MAX
		// gives the MAX column a synthetic id.
		String neoId = basisRef;
		for (AnalyticalField m : measureFields) {
			if (basisRef.equals(m.getId())) {
				if (m.getMetaField() == null || !metaField.getFullName().equals(m.getMetaField().getFullName())
						|| m.getAggregation() != agg) {
					neoId = "condstyle_synth_m_" + java.util.UUID.randomUUID().toString().replace("-", "");
					break;
				}
			}
		}
		AnalyticalField neo = new AnalyticalField();
		neo.bindMetaField(metaField);
		neo.setName(metaField.getFullName());
		neo.setRole("measure");
		neo.setAggregation(agg);
		neo.setContinuous(true);
		neo.setId(neoId);
		measureFields.add(neo);
	}
	
}
