/*
 * Base for per-target import and export of publish records. Subclasses supply the target-specific
 * steps: export, collection from the zip, import, name conflicts and PO creation. This class holds
 * the user context, database executor, transaction handle and schedule engine given at
 * construction, and builds its DAOs and domains from them lazily. On import, savePublishImportInfo
 * turns the imported model into a PublishPO, builds viewer permissions and resolves the source by
 * theme type. It then hands everything to the manage domain chosen by the PO's target type. On
 * export, initPublishModel fills a subclass-created model from a PublishPO and its stored
 * permissions.
 */
package com.dornemex.abi.publish.target;

import com.dornemex.abi.collaboration.exception.CollaborationSpaceException;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.namespace.NameSpace;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.imexport.model.po.AbstractPublishModel;
import com.dornemex.abi.manage.dao.IThemeDao;
import com.dornemex.abi.manage.dao.impl.ThemeDaoImpl;
import com.dornemex.abi.manage.exception.ImportThemeException;
import com.dornemex.abi.manage.exception.ThemeManagementException;
import com.dornemex.abi.manage.imexport.model.runtime.AbstractPublishImportModel;
import com.dornemex.abi.manage.imexport.model.runtime.AbstractThemeImportModel;
import com.dornemex.abi.manage.imexport.model.runtime.DashboardImportModel;
import com.dornemex.abi.manage.imexport.model.runtime.DashboardPublishImportModel;
import com.dornemex.abi.manage.imexport.model.runtime.SubjectPublishImportModel;
import com.dornemex.abi.manage.imexport.model.vo.ExportPublishConflictVO;
import com.dornemex.abi.manage.model.ThemeVO;
import com.dornemex.abi.publish.PublishManageDomainFactory;
import com.dornemex.abi.publish.dao.PubPermissionLabelDao;
import com.dornemex.abi.publish.dao.PublishInfoDao;
import com.dornemex.abi.publish.dao.PublishPermissionDao;
import com.dornemex.abi.publish.domain.AbstractPublishManageDomain;
import com.dornemex.abi.publish.domain.CommonPublishDomain;
import com.dornemex.abi.publish.domain.DashboardPublishSourceDomain;
import com.dornemex.abi.publish.domain.SubjectPublishSourceDomain;
import com.dornemex.abi.publish.exception.PublishException;
import com.dornemex.abi.publish.exception.PublishNameDuplicateException;
import com.dornemex.abi.publish.exception.PublishSameSourceNameDuplicateException;
import com.dornemex.abi.publish.model.AbstractPublishSourceModel;
import com.dornemex.abi.publish.model.PermissionInfo;
import com.dornemex.abi.publish.model.PermissionLabelPO;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishTarget;
import com.dornemex.abi.publish.target.card.dao.PublishCardDao;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.schema.dao.SchemaManageDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 导入导出发布目标domain
 */
public abstract class AbstractPublishTargetImexportDomain {

    /**
     * 用户上下文
     */
    protected UserContext userContext = null;

    /**
     * 数据库执行器
     */
    protected IDBExecutor dbExecutor = null;

    /**
     * 事务管理
     */
    protected ITransactionManagement tx = null;

    /**
     * 调度引擎
     */
    protected IScheduleEngine scheduleEngine = null;

    /**
     * 发布权限DAO
     */
    private PublishPermissionDao publishPermissionDao = null;

    /**
     * 发布信息DAO
     */
    private PublishInfoDao publishInfoDao = null;

    /**
     * Theme的DAO
     */
    private IThemeDao iThemeDao = null;

    /**
     * 针对表结构的DAO
     */
    private SchemaManageDao schemaManageDao = null;

    /**
     * 专题发布资源Domain
     */
    private SubjectPublishSourceDomain subjectPublishSourceDomain = null;

    /**
     * 仪表盘发布资源domain
     */
    private DashboardPublishSourceDomain dashboardPublishSourceDomain = null;

    /**
     * 发布卡片
     */
    private PublishCardDao cardDao = null;

    /**
     * 标签DAO
     */
    private PubPermissionLabelDao permissionLabelDao = null;

