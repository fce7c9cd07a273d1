/*
 * Manages subject themes, whose data model is a Box of sources, entities, schedule and extract
 * settings, across their whole life: loading, saving, deleting, copying, exporting to zip,
 * importing from zip and rewiring references. A save runs under a per-account, per-theme lock and
 * a transaction. It writes newly uploaded data-source files, diffs the new Box against the stored
 * one to remove dropped files and update recent-used sources, persists the model, and rebuilds the
 * extraction job. DAOs and helper domains are created lazily and cached in fields, all built from
 * the inherited user context, transaction and executor. File writes are collected in lists so that
 * failure paths can remove them.
 */
package com.dornemex.abi.manage.domain.impl;

import com.dornemex.abi.collaboration.exception.CollaborationSpaceException;
import com.dornemex.abi.common.constants.SystemProperties;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.exception.IntegratedRuntimeException;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.lock.ILock;
import com.dornemex.abi.common.lock.LockFactory;
import com.dornemex.abi.common.lock.LockRequireException;
import com.dornemex.abi.common.namespace.NameSpace;
import com.dornemex.abi.common.ref.ISwitchPathAndIdHandler;
import com.dornemex.abi.common.ref.model.PathModel;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.dashboard.dao.DashboardDao;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.dashboard.reference.impl.SubjectSwitchPathAndIdHandler;
import com.dornemex.abi.data.domain.source.db.util.SQLHelper;
import com.dornemex.abi.data.domain.source.plugin.IFileExtensionPlugin;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.exception.ModelPersistenceException;
import com.dornemex.abi.data.exception.SubjectDataModelingException;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.BizUnionInnerEntityRelations;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.data.model.designtime.ExtractConfig;
import com.dornemex.abi.data.model.designtime.FilterItem;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.designtime.UnionEntity;
import com.dornemex.abi.data.model.designtime.UnionEntityType;
import com.dornemex.abi.data.model.designtime.ValueMode;
import com.dornemex.abi.data.model.designtime.source.AbstractBizMetaSource;
import com.dornemex.abi.data.model.designtime.source.FileSource;
import com.dornemex.abi.data.model.designtime.source.IFileSavable;
import com.dornemex.abi.data.model.runtime.plugin.FileContext;
import com.dornemex.abi.data.model.vo.RecentUsedSources;
import com.dornemex.abi.data.model.vo.Sources;
import com.dornemex.abi.filesystem.exception.QingFileStorageLimitException;
import com.dornemex.abi.filesystem.manager.CopyWriteCall;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileUpdater;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.api.IFileWriter;
import com.dornemex.abi.filesystem.manager.model.FileResourceInfo;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.ResourceFromType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.macro.domain.MacroCommonDomain;
import com.dornemex.abi.macro.domain.SQLMacroDomain;
import com.dornemex.abi.macro.model.vo.EntityMacro;
import com.dornemex.abi.macro.model.vo.Macro;
import com.dornemex.abi.macro.model.vo.SQLMacro;
import com.dornemex.abi.manage.domain.AbstractThemeManageDomain;
import com.dornemex.abi.manage.domain.ThemeDomain;
import com.dornemex.abi.manage.exception.EncryptedLicenseCheckException;
import com.dornemex.abi.manage.exception.ExportThemeException;
import com.dornemex.abi.manage.exception.ImportThemeException;
import com.dornemex.abi.manage.exception.ImportThemeFileParseException;
import com.dornemex.abi.manage.exception.ImportThemeFileSizeLimitException;
import com.dornemex.abi.manage.exception.ThemeFileSizeLimitException;
import com.dornemex.abi.manage.exception.ThemeManagementException;
import com.dornemex.abi.manage.handler.SubjectManageHandlesFactory;
import com.dornemex.abi.manage.imexport.collector.util.ImportUtil;
import com.dornemex.abi.manage.imexport.domain.SchemaImExportDomain;
import com.dornemex.abi.manage.imexport.model.po.ExportThemeModel;
import com.dornemex.abi.manage.imexport.model.po.subject.ExportSchemaProperty;
import com.dornemex.abi.manage.imexport.model.runtime.AbstractThemeImportModel;
import com.dornemex.abi.manage.imexport.model.runtime.ExportFileInfo;
import com.dornemex.abi.manage.imexport.model.runtime.SubjectImportModel;
import com.dornemex.abi.manage.imexport.model.runtime.SubjectSchemaImportModel;
import com.dornemex.abi.manage.model.ThemeGroupVO;
import com.dornemex.abi.manage.model.ThemePO;
import com.dornemex.abi.manage.model.ThemeVO;
import com.dornemex.abi.manage.oplog.ManageOpLogEnum;
import com.dornemex.abi.map.imexport.model.ExportMapModel;
import com.dornemex.abi.oplog.model.OpLogActionType;
import com.dornemex.abi.oplog.model.OpLogBO;
import com.dornemex.abi.publish.dao.DashboardPublishDao;
import com.dornemex.abi.publish.domain.CommonPublishDomain;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.target.AbstractPublishTargetImexportDomain;
import com.dornemex.abi.publish.target.PublishTargetImexportDomainFactory;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.schedule.exception.ScheduleEngineException;
import com.dornemex.abi.schedule.exception.ScheduleModelParseException;
import com.dornemex.abi.schedule.model.AbstractJobParam;
import com.dornemex.abi.schedule.model.Schedule;
import com.dornemex.abi.schema.dao.SchemaManageDao;
import com.dornemex.abi.schema.model.SchemaBO;
import com.dornemex.abi.subject.dao.BoxSerializationUtil;
import com.dornemex.abi.subject.dao.ISubjectDao;
import com.dornemex.abi.subject.dao.impl.SubjectDaoImpl;
import com.dornemex.abi.subject.exception.SubjectFileSizeLimitException;
import com.dornemex.abi.subject.exception.SubjectNotFoundException;
import com.dornemex.abi.subject.model.SubjectBO;
import com.dornemex.abi.subject.model.SubjectDetailVO;
import com.dornemex.abi.subject.model.SubjectGroupDTO;
import com.dornemex.abi.subject.model.SubjectMetaTableDTO;
import com.dornemex.abi.subject.plugin.FileExtensionPluginManager;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.IOUtil;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.OpLogUtil;
import com.dornemex.abi.util.StringUtils;
import com.dornemex.abi.util.SystemPropertyUtil;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Fills in the abstract theme manager's hooks for delete, overwrite, copy, import, export,
 * save-or-update and move with subject-specific steps. It relies on the inherited userContext, tx,
 * dbExecutor and scheduleEngine fields set by the super constructor.
 */
public class SubjectManageDomain extends AbstractThemeManageDomain {

    /**
     * Each DAO or domain field below starts null and is set on the first call to its getter, which
     * then returns the same instance. updateMacroReference and deleteMacroRef build their own
     * MacroCommonDomain instead of using the cached one.
     */
    private SchemaManageDao schemaManageDao;

    private ISubjectDao iSubjectDao;

    private DashboardDao dashboardDao;

    private DashboardPublishDao dashboardPublishDao;

    private SchemaImExportDomain schemaImExportDomain;

    private CommonPublishDomain commonPublishDomain;

    private ThemeDomain themeDomain;

    private MacroCommonDomain macroCommonDomain;

    private SQLMacroDomain sqlMacroDomain;

    /**
     * Prefix of the lock key used by saveModel. The full key adds the account id, a dot and the
     * theme id. For account "acc1" and theme "t9" the key is "subject.save.import.acc1.t9", so two
     * saves of the same theme in one account run one after the other.
     */
    public static final String SUBJECT_SAVE_IMPORT_LOCK_KEY = "subject.save.import.";
    private ISwitchPathAndIdHandler switchPathAndIdHandler;

    /**
     * Only hands the four collaborators to the super constructor; every helper is built later by
     * the lazy getters.
     */
    public SubjectManageDomain(UserContext userContext, ITransactionManagement tx, IDBExecutor dbExecutor,
            IScheduleEngine scheduleEngine) {
        super(userContext, tx, dbExecutor, scheduleEngine);
    }

    /**
     * Builds the subject DAO on the executor the first time it is needed. Most persistence calls
     * in this class go through it.
     */
    private ISubjectDao getSubjectDao() {
        if (iSubjectDao == null) {
            iSubjectDao = new SubjectDaoImpl(dbExecutor);
        }
        return iSubjectDao;
    }

    private DashboardDao getDashboardDao() {
        if (dashboardDao == null) {
            dashboardDao = new DashboardDao(dbExecutor);
        }
        return dashboardDao;
    }

    private DashboardPublishDao getDashboardPublishDao() {
        if (dashboardPublishDao == null) {
            dashboardPublishDao = new DashboardPublishDao(dbExecutor);
        }
        return dashboardPublishDao;
    }

    private SchemaManageDao getSchemaManageDao() {
        if (schemaManageDao == null) {
            schemaManageDao = new SchemaManageDao(dbExecutor);
        }
        return schemaManageDao;
    }

    /**
     * SchemaImExportDomain is built with no arguments, so the executor and transaction are set on
     * it right after construction and before it is cached.
     */
    private SchemaImExportDomain getSchemaImExportDomain() {
        if (schemaImExportDomain == null) {
            schemaImExportDomain = new SchemaImExportDomain();
            schemaImExportDomain.setDBExecutor(dbExecutor);
            schemaImExportDomain.setTx(tx);
        }
        return schemaImExportDomain;
    }

    private CommonPublishDomain getCommonPublishDomain() {
        if (commonPublishDomain == null) {
            commonPublishDomain = new CommonPublishDomain(userContext, tx, dbExecutor);
        }
        return commonPublishDomain;
    }

    private ThemeDomain getThemeDomain() {
        if (themeDomain == null) {
            themeDomain = new ThemeDomain(userContext, dbExecutor);
        }
        return themeDomain;
    }

    private MacroCommonDomain getMacroCommonDomain() {
        if (macroCommonDomain == null) {
            macroCommonDomain = new MacroCommonDomain(dbExecutor, userContext);
        }
        return macroCommonDomain;
    }

    private SQLMacroDomain getSqlMacroDomain() {
        if (sqlMacroDomain == null) {
            sqlMacroDomain = new SQLMacroDomain(dbExecutor, tx, userContext);
        }
        return sqlMacroDomain;
    }

    /**
     * The handler rewrites stored references between theme paths and theme ids. It is used by
     * updateDsbRefToId after save, move, copy and import, and by updateDsbFullPath on delete.
     */
    private ISwitchPathAndIdHandler getSwitchPathAndIdHandler() {
        if (switchPathAndIdHandler == null) {
            switchPathAndIdHandler = new SubjectSwitchPathAndIdHandler(userContext, tx, dbExecutor);
        }
        return switchPathAndIdHandler;
    }

