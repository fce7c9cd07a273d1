/*
 * Repairs one design-time entity against its data source and its live runtime metadata, recording
 * problems on the entity's error info instead of throwing. The entity's source domain is resolved
 * first, and its ancestors are checked through the shared abstract-entity process. Permission
 * checks run next, then the matching live entity is loaded through a design-time data object. A
 * fixed sequence then applies column-to-row, illegal-runtime, live-runtime, extension, primary-key
 * filter, parent filter, duplicate-alias and type corrections. The maps passed in are shared with
 * the caller, and designtimeDataObjectMap also serves as a load cache.
 */
package com.dornemex.abi.data.model.runtime.process;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.exception.AbstractSystemException;
import com.dornemex.abi.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.abi.data.domain.source.SourceDomainFactory;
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
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.EntityErrorInfo;
import com.dornemex.abi.data.model.designtime.EntityErrorState;
import com.dornemex.abi.data.model.vo.DesigntimeDataObject;
import com.dornemex.abi.data.util.DesignTimeDataObjectUtil;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.LogUtil;

import java.util.Map;

/**
 * One instance holds a single UserContext and BoxFixScene and uses them for every entity it
 * processes; the helper processes are created once and reused across calls.
 */
public class FixEntityProcess implements EntityFixProcessable<Entity> {

    private UserContext userContext;

    /**
     * This is the only helper that receives the Box, and it is called twice per entity at
     * different points in the pipeline.
     */
    private FixHistoryErrorProcesss historyErrorProcesss;

    private FixIllegalEntityRuntimeProcess fixIllegalEntityRuntimeProcess;

    private FixEntityWithLiveRuntimeProcess fixEntityWithLiveRuntimeProcess;

    private FixEntityExtensionProcess extensionProcess;

    private FixEntityColumnToRowProcess columnToRowProcess;

    private FixEntityPkFilterProcess pkFilterProcess;

    private FixDuplicateAliasProcess duplicateAliasProcess;

    /**
     * Kept separately because it is passed on to the parent filter processor and to the
     * design-time data object loader.
     */
    private BoxFixScene fixScene;

    /**
     * Every helper except the duplicate-alias process is built with the same scene as this
     * instance.
     */
    public FixEntityProcess(UserContext userContext, Box box, BoxFixScene scene) {
        this.userContext = userContext;
        this.historyErrorProcesss = new FixHistoryErrorProcesss(box, scene);
        this.fixIllegalEntityRuntimeProcess = new FixIllegalEntityRuntimeProcess(scene);
        this.fixEntityWithLiveRuntimeProcess = new FixEntityWithLiveRuntimeProcess(scene);
        this.extensionProcess = new FixEntityExtensionProcess(scene);
        this.columnToRowProcess = new FixEntityColumnToRowProcess(scene);
        this.pkFilterProcess = new FixEntityPkFilterProcess(scene);
        this.duplicateAliasProcess = new FixDuplicateAliasProcess();
        this.fixScene = scene;
    }

