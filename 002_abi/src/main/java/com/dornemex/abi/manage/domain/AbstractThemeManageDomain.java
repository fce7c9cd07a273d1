/*
 * Manages themes: creating, renaming, copying, moving, importing from zip archives and deleting
 * them singly or in batches, with collaboration locks checked before moves and batch deletes. Each
 * public operation runs its database work between tx.beginRequired and tx.end, marks the
 * transaction for rollback on failure, and writes its operation log only after the transaction has
 * ended. Subclasses supply the type-specific content through the abstract do* hooks, which run
 * inside those transactions. Import is two-phase: collectImportModels fills pre-created import
 * models from the archive, then doImportTheme resolves group and theme rows per model before
 * calling doImport. DAOs and collaborating domains are built lazily from the four shared context
 * fields.
 */
package com.dornemex.abi.manage.domain;

import com.dornemex.abi.collaboration.domain.CollaborationLockDomain;
import com.dornemex.abi.collaboration.domain.CollaborationSpaceDomain;
import com.dornemex.abi.collaboration.model.CollaborationLock;
import com.dornemex.abi.collaboration.model.CollaborationSpacePO;
import com.dornemex.abi.collaboration.model.SpaceType;
import com.dornemex.abi.common.constants.SystemProperties;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.i18n.model.MultiLangEnumBridge;
import com.dornemex.abi.common.lock.ILock;
import com.dornemex.abi.common.lock.LockFactory;
import com.dornemex.abi.common.namespace.NameSpace;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.stream.EncryptedStreamUtil;
import com.dornemex.abi.imexport.model.po.AbstractPublishModel;
import com.dornemex.abi.imexport.util.ImExportUtil;
import com.dornemex.abi.manage.dao.IThemeDao;
import com.dornemex.abi.manage.dao.IThemeGroupDao;
import com.dornemex.abi.manage.dao.impl.ThemeDaoImpl;
import com.dornemex.abi.manage.dao.impl.ThemeGroupDaoImpl;
import com.dornemex.abi.manage.exception.ExportThemeException;
import com.dornemex.abi.manage.exception.ImportThemeException;
import com.dornemex.abi.manage.exception.ThemeGroupDuplicateNameException;
import com.dornemex.abi.manage.exception.ThemeGroupNotFoundException;
import com.dornemex.abi.manage.exception.ThemeManagementException;
import com.dornemex.abi.manage.exception.ThemeNameDuplicateException;
import com.dornemex.abi.manage.exception.ThemeNameLengthExceedLimitException;
import com.dornemex.abi.manage.exception.ThemeNotFoundException;
import com.dornemex.abi.manage.exception.ThemeOperateNotSupportedException;
import com.dornemex.abi.manage.exception.ThemeSpaceNotFoundException;
import com.dornemex.abi.manage.imexport.collector.DashboardCollectorGetter;
import com.dornemex.abi.manage.imexport.collector.ICollectable;
import com.dornemex.abi.manage.imexport.collector.SubjectCollectorGetter;
import com.dornemex.abi.manage.imexport.domain.ImExportDomain;
import com.dornemex.abi.manage.imexport.model.po.ExportThemeGroupModel;
import com.dornemex.abi.manage.imexport.model.po.ExportThemeModel;
import com.dornemex.abi.manage.imexport.model.runtime.AbstractPublishImportModel;
import com.dornemex.abi.manage.imexport.model.runtime.AbstractThemeImportModel;
import com.dornemex.abi.manage.imexport.model.vo.ExportThemeVO;
import com.dornemex.abi.manage.model.ThemeGroupPO;
import com.dornemex.abi.manage.model.ThemeGroupVO;
import com.dornemex.abi.manage.model.ThemePO;
import com.dornemex.abi.manage.model.ThemeVO;
import com.dornemex.abi.manage.oplog.ManageOpLogEnum;
import com.dornemex.abi.map.dao.MapManageDao;
import com.dornemex.abi.map.imexport.model.ExportMapModel;
import com.dornemex.abi.oplog.model.OpLogActionType;
import com.dornemex.abi.oplog.model.OpLogBO;
import com.dornemex.abi.publish.PublishManageDomainFactory;
import com.dornemex.abi.publish.dao.PublishInfoDao;
import com.dornemex.abi.publish.dao.PublishOperPermissionsDao;
import com.dornemex.abi.publish.dao.PublishPermissionDao;
import com.dornemex.abi.publish.domain.AbstractPublishManageDomain;
import com.dornemex.abi.publish.domain.CommonPublishDomain;
import com.dornemex.abi.publish.exception.PublishException;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.publish.model.PublishVO;
import com.dornemex.abi.publish.target.AbstractPublishTargetImexportDomain;
import com.dornemex.abi.publish.target.PublishTargetDomainFactory;
import com.dornemex.abi.publish.target.PublishTargetImexportDomainFactory;
import com.dornemex.abi.publish.target.analysiscenter.domain.AnalysisCenterManageDomain;
import com.dornemex.abi.publish.target.card.domain.AbstractCardManageDomain;
import com.dornemex.abi.publish.target.lapp.LappDomain;
import com.dornemex.abi.publish.util.PublishUtil;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.schema.dao.SchemaManageDao;
import com.dornemex.abi.schema.domain.SchemaDomain;
import com.dornemex.abi.subject.exception.SubjectNotFoundException;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.OpLogUtil;
import com.dornemex.abi.util.StringUtils;
import com.dornemex.abi.util.SystemPropertyUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 主题管理相关逻辑抽象类，主题管理的实际逻辑由底层的领域服务组成
 */
public abstract class AbstractThemeManageDomain implements IThemeManageDomain {
    /**
     * Shared context used by every lazy getter below. The no-arg constructor leaves all four null,
     * so a subclass using it must assign them before the first getter call, because each getter
     * captures the values once and caches the resulting object.
     */
    protected UserContext userContext;
    protected ITransactionManagement tx;
    protected IDBExecutor dbExecutor;
    protected IScheduleEngine scheduleEngine;

    /**
     * Prefixes that keep data-modeling and dashboard lock keys for the same theme id distinct in
     * the collaboration lock store.
     */
    private static final String DATA_MODELING_LOCKED_KEY_PREFIX = "dataModeling-";
    private static final String DASHBOARD_LOCKED_KEY_PREFIX = "dashboard-";

    /**
     * Builds the data-modeling lock key by plain concatenation, e.g. themeId "t1" gives
     * "dataModeling-t1".
     */
    public static String getDataModelingLockedKey(String themeId) {
        return DATA_MODELING_LOCKED_KEY_PREFIX + themeId;
    }

    /**
     * Ids that PublishUtil.isPublish recognises are used as the lock key unchanged; any other id
     * gets the dashboard prefix, e.g. "t1" gives "dashboard-t1".
     */
    public static String getDashboardLockedKey(String themeId) {
        if(PublishUtil.isPublish(themeId)){
            return themeId;
        }
        return DASHBOARD_LOCKED_KEY_PREFIX + themeId;
    }

    /**
     * Converts a lock into the map shape used by callers, with keys holderName, isUserAcquiredLock
     * and lockType (the enum's value). A null lock yields an empty map rather than null.
     */
    public static Map<String, Object> lockToVO(CollaborationLock lock) {
        Map<String, Object> lockVO = new HashMap<>();
        if (lock != null) {
            lockVO.put("holderName", lock.getHolderName());
            lockVO.put("isUserAcquiredLock", lock.isUserAcquiredLock());
            lockVO.put("lockType", lock.getLockType().getValue());
        }
        return lockVO;
    }

