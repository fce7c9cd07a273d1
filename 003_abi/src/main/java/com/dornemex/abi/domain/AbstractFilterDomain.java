/*
 * Works out the candidate values a filter offers for a field, as an AbstractPreparedValue.
 * getFilterPreparedValue first rejects field and filter pairs that cannot match. It then either
 * asks the subclass for values narrowed by other filters, or collects all values. Fields that can
 * pull down are read straight from the data source, and all others go through the subclass's
 * engine path. The package-level wrappers register a correspondent with the runtime monitor around
 * each engine call and always unregister it. Direct reads feed a FilterPreparedValueGainer:
 * continuous date and number dimensions give the two ends of a scope, and other fields give their
 * distinct values.
 */
package com.dornemex.abi.domain;

import com.dornemex.abi.core.engine.DataSourceGreenChannel;
import com.dornemex.abi.core.engine.FilterPreparedValueGainer;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.exception.DataTraversalException;
import com.dornemex.abi.core.exception.FormulaExecutingException;
import com.dornemex.abi.core.model.analysis.IQingModel;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.filter.AbstractAnalyticalFilter;
import com.dornemex.abi.core.model.analysis.common.filter.ContinuousDateFilter;
import com.dornemex.abi.core.model.analysis.common.filter.ContinuousFilter;
import com.dornemex.abi.core.model.analysis.common.filter.DiscreteFilter;
import com.dornemex.abi.core.model.exhibition.common.filter.AbstractPreparedValue;
import com.dornemex.abi.core.model.exhibition.common.filter.InvalidPreparedValue;
import com.dornemex.abi.core.model.meta.DataType;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.exception.DataSourceNoDataException;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.monitor.ICorrespondent;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Map;

public abstract class AbstractFilterDomain extends AbstractDomain {
	
	public AbstractFilterDomain(IDataSourceCreator dataSourceCreator) {
        super(dataSourceCreator);
    }
	
	/**
	 * Package-private and final, so callers always get the monitor registration, while subclasses
	 * only implement the three-argument overload.
	 */
	final FilterPreparedValueGainer.IPreparedValueFruit getRelativedPreparedValue(IQingModel model,
            AnalyticalField field) throws AnalysisException {
        ICorrespondent correspondent = null;
        try {
            correspondent = createExecutingCorrespondent();
            return getRelativedPreparedValue(model, field, correspondent);
        } finally {
            destroyExecutingCorrespondent(correspondent);
        }
	}
	
	protected abstract FilterPreparedValueGainer.IPreparedValueFruit getRelativedPreparedValue(IQingModel model,
	        AnalyticalField field, ICorrespondent correspondent) throws AnalysisException;

	final FilterPreparedValueGainer.IPreparedValueFruit getAllPreparedValueByEngine(IQingModel model,
            AnalyticalField field) throws AnalysisException {
        ICorrespondent correspondent = null;
        try {
            correspondent = createExecutingCorrespondent();
            return getAllPreparedValueByEngine(model, field, correspondent);
        } finally {
            destroyExecutingCorrespondent(correspondent);
        }
	}

	protected abstract FilterPreparedValueGainer.IPreparedValueFruit getAllPreparedValueByEngine(IQingModel model,
            AnalyticalField field, ICorrespondent correspondent) throws AnalysisException;

	/**
	 * 根据字段获取初始值。若isFilteredByOthers==true，会根据其他层次的值进行过滤
	 * @param model 
	 * @param field 
	 * @param filter 
	 * 
	 * @param isFilteredByOthers
	 * @param isAffected 针对当前这个过滤器，受其他维度的过滤器影响而变生的变化是否使其感知？
	 *            isFilteredByOthers=true、isAffected=false这个option，需要在过滤器内部存在
	 *            分页或者搜索框的情况下，才有意义的。
	 * @return
	 */
	protected final AbstractPreparedValue getFilterPreparedValue(IQingModel model, 
	        AnalyticalField field, AbstractAnalyticalFilter filter,
			boolean isFilteredByOthers, boolean isAffected) throws AnalysisException {
		// An invalid field, or a mismatch between field and filter, returns early before any data
		// source or engine work.
		AbstractPreparedValue invalidPreparedValue = checkInvalid(field, filter);
	    if (invalidPreparedValue != null) {
	        return invalidPreparedValue;
	    }

	    // The narrowed path is taken only when both flags are true and the meta is in normal
	    // source mode; otherwise all values are returned. For example, isFilteredByOthers=true
	    // with isAffected=false still lists every value.
	    if (isFilteredByOthers && isAffected && model.getMeta().isNormalSrcMode()) {
	        FilterPreparedValueGainer.IPreparedValueFruit pvfRelatived = getRelativedPreparedValue(model, field);
	        return pvfRelatived.getPreparedValue();
	    } else {
	        FilterPreparedValueGainer.IPreparedValueFruit pvfAll;
	        // Fields that can pull down skip the engine and its monitor registration, because
	        // their values are read from the data source directly.
	        if (field.isCanPullDown()) {
	            pvfAll = getAllPreparedValueByPullDown(field);
	        } else {
	            pvfAll = getAllPreparedValueByEngine(model, field);
	        }
            return pvfAll.getPreparedValue();
	    }
    }
	
