/*
 * Repairs the entities of one business union tree. The constructor binds one instance of each step
 * process to the context's fix scene. fixUnionEntity first walks every FixedEntityGroup, matches
 * each entity by associate name to a runtime entity in the group's live meta, and repairs it with
 * fixEntity, collecting the entities to drop. It then runs fixUnion on every union entity in the
 * context. The order matters, because fixUnion relies on the collected removals and on the error
 * info the first pass sets on children.
 */
package com.dornemex.abi.data.model.runtime.process;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.abi.data.model.designtime.ColumnToRowProperty;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.EntityErrorInfo;
import com.dornemex.abi.data.model.designtime.EntityErrorState;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.designtime.UnionEntity;
import com.dornemex.abi.data.model.vo.DesigntimeDataObject;
import com.dornemex.abi.util.CollectionUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * 修复一棵业务并集树：先按并集位置分组，以每组根实体的设计时对象修复组内每个子实体，
 * 再按存留的子实体修复各并集的属性和子实体属性
 */
public class FixBizUnionEntityProcess {

    private UserContext userContext;

    private UnionEntityFixContext context;

    private FixIllegalEntityRuntimeProcess fixIllegalEntityRuntimeProcess;

    private FixEntityWithLiveRuntimeProcess fixEntityWithLiveRuntimeProcess;

    private FixEntityColumnToRowProcess columnToRowProcess;

    private FixEntityPkFilterProcess pkFilterProcess;

    private FixDuplicateAliasProcess duplicateAliasProcess;

    private FixUnionEntityIllegalPropertyRuntimeProcess fixUnionEntityIllegalPropertyProcess;

    public FixBizUnionEntityProcess(UserContext userContext, UnionEntityFixContext context) {
        this.userContext = userContext;
        this.context = context;
        BoxFixScene scene = context.getFixScene();
        this.fixIllegalEntityRuntimeProcess = new FixIllegalEntityRuntimeProcess(scene);
        this.fixEntityWithLiveRuntimeProcess = new FixEntityWithLiveRuntimeProcess(scene);
        this.columnToRowProcess = new FixEntityColumnToRowProcess(scene);
        this.pkFilterProcess = new FixEntityPkFilterProcess(scene);
        this.duplicateAliasProcess = new FixDuplicateAliasProcess();
        this.fixUnionEntityIllegalPropertyProcess = new FixUnionEntityIllegalPropertyRuntimeProcess(scene);
    }

    public void fixUnionEntity() {
        AbstractDataSourceDomain sourceDomain = context.getDataSourceDomain();
        if (sourceDomain == null) {
            // 不支持的源头，准备阶段已记录日志
            return;
        }
        Set<Entity> removedEntities = new HashSet<Entity>();
        for (FixedEntityGroup entityGroup : context.getFixedEntityGroups()) {
            Entity rootEntity = entityGroup.getRootEntity();
            DesigntimeDataObject liveEntityMeta = entityGroup.getLiveEntityMeta();
            for (Entity entity : entityGroup.getEntities()) {
                // When the live meta is null and the root has no error, entities still go through
                // fixEntity, with a null live entity.
                if (liveEntityMeta == null && rootEntity.getErrorInfo() != null) {
                    // 根实体取设计时对象出错，同组实体取自同一对象，错误相同
                    entity.setErrorInfo(rootEntity.getErrorInfo());
                    continue;
                }
                // An entity with no match in the live meta is also repaired against a null live
                // entity.
                Entity liveEntity = liveEntityMeta == null ? null
                        : liveEntityMeta.getEntityByAssosiateName(entity.getAssociateName());
                if (fixEntity(sourceDomain, entity, liveEntity)) {
                    removedEntities.add(entity);
                }
            }
        }
        for (UnionEntity unionEntity : context.getUnionEntities()) {
            fixUnion(unionEntity, removedEntities);
        }
    }