    /**
     * Delegates to SchemaDomain so schema lock keys built here match those built by the schema
     * module itself.
     */
    public static String getSchemaLockedKey(String schemaId) {
        return SchemaDomain.getSchemaLockedKey(schemaId);
    }

    /**
     * Collaborators created on first use by the getters below and then reused for the life of this
     * instance; the getters check and assign without synchronization.
     */
    private IThemeDao iThemeDao;
    private IThemeGroupDao iThemeGroupDao;
    private PublishInfoDao publishInfoDao;
    private PublishPermissionDao publishPermissionDao;
    private CommonPublishDomain commonPublishDomain;
    private LappDomain lappDomain;
    private PublishOperPermissionsDao publishOperPermissionsDao;
    private AbstractCardManageDomain cardManageDomain;
    private AnalysisCenterManageDomain analysisCenterManageDomain;
    private AbstractPublishManageDomain appMenuManageDomain;
    private CollaborationLockDomain collaborationLockDomain;
    private CollaborationSpaceDomain collaborationSpaceDomain;
    private SchemaDomain schemaDomain;

    public AbstractThemeManageDomain(UserContext userContext, ITransactionManagement tx, IDBExecutor dbExecutor, IScheduleEngine scheduleEngine) {
        this.userContext = userContext;
        this.tx = tx;
        this.dbExecutor = dbExecutor;
        this.scheduleEngine = scheduleEngine;
    }

    public AbstractThemeManageDomain() {
    }

    /**
     * Created once from the dbExecutor present at the first call; later changes to dbExecutor do
     * not reach the cached DAO.
     */
    protected IThemeDao getThemeDao() {
        if (iThemeDao == null) {
            this.iThemeDao = new ThemeDaoImpl(dbExecutor);
        }
        return iThemeDao;
    }

    protected IThemeGroupDao getThemeGroupDao() {
        if (iThemeGroupDao == null) {
            iThemeGroupDao = new ThemeGroupDaoImpl(dbExecutor);
        }
        return iThemeGroupDao;
    }

    protected PublishInfoDao getPublishInfoDao() {
        if (publishInfoDao == null) {
            publishInfoDao = new PublishInfoDao(dbExecutor);
        }
        return publishInfoDao;
    }

    private PublishPermissionDao getPublishPermissionDao() {
        if (publishPermissionDao == null) {
            publishPermissionDao = new PublishPermissionDao(dbExecutor);
        }
        return publishPermissionDao;
    }

    private CommonPublishDomain getcommonPublishDomain() {
        if (commonPublishDomain == null) {
            commonPublishDomain = new CommonPublishDomain(userContext, tx, dbExecutor);
        }
        return commonPublishDomain;
    }

    private SchemaManageDao schemaDao;

    protected SchemaManageDao getSchemaDao() {
        if(schemaDao == null){
            schemaDao = new SchemaManageDao(dbExecutor);
        }
        return schemaDao;
    }

    private MapManageDao mapManageDao;

    protected MapManageDao getMapManageDao() {
        if (mapManageDao == null) {
            // MapManageDao receives its executor through a setter rather than its constructor, so
            // both steps must run before the DAO is cached.
            mapManageDao = new MapManageDao();
            mapManageDao.setDBExecutor(dbExecutor);
        }
        return mapManageDao;
    }

    protected LappDomain getLappDomain() {
        if (lappDomain == null) {
            lappDomain = new LappDomain(userContext, tx, dbExecutor, scheduleEngine);
        }
        return lappDomain;
    }

    private AbstractCardManageDomain getCardDomain() {
        if (cardManageDomain == null) {
            // Obtained from the publish-manage factory with code 5 and cast to the card domain;
            // addDelLog uses it to look up publish records and write delete logs.
            cardManageDomain = (AbstractCardManageDomain)(PublishManageDomainFactory.getPublishManageDomain(5,userContext,tx,dbExecutor,null));
        }
        return cardManageDomain;
    }
    private AbstractPublishManageDomain getAppMenuManageDomain() {
        if (appMenuManageDomain == null) {
            // The app-menu publish domain comes from the same factory with code 0 and is used only
            // by addDelLog.
            appMenuManageDomain = PublishManageDomainFactory.getPublishManageDomain(0,userContext,tx,dbExecutor,null);
        }
        return appMenuManageDomain;
    }

    private AnalysisCenterManageDomain getAnalysisCenterDomain() {
        if (analysisCenterManageDomain == null) {
            analysisCenterManageDomain = new AnalysisCenterManageDomain(userContext, tx, dbExecutor,null);
        }
        return analysisCenterManageDomain;
    }

    protected PublishOperPermissionsDao getPublishOperPermissionsDao() {
        if (publishOperPermissionsDao == null) {
            publishOperPermissionsDao = new PublishOperPermissionsDao(dbExecutor);
        }
        return publishOperPermissionsDao;
    }

    protected CollaborationLockDomain getCollaborationLockDomain() {
        if (collaborationLockDomain == null) {
            collaborationLockDomain = new CollaborationLockDomain(tx, dbExecutor, userContext);
        }
        return collaborationLockDomain;
    }

    protected CollaborationSpaceDomain getCollaborationSpaceDomain() {
        if (collaborationSpaceDomain == null) {
            collaborationSpaceDomain = new CollaborationSpaceDomain(tx,dbExecutor,userContext);
        }
        return collaborationSpaceDomain;
    }

    protected SchemaDomain getSchemaDomain(){
        if(schemaDomain == null){
            // SchemaDomain is configured through setters, so it is cached only after all three
            // context values are applied.
            schemaDomain = new SchemaDomain();
            schemaDomain.setTx(tx);
            schemaDomain.setDBExecutor(dbExecutor);
            schemaDomain.setUserContext(userContext);
        }
        return schemaDomain;
    }


    /**
     * Looks for an existing theme with the same group, name and type. If one exists, its id is
     * adopted so the following save updates that row, and doOverwrite first lets the subclass
     * replace the existing content. If none exists, the save inserts a new row.
     */
    private void overwriteImportTheme(ThemePO themePO) throws AbstractIntegratedException, SQLException {
        ThemeVO themeVO = getThemeDao().loadThemeByName(themePO.getGroupID(), themePO.getThemeName(), themePO.getThemeType());
        if (themeVO != null) {
            String themeID = themeVO.getThemeID();
            themePO.setThemeID(themeID);
            doOverwrite(themeID);
        }

        // A duplicate-name failure here is logged and swallowed, so the method returns normally
        // and themePO keeps whatever id it had before the save.
        try {
            String themeID = getThemeDao().saveOrUpdateTheme(themePO);
            themePO.setThemeID(themeID);
        } catch (ThemeNameDuplicateException e) {
            LogUtil.error(e.getMessage(), e);
        }

    }

    /**
     * Called only by overwriteImportTheme, inside the import transaction, with the id of the theme
     * about to be reused.
     */
    protected abstract void doOverwrite(String themeID) throws AbstractIntegratedException, SQLException;