	public final FilterPreparedValueGainer.IPreparedValueFruit getAllPreparedValueByPullDown(AnalyticalField field)
			throws AnalysisException {
	    IDataSourceVisitor dataSourceVisitor = createDataSourceVisitor();
	    // If the visitor cannot be created, DataParseException escapes before the gainer is built.
	    DataSourceGreenChannel greenChannel = new DataSourceGreenChannel(dataSourceVisitor);
	    
        final FilterPreparedValueGainer.AbstractPreparedValueGainer gainer = FilterPreparedValueGainer
                .create(field, getI18nContext());

		// A continuous date dimension feeds only the two ends of its date scope to the gainer,
		// rather than every value.
		if (field.getDataType() == DataType.DATE
				&& field.isDimension() && field.isContinuous()) {
			try {
				Calendar[] scope = greenChannel.getDateScope(field);
				// A null scope, or one whose length is not two, gains nothing.
				if (scope != null && scope.length == 2) {
					gainer.gain(scope[0]);
					gainer.gain(scope[1]);
				}
			} catch (AbstractDataSourceException ex) {
				throw DataTraversalException.createGetDateScopeError(ex);
			}

		}
		// Continuous number dimensions likewise feed two bounds. Any other field goes to the else
		// branch and collects distinct values.
		else if (field.getDataType() == DataType.NUMBER &&
		        field.isDimension() && field.isContinuous()) {
			try {
				BigDecimal[] scope = greenChannel.getNumberScope(field);
				if (scope != null && scope.length == 2) {
					gainer.gain(scope[0]);
					gainer.gain(scope[1]);
				}
			} catch (AbstractDataSourceException ex) {
				throw DataTraversalException.createGetDateScopeError(ex);
			}

		} else {
			try {
				// The data source calls accept with a map of values, and the gainer's data getter
				// extracts this field's value from it.
				DataSourceGreenChannel.AbstractValueCollecter collector = new DataSourceGreenChannel.AbstractValueCollecter() {

					@Override
					public void accept(Map<String, Object> values) {
						Object value;
						try {
							value = gainer.getDataGetter(null).getData(values);
						} catch (FormulaExecutingException e) {
							// A formula that fails on one map still counts as a null value instead
							// of aborting the whole collection.
							value = null;
						}
                        gainer.gain(value);
					}

				};
				// A DataSourceNoDataException is swallowed and leaves the gainer with nothing
				// gained, while other data source failures become a distinct-value error.
				greenChannel.getDistinctValue(field, collector);
			} catch (DataSourceNoDataException e) {
				//NO OP
			}  catch (AbstractDataSourceException ex) {
				throw DataTraversalException.createGetDistinctError(ex);
			}
		}

		// Reached on every path that does not throw, including when nothing was gained.
		return gainer.getFruit();
	}

	public static AbstractPreparedValue checkInvalid(AnalyticalField field,
	        AbstractAnalyticalFilter filter) {
        // A calculated field whose calculation is not valid is reported as a field error before
        // any check on the filter type.
        if (field.getMetaField().isCalculation() && !field.getMetaField().isValidCalculation()) {
            return InvalidPreparedValue.FIELD_ERROR_PREPARED_VALUE;
        }
        
        if(filter instanceof ContinuousFilter){
        	//字段既非数值类型，又不是带汇总方式的度量时，与连续过滤器不匹配
        	if(DataType.NUMBER != field.getMetaField().getDataType()&&(!field.isMeasure()||field.getAggregation()==null)){
        		return InvalidPreparedValue.PMODEL_UNMATCH_PREPARED_VALUE;
        	}
        }else if(filter instanceof ContinuousDateFilter){
        	//字段不是日期类型时，与连续日期过滤器不匹配
        	if(DataType.DATE != field.getMetaField().getDataType()){
        		return InvalidPreparedValue.PMODEL_UNMATCH_PREPARED_VALUE;
        	}
        }else if(filter instanceof DiscreteFilter){
        	//离散过滤器只适用于无部分取值的字符串字段，或有部分取值的日期字段
        	boolean isValid1 = (DataType.STRING == field.getMetaField().getDataType()&&field.getPartValue()==null);
        	// For example, a STRING field with no part value passes, and so does a DATE field with
        	// a part value; a DATE field without one fails, as does any NUMBER field.
        	boolean isValid2 = (DataType.DATE == field.getMetaField().getDataType()&&field.getPartValue()!=null);
        	if(!isValid1&&!isValid2){
        		return InvalidPreparedValue.PMODEL_UNMATCH_PREPARED_VALUE;
        	}
        }
		// Null means valid, which covers filters of any other type and a null filter once the
		// field check passes.
		return null;
	}
	
}
