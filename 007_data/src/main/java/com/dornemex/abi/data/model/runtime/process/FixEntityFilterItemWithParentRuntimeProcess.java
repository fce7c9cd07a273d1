/*
 * Copies a parent entity's filter conditions onto a child entity, together with the parent
 * properties those filters need. The parent is looked up in entitysMap by the child's parent name;
 * if there is no parent, only the child's formulas are processed. Each parent filter is copied,
 * and the property it uses plus any dependencies are collected. Collected properties the child
 * lacks are copied in and flagged invalidForParent. The copied filters are then ANDed onto the
 * child's existing filters. The datamodeling scene skips all of this.
 */
package com.dornemex.abi.data.model.runtime.process;

import com.dornemex.abi.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.FilterItem;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.designtime.formula.FormulaHelper;
import com.dornemex.abi.data.util.PropertyNameKeySelector;
import com.dornemex.abi.util.MapUtils;
import com.dornemex.abi.util.NameUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 过滤条件固化实现
 * <p>
 * 将父实体的过滤条件及其依赖的属性复制到本实体
 */
public class FixEntityFilterItemWithParentRuntimeProcess implements IParentEntityFilterProcessor {
  private AbstractDataSourceDomain sourceDomain;

  public FixEntityFilterItemWithParentRuntimeProcess(AbstractDataSourceDomain sourceDomain) {
    this.sourceDomain = sourceDomain;
  }

  @Override
  public void fixFilterItemWithParentFilter(BoxFixScene fixScene, Entity dmEntity,
      Map<String, AbstractEntity> entitysMap) {
    if ( fixScene == BoxFixScene.datamodeling )
      return;

    // This extension key names the origin property from which a non-ORM property was derived.
    final String dbPropertyAttr = "fromOriginPropName";
    AbstractEntity parentEntity = entitysMap.get(dmEntity.getParentName());
    if ( null == parentEntity ) {
      // With no parent to inherit from, formulas on the child's own properties are still processed
      // before returning.
      FormulaHelper.handleAll(dmEntity.getProperties());
      return;
    }
    List<FilterItem> parentEntityFilters = parentEntity.getFilters();
    if ( parentEntityFilters == null || parentEntityFilters.isEmpty() )
      return;

    Map<String, Property> parentEntityPropertyMap =
        MapUtils.collectionToMap(parentEntity.getProperties(), new PropertyNameKeySelector());

    // Dependency names go into a set, so a property used by several filters is copied only once.
    Set<String> filterItemDependencePropertyNameSet = new HashSet<>(parentEntityFilters.size());
    List<FilterItem> newFilterItems = new ArrayList<>(parentEntityFilters.size());
    // 复制父实体过滤条件
    FilterItem newFilterItem = null;
    for (FilterItem parentEntityFilter : parentEntityFilters) {
      newFilterItem = parentEntityFilter.createCopy();
      newFilterItem.setPrediction(parentEntityFilter.getPrediction());
      newFilterItems.add(newFilterItem);

      // 从父实体中取到过滤条件用到的字段
      String newFilterItemPropertyName = newFilterItem.getProprety();
      Property parentEntityProperty = parentEntityPropertyMap.get(newFilterItemPropertyName);
      // 字段为计算字段，其依赖项需要复制
      if ( parentEntityProperty.isCalculation() ) {
        Set<String> parentEntityPropertyDependences = parentEntityProperty.getDependences();
        if ( parentEntityPropertyDependences != null && !parentEntityPropertyDependences.isEmpty() )
          filterItemDependencePropertyNameSet.addAll(parentEntityPropertyDependences);
      }
      // 非ORM字段，依赖其来源字段；父实体中无来源字段时补充元数据字段
      else if ( !parentEntityProperty.isSupportOrm() ) {
        String dependencyPropName = parentEntityProperty.getExtensionValue(dbPropertyAttr, String.class);
        if ( null != dependencyPropName ) {
          Property parentDependencyProperty = parentEntityPropertyMap.get(dependencyPropName);
          if ( null != parentDependencyProperty )
            filterItemDependencePropertyNameSet.add(dependencyPropName);
          else
            sourceDomain.appendParentEntityMetaField(parentEntityProperty, dmEntity, (Entity) parentEntity);
        }
      }
      // The filter's own property is always collected, whatever branch ran above.
      filterItemDependencePropertyNameSet.add(newFilterItemPropertyName);
    }

    Map<String, Integer> propertyNameRepeatTime = new HashMap<>();
    String oldPropertyName;
    for (Property property : dmEntity.getProperties())
      NameUtil.getPureName(property.getName(), propertyNameRepeatTime);

    // 把新字段添加进本实体，标识：依赖父字段
    Property newProperty;
    Property parentEntityProperty;
    for (String filterItemDependencePropertyName : filterItemDependencePropertyNameSet) {
      parentEntityProperty = parentEntityPropertyMap.get(filterItemDependencePropertyName);
      newProperty = parentEntityProperty.createCopy();
      newProperty.setInvalidForParent(true);
      oldPropertyName = newProperty.getName();
      // A parent property whose name is already a key in the map is not added, so the child's
      // existing property of that name is kept.
      if ( !propertyNameRepeatTime.containsKey(oldPropertyName) )
        dmEntity.getProperties().add(newProperty);
    }

    List<FilterItem> oldFilterItems = dmEntity.getFilters();
    // New filters are joined to the existing ones with AND, which can only narrow the child's
    // results.
    oldFilterItems = FilterItem.appendFilterItem(oldFilterItems, newFilterItems, FilterItem.LogicOp.AND);
    dmEntity.setFilters(oldFilterItems);
  }
}