    /**
     * Finds a free name by appending or incrementing a numeric suffix and retrying the save until
     * it succeeds. The id is cleared first so every attempt inserts a new row rather than updating
     * one. The loop has no attempt limit; it ends only on a successful save or on an exception
     * other than a duplicate name.
     */
    private void renameImportTheme(ThemePO themePO) throws AbstractIntegratedException, SQLException {

        boolean bInsert = false;
        String themeID = null;
        String themeName = null;
        themePO.setThemeID(null);
        while (!bInsert) {
            String conFlictThemeName = themePO.getThemeName();
            // A "_" at index 0 does not count as a suffix separator, e.g. "_x" becomes "_x_1".
            // Names without "_" also just get "_1", e.g. "Sales" becomes "Sales_1".
            if (conFlictThemeName.lastIndexOf("_") > 0) {
                String indexStr = conFlictThemeName.substring(conFlictThemeName.lastIndexOf("_") + 1, conFlictThemeName.length());
                themeName = conFlictThemeName.substring(0, conFlictThemeName.lastIndexOf("_"));
                try {
                    // A numeric suffix is incremented, e.g. "Sales_1" becomes "Sales_2" and
                    // "Sales_09" becomes "Sales_10". A non-numeric suffix is kept and "_1" is
                    // appended, e.g. "a_b" becomes "a_b_1".
                    Integer index = Integer.parseInt(indexStr);
                    themeName = themeName + "_" + (++index);
                } catch (NumberFormatException e) {
                    themeName = conFlictThemeName + "_1";
                }
            } else {
                themeName = conFlictThemeName + "_1";
            }
            // The new name is stored on themePO before the save, so the next iteration derives its
            // candidate from this name, e.g. "Sales" then "Sales_1" then "Sales_2".
            themePO.setThemeName(themeName);
            try {
                themeID = getThemeDao().saveOrUpdateTheme(themePO);
                bInsert = true;
            } catch (ThemeNameDuplicateException e1) {
                bInsert = false;
            }

        }
        themePO.setThemeID(themeID);
    }

    /**
     * Imports one theme described by the model. The group is resolved or created by name in the
     * target space, the theme row is then written according to the strategy, and the resulting ids
     * are copied back into the model before doImport runs in the same transaction. The model
     * therefore leaves with its theme id, group id and, for rename, its new name.
     */
    public final void doImportTheme(AbstractThemeImportModel themeImportModel)
            throws AbstractIntegratedException, ImportThemeException {
        String themeGroupName = themeImportModel.getGroupName();
        String strategy = themeImportModel.getStrategy();
        ExportThemeVO.StrategyType strategyType = ExportThemeVO.StrategyType.fromPersistance(strategy);
        ThemeGroupVO themeGroupVO;

        ThemePO themePO = new ThemePO();
        themePO.setDescription(themeImportModel.getDescription());
        themePO.setThemeName(themeImportModel.getThemeName());
        themePO.setThemeType(themeImportModel.getThemeType());

        String userId = userContext.getUserId();
        String spaceId = themeImportModel.getSpaceId();
        // The ignore strategy returns before any transaction is opened, so nothing is written and
        // the model is left unchanged.
        if(strategyType == ExportThemeVO.StrategyType.ignore){
            return;
        }
        String themeGroupID;
        try {
            tx.beginRequired();
            themeGroupVO = getThemeGroupDao().loadThemeGroupByGroupName(spaceId, themeGroupName);
            themeGroupID = null;

            // A group created here is recorded in getSaveSuccessThemeGroupIDList. If another
            // writer inserts the same group name between the lookup and the save, the
            // duplicate-name exception is caught and the existing group is reloaded instead.
            if (themeGroupVO == null) {
                try {
                    ThemeGroupPO groupPO = new ThemeGroupPO();
                    groupPO.setThemeGroupName(themeGroupName);
                    groupPO.setSpaceId(spaceId);
                    groupPO.setUserID(userId);
                    themeGroupID = getThemeGroupDao().saveThemeGroup(groupPO);
                    themeImportModel.getSaveSuccessThemeGroupIDList().add(themeGroupID);
                } catch (ThemeGroupDuplicateNameException e) {
                    themeGroupVO = getThemeGroupDao().loadThemeGroupByGroupName(spaceId, themeGroupName);
                    themeGroupID = themeGroupVO.getThemeGroupID();
                }
            } else {
                themeGroupID = themeGroupVO.getThemeGroupID();
            }
            Date date = new Date();
            themePO.setGroupID(themeGroupID);
            themePO.setUserID(userId);
            themePO.setCreateTime(date);
            themePO.setUpdateTime(date);
            themePO.setSpaceId(spaceId);


            // With no strategy the theme is saved directly. A duplicate name then reaches the
            // ThemeNameDuplicateException handler below, which only logs without marking rollback,
            // so any group created above is still committed and doImport is skipped. A non-null
            // strategy that is neither overwrite nor rename writes no theme row and leaves the
            // theme id unset.
            if (strategy == null) {
                String themeID = getThemeDao().saveOrUpdateTheme(themePO);
                themePO.setThemeID(themeID);
            } else if (strategyType == ExportThemeVO.StrategyType.overwrite){
                overwriteImportTheme(themePO);
            } else if(strategyType == ExportThemeVO.StrategyType.rename){
                renameImportTheme(themePO);
                themeImportModel.setThemeNewName(themePO.getThemeName());
            }
            themeImportModel.setGroupName(themeGroupName);
            themeImportModel.setThemeID(themePO.getThemeID());
            themeImportModel.setThemeGroupId(themeGroupID);
            // For type "0" (the type that qing-theme.xml maps to) the theme's archive path is
            // recorded against its new id. The path is the namespace and the theme path joined by
            // "/", with NameSpace.user's persisted value used when the model has no namespace.
            if ("0".equals(themeImportModel.getThemeType())) {
                String nameSpace = themeImportModel.getNameSpace() == null ? NameSpace.user.toPersistance() : themeImportModel.getNameSpace();
                String themePath = nameSpace + "/" + themeImportModel.getThemePath();
                themeImportModel.getImportSubjectPathAndId().put(themePath, themePO.getThemeID());
            }
            doImport(themeImportModel);
        } catch (ThemeNameDuplicateException e) {
            LogUtil.error(e.getMessage(), e);
        } catch (AbstractIntegratedException e) {
            tx.markRollback();
            throw e;
        } catch (SQLException e) {
            tx.markRollback();
            throw new ImportThemeException(e);
        } catch (ImportThemeException e) {
            tx.markRollback();
            throw e;
        } catch (Exception e) {
            tx.markRollback();
            throw new ImportThemeException(e);
        } finally {
            tx.end();
        }
    }

    /**
     * Hands each publish entry of the model to the imexport domain for its publish target type.
     * Target types for which the factory returns null are skipped silently, and nothing happens
     * when the map is null or empty.
     */
    protected final void doImportPublishInfo(AbstractThemeImportModel themeImportModel, List<IFile> successImportFiles)
            throws ThemeManagementException, AbstractIntegratedException, SQLException {
        Map<String, AbstractPublishImportModel> publishImportModels = themeImportModel.getPublishImportModels();
        if (publishImportModels != null && !publishImportModels.isEmpty()) {
            for (Map.Entry<String, AbstractPublishImportModel> publishEntry : publishImportModels.entrySet()) {
                AbstractPublishImportModel publishImportModel = publishImportModels.get(publishEntry.getKey());
                AbstractPublishModel publishModel = publishImportModel.getPublishModel();

                AbstractPublishTargetImexportDomain publishTargetImexportDomain = PublishTargetImexportDomainFactory
                        .createPublishTargetImexportDomain(userContext, tx, dbExecutor, scheduleEngine
                                , publishModel.getPublishTargetType());

                if (publishTargetImexportDomain != null) {
                    publishTargetImexportDomain.doImportPublishInfo(themeImportModel, publishImportModel, successImportFiles);
                }
            }
        }
    }

    protected abstract void doImport(AbstractThemeImportModel themeImportModel)
            throws ImportThemeException, AbstractIntegratedException;


    public abstract void exportTheme(String spaceId, String groupId, ThemeVO themeVO, boolean isPublish, ZipOutputStream zipStream)
            throws ExportThemeException, AbstractIntegratedException;


    /**
     * Undo callbacks that doCopy registers for work the database transaction cannot roll back.
     * copyTheme runs them in registration order when the copy fails.
     */
    public interface IFileRollback {
        void rollback();
    }


