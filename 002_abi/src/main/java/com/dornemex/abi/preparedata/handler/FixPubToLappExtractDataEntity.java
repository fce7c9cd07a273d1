/*
 * Prunes a layout Box in place so that only the entities, properties and relations needed by a set
 * of schemas remain. filterUnusedEntities loads each schema's model book to get its used
 * "entity.property" names. It widens them with parent entities, relation endpoints found through
 * the ER graph, filter fields, calculation dependencies, column-to-row fields and parild fields.
 * It then hands the final name sets to three fix methods, which remove entries from the box's own
 * lists. Those steps run in a fixed order: entities and properties first, then relations by
 * surviving entity names, then union children against the already pruned union properties. An
 * ICustomFixPubToLappEntity held in a static slot, when one is registered, can keep properties
 * that would otherwise be removed.
 */
package com.dornemex.abi.preparedata.handler;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.data.domain.visitor.DSModelBuilder;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.data.model.designtime.ColumnToRowProperty;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.FilterItem;
import com.dornemex.abi.data.model.designtime.Parild;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.designtime.Relation;
import com.dornemex.abi.data.model.designtime.UnionEntity;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.meta.DSMetaEntity;
import com.dornemex.abi.datasource.meta.DSMetaRelation;
import com.dornemex.abi.datasource.model.graph.ERGraph;
import com.dornemex.abi.datasource.model.graph.ERGraphUtil;
import com.dornemex.abi.schema.dao.SchemaManageDao;
import com.dornemex.abi.util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 对布局中的实体进行过滤,直接修改传入的box对象.
 * 
 * 获取布局中的所有实体,字段以及关系
 * 找出所有用到的字段,实体
 * 根据需要过滤的字段,实体,找出污染(依赖)的字段实体
 */
public class FixPubToLappExtractDataEntity
{

    /**
     * Regular expression for a literal dot, because String.split takes a regex; "Order.amount"
     * splits into ["Order", "amount"], with the entity name first and the property name second.
     */
    private static final String splitFlag = "\\.";

    /**
     * Stays null until getSchemaManageDao builds it from dbExecutor.
     */
    private SchemaManageDao schemaManageDao;

    protected IDBExecutor dbExecutor;

    public FixPubToLappExtractDataEntity(IDBExecutor dbExecutor)
    {
        this.dbExecutor = dbExecutor;
    }

    /**
     * Builds the DAO over dbExecutor on first call, so construction does no database work; later
     * calls reuse the same instance.
     */
    private SchemaManageDao getSchemaManageDao()
    {
        if (schemaManageDao == null)
        {
            schemaManageDao = new SchemaManageDao(dbExecutor);
        }
        return schemaManageDao;
    }

