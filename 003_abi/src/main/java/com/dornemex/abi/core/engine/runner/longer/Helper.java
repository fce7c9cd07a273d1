/*
 * Static helpers shared by the runners for building dimension and measure lists. The merge methods
 * append fields. checkDimensionNecessity builds null-only pushdown filters for any required
 * dimensions that the model's meta reports as missing. applyAppointedFilterFieldToMeasures places
 * filter target fields in the measure list so the engine collects their values.
 */
package com.dornemex.abi.core.engine.runner.longer;

import com.dornemex.abi.core.engine.AbstractRuntimeFilter;
import com.dornemex.abi.core.exception.NecesaryDimensionMissingException;
import com.dornemex.abi.core.model.analysis.common.Aggregation;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.filter.DiscreteFilter;
import com.dornemex.abi.core.model.analysis.longer.AbstractFieldSet;
import com.dornemex.abi.core.model.analysis.longer.AnalyticalModel;
import com.dornemex.abi.core.model.meta.MetaField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Helper {
	private Helper() {
	}

	/**
	 * Appends all of part without checking for duplicates; a null part is skipped.
	 */
	static void mergeDimensions(List<AnalyticalField> dimensionFields, List<AnalyticalField> part) {
		if (part != null) {
			dimensionFields.addAll(part);
		}
	}

	/**
	 * Adds only measure fields, and skips any field already present by isSame. Because each added
	 * field becomes part of measureFields, duplicates within fields are dropped as well; for
	 * example, [sales, region, sales] added to [] yields [sales] when sales is a measure and
	 * region is not.
	 */
	static void mergeMeasures(List<AnalyticalField> measureFields, List<AnalyticalField> fields) {
		for (AnalyticalField field : fields) {
			if (field.isMeasure()) {
				boolean flag = false;
				for (int i = 0; i < measureFields.size(); i++) {
					AnalyticalField curField = measureFields.get(i);
					if (curField.isSame(field)) {
						flag = true;
						break;
					}
				}
				if (!flag) {
					measureFields.add(field);
				}
			}
		}
	}
	
	/**
	 * 检查分析模型的维度合法性，为缺少的必要维度生成下推筛选器
	 * 
	 * @param mode
	 *            完整的分析模型
	 * @return 需要额外追加的筛选器列表；空列表表示无需追加筛选器
	 * @throws NecesaryDimensionMissingException
	 */
	static List<AbstractRuntimeFilter.IRuntimePushdownFilter> checkDimensionNecessity(AnalyticalModel mode)
			throws NecesaryDimensionMissingException {
		List<AbstractRuntimeFilter.IRuntimePushdownFilter> pushdownFilters = new ArrayList<AbstractRuntimeFilter.IRuntimePushdownFilter>();
		Map<String, MetaField> allMetaFields = mode.getMeta().createSearchingMap(); 
		Set<MetaField> mfs = new HashSet<MetaField>();
		// Meta fields used by the row, column, mark and filter sets are collected into one set, so
		// a meta field used in several places is counted once.
		collectUsedMetaField(allMetaFields, mode.getRow(), mfs);
		collectUsedMetaField(allMetaFields, mode.getColumn(), mfs);
		collectUsedMetaField(allMetaFields, mode.getMarkFieldSet(), mfs);
		collectUsedMetaField(allMetaFields, mode.getFilterFieldSet(), mfs);
		// A null result means nothing needs to be added, and the empty list is returned.
		Collection<String> rootRepresentedParentIdFieldNames = mode.getMeta().checkNecessaryDimension(mfs);
		// 为不足的维度添加筛选器
		if (rootRepresentedParentIdFieldNames != null) {
			for (String name : rootRepresentedParentIdFieldNames) {
				AnalyticalField field = new AnalyticalField();
				field.setName(name);
				field.setRole("dimension");
				// The new dimension field is bound to the meta field of the same name from the
				// searching map.
				field.bindMetaField(MetaField.getNotNullInstance(allMetaFields, name));
				DiscreteFilter filter = new DiscreteFilter();
				// 只选中空值
				filter.setSelecteds(Arrays.asList(new String[]{null}));
				AbstractRuntimeFilter.IRuntimePushdownFilter runtimeFilter = AbstractRuntimeFilter.createDiscreteRuntimePushdownFilter(field, filter);
				pushdownFilters.add(runtimeFilter);
			}
		}
		return pushdownFilters;
	}
	
	/**
	 * 收集字段集中使用的元字段，以及计算字段所依赖的元字段
	 */
	private static void collectUsedMetaField(Map<String, MetaField> allMetaFields, AbstractFieldSet fieldSet, Set<MetaField> mfs) {
		for (AnalyticalField field : fieldSet.getFields()) {
			MetaField mf = field.getMetaField();
			mfs.add(mf);
			// Only valid calculations contribute their dependencies, and each dependency is looked
			// up by full name in allMetaFields.
			if (mf.isValidCalculation()) {
				Set<String> dependence = mf.getAllDependence();
				if (dependence != null) {
					for (String fullName : dependence) {
						mfs.add(allMetaFields.get(fullName));
					}
				}
			}
		}
	}
	
	/**
	 * 将指定的筛选器字段添加到度量字段列表；非度量的筛选器字段以属性方式汇总，
	 * 从而由引擎获取筛选器备选值。
	 * 
	 * @param targetFilterFields
	 *            指定被作为探查目标的筛选器字段列表
	 * @param dimensionFields
	 *            分析模型中的维度字段列表
	 * @param measureFields
	 *            分析模型中的度量字段列表
	 */
	static void applyAppointedFilterFieldToMeasures(List<AnalyticalField> targetFilterFields, List<AnalyticalField> dimensionFields, List<AnalyticalField> measureFields) {
		// The unmodifiable wrapper only protects the local view of dimensionFields; measureFields
		// stays writable because fields are appended to it.
		dimensionFields = Collections.unmodifiableList(dimensionFields);
		for (AnalyticalField filterField : targetFilterFields) {
			// 仅仅当不属于维度，也不属于度量时，才将筛选器目标字段添加到度量字段列表
			if (!analyticalFieldListContains(dimensionFields, filterField)
					&& !analyticalFieldListContains(measureFields, filterField)) {
				// 如果筛选器字段是度量，就无须伪装指定汇总方式了
				if (filterField.isMeasure()) {
					measureFields.add(filterField);// 直接添加
				} else {
					// This sets the aggregation on the target field object itself, so the change
					// shows wherever that object is shared.
					filterField.setAggregation(Aggregation.PROPERTIES);// 伪装指定汇总方式
					measureFields.add(filterField);
				}
			}
		}
	}
	
	/**
	 * Membership is tested by a linear isSame scan instead of equals.
	 */
	private static boolean analyticalFieldListContains(List<AnalyticalField> list, AnalyticalField field) {
		for (AnalyticalField measureField : list) {
			if (measureField.isSame(field)) {
				return true;
			}
		}
		return false;
	}
	
}