    /**
     * Loads all publish records of one theme within the space and deletes them through the list
     * overload.
     */
    private List<String> deletePublishInfos(String tagId,String spaceId) throws AbstractIntegratedException, SQLException, ThemeManagementException {
        return deletePublishInfos(getPublishInfoDao().loadPublishInfos(tagId,spaceId));
    }

    private List<String> deletePublishInfos(List<String> tagIds,String spaceId) throws AbstractIntegratedException, SQLException, ThemeManagementException {
        return deletePublishInfos(getPublishInfoDao().loadPublishInfos(tagIds,spaceId));
    }

    /**
     * Deletes each publish record and returns the ids it deleted. Records with publish target type
     * 6, and those LappDomain reports as robot publishes, are skipped and left out of the result.
     * The delete log is written before the record is removed, while the record can still be looked
     * up by id.
     */
    private List<String> deletePublishInfos(List<PublishPO> publishPOS) throws AbstractIntegratedException, ThemeManagementException {
        List<String> publishIds = new ArrayList<>();
        for (int i = 0; i < publishPOS.size(); i++) {
            PublishPO publishInfo = publishPOS.get(i);
            String publishId = publishInfo.getId();
            try {
                boolean checkIsRobotPublish = getLappDomain().checkIsRobotPublih(publishId);
                if (6 == publishInfo.getPublishTargetType() || checkIsRobotPublish) {
                    continue;
                }
                addDelLog(publishId);

                publishIds.add(publishId);
                PublishSourceEnum sourceType = getcommonPublishDomain().confirmSourceTypeByPublishInfo(publishInfo);

                AbstractPublishManageDomain.doDeletePublishInfo(userContext, dbExecutor, tx, scheduleEngine,
                        publishInfo, sourceType, getPublishInfoDao(), getPublishPermissionDao(),
                        getPublishOperPermissionsDao());
            } catch (PublishException e) {
                throw new ThemeManagementException(e);
            } catch (SQLException e) {
                throw new ThemeManagementException(e);
            }
        }
        return publishIds;
    }

    /**
     * Writes a delete log in each of the card, analysis-center and app-menu domains that returns
     * this publish with both a name and a path; the log parameters are [name, path]. params is
     * cleared between domains so entries do not accumulate. Any exception is swallowed, so logging
     * never blocks the deletion.
     */
    private void addDelLog(String publishId) {
        PublishVO publishVO = null;
        try {
            List<String> params = new ArrayList<>(2);

            if ((publishVO = getCardDomain().getPublishVO(publishId)) != null && publishVO.getPathText() != null && publishVO.getName() != null) {
                params.add(publishVO.getName());
                params.add(publishVO.getPathText());
                doAddDelLog(params, getCardDomain());
            }
            params.clear();

            if ((publishVO = getAnalysisCenterDomain().getPublishVO(publishId)) != null && publishVO.getPathText() != null && publishVO.getName() != null) {
                params.add(publishVO.getName());
                params.add(publishVO.getPathText());
                doAddDelLog(params, getAnalysisCenterDomain());
            }
            params.clear();

            if ((publishVO = getAppMenuManageDomain().getPublishVO(publishId)) != null && publishVO.getPathText() != null && publishVO.getName() != null) {
                params.add(publishVO.getName());
                params.add(publishVO.getPathText());
                doAddDelLog(params, getAppMenuManageDomain());
            }
        } catch (Exception ignore) {

        }
    }

    private void doAddDelLog(List<String> params, AbstractPublishManageDomain domain) {
        domain.addPublishOpLog(OpLogActionType.DELETE, params);
    }

    /**
     * This overload passes userId as the spaceId as well, so it deletes the theme from the space
     * whose id equals the user id.
     */
    @Override
    public final List<String> deleteTheme(String userId, String themeId, boolean isDeletePublish) throws ThemeManagementException, AbstractIntegratedException {
        return deleteTheme(userId,userId,themeId,isDeletePublish);
    }

    /**
     * Deletes a theme in this order: its publish records (if requested), then the subclass content
     * via doDelete, then the theme row, all in one transaction with the DELETE encryption flag
     * set. It returns the deleted publish ids. A theme that does not exist returns an empty list
     * from inside the try, so the flag is still cleared and the transaction ended, and no log is
     * written.
     */
    public final List<String> deleteTheme(String spaceId, String userId, String themeId, boolean isDeletePublish) throws ThemeManagementException, AbstractIntegratedException {
        List<String> publishIds = new ArrayList<>();
        ThemeVO themeVO;
        try {
            tx.beginRequired();
            EncryptedStreamUtil.setEncryptedFlag(EncryptedStreamUtil.EncryptedType.DELETE);
            themeVO = getThemeDao().loadThemeIncludePreset(spaceId, themeId);
            if (themeVO == null) {
                return publishIds;
            }
            if (isDeletePublish) {
                publishIds = deletePublishInfos(themeId,spaceId);
            }
            doDelete(spaceId, themeVO);
            getThemeDao().deleteTheme(spaceId,themeId);
        } catch (ThemeManagementException e) {
            tx.markRollback();
            throw e;
        } catch (AbstractIntegratedException e) {
            tx.markRollback();
            throw e;
        } catch (SQLException e) {
            tx.markRollback();
            throw new ThemeManagementException(e);
        } finally {
            EncryptedStreamUtil.clearEncryptedFlag();
            tx.end();
        }
        //日志
        List<String> params = new ArrayList<>(2);
        params.add(themeVO.getThemeName());
        MultiLangEnumBridge opDesc = ManageOpLogEnum.DELETE_BIZ.getOpDesc();

        String themeType = themeVO.getThemeType();
        if ("1".equals(themeType)) {
            opDesc = ManageOpLogEnum.DELETE_DASHBOARD.getOpDesc();
        }
        addOpLog(userId, themeVO.getThemeGroupID(), OpLogActionType.DELETE, opDesc, params);
        return publishIds;
    }

    protected abstract void doDelete(String spaceId, ThemeVO themeVO) throws AbstractIntegratedException, ThemeManagementException;

    protected abstract void doDelete(String spaceId, List<ThemeVO> themeVOs) throws AbstractIntegratedException, ThemeManagementException;