    /**
     * 过滤出所有依赖的实体,字段(父实体,关系字段,过滤器字段,计算字段依赖,列转行字段,维度字段),删除未使用的实体,字段和关系
     * 
     * @param box 需要过滤的box对象
     * @param schemaIdSet file id set
     */
    public void filterUnusedEntities(Box box, Set<String> schemaIdSet)
            throws Exception
    {
        // Without schemas or without a box there is nothing to filter, and the box is left
        // untouched.
        if (CollectionUtils.isEmpty(schemaIdSet) || box == null)
        {
            return;
        }
        // 1.布局中的所有依赖的字段,未过滤前
        Set<String> usedMetaFields = new HashSet<String>(16);
        ModelBook schemaBook = null;
        Iterator<String> schemaIdIterator = schemaIdSet.iterator();
        String schemaId;
        // Merges the used field names of every schema in the set; a schema whose book loads as
        // null adds nothing.
        while (schemaIdIterator.hasNext())
        {
            schemaId = schemaIdIterator.next();
            schemaBook = this.getSchemaManageDao().loadSchemaModelBook(
                    schemaId);
            if (schemaBook != null)
            {
                usedMetaFields.addAll(schemaBook.lookupUsedMetaFields());
            }
        }
        // With no used fields at all, the box is returned as is rather than stripped of every
        // entity.
        if (CollectionUtils.isEmpty(usedMetaFields))
        {
            return;
        }
        // 布局中刚开始依赖的所有实体
        Set<String> usedEntityNames = new HashSet<String>(16);
        String[] arrFiled;
        String entityName;
        String filed;
        Iterator<String> iteratorFiles = usedMetaFields.iterator();
        // The entity name is the part before the first dot, so each "entity.property" name marks
        // its entity as used.
        while (iteratorFiles.hasNext())
        {
            filed = iteratorFiles.next();
            arrFiled = filed.split(splitFlag);
            entityName = arrFiled[0];
            usedEntityNames.add(entityName);
        }

        // 2.找到所有的依赖实体名称
        // 父实体：已使用实体的所有父实体一并加入
        // 关系实体：获取已使用实体间的关系,将关系两端的实体和字段一并加入
        Set<String> allUsedEntityParentNames = collectAllParentEntityNames(box,
                usedEntityNames);
        // Parents are merged before relations are looked up, so relations that touch ancestors of
        // used entities are kept as well.
        usedEntityNames.addAll(allUsedEntityParentNames);
        // 获取布局选择的实体间的关系
        Set<DSMetaRelation> dsMetaRelationSet = getUsedEntityRelations(box,
                usedEntityNames);
        // Each returned relation forces both end entities and both join properties into the used
        // sets; a relation Order.customerId -> Customer.id adds "Order", "Customer",
        // "Order.customerId" and "Customer.id".
        if (CollectionUtils.isNotEmpty(dsMetaRelationSet))
        {
            Iterator<DSMetaRelation> dsMetaRelationIterator = dsMetaRelationSet
                    .iterator();
            while (dsMetaRelationIterator.hasNext())
            {
                DSMetaRelation relation = dsMetaRelationIterator.next();
                String fromEntityName = relation.getFromEntity().getName();
                String fromPropertyName = relation.getFromProperty().getName();
                String toEntityName = relation.getToEntity().getName();
                String toPropertyName = relation.getToProperty().getName();

                usedEntityNames.add(fromEntityName);
                usedEntityNames.add(toEntityName);

                usedMetaFields.add(fromEntityName + "." + fromPropertyName);
                usedMetaFields.add(toEntityName + "." + toPropertyName);
            }
        }

        // 3.遍历所有实体字段和已有的字段获取所有的依赖字段
        // key:实体名称 value:字段名称到字段的映射
        Map<String, Map<String, Property>> entityPropertyNameMap = new HashMap<String, Map<String, Property>>(
                16);
        Map<String, AbstractEntity> entityMap = new HashMap<String, AbstractEntity>(
                16);
        List<AbstractEntity> entities = box.getEntities();
        Iterator<AbstractEntity> entitiesIterator = entities.iterator();
        AbstractEntity entity;
        Property property;

        // One pass over every entity in the box, used or not, builds the name lookups needed
        // below; filter fields are collected only for entities already in usedEntityNames.
        while (entitiesIterator.hasNext())
        {
            entity = entitiesIterator.next();
            entityName = entity.getName();
            entityMap.put(entityName, entity);

            // 找到实体上的过滤器字段
            if (usedEntityNames.contains(entityName))
            {
                // 将实体上已有的过滤器字段加到usedMetaFields中
                List<FilterItem> filterItems = entity.getFilters();
                if (CollectionUtils.isNotEmpty(filterItems))
                {
                    Iterator<FilterItem> filterItemIterator = entity
                            .getFilters().iterator();
                    FilterItem filterItem;
                    while (filterItemIterator.hasNext())
                    {
                        filterItem = filterItemIterator.next();
                        // Filter fields go straight into usedMetaFields, so the dependency pass
                        // below expands them like any other used field.
                        usedMetaFields.add(
                                entityName + "." + filterItem.getProprety());
                    }
                }
            }

            // 按字段名称记录实体的所有字段
            Map<String, Property> propertyNameMap = new HashMap<String, Property>(
                    16);
            // Indexes this entity's properties by name so that each used field can be resolved to
            // its Property below.
            List<Property> propertyList = entity.getProperties();
            for (Property effProperty : propertyList)
            {
                propertyNameMap.put(effProperty.getName(), effProperty);
            }
            entityPropertyNameMap.put(entityName, propertyNameMap);
        }

        // 遍历过程中,收集所有依赖的字段
        iteratorFiles = usedMetaFields.iterator();
        // Fields found in this pass go into a separate set because usedMetaFields is being
        // iterated; they are merged afterwards and are not expanded any further.
        Set<String> extraFields = new HashSet<String>(16);

        while (iteratorFiles.hasNext())
        {
            filed = iteratorFiles.next();
            arrFiled = filed.split(splitFlag);
            entityName = arrFiled[0];
            String propertyName = arrFiled[1];
            entity = entityMap.get(entityName);
            // Column-to-row and parild lookups are rebuilt for each used field of the entity; both
            // are keyed by full "entity.property" names, matching the names in usedMetaFields.
            Map<String, List<String>> colToRowMap = collectColumnToRowInfo(
                    entityName, entity.getColumnToRowProperties());
            // Both lists are null when the entity has no column-to-row properties, because
            // collectColumnToRowInfo then returns an empty map.
            List<String> colToRowPropertyNames = colToRowMap
                    .get("colToRowPropertyNames");
            List<String> colToRowUsedPropertyNames = colToRowMap
                    .get("colToRowUsedPropertyNames");
            // parildMap is null when the entity has no parilds; dealColToRowAndParildFields checks
            // for that.
            Map<String, List<String>> parildMap = collectParildInfo(entityName,
                    entity.getParilds());
            Map<String, Property> propertyNameMap = entityPropertyNameMap
                    .get(entityName);
            // 如果字段存在,则从此找出所有依赖的字段
            property = propertyNameMap.get(propertyName);
            String fullPropertyName = entityName + "." + propertyName;
            if (property != null)
            {
                // 获取此属性依赖的字段信息
                if (property.isCalculation())
                {
                    Set<String> dependencesSet = property.getDependences();
                    Iterator<String> dependenceIterators = dependencesSet
                            .iterator();
                    while (dependenceIterators.hasNext())
                    {
                        String dependenceFieldName = dependenceIterators.next();
                        String fullFieldName = entityName + "."
                                + dependenceFieldName;
                        extraFields.add(fullFieldName);
                        dealColToRowAndParildFields(fullFieldName,
                                colToRowPropertyNames, colToRowUsedPropertyNames,
                                parildMap, extraFields);
                    }
                }
                else
                {
                    // A plain property is expanded only by its own column-to-row or parild
                    // membership.
                    dealColToRowAndParildFields(fullPropertyName,
                            colToRowPropertyNames, colToRowUsedPropertyNames,
                            parildMap, extraFields);
                }
            }
            else
            {
                // A used name that matches no property can still be a field generated by
                // column-to-row; in that case every field that column-to-row consumes is kept.
                if (CollectionUtils.isNotEmpty(colToRowPropertyNames)
                        && colToRowPropertyNames.contains(fullPropertyName))
                {
                    extraFields.addAll(colToRowUsedPropertyNames);
                }
            }
        }
        // 添加到usedMetaFields中
        usedMetaFields.addAll(extraFields);
        // 4.根据usedMetaFields,过滤实体和实体上的字段
        fixAllUnusedEntityAndProperty(entities, usedMetaFields, usedEntityNames);
        // 5.根据box上的关系表,过滤box的关系
        fixBoxRelations(box, usedEntityNames);
        // 6.根据过滤出来的字段信息校正其实体下面的具体列合并字段
        fixUnionChildEntityProperty(box);
    }

