/*
 * Keeps the working state for one union entity. prepare() copies the union's own properties into a
 * local map keyed by name. It also builds and prepares an EntityFixContext for each child entity
 * and stores both the context and the entity by child name. Callers then edit the local property
 * map with addNewProp and removeProps, look up child contexts, or ask which children map a base
 * property. They use the isAllCalPropFixed flag to record that computed properties are settled.
 * Until prepare() runs, every map starts empty, so lookups give null, false or empty results.
 */
package com.dornemex.abi.data.model.runtime.process;

import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.designtime.UnionEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * Description: 并集运行环境
 */
public class SubUnionEntityContext {

    private UnionEntity unionEntity;

    /**
     * Keyed by child entity name and filled only by prepare(); a later child with the same name
     * replaces the earlier entry.
     */
    private Map<String, EntityFixContext> childrenEntityContext = new HashMap<>();

    /**
     * Seeded from the union's own properties keyed by name; a later property with a duplicate name
     * overwrites the earlier one.
     */
    private Map<String, Property> localPropMap = new HashMap<>();

    private Map<String, Entity> entityMap = new HashMap<>();

    public SubUnionEntityContext(UnionEntity unionEntity) {
        this.unionEntity = unionEntity;
    }

    private boolean isAllCalPropFixed = false;

    public EntityFixContext getEntityFixContext(String entityName) {
        return this.childrenEntityContext.get(entityName);
    }

    public boolean isAllCalPropFixed() {
        return isAllCalPropFixed;
    }

    /**
     * Scans the union's children directly rather than the prepared maps. Returns the first child
     * whose parent name equals the argument, skipping children whose parent name is null, and
     * returns null when none match.
     */
    public Entity findEntityByParentName(String parentEntityName) {
        for (Entity entity : this.unionEntity.getChildren()) {
            String parentName = entity.getParentName();
            if (null != parentName && parentName.equals(parentEntityName)) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Asks each prepared child context for its property mapped to basePropName and keys each hit
     * by that child's local entity name. Children with no mapping are left out, so the result may
     * be empty but is never null.
     */
    public Map<String, Property> findMappingProperty(String basePropName) {
        Map<String, Property> mappingProperties = new HashMap<>();
        for (EntityFixContext entityFixContext : this.childrenEntityContext.values()) {
            Property property = entityFixContext.findMappingProperty(basePropName);
            if (null != property) {
                mappingProperties.put(entityFixContext.getLocal().getName(), property);
            }
        }
        return mappingProperties;
    }

    public void setAllCalPropFixed(boolean allCalPropFixed) {
        this.isAllCalPropFixed = allCalPropFixed;
    }

    /**
     * Removal goes by property name, so any entry with a matching name is dropped, even if it is a
     * different instance.
     */
    public void removeProps(List<Property> propRemoved) {
        for (Property property : propRemoved) {
            this.localPropMap.remove(property.getName());
        }
    }

    public void addNewProp(Property property) {
        this.localPropMap.put(property.getName(), property);
    }

    public Map<String, Property> getLocalPropMap() {
        return localPropMap;
    }

    /**
     * Must run before the lookup methods. Calling it again re-puts the same keys and builds fresh
     * child contexts that replace the earlier ones.
     */
    public void prepare() {
        List<Property> properties = unionEntity.getProperties();
        for (Property property : properties) {
            localPropMap.put(property.getName(), property);
        }
        // 实体属性映射,基本属性默认映射
        List<Entity> children = this.unionEntity.getChildren();
        for (Entity entity : children) {
            EntityFixContext entityFixContext = new EntityFixContext(entity);
            entityFixContext.prepare();
            childrenEntityContext.put(entity.getName(), entityFixContext);
            entityMap.put(entity.getName(), entity);
        }
    }

    public boolean containsEntity(String entityName) {
        return entityMap.containsKey(entityName);
    }
}