    /**
     * Loads the stored Box for a theme in the given space through the DAO variant that also
     * includes preset models. A SQLException is wrapped in SubjectDataModelingException, so
     * callers handle only modeling errors.
     */
    public Box loadModel(String spaceId, String themeID)
            throws SubjectDataModelingException, AbstractIntegratedException, EncryptedLicenseCheckException {
        try {
            return getSubjectDao().loadSubjectModelIncludePreset(spaceId, themeID);
        } catch (SQLException e) {
            throw new SubjectDataModelingException(e);
        }
    }

    /**
     * Loads by theme id alone through the DAO's plain loader, not the space-aware preset variant.
     * SQL failures are wrapped the same way as in the other overload.
     */
    public Box loadModel(String themeId)
            throws SubjectDataModelingException, AbstractIntegratedException, EncryptedLicenseCheckException {
        try {
            return getSubjectDao().loadSubjectModel(themeId);
        } catch (SQLException e) {
            throw new SubjectDataModelingException(e);
        }

    }

    /**
     * Delegates to the DAO. The exclusion set and the show-more flag are passed through unchanged,
     * and SQL failures are wrapped in SubjectDataModelingException.
     */
    public RecentUsedSources loadUserRecentUsedSourceList(String spaceId, String userId, Sources needexcludeSources,
            boolean showMoreFlag) throws SubjectDataModelingException, AbstractIntegratedException {
        try {
            return getSubjectDao().loadUserRecentUsedSourceList(spaceId, userId, needexcludeSources, showMoreFlag);
        } catch (SQLException e) {
            throw new SubjectDataModelingException(e);
        }
    }

    /**
     * Raises SubjectNotFoundException with a localized message when the theme DAO returns null for
     * the id. The Chinese text is only the fallback used when no translation is found under the
     * "SubjectNotFound" key.
     */
    public void checkThemeExist(String themeID) throws SubjectDataModelingException, AbstractIntegratedException {
        try {
            if (getThemeDao().getThemeByID(themeID) == null) {
                throw new SubjectNotFoundException(Messages.getMLS(userContext.getIi18nContext(), "SubjectNotFound",
                        "对应主题不存在或已被删除。", Messages.ProjectName.ABI_THEME));
            }

        } catch (SQLException e) {
            throw new SubjectDataModelingException(e);
        }
    }

    /**
     * Uses the current user id as the space id, so this overload saves into the user's own space.
     */
    public Box saveModel(String themeID, Box boxModel) throws AbstractIntegratedException, SubjectDataModelingException,
            CollaborationSpaceException {

        return saveModel(userContext.getUserId(), themeID, boxModel);
    }

    /**
     * Before taking the save lock, this checks the space's data-modeling lock for the theme,
     * validates the Box and confirms the caller owns the theme, so these failures never hold the
     * lock. It then locks, opens a transaction, runs doSave, and on success writes an operation
     * log after the transaction ends.
     */
    public Box saveModel(String spaceId, String themeID, Box boxModel) throws AbstractIntegratedException,
            SubjectDataModelingException, CollaborationSpaceException {

        // The key comes from getDataModelingLockedKey(themeID), the same key
        // getThemeLockedKeysWithoutPublish puts first in its list.
        getCollaborationSpaceDomain().checkSpaceResourceLock(spaceId,
                AbstractThemeManageDomain.getDataModelingLockedKey(themeID));
        checkBoxIllegalBeforeSave(boxModel);

        // The key combines the constant prefix, the account id and the theme id, so saves of
        // different themes, or of the same theme in other accounts, do not block each other.
        ILock saveModelLock = LockFactory.createLock(SUBJECT_SAVE_IMPORT_LOCK_KEY
                + userContext.getAccountId() + "." + themeID);
        // Stays false unless tryLock succeeds, so the finally block unlocks only a lock this call
        // actually holds, including when tryLock itself threw.
        boolean succeed = false;
        String userID = userContext.getUserId();
        ThemePO themePO;
        try {
            // The theme record is needed for its name, which is passed to doSave for the schedule
            // job, and for its group id, used by the operation log after the save.
            themePO = getThemeDomain().checkAndReturnOwnTheme(themeID);
        } catch (SQLException e) {
            throw new SubjectDataModelingException(e);
        }
        // doSave adds every persistent file it creates to this list, so each failure branch below
        // can delete exactly those files.
        List<IFile> saveQingFiles = new ArrayList<IFile>();
        Box box;
        try {
            // Waits up to 30000 for the lock. A false result raises IntegratedRuntimeException,
            // which is handled by one of the catch clauses below like any other failure inside the
            // try.
            succeed = saveModelLock.tryLock(30000);
            if (!succeed) {
                throw new IntegratedRuntimeException("lock QingTransactionLockSaveModel time out.");
            }
            // The transaction begins only after the lock is held, and the finally block ends it
            // before releasing the lock. The commit or rollback therefore finishes before another
            // save of the same theme can start.
            tx.beginRequired();
            box = this.doSave(spaceId, userID, themeID, themePO.getThemeName(), boxModel, saveQingFiles, null);
        } catch (SubjectDataModelingException e) {
            FileFactory.clearFile(saveQingFiles);
            tx.markRollback();
            throw e;
        } catch (AbstractIntegratedException e) {
            FileFactory.clearFile(saveQingFiles);
            tx.markRollback();
            throw e;
        } catch (QingFileStorageLimitException e) {
            tx.markRollback();
            throw new SubjectFileSizeLimitException(e);
        } catch (LockRequireException e) {
            FileFactory.clearFile(saveQingFiles);
            tx.markRollback();
            throw new SubjectDataModelingException(e);
        } catch (InterruptedException e) {
            FileFactory.clearFile(saveQingFiles);
            tx.markRollback();
            throw new SubjectDataModelingException(e);
        } catch (Exception e) {
            FileFactory.clearFile(saveQingFiles);
            tx.markRollback();
            throw new SubjectDataModelingException(e);
        } finally {
            tx.end();
            if (succeed) {
                saveModelLock.unlock();
            }
        }

        // Runs only after a successful save and after the transaction has ended, so a failure here
        // cannot roll back the saved model.
        addOpLog(userID, themePO.getGroupID(), themePO.getThemeName());
        return box;
    }

    /**
     * Logs an EDIT action with two parameters in this order: the theme name, then the group name.
     * Any exception, including a null group returned by the lookup, is swallowed so logging never
     * fails a save.
     */
    private void addOpLog(String userId, String groupId, String themeName) {
        try {
            ThemeGroupVO groupVO = getThemeGroupDao().loadThemeGroupByGroupId(groupId);
            List<String> params = new ArrayList<String>(2);
            params.add(themeName);
            params.add(groupVO.getThemeGroupName());
            OpLogUtil.addLog(new OpLogBO(OpLogActionType.EDIT, ManageOpLogEnum.EDIT_DATA_MODELING.getOpDesc(),
                    params));
        } catch (Exception e) {
            // ignore, 日志没记上就算了
        }
    }

    /**
     * Enforces two rules before anything is written. First, every top-level parent reached from a
     * business-type union entity must own a non-empty inner relation list in the Box. Second, the
     * extract user list must stay below the tenant's THEME_EXTRACT_USER_LIMIT. A breach throws
     * ModelPersistenceException.
     */
    private void checkBoxIllegalBeforeSave(Box box) throws ModelPersistenceException {
        List<AbstractEntity> entities = box.getEntities();

        List<UnionEntity> bizUnionEntityList = new ArrayList<UnionEntity>(10);
        // Entities are indexed by name so parent chains can be walked. If two entities share a
        // name, the later one replaces the earlier in the map.
        Map<String, AbstractEntity> entityMap = new HashMap<String, AbstractEntity>(10);
        for (AbstractEntity entity : entities) {
            entityMap.put(entity.getName(), entity);
            if (entity.isUnion()) {
                UnionEntity unionEntity = (UnionEntity) entity;
                if (unionEntity.getUnionType() == UnionEntityType.BIZ) {
                    bizUnionEntityList.add(unionEntity);
                }
            }
        }
        // For each business union entity with a parent, the loop climbs parent names until one has
        // no parent and records that last name. With A whose parent is B, and B whose parent is C,
        // and C with no parent, the recorded top is C. A business union entity with no parent is
        // skipped, so a root is checked only when some child reaches it.
        Set<String> topParentNames = new HashSet<String>(10);
        for (UnionEntity bizUnionEntity : bizUnionEntityList) {
            String parentUnionEntityName = bizUnionEntity.getParentName();
            if (null == parentUnionEntityName) {
                continue;
            }
            String topParentName = parentUnionEntityName;
            AbstractEntity parent;
            while (null != parentUnionEntityName) {
                parent = entityMap.get(parentUnionEntityName);
                topParentName = parentUnionEntityName;
                parentUnionEntityName = parent.getParentName();
            }
            topParentNames.add(topParentName);
        }
        // A top name passes when any relation record has a root name equal to it and at least one
        // relation. A null relation list makes every recorded top fail.
        List<BizUnionInnerEntityRelations> unionEntityUnitInnerRelations = box.getBizUnionInnerEntityRelations();
        for (String topUnionName : topParentNames) {
            boolean found = false;
            if (null != unionEntityUnitInnerRelations) {
                for (BizUnionInnerEntityRelations ir : unionEntityUnitInnerRelations) {
                    if (ir.getRootUnionEntityName().equals(topUnionName) && ir.getRelations().size() > 0) {
                        found = true;
                    }
                }
            }
            if (!found) {
                throw new ModelPersistenceException(
                        "illegal box model:biz union entity inner relation can not be found,union entity name:"
                                + topUnionName);
            }
        }

        // The limit check uses >=, so the size must be strictly less than the limit. With a limit
        // of 10, nine users pass and ten are rejected. A missing config or an empty user list
        // skips the check.
        ExtractConfig extractConfig = box.getExtractConfig();
        if (extractConfig != null) {
            if (CollectionUtils.isNotEmpty(extractConfig.getExtractUsers())) {
                int extractUserLimit = SystemPropertyUtil.getTenantInt(SystemProperties.THEME_EXTRACT_USER_LIMIT);
                if (extractConfig.getExtractUsers().size() >= extractUserLimit) {
                    throw new ModelPersistenceException("Extract user's size exceed limit");
                }
            }
        }

    }

