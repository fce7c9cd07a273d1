/*
 * Carries a design-time data object: a name, a list of entities, a primary entity kept aligned
 * with the list's first element, and relations. When the list is empty, the entity accessors fill
 * it lazily from the primary entity. Two static helpers convert flex-field tree properties.
 * expandFlexFieldProperties replaces each flex-field parent property with its child properties and
 * prefixes their aliases. restoreFlexFieldProperties does the reverse on a saved object: it swaps
 * flat child properties for the live object's parent property and copies their selection onto the
 * live children. Both helpers change the entities and properties passed to them in place.
 */
package com.dornemex.abi.data.model.vo;

import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.designtime.Relation;
import com.dornemex.abi.data.model.designtime.TreeProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abi 数据对象模型设计时
 */
public class DesigntimeDataObject {

    private String name;

    /**
     * After setEntity or setEntities this equals the first list element; addEntity fills it only
     * while it is null.
     */
    private Entity entity;

    private List<Entity> entities = new ArrayList<>();

    private List<Relation> relations = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Prefers the list's first element and falls back to the field only when the list is empty.
     */
    public Entity getEntity() {
        if (!entities.isEmpty()) {
            return entities.get(0); // 直接返回列表中的第一个实体
        }
        return entity; // 兜底返回实体
    }

    /**
     * Replaces the whole list with just this entity, or leaves it empty when the argument is null.
     */
    public void setEntity(Entity entity) {
        this.entity = entity;
        entities.clear();
        if (entity != null) {
            entities.add(entity);
        }
    }

    /**
     * Returns the internal list itself, so callers' changes alter this object.
     */
    public List<Entity> getEntities() {
        // 懒加载：如果 entities 为空，则将 entity 添加到 entities
        if (entities.isEmpty() && entity != null) {
            entities.add(entity);
        }
        return entities;
    }

    /**
     * A null argument becomes a new empty list; otherwise the given list is kept rather than
     * copied.
     */
    public void setEntities(List<Entity> entities) {
        this.entities = entities != null ? entities : new ArrayList<>();
        // 同步更新 entity
        this.entity = this.entities.isEmpty() ? null : this.entities.get(0);
    }

    /**
     * Appends without checking for duplicates; the primary entity is set only when none is present
     * yet.
     */
    public void addEntity(Entity entity) {
        entities.add(entity);
        if (this.entity == null) {
            this.entity = entity;
        }
    }

    public List<Relation> getRelations() {
        return relations;
    }

    public void setRelations(List<Relation> relations) {
        this.relations = relations != null ? relations : new ArrayList<>();
    }

    public void addRelation(Relation relation) {
        relations.add(relation);
    }

    /**
     * 根据关联名称获取实体
     * @param associateName
     * @return
     */
    public Entity getEntityByAssosiateName(String associateName){
        // Calls equals on each entity's associate name, so every entity needs a non-null associate
        // name. Returns the first match, or null.
        for (Entity e : this.getEntities()) {
            if(e.getAssociateName().equals(associateName)){
                return e;
            }
        }
        return null;
    }

    /**
     * 根据名称获取实体
     * @param name
     * @return
     */
    public Entity getEntityByName(String name){
        // Each entity needs a non-null name, because equals is called on it; returns the first
        // match, or null.
        for (Entity e : this.getEntities()) {
            if(e.getName().equals(name)){
                return e;
            }
        }
        return null;
    }

    /**
     * 静态工厂方法：基于单个实体创建 DesigntimeDataObject
     * @param entity 源实体
     * @return 新的 DesigntimeDataObject，包含单个实体，名称取自该实体
     */
    public static DesigntimeDataObject createSingleDataObject(Entity entity) {
        DesigntimeDataObject dataObject = new DesigntimeDataObject();
        dataObject.setEntity(entity);
        // The entity must not be null, since its name is read for the object's name.
        dataObject.name = entity.getName();
        return dataObject;
    }


