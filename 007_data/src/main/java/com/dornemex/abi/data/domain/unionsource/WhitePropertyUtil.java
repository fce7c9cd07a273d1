/*
 * Collects the names of one entity's properties that serve as join keys in a list of relations.
 * The entity is matched by exact name at either end of each relation. The method only reads its
 * inputs and returns a new set.
 */
package com.dornemex.abi.data.domain.unionsource;

import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.designtime.Relation;
import com.dornemex.abi.data.util.PropertyNameKeySelector;
import com.dornemex.abi.util.MapUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 白名单的工具类
 */

public class WhitePropertyUtil {

    /**
     * @param entity 传递过来的实体
     * @return 获取白名单的字段集合
     * 从当前实体开始 全主题关系分析 关联出作为关联键的实体字段 加入白名单
     */
    public static Set<String> getWhitePropertySet(AbstractEntity entity, List<Relation> relationList) {
        // Starts empty, so a null or empty relation list returns an empty set rather than null.
        Set<String> whitePropertySet = new HashSet<String>();
        if (relationList != null && !relationList.isEmpty()) {
            // Indexes the entity's properties with PropertyNameKeySelector so each relation end
            // becomes one map lookup.
            Map<String, Property> childEntityPropertyMap = MapUtils.collectionToMap(entity.getProperties(), new PropertyNameKeySelector());
            for (Relation relation : relationList) {
                // Both ends are checked for each relation, so a self relation adds both its from
                // and to property. Entity names here are compared with case, unlike in
                // EntityExtractContext.getRelations. Example: for entity "order" and a relation
                // from order.custId to customer.id, only "custId" is added.
                if (entity.getName().equals(relation.getFromEntity())) {
                    String fromProperty = relation.getFromProperty();
                    Property relatedProperty = childEntityPropertyMap.get(fromProperty);
                    // A relation naming a property this entity lacks is skipped, and the set
                    // absorbs duplicates when several relations use the same key.
                    if (null != relatedProperty) {
                        whitePropertySet.add(relatedProperty.getName());
                    }
                }
                if (entity.getName().equals(relation.getToEntity())) {
                    String toProperty = relation.getToProperty();
                    Property relatedProperty = childEntityPropertyMap.get(toProperty);
                    if (null != relatedProperty) {
                        whitePropertySet.add(relatedProperty.getName());
                    }
                }
            }
        }
        return whitePropertySet;
    }


}