    /**
     * Carries out the save steps without locking or starting a transaction, which are the caller's
     * job as in saveModel and doImport. It mutates boxModel, replacing temporary upload file urls
     * with persistent file names, and returns that same object. Every file it creates is added to
     * saveQingFiles for cleanup by the caller.
     */
    public Box doSave(String spaceId, String userID, String themeID, String themeName, Box boxModel,
            List<IFile> saveQingFiles, InputStream boxOrignalStream) throws ModelParseException,
            AbstractIntegratedException, SQLException, IOException, ScheduleModelParseException,
            ScheduleEngineException, ThemeManagementException, ModelPersistenceException,
            CollaborationSpaceException {
        // 写文件
        saveSubjectNewUploadDSFile(spaceId, themeID, boxModel, saveQingFiles);
        // 原始主题件数据
        Box originalBoxModel = null;
        // The stored model is read after new uploads are copied but before the new model is
        // written, so it still shows the previous state. A null stream means nothing was stored
        // yet, and the diff steps then treat every source as new.
        InputStream dbStream = getSubjectDao().loadSubjectModelStream(spaceId, themeID);
        if (dbStream != null) {
            originalBoxModel = BoxSerializationUtil.toModel(dbStream, true);
        }
        // 清除确认已经删去的文件数据
        clearOldSubjectDSFile(boxModel, originalBoxModel);
        // 这里需要先清理数据文件
        clearAllScheduleFile(themeID);
        // Needs the original model to compute which sources were added or removed. It may copy
        // more files into saveQingFiles.
        saveUserRecentUsedSources(spaceId, userID, boxModel, themeID, saveQingFiles, originalBoxModel);
        // boxOrignalStream is passed straight to the DAO; saveModel and doImport pass null.
        getSubjectDao().saveSubjectModel(themeID, boxModel, boxOrignalStream);

        this.getThemeDao().updateModifyDate(themeID);
        // Replaces the theme's macro references with the macro uids collected from the saved Box.
        updateMacroReference(themeID, boxModel);
        // 需要唤醒定时器
        String creator = getCollaborationSpaceDomain().getSpaceCreator(spaceId);
        // pkId and themeID are both the theme id. The job runs as the space creator rather than
        // the user who saved, so extraction follows the space owner.
        wakenSchedule(boxModel, themeID, themeID, themeName, creator, spaceId);
        // 处理保存模型后的其它业务操作
        SubjectManageHandlesFactory.createHandlers(tx, dbExecutor, userContext).
                handleAfterSaveModel(themeID, boxModel, originalBoxModel);
        return boxModel;
    }

    /**
     * Removes everything tied to a subject in this order: schedule data files, data-source files
     * of the stored model, the schedule job, the subject record, then the space's recent-used
     * entries. The model is loaded before the record is deleted so the later steps still know its
     * sources.
     */
    public void clearOldSubjectData(String spaceId, String subjectId) throws AbstractIntegratedException, SQLException,
            ModelParseException, ScheduleEngineException, EncryptedLicenseCheckException {
        // 清理 数据文件
        clearAllScheduleFile(subjectId);
        // 原始主题件数据
        Box originBoxModel = getSubjectDao().loadSubjectModelIncludePreset(spaceId, subjectId);
        // 清理数据源文件
        clearAllSubjectDSFile(spaceId, subjectId, originBoxModel);
        // 清理定时配置
        clearScheduleJob(subjectId);
        // 清理Subject Data
        getSubjectDao().deleteSubject(subjectId);
        // 清理最近使用项
        deleteSpaceRecentUsedSources(spaceId, subjectId, originBoxModel);
    }

    /**
     * Saves the macro uids collected from the Box as the theme's references. A null Box, which
     * doCopy can pass, leaves the references unchanged.
     */
    private void updateMacroReference(String themeID, Box boxModel) throws AbstractIntegratedException, SQLException {
        MacroCommonDomain macroDomain = new MacroCommonDomain(dbExecutor, this.userContext);
        if (boxModel != null) {
            List<String> macroUids = boxModel.collectMacroUid();
            macroDomain.saveDataModelingRef(themeID, macroUids);
        }
    }

    /**
     * Diffs the new sources against the stored model by source hash code. Removed or replaced
     * hashes are deleted from the user's recent-used list. New sources have their files copied
     * when needed and are then added to that list.
     */
    private void saveUserRecentUsedSources(String spaceId, String userId, Box boxModel, String themeId,
            List<IFile> saveQingFiles, Box originalBoxModel)
            throws ModelParseException, AbstractIntegratedException, SQLException, ThemeManagementException {

        List<AbstractSource> paramsSources = boxModel.getSources();
        // 新增项 check
        List<AbstractSource> newSourceList = getNewSources(paramsSources, originalBoxModel);
        // delete 项 check
        Set<String> haveDeletedSourceSet = getHaveDeletedSources(paramsSources, originalBoxModel);
        // Deletions run before insertions, so a file source whose url changed is first removed
        // under its hash and then added back with the new file.
        if (!haveDeletedSourceSet.isEmpty()) {
            getSubjectDao().deleteUserRecentUsedSources(haveDeletedSourceSet, spaceId,
                    userId, themeId);
        }
        if (!newSourceList.isEmpty()) {
            // Copying first can rewrite a new source's file url, so the recent-used record stores
            // the copied file's name.
            copyFileUploadTypeSource(spaceId, userId, themeId, newSourceList, saveQingFiles);
            getSubjectDao().saveUserRecentUsedSource(spaceId, userId, newSourceList, themeId);
        }
    }

    /**
     * A source counts as new when its hash is absent from the stored model, or when both are file
     * sources, the stored url is non-empty and the url differs. Sources with a null hash and
     * business-meta sources are never returned.
     */
    private List<AbstractSource> getNewSources(List<AbstractSource> paramsSources, Box originalBoxModel) {
        if (paramsSources.isEmpty()) {
            return Collections.emptyList();
        }
        Map<String, AbstractSource> orginSourceMap = new HashMap<String, AbstractSource>();
        if (originalBoxModel != null && !originalBoxModel.getSources().isEmpty()) {
            List<AbstractSource> oldSources = originalBoxModel.getSources();
            for (AbstractSource oldSource : oldSources) {
                // If two stored sources share a hash, the later one replaces the earlier and is
                // the one compared against.
                orginSourceMap.put(oldSource.getSourceHashCode(), oldSource);
            }
        }
        List<AbstractSource> newSourceList = new ArrayList<AbstractSource>();
        for (AbstractSource newSource : paramsSources) {
            String paramsSourceHashCode = newSource.getSourceHashCode();
            if (paramsSourceHashCode == null || newSource instanceof AbstractBizMetaSource) {
                continue;
            }
            AbstractSource originSource = orginSourceMap.get(paramsSourceHashCode);
            // 是否已经有了
            if (originSource == null) {
                newSourceList.add(newSource);
                continue;
            }
            // 同一文件源的文件地址变化时视为新增
            if (originSource instanceof FileSource
                    && newSource instanceof FileSource) {
                String originSourceFileUrl = ((FileSource) originSource).getFileUrl();
                String newSourceFileUrl = ((FileSource) newSource).getFileUrl();
                // For example, a stored url "a" and a new url "b" make the source new. An empty
                // stored url never does, so a first-time url is not counted here.
                if (StringUtils.isNotEmpty(originSourceFileUrl) && !originSourceFileUrl.equals(newSourceFileUrl)) {
                    newSourceList.add(newSource);
                }
            }
        }
        return newSourceList;
    }

    /**
     * Covers three cases. With no stored sources, nothing is deleted. With no new sources, every
     * stored hash is returned without filtering by type. Otherwise, a stored hash is returned when
     * the new model lacks it or when a same-hash file source now has a different non-empty url.
     */
    private Set<String> getHaveDeletedSources(List<AbstractSource> paramsSources, Box originalBoxModel) {
        Set<String> deletedSourceCodes = new HashSet<String>();
        // 历史没有任何源
        if (originalBoxModel == null || originalBoxModel.getSources().isEmpty()) {
            return deletedSourceCodes;
        }
        // 历史所有的源都没有了
        List<AbstractSource> originalSources = originalBoxModel.getSources();
        if (paramsSources.isEmpty()) {
            for (AbstractSource deletedSource : originalSources) {
                deletedSourceCodes.add(deletedSource.getSourceHashCode());
            }
            return deletedSourceCodes;
        }
        // 历史有源，当前也有源
        Map<String, AbstractSource> newSourceMap = new HashMap<String, AbstractSource>(16);
        // Only sources with a hash that are not business-meta are indexed, so a stored
        // business-meta source never finds a match and its hash is reported as deleted.
        for (AbstractSource newSource : paramsSources) {
            String newSourceCode = newSource.getSourceHashCode();
            if (newSourceCode == null || newSource instanceof AbstractBizMetaSource) {
                continue;
            }
            newSourceMap.put(newSourceCode, newSource);
        }
        // 依据当前源进行对比处理
        for (AbstractSource originalSource : originalSources) {
            String originalSourceCode = originalSource.getSourceHashCode();
            AbstractSource newSource = newSourceMap.get(originalSourceCode);
            // 当前没有了
            if (newSource == null) {
                deletedSourceCodes.add(originalSourceCode);
                continue;
            }
            if (newSource instanceof FileSource
                    && originalSource instanceof FileSource) {
                // 历史文件上传
                String newSourceFileUrl = ((FileSource) newSource).getFileUrl();
                String originalSourceFileUrl = ((FileSource) originalSource).getFileUrl();
                // This mirrors getNewSources: after a url change from "a" to "b", the hash appears
                // in both the deleted set and the new list, so the recent-used entry is replaced.
                if (StringUtils.isNotEmpty(newSourceFileUrl) && !newSourceFileUrl.equals(originalSourceFileUrl)) {
                    deletedSourceCodes.add(originalSourceCode);
                }
            }
        }
        return deletedSourceCodes;

    }

    /**
     * Only file-savable sources are looked at. The DAO flag, read from the recent-used data for
     * this hash and path, decides whether the file must be copied into the theme. copyFile then
     * rewrites the source's url and records the new file for cleanup.
     */
    private void copyFileUploadTypeSource(String spaceId, String userId, String themeId,
            List<AbstractSource> newSources, List<IFile> saveQingFile)
            throws ModelParseException, AbstractIntegratedException, SQLException, ThemeManagementException {
        for (AbstractSource newSource : newSources) {
            if (newSource instanceof IFileSavable) {
                String newPath = ((IFileSavable) newSource).getFileUrl();
                String hashCode = newSource.getSourceHashCode();
                boolean isFromToUserRecentUsedSourceFlag = getSubjectDao().getFromToUserRecentUsedSourceFlag(spaceId,
                        userId, themeId, hashCode, newPath);
                if (isFromToUserRecentUsedSourceFlag) {
                    copyFile(newSource, spaceId, themeId, saveQingFile);
                }
            }

        }
    }