    @Override
    public boolean process(FixAbstractEntityProcess abstractEntityProcess, Entity dmEntity,
            Map<String, AbstractSource> sourcesMap, Map<String, DesigntimeDataObject> designtimeDataObjectMap, Map<String, AbstractEntity> entitysMap,
            Map<String, Boolean> hasFixEntity) {
        // A null entity counts as finished and returns true without touching any map.
        if (dmEntity == null) {
            // 空实体不处理
            return true;
        }
        String entityName = dmEntity.getName();
        // A result already recorded for this name is returned without rerunning the pipeline; this
        // method reads hasFixEntity but never writes to it.
        if (hasFixEntity.containsKey(entityName)) {
            return hasFixEntity.get(entityName);
        } else {
            AbstractSource source = sourcesMap.get(dmEntity.getSource());
            AbstractDataSourceDomain sourceDomain = null;
            //根据具体的source类型创建具体的souce领域模型
            try {
                sourceDomain = SourceDomainFactory.getSourceDomain(source);
            } catch (UnSupportDataSourceException e) {
                // Returns true because unsupported sources are expected to have been rejected
                // during source fixing, so reaching here means the calls ran in the wrong order.
                LogUtil.error("fixSoruce已经验证过不支持的数据源,检查方法调用顺序", e);
                return true;
            }

            //处理历史遗留脏数据
            historyErrorProcesss.process(userContext, sourceDomain, dmEntity, source);

            //拿到最顶层节点的id
            String topEntityAssociateName = null;
            String parentEntityName = null;
            // Walks upward from the entity itself, so topEntityAssociateName ends as the associate
            // name of the topmost ancestor. For example, a child C whose parent P has no parent
            // takes C's name on the first pass and P's name on the second, then stops.
            AbstractEntity parentEntity = dmEntity;
            // 校验所有祖先实体
            while (parentEntity != null) {
                topEntityAssociateName = parentEntity.getAssociateName();
                parentEntityName = parentEntity.getParentName();
                if (parentEntityName != null) {
                    parentEntity = entitysMap.get(parentEntityName);
                    // A parent name that has no entry in entitysMap stops this entity with true.
                    if (parentEntity == null) {
                        // 父实体不存在，停止处理
                        return true;
                    }
                    // 父实体校验
                    boolean isDeleteEntrty = abstractEntityProcess.process(parentEntity, sourcesMap, designtimeDataObjectMap, entitysMap, hasFixEntity);
                    // A true result for any ancestor ends this entity with true as well.
                    if (isDeleteEntrty) {
                        return true;
                    }
                    continue;
                } else {
                    // Clearing the reference ends the loop once an entity without a parent name is
                    // reached.
                    parentEntity = null;
                }
            }

            //实体标题
            sourceDomain.initEntityTitle(userContext, dmEntity, source);

            //DBCenter权限校验
            checkDBCenterPermission(dmEntity, sourceDomain, source);
            //实体权限校验
            checkEntityPermission(dmEntity, sourceDomain, source);

            //数据集不满足执行条件
            if (dmEntity.getErrorInfo() != null && sourceDomain.execWhileExistError(dmEntity, source)) {
                return false;
            }

            //实体不支持在线变更
            if (!sourceDomain.canEntityChangeOnline()) {
                //列转行字段补齐机制
                columnToRowProcess.process(dmEntity);
                return false;
            }

            // 修复历史异常
            historyErrorProcesss.proccess(userContext, sourceDomain, dmEntity, designtimeDataObjectMap);

            //加载设计态数据对象
            DesigntimeDataObject designtimeDataObject = null;
            Entity liveEntity = null;
            if (sourceDomain.canEntityChangeOnline()) {
                try {
                    designtimeDataObject = getDesigntimeDataObject(designtimeDataObjectMap, topEntityAssociateName, source, sourceDomain);
                    if (designtimeDataObject != null) {
                        // The live entity is matched by this entity's own associate name inside
                        // the data object loaded for the top ancestor.
                        liveEntity = designtimeDataObject.getEntityByAssosiateName(dmEntity.getAssociateName());
                        if (null != liveEntity) {
                            // 如果编译态上配置了列转行字段，则对运行态实体进行补齐
                            if (CollectionUtils.isNotEmpty(dmEntity.getColumnToRowProperties())) {
                                liveEntity.setColumnToRowProperties(dmEntity.getColumnToRowProperties());
                                columnToRowProcess.process(liveEntity);
                            } else {
                                columnToRowProcess.reFixColumnToRowProperty(liveEntity);
                                liveEntity.setColumnToRowProperties(dmEntity.getColumnToRowProperties());
                            }
                        }
                    }
                } catch (AbstractMacroException e) {
                    // 宏异常写入实体的异常信息中
                    setEntityMacroErrorState(e, dmEntity);
                } catch (DBKSQLNotSupportException e) {
                    // 设置错误实体信息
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
                    // A missing result set is recorded with the same state as a failed stored
                    // procedure execution; only the error code tells them apart.
                    EntityErrorInfo errorInfo = new EntityErrorInfo(EntityErrorState.SP_EXECUTE_EXCEPTION);
                    errorInfo.setErrorCode(e.getErrorCode());
                    dmEntity.setErrorInfo(errorInfo);
                }
            }
            // 对编译态上的实体进行列转行字段补齐
            columnToRowProcess.process(dmEntity);

            // A true result from either runtime fix ends processing with true and skips every step
            // below; liveEntity may be null when passed in.
            if (fixIllegalEntityRuntimeProcess.process(userContext, sourceDomain, dmEntity, liveEntity)) {
                return true;
            }
            if (fixEntityWithLiveRuntimeProcess.process(sourceDomain, dmEntity, liveEntity)) {
                return true;
            }

            //extension columns
            extensionProcess.process(userContext, sourceDomain, source, dmEntity, entitysMap, designtimeDataObject);

            // 处理主键过滤条件
            pkFilterProcess.process(dmEntity, sourceDomain);

            //父级过滤项
            IParentEntityFilterProcessor parentEntityFilterProcessor = sourceDomain.createParentFilterProcessor();
            // The processor is chosen by the source domain and applies the parent entities'
            // filters using the scene and the full entity map.
            parentEntityFilterProcessor.fixFilterItemWithParentFilter(fixScene, dmEntity, entitysMap);

            // 处理字段名重复的问题
            duplicateAliasProcess.process(dmEntity);

            // 以运行态实体修正编译态实体的数据类型
            if (liveEntity != null) {
                // Types are corrected only when a live entity was found, so the design-time types
                // are kept unchanged otherwise.
                sourceDomain.fixEntityType(dmEntity, liveEntity);
            }

            // False is returned after the full pipeline, the same value as the early exits for
            // error entities and offline sources.
            return false;
        }
    }