    /**
     * 以运行态实体修复子实体，返回true表示该子实体应删除
     */
    private boolean fixEntity(AbstractDataSourceDomain sourceDomain, Entity dmEntity, Entity liveEntity) {
        if (liveEntity != null) {
            // The design-time column-to-row settings are copied onto the live entity and applied,
            // so both entities are compared in the same shape. Otherwise the live entity is
            // re-fixed first and only then given the design-time (empty) setting.
            if (CollectionUtils.isNotEmpty(dmEntity.getColumnToRowProperties())) {
                liveEntity.setColumnToRowProperties(dmEntity.getColumnToRowProperties());
                columnToRowProcess.process(liveEntity);
            } else {
                columnToRowProcess.reFixColumnToRowProperty(liveEntity);
                liveEntity.setColumnToRowProperties(dmEntity.getColumnToRowProperties());
            }
        }
        // This runs after the live entity is prepared, whether or not a live entity exists.
        columnToRowProcess.process(dmEntity);
        // The first step that returns true skips all later steps and marks the entity for removal.
        if (fixIllegalEntityRuntimeProcess.process(userContext, sourceDomain, dmEntity, liveEntity)) {
            return true;
        }
        if (fixEntityWithLiveRuntimeProcess.process(sourceDomain, dmEntity, liveEntity)) {
            return true;
        }
        // Primary key filter and alias fixes apply only to entities that survive the two checks
        // above.
        pkFilterProcess.process(dmEntity, sourceDomain);
        duplicateAliasProcess.process(dmEntity);
        if (liveEntity != null) {
            // Entity type is aligned only when a live entity exists.
            sourceDomain.fixEntityType(dmEntity, liveEntity);
        }
        return false;
    }

    /**
     * 删除已删除的子实体，子实体有错时标记并集，再按子实体用到的属性修复并集属性及子实体属性
     */
    private void fixUnion(UnionEntity unionEntity, Set<Entity> removedEntities) {
        // usedPropertyNames collects every property name referenced by the union's column-to-row
        // settings and by the children's related base properties.
        // fixUnionEntityIllegalPropertyProcess uses it below.
        Set<String> usedPropertyNames = new HashSet<String>();
        List<ColumnToRowProperty> columnToRowProperties = unionEntity.getColumnToRowProperties();
        if (CollectionUtils.isNotEmpty(columnToRowProperties)) {
            columnToRowProcess.process(unionEntity);
            for (ColumnToRowProperty columnToRowProperty : columnToRowProperties) {
                // Both the value field names and the field-name property are recorded as used.
                usedPropertyNames.addAll(columnToRowProperty.getFieldValueNames());
                usedPropertyNames.add(columnToRowProperty.getFieldNameProperty().getName());
            }
        }
        List<Entity> children = unionEntity.getChildren();
        Iterator<Entity> childIterator = children.iterator();
        while (childIterator.hasNext()) {
            Entity child = childIterator.next();
            if (removedEntities.contains(child)) {
                // Removal goes through the iterator, so the union's own children list is changed
                // in place.
                childIterator.remove();
                continue;
            }
            for (Property property : child.getProperties()) {
                if (property.getRelatedBaseProperty() != null) {
                    usedPropertyNames.add(property.getRelatedBaseProperty());
                }
            }
        }
        // If every child was removed, the union gets no error mark and no property fix.
        if (children.isEmpty()) {
            return;
        }
        for (Entity child : children) {
            // A child with an error marks the union and skips its own properties, while the other
            // children are still checked.
            if (child.getErrorInfo() != null) {
                unionEntity.setErrorInfo(new EntityErrorInfo(EntityErrorState.UNIONENTITY_CHILDTABLE_HAVE_PROBLEM));
                continue;
            }
            for (Property property : child.getProperties()) {
                if (property.isNotExisted()) {
                    for (Property unionProperty : unionEntity.getProperties()) {
                        // Only the first union property with the same name is marked; a name with
                        // no union property is passed over.
                        if (Objects.equals(unionProperty.getName(), property.getName())) {
                            unionProperty.setNotExisted(true);
                            break;
                        }
                    }
                }
            }
        }
        fixUnionEntityIllegalPropertyProcess.process(unionEntity, usedPropertyNames);
        AbstractFixUnionEntityChildProcessor childProcessor;
        // The column-to-row child processor is chosen when the union or any remaining child has
        // column-to-row settings.
        if (CollectionUtils.isNotEmpty(columnToRowProperties) || hasChildColumnToRow(children)) {
            childProcessor = new FixUnionChildEntityProcess4ColToRow(context.getFixScene());
        } else {
            childProcessor = new FixUnionEntityChildRuntimeBaseProcess(context.getFixScene());
        }
        childProcessor.fixUnionEntityChild(unionEntity);
    }

    private boolean hasChildColumnToRow(List<Entity> children) {
        for (Entity child : children) {
            if (CollectionUtils.isNotEmpty(child.getColumnToRowProperties())) {
                return true;
            }
        }
        return false;
    }
}
