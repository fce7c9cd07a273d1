/*
 * Unpivots a single data row into several rows according to column-to-row definitions. columnToRow
 * first applies the definitions of the entity's original entity, then those from the entity
 * extract context. The output of each definition feeds into the next through the shared input
 * list. With no definitions at all, the row is returned unchanged as the only element.
 */
package com.dornemex.abi.data.domain.handler.impl;

import com.dornemex.abi.data.domain.handler.DataHandler;
import com.dornemex.abi.data.domain.unionsource.EntityExtractContext;
import com.dornemex.abi.data.model.designtime.ColumnToRowProperty;
import com.dornemex.abi.data.model.designtime.ColumnToRowPropertyItem;
import com.dornemex.abi.data.model.designtime.DesigningDataType;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.runtime.RuntimeEntity;
import com.dornemex.abi.util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 行转列数据处理
 */
public class ColumnToRowDataHandler implements DataHandler {

	/**
	 * Example: the row {region=N, q1=10, q2=20} with field-name column quarter, one value column
	 * amount, and items Q1→[q1] and Q2→[q2] gives {quarter=Q1, amount=10, region=N} and
	 * {quarter=Q2, amount=20, region=N}. If definitions exist but yield nothing, the result is
	 * empty and the original row is not added.
	 */
	@Override
	public List<Map<String, Object>> columnToRow(Map<String, Object> rowMap, RuntimeEntity runtimeEntity) {
		List<Map<String, Object>> resultList = new ArrayList<>();
		// 1.获取行转列定义
		List<ColumnToRowProperty> columnToRowProperties = runtimeEntity.getOrinalEntity().getColumnToRowProperties();
		List<Map<String, Object>> inputListMap = new ArrayList<>();
		inputListMap.add(rowMap);
		// 行转列不存在标识
		boolean isNotExistsColumnToRow = true;
		// 2.处理数据源的行转列
		if (CollectionUtils.isNotEmpty(columnToRowProperties)) {
			isNotExistsColumnToRow = false;
			// 处理一行数据的行转列
			for (ColumnToRowProperty columnToRowProperty : columnToRowProperties) {
				doColumnToRow(columnToRowProperty, inputListMap, resultList);
			}
		}
		// 获取合并字段相关的消息
		EntityExtractContext entityExtractContext = runtimeEntity.getEntityExtractContext();
		if (entityExtractContext != null) {
			List<ColumnToRowProperty> unionColumnToRowProperties = entityExtractContext.getColumnToRowProperties();
			// 3.处理合并后新添加的定义
			if (CollectionUtils.isNotEmpty(unionColumnToRowProperties)) {
				isNotExistsColumnToRow = false;
				// 处理一行数据的行转列
				for (ColumnToRowProperty columnToRowProperty : unionColumnToRowProperties) {
					doColumnToRow(columnToRowProperty, inputListMap, resultList);
				}
			}
		}
		// 不存在独立行转列数据情况下，增加原始数据
		if (isNotExistsColumnToRow) {
			resultList.add(rowMap);
		}
		return resultList;
	}

	/**
	 * 处理一行数据的行转列
	 */
	private void doColumnToRow(ColumnToRowProperty columnToRowProperty, List<Map<String, Object>> inputListMap,
			List<Map<String, Object>> resultList) {
		// 清空结果集合，用于保存行转列后的数据
		resultList.clear();

		// 一行数据行转列后的数据
		List<Map<String, Object>> columnToRowResultList = new ArrayList<>(10);
		// 行转列的字段
		Set<String> columnToRowFieldValueNames = new HashSet<>(16);
		// 一行数据行转列动作
		for (Map<String, Object> rowMap : inputListMap) {
			// Both are reset for each input row. Value column names collect across all items of
			// that row, so none of them is copied back into any of its output rows.
			columnToRowResultList.clear();
			columnToRowFieldValueNames.clear();
			// 行转列定义
			Property fieldNameProperty = columnToRowProperty.getFieldNameProperty();
			List<ColumnToRowPropertyItem> columnToRowPropertyItems = columnToRowProperty.getColumnToRowPropertyItems();
			List<Property> fieldValueProperties = columnToRowProperty.getFieldValueProperties();
			// 具体行转列动作
			for (ColumnToRowPropertyItem columnToRowPropertyItem : columnToRowPropertyItems) {
				Map<String, Object> resultMap = new HashMap<>(16);
				// 行转列字段-字段列
				String fieldName = columnToRowPropertyItem.getFieldName();
				resultMap.put(fieldNameProperty.getName(), fieldName);
				// 行转列字段-值列表
				List<String> propertyValues = columnToRowPropertyItem.getPropertyValues();
				// The i-th source column maps to the i-th value property, so each item must list
				// no more values than fieldValueProperties holds. A column missing from the row
				// yields null.
				for (int i = 0; i < propertyValues.size(); i++) {
					String propertyValue = propertyValues.get(i);
					// 行转列字段-值下的某个值
					Object value = rowMap.get(propertyValue);
					// 行转列字段-值类型
					DesigningDataType valueDataType = fieldValueProperties.get(i).getDataType();
					// Non-null values become strings when the target value property is STRING;
					// other types keep the row's own value.
					if (value != null && DesigningDataType.STRING == valueDataType) {
						value = String.valueOf(value);
					}
					// 行转列字段-值
					resultMap.put(fieldValueProperties.get(i).getName(), value);
					columnToRowFieldValueNames.add(propertyValue);
				}
				// 某个行转列后数据
				columnToRowResultList.add(resultMap);
			}
			// 将其他值增加到行转列后数据中
			for (Map<String, Object> resultMap : columnToRowResultList) {
				// Copies the remaining columns unchanged, skipping the field-name column, every
				// consumed value column and keys the item already set.
				for (Map.Entry<String, Object> entry : rowMap.entrySet()) {
					String propertyName = entry.getKey();
					// 剔除字段列、值列表
					if (propertyName.equals(fieldNameProperty.getName())
							|| columnToRowFieldValueNames.contains(propertyName)
							|| resultMap.containsKey(propertyName)) {
						continue;
					}
					resultMap.put(propertyName, entry.getValue());
				}
			}
			resultList.addAll(columnToRowResultList);
		}
		// Replaces the input with this definition's output, so the next doColumnToRow call
		// unpivots the rows produced here. resultList itself is cleared at the start of that call.
		inputListMap.clear();
		inputListMap.addAll(resultList);
	}

}