    /**
     * 通用执行逻辑
     */
    private CommonPublishDomain commonPublishDomain = null;

    /**
     * Only stores the four shared collaborators. Every lazily built DAO and domain below is
     * created from these same references, so all of them work against the one executor and
     * transaction handle given here.
     */
    public AbstractPublishTargetImexportDomain(UserContext userContext,
            ITransactionManagement tx, IDBExecutor dbExecutor,
            IScheduleEngine scheduleEngine) {
        this.userContext = userContext;
        this.dbExecutor = dbExecutor;
        this.tx = tx;
        this.scheduleEngine = scheduleEngine;
    }

    /**
     * 获得发布权限DAO
     *
     * @return
     */
    protected PublishPermissionDao getPublishPermissionDao() {
        // Built on the first call and then reused for the life of this instance, so later calls
        // return the same DAO; the other getters follow the same pattern.
        if (null == publishPermissionDao) {
            publishPermissionDao = new PublishPermissionDao(dbExecutor);
        }
        return publishPermissionDao;
    }

    /**
     * 获得发布信息的DAO
     *
     * @return
     */
    protected PublishInfoDao getPublishInfoDao() {
        if (null == publishInfoDao) {
            publishInfoDao = new PublishInfoDao(dbExecutor);
        }
        return publishInfoDao;
    }

    /**
     * 获得Theme的DAO
     *
     * @return
     */
    protected IThemeDao getThemeDao() {
        if (null == this.iThemeDao) {
            this.iThemeDao = new ThemeDaoImpl(dbExecutor);
        }
        return this.iThemeDao;
    }

    /**
     * 获得标签DAO
     * @return PubPermissionLabelDao
     */
    protected PubPermissionLabelDao getPubPermissionLabelDao() {
        if (null == this.permissionLabelDao) {
            this.permissionLabelDao = new PubPermissionLabelDao(this.dbExecutor);
        }
        return this.permissionLabelDao;
    }

    /**
     * 获得专题发布资源Domain
     *
     * @return
     */
    protected SubjectPublishSourceDomain getSubjectPublishSourceDomain() {
        // Unlike the DAOs, the source domains also receive the user context and the transaction
        // handle.
        if (null == subjectPublishSourceDomain) {
            subjectPublishSourceDomain = new SubjectPublishSourceDomain(
                    userContext, dbExecutor, tx);
        }

        return this.subjectPublishSourceDomain;
    }

    /**
     * 获得仪表盘发布资源Domain
     *
     * @return 仪表盘发布资源Domain
     */
    protected DashboardPublishSourceDomain getDashboardPublishSourceDomain() {
        if (null == dashboardPublishSourceDomain) {
            dashboardPublishSourceDomain = new DashboardPublishSourceDomain(userContext, dbExecutor, tx);
        }

        return this.dashboardPublishSourceDomain;
    }

    /**
     * 获得针对表结构的DAO
     *
     * @return
     */
    protected SchemaManageDao getSchemaManageDao() {
        if (null == schemaManageDao) {
            schemaManageDao = new SchemaManageDao(dbExecutor);
        }
        return schemaManageDao;
    }

    /**
     * 获得发布卡片的的Dao
     *
     * @return PublishCardDao
     */
    protected PublishCardDao getPublishCardDao() {
        if (null == cardDao) {
            // The card DAO is the only DAO here that is also given the user context.
            this.cardDao = new PublishCardDao(userContext, dbExecutor);
        }

        return this.cardDao;
    }

    /**
     * 获得通用的新增发布逻辑Domain
     *
     * @return CommonPublishDomain
     */
    protected CommonPublishDomain getCommonPublishDomain() {
        if (null == commonPublishDomain) {
            // CommonPublishDomain takes its arguments in the order context, tx, executor, unlike
            // the source domains, which take context, executor, tx.
            commonPublishDomain = new CommonPublishDomain(userContext, tx, dbExecutor);
        }
        return this.commonPublishDomain;
    }

