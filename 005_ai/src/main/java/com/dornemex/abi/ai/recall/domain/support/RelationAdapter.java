/*
 * Converts the designtime entities and relations of a semantic model into datasource DSMeta
 * objects. buildEntityMeta runs first and indexes one DSMetaEntity per entity name, plus a
 * per-entity map from property name to DSMetaProperty. convert then resolves both ends of a
 * Relation against those maps and builds a DSMetaRelation, or returns null when any end is
 * unknown. Small helpers translate the relation type and the join type, and property types that
 * cannot be converted fall back to STRING.
 */
package com.dornemex.abi.ai.recall.domain.support;

import com.dornemex.abi.ai.recall.data.semantic.SubjectQuerySemanticModel;
import com.dornemex.abi.ai.recall.data.semantic.SubjectQueryTable;
import com.dornemex.abi.data.domain.source.db.DataTypeToDesigningDataType;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.designtime.Relation;
import com.dornemex.abi.datasource.meta.DSMetaEntity;
import com.dornemex.abi.datasource.meta.DSMetaProperty;
import com.dornemex.abi.datasource.meta.DSMetaRelation;
import com.dornemex.abi.datasource.meta.DataType;

import java.util.HashMap;
import java.util.Map;

/**
 * 关联关系适配器。
 * <p>
 * 从 {@code SubjectQuerySemanticModel} 构建实体元数据映射表，
 * 并将 {@code com.dornemex.abi.data.model.designtime.Relation} 转换为
 * {@code com.dornemex.abi.datasource.meta.DSMetaRelation}。
 */
public class RelationAdapter {

    private RelationAdapter() {
    }

    /**
     * 实体元数据映射表容器。
     */
    public static class EntityMetaMaps {
        private final Map<String, DSMetaEntity> entityMap;
        /**
         * The outer key is the entity name and the inner key is the property name. Each inner map
         * holds the same DSMetaProperty objects that were added to that entity's property list.
         */
        private final Map<String, Map<String, DSMetaProperty>> propertyMap;

        /**
         * Stores both map references as given, without copying them.
         */
        public EntityMetaMaps(Map<String, DSMetaEntity> entityMap, Map<String, Map<String, DSMetaProperty>> propertyMap) {
            this.entityMap = entityMap;
            this.propertyMap = propertyMap;
        }

        public Map<String, DSMetaEntity> getEntityMap() {
            return entityMap;
        }

        public Map<String, Map<String, DSMetaProperty>> getPropertyMap() {
            return propertyMap;
        }
    }

    /**
     * 从 SubjectQuerySemanticModel 构建实体元数据映射表。
     *
     * @param model 语义模型
     * @return 实体元数据映射表容器（entityMap + propertyMap）
     */
    public static EntityMetaMaps buildEntityMeta(SubjectQuerySemanticModel model) {
        Map<String, DSMetaEntity> entityMap = new HashMap<String, DSMetaEntity>();
        Map<String, Map<String, DSMetaProperty>> propertyMap = new HashMap<String, Map<String, DSMetaProperty>>();

        // When several tables carry an entity with the same name, only the first one reached in
        // getTablesById's iteration order is converted.
        for (SubjectQueryTable table : model.getTablesById().values()) {
            AbstractEntity entity = table.getEntity();
            if (entity == null) {
                continue;
            }
            String entityName = entity.getName();
            if (entityMap.containsKey(entityName)) {
                continue;
            }

            DSMetaEntity dsEntity = new DSMetaEntity(entityName, entity.getAlias());
            entityMap.put(entityName, dsEntity);

            Map<String, DSMetaProperty> propMap = new HashMap<String, DSMetaProperty>();
            // An entity without properties still gets an empty inner map.
            if (entity.getProperties() != null) {
                for (Property prop : entity.getProperties()) {
                    DataType rt = safeConvertDataType(prop);
                    // The fifth argument is the negation of the property's selected flag.
                    DSMetaProperty dsProp = new DSMetaProperty(
                            prop.getName(), prop.getAlias(), rt,
                            prop.getFormatString(), !prop.isSelected(),
                            prop.getPrecision());
                    // Two properties with the same name are both added to the entity's list, but
                    // the inner map keeps only the later one.
                    propMap.put(prop.getName(), dsProp);
                    dsEntity.getProperties().add(dsProp);
                }
            }
            propertyMap.put(entityName, propMap);
        }

        return new EntityMetaMaps(entityMap, propertyMap);
    }