    /**
     * Copies a theme into another group. params must hold themeID, groupID and copyName. spaceId
     * defaults to the user id and is treated as the source space, and toSpaceId is added for
     * doCopy. All checks run before the transaction: source theme and target group must exist, the
     * target space must not be preset, and a theme cannot leave a collaboration space for a
     * different space.
     */
    @Override
    public final ThemeVO copyTheme(Map<String, String> params) throws ThemeManagementException, AbstractIntegratedException, SubjectNotFoundException{
        String themeID = params.get("themeID");
        String groupID = params.get("groupID");
        String userID = userContext.getUserId();
        String copyName = params.get("copyName");
        String spaceId = params.getOrDefault("spaceId",userID);

        ThemePO themeInfo;
        ThemeGroupVO newThemeGroupVO;
        try {
            themeInfo = getThemeDao().getThemeByID(themeID);
            if (null == themeInfo) {
                throw new ThemeNotFoundException();
            }
            newThemeGroupVO = getThemeGroupDao().loadThemeGroupByGroupId(groupID);
            if (newThemeGroupVO == null) {
                throw new ThemeGroupNotFoundException();
            }
            // 预置空间不允许复制主题
            assertSpaceTypeNot(newThemeGroupVO.getSpaceId(), SpaceType.PRESET);
            if(!spaceId.equals(newThemeGroupVO.getSpaceId())){
                // 协作空间不能复制到其他空间
                assertSpaceTypeNot(spaceId, SpaceType.COLLABORATION);
            }
        } catch (SQLException e) {
            throw new ThemeManagementException(e);
        }
        // The JSON round trip turns the stored PO into a separate VO carrying the source's fields.
        // Group, id and name are overwritten below, so the returned VO describes the new copy with
        // the other fields taken from the source.
        ThemeVO themeVO = JsonUtil.decodeFromString(JsonUtil.encodeToString(themeInfo), ThemeVO.class);
        ThemePO themePO = new ThemePO();
        Date createTime = new Date();
        themePO.setCreateTime(createTime);
        themePO.setUpdateTime(createTime);
        themePO.setGroupID(groupID);
        themePO.setThemeName(copyName);
        themePO.setDescription(themeVO.getDescription());
        themePO.setThemeType(themeVO.getThemeType());
        themePO.setUserID(userID);

        String newThemeId = null;
        List<IFileRollback> rollbackCollector = new ArrayList<>();
        // The new row is saved first so doCopy receives both the old and the new theme id. On any
        // failure, the file rollbacks run before the transaction is marked for rollback.
        try {
            tx.beginRequired();

            newThemeId = getThemeDao().saveOrUpdateTheme(themePO);
            themePO.setThemeID(newThemeId);

            themeVO.setThemeGroupID(groupID);
            themeVO.setThemeID(newThemeId);

            themeVO.setThemeName(copyName);
            params.put("toSpaceId",newThemeGroupVO.getSpaceId());
            doCopy(params, themeID, newThemeId, themePO, rollbackCollector);

        } catch (AbstractIntegratedException e) {
            for (IFileRollback rollbacker : rollbackCollector) {
                rollbacker.rollback();
            }
            tx.markRollback();
            throw e;
        } catch (ThemeManagementException e) {
            for (IFileRollback rollbacker : rollbackCollector) {
                rollbacker.rollback();
            }
            tx.markRollback();
            throw e;
        } catch (SQLException e) {
            for (IFileRollback rollbacker : rollbackCollector) {
                rollbacker.rollback();
            }
            tx.markRollback();
            throw new ThemeManagementException(e);
        }catch (SubjectNotFoundException e){
            for (IFileRollback rollbacker : rollbackCollector) {
                rollbacker.rollback();
            }
            tx.markRollback();
            throw new SubjectNotFoundException(e.getMessage());
        }
        finally {
            tx.end();
        }

        //日志
        try {
            List<String> param = new ArrayList<String>(2);
            param.add(themePO.getThemeName());
            MultiLangEnumBridge opDesc = ManageOpLogEnum.NEW_BIZ.getOpDesc();

            if ("1".equals(themeVO.getThemeType())) {
                opDesc = ManageOpLogEnum.NEW_DASHBOARD.getOpDesc();
            }
            addOpLog(themePO.getUserID(), themePO.getGroupID(), OpLogActionType.NEW, opDesc, param);
        } catch (Exception ignore) {

        }

        return themeVO;
    }
    /**
     * Throws ThemeSpaceNotFoundException when the space cannot be loaded and
     * ThemeOperateNotSupportedException when its type equals the given one; any other space type
     * passes.
     */
    private void assertSpaceTypeNot(String spaceId,SpaceType unexpectedSpaceType) throws ThemeManagementException, AbstractIntegratedException, SQLException {
        CollaborationSpacePO space = getCollaborationSpaceDomain().queryCollaborationSpace(spaceId);
        if(space == null){
            throw new ThemeSpaceNotFoundException();
        }
        if(space.getSpaceType() == unexpectedSpaceType.getValue()){
            throw new ThemeOperateNotSupportedException();
        }
    }

    protected abstract void doCopy(Map<String, String> params, String themeID, String newThemeId, ThemePO themePO, List<IFileRollback> rollbackCollector) throws ThemeManagementException, AbstractIntegratedException, SubjectNotFoundException;

    /**
     * Pattern.matches requires the whole name to match, so only CJK ideographs in the given range,
     * "_", lowercase ASCII letters and digits are allowed, with at least one character. For
     * example "report_1" passes, while "Report", "a-b" and the empty string fail.
     */
    protected boolean isFileNameAccept(String fileName) {
        String regex = "^[\\u4e00-\\u9fa5_a-z0-9]+";
        return Pattern.matches(regex, fileName);
    }

    /**
     * Uses the space recorded on the PO itself as the space to check the group against.
     */
    public final String saveOrUpdateTheme(ThemePO themePO) throws ThemeManagementException, AbstractIntegratedException {
        return saveOrUpdateTheme(themePO.getSpaceId(),themePO);
    }

    /**
     * Creates the theme when themePO has no id and updates it otherwise. The group must exist in
     * the space before a transaction is opened. When updating, the old name is read first so the
     * log can record the rename. The DAO returns the id of the saved row, which is written back
     * into themePO, then doSaveOrUpdate runs in the same transaction.
     */
    public final String saveOrUpdateTheme(String spaceId,ThemePO themePO) throws ThemeManagementException, AbstractIntegratedException {
        boolean checkDirExist = false;
        try {
            checkDirExist = getThemeDao().checkDirExist(spaceId,themePO.getGroupID());
        } catch (SQLException e) {
            throw new ThemeManagementException(e);
        }
        if (!checkDirExist) {
            throw new ThemeGroupNotFoundException();
        }

        String themeId = themePO.getThemeID();
        String oldName = null;
        try {
            tx.beginRequired();
            ThemePO oldTheme;
            if (themeId != null && (oldTheme = getThemeDao().getThemeByID(themeId)) != null) {
                oldName = oldTheme.getThemeName();
            }
            themePO.setThemeID(getThemeDao().saveOrUpdateTheme(themePO));
            // spaceId is applied only after the DAO save, so the DAO sees the PO's original
            // spaceId while doSaveOrUpdate sees the argument.
            themePO.setSpaceId(spaceId);
            doSaveOrUpdate(themePO);

        } catch (ThemeNameDuplicateException e) {
            tx.markRollback();
            throw e;
        } catch (AbstractIntegratedException e) {
            tx.markRollback();
            throw e;
        } catch (SQLException e) {
            tx.markRollback();
            throw new ThemeManagementException(e);
        } finally {
            tx.end();
        }

        // The log action depends only on whether an id was supplied. A supplied id whose theme was
        // not found is logged as EDIT with a null old name. Parameters are [newName, group] for
        // NEW and [oldName, newName, group] for EDIT.
        OpLogActionType opLogActionType = themeId == null ? OpLogActionType.NEW : OpLogActionType.EDIT;

        MultiLangEnumBridge opDesc = null;
        List<String> params = new ArrayList<>(4);
        if (opLogActionType == OpLogActionType.NEW) {
            opDesc = ManageOpLogEnum.NEW_BIZ.getOpDesc();
            if ("1".equals(themePO.getThemeType())) {
                opDesc = ManageOpLogEnum.NEW_DASHBOARD.getOpDesc();
            }
        } else {
            opDesc = ManageOpLogEnum.RENAME_BIZ.getOpDesc();
            if ("1".equals(themePO.getThemeType())) {
                opDesc = ManageOpLogEnum.RENAME_DASHBOARD.getOpDesc();
            }
            params.add(oldName);
        }
        params.add(themePO.getThemeName());

        addOpLog(themePO.getUserID(), themePO.getGroupID(), opLogActionType, opDesc, params);

        themeId = themePO.getThemeID();
        return themeId;
    }

    /**
     * Appends the group name as the last log parameter, which changes the caller's list, then
     * records the log. Any failure, including a group that no longer loads, is swallowed and the
     * log is skipped.
     */
    private void addOpLog(String userId, String groupId, OpLogActionType opLogActionType, MultiLangEnumBridge opDesc, List<String> params) {
        try {

            ThemeGroupVO groupVO = getThemeGroupDao().loadThemeGroupByGroupId(groupId);
            params.add(groupVO.getThemeGroupName());
            OpLogUtil.addLog(new OpLogBO(opLogActionType, opDesc, params));
        } catch (Exception ignore) {
        }
    }


