/*
 * Coordinates fixing a group of union entities against one data source. prepare() first resolves
 * the data source domain, then builds and prepares a SubUnionEntityContext for each union. Next it
 * groups child entities across all unions by their union location. Last, it attaches live
 * design-time metadata to each group's root entity, taken from the caller's map or loaded fresh.
 * Load failures are not rethrown; they become error states on the root entity. Until prepare() has
 * run, the sub-contexts, groups and domain are null or empty.
 */
package com.dornemex.abi.data.model.runtime.process;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.abi.data.domain.source.SourceDomainFactory;
import com.dornemex.abi.data.exception.AbstractMacroException;
import com.dornemex.abi.data.exception.UnSupportDataSourceException;
import com.dornemex.abi.data.exception.db.DBKSQLExcuseException;
import com.dornemex.abi.data.exception.db.DBKSQLNotSupportException;
import com.dornemex.abi.data.exception.db.DBSPExecuteException;
import com.dornemex.abi.data.exception.db.DBSPNotFoundResultSetException;
import com.dornemex.abi.data.exception.db.DBSPNotSupportException;
import com.dornemex.abi.data.exception.db.DBSQLExcuseException;
import com.dornemex.abi.data.exception.macro.MacroDBUnsetException;
import com.dornemex.abi.data.exception.macro.MacroNotFoundException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.EntityErrorInfo;
import com.dornemex.abi.data.model.designtime.EntityErrorState;
import com.dornemex.abi.data.model.designtime.UnionEntity;
import com.dornemex.abi.data.model.vo.DesigntimeDataObject;
import com.dornemex.abi.data.util.DesignTimeDataObjectUtil;
import com.dornemex.abi.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * <p>Description:并集运行环境
 */
public class UnionEntityFixContext {

    private List<UnionEntity> unionEntities;

    /**
     * Keyed by union name; a later union with a duplicate name replaces the earlier entry here and
     * in unionEntityMap.
     */
    private Map<String, SubUnionEntityContext> subUnionEntityContextMap = new HashMap<>();

    private Map<String, UnionEntity> unionEntityMap = new HashMap<>();

    /**
     * Replaced as a whole in prepare(), with one group for each child location of the first union.
     */
    private List<FixedEntityGroup> fixedEntityGroups = new ArrayList<>();

    private BoxFixScene fixScene;

    private AbstractDataSourceDomain dataSourceDomain;

    public UnionEntityFixContext(List<UnionEntity> unionEntityGroup,BoxFixScene boxFixScene) {
        this.unionEntities = unionEntityGroup;
        this.fixScene = boxFixScene;
    }

    public BoxFixScene getFixScene() {
        return fixScene;
    }

    public List<UnionEntity> getUnionEntities() {
        return unionEntities;
    }

    public UnionEntity getUnionEntity(String unionEntityName) {
        return unionEntityMap.get(unionEntityName);
    }

    public SubUnionEntityContext getSubContext(String unionEntityName) {
        return subUnionEntityContextMap.get(unionEntityName);
    }

    /**
     * Walks the sub-contexts in hash-map order and returns the child context from the first union
     * that holds the named entity, or null when no union has it.
     */
    public EntityFixContext getBizEntityFixContext(String bizEntityName) {
        for (SubUnionEntityContext subUnionEntityContext : this.subUnionEntityContextMap.values()) {
            if (subUnionEntityContext.containsEntity(bizEntityName)) {
                return subUnionEntityContext.getEntityFixContext(bizEntityName);
            }
        }
        return null;
    }