    // 设置宏异常明细
    private void setEntityMacroErrorState(AbstractMacroException e, Entity dmEntity) {
        // Only the two macro exception types below produce error info; any other
        // AbstractMacroException leaves the entity's error info as it was.
        if ((Object) e instanceof MacroDBUnsetException) {
            EntityErrorInfo dbUnsetErrInfo = new EntityErrorInfo(EntityErrorState.MACROERROR_DBUNSET);
            dbUnsetErrInfo.setErrorCode(e.getErrorCode());
            String dbUnsetDesc = EntityErrorState.MACROERROR_DBUNSET.getI18n(userContext);
            // The exception message is used as the macro name, both as the format argument of the
            // localized text and as the MacroName custom info.
            dbUnsetErrInfo.setErrorDesc(String.format(dbUnsetDesc, e.getMessage()));
            dbUnsetErrInfo.addCustomInfo("MacroName", e.getMessage());
            dmEntity.setErrorInfo(dbUnsetErrInfo);
        } else if ((Object) e instanceof MacroNotFoundException) {
            // The SQL type comes from the exception's message map and is formatted before the
            // macro id, which is the exception message.
            String sqlType = e.getExceptionMassageMap().get("sqlType");
            String macroId = e.getMessage();
            EntityErrorInfo macroNotFoundErrInfo = new EntityErrorInfo(EntityErrorState.MACROERROR_NOTFOUND);
            macroNotFoundErrInfo.setErrorCode(e.getErrorCode());
            String notFoundDesc = EntityErrorState.MACROERROR_NOTFOUND.getI18n(userContext);
            macroNotFoundErrInfo.setErrorDesc(String.format(notFoundDesc, sqlType, macroId));
            macroNotFoundErrInfo.addCustomInfo("MacroId", e.getMessage());
            dmEntity.setErrorInfo(macroNotFoundErrInfo);
        }
    }

    /**
     * Both DBCenter exception types map to the same NO_DBCENTER_PERMISSION state through
     * setEntityErrorInfo.
     */
    private void checkDBCenterPermission(Entity entity, AbstractDataSourceDomain sourceDomain, AbstractSource source) {
        try {
            sourceDomain.checkDBCenterPermission(userContext, entity, source);
        } catch (DBCenterNoPermissionException e) {
            setEntityErrorInfo(entity, e);
        } catch (DBCenterOwnerNoPermissionException e) {
            setEntityErrorInfo(entity, e);
        }
    }

    /**
     * The description comes from the localized state text, not from the exception message as it
     * does for entity permission errors, and the entity name is added to the info.
     */
    private void setEntityErrorInfo(Entity entity, AbstractSystemException e) {
        EntityErrorInfo entityErrorInfo = new EntityErrorInfo(EntityErrorState.NO_DBCENTER_PERMISSION);
        entityErrorInfo.setErrorCode(e.getErrorCode());
        String msg = EntityErrorState.NO_DBCENTER_PERMISSION.getI18n(userContext);
        entityErrorInfo.setErrorDesc(msg);
        entityErrorInfo.setEntityName(entity.getName());
        entity.setErrorInfo(entityErrorInfo);
    }

    /**
     * The three checks run in order, and the first exception skips the remaining ones. Any error
     * here is set through the same setter used for a DBCenter error recorded just before.
     */
    private void checkEntityPermission(Entity dmEntity, AbstractDataSourceDomain sourceDomain, AbstractSource source) {
        try {
            sourceDomain.checkEntityPermission(userContext, dmEntity);
            sourceDomain.checkEntityPermission(userContext, dmEntity, source);
            sourceDomain.checkSupportQingAnalysis(userContext, dmEntity);
        } catch (NoEntityPermissionException e) {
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

    private DesigntimeDataObject getDesigntimeDataObject(Map<String, DesigntimeDataObject> designtimeDataObjectMap, String topEntityAssociateName,
            AbstractSource source, AbstractDataSourceDomain sourceDomain)
            throws AbstractMacroException, DBKSQLNotSupportException, DBSPNotSupportException,
            DBSQLExcuseException, DBSPExecuteException, DBKSQLExcuseException, DBSPNotFoundResultSetException {
        // The key is the source name followed directly by the top associate name, so source
        // "sales" with top entity "orders" gives "salesorders".
        String designtimeDataObjectCacheKey = source.getName() + topEntityAssociateName;
        DesigntimeDataObject designtimeDataObject = designtimeDataObjectMap.get(designtimeDataObjectCacheKey);
        if (designtimeDataObject == null) {
            designtimeDataObject = DesignTimeDataObjectUtil.loadAndCache(userContext, topEntityAssociateName, source, sourceDomain, fixScene);
            // Only non-null results are cached, so a load that returns null is tried again on the
            // next call with the same key.
            if (null != designtimeDataObject) {
                designtimeDataObjectMap.put(designtimeDataObjectCacheKey, designtimeDataObject);
            }
        }
        return designtimeDataObject;
    }
}