    protected abstract void doSaveOrUpdate(ThemePO themePO) throws SQLException, AbstractIntegratedException;

    /**
     * Moves the listed themes into groupId and reports the outcome through movedThemes and
     * conflictThemeList, which the caller supplies and this method fills. Entries are validated
     * first. Then a space-wide move lock is taken before the transaction opens and released only
     * after it ends, so concurrent moves in the same space run one at a time. Move logs are
     * written only after both are released.
     */
    public void moveThemes(String groupId, List<ExportThemeVO> needMovedThemes, List<ThemeVO> movedThemes, List<ThemeVO> conflictThemeList) throws ThemeManagementException, AbstractIntegratedException {
        ThemeGroupVO movedGroup;
        ILock spaceMoveThemeLock = null;
        try {
            movedGroup = getThemeGroupDao().loadThemeGroupByGroupId(groupId);
            if (movedGroup == null) {
                throw new ThemeGroupNotFoundException();
            }

            List<String> needMovedThemeIds = new ArrayList<>(needMovedThemes.size());
            Map<String, ExportThemeVO> needMovedThemeMap = new HashMap<>(needMovedThemes.size());

            // 收集待移动的条目
            for (ExportThemeVO theme : needMovedThemes){
                // Null entries, entries without an id, and entries whose themeType equals the
                // ignore strategy's persisted value are dropped. The map keeps the caller's entry
                // per id so each theme's strategy and expected source group are available later.
                if(theme == null){
                    continue;
                }
                if(StringUtils.isEmpty(theme.getThemeID()) || ExportThemeVO.StrategyType.ignore.toPersistance().equals(theme.getThemeType())){
                    continue;
                }
                needMovedThemeMap.put(theme.getThemeID(),theme);
                needMovedThemeIds.add(theme.getThemeID());
            }

            List<ThemeVO> selectedThemes = getThemeDao().loadThemeByIds(needMovedThemeIds);
            if (CollectionUtils.isEmpty(selectedThemes)) {
                throw new ThemeNotFoundException();
            }
            // 检查待移动条目是否跨空间和在原目录下
            List<ThemeVO> filterThemes = new ArrayList<>(selectedThemes.size());
            // A single theme outside the target group's space aborts the whole request. Themes
            // whose stored group differs from the group the caller listed are skipped without
            // error, and if none remain ThemeNotFoundException is thrown.
            for(ThemeVO themeVO : selectedThemes){
                if(!themeVO.getSpaceId().equals(movedGroup.getSpaceId())){
                    throw new ThemeOperateNotSupportedException();
                }
                ExportThemeVO originTheme = needMovedThemeMap.get(themeVO.getThemeID());
                if(originTheme != null && !themeVO.getThemeGroupID().equals(originTheme.getThemeGroupID())){
                    continue;
                }
                filterThemes.add(themeVO);
            }
            // 没有有效移动集合
            if (filterThemes.size() == 0) {
                throw new ThemeNotFoundException();
            }

            spaceMoveThemeLock = LockFactory.createLock(movedGroup.getSpaceId() + ".move.theme");
            spaceMoveThemeLock.lock();
            tx.beginRequired();
            for (ThemeVO themeVO : filterThemes) {
                boolean success = moveThemeWithStrategy(themeVO, groupId,needMovedThemeMap.get(themeVO.getThemeID()).getStrategy());
                if (success) {
                    movedThemes.add(themeVO);
                } else {
                    conflictThemeList.add(themeVO);
                }
            }

        } catch (AbstractIntegratedException e) {
            tx.markRollback();
            throw e;
        } catch (ThemeManagementException e) {
            tx.markRollback();
            throw e;
        } catch (Throwable e) {
            tx.markRollback();
            throw new ThemeManagementException(e);
        } finally {
            tx.end();
            if (spaceMoveThemeLock != null) {
                spaceMoveThemeLock.unlock();
            }
        }

        // 记录操作日志
        for (ThemeVO themeVO : movedThemes) {
            // Log parameters are the theme name, its group name as loaded before the move, and the
            // target group's name.
            List<String> params = new ArrayList<>(3);
            params.add(themeVO.getThemeName());
            params.add(themeVO.getThemeGroupName());
            params.add(movedGroup.getThemeGroupName());
            MultiLangEnumBridge opDesc = ManageOpLogEnum.MOVE_BIZ.getOpDesc();
            if ("1".equals(themeVO.getThemeType())) {
                opDesc = ManageOpLogEnum.MOVE_DASHBOARD.getOpDesc();
            }
            OpLogUtil.addLog(new OpLogBO(OpLogActionType.MOVE, opDesc, params));
        }
    }

