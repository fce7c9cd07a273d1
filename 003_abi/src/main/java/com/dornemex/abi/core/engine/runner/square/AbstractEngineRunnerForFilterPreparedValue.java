/*
 * Base for square runners that collect enumeration values for the filter editor instead of chart
 * results. Empty data is ignored and no extra measures are added. A gainer is created for each
 * target field, which is either the one given to setTargetFilterField or, when none is set, every
 * filter's field, and those fields are added to the engine as additional fields. Subclasses wire
 * the gainers in initGainers, and getPreparedValueFruits collects each gainer's result after run.
 */
package com.dornemex.abi.core.engine.runner.square;

import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.core.engine.AbstractEngine;
import com.dornemex.abi.core.engine.FilterPreparedValueGainer;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.model.analysis.common.Aggregation;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.square.FilterItem;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 
 * 作用：取筛选编辑器树的模型的枚举值而设置的运行器
 * 
 */
abstract class AbstractEngineRunnerForFilterPreparedValue extends AbstractEngineRunner {

	/**
	 * Null means values are collected for every filter field; otherwise only for the listed
	 * fields.
	 */
	private List<AnalyticalField> _fields;
	//用于取出运行期的Enum值，因为要对接筛选编辑器
	private List<FilterPreparedValueGainer.AbstractPreparedValueGainer> _gainers;

	public AbstractEngineRunnerForFilterPreparedValue(IDataSourceVisitor dataSourceVisitor,
															 SquareModel model, II18nContext ctx) {
		super(dataSourceVisitor, model, ctx);
		// Empty data is not an error here, so run returns the engine instead of throwing the
		// empty-data exception.
		this.setDataEmptyIgnored(true);
	}
	
	/**
	 * 设置目标筛选字段，本参数不一定需要显式地进行设置。
	 * 1	如果不设置，则取全部筛选条件中的字段取值。
	 * 2	显式地设置时，只按此字段取值。
	 * @param field
	 */
	public final void setTargetFilterField(AnalyticalField field) {
		if(field == null) {
			_fields = null;
		}else {
			// A single target is held as a one-element list so that the targeted and non-targeted
			// paths share the same loop.
			_fields = new ArrayList<AnalyticalField>();
			_fields.add(field);
		}
	}

	protected final void setTargetFilterFields(List<AnalyticalField> fields) {
		_fields = fields;
	}
	
	@Override
	protected final void applyAdditionalMeasure(List<AnalyticalField> measureFields) {
		//此处不需要附加度量
	}
	
	@Override
	protected final void initFilterPreparedValueGainer(AbstractEngine engine) throws AnalysisException {
		List<AnalyticalField> fields =  null;
		// Without a target, the fields come from every filter item in filter order, and
		// getFilterFields returns null when the model has no filter list.
		if(_fields==null){
			//说明是非定向取值，这时要对所有过滤条件的字段取值
			fields = this.getFilterFields();
		}else{
			fields = _fields;
		}
		if(fields!=null){
			for(AnalyticalField field : fields){
				FilterPreparedValueGainer.AbstractPreparedValueGainer gainer = FilterPreparedValueGainer.create(field, getI18nContext());
				if(_gainers==null){
					_gainers = new ArrayList<FilterPreparedValueGainer.AbstractPreparedValueGainer>();
				}
				_gainers.add(gainer);
			}
			engine.addAdditionalFields(fields);
		}
		// initGainers is still called when no gainer was created, for example when there are no
		// fields, and then receives null.
		initGainers(engine, _gainers);
	}
	
	/**
	 * 由子类初始化取值器
	 */
	protected abstract void initGainers(AbstractEngine engine, List<FilterPreparedValueGainer.AbstractPreparedValueGainer> gainers) throws AnalysisException;

	/**
	 * 获取取枚举值取回来后的结果
	 */
	public final List<FilterPreparedValueGainer.IPreparedValueFruit> getPreparedValueFruits() {
		// One fruit per gainer, in gainer order; the list is empty when no gainer exists.
		List<FilterPreparedValueGainer.IPreparedValueFruit> result = new ArrayList<FilterPreparedValueGainer.IPreparedValueFruit>();
		if(_gainers!=null){
			for(FilterPreparedValueGainer.AbstractPreparedValueGainer gainer : _gainers){
				result.add(gainer.getFruit());
			}
		}
		return result;
	}
	
	protected final void applyAppointedFilterFieldToMeasuresSafely(List<AnalyticalField> dimensionFields, List<AnalyticalField> measureFields) {
		// Dimensions are wrapped read-only so that the helper can only extend the measures.
		applyAppointedFilterFieldToMeasures(Collections.unmodifiableList(dimensionFields), measureFields);
	}
	private void applyAppointedFilterFieldToMeasures(List<AnalyticalField> dimensionFields, List<AnalyticalField> measureFields) {
		// Only a targeted run adds fields here; a non-targeted run leaves both lists unchanged.
		if(_fields == null){
			return;
		}
		for(AnalyticalField filterField : _fields){
			if(!isContainsTheSame(dimensionFields, filterField)){
				if(!isContainsTheSame(measureFields, filterField)){
					// A target already among the dimensions or measures is skipped. A measure is
					// appended as it is. A non-measure with no aggregation is given PROPERTIES,
					// changing the field object itself, and then appended, while one that already
					// has an aggregation is not added.
					if(filterField.isMeasure()){
						measureFields.add(filterField);
					} else {
						//维度字段未设聚合时，以 PROPERTIES 聚合作为度量加入
						boolean isAggregation = filterField.getAggregation()==null?false:true;
						if(!isAggregation) {
							filterField.setAggregation(Aggregation.PROPERTIES); 
							measureFields.add(filterField);
						}
					}
				}
			}
		}
	}
	
	protected final boolean isContainsTheSame(List<AnalyticalField> list, AnalyticalField field) {
		for(AnalyticalField measureField : list){
			// Matching uses isSame, not equals.
			if(measureField.isSame(field)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 获取过滤条件中的分析字段。
	 */
	protected final List<AnalyticalField> getFilterFields() {
		// Returns null, not an empty list, when the model has no filter list; two filters on the
		// same field give that field twice.
		List<AnalyticalField> fields  = null;
		List<FilterItem> filterItemList =  getModel().getFilters();
		if(filterItemList!=null){
			fields = new ArrayList<AnalyticalField>(filterItemList.size());
			for(FilterItem item : filterItemList){
				AnalyticalField field = item.getField();
				fields.add(field);
			}
		}
		return fields;
	}
}
