/*
 * Turns one raw source row into the row handed to the user. It first converts columns to their
 * output types, including enum key-to-label mapping. It then evaluates calculated fields by
 * formula. Last, it applies in memory the filter that could not be pushed down. The static
 * pipeline is protected for subclasses that fetch raw rows, and the fields hold the user context,
 * the runtime entity and the request invoke context.
 */
package com.dornemex.abi.table.domain.source;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.i18n.Messages;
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

public abstract class AbstractDataSourceIterator implements IDataSourceIterator {
	protected UserContext userContext;

	protected RuntimeEntity runtimeEntity;

	protected ServerRequestInvokeContext serverRequestInvokeContext;

	public AbstractDataSourceIterator(UserContext userContext,
			RuntimeEntity runtimeEntity) {
		this.userContext = userContext;
		this.runtimeEntity = runtimeEntity;
		// Captured once, when the iterator is built, rather than looked up for each row.
		this.serverRequestInvokeContext = ServerRequestInvokeContext.get();
	}

	/**
	 * Returns the converted and calculated row, or null when the in-memory filter rejects it, so a
	 * null result means the row is skipped. Conversion runs before calculation because formulas
	 * are bound to the output-typed row, and filtering runs last so it can test calculated fields.
	 * The primary map is changed too, because calculated raw values are added to it.
	 */
	protected static final Map<String, Object> getRowDataAfterCalculateAndFilter(
			Map<String, Object> primaryRowData, RuntimeEntity runtimeEntity) {
		Map<String, Object> outputRowData = convertPriDataToUserOutputType(
				primaryRowData, runtimeEntity);
		calculatePropertyValue(primaryRowData, outputRowData, runtimeEntity);
		IRuntimeFilter runtimeFilter = runtimeEntity
				.getUnPushdownableFilter();
		if (runtimeFilter != null
				&& !runtimeFilter.innerExcuteFilter(primaryRowData,
						outputRowData)) {
			return null;
		}
		return outputRowData;
	}

	/**
	 * Evaluates the output calculated properties in list order. Each raw result goes into
	 * primaryRowData and each converted result into outputRowData.
	 */
	private static void calculatePropertyValue(
			Map<String, Object> primaryRowData,
			Map<String, Object> outputRowData, RuntimeEntity runtimeEntity) {
		List<RuntimeProperty> outputCalculateProperties = runtimeEntity
				.getOutputCalculateProperties();
		if (outputCalculateProperties != null
				&& !outputCalculateProperties.isEmpty()) {
			FormulaExecuteContext executeContext = new FormulaExecuteContext();
			executeContext.bindData(outputRowData);
			executeContext.setCalculatePropertiesMap(runtimeEntity
					.getCalculatePropertiesMap());
			executeContext.setPriPropertiesMap(runtimeEntity
					.getSelectedPriPropertyMap());
			executeContext.setAllPropertiesMap(runtimeEntity
					.getAllPropertiesMap());
			for (RuntimeProperty outputCalculateProperty : outputCalculateProperties) {
				String outputCalculatePropertyName = outputCalculateProperty
						.getName();
				// A name already present in the output row is neither recomputed nor overwritten.
				if (!outputRowData.containsKey(outputCalculatePropertyName)) {
					IExpr expr = outputCalculateProperty.getExpr();
					Object primaryColumnValue = null;
					// A failed formula is not fatal: the error is logged only when debug is on,
					// and the field is stored as null in both maps.
					try {
						primaryColumnValue = expr.execute(executeContext);
					} catch (ExecuteException e) {
						if (LogUtil.isDebugEnabled()) {
							LogUtil.debug(
									String.format(Messages.getMLS(
											"fieldCalculateError",
											"%s字段计算错误",
											Messages.ProjectName.ABI_DATA_TABLE),
											outputCalculateProperty.getName()),
									e);
						}
					}
					primaryRowData.put(outputCalculatePropertyName,
							primaryColumnValue);
					DataType outputCalculatePropertyInputDataType = outputCalculateProperty
							.getInputDataType();
					DataType outputCalculatePropertyOutputDataType = outputCalculateProperty
							.getOutputDataType();
					// A null result from a failed formula is handed to the converter as well.
					Object outputCalculatePropertyValue = AbstractConverter
							.convert(outputCalculatePropertyInputDataType,
									outputCalculatePropertyOutputDataType,
									primaryColumnValue);
					outputRowData.put(outputCalculatePropertyName,
							outputCalculatePropertyValue);
				}
			}
		}
	}

	/**
	 * When no selected column needs a type change, the primary map itself is returned, so later
	 * writes land in both views. Otherwise the columns are changed in a copy, and the primary map
	 * stays untouched.
	 */
	private static Map<String, Object> convertPriDataToUserOutputType(
			Map<String, Object> primaryRowData, RuntimeEntity runtimeEntity) {
		List<RuntimeProperty> needToChangeTypeSelectedPriProperties = runtimeEntity
				.getNeedToChangeTypeSelectedPriProperties();
		if (!needToChangeTypeSelectedPriProperties.isEmpty()) {
			Map<String, Object> outputRowData = new HashMap<String, Object>();
			outputRowData.putAll(primaryRowData);
			for (RuntimeProperty property : needToChangeTypeSelectedPriProperties) {
				DataType inputdataType = property.getInputDataType();
				DataType outputDataType = property.getOutputDataType();
				String columnName = property.getName();
				Object primaryColumnValue = primaryRowData.get(columnName);
				Map<String, String> enumValueMap = property.getEnumValue();
				// Example: with enum map {"1" -> "A"}, a raw Integer 1 becomes "1" and maps to
				// "A", while a raw 3 finds no key and becomes null.
				if (enumValueMap != null && primaryColumnValue != null) {
					// 枚举值只做Key-Value映射
					String primaryColumnValueStr = String
							.valueOf(primaryColumnValue);
					primaryColumnValue = enumValueMap
							.get(primaryColumnValueStr);
					outputRowData.put(columnName, primaryColumnValue);
				}
				// When the types differ, the converter receives the enum-mapped value, not the raw
				// one.
				if (inputdataType.equals(outputDataType)) {
					continue;
				} else {
					Object columnValue = AbstractConverter.convert(
							inputdataType, outputDataType, primaryColumnValue);
					outputRowData.put(columnName, columnValue);
				}
			}
			return outputRowData;
		} else {
			return primaryRowData;
		}
	}

}