    /**
     * Deletes the persistent data-source file of every stored file-savable source whose url no
     * longer appears on any file-savable source in the new model. It runs after
     * saveSubjectNewUploadDSFile, so new uploads are already compared by their persistent names.
     * Without a stored model nothing is deleted.
     */
    private void clearOldSubjectDSFile(Box newBoxModel, Box originalBoxModel) {
        if (null == originalBoxModel) {
            return;
        }
        List<AbstractSource> oldSources = originalBoxModel.getSources();
        List<AbstractSource> newSources = newBoxModel.getSources();
        for (AbstractSource oldSource : oldSources) {
            if (oldSource instanceof IFileSavable) {
                boolean isDeleteFlag = true;
                String oldPath = ((IFileSavable) oldSource).getFileUrl();
                for (AbstractSource newSource : newSources) {
                    if (newSource instanceof IFileSavable) {
                        String newPath = ((IFileSavable) newSource).getFileUrl();
                        if (newPath != null && newPath.equals(oldPath)) {
                            isDeleteFlag = false;
                            break;
                        }
                    }
                }
                // 当前已经为源设置的已经没有了，清理数据文件
                if (isDeleteFlag) {
                    // 清理相关的文件
                    IFileUpdater fileUpdater = FileFactory.newFileUpdater(userContext,
                            PersistentFileType.DATAMODELING_DS, oldPath);
                    // Deletes the file without a per-user ownership check, so files uploaded by
                    // other members of the space are removed too.
                    fileUpdater.deleteIgnoreUserId();
                }

            }
        }
    }

    /**
     * A file-savable source whose url is not yet a persistent data-source file is treated as a
     * fresh upload. Its temporary upload file is copied into a new persistent file owned by this
     * theme and space, the file is recorded for cleanup, and the source's url is replaced by the
     * persistent name. Sources already stored persistently, or with no temporary file either, are
     * left as they are.
     */
    private void saveSubjectNewUploadDSFile(String spaceId, String themeId, Box boxModel, List<IFile> saveQingFile)
            throws IOException {
        List<AbstractSource> sourceList = boxModel.getSources();
        if (sourceList != null) {
            for (AbstractSource source : sourceList) {
                String displayName = null;
                if (source instanceof IFileSavable) {
                    String tempFilePathName = ((IFileSavable) source).getFileUrl();
                    displayName = ((IFileSavable) source).getFileName();
                    IFileVisitor file = FileFactory.newFileVisitor(PersistentFileType.DATAMODELING_DS,
                            tempFilePathName);
                    if (!file.exists()) {
                        FileResourceInfo resourceInfo = new FileResourceInfo();
                        resourceInfo.setDisplayName(displayName);
                        resourceInfo.setFromId(themeId);
                        resourceInfo.setSpaceId(spaceId);
                        resourceInfo.setFromType(ResourceFromType.THEME);
                        IFile qingFile = FileFactory.newPersistentFile(userContext, resourceInfo,
                                PersistentFileType.DATAMODELING_DS);
                        IFileVisitor fileTemp = FileFactory.newFileVisitor(TempFileType.UPLOAD, tempFilePathName);
                        // Without a temporary upload under that name, the source keeps its url and
                        // nothing is recorded.
                        if (fileTemp.exists()) {
                            FileFactory.copy(fileTemp, qingFile, true);
                            saveQingFile.add(qingFile);
                            ((IFileSavable) source).setFileName(displayName);
                            ((IFileSavable) source).setFileUrl(qingFile.getName());
                        }
                    }

                }

            }
        }
    }

    /**
     * The job keyed by pkId is deleted first, and a new one is saved only when the Box has a
     * schedule with a period. Clearing the schedule therefore cancels extraction. The job's user
     * list starts with userID and adds the extract users when checkUserRelated finds
     * user-dependent content. Nothing happens when no schedule engine is configured.
     */
    public void wakenSchedule(Box boxModel, String pkId, String themeID, String themeName, String userID,
            String spaceId)
            throws AbstractIntegratedException, ScheduleModelParseException, ScheduleEngineException {
        if (scheduleEngine != null) {
            scheduleEngine.deleteJob(userContext, null, pkId);
            Schedule schedule = boxModel.getSchedule();
            if (schedule != null && schedule.getPeriod() != null) {
                // These keys make up the job parameter set; "extractThemeData" names the job type
                // and pkId also keys the deleteJob call above.
                Map<String, Object> params = new HashMap<String, Object>(4);
                params.put("JobType", "extractThemeData");
                params.put("themeId", themeID);
                params.put("userId", userID);
                params.put("name", themeName);
                params.put("pkId", pkId);
                params.put("spaceId", spaceId);
                AbstractJobParam jobParam = scheduleEngine.createJobParam(params);
                List<String> extractUserIds = new ArrayList<String>(4);
                extractUserIds.add(userID);
                ExtractConfig extractConfig = boxModel.getExtractConfig();
                if (extractConfig != null) {
                    // The extract config's users are added only when the model's results depend on
                    // the user; otherwise one run as userID serves everyone.
                    if (checkUserRelated(boxModel)) {
                        extractUserIds.addAll(extractConfig.getExtractUserIds());
                    }
                }
                scheduleEngine.saveJob(extractUserIds, userContext.getTenantId(), schedule, jobParam);
            }
        }
    }

    /**
     * Schedule data files are removed first, then the model is loaded so its data-source files,
     * job and recent-used entries can be cleared before the subject record is deleted. Schemas
     * tagged with the theme, related configurations, path references, handler data and macro
     * references follow. SQL, parse and schedule errors become ThemeManagementException.
     */
    @Override
    protected void doDelete(String spaceId, ThemeVO themeVO) throws ThemeManagementException,
            AbstractIntegratedException {

        try {
            String themeID = themeVO.getThemeID();
            // 这里需要先清理数据文件
            clearAllScheduleFile(themeID);
            // Loaded before deleteSubject so that the file cleanup, the recent-used cleanup and
            // the handlers still see the sources.
            Box originBoxModel = getSubjectDao().loadSubjectModelIncludePreset(spaceId, themeID);
            // 清理数据源文件
            clearAllSubjectDSFile(spaceId, themeID, originBoxModel);
            // 清理定时配置
            clearScheduleJob(themeID);
            // 清理最近使用项
            deleteSpaceRecentUsedSources(spaceId, themeID, originBoxModel);
            getSubjectDao().deleteSubject(themeID);
            // 删除映射主题
            getSchemaManageDao().deleteSchemaByBizTag(themeID);
            // 删除接入
            getLappDomain().updateAllConfigStateByTagId(spaceId, themeID);
            // 将引用从id还原为路径
            updateDsbFullPath(themeVO.getThemeGroupID(), themeID, themeVO.getThemeName());
            // 清理历史业务数据
            SubjectManageHandlesFactory.createHandlers(tx, dbExecutor, userContext)
                    .handleAfterDeleteTheme(originBoxModel, themeID);
            // 删除宏
            deleteMacroRef(themeID);

        } catch (SQLException e) {
            throw new ThemeManagementException(e);
        } catch (ModelParseException e) {
            throw new ThemeManagementException(e);
        } catch (ScheduleEngineException e) {
            throw new ThemeManagementException(e);
        }
    }

    /**
     * Deletes the themes one by one. The first failure propagates and the rest of the list is not
     * processed.
     */
    @Override
    protected void doDelete(String spaceId, final List<ThemeVO> themeList) throws ThemeManagementException,
            AbstractIntegratedException {
        for (ThemeVO theme : themeList) {
            this.doDelete(spaceId, theme);
        }
    }

    /**
     * Removes every macro reference recorded for the theme.
     */
    private void deleteMacroRef(String themeID) throws AbstractIntegratedException, SQLException {
        MacroCommonDomain macroDomain = new MacroCommonDomain(dbExecutor, this.userContext);
        macroDomain.deleteReference(themeID);
    }

    /**
     * Collects the hash of every stored source and deletes the space's recent-used entries for
     * those hashes under this theme. With no model or no sources, nothing is deleted.
     */
    private void deleteSpaceRecentUsedSources(String spaceId, String themeId, Box originBoxModel)
            throws ModelParseException, AbstractIntegratedException, SQLException {
        if (originBoxModel != null && !originBoxModel.getSources().isEmpty()) {
            Set<String> originSourceSet = new HashSet<String>(16);
            for (AbstractSource originSource : originBoxModel.getSources()) {
                originSourceSet.add(originSource.getSourceHashCode());
            }
            getSubjectDao().deleteSpaceRecentUsedSources(originSourceSet, spaceId, themeId);
        } else {
            return;
        }
    }

    /**
     * Overwriting an existing subject drops the schemas tagged with its id, so an import brings in
     * its own schemas.
     */
    @Override
    protected void doOverwrite(String themeID) throws AbstractIntegratedException, SQLException {
        getSchemaManageDao().deleteSchemaByBizTag(themeID);
    }

    /**
     * Writes the theme into the zip under "<group folder>/<theme name>": "qing-theme.xml" with the
     * properties, "<name>.qing-datamodeling" with the Box, each data-source file under its own
     * url, then the "qing-schema" folder, and publish info when requested. For group folder "g"
     * and theme "Sales", the model entry is g/Sales/Sales.qing-datamodeling, joined with
     * File.separator.
     */
    @Override
    public void exportTheme(String themeGroupName, String themeGroupFolderPath, ThemeVO themeVo, boolean needPublish,
            ZipOutputStream zos) throws ExportThemeException, AbstractIntegratedException {
        String themeId = themeVo.getThemeID();
        String themeName = themeVo.getThemeName();
        ExportThemeModel themeProperty = new ExportThemeModel();
        themeProperty.setName(themeName);
        themeProperty.setId(themeId);
        themeProperty.setDescription(themeVo.getDescription());
        themeProperty.setThemeType(themeVo.getThemeType());
        // Preset themes are written with the system namespace and all others with the user
        // namespace, so an import can tell them apart.
        String nameSpace = themeVo.isPreset() ? NameSpace.system.toPersistance() : NameSpace.user.toPersistance();
        themeProperty.setNameSpace(nameSpace);
        String subjectFolderPath = themeGroupFolderPath + File.separator + themeName;
        String modelFileName = themeName + ".qing-datamodeling";
        // When isFileNameAccept rejects the theme name, a random UUID replaces it for both the
        // folder and the model file. The real name still travels in the theme XML.
        if (!isFileNameAccept(themeName)) {
            String exportThemeFolderUuid = UUID.randomUUID().toString();
            modelFileName = exportThemeFolderUuid + ".qing-datamodeling";
            subjectFolderPath = themeGroupFolderPath + File.separator + exportThemeFolderUuid;
        }
        try {

            IXmlElement themePropertyElement = themeProperty.toXml();
            String subjectPropertyPath = subjectFolderPath + File.separator + "qing-theme.xml";
            zos.putNextEntry(new ZipEntry(subjectPropertyPath));
            XmlUtil.save(themePropertyElement, zos);
            // Without a stored model, only the theme properties, the schemas and any publish info
            // are exported.
            Box exportBox = getSubjectDao().loadSubjectModel(themeId);
            if (exportBox != null) {
                // 导出主题元数据文件
                String etBoxPath = subjectFolderPath + File.separator + modelFileName;
                IXmlElement etBoxElement = exportBox.toXml();
                zos.putNextEntry(new ZipEntry(etBoxPath));
                XmlUtil.save(etBoxElement, zos);

                // 导出数据源文件
                writeSubjectDataSourceFiles(exportBox, zos);
            }
            // 导出主题的引擎数据
            String schemaFolder = subjectFolderPath + File.separator + "qing-schema";
            // Preset themes have their schemas looked up under the preset user, all others under
            // the current user.
            String queryUserId = themeVo.isPreset() ? IntegratedHelper.getPresetUserId() : userContext.getUserId();
            getSchemaImExportDomain().exportSchema(queryUserId, themeId, schemaFolder, zos);
            // 导出发布信息
            if (needPublish) {
                // Each publish record is exported by the import/export domain that the factory
                // builds for its target type. A type with no domain, where the factory returns
                // null, is skipped silently.
                List<PublishPO> publishInfos = this.getCommonPublishDomain().loadPublishInfos(
                        themeVo.getThemeID(),
                        themeVo.getSpaceId());
                for (int i = 0; i < publishInfos.size(); i++) {
                    PublishPO publishInfo = publishInfos.get(i);
                    AbstractPublishTargetImexportDomain publishTargetImexportDomain = PublishTargetImexportDomainFactory
                            .createPublishTargetImexportDomain(userContext, tx, dbExecutor, scheduleEngine,
                                    publishInfo.getPublishTargetType());
                    if (publishTargetImexportDomain != null) {
                        publishTargetImexportDomain.doExportPublishInfo(zos, themeGroupName, publishInfo, themeVo,
                                subjectFolderPath);
                    }

                }
            }
        } catch (AbstractIntegratedException e) {
            throw e;
        } catch (Exception e) {
            throw new ExportThemeException(e);
        }
    }