    /**
     * 保存发布信息
     * <code>
     *     1. 将导入的发布信息AbstractPublishModel转换为PO<br>
     *     2. 设置创建人、修改人、创建时间、更新时间，并标记为导入<br>
     *     3. 根据角色、用户、权限标签生成权限信息<br>
     *     4. 根据主题类型取得同源信息，交给发布目标对应的domain保存
     * </code>
     *
     * @param themeImportModel 主题导入模型
     * @param publishImportModel 发布导入模型
     * @param publishInfo 发布信息 PO
     * @param saveSuccessFiles 成功导入文件的容器
     * @throws AbstractIntegratedException domain的异常
     * @throws ThemeManagementException 主题管理异常
     * @throws PublishSameSourceNameDuplicateException 同源名称重复异常
     * @throws PublishNameDuplicateException 名称重复异常
     * @throws SQLException SQL异常
     */
    protected final void savePublishImportInfo(AbstractThemeImportModel themeImportModel,
            AbstractPublishImportModel publishImportModel,
            PublishPO publishInfo,
            List<IFile> saveSuccessFiles) throws AbstractIntegratedException,
            ThemeManagementException, PublishSameSourceNameDuplicateException,
            PublishNameDuplicateException, SQLException {
        AbstractPublishModel publishModel = publishImportModel.getPublishModel();
        String userId = userContext.getUserId();

        // toPO copies the imported model first. The creator, modifier, time, schema and import
        // fields set next therefore overwrite whatever it copied.
        publishInfo.toPO(publishModel);
        // Both creator and modifier become the current importing user.
        publishInfo.setCreatorId(userId);
        publishInfo.setModifierId(userId);
        // Two separate Date objects are created, so create and update times can differ by a few
        // milliseconds.
        publishInfo.setCreateTime(new Date());
        publishInfo.setUpdateTime(new Date());
        // A fixed literal is stored as the schema id, whatever the imported model held.
        publishInfo.setSchemaId("currentAnalysisState");
        publishInfo.setImport(true);
        // 权限相关
        List<String> authorizedRoleViewerIds = publishModel.getAuthorizedRoleViewerId();
        List<String> authorizedUserViewerIds = publishModel.getAuthorizedUserViewerId();
        List<String> authorizedPermLabelNames = publishModel.getAuthorizedPermLabelNames();
        // Role, user and label permissions are gathered into one list; 10 is only the initial
        // capacity. These calls sit outside the try block, so any exception they throw reaches the
        // caller unwrapped instead of becoming an ImportThemeException.
        List<PermissionInfo> permInfos = new ArrayList<PermissionInfo>(10);
        permInfos.addAll(getCommonPublishDomain().createPermissionInfoByRoles(publishModel.getPublishId(),
                authorizedRoleViewerIds));
        permInfos.addAll(getCommonPublishDomain().createPermissionInfoByUsers(publishModel.getPublishId(),
                authorizedUserViewerIds));
        // Labels travel as names, as initPublishModel writes them on export, and are resolved here
        // within the PO's space id.
        permInfos.addAll(getCommonPublishDomain().createPermissionInfoByPermLabel(publishModel.getPublishId(),
                authorizedPermLabelNames, publishInfo.getSpaceId()));
        try {
            // 此变量为传递给AbstractPublishManageDomain的同源变量
            AbstractPublishSourceModel abstractImporSourceModel = null;
            // tag stays null for dashboards; only the subject path caches carry data and yields a
            // tag.
            String tag = null;
            // 根据主题类型分别处理：0-专题，1-仪表盘
            if ("0".equals(themeImportModel.getThemeType())) {
                // 专题导入
                tag = getSubjectPublishSourceDomain().cachePublishCarrayData(
                        (SubjectPublishImportModel) publishImportModel);
                // Both subject calls cast the same import model to SubjectPublishImportModel, so
                // passing another model type for theme type 0 fails with ClassCastException. The
                // tag from the cache step travels with the source to the target domain.
                abstractImporSourceModel = getSubjectPublishSourceDomain()
                        .getImportSubjectSource((SubjectPublishImportModel) publishImportModel);
            } else if ("1".equals(themeImportModel.getThemeType())) {
                // 仪表盘导入
                abstractImporSourceModel = getDashboardPublishSourceDomain().getImportDashboardSource(
                        publishInfo.getId(), (DashboardImportModel) themeImportModel,
                        (DashboardPublishImportModel) publishImportModel, saveSuccessFiles);
            } else {
                // Any theme type other than "0" or "1" stops the import with an
                // ImportThemeException. A null type also lands here, because the comparisons are
                // made on the literals.
                throw new ImportThemeException(new RuntimeException("TODO dosomething"));
            }

            // 根据工厂生产子目标domain
            AbstractPublishManageDomain publishManageDomain = PublishManageDomainFactory.getPublishManageDomain(
                    publishInfo.getPublishTargetType(), userContext, tx, dbExecutor, scheduleEngine);
            // If the factory has no domain for the PO's target type, nothing is saved and no
            // exception is raised.
            if (null != publishManageDomain) {
                // Overwrite follows the theme import setting, while addOldPermission is forced off
                // for every import.
                boolean publishOverwrite = themeImportModel.publishOverwrite();
                publishInfo.setOverwrite(publishOverwrite);
                publishInfo.setAddOldPermission(false);
                // The target domain takes a list of sources; an import always supplies exactly
                // one, the subject or dashboard source resolved above.
                List<AbstractPublishSourceModel> abstractPublishSourceModelList = new ArrayList<AbstractPublishSourceModel>(1);
                abstractPublishSourceModelList.add(abstractImporSourceModel);
                // The two trailing arguments are passed as null for imports. No transaction is
                // opened in this method; tx is only handed on to the factory.
                publishManageDomain.savePublishInfoNotTx(tag, publishInfo, permInfos,
                        abstractPublishSourceModelList, saveSuccessFiles, null, null);
            }
        } catch (SQLException e) {
            // SQL errors from inside the try are wrapped, so despite the throws clause a
            // SQLException reaches the caller only if thrown before the try.
            throw new ImportThemeException(e);
        } catch (PublishSameSourceNameDuplicateException e) {
            // Both name-duplicate exceptions are rethrown unchanged, so callers can tell naming
            // conflicts apart from other import failures.
            throw e;
        } catch (PublishNameDuplicateException e) {
            throw e;
        } catch (PublishException e) {
            // Other publish and collaboration-space errors are wrapped in ImportThemeException
            // like SQL errors.
            throw new ImportThemeException(e);
        } catch (CollaborationSpaceException e) {
            throw new ImportThemeException(e);
        }
    }

