/*
 * Repairs one data-modeling entity against the source behind it and returns true when the caller
 * should delete it. process resolves a source domain, then walks up the parent chain and hands
 * each ancestor to the supplied abstract process, so an ancestor that must be deleted takes this
 * entity with it. Permission and load failures are stored as error info on the entity instead of
 * being thrown. When the domain allows online change, the live design-time object of the topmost
 * ancestor is loaded once per source and top associate name. The live entity it yields then drives
 * a fixed sequence of sub-processes that all share one fix scene.
 */
package com.dornemex.abi.table.domain.process;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.exception.AbstractSystemException;
import com.dornemex.abi.data.exception.AbstractMacroException;
import com.dornemex.abi.data.exception.UnSupportDataSourceException;
import com.dornemex.abi.data.exception.db.DBCenterNoPermissionException;
import com.dornemex.abi.data.exception.db.DBCenterOwnerNoPermissionException;
import com.dornemex.abi.data.exception.db.DBKSQLExcuseException;
import com.dornemex.abi.data.exception.db.DBKSQLNotSupportException;
import com.dornemex.abi.data.exception.db.DBSPExecuteException;
import com.dornemex.abi.data.exception.db.DBSPNotFoundResultSetException;
import com.dornemex.abi.data.exception.db.DBSPNotSupportException;
import com.dornemex.abi.data.exception.db.DBSQLExcuseException;
import com.dornemex.abi.data.exception.entity.EntityNotSupportAnalysisException;
import com.dornemex.abi.data.exception.entity.EntityPermissionServiceException;
import com.dornemex.abi.data.exception.entity.NoEntityPermissionException;
import com.dornemex.abi.data.exception.macro.MacroDBUnsetException;
import com.dornemex.abi.data.exception.macro.MacroNotFoundException;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.EntityErrorInfo;
import com.dornemex.abi.data.model.designtime.EntityErrorState;
import com.dornemex.abi.data.model.designtime.SourceTableBox;
import com.dornemex.abi.data.model.runtime.process.BoxFixScene;
import com.dornemex.abi.data.model.runtime.process.FixDuplicateAliasProcess;
import com.dornemex.abi.data.model.runtime.process.FixEntityColumnToRowProcess;
import com.dornemex.abi.data.model.runtime.process.IParentEntityFilterProcessor;
import com.dornemex.abi.data.model.vo.DesigntimeDataObject;
import com.dornemex.abi.table.domain.source.AbstractDataSourceDomain;
import com.dornemex.abi.table.domain.source.SourceDomainFactory;
import com.dornemex.abi.table.util.DesignTimeDataObjectUtil;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.LogUtil;

import java.util.Map;

/**
 * One instance holds one user context and one scene, and can be reused for many entities; per-call
 * state comes in through the maps passed to process.
 */
public class STFixEntityProcess {

    private UserContext userContext;
    /**
     * Sub-processes are built once per instance, and every one except duplicateAliasProcess gets
     * the same scene, so one instance applies a single scene's rules throughout.
     */
    private STFixIllegalEntityRuntimeProcess fixIllegalEntityRuntimeProcess;
    private STFixEntityWithLiveRuntimeProcess fixEntityWithLiveRuntimeProcess;
    private STFixEntityExtensionProcess extensionProcess;
    private FixEntityColumnToRowProcess columnToRowProcess;
    private STFixEntityPkFilterProcess pkFilterProcess;
    private FixDuplicateAliasProcess duplicateAliasProcess;
    /**
     * Kept so the parent-filter fix and the design-time loader see the same scene as the
     * sub-processes.
     */
    private BoxFixScene fixScene;

    /**
     * 创建一个新的实例 STFixEntityProcess.
     */
    public STFixEntityProcess(UserContext userContext, SourceTableBox box,
            BoxFixScene scene) {
        this.userContext = userContext;
        this.fixIllegalEntityRuntimeProcess = new STFixIllegalEntityRuntimeProcess(scene);
        this.fixEntityWithLiveRuntimeProcess = new STFixEntityWithLiveRuntimeProcess(scene);
        this.extensionProcess = new STFixEntityExtensionProcess(scene);
        this.columnToRowProcess = new FixEntityColumnToRowProcess(scene);
        this.pkFilterProcess = new STFixEntityPkFilterProcess(scene);
        this.duplicateAliasProcess = new FixDuplicateAliasProcess();
        this.fixScene = scene;
    }