    /**
     * Moves one theme and returns false when it ends up in conflictThemeList. A name over the
     * length limit fails immediately. On a duplicate name, the theme already in the target is
     * checked for locks held by other users, and if any are found the moving theme is marked not
     * overridable. The strategy then decides: rename retries under a new name, overwrite replaces
     * the occupant, and any other strategy fails.
     */
    private boolean moveThemeWithStrategy(ThemeVO themeVO, String groupId,String strategy) throws AbstractIntegratedException, SQLException, ThemeManagementException {
        try {
            checkThemeNameLength(themeVO.getThemeName());
            getThemeDao().moveTheme(groupId, themeVO.getThemeID(), themeVO.getThemeName(),themeVO.getThemeType());
            doMove(groupId, themeVO.getThemeID(), themeVO.getThemeName());
            return Boolean.TRUE;
        } catch (ThemeNameDuplicateException e) {
            ThemeVO oldTheme = getThemeDao().loadThemeByName(groupId, themeVO.getThemeName(),themeVO.getThemeType());

            // 检查被替换主题是否被其他人锁定和编辑
            if(oldTheme != null){
                // A fresh list is passed as the lock-key accumulator, so keys held by the current
                // user are collected and discarded. Only the yes-or-no answer about other users'
                // locks is used here.
                List<String> lockedByOthers = filterThemeIdsLockedByOthers(oldTheme.getSpaceId(),
                        Collections.singletonList(oldTheme.getThemeID()),Boolean.FALSE,new ArrayList<>(4));
                if(CollectionUtils.isNotEmpty(lockedByOthers)){
                    themeVO.setOverridable(Boolean.FALSE);
                }
            }

            // Each rename retry runs the length check again, so a name that keeps growing can end
            // as a conflict instead of succeeding.
            if (ExportThemeVO.StrategyType.rename.toPersistance().equals(strategy)) {
                themeVO.setThemeName(ImExportUtil.rename(themeVO.getThemeName()));
                // rename策略需要递归再重命名一次
                return moveThemeWithStrategy(themeVO,groupId,strategy);
            }
            if (ExportThemeVO.StrategyType.overwrite.toPersistance().equals(strategy)) {
                if(!themeVO.isOverridable()){
                    // 预判不能被覆盖
                    return Boolean.FALSE;
                }
                // The occupant is removed (subclass content first, then its row) before the move
                // is retried. Exceptions from this retry occur inside a catch block, so they are
                // not caught by this method's other handlers and propagate to moveThemes, which
                // rolls back the whole batch.
                if (oldTheme != null) {
                    doDelete(oldTheme.getSpaceId(), oldTheme);
                    getThemeDao().deleteTheme(oldTheme.getSpaceId(),oldTheme.getThemeID());
                }
                getThemeDao().moveTheme(groupId, themeVO.getThemeID(), themeVO.getThemeName(),themeVO.getThemeType());
                doMove(groupId, themeVO.getThemeID(), themeVO.getThemeName());
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        } catch (ThemeNameLengthExceedLimitException e) {
            LogUtil.warn("themeName exceed the length limit." + e.getMessage());
            return Boolean.FALSE;
        }
    }

    /**
     * A null name passes. The limit is read from system properties on every call, e.g. with limit
     * 50 a 51-character name throws.
     */
    private void checkThemeNameLength(String themeName) throws ThemeNameLengthExceedLimitException{
        int limit = getThemeNameLengthLimit();
        if(themeName != null && themeName.length() > limit){
            throw new ThemeNameLengthExceedLimitException(limit);
        }
    }

    public int getThemeNameLengthLimit() {
        return SystemPropertyUtil.getInt(SystemProperties.THEME_NAME_LENGTH_LIMIT);
    }

    protected abstract void doMove(String groupId, String themeId, String themeName) throws SQLException, AbstractIntegratedException;

    public abstract void collectExportMapModel(ThemeVO themeVO, List<ExportMapModel> exportMapModels, List<String> mapIds, boolean isPublish) throws AbstractIntegratedException, SQLException;


    public abstract void updateMapRef(Map<String, String> oldNewIdMap, String themeId) throws AbstractIntegratedException, SQLException;

    /**
     * Maps a descriptor file suffix to the theme type code: qing-theme.xml to "0", qing-dsb.xml to
     * "1", qing-programablecard.xml to "2", anything else to null.
     */
    private String fileXmlNameToThemeType(String fileXmlName) {
        if (fileXmlName.endsWith("qing-theme.xml")) {
            return "0";
        } else if (fileXmlName.endsWith("qing-dsb.xml")) {
            return "1";
        } else if (fileXmlName.endsWith("qing-programablecard.xml")) {
            return "2";
        }
        return null;
    }

    /**
     * Only types "0" and "1" have entry collectors. For others null is returned, and
     * collectImportModels then treats the entry as publish information or skips it.
     */
    private ICollectable getCollectable(String themeType, String[] zipEntryPath) {
        if ("0".equals(themeType)) {
            return SubjectCollectorGetter.getCollector(zipEntryPath);
        } else if ("1".equals(themeType)) {
            return DashboardCollectorGetter.getCollector(zipEntryPath);
        }
        return null;
    }

    /**
     * Reads the archive in a single pass and fills the import models the caller has already placed
     * in importModelMap; themes without a model are read past and ignored. Group and theme
     * descriptor entries replace the uuid folder names in later entry paths with real names. The
     * type, description and namespace from the last theme descriptor carry over to following
     * entries, so the archive's entry order decides which theme each entry belongs to.
     */
    public void collectImportModels(String spaceId, ZipInputStream zis, Map<String, AbstractThemeImportModel> importModelMap) throws ImportThemeException, AbstractIntegratedException {
        Map<String, String> themeGroupNameUuidMap = new HashMap<>();
        Map<String, String> themeNameUuidMap = new HashMap<>();
        ZipEntry zipEntry;

        String themeGroupName = null, themeType = null, themeName = null;
        String description = null;
        String nameSpace = null;
        AbstractThemeImportModel currentModel = null;
        String currentModelKey = null;
        try {
            while ((zipEntry = zis.getNextEntry()) != null) {
                String zipEntryName = zipEntry.getName();
                String[] zipEntryPath = ImExportDomain.parseEntryNameToList(zipEntryName);

                if (zipEntryPath == null) {
                    continue;
                }
                // Group descriptors map a group folder id to its name. Entries read before their
                // group's descriptor keep the raw folder id as the group name.
                if (zipEntryName.endsWith("qing-theme-group.xml")) {
                    ByteArrayInputStream byteArrayInputStream = ImExportDomain.getInputStreamFromZipInputStream(zis);
                    ExportThemeGroupModel themeGroupProperty = ExportThemeGroupModel.parseFromZipFile(byteArrayInputStream);
                    if (themeGroupProperty.getId() != null && themeGroupProperty.getName() != null) {
                        themeGroupNameUuidMap.put(themeGroupProperty.getId(), themeGroupProperty.getName());
                    }
                }
                if (themeGroupNameUuidMap.get(zipEntryPath[0]) != null) {
                    zipEntryPath[0] = themeGroupNameUuidMap.get(zipEntryPath[0]);
                }
                themeGroupName = zipEntryPath[0];

                // Only theme and dashboard descriptors update the current type, so
                // fileXmlNameToThemeType returns "0" or "1" here. The theme folder id is mapped to
                // the theme's name for this and later entries.
                if (zipEntryName.endsWith("qing-theme.xml") || zipEntryName.endsWith("qing-dsb.xml")) {
                    themeType = fileXmlNameToThemeType(zipEntryName);
                    ByteArrayInputStream byteArrayInputStream = ImExportDomain.getInputStreamFromZipInputStream(zis);
                    ExportThemeModel property = ExportThemeModel.parseFromZipFile(byteArrayInputStream, zipEntryPath);
                    description = property.getDescription();
                    nameSpace = property.getNameSpace();
                    themeNameUuidMap.put(zipEntryPath[1], property.getName());
                }

                // Entries whose theme folder has no descriptor yet get a null theme name and are
                // skipped by the blank check below; paths shorter than two parts also carry no
                // theme.
                if (zipEntryPath.length >= 2) {
                    themeName = themeNameUuidMap.get(zipEntryPath[1]);
                    zipEntryPath[1] = themeName;
                } else {
                    themeName = null;
                }

                if (StringUtils.isNotBlank(themeType) && StringUtils.isNotBlank(themeGroupName) && StringUtils.isNotBlank(themeName)) {
                    String newModelKey = AbstractThemeImportModel.getKey(themeGroupName, themeType, themeName);
                    // The model is looked up only when the key changes, and description and
                    // namespace are applied at that moment. Consecutive entries of the same theme
                    // therefore reuse the cached model.
                    if (!newModelKey.equals(currentModelKey)) {
                        currentModelKey = newModelKey;
                        currentModel = importModelMap.get(currentModelKey);
                        if (currentModel != null) {
                            currentModel.setDescription(description);
                            currentModel.setNameSpace(nameSpace);
                        }
                    }

                    if (currentModel == null) {
                        continue;
                    }

                    ICollectable collector = getCollectable(themeType, zipEntryPath);
                    if (collector != null) {
                        collector.collect(zis, zipEntryPath, currentModel);

                    } else if (zipEntryPath.length <= 3) {
                        continue;
                    } else {
                        Set<Integer> publishTargetKeys = PublishTargetDomainFactory.getPublishTargetKey();
                        for (Integer publishTargetKey : publishTargetKeys) {
                            AbstractPublishTargetImexportDomain publishTargetImexportDomain = PublishTargetImexportDomainFactory
                                    .createPublishTargetImexportDomain(userContext, tx, dbExecutor, scheduleEngine, publishTargetKey);
                            if (publishTargetImexportDomain != null) {
                                publishTargetImexportDomain.collectPublishInfo(zis, zipEntryPath, currentModel);
                            }
                        }

                        Map<String, AbstractPublishImportModel> publishImportModelMap = currentModel.getPublishImportModels();
                        if (publishImportModelMap != null && publishImportModelMap.size() > 0) {
                            Iterator<AbstractPublishImportModel> iterator = publishImportModelMap.values().iterator();
                            while (iterator.hasNext()) {
                                iterator.next().getPublishModel().setSpaceId(spaceId);
                            }
                        }
                    }
                }
            }
        } catch (ModelParseException e) {
            throw new ImportThemeException(e);
        } catch (IOException e) {
            throw new ImportThemeException(e);
        } catch (XmlParsingException e) {
            throw new ImportThemeException(e);
        }
    }

    public ThemeVO getPublishSourceTheme(String publishId) throws AbstractIntegratedException, SQLException, ThemeNotFoundException {
        // Fails with ThemeNotFoundException when no theme is found or the found theme has no id.
        ThemeVO themeVO = getThemeDao().getSourceThemeByPublishID(publishId);
        if (null != themeVO && null != themeVO.getThemeID()) {
            return themeVO;
        }
        throw new ThemeNotFoundException();
    }

    public ThemeVO getTimePushSourceTheme(String configID) throws AbstractIntegratedException, SQLException, ThemeNotFoundException {
        // Same rule as for publish ids, applied to a lapp config id.
        ThemeVO themeVO = getThemeDao().getSourceThemeByLappConfigID(configID);
        if (null != themeVO && null != themeVO.getThemeID()) {
            return themeVO;
        }
        throw new ThemeNotFoundException();
    }

    public ThemeVO getSourceThemeByEmailConfigID(String configID)throws AbstractIntegratedException, SQLException, ThemeNotFoundException{
        // Same rule, applied to an email config id.
        ThemeVO themeVO = getThemeDao().getSourceThemeByEmailConfigID(configID);
        if(null != themeVO && null != themeVO.getThemeID()) {
            return themeVO;
        }
        throw new ThemeNotFoundException();
    }

    /**
     * Deletes the given themes in one transaction, skipping those that other users hold locks on,
     * and returns the skipped themes. Empty input returns an empty list without opening a
     * transaction. If every theme is locked by others, nothing is deleted and all of them are
     * returned. Locks the current user holds on deleted themes are released in the finally block,
     * before the transaction ends.
     */
    @Override
    public Collection<ThemeVO> batchDeleteTheme(String spaceId, List<ThemeVO> themeList, boolean isDeletePublish,
                                                List<String> needDeletedLappPublishIds) throws ThemeManagementException, AbstractIntegratedException {
        if (CollectionUtils.isEmpty(themeList)){
            return Collections.emptyList();
        }
        List<String> themeIds = themeList.stream().map(ThemeVO::getThemeID).collect(Collectors.toList());
        List<String> lockedKeys = new ArrayList<>();
        boolean deleted = false;
        try {
            tx.beginRequired();
            EncryptedStreamUtil.setEncryptedFlag(EncryptedStreamUtil.EncryptedType.DELETE);
            // Published-schema locks are considered only when publishes are being deleted too.
            // Keys locked by the current user accumulate in lockedKeys for release later.
            List<String> themeIdsLockedByOthers = filterThemeIdsLockedByOthers(spaceId,themeIds,isDeletePublish,lockedKeys);
            Map<Boolean, List<ThemeVO>> partitionThemeIdList = themeList.stream()
                    .collect(Collectors.partitioningBy(theme -> themeIdsLockedByOthers.contains(theme.getThemeID())));
            List<ThemeVO> themeListLockedByMeOrUnlocked = partitionThemeIdList.getOrDefault(Boolean.FALSE, Collections.emptyList());
            List<ThemeVO> themeListLockedByOthers = partitionThemeIdList.getOrDefault(Boolean.TRUE, Collections.emptyList());
            // 全部被别人锁定
            if (CollectionUtils.isEmpty(themeListLockedByMeOrUnlocked)){
                return themeListLockedByOthers;
            }
            List<String> shouldDeletedThemeIds = themeListLockedByMeOrUnlocked.stream().map(ThemeVO::getThemeID).collect
                    (Collectors.toList());
            // Publish records are deleted only when isDeletePublish is set and the caller supplied
            // a list; their deleted ids are appended to that list.
            if(isDeletePublish && needDeletedLappPublishIds != null){
                needDeletedLappPublishIds.addAll(deletePublishInfos(shouldDeletedThemeIds,spaceId));
            }
            doDelete(spaceId,themeListLockedByMeOrUnlocked);
            getThemeDao().deleteTheme(spaceId,shouldDeletedThemeIds);
            deleted = true;
            return themeListLockedByOthers;
        } catch (ThemeManagementException e) {
            tx.markRollback();
            throw e;
        } catch (AbstractIntegratedException e) {
            tx.markRollback();
            throw e;
        } catch (SQLException e) {
            tx.markRollback();
            throw new ThemeManagementException(e);
        } finally {
            EncryptedStreamUtil.clearEncryptedFlag();
            try{
                // Locks are released only after a successful delete, and a release failure is
                // logged rather than thrown, so it cannot hide the result or skip tx.end.
                if(deleted){
                    getCollaborationLockDomain().batchReleaseLock(spaceId,lockedKeys);
                }
            }catch (Exception e){
                LogUtil.error("Failed to batchReleaseLock.",e);
            }
            tx.end();
        }
    }

    /**
     * Returns the ids of themes on which at least one lock is held by someone other than the
     * current user, and appends every key the current user holds to lockedKeys. For example, a
     * theme with three locks, two of them the user's, is reported and still contributes those two
     * keys. Empty input returns an empty list and leaves lockedKeys untouched.
     */
    public List<String> filterThemeIdsLockedByOthers(String spaceId, List<String> themeIds,
                                                     boolean includePublishedSchema, List<String> lockedKeys) throws AbstractIntegratedException, SQLException {

        List<String> themeIdLockedByOthers = new ArrayList<>();
        if(CollectionUtils.isEmpty(themeIds)){
            return themeIdLockedByOthers;
        }
        for (String themeId : themeIds){
            // 查询被锁定和被其他人编辑的主题
            List<String> needLockedKeys = getThemeLockedKeys(themeId,includePublishedSchema);

            List<CollaborationLock> allLockInfo = getCollaborationLockDomain().getLockInfo(spaceId, needLockedKeys);
            List<String> lockedByMe = allLockInfo.stream().filter(CollaborationLock::isUserAcquiredLock)
                    .map(CollaborationLock::getResourceId).collect(Collectors.toList());
            lockedKeys.addAll(lockedByMe);
            if (lockedByMe.size() != allLockInfo.size()) {
                themeIdLockedByOthers.add(themeId);
            }
        }
        return themeIdLockedByOthers;
    }

    /**
     * 获取主题所有锁key
     * @param themeId 主题id
     * @param includePublishedSchema 是否包含主题下已发布模型锁key
     */
    public List<String> getThemeLockedKeys(String themeId,boolean includePublishedSchema) throws AbstractIntegratedException, SQLException {
        // Published-schema keys, when requested, come first, followed by the subclass's own keys
        // for the theme.
        List<String> needLockedKeys = new ArrayList<>();

        // 模型锁
        if(includePublishedSchema){
            needLockedKeys.addAll(getPublishedSchemaLockedKeys(themeId));
        }
        // 主题下除模型外的锁
        needLockedKeys.addAll(getThemeLockedKeysWithoutPublish(themeId));
        return needLockedKeys;
    }

    /**
     * 获取主题下除发布模型外的所有锁key
     */
    protected abstract List<String> getThemeLockedKeysWithoutPublish(String themeId) throws AbstractIntegratedException, SQLException;

    /**
     * 获取主题下所有已发布模型的锁key
     */
    public List<String> getPublishedSchemaLockedKeys(String themeId) throws AbstractIntegratedException, SQLException {
        // Each published schema of the theme is turned into its schema lock key through
        // SchemaDomain's format, so the keys match those the schema module locks.
        return getSchemaDao().getPublishSchemaByThemeId(themeId).stream()
                .map(schemaBO -> getSchemaLockedKey(schemaBO.getfId()))
                .collect(Collectors.toList());
    }
}
