/*
 * Entry points that fix a box for the extract, analysis and data modeling scenes, and that fix a
 * single entity for preview. The box fixes first remove illegal sources and their entities through
 * FixIllegalSourceProcess, then run FixListEntityPropertyProcess with the scene. Only extract also
 * rebinds the sources to an owner. Preview first checks source permission and drops unsupported
 * sources. It then fixes either every biz union entity in the list or just the given entity.
 */
package com.dornemex.abi.data.model.runtime.process;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.abi.data.domain.source.SourceDomainFactory;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.exception.UnSupportDataSourceException;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.data.model.designtime.EntityType;
import com.dornemex.abi.data.model.designtime.ExtractConfig;
import com.dornemex.abi.data.util.EntityNameKeySelector;
import com.dornemex.abi.util.MapUtils;
import com.dornemex.abi.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FixProcesser {

    /**
     * 对数据盒子提取的修复
     *
     */
    public static void fixBoxForExtract(UserContext userContext, Box box, String ownerId) {
        List<AbstractEntity> abstractEntities = box.getEntities();
        List<AbstractSource> sources = box.getSources();
        // Runs first, so fixUserContext rebinds only the sources that survive and property fixing
        // sees only the entities that are left.
        FixIllegalSourceProcess.process(userContext, sources, abstractEntities);
        FixIllegalSourceProcess.fixUserContext(sources, ownerId);

        FixListEntityPropertyProcess listEntityPropertyProcess = new FixListEntityPropertyProcess();
        listEntityPropertyProcess.process(userContext, box, BoxFixScene.extract);
    }

    /**
     * 对数据盒子分析的修复
     *
     */
    public static void fixBoxForAnalysis(UserContext userContext, Box box) {
        List<AbstractEntity> abstractEntities = box.getEntities();
        List<AbstractSource> sources = box.getSources();

        FixIllegalSourceProcess.process(userContext, sources, abstractEntities);
        FixListEntityPropertyProcess listEntityPropertyProcess = new FixListEntityPropertyProcess();
        listEntityPropertyProcess.process(userContext, box, BoxFixScene.analysis);
    }

    public static boolean fixEntityForPreview(UserContext userContext, AbstractEntity entity,
                                              AbstractSource source, List<AbstractEntity> entitys)
            throws AbstractSourceException {
        // Wraps the source in a mutable list because the list overload may remove it.
        List<AbstractSource> sources = new ArrayList<AbstractSource>();
        sources.add(source);
        return fixEntityForPreview(userContext, entity, sources, entitys);
    }

    public static boolean fixEntityForPreview(UserContext userContext, AbstractEntity entity,
                                              List<AbstractSource> sources,
                                              List<AbstractEntity> entitys)
            throws AbstractSourceException {
        // An AbstractSourceException from a permission check propagates to the caller. Unsupported
        // sources are removed from the list before the legality pass.
        checkSourcePermission(userContext, sources);
        FixIllegalSourceProcess.process(userContext, sources, entitys);

        // If the earlier steps left no entities, nothing is fixed and false is returned.
        if (!entitys.isEmpty()) {
            Map<String, AbstractEntity> entitysMap = MapUtils.collectionToMap(entitys,
                    new EntityNameKeySelector());
            Map<String, AbstractSource> sourcesMap = new HashMap<String, AbstractSource>(sources.size());
            for (AbstractSource source : sources) {
                sourcesMap.put(source.getName(), source);
            }
            // Preview does not pass through FixListEntityPropertyProcess, which normally links
            // parents, so parents are linked here.
            setEntityParent(entitys, entitysMap);
            // When the target is a biz union, every biz union in the list is fixed with a fresh,
            // empty designtime object map, and the method then returns false.
            if (entity.getEntityType() == EntityType.BIZ_UNION) {
                List<AbstractEntity> bizUnionEntities = new ArrayList<AbstractEntity>();
                for(AbstractEntity absEntity:entitys){
                    if(absEntity.getEntityType() == EntityType.BIZ_UNION){
                        bizUnionEntities.add(absEntity);
                    }
                }
                new FixBizUnionEntityBatchProcess(userContext, BoxFixScene.preview)
                        .fixBizUnionEntity(bizUnionEntities,
                                new HashMap<>(), sourcesMap);
            } else {
                // No box exists in preview, so null is passed in its place.
                FixAbstractEntityProcess abstractEntityProcess = new FixAbstractEntityProcess(userContext, null ,
                        BoxFixScene.preview);
                // Returns FixAbstractEntityProcess's result for this one entity.
                return abstractEntityProcess.process(entity, sourcesMap, entitysMap);
            }
        }
        return false;
    }

    private static void checkSourcePermission(UserContext userContext, List<AbstractSource> sources)
            throws AbstractSourceException {
        if (sources != null) {
            Iterator<AbstractSource> sourcesIterator = sources.iterator();
            while (sourcesIterator.hasNext()) {
                AbstractSource source = sourcesIterator.next();
                try {
                    AbstractDataSourceDomain domain = SourceDomainFactory.getSourceDomain(source);
                    domain.checkSourcePermission(userContext, source);
                } catch (UnSupportDataSourceException e) {
                    sourcesIterator.remove();
                }
            }
        }
    }

    /**
     * Sets each entity's parent by name. A name missing from the map sets the parent to null.
     */
    private static void setEntityParent(List<AbstractEntity> entitys, Map<String, AbstractEntity> entitysMap) {
        for (AbstractEntity entity : entitys) {
            // 给ParentEntity赋值
            String parentName = entity.getParentName();
            if (StringUtils.isNotEmpty(parentName)) {
                entity.setParentEntity(entitysMap.get(parentName));
            }
        }
    }

    public static void fixBoxForDataModeling(UserContext userContext, Box box) {
        if(box == null) {
            return;
        }
        List<AbstractEntity> abstractEntities = box.getEntities();
        List<AbstractSource> sources = box.getSources();
        FixIllegalSourceProcess.process(userContext, sources, abstractEntities);

        // Property fixing is skipped when no entities remain after the source pass.
        if(!abstractEntities.isEmpty()) {
            FixListEntityPropertyProcess listEntityPropertyProcess = new FixListEntityPropertyProcess();
            listEntityPropertyProcess.process(userContext, box, BoxFixScene.datamodeling);
        }
        
        ExtractConfig extractConfig = box.getExtractConfig();
        if (extractConfig != null) {
        	// The extract config's users are replaced with the list that getValidExtractUsers
        	// returns.
        	extractConfig.setExtractUsers(extractConfig.getValidExtractUsers());
        }
    }
}