    /**
     * 
     * @param abstractEntityProcess 
     * @param dmEntity 数据建模的实体对象
     * @param sourcesMap - source名称与source对象的映射关系
     * @param designtimeDataObjectMap
     * @param entitysMap
     * @param hasFixEntity 
     * @return 实体是否需要删除
     */
    public boolean process(STFixAbstractEntityProcess abstractEntityProcess, Entity dmEntity, Map<String, AbstractSource> sourcesMap,
            Map<String, DesigntimeDataObject> designtimeDataObjectMap, Map<String, AbstractEntity> entitysMap, Map<String, Boolean> hasFixEntity) {
        // A null entity counts as deletable, so the caller drops it rather than failing.
        if (dmEntity == null) {
            return true;
        }
        String entityName = dmEntity.getName();
        // If hasFixEntity already holds an answer for this name, that stored answer is returned
        // unchanged; this method reads the map but never writes to it.
        if (hasFixEntity.containsKey(entityName)) {
            return hasFixEntity.get(entityName);
        }
        AbstractSource source = sourcesMap.get(dmEntity.getSource());
        AbstractDataSourceDomain sourceDomain = null;
        try {
            // The factory chooses a domain by source type; an unsupported source is logged and the
            // entity is marked for deletion.
            sourceDomain = SourceDomainFactory.getSourceDomain(source);
        } catch (UnSupportDataSourceException e) {
            // fixSoruce已经验证过不支持的数据源,检查方法调用顺序
            LogUtil.error("fixSoruce已经验证过不支持的数据源,检查方法调用顺序", e);
            return true;
        }
        // The walk starts at the entity itself and climbs by parent name. For C with parent B and
        // B with parent A, it processes B, then A, and ends with topEntityAssociateName set to A's
        // associate name.
        AbstractEntity parentEntity = dmEntity;
        String topEntityAssociateName = null;
        String parentEntityName = null;
        while (parentEntity != null) {
            topEntityAssociateName = parentEntity.getAssociateName();
            parentEntityName = parentEntity.getParentName();
            if (parentEntityName != null) {
                parentEntity = entitysMap.get(parentEntityName);
                // A parent name that is missing from entitysMap means the entity is incomplete, so
                // it is deleted.
                if (parentEntity == null) {
                    return true;
                }
                // Each ancestor goes back through the caller's abstract process with the same
                // maps, and a deleted ancestor deletes this entity too.
                boolean isDeleteEntrty = abstractEntityProcess.process(parentEntity, sourcesMap, designtimeDataObjectMap, entitysMap, hasFixEntity);
                if(isDeleteEntrty) {
                    return true;
                }
            }else {
                parentEntity = null;
            }

        }
        //1.0 初始化实体title
        sourceDomain.initEntityTitle(this.userContext, dmEntity, source);
        //单独做数据中心权限检查
        checkDBCenterPermission(dmEntity, sourceDomain, source);
        // 2.0 权限检查
        this.checkEntityPermission(dmEntity, sourceDomain, source);

        //3.0如果实体已经存在异常状态且满足继续执行的条件
        if (dmEntity.getErrorInfo() != null && sourceDomain.execWhileExistError(dmEntity, source)) {
            return false;
        }

        // Sources that can't change online get only the column-to-row fix on the modeling entity;
        // no live data is loaded.
        if (!sourceDomain.canEntityChangeOnline()) {
            this.columnToRowProcess.process(dmEntity);
            return false;
        }
        DesigntimeDataObject designtimeDataObject = null;
        Entity liveEntity = null;
        //4.0判断实体是否存在
        if (sourceDomain.canEntityChangeOnline()) {
            try {
                designtimeDataObject = getDesigntimeDataObject(designtimeDataObjectMap, topEntityAssociateName, source, sourceDomain);
                //4.1是否存在
                if (designtimeDataObject != null) {
                    // The live entity is matched by the modeling entity's own associate name
                    // inside the top ancestor's design-time object.
                    liveEntity = designtimeDataObject.getEntityByAssosiateName(dmEntity.getAssociateName());
                    if (liveEntity != null) {
                        // Column-to-row properties the user supplied are copied onto the live
                        // entity before it is processed; without them, the properties are rebuilt
                        // from the live columns.
                        if (CollectionUtils.isNotEmpty(dmEntity.getColumnToRowProperties())) {
                            liveEntity.setColumnToRowProperties(dmEntity.getColumnToRowProperties());
                            //此处是用户手动传入的行列互转参数
                            this.columnToRowProcess.process(liveEntity);
                        } else {
                            //如果用户没有传入行列互转的值 则直接对数据库中列进行行列互转 
                            this.columnToRowProcess.reFixColumnToRowProperty(liveEntity);
                            liveEntity.setColumnToRowProperties(dmEntity.getColumnToRowProperties());

                        }
                    }
                }
            } catch (AbstractMacroException e) {
                setEntityMacroErrorState(e ,dmEntity);
            } catch (DBKSQLNotSupportException e) {
                EntityErrorInfo errorInfo = new EntityErrorInfo(EntityErrorState.KSQL_NOT_SUPPORT);
                errorInfo.setErrorCode(e.getErrorCode());
                dmEntity.setErrorInfo(errorInfo);
            } catch (DBSPNotSupportException e) {
                EntityErrorInfo errorInfo = new EntityErrorInfo(EntityErrorState.STORED_PROCEDURE_NOT_SUPPORT);
                errorInfo.setErrorCode(e.getErrorCode());
                dmEntity.setErrorInfo(errorInfo);
            } catch (DBSQLExcuseException e) {
                EntityErrorInfo errorInfo = new EntityErrorInfo(EntityErrorState.SQL_EXECUTE_EXCEPTION);
                errorInfo.setErrorCode(e.getErrorCode());
                dmEntity.setErrorInfo(errorInfo);
            } catch (DBKSQLExcuseException e) {
                EntityErrorInfo errorInfo = new EntityErrorInfo(EntityErrorState.KSQL_EXECUTE_EXCEPTION);
                errorInfo.setErrorCode(e.getErrorCode());
                dmEntity.setErrorInfo(errorInfo);
            } catch (DBSPExecuteException e) {
                EntityErrorInfo errorInfo = new EntityErrorInfo(EntityErrorState.SP_EXECUTE_EXCEPTION);
                errorInfo.setErrorCode(e.getErrorCode());
                dmEntity.setErrorInfo(errorInfo);
            } catch (DBSPNotFoundResultSetException e) {
                // A stored procedure that returns no result set is recorded with the same state as
                // a failed stored-procedure run.
                EntityErrorInfo errorInfo = new EntityErrorInfo(EntityErrorState.SP_EXECUTE_EXCEPTION);
                errorInfo.setErrorCode(e.getErrorCode());
                dmEntity.setErrorInfo(errorInfo);
            }
        }
        // This always runs on the modeling entity once the online branch is done, whether or not a
        // live entity was found.
        this.columnToRowProcess.process(dmEntity);
        // Depending on scene and domain, a missing or errored live entity either records
        // TABLENOTEXIST or deletes the entity; see the illegal-entity process.
        if (this.fixIllegalEntityRuntimeProcess.process(this.userContext, sourceDomain, dmEntity, liveEntity)) {
            return true;
        }
        if (this.fixEntityWithLiveRuntimeProcess.process(sourceDomain, dmEntity, liveEntity)) {
            return true;
        }
        // The rest keeps a fixed order: extension, primary-key filter, parent filter, duplicate
        // aliases, then entity type; none of these steps can delete the entity.
        this.extensionProcess.process(userContext, sourceDomain, source, dmEntity, entitysMap, designtimeDataObject);
        this.pkFilterProcess.process(dmEntity, sourceDomain);
        //  7.0父实体过滤条件修复
        IParentEntityFilterProcessor parentEntityFilterProcessor = sourceDomain.createParentFilterProcessor();
        parentEntityFilterProcessor.fixFilterItemWithParentFilter(fixScene, dmEntity, entitysMap);
        //8.0 重复别名处理
        this.duplicateAliasProcess.process(dmEntity);
        //9.0 修复实体类型
        if (liveEntity != null) {
            sourceDomain.fixEntityType(dmEntity, liveEntity);
        }
        return false;
    }

