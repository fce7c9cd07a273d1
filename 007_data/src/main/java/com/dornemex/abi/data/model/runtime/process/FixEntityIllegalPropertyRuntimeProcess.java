/*
 * Cleans up a model entity after a background refresh. It first syncs the entity's properties from
 * the live entity through the data source domain. It then processes formulas and removes
 * calculated properties whose formula is invalid. Finally it neutralizes filters that point at
 * properties no longer present. One name-to-property map is built and shared by both cleanup
 * steps, and is kept in step with removals. process returns true when no properties remain, and in
 * that case the filters are not touched.
 */
package com.dornemex.abi.data.model.runtime.process;

import com.dornemex.abi.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.FilterItem;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.designtime.formula.FormulaHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 修复DM后台执行刷新时，DM中的非法字段
 */
public class FixEntityIllegalPropertyRuntimeProcess
{

    /**
     * 剔除模型实体非法字段，非法公式字段，公式字段引用了非法字段都会标识为非法
     *
     * @param sourceDomain 数据源领域对象
     * @param dmEntity 待处理实体
     * @param liveEntity liveEntity
     *
     * @return 修复后实体没有字段时返回true
     */
    public boolean process(AbstractDataSourceDomain sourceDomain, Entity dmEntity, Entity liveEntity)
    {
        sourceDomain.fixLocalEntityPropertyFromLive(dmEntity, liveEntity, true);
        // Calculated properties are collected in a separate list so the removal loop below does
        // not iterate the list it shrinks.
        List<Property> dmEntityCalculationProperties = new ArrayList<>();
        List<Property> dmEntityProperties = dmEntity.getProperties();
        Iterator<Property> dmEntityPropertyIterator = dmEntityProperties.iterator();
        Map<String, Property> dmPropertyNameWithPropertyMap = new HashMap<>(dmEntityProperties.size());

        // 缓存计算字段
        while (dmEntityPropertyIterator.hasNext())
        {
            Property dmEntityProperty = dmEntityPropertyIterator.next();
            if (dmEntityProperty.isCalculation())
            {
                dmEntityCalculationProperties.add(dmEntityProperty);
            }
            // If two properties share a name, the map keeps the last one seen.
            dmPropertyNameWithPropertyMap.put(dmEntityProperty.getName(), dmEntityProperty);
        }
        // 移除公式无效的计算字段
        fixEntityIllegalCalculationProperties(dmEntityProperties, dmEntityCalculationProperties, dmPropertyNameWithPropertyMap);
        if (dmEntityProperties.isEmpty())
        {
            return true;
        }
        // 修复不存在的字段的过滤条件
        fixEntityFilterItems(dmEntity.getFilters(), dmPropertyNameWithPropertyMap);
        return false;
    }

    /**
     * 解析计算字段，移除公式无效的计算字段
     *
     * @param dmEntityProperties 实体字段
     * @param dmEntityCalculationProperties 计算字段
     * @param dmPropertyNameWithPropertyMap 字段名与字段对应关系
     */
    private void fixEntityIllegalCalculationProperties(List<Property> dmEntityProperties,
            List<Property> dmEntityCalculationProperties, Map<String, Property> dmPropertyNameWithPropertyMap)
    {
        // With no calculated properties there is nothing to invalidate, so FormulaHelper.handleAll
        // is skipped entirely.
        if (dmEntityProperties == null || dmEntityProperties.isEmpty() || dmEntityCalculationProperties == null
                || dmEntityCalculationProperties.isEmpty())
        {
            return;
        }

        // 解析
        FormulaHelper.handleAll(dmEntityProperties);
        // 移除公式无效的计算字段
        for (Property dmEntityProperty : dmEntityCalculationProperties)
        {
            if (dmEntityProperty.isFormulaInvalid())
            {
                dmEntityProperties.remove(dmEntityProperty);
                // Removing the name from the map as well means a filter on a dropped calculated
                // property is treated as missing below.
                dmPropertyNameWithPropertyMap.remove(dmEntityProperty.getName());
            }
        }

    }

    /**
     * 修复过滤条件
     *
     * @param dmFilterItems 过滤条件
     * @param dmPropertyNameWithPropertyMap 字段集合
     */
    private void fixEntityFilterItems(List<FilterItem> dmFilterItems, Map<String, Property> dmPropertyNameWithPropertyMap)
    {
        if (dmFilterItems == null || dmFilterItems.isEmpty())
        {
            return;
        }
        for (FilterItem dmFilterItem : dmFilterItems)
        {
            String dmFilterItemPropertyName = dmFilterItem.getProprety();
            Property dmProperty = dmPropertyNameWithPropertyMap.get(dmFilterItemPropertyName);
            if (dmProperty == null)
            {
                // A filter on a missing property is kept but given a fixed prediction: true for
                // negative comparisons, false for all others.
                Boolean prediction = Boolean.FALSE;
                switch (dmFilterItem.getCompareOp())
                {
                    case NULL:
                    case NOT_EQUAL:
                    case NOT_INCLUDE:
                    case NOT_START_WITH:
                    case NOT_END_WITH:
                    case NOT_IN:
                        // For example, a NOT_EQUAL filter on a deleted column predicts true, while
                        // an EQUAL filter on the same column falls to the default and predicts
                        // false.
                        prediction = Boolean.TRUE;
                        break;
                    default:
                }
                dmFilterItem.setPrediction(prediction);
            }
        }
    }

}
