/*
 * Repairs the single data source and the entities held by a SourceTableBox before data modeling or
 * extraction, and repairs one entity before preview. The box paths copy the box's source into a
 * mutable list and pass it, with the entities, to FixIllegalSourceProcess. If that list ends up
 * empty, the box's source is cleared. Entities are then walked in list order by an
 * STFixAbstractEntityProcess built for the scene; it links each entity to its parent by name and
 * may report it for deletion. Relations and enums are fixed only after that walk.
 */
package com.dornemex.abi.table.domain.process;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.exception.UnSupportDataSourceException;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.SourceTableBox;
import com.dornemex.abi.data.model.runtime.process.BoxFixScene;
import com.dornemex.abi.data.model.runtime.process.FixEntityEnumProcess;
import com.dornemex.abi.data.model.runtime.process.FixIllegalRelationProcess;
import com.dornemex.abi.data.model.runtime.process.FixIllegalSourceProcess;
import com.dornemex.abi.data.model.vo.DesigntimeDataObject;
import com.dornemex.abi.data.util.EntityNameKeySelector;
import com.dornemex.abi.table.domain.source.AbstractDataSourceDomain;
import com.dornemex.abi.table.domain.source.SourceDomainFactory;
import com.dornemex.abi.util.MapUtils;
import com.dornemex.abi.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SourceTableFixProcessor {
    /**
     * 数据建模调此方法
     * @param userContext
     * @param box
     */
    public static void fixForDataModeling(UserContext userContext, SourceTableBox box) {
        // A null box is ignored here, whereas fixForExtract reads box.getEntities() at once and so
        // needs a non-null box.
        if (box == null) {
            return;
        }
        List<AbstractEntity> entities = box.getEntities();
        // wrapSource returns a new list, so a removal made on it does not reach the box until
        // syncSourceRemoval turns an empty result into a null source.
        List<AbstractSource> sources = wrapSource(box);
        FixIllegalSourceProcess.process(userContext, sources, entities);
        // 将没有权限的数据源删掉
        syncSourceRemoval(sources, box);
        // An empty entity list skips entity fixing entirely; the extract path calls
        // processEntities unconditionally.
        if (!entities.isEmpty()) {
            processEntities(userContext, box, BoxFixScene.datamodeling);
        }

    }

    /**
     * 数据抽取调此方法
     * @param userContext
     * @param box
     */
    public static void fixForExtract(UserContext userContext, SourceTableBox box, String ownerId) {
        List<AbstractEntity> entities = box.getEntities();
        List<AbstractSource> sources = wrapSource(box);
        FixIllegalSourceProcess.process(userContext, sources, entities);
        // Only the extract path passes ownerId on. This step runs after the legality pass and
        // before the box's source may be cleared.
        FixIllegalSourceProcess.fixUserContext(sources, ownerId);
        syncSourceRemoval(sources, box);
        processEntities(userContext, box, BoxFixScene.extract);
    }

    /**
     * 数据预览调用此方法
     * @param userContext
     * @param entity 预览的实体
     * @param source 预览的实体对应的数据源
     * @param entities 该实体中的所有实体
     * @throws AbstractSourceException
     */
    public static void fixEntityForPreview(UserContext userContext, AbstractEntity entity, AbstractSource source, List<AbstractEntity> entities) throws AbstractSourceException {
        // The singleton is copied into an ArrayList because checkSourcePermission removes entries
        // through an iterator, which an immutable singleton list would reject.
        List<AbstractSource> sources = new ArrayList<>(Collections.singletonList(source));
        // A source whose type has no domain raises UnSupportDataSourceException and is dropped
        // from the list. Any other AbstractSourceException from the permission check propagates to
        // the caller.
        checkSourcePermission(userContext, sources);
        FixIllegalSourceProcess.process(userContext, sources, entities);
        if (!entities.isEmpty()) {
            Map<String,AbstractEntity> entitysMap = MapUtils.collectionToMap(entities, new EntityNameKeySelector());
            Map<String,AbstractSource> sourcesMap = new HashMap<>(sources.size());
            sourcesMap.put(source.getName(), source);
            // 设置父实体
            setEntityParent(entities, entitysMap);
            // Preview has no box, so the processor gets null. Only the requested entity is
            // processed, using the parent links set just above.
            STFixAbstractEntityProcess abstractEntityProcess = new STFixAbstractEntityProcess(userContext, null, BoxFixScene.preview);
            abstractEntityProcess.process(entity, sourcesMap, entitysMap);
        }
    }

    private static void processEntities(UserContext userContext, SourceTableBox box, BoxFixScene fixScene) {
        STFixAbstractEntityProcess abstractEntityProcess = new STFixAbstractEntityProcess(userContext, box, fixScene);
        List<AbstractEntity> entities = box.getEntities();
        List<AbstractSource> sources = wrapSource(box);
        // These two maps start empty on each call and are shared by every process call in the loop
        // below, so anything stored for one entity is visible while fixing later ones.
        Map<String,DesigntimeDataObject> designtimeDataObjectMap = new HashMap<>();
        Map<String,AbstractEntity> entitysMap = MapUtils.collectionToMap(entities, new EntityNameKeySelector());
        Map<String,Boolean> hasFixEntity = new HashMap<>();
        Map<String,AbstractSource> sourcesMap = new HashMap<>(sources.size());
        for (AbstractSource source : sources) {
            sourcesMap.put(source.getName(), source);
        }
        // An explicit iterator lets deleted entities be removed from the list returned by
        // box.getEntities() during the walk without a ConcurrentModificationException.
        Iterator<AbstractEntity> iterator = entities.iterator();
        while (iterator.hasNext()) {
            AbstractEntity abstractEntity = iterator.next();
            // 设置父实体
            String parentName = abstractEntity.getParentName();
            if (com.dornemex.abi.util.StringUtils.isNotEmpty(parentName)) {
                // The lookup goes through entitysMap, which loses deleted entities. An entity
                // whose parent was deleted earlier in the walk, or whose parent name matches
                // nothing, therefore gets a null parent.
                abstractEntity.setParentEntity(entitysMap.get(parentName));
            }
            boolean isDelete = abstractEntityProcess.process(abstractEntity, sourcesMap, designtimeDataObjectMap, entitysMap, hasFixEntity);
            if (isDelete) {
                iterator.remove();
                // Removing the name keeps later parent lookups and the relation fix below limited
                // to surviving entities.
                entitysMap.remove(abstractEntity.getName());
            }
        }
        // Runs after the whole walk so relations are checked against the final set of entities.
        FixIllegalRelationProcess.process(box.getRelations(), entitysMap);
        FixEntityEnumProcess.process(entities);
    }

    private static List<AbstractSource> wrapSource(SourceTableBox box) {
        AbstractSource source = box.getSource();
        if(source != null) {
            return new ArrayList<>(Collections.singletonList(source));
        }
        return new ArrayList<>();
    }

    /**
     * 将没有权限的数据源删掉
     * @param sources 已经处理过的数据源
     * @param box 待处理的数据源
     */
    private static void syncSourceRemoval(List<AbstractSource> sources, SourceTableBox box) {
        // Clears the source only when the list is empty; a non-empty list leaves the box
        // unchanged.
        if (sources.isEmpty()) {
            box.setSource(null);
        }
    }

    private static void setEntityParent(List<AbstractEntity> entitys, Map<String, AbstractEntity> entitysMap) {
        for (AbstractEntity entity : entitys) {
            String parentName = entity.getParentName();
            if (com.dornemex.abi.util.StringUtils.isNotEmpty(parentName)) {
                entity.setParentEntity(entitysMap.get(parentName));
            }
        }
    }

    private static void checkSourcePermission(UserContext userContext, List<AbstractSource> sources) throws AbstractSourceException {
        if (sources != null) {
            Iterator<AbstractSource> sourcesIterator = sources.iterator();
            while (sourcesIterator.hasNext()) {
                AbstractSource source = sourcesIterator.next();
                try {
                    // The domain is chosen by the source's type. An unsupported type is removed
                    // quietly instead of failing the preview.
                    AbstractDataSourceDomain domain = SourceDomainFactory.getSourceDomain(source);
                    domain.checkSourcePermission(userContext, source);
                } catch (UnSupportDataSourceException e) {
                    // ignore e
                    sourcesIterator.remove();
                }
            }
        }
    }
}