    /**
     * 将单个关联关系转换为 DSMetaRelation。
     *
     * @param relation    关联关系
     * @param entityMap   实体元数据映射表
     * @param propertyMap 属性元数据映射表
     * @param index       关系序号
     * @return DSMetaRelation，如果转换失败返回 null
     */
    public static DSMetaRelation convert(Relation relation,
                                         Map<String, DSMetaEntity> entityMap,
                                         Map<String, Map<String, DSMetaProperty>> propertyMap,
                                         int index) {
        // Each end is checked in turn against the entities, then the property maps, then the
        // properties themselves. The first lookup that misses returns null, so callers must handle
        // null. index is passed through unchanged.
        DSMetaEntity fromEntity = entityMap.get(relation.getFromEntity());
        DSMetaEntity toEntity = entityMap.get(relation.getToEntity());
        if (fromEntity == null || toEntity == null) {
            return null;
        }

        Map<String, DSMetaProperty> fromProps = propertyMap.get(relation.getFromEntity());
        Map<String, DSMetaProperty> toProps = propertyMap.get(relation.getToEntity());
        if (fromProps == null || toProps == null) {
            return null;
        }

        DSMetaProperty fromProperty = fromProps.get(relation.getFromProperty());
        DSMetaProperty toProperty = toProps.get(relation.getToProperty());
        if (fromProperty == null || toProperty == null) {
            return null;
        }

        return new DSMetaRelation(fromEntity, toEntity, fromProperty, toProperty,
                mapRelationType(relation), mapJoinType(relation), index);
    }

    /**
     * 映射关联关系类型。
     */
    static DSMetaRelation.DSMetaRelationType mapRelationType(Relation relation) {
        // Only the three one/many pairings are mapped; a null or any other related value gives a
        // null relation type.
        if (relation.getRelated() == null) {
            return null;
        }
        switch (relation.getRelated()) {
            case From1To1:
                return DSMetaRelation.DSMetaRelationType.oneToOne;
            case From1ToN:
                return DSMetaRelation.DSMetaRelationType.oneToN;
            case FromNTo1:
                return DSMetaRelation.DSMetaRelationType.nToOne;
            default:
                return null;
        }
    }

    /**
     * 映射连接类型。
     */
    static DSMetaRelation.DSMetaJoinType mapJoinType(Relation relation) {
        // The keep flags choose the outer side: both set gives FullJoin, only from gives LeftJoin,
        // only to gives RightJoin, and neither gives InnerJoin.
        boolean fromKeep = relation.isFromPointKeepFifthWheel();
        boolean toKeep = relation.isToPointKeepFifthWheel();
        if (fromKeep && toKeep) {
            return DSMetaRelation.DSMetaJoinType.FullJoin;
        } else if (fromKeep) {
            return DSMetaRelation.DSMetaJoinType.LeftJoin;
        } else if (toKeep) {
            return DSMetaRelation.DSMetaJoinType.RightJoin;
        } else {
            return DSMetaRelation.DSMetaJoinType.InnerJoin;
        }
    }

    /**
     * 安全地从 Property 转换 DataType：类型为空或 designtimeToRuntime 抛出异常时回退为 STRING。
     */
    private static DataType safeConvertDataType(Property prop) {
        // Any exception from the conversion, checked or not, is swallowed and yields STRING, so
        // one unusual property type does not stop the whole metadata build.
        if (prop.getOutputDataType() == null) {
            return DataType.STRING;
        }
        try {
            return DataTypeToDesigningDataType.designtimeToRuntime(prop.getOutputDataType());
        } catch (Exception e) {
            return DataType.STRING;
        }
    }
}
