/*
 * Repairs a box's entities in one pass. Each entity is linked to its parent by name. Entities that
 * are not biz unions go to FixAbstractEntityProcess, and those it flags are dropped. Biz union
 * entities are then fixed in one batch with the same designtime object map and source map.
 * Relations are pruned against the entities that survive, and enum fixing runs last over the
 * remaining list.
 */
package com.dornemex.abi.data.model.runtime.process;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.data.model.designtime.EntityType;
import com.dornemex.abi.data.model.vo.DesigntimeDataObject;
import com.dornemex.abi.data.util.EntityNameKeySelector;
import com.dornemex.abi.util.MapUtils;
import com.dornemex.abi.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 用于对已经生成的实体结合可提取的属性的过滤修复
 *
 */
public class FixListEntityPropertyProcess {

    /**
     * Recreated on each process call with that call's context, box and scene.
     */
    private FixAbstractEntityProcess abstractEntityProcess;

    public FixListEntityPropertyProcess() {
    }

    public void process(UserContext userContext, Box box, BoxFixScene fixScene) {
        abstractEntityProcess = new FixAbstractEntityProcess(userContext, box, fixScene);

        List<AbstractEntity> abstractEntities = box.getEntities();
        List<AbstractSource> sources = box.getSources();

        // The single-entity pass and the biz union batch use the same map.
        Map<String, DesigntimeDataObject> designtimeDataObjectMap =  new HashMap<String, DesigntimeDataObject>();
        //key = 实体名称
        Map<String, AbstractEntity> entitysMap = MapUtils.collectionToMap(abstractEntities, new EntityNameKeySelector());
        // 只对单实体要处理，业务联合实体不处理
        Map<String, Boolean> hasFixEntity = new HashMap<String, Boolean>();

        // Source names are the keys, so a later source with a duplicate name replaces the earlier
        // one.
        Map<String, AbstractSource> sourcesMap = new HashMap<String, AbstractSource>(sources.size());

        for (AbstractSource source : sources) {
            sourcesMap.put(source.getName(), source);
        }

        Iterator<AbstractEntity> abstractEntityIterator =  abstractEntities.iterator();

        List<AbstractEntity> bizUnionEntityList = new ArrayList<AbstractEntity>();
        while (abstractEntityIterator.hasNext()) {
            AbstractEntity abstractEntity =  abstractEntityIterator.next();

            // 给ParentEntity赋值
            String parentName = abstractEntity.getParentName();
            if (StringUtils.isNotEmpty(parentName)) {
                // If the parent is absent, or was already deleted earlier in this loop, the map
                // gives null and the parent is set to null.
                abstractEntity.setParentEntity(entitysMap.get(parentName));
            }

            // Biz union entities stay in the box and are fixed together after the loop.
            if(abstractEntity.getEntityType() == EntityType.BIZ_UNION) {
                bizUnionEntityList.add(abstractEntity);
            } else {
                boolean isDelete = abstractEntityProcess.process(abstractEntity, sourcesMap, designtimeDataObjectMap, entitysMap,
                        hasFixEntity);
                if (isDelete) { // 如果已经删除
                    abstractEntityIterator.remove();
                    // Also removed from the name map, so later parent lookups, the relation
                    // pruning and the map shared with the entity process all see the entity as
                    // gone.
                    entitysMap.remove(abstractEntity.getName());
                }
            }
        }

        if(bizUnionEntityList.size() > 0) {
            new FixBizUnionEntityBatchProcess(userContext, fixScene).fixBizUnionEntity(
                    bizUnionEntityList, designtimeDataObjectMap, sourcesMap);
        }

        // Runs after all deletions, so relations pointing at deleted entities are removed.
        FixIllegalRelationProcess.process(box.getRelations(), entitysMap);

        FixEntityEnumProcess.process(abstractEntities);
    }


}