    /**
     * The session stores, under the zip file's name, a JSON map from "<namespace>/<theme path>" to
     * strings of the form "refFromId,uid,kind". Every entry for this theme is pointed at the
     * imported theme id. Afterwards the path references are rewritten to the id using the new name
     * when one was given, else the original name.
     */
    private void updateDsbRefToIdOfImport(SubjectImportModel exportSubjectCollectModel)
            throws AbstractIntegratedException, ImportThemeException, SQLException {
        IFileVisitor zipFile = exportSubjectCollectModel.getZipFile();
        String themePath = (exportSubjectCollectModel.getNameSpace() + "/" + exportSubjectCollectModel.getThemePath());
        String themeId = exportSubjectCollectModel.getThemeID();
        @SuppressWarnings("unchecked")
        Map<String, List<String>> cacheDsbId = (Map<String, List<String>>) JsonUtil.decodeFromString(
                SessionUtil.get(zipFile.getName()),
                Map.class);
        if (cacheDsbId != null) {
            if (cacheDsbId.containsKey(themePath)) {
                List<String> dsbIdAndUids = cacheDsbId.get(themePath);
                for (int i = 0; i < dsbIdAndUids.size(); i++) {
                    // For example, "d1,u7,dsb" becomes ids ["d1", "u7", "dsb"], which updateRef
                    // reads by position.
                    String[] ids = dsbIdAndUids.get(i).split(",");
                    this.updateRef(ids, themeId);
                }
                cacheDsbId.remove(themePath);
            }
        }
        String subjectName = exportSubjectCollectModel.getThemeNewName() == null
                ? exportSubjectCollectModel.getThemeName() : exportSubjectCollectModel.getThemeNewName();
        // 更新默认的数据库报表路径
        this.updateDsbRefToId(exportSubjectCollectModel.getThemeGroupId(), themeId, subjectName);

    }

    /**
     * Position 0 is the referring record's id, position 1 the reference uid, and position 2 the
     * kind. "dsb" updates a dashboard reference by dsbId, and "publishDsb" updates a published one
     * by publishId. Any other kind throws a RuntimeException, and SQL errors become
     * ImportThemeException. The full path is cleared so only the id remains.
     */
    private void updateRef(String[] ids, String refToId) throws ImportThemeException, AbstractIntegratedException {
        String refFromId = ids[0];
        String uid = ids[1];
        ReferenceMap ref = new ReferenceMap();
        ref.setRefToFullPath(null);
        ref.setRefToId(refToId);
        ref.setUid(uid);
        try {
            if ("dsb".equals(ids[2])) {
                ref.put("dsbId", refFromId);
                getDashboardDao().updateRef(ref);
            } else if ("publishDsb".equals(ids[2])) {
                ref.put("publishId", refFromId);
                getDashboardPublishDao().updateRef(ref);
            } else {
                throw new RuntimeException("do something.");
            }
        } catch (SQLException e) {
            throw new ImportThemeException(e);
        }
    }

    /**
     * Each schema read from the zip is imported with its bytes and its outside references. The
     * "fullPath" of every reference is added to the import model's map path set, so duplicates
     * collapse. The schema is retagged to the imported theme id and owned by the current user
     * before importSchema runs.
     */
    private void importSubjectSchema(SubjectImportModel exportSubjectCollectModel)
            throws AbstractIntegratedException, SQLException, IOException {
        String themeId = exportSubjectCollectModel.getThemeID();
        String userID = userContext.getUserId();
        // 导入主题的引擎关系 reference map file uid
        LinkedHashMap<String, SubjectSchemaImportModel> subjectSchemaImportModel = exportSubjectCollectModel
                .getSchemaImportModels();
        if (null != subjectSchemaImportModel && !subjectSchemaImportModel.isEmpty()) {
            for (Map.Entry<String, SubjectSchemaImportModel> entry : subjectSchemaImportModel.entrySet()) {
                SubjectSchemaImportModel schemaImportModel = subjectSchemaImportModel.get(entry.getKey());
                byte[] content = schemaImportModel.getSchemaContent();
                SchemaBO bo = schemaImportModel.getSchemaBO();
                ExportSchemaProperty exportSchemaProperty = schemaImportModel.getSchemaProperty();
                List<Map<String, String>> outSideRefList = null;
                if (null != exportSchemaProperty) {
                    outSideRefList = exportSchemaProperty.getReference();
                    Set<String> mapPaths = exportSubjectCollectModel.getMapPath();
                    if (null != outSideRefList && outSideRefList.size() > 0) {
                        for (int i = 0; i < outSideRefList.size(); i++) {
                            Map<String, String> outSideRef = outSideRefList.get(i);
                            String mapPath = outSideRef.get("fullPath");
                            mapPaths.add(mapPath);
                        }
                    }
                }
                // Retagging to the new theme id is what lets doOverwrite and doDelete find these
                // schemas later through deleteSchemaByBizTag.
                bo.setBizTag(themeId);
                bo.setUserId(userID);
                getSchemaImExportDomain().importSchema(bo, outSideRefList, content);
            }
        }
    }

    /**
     * Nothing is imported when the collected model has no Box. Otherwise it saves the model,
     * imports the schemas and publish info, rewires stored references, and last copies the
     * data-source files from the zip. One file list is shared by all steps, so any failure removes
     * every file written so far.
     */
    @Override
    protected void doImport(final AbstractThemeImportModel exportThemeCollectModel)
            throws ImportThemeException, AbstractIntegratedException {
        SubjectImportModel exportSubjectCollectModel = (SubjectImportModel) exportThemeCollectModel;
        String userID = userContext.getUserId();
        String themeId = exportThemeCollectModel.getThemeID();
        String themeName = exportThemeCollectModel.getThemeName();
        IFileVisitor zipFile = exportSubjectCollectModel.getZipFile();
        Box box = exportSubjectCollectModel.getBox();
        if (null != box) {
            // Runs before doSave and rewrites each file source's url to a new persistent file
            // name. The model is therefore saved pointing at files that importThemeFile fills
            // last.
            ExportFileInfo exportFileInfo = getSourceFileName(userContext, exportThemeCollectModel.getSpaceId(), themeId,
                    themeName, box);
            List<IFile> successImportFiles = new ArrayList<IFile>();
            // 出错时需要清除已保存的文件
            try {
                this.doSave(exportThemeCollectModel.getSpaceId(), userID, themeId, themeName, box, successImportFiles,
                        null);
                // 引擎数据
                importSubjectSchema(exportSubjectCollectModel);
                doImportPublishInfo(exportSubjectCollectModel, successImportFiles);
                //更新保存的reference map
                updateDsbRefToIdOfImport(exportSubjectCollectModel);
                // 文件导入
                importThemeFile(exportFileInfo, zipFile, successImportFiles);
            } catch (AbstractIntegratedException e) {
                FileFactory.clearFile(successImportFiles);
                throw e;
            } catch (ImportThemeException e) {
                FileFactory.clearFile(successImportFiles);
                throw e;
            } catch (QingFileStorageLimitException e) {
                FileFactory.clearFile(successImportFiles);
                throw new ImportThemeFileSizeLimitException(e);
            } catch (Exception e) {
                FileFactory.clearFile(successImportFiles);
                throw new ImportThemeException(e);
            }
        }
    }

    /**
     * Builds two parallel lists for file-savable sources, the url from the exported model at index
     * i and the new persistent file at the same index. It mutates each source's url to the new
     * file's name. Sources of other types are left alone and add no entries.
     */
    private static ExportFileInfo getSourceFileName(UserContext userContext, String spaceId, String themeId,
            String themeName, Box box) {
        ExportFileInfo exportFileInfo = new ExportFileInfo();
        List<AbstractSource> sources = box.getSources();
        List<String> originalFileUrls = new ArrayList<String>();
        List<IFile> newFileUrls = new ArrayList<IFile>();
        for (AbstractSource source : sources) {
            if (source instanceof IFileSavable) {
                String oldFileUrl = ((IFileSavable) source).getFileUrl();
                originalFileUrls.add(oldFileUrl);
                String originalFileName = ((IFileSavable) source).getFileName();
                FileResourceInfo resourceInfo = new FileResourceInfo();
                resourceInfo.setDisplayName(originalFileName);
                resourceInfo.setFromId(themeId);
                resourceInfo.setSpaceId(spaceId);
                resourceInfo.setFromType(ResourceFromType.THEME);
                IFile qingFile = FileFactory.newPersistentFile(userContext, resourceInfo,
                        PersistentFileType.DATAMODELING_DS);

                ((IFileSavable) source).setFileUrl(qingFile.getName());
                newFileUrls.add(qingFile);
            }

        }
        exportFileInfo.setThemeId(themeId);
        exportFileInfo.setThemeName(themeName);
        exportFileInfo.setOriginalFileUrls(originalFileUrls);
        exportFileInfo.setNewFileUrls(newFileUrls);
        return exportFileInfo;
    }

