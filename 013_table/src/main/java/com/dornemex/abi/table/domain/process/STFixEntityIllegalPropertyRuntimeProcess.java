/*
 * Checks an entity's properties at runtime against a live entity. After syncing property state
 * from the live entity, it drops calculation properties whose formulas are invalid. It then gives
 * a fixed prediction to each filter item whose property is gone. The result is true only when no
 * properties remain.
 */
package com.dornemex.abi.table.domain.process;

import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.FilterItem;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.designtime.formula.FormulaHelper;
import com.dornemex.abi.table.domain.source.AbstractDataSourceDomain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 处理非法字段
 * 
 *
 */
public class STFixEntityIllegalPropertyRuntimeProcess {
	/**
	 * 检查非法字段并修复，
	 * 这个方法只在运行时调用
	 * 
	 * @param sourceDomain
	 * @param dmEntity
	 * @param liveEntity 
	 * @return 是否可以不再检查该维度或度量
	 */
	public boolean process(AbstractDataSourceDomain sourceDomain ,Entity dmEntity, Entity liveEntity) {

		// Syncing from the live entity comes first, so the property list read below is the one
		// this call left.
		sourceDomain.fixLocalEntityPropertyFromLive(dmEntity, liveEntity, true);
		
		List<Property> dmEntityCalculationProperties = new ArrayList<Property>();
		/**
		 * 获取维度或度量的字段
		 */
		List<Property> dmEntityProperties = dmEntity.getProperties();
		// Keys are property names; if two properties share a name, the later one wins.
		Map<String, Property> dmPropertyNameWithPropertyMap = new HashMap<String, Property>(dmEntityProperties.size());

		/**
		 * 从维度或者度量提取所有的计算字段，以及维度或者度量的字段名和字段的映射。
		 */
		Iterator<Property> dmEntityPropertyIterator = dmEntityProperties.iterator();
		while(dmEntityPropertyIterator.hasNext()) {
			Property dmEntityProperty = dmEntityPropertyIterator.next();
			
			if(dmEntityProperty.isCalculation()) {
				dmEntityCalculationProperties.add(dmEntityProperty);
			}
			
			// Every property, calculated or not, goes into the map so that filter items can be
			// matched by name.
			dmPropertyNameWithPropertyMap.put(dmEntityProperty.getName(), dmEntityProperty);
		}

		/**
		 * 检查并修复计算字段。
		 * 如果计算字段不合法，则从字段和字段列表中删除该字段。
		 */
		this.fixEntityIllegalCalculationProperties(dmEntityProperties, dmEntityCalculationProperties, dmPropertyNameWithPropertyMap);
		
		/**
		 * 如果所有字段已经都被删除，则可以不再检查该维度或者度量。
		 */
		if(dmEntityProperties.isEmpty()) {
			// With no properties left, the filter items are not touched and keep any earlier
			// prediction.
			return true;
		}
		
		/**
		 * 对不存在字段对应的过滤条件项设置预判结果。
		 */
		this.fixEntityFilterItems(dmEntity.getFilters(), dmPropertyNameWithPropertyMap);

		/**
		 * 不可以停止该维度或者度量的检查。
		 */
		return false;
	}
	
	/**
	 * <p>修复计算字段</p>
	 * <p>如果计算字段不合法，则从字段和字段列表中删除该字段。</p>
	 * 
	 * @param dmEntityProperties
	 * @param dmEntityCalculationProperties
	 * @param dmPropertyNameWithPropertyMap
	 */
	private void fixEntityIllegalCalculationProperties(List<Property> dmEntityProperties, List<Property> dmEntityCalculationProperties, Map<String, Property> dmPropertyNameWithPropertyMap) {

		/**
		 * 当字段或者计算字段为空时，不需要检查。
		 */
		if (dmEntityProperties == null || dmEntityProperties.isEmpty()
				|| dmEntityCalculationProperties == null || dmEntityCalculationProperties.isEmpty()) {
			return;
		}
		// handleAll gets the full property list before any isFormulaInvalid result is read in the
		// loop.
		FormulaHelper.handleAll(dmEntityProperties);
		for(Property dmEntityProperty : dmEntityCalculationProperties){
			if (dmEntityProperty.isFormulaInvalid()) {//表达式不合法
				// The loop walks the calculation list, not the list it removes from; the map entry
				// goes too, so filters on that property then get a prediction.
				dmEntityProperties.remove(dmEntityProperty);
				dmPropertyNameWithPropertyMap.remove(dmEntityProperty.getName());
			}
		}
		
	}

	/**
	 * <p>修复不存在字段对应的过滤条件项目</p>
	 * <p>按比较运算符为这些过滤条件项设置预判结果</p>
	 * 
	 * @param dmFilterItems
	 * @param dmPropertyNameWithPropertyMap
	 */
	private void fixEntityFilterItems(List<FilterItem> dmFilterItems, Map<String, Property> dmPropertyNameWithPropertyMap) {
		
		/**
		 * 当过滤条件项为空时，不需要检查。
		 */
		if (dmFilterItems == null || dmFilterItems.isEmpty()) {
			return;
		}

		/**
		 * 循环处理每个过滤条件项，如果找不到对应的字段则设置预判结果。
		 */
		for (FilterItem dmFilterItem : dmFilterItems) {
			String dmFilterItemPropertyName = dmFilterItem.getProprety();
			Property dmProperty = dmPropertyNameWithPropertyMap.get(dmFilterItemPropertyName);
			// A property is absent here whether it never existed or was removed above as an
			// invalid calculation.
			if (dmProperty == null) {
				// Example: a NOT_IN item on an absent property gets TRUE, and so do NULL,
				// NOT_EQUAL and NOT_INCLUDE; every other operator keeps this FALSE.
				Boolean prediction = Boolean.FALSE;
				switch (dmFilterItem.getCompareOp()) {
				case NULL:
				case NOT_EQUAL:
				case NOT_INCLUDE:
				case NOT_IN:
					prediction = Boolean.TRUE;
					break;
				default:
					break;
				}
				dmFilterItem.setPrediction(prediction);
			}
		}
	}
	
}