    /**
     * The order of steps matters: the domain must exist before metadata is loaded, and the groups
     * must exist before prepareEntityMetaIfNotExist walks them. Any newly loaded objects are added
     * to the caller's designtimeDataObjectMap in place.
     */
    public void prepare(UserContext userContext, Map<String, DesigntimeDataObject> designtimeDataObjectMap, AbstractSource source) {
        initSourceDomain(source);
        for (UnionEntity unionEntity : unionEntities) {
            SubUnionEntityContext subUnionEntityContext = new SubUnionEntityContext(unionEntity);
            subUnionEntityContext.prepare();
            this.subUnionEntityContextMap.put(unionEntity.getName(), subUnionEntityContext);
            this.unionEntityMap.put(unionEntity.getName(), unionEntity);
        }
        //按并集位置将实体分组
        this.fixedEntityGroups = this.convertBizUnionToEntityGroup();
        //将通过实体ID、ksql获取实体设计时对象
        this.prepareEntityMetaIfNotExist(userContext, designtimeDataObjectMap, source);
    }

    public List<FixedEntityGroup> getFixedEntityGroups() {
        return fixedEntityGroups;
    }

    public AbstractDataSourceDomain getDataSourceDomain() {
        return dataSourceDomain;
    }

    /**
     * Looks the domain up only while it is unset. For an unsupported source type the error is
     * logged, dataSourceDomain stays null, and that null is what the metadata loader later
     * receives.
     */
    private void initSourceDomain(AbstractSource source) {
        if (dataSourceDomain == null) {
            dataSourceDomain = null;
            try {
                dataSourceDomain = SourceDomainFactory.getSourceDomain(source);
            } catch (UnSupportDataSourceException e) {
                LogUtil.error("not supported data source: " + source.getType(), e);
                return;
            }
        }
    }

    /**
     * 准备实体元数据
     */
    private void prepareEntityMetaIfNotExist(UserContext userContext, Map<String, DesigntimeDataObject> designtimeDataObjectMap, AbstractSource source) {
        // Each group is resolved only through its root entity; the group's other entities take no
        // part in the lookup.
        for (FixedEntityGroup entityGroup : fixedEntityGroups) {
            Entity rootEntity = entityGroup.getRootEntity();
            // The key is the source name joined directly to the root's associate name, e.g. source
            // "s1" with associate name "orders" gives "s1orders".
            String key = source.getName()+rootEntity.getAssociateName();
            DesigntimeDataObject designtimeDataObject = designtimeDataObjectMap.get(key);
            if (null != designtimeDataObject){
                entityGroup.setLiveEntityMeta(designtimeDataObject);
                continue;
            }

            // Each checked failure caught below is mapped to an error state on the root entity
            // instead of being rethrown, and the group is then left without live metadata. A
            // stored procedure that returns no result set reuses the execution-error state.
            try {
                designtimeDataObject = DesignTimeDataObjectUtil.loadAndCache(userContext, rootEntity.getAssociateName(), source, dataSourceDomain, fixScene);
                // A null result caches nothing and leaves the group without metadata, so a later
                // prepare will try the load again.
                if (null == designtimeDataObject) {
                    continue;
                }
                // Stored under the same key, so later groups with the same source and associate
                // name reuse it without loading.
                designtimeDataObjectMap.put(key, designtimeDataObject);
                entityGroup.setLiveEntityMeta(designtimeDataObject);
            } catch (AbstractMacroException e) {
                //实体宏错误
                this.setEntityMacroErrorState(userContext, e, rootEntity);
            } catch (DBKSQLNotSupportException e) {
                // 1 该实体使用的KSQL不可用
                rootEntity.setErrorInfo(new EntityErrorInfo(EntityErrorState.KSQL_NOT_SUPPORT));
            } catch (DBSPNotSupportException e) {
                //该实体所使用的存储过程不可用
                rootEntity.setErrorInfo(new EntityErrorInfo(EntityErrorState.STORED_PROCEDURE_NOT_SUPPORT));
            } catch (DBSQLExcuseException e) {
                //该实体所使用SQL语句， 执行报错
                rootEntity.setErrorInfo(new EntityErrorInfo(EntityErrorState.SQL_EXECUTE_EXCEPTION));
            } catch (DBSPExecuteException e) {
                // 该实体所使用存储过程， 执行报错
                rootEntity.setErrorInfo(new EntityErrorInfo(EntityErrorState.SP_EXECUTE_EXCEPTION));
            } catch (DBKSQLExcuseException e) {
                //该实体所使用KSQL查询所发送的请求报错
                rootEntity.setErrorInfo(new EntityErrorInfo(EntityErrorState.KSQL_EXECUTE_EXCEPTION));
            } catch (DBSPNotFoundResultSetException e) {
                // 该实体所使用的存储过程， 未找到结果集
                rootEntity.setErrorInfo(new EntityErrorInfo(EntityErrorState.SP_EXECUTE_EXCEPTION));
            }
        }
    }