    /**
     * 将 DesigntimeDataObject 中所有实体的树形节点属性（如地址类型）
     * 还原为真实的平铺属性
     * @param dataObject 目标对象
     */
    public static void expandFlexFieldProperties(DesigntimeDataObject dataObject) {
        if (dataObject == null) {
            return;
        }
        for (Entity entity : dataObject.getEntities()) {
            expandFlexFieldsForEntity(entity);
        }
    }

    /**
     * 将 savedDataObject 中所有实体的平铺属性（如国家/省份/市区）
     * 压缩为树形节点属性，并关联 liveDataObject 中的实体
     * @param savedDataObject 保存的对象
     * @param liveDataObject 关联的对象
     */
    public static void restoreFlexFieldProperties(
            DesigntimeDataObject savedDataObject,
            DesigntimeDataObject liveDataObject) {
        if (savedDataObject == null || liveDataObject == null) {
            return;
        }
        // 遍历所有实体，压缩平铺属性并关联 live 对象
        for (Entity savedEntity : savedDataObject.getEntities()) {
            // Saved and live entities are paired by name; a saved entity with no live counterpart
            // is left untouched.
            Entity liveEntity = liveDataObject.getEntityByName(savedEntity.getName());
            if (liveEntity == null) {
                continue;
            }
            restoreFlexFieldsForEntity(savedEntity, liveEntity);
        }
    }

    /**
     * 压缩 savedEntity 的平铺属性（如国家/省份/市区）为树形节点属性，
     * 关联 liveEntity 的树形属性，仅本地处理，不涉及跨实体关联
     * @param savedEntity 保存的实体
     * @param liveEntity 关联的实体
     */
    private static void restoreFlexFieldsForEntity(Entity savedEntity, Entity liveEntity) {
        // Which properties count as flex-field children is decided only by the live entity's tree
        // properties.
        List<TreeProperty> liveTreeProps = liveEntity.getTreeNodeProperties();
        if (liveTreeProps == null || liveTreeProps.isEmpty()) {
            // live 实体无树形属性，无法压缩平铺属性
            return;
        }
        Map<String, TreeProperty> childNameToFlexTreeMap = new HashMap<>();
        Map<String, Property> childNameToLiveChildMap = new HashMap<>();
        // Builds two lookups keyed by child property name: one to the owning flex-field tree and
        // one to the live child itself. A child name shared by two trees maps to the last tree.
        for (TreeProperty treeProp : liveTreeProps) {
            if (treeProp.getTreeType() == TreeProperty.TREE_TYPE_FLEXFIELD && treeProp.getChildren() != null) {
                // flexfield
                for (Property child : treeProp.getChildren()) {
                    childNameToFlexTreeMap.put(child.getName(), treeProp); // 平铺字段（如细节_国家）到树形属性
                    childNameToLiveChildMap.put(child.getName(), child);
                }
            }
        }
        if (childNameToFlexTreeMap.isEmpty()) {
            // live 实体无 flexfield 树形属性
            return;
        }

        // step2. 重置 live 实体子属性的 isSelected
        for (Property liveChild : childNameToLiveChildMap.values()) {
            // Clears every live flex child so that only children present in the saved list end up
            // selected.
            liveChild.setSelected(false);
        }
        // step3. 遍历 savedEntity 的属性，压缩平铺属性为树形节点
        List<Property> savedProperties = savedEntity.getProperties();
        // This check comes after the reset, so a saved entity with no properties leaves every live
        // flex child unselected and the saved entity itself unchanged.
        if (savedProperties == null) {
            // saved 实体无属性
            return;
        }
        // 压缩平铺属性为树形节点（如细节_国家/细节_省份 -> 地址）
        List<Property> restoredProperties = new ArrayList<>();
        Set<String> addedFlexParentNames = new HashSet<>();
        // For example, saved [id, addr_country, addr_city], where both addr_ fields are children
        // of a tree whose inner property is addr, becomes [id, addr]. The first child adds addr
        // once, the second only copies its selection, and the order of first appearance is kept.
        for (Property property : savedProperties) {
            TreeProperty matchedTree = childNameToFlexTreeMap.get(property.getName());
            if (matchedTree != null) {
                Property liveChild = childNameToLiveChildMap.get(property.getName());
                if (liveChild != null) {
                    liveChild.setSelected(property.isSelected());
                }
                String parentName = matchedTree.getInnerProp().getName();
                if (!addedFlexParentNames.contains(parentName)) {
                    // The flag is set on the live inner property object, which is then shared into
                    // the saved entity's list.
                    matchedTree.getInnerProp().addExtensionData("isOutPutProp", false);
                    // 将 live 实体的 flexfield 树形属性添加到 restoredProperties
                    // 设置父属性 isOutputProp 为 false
                    restoredProperties.add(matchedTree.getInnerProp());
                    addedFlexParentNames.add(parentName);
                }
            } else {
                restoredProperties.add(property);
            }
        }
        // step4. 更新 savedEntity 属性和 treeNodeProperties
        savedEntity.setProperties(restoredProperties);
        // The saved entity now refers to the live entity's own tree property list.
        savedEntity.setTreeNodeProperties(liveTreeProps);
    }