    /**
     * 子类实现，初始化发布的 PublishModel 抽象类
     * 专题下 SubjectPublishModel
     * 仪表盘导入 DashboardPublishModel
     * @return AbstractPublishModel
     */
    protected abstract AbstractPublishModel createNewPublishModel();

    /**
     * 初始化发布的PublishModel
     * 用这个方法初始化publishModel
     * @param publishInfo    PublishPO
     * @param themeGroupName 主题分组名称
     * @param themeVO ThemeVO
     *
     * @return AbstractPublishModel 发布导出模型
     * @throws AbstractIntegratedException domain的异常
     * @throws SQLException SQL异常
     */
    protected AbstractPublishModel initPublishModel(PublishPO publishInfo,
                                                          String themeGroupName, ThemeVO themeVO)
            throws AbstractIntegratedException, SQLException {
        // The subclass hook picks the concrete model class. copyToExportModel then fills it, and
        // the theme fields below are set afterwards, so they replace anything copied.
        final AbstractPublishModel publishModel = createNewPublishModel();
        publishInfo.copyToExportModel(publishModel);

        publishModel.setThemeName(themeVO.getThemeName());
        publishModel.setThemeGroupName(themeGroupName);
        publishModel.setThemeType(themeVO.getThemeType());

        // 预置发布使用系统命名空间，否则使用用户命名空间
        String nameSpace = publishInfo.isPreset() ? NameSpace.system.toPersistance() : NameSpace.user.toPersistance();
        publishModel.setNameSpace(nameSpace);

        // 处理发布权限
        String publishId = publishInfo.getId();
        List<PermissionInfo> permPublish = getPublishPermissionDao()
                .loadPublishPermissionInfo(publishId);
        // Each stored permission row becomes one entry in the model's role, label-name or user
        // list. These are the three lists savePublishImportInfo reads back on import.
        for (int permPublishIndex = 0; permPublishIndex < permPublish.size(); permPublishIndex++) {
            PermissionInfo permPublishItem = permPublish.get(permPublishIndex);
            String viewerId = permPublishItem.getViewerId();
            // Type 1 rows carry a role id and are exported as is.
            if (1 == permPublishItem.getType()) {
                publishModel.addAuthorizedRoleViewerId(viewerId);
            } else if (4 == permPublishItem.getType()) {
                // Type 4 rows carry a label id, which is turned into the label name so import can
                // resolve it by name. A label that can no longer be found is skipped without
                // error.
                PermissionLabelPO permissionLabelPO = getPubPermissionLabelDao().loadPermLabelById(viewerId);
                if (permissionLabelPO != null) {
                    publishModel.addAuthorizedPermLabelNames(permissionLabelPO.getLabelName());
                }
            } else {
                // Every remaining type, including unknown ones, is exported as a user viewer id.
                publishModel.addAuthorizedUserViewerId(viewerId);
            }
        }

        return publishModel;
    }