    /**
     *根据宏错误的不同类型设置实体的错误状态
     */
    private void setEntityMacroErrorState(UserContext userContext, AbstractMacroException e, Entity dmEntity) {
        // Only the two macro subtypes are handled; any other AbstractMacroException leaves the
        // entity's error info as it was. The exception message serves as the macro name or id,
        // both in the formatted localized text and as custom info.
        if (e instanceof MacroDBUnsetException) {
            EntityErrorInfo dbUnsetErrInfo = new EntityErrorInfo(EntityErrorState.MACROERROR_DBUNSET);
            String dbUnsetDesc = EntityErrorState.MACROERROR_DBUNSET.getI18n(userContext);
            dbUnsetErrInfo.setErrorDesc(String.format(dbUnsetDesc, e.getMessage()));
            dbUnsetErrInfo.addCustomInfo("MacroName", e.getMessage());
            dmEntity.setErrorInfo(dbUnsetErrInfo);
        } else if (e instanceof MacroNotFoundException) {
            EntityErrorInfo macroNotFoundErrInfo = new EntityErrorInfo(EntityErrorState.MACROERROR_NOTFOUND);
            String notFoundDesc = EntityErrorState.MACROERROR_NOTFOUND.getI18n(userContext);
            // The localized template is formatted with two arguments: the message and an empty
            // string.
            macroNotFoundErrInfo.setErrorDesc(String.format(notFoundDesc, e.getMessage(), ""));
            macroNotFoundErrInfo.addCustomInfo("MacroId", e.getMessage());
            dmEntity.setErrorInfo(macroNotFoundErrInfo);
        }
    }

    /**
     * Requires at least one union, since the first one is read by index. Each location from 0 up
     * to the first union's child count minus one becomes one group.
     */
    private List<FixedEntityGroup> convertBizUnionToEntityGroup() {
        List<FixedEntityGroup> groupList = new ArrayList<>(10);
        // Locations that exist only in later unions, beyond the first union's child count, are
        // never grouped.
        UnionEntity root = unionEntities.get(0); //以第一个并集的子实体数作为分组数，缺少该位置实体的并集不加入分组
        int mergeSize = root.getChildren().size();
        for (int location = 0; location < mergeSize; location++) {
            FixedEntityGroup entityGroup = new FixedEntityGroup();
            List<Entity> entities = new ArrayList<>();
            // For example, if one union has children at locations 0 and 1 and another has only 0,
            // group 0 gets two entities and group 1 gets one.
            for (int i = 0; i < unionEntities.size(); i++) {
                Entity entity = this.findEntityByLocation(unionEntities.get(i), location);
                if (null != entity) {
                    entities.add(entity);
                }
            }

            entityGroup.setEntities(entities);
            // Groups are added even when empty, so the list length always equals the first union's
            // child count.
            groupList.add(entityGroup);
        }
        // 每个并集要取一个一样的位置
        return groupList;
    }

    /**
     * Returns the first child whose union location equals the given one, or null when none does.
     */
    private Entity findEntityByLocation(UnionEntity unionEntity, int location) {
        List<Entity> currentUnionEntities = unionEntity.getChildren();
        for (Entity entity : currentUnionEntities) {
            if (entity.getUnionLocation() == location) {
                return entity;
            }
        }
        return null;
    }

}