    /**
     * 展开单个实体的树形节点属性（如地址类型）
     * @param entity 目标实体
     */
    private static void expandFlexFieldsForEntity(Entity entity) {
        List<Property> properties = entity.getProperties();
        List<TreeProperty> treeNodeProperties = entity.getTreeNodeProperties();
        if (properties == null || treeNodeProperties == null || treeNodeProperties.isEmpty()) {
            // 无属性或无树形属性
            return;
        }
        //1.筛选树型节点
        Map<String, TreeProperty> flexTreeMap = new HashMap<>();
        for (TreeProperty treeProp : treeNodeProperties) {
            // Only flex-field trees that have an inner property take part, keyed by that inner
            // property's name.
            if (treeProp.getTreeType() != TreeProperty.TREE_TYPE_FLEXFIELD || treeProp.getInnerProp() == null) {
                continue;
            }
            flexTreeMap.put(treeProp.getInnerProp().getName(), treeProp);
        }
        if (flexTreeMap.isEmpty()) {
            // 无 flexfield 树形属性
            return;
        }
        //2.替换属性列表中的树型节点为实际的属性
        List<Property> expandedProperties = new ArrayList<>();
        for (Property property : properties) {
            // Properties without children pass through unchanged, and so do parents that match no
            // flex-field tree.
            if (!property.isHasChild()) {
                expandedProperties.add(property);
                continue;
            }
            TreeProperty matchedTree = flexTreeMap.get(property.getName());
            if (matchedTree == null) {
                expandedProperties.add(property);
                continue;
            }
            String flexAlias = property.getAlias();
            // A blank parent alias adds no prefix; otherwise the trimmed alias and a dot are
            // prepended. E.g. parent alias " Address " with child alias "City" gives
            // "Address.City", and a null child alias gives "Address.".
            String aliasPrefix = (flexAlias == null || flexAlias.trim().isEmpty()) ? "" : flexAlias.trim() + ".";

            List<Property> children = matchedTree.getChildren();
            // A matched parent with no children is dropped and nothing replaces it.
            if (children != null) {
                for (Property child : children) {
                    String childAlias = child.getAlias();
                    String originalAlias = (childAlias == null ? "" : childAlias.trim());
                    String newAlias = aliasPrefix + originalAlias;
                    // Changes the tree's own child object, so the new alias is also seen through
                    // the entity's tree properties.
                    child.setAlias(newAlias);
                    expandedProperties.add(child);
                }
            }
        }
        // Only the property list is replaced; the tree properties stay as they were.
        entity.setProperties(expandedProperties);
    }
}