    /**
     * 导出发布信息
     *
     * @param zipOutputStream 压缩信息Entity
     * @param themeGroupName 主题组的名称
     * @param publishInfo 发布信息Po
     * @param themeVO 主题模型
     * @param fileId 主题信息表ID
     * @throws AbstractIntegratedException 顶层Domain类
     * @throws ThemeManagementException 主题异常
     */
    public abstract void doExportPublishInfo(ZipOutputStream zipOutputStream, String themeGroupName, PublishPO publishInfo, ThemeVO themeVO, String fileId) throws
            AbstractIntegratedException, ThemeManagementException;

    /**
     * 从压缩包中收集发布信息
     *
     * @param zipInputStream        压缩包输入流
     * @param zipKeyIds             主键ID
     * @param themeImportModel      主题导入数据模型
     * @throws ImportThemeException 导入主题
     * @throws AbstractIntegratedException 顶层domain
     */
    public abstract void collectPublishInfo(ZipInputStream zipInputStream,
            String[] zipKeyIds, AbstractThemeImportModel themeImportModel) throws ImportThemeException, AbstractIntegratedException;

    /**
     * 导入发布信息
     *
     * @param themeImportModel 导入主题信息
     * @param publishImportModel 导入的发布信息
     * @param saveSuccessFiles 保存成功的文件
     * @throws ThemeManagementException 主题导入异常
     * @throws AbstractIntegratedException DAO顶层异常
     * @throws SQLException SQL异常
     */
    public abstract void doImportPublishInfo(AbstractThemeImportModel themeImportModel,
                                             AbstractPublishImportModel publishImportModel,
                                             List<IFile> saveSuccessFiles)
            throws ThemeManagementException, AbstractIntegratedException, SQLException;

    /**
     * new一个新的PublishPO
     *
     * @param target 发布目标
     * @param parameterMap  发布参数信息Map
     * @return PublishPO
     * @throws AbstractIntegratedException 顶层Domain类
     * @throws SQLException SQL异常
     */
    public abstract PublishPO loadNewPublishPO(PublishTarget target, Map<String, String> parameterMap)
            throws AbstractIntegratedException, SQLException;

    /**
     * 发布重名处理
     * @param conflictVOList 发布冲突LIST
     * @param swThemeVO 导出时的主题VO
     * @param relativeSrcPath 相对路径，如：Theme/abcxxx
     * @param themePath 主题路径
     * @throws AbstractIntegratedException 顶层Domain类
     * @throws ImportThemeException 导入主题异常
     */
    public abstract void doPublishNameDuplicate(List<ExportPublishConflictVO> conflictVOList, ThemeVO swThemeVO, String relativeSrcPath, String themePath)
            throws AbstractIntegratedException, ImportThemeException;
}
