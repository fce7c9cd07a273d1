/*
 * Removes relations, in place, whose ends no longer resolve: the from or to entity is missing from
 * the name-keyed map, or the named property cannot be found on that entity. filterRelationProperty
 * looks for the property among plain properties first, then column-to-row properties, then
 * tree-node properties, and returns the first match.
 */
package com.dornemex.abi.data.model.runtime.process;

import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.ColumnToRowProperty;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.designtime.Relation;
import com.dornemex.abi.data.model.designtime.TreeProperty;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *
 * 修复过期（非法）实体间的关联关系
 *
 */
public class FixIllegalRelationProcess {

    /**
     * Checks run in the order from entity, from property, to entity, to property, and the first
     * failed check drops the relation from the caller's list. A null or empty list returns at
     * once.
     */
    public static void process(List<Relation> relations, Map<String, AbstractEntity> entitysMap)  {
        if (relations == null || relations.isEmpty()) {
            return;
        }
        Iterator<Relation> removeRelationsIterator = relations.iterator();
        while (removeRelationsIterator.hasNext()) {
            Relation relation = removeRelationsIterator.next();
            AbstractEntity fromEntity = entitysMap.get(relation.getFromEntity());
            if(fromEntity == null) {
                // Removing through the iterator keeps the loop valid, and continue skips the
                // property lookups for an entity that is gone.
                removeRelationsIterator.remove();
                continue;
            }
            Property property = filterRelationProperty(relation.getFromProperty(), fromEntity);
            if(null == property) {
                removeRelationsIterator.remove();
                continue;
            }
            
            AbstractEntity toEntity = entitysMap.get(relation.getToEntity());
            if(toEntity == null) {
                removeRelationsIterator.remove();
                continue;
            }
            Property property1 = filterRelationProperty(relation.getToProperty(), toEntity);
            if(null == property1) {
                // This is the last check, so no continue is needed.
                removeRelationsIterator.remove();
            }
        }
    }
    
    /**
     * @param propName 当前要过滤的属性
     * @param entity 属性所在的实体
     */
    protected static Property filterRelationProperty(String propName, AbstractEntity entity) {
        // Plain properties are searched first, so a plain property hides a column-to-row or tree
        // property with the same name.
        List<Property> properties = entity.getProperties();
        for (Property property : properties) {
            if (property.getName().equals(propName))
                return property;
        }
        //列转行属性
        List<ColumnToRowProperty> columnToRowProperties  = entity.getColumnToRowProperties();
        if (null != columnToRowProperties) {
            for (ColumnToRowProperty crp : columnToRowProperties) {
                Property property = crp.getProperty(propName);
                if ( null != property) {
                    return property;
                }
            }
        }
        //树结构属性
        List<TreeProperty> treeProperties = entity.getTreeNodeProperties();
        if (null != treeProperties) {
            for (TreeProperty treeProperty : treeProperties) {
                Property property = treeProperty.getProperty(propName);
                if (null != property) {
                    return property;
                }
            }
        }
       // Null means the name was found in none of the three lists, and process then drops the
       // relation.
       return null;
    }

}
