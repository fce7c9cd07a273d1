/*
 * Processes a union entity and its children. It first applies the union's column-to-row
 * conversions, then recursively processes each child through FixEntityProcess and drops the
 * children reported for deletion. Children's error states and not-existed marks are carried up to
 * the union. The set of names offered by children and conversions then drives pruning of the
 * union's properties. Last, a child processor is picked by whether the union or any child uses
 * conversion, and it rebuilds the children's properties; process returns true, meaning delete the
 * union, when it is null or no children remain.
 */
package com.dornemex.abi.data.model.runtime.process;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.data.model.designtime.ColumnToRowProperty;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.EntityErrorInfo;
import com.dornemex.abi.data.model.designtime.EntityErrorState;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.designtime.UnionEntity;
import com.dornemex.abi.data.model.vo.DesigntimeDataObject;
import com.dornemex.abi.data.util.PropertyRelatedBaseKeySelector;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.MapUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * All helper processors are built once in the constructor with the same scene, so one instance
 * serves one scene.
 */
public class FixUnionEntityProcess implements EntityFixProcessable<UnionEntity> {

    private FixEntityProcess entityProcess;
    private FixUnionEntityIllegalPropertyRuntimeProcess fixUnionEntityIllegalPropertyProcess;
    private FixEntityColumnToRowProcess columnToRowProcess;

    private BoxFixScene fixScene;

    public FixUnionEntityProcess(UserContext userContext, Box box, BoxFixScene boxFixScene) {
        this.fixScene = boxFixScene;
        // FixEntityProcess handles each ordinary child with the same user context, box and scene
        // as this union.
        this.entityProcess = new FixEntityProcess(userContext, box, boxFixScene);

        this.fixUnionEntityIllegalPropertyProcess = new FixUnionEntityIllegalPropertyRuntimeProcess(boxFixScene);
        this.columnToRowProcess = new FixEntityColumnToRowProcess(boxFixScene);
    }