    /**
     * Reads the whole zip once. When an entry's name equals an original url, the entry's bytes are
     * written to the paired new file, which is recorded for cleanup. This works because
     * writeSubjectDataSourceFiles named those entries by url. Entries that match nothing are
     * skipped, and break stops at the first match.
     */
    private static void importThemeFile(ExportFileInfo exportFileInfo, IFileVisitor zipFile,
            List<IFile> successImportFiles) throws ImportThemeFileParseException, ImportThemeFileSizeLimitException {
        InputStream in = null;
        ZipInputStream zis = null;
        try {
            in = zipFile.getInputStream();
            zis = new ZipInputStream(in);
            ZipEntry zipEntry = null;

            List<String> originalFileUrls = exportFileInfo.getOriginalFileUrls();
            List<IFile> newFileUrls = exportFileInfo.getNewFileUrls();
            while ((zipEntry = zis.getNextEntry()) != null) {
                String fileUrl = zipEntry.getName();
                for (int i = 0; i < originalFileUrls.size(); i++) {
                    String originalFileUrl = originalFileUrls.get(i);
                    if (fileUrl.equals(originalFileUrl)) {
                        IFile themeFile = newFileUrls.get(i);
                        themeFile.write(new CopyWriteCall(zis, false), true);
                        successImportFiles.add(themeFile);
                        break;
                    }
                }
            }

        } catch (QingFileStorageLimitException e) {
            // A storage limit hit while writing is reported as a size-limit import error; any
            // other I/O failure is reported as a file-parse error.
            throw new ImportThemeFileSizeLimitException(e);
        } catch (IOException e) {
            throw new ImportThemeFileParseException(e);
        } finally {
            CloseUtil.close(new Closeable[]{in});
        }
    }

    /**
     * Deletes the theme's data records but only collects file paths into the caller's list, so the
     * caller decides when to remove those files.
     */
    public void collectScheduleFileAndRecord(String themeID, List<String> dataModelingQSGarbage)
            throws AbstractIntegratedException, SQLException {
        getSubjectDao().deleteSubjectDataByThemeId(themeID);
        List<String> filePaths = getSubjectDao().findAllDataPath(themeID);
        dataModelingQSGarbage.addAll(filePaths);
        List<String> boxModelPaths = getSubjectDao().findAllScheduleBoxFile(themeID, null);
        dataModelingQSGarbage.addAll(boxModelPaths);
    }

    /**
     * Deletes every data file and every schedule model file the DAO lists for the theme, right
     * away and without a user check. The records themselves are kept.
     */
    private void clearAllScheduleFile(String themeID) throws AbstractIntegratedException, SQLException {
        List<String> filePaths = getSubjectDao().findAllDataPath(themeID);
        for (String filePath : filePaths) {
            IFileUpdater fileUpdater = FileFactory.newFileUpdater(userContext,
                    PersistentFileType.DATAMODELING_QS, filePath);
            fileUpdater.deleteIgnoreUserId();
        }
        List<String> boxModelPaths = getSubjectDao().findAllScheduleBoxFile(themeID, null);
        for (String boxModelFile : boxModelPaths) {
            IFileUpdater fileUpdater = FileFactory.newFileUpdater(userContext,
                    PersistentFileType.DATAMODELING_QS, boxModelFile);
            fileUpdater.deleteIgnoreUserId();
        }
    }

    /**
     * Deletes the persistent data-source file of each file-savable source. A null model does
     * nothing.
     */
    private void clearAllSubjectDSFile(String spaceId, String themeID, Box boxModel)
            throws ModelParseException, AbstractIntegratedException, SQLException {
        if (null == boxModel) {
            return;
        }
        List<AbstractSource> sources = boxModel.getSources();
        for (AbstractSource source : sources) {
            if (source instanceof IFileSavable) {
                String filePath = ((IFileSavable) source).getFileUrl();
                IFileUpdater fileUpdater = FileFactory.newFileUpdater(userContext,
                        PersistentFileType.DATAMODELING_DS, filePath);
                fileUpdater.deleteIgnoreUserId();
            }
        }
    }

    /**
     * Removes the theme's job keyed by its id; with no engine there is nothing to remove.
     */
    private void clearScheduleJob(String themeID) throws AbstractIntegratedException, ScheduleEngineException {
        if (scheduleEngine != null) {
            scheduleEngine.deleteJob(userContext, null, themeID);
        }
    }

    /**
     * Copies a subject from "spaceId" to "toSpaceId", both defaulting to the current user id when
     * absent from params. Data-source files are copied into the target, a rollback that deletes
     * them is registered, and the model is saved under the new id. A job is created when a
     * schedule exists, then path and macro references are updated.
     */
    @Override
    protected void doCopy(Map<String, String> params, String oldId, String newId, ThemePO themePO,
            List<IFileRollback> rollbackCollector)
            throws ThemeManagementException, AbstractIntegratedException {
        String userId = userContext.getUserId();
        String spaceId = params.getOrDefault("spaceId", userId);
        String toSpaceId = params.getOrDefault("toSpaceId", userId);
        // parseBoolean is true only for "true", ignoring case, so a missing "analysisCase" means
        // schemas are not copied.
        boolean needSchema = Boolean.parseBoolean(params.get("analysisCase"));
        InputStream dbStream = null;
        Box boxModel = null;
        try {
            dbStream = getSubjectDao().loadSubjectModelStream(spaceId, oldId);
            if (dbStream != null) {
                boxModel = BoxSerializationUtil.toModel(dbStream, true);
            }
            if (needSchema) {
                getSchemaManageDao().copySchema(userId, oldId, newId);
            }
        } catch (ModelParseException e) {
            throw new ThemeManagementException(e);
        } catch (SQLException e) {
            throw new ThemeManagementException(e);
        }
        if (null != boxModel) {
            List<AbstractSource> sources = boxModel.getSources();
            List<IFile> saveQingFile = new ArrayList<IFile>();
            for (AbstractSource source : sources) {
                // Each file-savable source whose file exists gets a copy owned by the new theme,
                // and its url in boxModel is rewritten before the model is saved.
                copyFile(source, toSpaceId, newId, saveQingFile);
            }
            // Registered before the model save, so the caller can delete the copied files if the
            // save or any later step fails.
            QingFileRollback fileRollback = new QingFileRollback(saveQingFile);
            rollbackCollector.add(fileRollback);
            try {
                // A second stream of the old stored model is loaded and passed to the DAO together
                // with the modified Box.
                getSubjectDao().saveSubjectModel(newId, boxModel, getSubjectDao().loadSubjectModelStream(spaceId,
                        oldId));
            } catch (SQLException e) {
                throw new ThemeManagementException(e);
            } catch (ModelPersistenceException e) {
                throw new ThemeManagementException(e);
            }
            Schedule schedule = boxModel.getSchedule();
            // Unlike wakenSchedule in doSave, the job runs as the copying user rather than the
            // space creator, and no existing job is deleted first.
            if (scheduleEngine != null) {
                if (schedule != null && schedule.getPeriod() != null) {
                    Map<String, Object> param = new HashMap<String, Object>();
                    param.put("JobType", "extractThemeData");
                    param.put("pkId", newId);
                    param.put("themeId", newId);
                    param.put("userId", userId);
                    param.put("name", themePO.getThemeName());
                    param.put("spaceId", toSpaceId);
                    AbstractJobParam jobParam = scheduleEngine.createJobParam(param);
                    try {
                        List<String> extractUserIds = new ArrayList<String>(4);
                        extractUserIds.add(userId);
                        ExtractConfig extractConfig = boxModel.getExtractConfig();
                        if (extractConfig != null) {
                            if (checkUserRelated(boxModel)) {
                                extractUserIds.addAll(extractConfig.getExtractUserIds());
                            }
                        }

                        scheduleEngine.saveJob(extractUserIds, userContext.getTenantId(), boxModel.getSchedule(),
                                jobParam);
                    } catch (ScheduleEngineException e) {
                        throw new ThemeManagementException(e);
                    } catch (ScheduleModelParseException e) {
                        throw new ThemeManagementException(e);
                    }
                }
            }
        }
        // Runs even when no model was found; updateMacroReference then skips the null Box.
        updateDsbRefToId(themePO.getGroupID(), newId, themePO.getThemeName());
        try {
            updateMacroReference(newId, boxModel);
        } catch (SQLException e) {
            throw new ThemeManagementException(e);
        }
    }

    /**
     * Copies one file-savable source's persistent file into a new file owned by themeId and
     * spaceId. The new file is recorded before writing so a partly written file is still cleaned
     * up. The source url is changed only after the write succeeds, and a missing source file
     * leaves the source untouched.
     */
    private void copyFile(AbstractSource source, String spaceId, String themeId, List<IFile> saveQingFile)
            throws ThemeManagementException {
        if (source instanceof IFileSavable) {
            String oldFileUrl = ((IFileSavable) source).getFileUrl();
            String fileName = ((IFileSavable) source).getFileName();
            IFileVisitor file = FileFactory.newFileVisitor(PersistentFileType.DATAMODELING_DS, oldFileUrl);
            if (file.exists()) {
                FileResourceInfo resourceInfo = new FileResourceInfo();
                resourceInfo.setDisplayName(fileName);
                resourceInfo.setFromId(themeId);
                resourceInfo.setSpaceId(spaceId);
                resourceInfo.setFromType(ResourceFromType.THEME);
                IFile themeFile = FileFactory.newPersistentFile(userContext, resourceInfo,
                        PersistentFileType.DATAMODELING_DS);
                saveQingFile.add(themeFile);
                try {
                    themeFile.write(new CopyWriteCall(file.getInputStream(), true), true);
                } catch (QingFileStorageLimitException e) {
                    // The size limit becomes ThemeFileSizeLimitException; other I/O errors become
                    // ThemeManagementException.
                    throw new ThemeFileSizeLimitException(e);
                } catch (IOException e) {
                    throw new ThemeManagementException(e);
                }
                ((IFileSavable) source).setFileUrl(themeFile.getName());
            }

        }
    }

    /**
     * Keeps the list of files written during a copy and deletes them all when the caller rolls the
     * copy back.
     */
    private static class QingFileRollback implements IFileRollback {

        private List<IFile> saveQingFiles;

        public QingFileRollback(List<IFile> saveQingFiles) {
            this.saveQingFiles = saveQingFiles;
        }

        @Override
        public void rollback() {
            FileFactory.clearFile(saveQingFiles);
        }
    }

    /**
     * Each existing data-source file is stored as a zip entry named by its url with no folder
     * prefix, which is the name importThemeFile matches on. Missing files are skipped. Each stream
     * is closed once copied, and the finally block closes one left open by a failure.
     */
    private void writeSubjectDataSourceFiles(Box box, ZipOutputStream zos) throws IOException {
        List<AbstractSource> sources = box.getSources();
        InputStream is = null;
        try {
            for (AbstractSource source : sources) {
                if (source instanceof IFileSavable) {
                    String filePath = ((IFileSavable) source).getFileUrl();
                    IFileVisitor file = FileFactory.newFileVisitor(PersistentFileType.DATAMODELING_DS,
                            filePath);
                    if (file.exists()) {
                        is = file.getInputStream();
                        zos.putNextEntry(new ZipEntry(filePath));
                        IOUtil.copy(is, zos);

                        CloseUtil.close(new Closeable[]{is});
                        is = null;
                    }
                }
            }
        } finally {
            CloseUtil.close(new Closeable[]{is});
            is = null;
        }
    }

