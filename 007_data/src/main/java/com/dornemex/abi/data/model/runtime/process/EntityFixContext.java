/*
 * Indexes one entity's properties for a fix pass. prepare fills a map by property name, a map
 * keyed by each property's related base property, and the list of calculated properties. The other
 * methods look these up and keep them in step as properties are added or removed. prepare must run
 * before any lookup, and only once, because each call appends the calculated properties to the
 * list again.
 */
package com.dornemex.abi.data.model.runtime.process;

import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 单独实体修复的过程上下文
 */
public class EntityFixContext {

  /**
   * 本地实体
   */
  private Entity local;

  /**
   * 本地属性Map，按属性名索引
   */
  private Map<String, Property> localPropMap = new HashMap<String, Property>();


  /**
   * 计算属性
   */
  private List<Property> calcProperties = new ArrayList<Property>();


  /**
   * 源头关联属性map
   */
  private Map<String, Property> localRelatedBaseProp = new HashMap<String, Property>();


  public EntityFixContext(Entity local) {
    this.local = local;
  }

  /**
   * This is a live view of the current map's keys, so it follows later add and remove calls until
   * updateRelatedPropMap swaps the map.
   */
  public Set<String> getRelatedBasePropNames() {
    return localRelatedBaseProp.keySet();
  }

  /**
   * Skips mapped properties flagged isNotExisted and collects the others' related base names, so
   * the result is the key set minus those entries.
   */
  public Set<String> getRelatedBasePropExcludeUnExisted() {
    Set<String> relatedBasePropNameSet = new HashSet<String>(localRelatedBaseProp.size());
    for (Property property : localRelatedBaseProp.values()) {
      if (property.isNotExisted()) {
        continue;
      }
      relatedBasePropNameSet.add(property.getRelatedBaseProperty());
    }
    return relatedBasePropNameSet;
  }

  public List<Property> getCalcProperties() {
    return calcProperties;
  }

  public void prepare() {

    List<Property> properties = local.getProperties();
    for (Property property : properties) {
      // Later properties with the same name or the same base name overwrite earlier ones in these
      // maps.
      localPropMap.put(property.getName(), property);

      String relatedBaseProp = property.getRelatedBaseProperty();
      if (StringUtils.isNotEmpty(relatedBaseProp)) {
        localRelatedBaseProp.put(relatedBaseProp, property);
      }

      if (property.isCalculation()) {
        calcProperties.add(property);
      }

    }
  }

  public Property findMappingProperty(String basePropName) {
    return localRelatedBaseProp.get(basePropName);
  }


  /**
   * The old map is cleared before it is replaced, so a caller still holding it, or a key set from
   * getRelatedBasePropNames, sees it emptied.
   */
  public void updateRelatedPropMap(Map<String, Property> newBaseRelatedPropMap) {
    localRelatedBaseProp.clear();
    localRelatedBaseProp = newBaseRelatedPropMap;
  }

  /**
   * As with the related map, a caller holding the map from getLocalPropMap sees the old instance
   * emptied.
   */
  public void updateLocalPropMap(Map<String, Property> newPropMap) {
    localPropMap.clear();
    localPropMap = newPropMap;
  }

  public Map<String, Property> getLocalPropMap() {
    return localPropMap;
  }

  /**
   * Only the two maps are updated. A calculated property added here is not appended to
   * calcProperties.
   */
  public void addProperty(Property property) {
    localPropMap.put(property.getName(), property);
    String relatedBaseProp = property.getRelatedBaseProperty();
    if (StringUtils.isNotEmpty(relatedBaseProp)) {
      localRelatedBaseProp.put(relatedBaseProp, property);
    }
  }

  /**
   * Removal is by key. If another property with the same name or base name overwrote this one in a
   * map, that other entry is the one removed.
   */
  public void removeProp(Property property) {
    localPropMap.remove(property.getName());

    String baseRelatedProp = property.getRelatedBaseProperty();
    if (StringUtils.isNotEmpty(baseRelatedProp)) {
      localRelatedBaseProp.remove(baseRelatedProp);
    }

    if (property.isCalculation()) {
      calcProperties.remove(property);
    }
  }

  public void removeEntityProps(List<Property> propToRemoves) {
    if (null == propToRemoves) {
      return;
    }
    for (Property property : propToRemoves) {
      removeProp(property);
    }
  }

  public Entity getLocal() {
    return local;
  }
}