    /**
     * 过滤box上的字段和实体
     */
    private void fixAllUnusedEntityAndProperty(List<AbstractEntity> entities,
            Set<String> usedMetaFields, Set<String> usedEntityNames)
    {
        // 统计box上实体的使用字段
        // key:实体名称 value:实体名称下的所有使用字段
        Map<String, Set<String>> entityUsedPropertyNameMap = new HashMap<String, Set<String>>(
                16);
        // First groups used field names by entity; {"A.x", "A.y", "B.z"} gives A -> {x, y} and B
        // -> {z}.
        String[] arrFiled;
        String entityName;
        String propertyName;
        String filed;
        Set<String> propertyNames;
        Iterator<String> fieldsIterator = usedMetaFields.iterator();
        while (fieldsIterator.hasNext())
        {
            filed = fieldsIterator.next();
            arrFiled = filed.split(splitFlag);
            entityName = arrFiled[0];
            propertyName = arrFiled[1];
            propertyNames = entityUsedPropertyNameMap.get(entityName);
            if (propertyNames == null) {
                propertyNames = new HashSet<String>();
                propertyNames.add(propertyName);
                entityUsedPropertyNameMap.put(entityName, propertyNames);
                continue;
            }
            propertyNames.add(propertyName);
        }
        // 遍历实体集合,删除不需要的实体和字段
        Iterator<AbstractEntity> entitiesIterator = entities.iterator();
        AbstractEntity entity;
        Iterator<Property> propertyIterator;
        while (entitiesIterator.hasNext())
        {
            entity = entitiesIterator.next();
            entityName = entity.getName();
            // An entity outside usedEntityNames is removed with all its properties, even if some
            // used field names it.
            if (!usedEntityNames.contains(entityName))
            {
                // 当前实体未被使用,直接删除
                entitiesIterator.remove();
                continue;
            }
            // 当前实体使用部分字段,删除不需要的字段
            propertyNames = entityUsedPropertyNameMap.get(entityName);
            // A used entity with no used fields of its own, for example one kept only as a parent
            // or relation end, keeps all its properties.
            if (CollectionUtils.isNotEmpty(propertyNames))
            {
                List<Property> currentEntityProperties = entity
                        .getProperties();
                Set<String> flexPropertyNames = new HashSet<String>(16);
                Property property;
                // Properties that have a parent form virtual groups: a used one records its
                // parent's name, and an unused one records its own name.
                boolean isUsedFlexProperty = false;
                propertyIterator = currentEntityProperties.iterator();
                while (propertyIterator.hasNext())
                {
                    property = propertyIterator.next();
                    if (propertyNames.contains(property.getName()))
                    {
                        // used property

                        if (property.getParent() != null)
                        {
                            isUsedFlexProperty = true;
                            flexPropertyNames.add(property.getParent().getName());
                        }
                    } else
                    {
                        // un used property
                        if (property.getParent() != null)
                        {
                            // 未使用到的虚拟字段
                            flexPropertyNames.add(property.getName());
                        }
                    }
                }
                // The second pass removes properties that are neither used nor covered by a
                // virtual group; flexPropertyNames protects anything only when at least one used
                // property has a parent. Example: used "v1" with parent "g" and unused virtual
                // "v2" give flexPropertyNames {g, v2}, so g and v2 stay together with v1.
                propertyIterator = currentEntityProperties.iterator();
                while (propertyIterator.hasNext())
                {
                    property = propertyIterator.next();
                    propertyName = property.getName();
                    if (!propertyNames.contains(propertyName)
                            && !(isUsedFlexProperty
                                    && flexPropertyNames.contains(propertyName)))
                    {
                        // 字段未被使用,且不属于已使用的虚拟字段相关字段,则过滤掉
                        String value = property.getExtensionValue(
                                "unionPropUnRemovable", String.class);
                        if ("true".equals(value))
                        {
                            // 不可移除的合并字段,保留
                            continue;
                        }
                        // The implementation is read at each candidate removal; while none is
                        // registered it is null, and only the extension check above can keep the
                        // property.
                        ICustomFixPubToLappEntity customFixPubToLappEntity = CustomFixPubToLappEntityFactory
                                .getImpl();
                        if (customFixPubToLappEntity != null
                                && customFixPubToLappEntity
                                        .checkPkProperty(property))
                        {
                            // 自定义实现返回true时保留
                            continue;
                        }
                        // Removal goes through the iterator, which changes the entity's own
                        // property list while it is being walked.
                        propertyIterator.remove();
                    }
                }
            }

        }
    }