    /**
     * References can hold a theme in three path forms: "<group>/<name>", the same with the user
     * namespace in front, or a JSON PathModel. All three are replaced with the theme id. A missing
     * group does nothing, and a SQL failure is only logged.
     */
    public void updateDsbRefToId(String groupId, String themeId, String themeName) throws AbstractIntegratedException {
        try {
            ThemeGroupVO themeGroupVO = getThemeGroupDao().loadThemeGroupByGroupId(groupId);
            if (themeGroupVO != null) {
                String fullPath = themeGroupVO.getThemeGroupName() + "/" + themeName;
                String fullPathWithNameSpace = NameSpace.user.toPersistance() + "/" + fullPath;
                PathModel pathModel = new PathModel();
                pathModel.setNameSpace(NameSpace.user.toPersistance());
                pathModel.setGroupName(themeGroupVO.getThemeGroupName());
                pathModel.setName(themeName);
                // 将引用路径替换为id
                ISwitchPathAndIdHandler switchPathAndIdHandler = getSwitchPathAndIdHandler();
                switchPathAndIdHandler.replacePersistentPathToId(fullPath, themeId, null);
                switchPathAndIdHandler.replacePersistentPathToId(fullPathWithNameSpace, themeId, null);
                switchPathAndIdHandler.replacePersistentPathToId(JsonUtil.encodeToString(pathModel), themeId, null);
            }
        } catch (SQLException e) {
            LogUtil.error("fail to load subject group", e);
        }
    }

    /**
     * Turns id references back into the JSON PathModel form only, not the plain path strings. A
     * missing group does nothing, and SQL failures are logged.
     */
    private void updateDsbFullPath(String groupId, String themeId, String themeName)
            throws AbstractIntegratedException {
        try {
            ThemeGroupVO themeGroupVO = getThemeGroupDao().loadThemeGroupByGroupId(groupId);
            if (themeGroupVO != null) {
                PathModel pathModel = new PathModel();
                pathModel.setNameSpace(NameSpace.user.toPersistance());
                pathModel.setGroupName(themeGroupVO.getThemeGroupName());
                pathModel.setName(themeName);
                // 将引用id替换为路径
                ISwitchPathAndIdHandler switchPathAndIdHandler = getSwitchPathAndIdHandler();
                switchPathAndIdHandler.replacePersistentIdToPath(JsonUtil.encodeToString(pathModel), themeId, null);
            }
        } catch (SQLException e) {
            LogUtil.error("fail to load subject group", e);
        }
    }

    /**
     * After the theme record is saved or updated, references that use its path are switched to its
     * id.
     */
    @Override
    protected void doSaveOrUpdate(ThemePO themePO) throws AbstractIntegratedException {
        updateDsbRefToId(themePO.getGroupID(), themePO.getThemeID(), themePO.getThemeName());
    }

    /**
     * After a move, references using the path in the new group are switched to the id.
     */
    @Override
    protected void doMove(String groupID, String themeID, String themeName) throws AbstractIntegratedException {
        updateDsbRefToId(groupID, themeID, themeName);
    }

    public void deleteUserRecentUsedSourceBySpaceId(String spaceId) throws AbstractIntegratedException, SQLException {
        getSubjectDao().deleteUserRecentUsedSourceBySpaceId(spaceId);
    }

    /**
     * Gathers each map referenced by the theme's schemas, source argument 1, and when withPublish
     * is set also by its publish schemas, loaded with type argument 5. mapIdList deduplicates
     * across calls. A map id is added even when the map cannot be loaded, so it is not looked up
     * again.
     */
    @Override
    public void collectExportMapModel(ThemeVO themeVo, List<ExportMapModel> exportMapModels, List<String> mapIdList,
            boolean withPublish) throws AbstractIntegratedException, SQLException {
        int source = 1;
        String userId = userContext.getUserId();
        String queryUserId = (themeVo.isPreset() ? IntegratedHelper.getPresetUserId() : userId);
        List<OutsideReference> outSideRefList = getSchemaDao().loadSchemaRefByTagId(themeVo.getThemeID(), source);
        for (int k = 0; k < outSideRefList.size(); k++) {
            OutsideReference outSideRef = outSideRefList.get(k);
            String mapId = outSideRef.getRefToId();
            // indexOf scans the list, so each check costs one pass over the ids gathered so far.
            if (mapIdList.indexOf(mapId) == -1) {
                ExportMapModel exportMapModel = getMapManageDao().loadMapWithGroupName(mapId);
                if (exportMapModel != null) {
                    exportMapModels.add(exportMapModel);
                }
                mapIdList.add(mapId);
            }
        }
        if (withPublish) {
            List<PublishPO> publishInfos = getPublishInfoDao().loadPublishInfos(themeVo.getThemeID(),
                    5,
                    queryUserId);
            for (int t = 0; t < publishInfos.size(); t++) {
                PublishPO publishPO = publishInfos.get(t);
                String schemaId = publishPO.getSchemaId();
                List<OutsideReference> outSidePublishRefList = getSchemaDao().loadSchemaRef(schemaId);
                for (int g = 0; g < outSidePublishRefList.size(); g++) {
                    OutsideReference outSideRef = outSidePublishRefList.get(g);
                    String mapId = outSideRef.getRefToId();
                    if (mapIdList.indexOf(mapId) == -1) {
                        ExportMapModel exportMapModel = getMapManageDao().loadMapWithGroupName(mapId);
                        if (exportMapModel != null) {
                            exportMapModels.add(exportMapModel);
                        }
                        mapIdList.add(mapId);
                    }
                }
            }
        }
    }

    /**
     * Inside one transaction, repoints the map references, of ref type "0", held by the subject's
     * own schemas and by its published schemas. A reference's full path is first looked up in
     * importMapId. Otherwise the path is split as namespace/group/name to find an existing map,
     * and unresolved references are left unchanged.
     */
    @Override
    public void updateMapRef(Map<String, String> importMapId, String subjectId)
            throws AbstractIntegratedException, SQLException {
        String refType = "0";
        try {
            tx.beginRequired();
            String userId = userContext.getUserId();
            int source = 1;
            ArrayList<SchemaBO> schemaBoList = getSchemaManageDao().loadSchemaAttrs(subjectId, userId, source);
            for (int i = 0; i < schemaBoList.size(); i++) {
                SchemaBO schemaBO = schemaBoList.get(i);
                String schemaId = schemaBO.getfId();
                Map<String, OutsideReference> outSideRefList = getSchemaManageDao().loadSchemaRefWithFId(schemaId,
                        refType);
                for (Map.Entry<String, OutsideReference> entry : outSideRefList.entrySet()) {
                    OutsideReference outSideRef = outSideRefList.get(entry.getKey());
                    String mapId = importMapId.get(outSideRef.getRefToFullPath());
                    if (mapId != null) {
                        getSchemaManageDao().updateSchemaRef(mapId, entry.getKey());
                    } else {
                        String fullPath = outSideRef.getRefToFullPath();
                        if (!StringUtils.isBlank(fullPath)) {
                            // For "ns/Maps/China", path[0] is turned into a namespace code, "Maps"
                            // is the group and "China" the map name.
                            String[] path = fullPath.split("/");
                            String nameSpace = ImportUtil.getNameSpaceCode(path[0]);
                            String mapGroupName = path[1];
                            String mapName = path[2];
                            ExportMapModel exportMapModel = getMapManageDao().loadMapByNameAndGroupName(mapGroupName,
                                    mapName,
                                    nameSpace);
                            if (exportMapModel != null) {
                                mapId = exportMapModel.getMapId();
                                getSchemaManageDao().updateSchemaRef(mapId, entry.getKey());
                            }
                        }
                    }

                }
            }
            // 更新发布信息中的地图引用
            List<PublishPO> publishPOs = getPublishInfoDao().loadPublishInfos(subjectId,
                    5,
                    userId);
            for (int i = 0; i < publishPOs.size(); i++) {
                PublishPO publishPO = publishPOs.get(i);
                String schemaId = publishPO.getSchemaId();
                Map<String, OutsideReference> outSideRefList = getSchemaManageDao().loadSchemaRefWithFId(schemaId,
                        refType);
                for (Map.Entry<String, OutsideReference> entry : outSideRefList.entrySet()) {
                    OutsideReference outSideRef = outSideRefList.get(entry.getKey());
                    String mapId = importMapId.get(outSideRef.getRefToFullPath());
                    if (mapId != null) {
                        getSchemaManageDao().updateSchemaRef(mapId, entry.getKey());
                    } else {
                        String fullPath = outSideRef.getRefToFullPath();
                        if (!StringUtils.isBlank(fullPath)) {
                            String[] path = fullPath.split("/");
                            String nameSpace = ImportUtil.getNameSpaceCode(path[0]);
                            String mapGroupName = path[1];
                            String mapName = path[2];
                            ExportMapModel exportMapModel = getMapManageDao().loadMapByNameAndGroupName(mapGroupName,
                                    mapName,
                                    nameSpace);
                            if (exportMapModel != null) {
                                mapId = exportMapModel.getMapId();
                                getSchemaManageDao().updateSchemaRef(mapId, entry.getKey());
                            }
                        }
                    }

                }
            }
        } catch (AbstractIntegratedException e) {
            tx.markRollback();
            throw e;
        } catch (SQLException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }

    }

    public List<ThemePO> getThemeList(Set<String> themeIds) throws AbstractIntegratedException, SQLException {
        return getThemeDao().getThemeList(themeIds);
    }