    /**
     * 
     * 处理宏的各种异常
     * @param e
     * @param dmEntity
     */
    private void setEntityMacroErrorState(AbstractMacroException e ,Entity dmEntity) {
        // Only two macro failures are mapped; any other AbstractMacroException subtype leaves the
        // entity's error info as it was.
        if(e instanceof MacroDBUnsetException){

            EntityErrorInfo dbUnsetErrInfo = new EntityErrorInfo(EntityErrorState.MACROERROR_DBUNSET);
            dbUnsetErrInfo.setErrorCode(e.getErrorCode());
            String dbUnsetDesc = EntityErrorState.MACROERROR_DBUNSET.getI18n(userContext);
            // The localized template is filled with the exception message, which is also stored
            // under the MacroName key.
            dbUnsetErrInfo.setErrorDesc(String.format(dbUnsetDesc, e.getMessage()));
            //宏名称
            dbUnsetErrInfo.addCustomInfo("MacroName", e.getMessage());
            dmEntity.setErrorInfo(dbUnsetErrInfo);
        }else if(e instanceof MacroNotFoundException){
            // The template takes the SQL type from the exception's message map first and the macro
            // id second.
            String sqlType = e.getExceptionMassageMap().get("sqlType");
            String macroId = e.getMessage();
            EntityErrorInfo macroNotFoundErrInfo = new EntityErrorInfo(EntityErrorState.MACROERROR_NOTFOUND);
            macroNotFoundErrInfo.setErrorCode(e.getErrorCode());
            String notFoundDesc = EntityErrorState.MACROERROR_NOTFOUND.getI18n(userContext);
            macroNotFoundErrInfo.setErrorDesc(String.format(notFoundDesc,sqlType,macroId));
            //宏名称
            macroNotFoundErrInfo.addCustomInfo("MacroId", e.getMessage());
            dmEntity.setErrorInfo(macroNotFoundErrInfo);
        }
    }
    /**
     * 校验是否有数据中心权限
     * @param entity
     * @param sourceDomain
     * @param source
     */
    private void checkDBCenterPermission(Entity entity, AbstractDataSourceDomain sourceDomain, AbstractSource source) {
        // Both DB-center failures, general and owner, map to the same NO_DBCENTER_PERMISSION
        // error.
        try {
            sourceDomain.checkDBCenterPermission(this.userContext, entity, source);
        } catch (DBCenterNoPermissionException e) {
            // 设置实体权限错误
            setEntityErrorInfo(entity, e);
        } catch (DBCenterOwnerNoPermissionException e) {
            //设置实体权限
            setEntityErrorInfo(entity, e);
        }
    }
    /**
     * 
     * 设置无数据中心权限的错误信息
     * @param entity
     * @param e
     */
    private void setEntityErrorInfo(Entity entity,AbstractSystemException e) {
        // The description is the localized text with no arguments; the entity name is stored
        // alongside it.
        EntityErrorInfo entityErrorInfo = new EntityErrorInfo(EntityErrorState.NO_DBCENTER_PERMISSION);
        entityErrorInfo.setErrorCode(e.getErrorCode());
        String msg = EntityErrorState.NO_DBCENTER_PERMISSION.getI18n(this.userContext);
        entityErrorInfo.setErrorDesc(msg);
        entityErrorInfo.setEntityName(entity.getName());
        entity.setErrorInfo(entityErrorInfo);

    }
    /**
     * 
     * {检查实体权限}
     * @param dmEntity
     * @param sourceDomain
     * @param source 
     */
    private void checkEntityPermission(Entity dmEntity, AbstractDataSourceDomain sourceDomain, AbstractSource source) {
        // The checks run in order and the first failure skips the rest. The first two are separate
        // overloads, without and with the source, and the last checks support for light analysis.
        try {
            sourceDomain.checkEntityPermission(this.userContext, dmEntity);
            sourceDomain.checkEntityPermission(this.userContext, dmEntity, source);
            //检查表是否存在轻分析支持的对象
            sourceDomain.checkSupportQingAnalysis(this.userContext, dmEntity);
        } catch (NoEntityPermissionException e) {
            // Each catch maps one exception type to an error state and keeps the exception's
            // message as the description.
            EntityErrorInfo errorInfo = new EntityErrorInfo(EntityErrorState.NOTEXISTUSERAUTHORITY);
            errorInfo.setErrorCode(e.getErrorCode());
            errorInfo.setErrorDesc(e.getMessage());
            dmEntity.setErrorInfo(errorInfo);
        } catch (EntityNotSupportAnalysisException e) {
            EntityErrorInfo errorInfo = new EntityErrorInfo(EntityErrorState.BIZMETANOTSUPPORT);
            errorInfo.setErrorCode(e.getErrorCode());
            errorInfo.setErrorDesc(e.getMessage());
            dmEntity.setErrorInfo(errorInfo);
        } catch (EntityPermissionServiceException e) {
            EntityErrorInfo errorInfo = new EntityErrorInfo(EntityErrorState.ENTITY_PARSE_EXCEPTION);
            errorInfo.setErrorCode(e.getErrorCode());
            errorInfo.setErrorDesc(e.getMessage());
            dmEntity.setErrorInfo(errorInfo);
        }
    }
    private DesigntimeDataObject getDesigntimeDataObject(Map<String, DesigntimeDataObject> designtimeDataObjectMap,
            String topEntityAssociateName, AbstractSource source, AbstractDataSourceDomain sourceDomain)
            throws AbstractMacroException, DBKSQLNotSupportException, DBSPNotSupportException, DBSQLExcuseException,
            DBSPExecuteException, DBKSQLExcuseException, DBSPNotFoundResultSetException {
        // The cache key is plain concatenation: source "sales" and top associate "orders" give
        // "salesorders", and a null associate name gives "salesnull".
        String designtimeDataObjectCacheKey = source.getName() + topEntityAssociateName;
        DesigntimeDataObject designtimeDataObject = designtimeDataObjectMap.get(designtimeDataObjectCacheKey);
        if(designtimeDataObject == null) {
            designtimeDataObject = DesignTimeDataObjectUtil.loadAndCache(userContext, topEntityAssociateName, source, sourceDomain, fixScene);
            // A null result is not cached, so a later entity with the same key tries the load
            // again; load exceptions reach process's catch blocks.
            if(null!=designtimeDataObject){
                designtimeDataObjectMap.put(designtimeDataObjectCacheKey, designtimeDataObject);
            }
        }
        return designtimeDataObject;
    }
}