    /**
     * 校正联合实体的合并字段信息
     * 处理办法：组成联合实体的具体实体里的字段不是联合实体的某个合并列的组成字段，则需要删除掉
     * 
     * @param box
     */
    private void fixUnionChildEntityProperty(Box box)
    {
        // 获取box下面的所有的实体
        List<AbstractEntity> resultEntityList = box.getEntities();
        // Runs after the other fixes, so each union entity's properties are already pruned and its
        // children are trimmed to match them.
        for (AbstractEntity unionEntity : resultEntityList)
        {
            if (unionEntity instanceof UnionEntity)
            {
                // 这是联合实体
                // 1.统计联合实体的合并字段
                // key为字段名称--field name
                List<Property> unionProperties = unionEntity.getProperties();
                // Serves as the set of property names to keep in the children; the value repeats
                // the key so that a null get means the name is not kept.
                Map<String, String> unionPropertyMap = new HashMap<String, String>(
                        unionProperties.size());
                for (Property property : unionProperties)
                {
                    unionPropertyMap.put(property.getName(), property.getName());
                }
                // 2.统计组成联合实体的所有实体下的字段是否落在合并字段的用途中,否则删除掉
                List<Entity> childEntityList = ((UnionEntity) unionEntity)
                        .getChildren();
                for (Entity childEntity : childEntityList)
                {
                    List<ColumnToRowProperty> columToRowProperties = childEntity
                            .getColumnToRowProperties();
                    List<String> columnToRowGeneartePropertyNames;
                    // Names are built without an entity prefix here, so they compare directly with
                    // the union property names.
                    if (CollectionUtils.isNotEmpty(columToRowProperties))
                    {
                        // 收集列转行的设计信息
                        Map<String, List<String>> colToRowInfoMap = collectColumnToRowInfo(
                                null, columToRowProperties);
                        // 收集列转行生成的合并字段
                        columnToRowGeneartePropertyNames = colToRowInfoMap
                                .get("colToRowPropertyNames");
                        List<String> colToRowUsedPropertyNames = colToRowInfoMap
                                .get("colToRowUsedPropertyNames");
                        // 2.1收集合并字段下面的字段
                        for (String propertyName : columnToRowGeneartePropertyNames)
                        {
                            if (unionPropertyMap.containsKey(propertyName))
                            {
                                // 如果列转行生成的合并字段作为联合实体的合并字段的免删除的
                                // 则需要将列转型生成消耗字段从删除列表中移除
                                for (String userdPropertyName : colToRowUsedPropertyNames)
                                {
                                    unionPropertyMap.put(userdPropertyName,
                                            userdPropertyName);
                                }
                                break;
                            }
                        }
                    }

                    // 2.2删除未被免删除的字段
                    Iterator<Property> iterator = childEntity.getProperties()
                            .iterator();
                    while (iterator.hasNext())
                    {
                        Property property = iterator.next();
                        // A child property whose name is not in the keep map is removed from the
                        // child's own list.
                        if (null == unionPropertyMap.get(property.getName()))
                        {
                            iterator.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * 过滤box上的关系
     * 
     * @param box
     */
    private void fixBoxRelations(Box box, Set<String> usedEntityNames)
    {
        List<Relation> allRelations = box.getRelations();
        // A relation survives only when both its from and to entity names are still used; a
        // relation with one removed end is dropped.
        if (CollectionUtils.isNotEmpty(allRelations))
        {
            Iterator<Relation> relationIterator = allRelations.iterator();
            while (relationIterator.hasNext())
            {
                Relation relation = relationIterator.next();
                String fromEntity = relation.getFromEntity();
                String toEntity = relation.getToEntity();
                if (usedEntityNames.contains(fromEntity)
                        && usedEntityNames.contains(toEntity))
                {
                    continue;
                }
                relationIterator.remove();
            }
        }
    }

    /**
     * 收集box中已使用实体的所有父实体
     * 
     * @param box
     * @param usedEntityNames
     * @return 需要包含的实体名称
     */
    private Set<String> collectAllParentEntityNames(Box box,
            Set<String> usedEntityNames)
    {
        // 借助box，按名称记录所有实体
        List<AbstractEntity> allEntities = box.getEntities();
        // Parent links are stored as names, so every box entity is indexed by name to follow them.
        Map<String, AbstractEntity> allEntityMap = new HashMap<>(
                allEntities.size());
        Iterator<AbstractEntity> allEntitiesIterator = allEntities.iterator();
        AbstractEntity entity;
        while (allEntitiesIterator.hasNext())
        {
            entity = allEntitiesIterator.next();
            allEntityMap.put(entity.getName(), entity);
        }
        // 所有的已使用的实体依赖的父实体
        Set<String> allUsedEntityParentNames = new HashSet<String>(16);
        String entityParentName;
        AbstractEntity usedEntity;
        // Returns only the ancestor names; the caller merges them into the used entity names.
        for (String usedEntityName : usedEntityNames)
        {
            usedEntity = allEntityMap.get(usedEntityName);
            entityParentName = usedEntity.getParentName();
            if (entityParentName != null)
            {
                collectParentEntityName(allEntityMap, entityParentName,
                        allUsedEntityParentNames);
            }
        }
        return allUsedEntityParentNames;
    }

    /**
     * 递归遍历所有的父实体
     * 
     * @param allEntityMap
     * @param parentEntityName
     * @param allUsedEntityParentNames
     */
    private void collectParentEntityName(
            Map<String, AbstractEntity> allEntityMap, String parentEntityName,
            Set<String> allUsedEntityParentNames)
    {
        // Walks up the parent chain by name. For C with parent B, and B with parent A, the set
        // gains B and then A. A parent name that is not found in the box is still added, but the
        // walk stops there.
        if (parentEntityName != null)
        {
            allUsedEntityParentNames.add(parentEntityName);
            AbstractEntity parentEntity = allEntityMap.get(parentEntityName);
            if (parentEntity != null && parentEntity.getParentName() != null)
            {
                allUsedEntityParentNames.add(parentEntity.getParentName());
                collectParentEntityName(allEntityMap,
                        parentEntity.getParentName(), allUsedEntityParentNames);
            }
        }
    }

    /**
     * 收集维度字段
     * 
     * @param entityName
     * @param parilds
     * @return
     */
    private Map<String, List<String>> collectParildInfo(String entityName,
            List<Parild> parilds)
    {
        // Returns null when there are no parilds, and the caller checks for that.
        if (CollectionUtils.isEmpty(parilds))
        {
            return null;
        }
        // key:维度字段
        // value:维度涉及到的所有字段
        Map<String, List<String>> parildFieldNameMap = new HashMap<String, List<String>>(
                16);
        List<String> parildFieldNames = new ArrayList<String>(4);
        for (Parild parild : parilds)
        {
            // Each parild contributes its id, parent id, default display and sort fields as full
            // names, and each of these keys maps to the collected list, so using any one of them
            // keeps the others.
            String idFieldFullName = entityName + "." + parild.getIdField();
            String parentIdFieldFullName = entityName + "."
                    + parild.getParentIdField();
            String defaultDisplayFullName = entityName + "."
                    + parild.getDefaultDisplayField();
            String sortAccordingFieldFullName = entityName + "."
                    + parild.getSortAccordingField();

            parildFieldNames.add(idFieldFullName);
            parildFieldNames.add(parentIdFieldFullName);
            parildFieldNames.add(defaultDisplayFullName);
            parildFieldNames.add(sortAccordingFieldFullName);

            parildFieldNameMap.put(idFieldFullName, parildFieldNames);
            parildFieldNameMap.put(parentIdFieldFullName, parildFieldNames);
            parildFieldNameMap.put(defaultDisplayFullName, parildFieldNames);
            parildFieldNameMap.put(sortAccordingFieldFullName, parildFieldNames);
        }
        return parildFieldNameMap;
    }

    /**
     * 字段属于列转行字段时,加入列转行使用到的字段;否则加入其维度涉及到的字段
     * 
     * @param fullFieldName
     * @param colToRowPropertyNames
     * @param colToRowUsedPropertyNames
     * @param parildMap
     * @param extraFields
     */
    private void dealColToRowAndParildFields(String fullFieldName,
            List<String> colToRowPropertyNames,
            List<String> colToRowUsedPropertyNames,
            Map<String, List<String>> parildMap, Set<String> extraFields)
    {
        // Column-to-row membership takes priority; parild fields are looked up only when the field
        // is not a column-to-row field.
        if (CollectionUtils.isNotEmpty(colToRowPropertyNames) && colToRowPropertyNames.contains(fullFieldName))
        {
            extraFields.addAll(colToRowUsedPropertyNames);
        } else if (parildMap != null)
        {
            List<String> parildList = parildMap.get(fullFieldName);
            if (CollectionUtils.isNotEmpty(parildList))
            {
                extraFields.addAll(parildList);
            }
        }
    }

    /**
     * Returns two lists under fixed keys that callers read by these exact strings:
     * "colToRowPropertyNames" holds each item's field-name and field-value properties, and
     * "colToRowUsedPropertyNames" holds the names it consumes. A null entityName gives bare names;
     * otherwise names get the "entity." prefix. With no column-to-row properties, the map is
     * empty.
     */
    private Map<String, List<String>> collectColumnToRowInfo(String entityName,
            List<ColumnToRowProperty> columnToRowProperties)
    {
        Map<String, List<String>> columnToRowMap = new HashMap<String, List<String>>(
                16);
        String prefix = "";
        if (entityName != null)
        {
            prefix = entityName + ".";
        }
        if (CollectionUtils.isNotEmpty(columnToRowProperties))
        {
            List<String> colToRowPropertyNames = new ArrayList<String>(10);
            List<String> colToRowUsedPropertyNames = new ArrayList<String>(10);

            for (ColumnToRowProperty columnToRowProperty : columnToRowProperties)
            {
                colToRowPropertyNames
                        .add(prefix + columnToRowProperty
                                .getFieldNameProperty().getName());
                for (Property property : columnToRowProperty
                        .getFieldValueProperties())
                {
                    colToRowPropertyNames.add(prefix + property.getName());
                }

                for (String usedPropertyName : columnToRowProperty
                        .getUsedColumnToRowPropertyNames())
                {
                    colToRowUsedPropertyNames.add(prefix + usedPropertyName);
                }
            }

            columnToRowMap.put("colToRowPropertyNames", colToRowPropertyNames);
            columnToRowMap.put("colToRowUsedPropertyNames",
                    colToRowUsedPropertyNames);
        }
        return columnToRowMap;
    }

    /**
     * 获取box实体关系表达式的完整关系集合
     * 
     * @param box
     * @param usedEntityNames
     * @return
     * @throws AbstractDataSourceException
     */
    private Set<DSMetaRelation> getUsedEntityRelations(Box box,
            Set<String> usedEntityNames)
            throws AbstractDataSourceException {
        // The ER model is rebuilt from the whole box, so the graph holds every entity and
        // relation, not only the used ones.
        DSModelBuilder dSModelBuilder = new DSModelBuilder(box,
                new HashMap<>());
        List<DSMetaEntity> erEntities = dSModelBuilder.getErEntities();
        List<DSMetaRelation> erRelations = dSModelBuilder.getErRelations();
        ERGraph graph = new ERGraph(erEntities, erRelations);

        Map<String, DSMetaEntity> selectedEntitiesMap = new HashMap<String, DSMetaEntity>(
                16);
        Iterator<DSMetaEntity> eriteratorEntities = erEntities.iterator();
        DSMetaEntity entity;
        while (eriteratorEntities.hasNext())
        {
            entity = eriteratorEntities.next();
            // Only entities already marked used are selected; ERGraphUtil works out relations for
            // that selection over the full graph, and the caller then adds both ends of each one.
            if (usedEntityNames.contains(entity.getName()))
            {
                selectedEntitiesMap.put(entity.getName(), entity);
            }
        }
        // 查找选中实体间的关系
        Set<DSMetaRelation> dsMetaRelationSet = ERGraphUtil
                .getSelectedEntitiesRelation(graph, selectedEntitiesMap);
        return dsMetaRelationSet;
    }

    /**
     * 注册和获取自定义的字段保留判定实现
     */
    public static class CustomFixPubToLappEntityFactory
    {

        /**
         * One implementation is shared by all callers; it stays null until something registers
         * one.
         */
        private static ICustomFixPubToLappEntity customFixPubToLappEntity;

        public static ICustomFixPubToLappEntity getImpl()
        {

            return customFixPubToLappEntity;
        }

        public static void register(
                ICustomFixPubToLappEntity customFixPubToLappEntityImpl)
        {

            // A later registration replaces any earlier one.
            customFixPubToLappEntity = customFixPubToLappEntityImpl;
        }
    }

    /**
     * Called for each property about to be removed; returning true keeps that property.
     */
    public interface ICustomFixPubToLappEntity
    {
        /**
         * 判断未使用的字段是否仍需保留
         * 
         * @param property
         * @return true: 代表传入字段不能过滤
         */
        boolean checkPkProperty(Property property);
    }
}
