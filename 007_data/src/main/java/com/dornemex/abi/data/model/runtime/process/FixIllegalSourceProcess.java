/*
 * Groups entities by the name of their source, asks each source's domain to check legality against
 * the entities built from it, and drops any source whose domain throws
 * UnSupportDataSourceException. Entities built from a dropped source are then removed. A union
 * entity loses only the affected children and is removed once none remain. fixUserContext is
 * separate: it lets each source's domain rebind the source to an owner id.
 */
package com.dornemex.abi.data.model.runtime.process;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.abi.data.domain.source.SourceDomainFactory;
import com.dornemex.abi.data.exception.UnSupportDataSourceException;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.UnionEntity;
import com.dornemex.abi.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 * 由于某些原因导致已经生成了实体的数据源会在下次提取时变为不可提取，
 * 会导致对应的实体已经变为非法，此类用于修复失效的数据源和其对应的实体
 *
 */
public class FixIllegalSourceProcess {

    /**
     * Both lists are edited in place. sources must be non-null, because its size is read to size
     * the map.
     */
    public static void process(UserContext userContext, List<AbstractSource> sources,
                               List<AbstractEntity> abstractEntities) {
        // Maps a source name to the entities built from it. A union entity is not keyed itself;
        // each of its children is grouped under its own source.
        Map<String, List<Entity>> entityMap = new HashMap<>(sources.size());

        if(!abstractEntities.isEmpty()) {

            for (AbstractEntity abstractEntity : abstractEntities) {
                // Only Entity and UnionEntity are grouped here, and removeSourceEntity handles
                // only these two types as well.
                if(abstractEntity instanceof Entity) {
                    String sourceName = ((Entity) abstractEntity).getSource();
                    setMapValue(entityMap, (Entity) abstractEntity, sourceName);
                }else if(abstractEntity instanceof UnionEntity) {
                    List<Entity> childrenEntityList = ((UnionEntity) abstractEntity).getChildren();
                    for (Entity entity : childrenEntityList) {
                        String sourceName = entity.getSource();
                        setMapValue(entityMap, entity, sourceName);
                    }
                }

            }

        }

        Set<String> removeSourceNameSet = new HashSet<String>();
        if (sources != null) {
            Iterator<AbstractSource> sourcesIterator = sources.iterator();
            while (sourcesIterator.hasNext()) {
                AbstractSource source = sourcesIterator.next();

                try{
                    AbstractDataSourceDomain domain = SourceDomainFactory.getSourceDomain(source);
                    // A source that no entity uses gets null as its entity list. The domain is
                    // also passed as the last argument.
                    domain.checkSourceLegality(userContext, source , entityMap.get(source.getName()),
                            domain);
                }catch (UnSupportDataSourceException e){
                    removeSourceNameSet.add(source.getName());
                    sourcesIterator.remove();
                }

            }

        }
        // This runs after the loop, so every illegal source name has been collected before any
        // entity is removed.
        removeSourceEntity(removeSourceNameSet, abstractEntities);
    }

    /**
     * Adds the entity to the list for sourceName, creating the list on first use. A null
     * sourceName works as a HashMap key.
     */
    private static void setMapValue(Map<String,List<Entity>> entityListMap,Entity abstractEntity, String sourceName) {

        if(entityListMap.containsKey(sourceName)) {
            entityListMap.get(sourceName).add(abstractEntity);
        }else {
            List<Entity> entityArrayList = new ArrayList<Entity>();
            entityArrayList.add(abstractEntity);
            entityListMap.put(sourceName,entityArrayList);
        }
    }

    private static void removeSourceEntity(Set<String> remvoeSourceNameSet,
                                           List<AbstractEntity> abstractEntities) {
        // When no source was removed, the entity list is left untouched.
        if (remvoeSourceNameSet == null || remvoeSourceNameSet.isEmpty()) {
            return;
        }
        Iterator<AbstractEntity> abstractEntitiesIterator = abstractEntities.iterator();
        while (abstractEntitiesIterator.hasNext()) {
            AbstractEntity abstractEntity = abstractEntitiesIterator.next();
            if(abstractEntity instanceof Entity) {
                Entity entity = (Entity)abstractEntity;
                String sourceName = entity.getSource();
                if(remvoeSourceNameSet.contains(sourceName)) {
                    abstractEntitiesIterator.remove();
                }
            }else if(abstractEntity instanceof UnionEntity) {
                UnionEntity unionEntity = (UnionEntity)abstractEntity;
                List<Entity> children = unionEntity.getChildren();
                Iterator<Entity> childrenIterator = children.iterator();
                while (childrenIterator.hasNext()) {
                    Entity entity = childrenIterator.next();
                    String sourceName = entity.getSource();
                    if(remvoeSourceNameSet.contains(sourceName)) {
                        childrenIterator.remove();
                    }
                }

                //如果是联合实体，对应的子实体个数为空时，则进行删除
                if(children.isEmpty()) {
                	abstractEntitiesIterator.remove();
                }
            }

        }
    }

    /**
     * Unsupported sources are neither removed nor reported here; only a log line is written.
     */
    public static void fixUserContext(List<AbstractSource> sources, String ownerId){
        if(sources != null){
            for(AbstractSource source : sources){
                try{
                    AbstractDataSourceDomain domain = SourceDomainFactory.getSourceDomain(source);
                    domain.fixUserContext(source, ownerId);
                }catch (UnSupportDataSourceException e){
                    LogUtil.info("Will not occur.");
                }
            }
        }
    }

}