    @Override
    public boolean process(FixAbstractEntityProcess abstractEntityProcess, UnionEntity unionEntity, Map<String, AbstractSource> sourcesMap, Map<String, DesigntimeDataObject> designtimeDataObjectMap, Map<String, AbstractEntity> entitysMap,
                           Map<String, Boolean> hasFixEntity) {
        // A null union is reported as deletable, like the no-children case below.
        if (unionEntity == null) {
            return true;
        }

        boolean isDeleteEntity = false;

        // 该集合保存了子表有用到列或是子表有用到行列转换的显示字段，用于和主表取交集，确定哪些列及行列转换的显示字段是需要在主表中展示的
        Set<String> allUnionEntityChildPropertyNameSet = new HashSet<>();

        // 先处理行列转换
        List<ColumnToRowProperty> columnToRowProperties = unionEntity.getColumnToRowProperties();
        if (columnToRowProperties != null && columnToRowProperties.size() > 0) {
            // Conversions are processed before children are visited. Their field-value names and
            // field-name property names join the set so that union properties produced by
            // conversion survive pruning.
            columnToRowProcess.process(unionEntity);

            int len = columnToRowProperties.size();
            for (int i = 0; i < len; i++) {
                ColumnToRowProperty columnToRowProperty = columnToRowProperties.get(i);
                // 指标值相关字段集
                allUnionEntityChildPropertyNameSet.addAll(columnToRowProperty.getFieldValueNames());
                // 指标名字段
                allUnionEntityChildPropertyNameSet.add(columnToRowProperty.getFieldNameProperty().getName());

            }
        }

        List<Entity> unionEntityChildren = unionEntity.getChildren();
        Iterator<Entity> unionEntityChildrenIterator = unionEntityChildren.iterator();
        while (unionEntityChildrenIterator.hasNext()) {
            Entity unionEntityChild = unionEntityChildrenIterator.next();
            // 对子节点递归处理
            boolean isDeleteEntityChild = entityProcess.process(abstractEntityProcess, unionEntityChild, sourcesMap, designtimeDataObjectMap, entitysMap, hasFixEntity);
            // 如果非法，删除该子节点
            if (!isDeleteEntityChild) {
                Map<String, Property> unionEntityChildRelatedBasePropertyMap = MapUtils.collectionToMap(unionEntityChild.getProperties(), new PropertyRelatedBaseKeySelector());
                allUnionEntityChildPropertyNameSet.addAll(unionEntityChildRelatedBasePropertyMap.keySet());
            } else {
                // Removing through the iterator shrinks unionEntityChildren, so the emptiness
                // check below sees only survivors.
                unionEntityChildrenIterator.remove();
            }
        }
        
        // With no surviving children the union is marked for deletion and none of the later steps
        // run.
        if (unionEntityChildren.isEmpty()) {
        	isDeleteEntity = true; 
        } else {
        	for (Entity entity : unionEntityChildren) {
                EntityErrorInfo entityErrorInfo = entity.getErrorInfo();
                if (entityErrorInfo != null) {
                    // A child with an error state marks the whole union with a child-table error
                    // and its properties skip the not-existed check; later children are still
                    // checked and pruning still runs.
                    unionEntity.setErrorInfo(new EntityErrorInfo(EntityErrorState.UNIONENTITY_CHILDTABLE_HAVE_PROBLEM));
                    continue;
                }
                List<Property> properties = entity.getProperties();
                for (Property property : properties) {
                    // A child property marked not-existed marks the union property of the same
                    // name, if any; for example, a not-existed child "region" sets the union's
                    // "region" likewise.
                    if (property.isNotExisted()) {
                        Property unionEntityProperty = findUnionEntityPropertyByName(unionEntity, property.getName());
                        if (unionEntityProperty != null) {
                            unionEntityProperty.setNotExisted(true);
                        }
                    }
                }
            }

            // Pruning runs before the child processor, so the child lists are rebuilt only from
            // the union properties that remain.
            fixUnionEntityIllegalPropertyProcess.process(unionEntity, allUnionEntityChildPropertyNameSet);

            //具体处理子节点
            fixUnionEntityChildProcess(unionEntity);
        }

        return isDeleteEntity;
    }

    /**
     * 根据name获得property
     *
     * @param unionEntity
     * @param propertyName
     * @return 未找到返回null， 找到返回property
     */
    private Property findUnionEntityPropertyByName(UnionEntity unionEntity, String propertyName) {
        List<Property> unionEntityProperties = unionEntity.getProperties();
        for (Property property : unionEntityProperties) {
            if (Objects.equals(property.getName(), propertyName)) {
                return property;
            }
        }
        return null;
    }

    /**
     * 1、主子表间不存在行列转换属性 2、主子表间存在行列转换属性
     *
     * @param unionEntity
     * @desc 处理UnionEntity子表
     */
    private void fixUnionEntityChildProcess(UnionEntity unionEntity) {
        AbstractFixUnionEntityChildProcessor entityChildProcessor = null;

        List colToRows = unionEntity.getColumnToRowProperties();
        List<Entity> childEntities = unionEntity.getChildren();

        boolean childEntityHasCol2Row = false;

        for (Entity childEntity : childEntities) {
            List<ColumnToRowProperty> col2RowProperties = childEntity.getColumnToRowProperties();

            // 但凡有一个子表存在行列转换，那么全部走行列转换的流程
            if (CollectionUtils.isNotEmpty(col2RowProperties)) {
                childEntityHasCol2Row = true;
                break;
            }
        }

        // A null or empty union conversion list counts as no conversion.
        if ((null != colToRows && colToRows.size() > 0) || childEntityHasCol2Row) {
            entityChildProcessor = new FixUnionChildEntityProcess4ColToRow(fixScene);
        } else {
            // 子表不存行列转换属性
            entityChildProcessor = new FixUnionEntityChildRuntimeBaseProcess(fixScene);
        }

        entityChildProcessor.fixUnionEntityChild(unionEntity);
    }
}
