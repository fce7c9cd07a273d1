/*
 * Base for single-source row iterators that turns a raw row into the row handed to callers.
 * getRowDataAfterCalculateAndFilter first converts selected raw columns (enum mapping, then type
 * conversion). It then evaluates calculated properties against the converted row and applies the
 * entity's non-pushdownable filter, returning null for rows the filter rejects. Subclasses get the
 * user context, the runtime entity and the ServerRequestInvokeContext read once when the iterator
 * is constructed.
 */
package com.dornemex.abi.data.domain.source;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.data.domain.source.bizmeta.strategy.IEnumValueStrategy;
import com.dornemex.abi.data.model.designtime.formula.FormulaExecuteContext;
import com.dornemex.abi.data.model.runtime.IRuntimeFilter;
import com.dornemex.abi.data.model.runtime.RuntimeEntity;
import com.dornemex.abi.data.model.runtime.RuntimeProperty;
import com.dornemex.abi.data.util.AbstractConverter;
import com.dornemex.abi.datasource.meta.DataType;
import com.dornemex.abi.util.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 单源数据迭代器
 * 
 * 描述，过程数据结构为存储为Map<pri, value>
 */
public abstract class AbstractDataSourceIterator implements IDataSourceIterator {

	protected UserContext userContext;

	protected RuntimeEntity runtimeEntity;

	protected ServerRequestInvokeContext serverRequestInvokeContext;

	public AbstractDataSourceIterator(UserContext userContext, RuntimeEntity runtimeEntity) {
		this.userContext = userContext;
		this.runtimeEntity = runtimeEntity;
		this.serverRequestInvokeContext = ServerRequestInvokeContext.get();
	}

	/**
	 * 获取一行数据筛选过后的数据
	 */
	protected final static Map<String, Object> getRowDataAfterCalculateAndFilter(Map<String, Object> primaryRowData,
			RuntimeEntity runtimeEntity) {
		// Conversion must come first because formulas are bound to the output row. The filter
		// receives both the raw and the output row, so it can test the calculated values written
		// by the step below.
		Map<String, Object> outputRowData = convertPriDataToUserOutputType(primaryRowData, runtimeEntity);
		calculatePropertyValue(primaryRowData, outputRowData, runtimeEntity);
		IRuntimeFilter runtimeFilter = runtimeEntity.getUnPushdownableFilter();
		if (runtimeFilter != null && !runtimeFilter.innerExcuteFilter(primaryRowData, outputRowData)) {
			return null;
		} else {
			return outputRowData;
		}
	}

	/**
	 * Writes each calculated value twice: the raw result into primaryRowData and the converted one
	 * into outputRowData. When no column needed conversion, the two maps are the same object, so
	 * the converted value is the one that remains.
	 */
	private static void calculatePropertyValue(Map<String, Object> primaryRowData,
			Map<String, Object> outputRowData, RuntimeEntity runtimeEntity) {
		List<RuntimeProperty> outputCalculateProperties = runtimeEntity.getOutputCalculateProperties();
		if (outputCalculateProperties != null && !outputCalculateProperties.isEmpty()) {
			FormulaExecuteContext executeContext = new FormulaExecuteContext();
			executeContext.bindData(outputRowData);
			executeContext.setCalculatePropertiesMap(runtimeEntity.getCalculatePropertiesMap());
			// 用于计算的pri属性列表
			executeContext.setPriPropertiesMap(runtimeEntity.getSelectedPriPropertyMap());
			executeContext.setAllPropertiesMap(runtimeEntity.getAllPropertiesMap());

			for (RuntimeProperty outputCalculateProperty : outputCalculateProperties) {
				String outputCalculatePropertyName = outputCalculateProperty.getName();
				// A value already present in the output row is kept and not recomputed.
				if (outputRowData.containsKey(outputCalculatePropertyName)) {
					// 经过枚举映射，类型转换
					continue;
				}
				IExpr expr = outputCalculateProperty.getExpr();
				// PRI空间：计算值
				Object primaryColumnValue = null;
				try {
					primaryColumnValue = expr.execute(executeContext);
				} catch (ExecuteException e) {
					if(LogUtil.isDebugEnabled()){
						LogUtil.debug(outputCalculateProperty.getName() + "字段字段错误", e);
					}
				}

				primaryRowData.put(outputCalculatePropertyName, primaryColumnValue);

				DataType outputCalculatePropertyInputDataType = outputCalculateProperty.getInputDataType();
				DataType outputCalculatePropertyOutputDataType = outputCalculateProperty.getOutputDataType();
				// 数据类型转换
				Object outputCalculatePropertyValue = AbstractConverter
						.convert(outputCalculatePropertyInputDataType, outputCalculatePropertyOutputDataType,
								primaryColumnValue);

				outputRowData.put(outputCalculatePropertyName, outputCalculatePropertyValue);
			}

		}
	}

	/**
	 * Returns a copy of the raw row with converted columns when any selected property needs
	 * changing; otherwise it returns the raw map itself, so callers cannot assume a separate map.
	 * The property list must not be null.
	 */
	private static Map<String, Object> convertPriDataToUserOutputType(Map<String, Object> primaryRowData,
			RuntimeEntity runtimeEntity) {
		List<RuntimeProperty> needToChangeTypeSelectedPriProperties = runtimeEntity
				.getNeedToChangeTypeSelectedPriProperties();
		if (!needToChangeTypeSelectedPriProperties.isEmpty()) {
			Map<String, Object> outputRowData = new HashMap<>();
			outputRowData.putAll(primaryRowData);
			for (RuntimeProperty property : needToChangeTypeSelectedPriProperties) {
				DataType inputdataType = property.getInputDataType();
				DataType outputDataType = property.getOutputDataType();
				String columnName = property.getName();
				Object primaryColumnValue = primaryRowData.get(columnName);
				Map<String, String> enumValueMap = property.getEnumValue();
				// 枚举值映射
				if (enumValueMap != null && primaryColumnValue != null) {
					String primaryColumnValueStr = String.valueOf(primaryColumnValue);
					IEnumValueStrategy enumValueStrategyService = CustomStrategyRegistrar
							.getStrategy(IEnumValueStrategy.class);
					if (enumValueStrategyService != null) {
						primaryColumnValue = enumValueStrategyService.handEnumValue(enumValueMap,
								primaryColumnValueStr);
					} else {
						primaryColumnValue = enumValueMap.get(primaryColumnValueStr);
					}
					outputRowData.put(columnName, primaryColumnValue);
				}
				if (inputdataType.equals(outputDataType)) {
					continue;
				}
				Object columnValue = AbstractConverter.convert(inputdataType, outputDataType, primaryColumnValue);
				// 修改值
				outputRowData.put(columnName, columnValue);
			}
			return outputRowData;
		}
		return primaryRowData;
	}

}
