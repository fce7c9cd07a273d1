/*
 * Prepares a multidimensional engine run limited to parent-child dimensions. setModel trims the
 * given model in place before storing it. Row and column keep measures and parent-child
 * dimensions, and the filter set keeps only parent-child dimension fields. Fields registered
 * through addPreparedValueTargetField are moved into the measure list by initFilter.
 * initFilterPreparedValueGainer then creates one gainer per field for the engine, and
 * getPreparedValueFruits reads the results back in the same order.
 */
package com.dornemex.abi.core.engine.runner.longer;

import com.dornemex.abi.core.engine.AbstractEngine;
import com.dornemex.abi.core.engine.DataSourceGreenChannel;
import com.dornemex.abi.core.engine.FilterPreparedValueGainer;
import com.dornemex.abi.core.engine.MdEngineOfLonger;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.filter.AbstractAnalyticalFilter;
import com.dornemex.abi.core.model.analysis.longer.AnalyticalModel;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 完成运行前多维引擎器需要完成的相关任务处理，以完善多维引擎器的内部成员变量的设置
 * 
 */
public class MdEngineRunner extends EngineRunner {
	private List<AnalyticalField> _preparedValueTargetFields;
	private List<FilterPreparedValueGainer.AbstractPreparedValueGainer> _preparedValueGainers;

	public MdEngineRunner(IDataSourceVisitor dataSourceVisitor,
			AnalyticalModel model) {
		super(dataSourceVisitor, model);
	}

	@Override
	protected void setModel(AnalyticalModel model) {
		// The trimming changes the object passed in rather than a copy, so the caller sees the
		// removed fields.
		constraintModel(model);
		super.setModel(model);
	}

	/**
	 * 创建多维引擎器
	 */
	@Override
	protected AbstractEngine createEngine() {
		MdEngineOfLonger engine = new MdEngineOfLonger();
		engine.setI18nContext(getI18nContext());
		engine.setAnalyticalModel(getModel());
		engine.setModelAssistantStructure(getModelAssistantStructure());
		engine.setDataSourceGreenChannel(new DataSourceGreenChannel(
				getDataSourceVisitor()));
		return engine;
	}

	// 多维引擎器只保留父子维度
	private void constraintModel(AnalyticalModel model) {
		removeNonPcdDimension(model.getRow().getFields());
		removeNonPcdDimension(model.getColumn().getFields());
		keepFilterFieldPcdDimension(model.getFilterFieldSet().getFields(), model.getFilterFieldSet().getFilters());
	}

	/**
	 * 移除字段列表中非父子维度的维度字段
	 * 
	 * @param fields
	 *            字段列表
	 */
	private void removeNonPcdDimension(List<AnalyticalField> fields) {
		Iterator<AnalyticalField> it = fields.iterator();
		while (it.hasNext()) {
			AnalyticalField field = it.next();
			if (field.isDimension()
					&& !field.isParentChildDimension()) {
				it.remove();
			}
		}
	}

	/**
	 * 只保留<b>筛选器</b>字段集中的父子维度字段
	 * 
	 * @param fields
	 *            筛选器字段列表
	 */
	private void keepFilterFieldPcdDimension(List<AnalyticalField> fields, List<AbstractAnalyticalFilter> filters) {
		Iterator<AnalyticalField> it = fields.iterator();
		Iterator<AbstractAnalyticalFilter> filterIt = filters.iterator();
		while (it.hasNext()) {
			AnalyticalField field = it.next();
			// The filter iterator moves in step with the field iterator because the two lists are
			// parallel, and removing through both keeps them aligned. filters must hold at least
			// as many entries as fields.
			filterIt.next();
			// Unlike rows and columns, measures are removed from the filter set too, since only
			// parent-child dimensions pass this test.
			if (!field.isParentChildDimension()) {
				it.remove();
				filterIt.remove();
			}
		}
	}

	public void addPreparedValueTargetField(AnalyticalField field) {
		// The list is created on the first call; if this method is never called it stays null,
		// which turns off the prepared-value steps in initFilter and
		// initFilterPreparedValueGainer.
		if (_preparedValueTargetFields == null) {
			_preparedValueTargetFields = new ArrayList<AnalyticalField>();
		}
		_preparedValueTargetFields.add(field);
	}

	/**
	 * 重写 initFilter 方法，当存在筛选器备选值准备任务时，确定筛选器字段是否需添加到度量列表中
	 */
	@Override
	protected void initFilter(List<AnalyticalField> dimensionFields,
			List<AnalyticalField> measureFields) {
		// 当存在筛选器备选值准备任务时
		if (_preparedValueTargetFields != null) {
			Helper.applyAppointedFilterFieldToMeasures(
					_preparedValueTargetFields, dimensionFields, measureFields);
		}
	}
	
	@Override
	protected void initFilterPreparedValueGainer(AbstractEngine engine)
			throws AnalysisException {
		if (_preparedValueTargetFields != null) {
			// The gainer list is rebuilt on each call, so gainers from an earlier engine are
			// replaced.
			_preparedValueGainers = new ArrayList<FilterPreparedValueGainer.AbstractPreparedValueGainer>();
			for (AnalyticalField field : _preparedValueTargetFields) {
				FilterPreparedValueGainer.AbstractPreparedValueGainer gainer = FilterPreparedValueGainer
						.create(field, getI18nContext());
				_preparedValueGainers.add(gainer);
			}
			// The target fields are also registered as additional engine fields, alongside the
			// gainers.
			engine.addAdditionalFields(_preparedValueTargetFields);
			engine.setFilterPreparedValueGainer(_preparedValueGainers);
		}
	}

	public List<FilterPreparedValueGainer.IPreparedValueFruit> getPreparedValueFruits() {
		List<FilterPreparedValueGainer.IPreparedValueFruit> result = new ArrayList<FilterPreparedValueGainer.IPreparedValueFruit>(); 
		// An empty list is returned when no gainers have been created.
		if (_preparedValueGainers !=  null) {
			for (FilterPreparedValueGainer.AbstractPreparedValueGainer gainer : _preparedValueGainers) {
				result.add(gainer.getFruit());
			}
		}
		return result;
	}
}