    /**
     * Looks in temporary uploads first and then in persistent data-source files, returning 0 when
     * neither exists. The length is cast to int, and any failure is rethrown as IOException.
     */
    public int getFileSize(final String fileUrl) throws IOException {
        try {
            IFileVisitor file = FileFactory.newFileVisitor(TempFileType.UPLOAD, fileUrl);
            if (!file.exists()) {
                file = FileFactory.newFileVisitor(PersistentFileType.DATAMODELING_DS, fileUrl);
            }
            if (!file.exists()) {
                return 0;
            }
            return (int) file.getLength();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Streams the file into a new temporary export file and returns that file's name. On failure
     * the export file is removed and the error rethrown as IOException. The stream is closed
     * before the writer, and the writer gets the failure, or null on success.
     */
    public String downloadFile(final String fileUrl, final String originFilename, final String extensionPluginInfo)
            throws IOException {
        IFileWriter fileWriter = null;
        IFile exportFile = null;
        OutputStream fos = null;
        Exception exception = null;
        try {
            exportFile = FileFactory.newTempFile(TempFileType.EXPORT);
            fileWriter = exportFile.createWriter();
            fos = fileWriter.getOutputStream();
            doDownloadFile(fileUrl, fos, originFilename, extensionPluginInfo);
            return exportFile.getName();
        } catch (Exception e) {
            exception = e;
            FileFactory.clearFile(exportFile);
            throw new IOException(e);
        } finally {
            CloseUtil.close(new Closeable[]{fos});
            if (fileWriter != null) {
                fileWriter.close(exception);
                fileWriter = null;
            }
        }

    }

    /**
     * Resolves the url like getFileSize and writes nothing when no file exists. When an extension
     * plugin is registered and extensionPluginInfo is not blank, the info is Base64-decoded and
     * the plugin runs first; it may swap the input stream. The chosen stream is copied in
     * 1024-byte chunks and the output flushed.
     */
    public void doDownloadFile(final String fileUrl, final OutputStream fos, final String originFilename,
            final String extensionPluginInfo) throws IOException {

        InputStream fis = null;
        try {// 判断是否存在临时文件
            IFileVisitor file = FileFactory.newFileVisitor(TempFileType.UPLOAD, fileUrl);
            if (!file.exists()) {
                file = FileFactory.newFileVisitor(PersistentFileType.DATAMODELING_DS, fileUrl);
            }
            if (file.exists()) {
                fis = file.getInputStream();
                IFileExtensionPlugin plugin = FileExtensionPluginManager.getPlugin();
                if (plugin != null && StringUtils.isNotBlank(extensionPluginInfo)) {
                    FileContext fileContext = new FileContext();
                    fileContext.setFilename(originFilename);
                    fileContext.setExtensionInfo(StringUtils.decodeBase64ToString(extensionPluginInfo));
                    fileContext.setInputStream(fis);
                    plugin.beforeDownloadFile(fileContext);
                    if (fileContext.getInputStream() != null) {
                        fis = fileContext.getInputStream();
                    }
                }
                byte[] buffer = new byte[1024];
                int len;

                // read returns -1 only at end of stream, so the loop copies every chunk, including
                // one shorter than the buffer.
                while ((len = fis.read(buffer)) > -1) {
                    fos.write(buffer, 0, len);
                }
                fos.flush();
            }
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            CloseUtil.close(new Closeable[]{fis});
        }
    }

    /**
     * Loads the common macros whose uids appear in the Box. Any error is logged and gives an empty
     * list, so checkUserRelated then finds no user-related macros.
     */
    private List<Macro> getMacros(Box box) {
        try {
            List<String> macroUidList = box.collectMacroUid();
            return getMacroCommonDomain().loadCommonMacroByUid(macroUidList);
        } catch (Exception e) {
            LogUtil.error("load macro error", e);
        }
        return Collections.emptyList();
    }

    /**
     * Returns null when loading fails or the macro cannot be read, and the failure is logged.
     */
    private SQLMacro getSqlMacro(String macroId) {
        try {
            return (SQLMacro) getSqlMacroDomain().loadMacro(macroId);
        } catch (Exception e) {
            LogUtil.error("load sql macro error", e);
        }
        return null;
    }

    /**
     * Returns true at the first sign that results depend on the current user, checking in order: a
     * source that reports user relation, an entity filter that matches a system variable, an
     * entity macro, or a SQL macro whose content uses a system variable. wakenSchedule and doCopy
     * use it to decide whether extract users get the job.
     */
    public boolean checkUserRelated(Box box) {
        // 检查source中的用户相关性
        for (AbstractSource source : box.getSources()) {
            if (source.checkUserRelated()) {
                return true;
            }
        }

        // 检查实体过滤条件中的用户相关性
        for (AbstractEntity entity : box.getEntities()) {
            List<FilterItem> filters = entity.getFilters();
            for (FilterItem filter : filters) {
                // Only a filter that is both a variable match and a system-variable value counts;
                // other filters do not make the model user-related.
                if (FilterItem.CompareOp.VARIABALE_MATCH == filter.getCompareOp()
                        && ValueMode.SystemVar == filter.getValueMode()) {
                    return true;
                }
            }
        }

        // 检查宏中的用户相关性
        List<Macro> macroList = getMacros(box);
        for (Macro macro : macroList) {
            if (macro instanceof EntityMacro) {
                return true;
            } else if (macro instanceof SQLMacro) {
                SQLMacro sqlMacro = getSqlMacro(macro.getFid());
                if (sqlMacro != null && SQLHelper.isSystemVarUsedInSql(sqlMacro.getContent())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Turns the flat detail rows into a group, theme, schema tree, keeping groups in first-seen
     * order. Themes are keyed by group id joined to theme id. Rows (g1, t1, s1), (g1, t1, s2) and
     * (g1, t2, null) give one group holding t1 with two schemas and t2 with an empty schema list.
     */
    public List<SubjectGroupDTO> listSubjectGroupDTO(String userId, Integer schemaSource)
            throws AbstractIntegratedException, SQLException {
        List<SubjectDetailVO> subjectDetailVOS = getSubjectDao().listSubjectDetail(userId, schemaSource);
        List<SubjectGroupDTO> subjectGroupDTOS = new ArrayList<>(8);
        Map<String, SubjectGroupDTO> groupMap = new HashMap<>(8);
        Map<String, SubjectGroupDTO.SubjectDTO> themeMap = new HashMap<>(16);
        for (SubjectDetailVO vo : subjectDetailVOS) {
            SubjectGroupDTO subjectGroupDTO = groupMap.get(vo.getThemeGroupId());
            if (subjectGroupDTO == null) {
                subjectGroupDTO = new SubjectGroupDTO();
                subjectGroupDTO.setThemeGroupId(vo.getThemeGroupId());
                subjectGroupDTO.setThemeGroupName(vo.getThemeGroupName());
                subjectGroupDTO.setThemes(new ArrayList<SubjectGroupDTO.SubjectDTO>(16));
                subjectGroupDTOS.add(subjectGroupDTO);
                groupMap.put(vo.getThemeGroupId(), subjectGroupDTO);
            }
            SubjectGroupDTO.SubjectDTO subjectDTO = themeMap.get(vo.getThemeGroupId() + vo.getThemeId());
            if (subjectDTO == null) {
                subjectDTO = new SubjectGroupDTO.SubjectDTO();
                subjectDTO.setThemeId(vo.getThemeId());
                subjectDTO.setThemeName(vo.getThemeName());
                subjectDTO.setSchemas(new ArrayList<SubjectGroupDTO.SchemaDTO>(8));
                subjectGroupDTO.getThemes().add(subjectDTO);
                themeMap.put(vo.getThemeGroupId() + vo.getThemeId(), subjectDTO);
            }
            if (vo.getSchemaId() != null) {
                SubjectGroupDTO.SchemaDTO schemaDTO = new SubjectGroupDTO.SchemaDTO();
                schemaDTO.setSchemaId(vo.getSchemaId());
                schemaDTO.setSchemaName(vo.getSchemaName());
                subjectDTO.getSchemas().add(schemaDTO);
            }
        }
        return subjectGroupDTOS;
    }

    /**
     * Builds one table description per entity of the theme's Box. An absent Box or one with no
     * entities gives an empty list.
     */
    public List<SubjectMetaTableDTO> listSubjectMeta(String spaceId, String themeId)
            throws AbstractIntegratedException, SQLException, ModelParseException,
            EncryptedLicenseCheckException {
        Box box = getThemeDomain().getBox(spaceId, themeId);
        List<SubjectMetaTableDTO> subjectMetaTableDTOS = new ArrayList<>(8);
        if (box != null && CollectionUtils.isNotEmpty(box.getEntities())) {
            for (AbstractEntity entity : box.getEntities()) {
                subjectMetaTableDTOS.add(getSubjectMetaTable(entity));
            }
        }
        return subjectMetaTableDTOS;
    }

    /**
     * The SUBJECT_REJECT_IDS property holds a JSON object from account id to subject ids, such as
     * {"acc1":["s1","s2"]}. For account "acc1", "s2" returns true and "s3" false. A blank property
     * or an unlisted account returns false.
     */
    public boolean checkSubjectIsRejectPrepareData(String subjectId) {
        String rejectIdsMap = SystemPropertyUtil.getString(SystemProperties.SUBJECT_REJECT_IDS);
        if (StringUtils.isNotBlank(rejectIdsMap)) {
            Map<String, List<String>> map = (Map<String, List<String>>) JsonUtil.decodeFromString(rejectIdsMap,
                    Map.class);
            List<String> rejectIds = map.get(userContext.getAccountId());
            if (rejectIds != null) {
                if (rejectIds.contains(subjectId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies the entity's name, alias and parent name, plus one field per property. An entity with
     * no properties gets an empty field list.
     */
    private SubjectMetaTableDTO getSubjectMetaTable(AbstractEntity entity) {
        List<SubjectMetaTableDTO.SubjectMetaField> fields = new ArrayList<>(32);
        if (CollectionUtils.isNotEmpty(entity.getProperties())) {
            for (Property property : entity.getProperties()) {
                fields.add(getSubjectMetaField(property));
            }
        }
        SubjectMetaTableDTO subjectMetaTableDTO = new SubjectMetaTableDTO();
        subjectMetaTableDTO.setName(entity.getName());
        subjectMetaTableDTO.setDisplayName(entity.getAlias());
        subjectMetaTableDTO.setParentName(entity.getParentName());
        subjectMetaTableDTO.setFields(fields);
        return subjectMetaTableDTO;
    }

    /**
     * The data type is stored in its persistence form instead of the enum.
     */
    private SubjectMetaTableDTO.SubjectMetaField getSubjectMetaField(Property property) {
        SubjectMetaTableDTO.SubjectMetaField subjectMetaField = new SubjectMetaTableDTO.SubjectMetaField();
        subjectMetaField.setName(property.getName());
        subjectMetaField.setDisplayName(property.getAlias());
        subjectMetaField.setDataType(property.getDataType().toPersistence());
        return subjectMetaField;
    }

    /**
     * Lists the lock keys a theme operation must check: the data-modeling key first, then one
     * schema key per designing schema and one per pushed schema, in that order.
     */
    @Override
    public List<String> getThemeLockedKeysWithoutPublish(String themeId)
            throws AbstractIntegratedException, SQLException {
        List<String> needLockedKeys = new ArrayList<>();
        //数据建模锁
        needLockedKeys.add(AbstractThemeManageDomain.getDataModelingLockedKey(themeId));
        //设计中
        List<SchemaBO> designingSchemas = getSchemaDao().getDesigningSchemaByThemeId(themeId);
        designingSchemas.stream().map(schemaBO -> AbstractThemeManageDomain.getSchemaLockedKey(schemaBO.getfId()))
                .forEach(needLockedKeys::add);
        //发布中
        List<SchemaBO> pushedSchemas = getSchemaDao().getPushedSchemaByThemeId(themeId);
        pushedSchemas.stream().map(schemaBO -> AbstractThemeManageDomain.getSchemaLockedKey(schemaBO.getfId()))
                .forEach(needLockedKeys::add);
        return needLockedKeys;
    }

    /**
     * Delegates to the DAO lookup of all subjects in the given space.
     */
    public List<SubjectBO> getSubjectBOs(String spaceId) throws AbstractIntegratedException, SQLException {
        return getSubjectDao().getSubjectBySpaceId(spaceId);
    }
}
