/*
 * Runtime services for analysis subjects: reading themes, data records and models through lazily
 * created DAOs, building linkage contexts from a Box, checking entity permission and analysis
 * support, replacing a subject's stored data, and sending notices. The linkage and check paths
 * share one pattern: index the box's sources by name, walk its entities (descending into union
 * children), and hand each entity to a handler chosen by its source. saveSubjectDataBo reads old
 * IDs and paths before opening a transaction, swaps records inside it, and removes old files only
 * after it ends without error. Every collaborator shares the context, transaction manager and
 * executor given at construction.
 */
package com.dornemex.abi.subject.domain;

import com.dornemex.abi.common.cache.LinkageContext;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.systemvar.SystemVarType;
import com.dornemex.abi.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.abi.data.domain.source.SourceDomainFactory;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.exception.entity.EntityNotSupportAnalysisException;
import com.dornemex.abi.data.exception.entity.EntityPermissionServiceException;
import com.dornemex.abi.data.exception.entity.NoEntityPermissionException;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.EntityType;
import com.dornemex.abi.data.model.designtime.UnionEntity;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileUpdater;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.linkage.ILinkageSourceSupporter;
import com.dornemex.abi.linkage.LinkageSourceDomainFactory;
import com.dornemex.abi.manage.dao.IThemeDao;
import com.dornemex.abi.manage.dao.IThemeGroupDao;
import com.dornemex.abi.manage.dao.impl.ThemeDaoImpl;
import com.dornemex.abi.manage.dao.impl.ThemeGroupDaoImpl;
import com.dornemex.abi.manage.domain.impl.SubjectManageDomain;
import com.dornemex.abi.manage.exception.EncryptedLicenseCheckException;
import com.dornemex.abi.manage.model.ThemePO;
import com.dornemex.abi.message.domain.MessageDomain;
import com.dornemex.abi.message.model.AppTypeEnum;
import com.dornemex.abi.message.model.BizTypeEnum;
import com.dornemex.abi.message.model.MessageLevelTypeEnum;
import com.dornemex.abi.message.model.MessageTypeEnum;
import com.dornemex.abi.message.model.vo.SaveMessageVo;
import com.dornemex.abi.preparedata.model.MultiFileDataBO;
import com.dornemex.abi.subject.dao.ISubjectDao;
import com.dornemex.abi.subject.dao.impl.SubjectDaoImpl;
import com.dornemex.abi.subject.model.SubjectDataBO;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SubjectRuntimeDomain {

    protected UserContext userContext;

    protected ITransactionManagement tx;

    protected IDBExecutor dbExecutor;

    private IThemeDao iThemeDao;

    private IThemeGroupDao iThemeGroupDao;

    private ISubjectDao iSubjectDao;

    private MessageDomain messageDomain;

    private SubjectManageDomain subjectManageDomain;


    /**
     * Selects which check traverseEntity runs for each entity it visits.
     */
    private enum CollectType {
        // 权限类型
        PERMISSION,
        // 是否支持分析
        SUPPORT
    }

    public SubjectRuntimeDomain(UserContext userContext,
                                ITransactionManagement tx, IDBExecutor dbExecutor) {
        this.userContext = userContext;
        this.tx = tx;
        this.dbExecutor = dbExecutor;
    }

    /**
     * DAOs are created on first use and then reused; these getters are protected, so a subclass
     * may override them to supply other DAOs.
     */
    protected IThemeDao getThemeDao() {
        if(iThemeDao == null) {
            iThemeDao = new ThemeDaoImpl(dbExecutor);
        }
        return iThemeDao;
    }

    protected IThemeGroupDao getThemeGroupDao() {
        if(iThemeGroupDao == null) {
            iThemeGroupDao = new ThemeGroupDaoImpl(dbExecutor);
        }
        return iThemeGroupDao;
    }

    protected ISubjectDao getSubjectDao() {
        if(iSubjectDao == null) {
            iSubjectDao = new SubjectDaoImpl(dbExecutor);
        }
        return iSubjectDao;
    }

    private MessageDomain getMessageDomain() {
        if (messageDomain == null) {
            messageDomain = new MessageDomain(userContext, tx, dbExecutor);
        }
        return messageDomain;
    }

    private SubjectManageDomain getSubjectManageDomain() {
        if (subjectManageDomain == null) {
            subjectManageDomain = new SubjectManageDomain(userContext,tx,dbExecutor,null);
        }
        return subjectManageDomain;
    }

    public ThemePO getThemeByID(String themeId) throws AbstractIntegratedException, SQLException {
        return getThemeDao().getThemeByID(themeId);
    }

    public SubjectDataBO findNewData(String userId, String themeId) throws AbstractIntegratedException, SQLException {
        return getSubjectDao().findNewData(userId, themeId);
    }

    /**
     * 子表单情景下获取相关的联动公式设置信息
     * @param box 分析模型结构
     * @return 联动设置信息，box为空时返回空的联动上下文
     */
    public LinkageContext getLinkageContext(Box box) {
        if(box == null) {
            return new LinkageContext();
        }
        return this.getLinkageContext(box.getSources(), box.getEntities());
    }

    /**
     * 子表单情景下获取相关的联动公式设置信息
     * @param sourceList 分析模型结构中的数据源信息
     * @param entityList 分析模型结构中的实体信息
     * @return 联动设置信息，没有实体时返回空的联动上下文
     */
    public LinkageContext getLinkageContext(List<AbstractSource> sourceList, List<AbstractEntity> entityList) {
        if (CollectionUtils.isEmpty(entityList)) {
            return new LinkageContext();
        }
        // A null source list is treated as empty, and the map capacity is at least 1.
        List<AbstractSource> safeSources = sourceList != null ? sourceList : new ArrayList<>(0);
        Map<String, AbstractSource> sourcesMap = new HashMap<>(Math.max(1, safeSources.size()));
        for (AbstractSource source : safeSources) {
            // Sources without a name are skipped; when two sources share a name, the later one
            // replaces the earlier in the index.
            if (source == null || source.getName() == null) {
                continue;
            }
            sourcesMap.put(source.getName(), source);
        }

        Map<String, List<AbstractEntity>> sourcesEntityMap = new HashMap<>();
        for (AbstractEntity entity : entityList) {
            if (entity == null) {
                continue;
            }
            // 业务实体
            if (entity instanceof Entity && this.isNeedCollectLinkageFormInfo(entity, sourcesMap)) {
                this.putSourcesEntityMap(entity, ((Entity) entity).getSource(), sourcesEntityMap);
            }
            // 统一实体 - 业务统一实体
            else if (entity instanceof UnionEntity) {
                List<Entity> subEntities = ((UnionEntity) entity).getChildren();
                if (!subEntities.isEmpty() && this.isNeedCollectLinkageFormInfo(subEntities.get(0), sourcesMap)) {
                    String entitySourceName = subEntities.get(0).getSource();
                    this.putSourcesEntityMap(entity, entitySourceName, sourcesEntityMap);
                }
            }
        }

        return this.collectLinkageFormInfo(sourcesEntityMap, sourcesMap);
    }

    /**
     * Appends the entity to the list for its source name, creating that list on first use, e.g.
     * two entities on source A give one list of two.
     */
    private void putSourcesEntityMap(AbstractEntity entity, String entitySourceName, Map<String, List<AbstractEntity>> sourcesEntityMap) {
        List<AbstractEntity> entityList = sourcesEntityMap.get(entitySourceName);
        if (CollectionUtils.isEmpty(entityList)) {
            entityList = new ArrayList<>();
            entityList.add(entity);
            sourcesEntityMap.put(entitySourceName, entityList);
        } else {
            entityList.add(entity);
        }
    }

    /**
     * The entity is read as an Entity here; it returns true only when the factory yields a
     * supporter for the source found under the entity's source name.
     */
    private boolean isNeedCollectLinkageFormInfo(AbstractEntity entity, Map<String, AbstractSource> sourcesMap) {
        String entitySourceName = ((Entity) entity).getSource();
        AbstractSource entitySource = sourcesMap.get(entitySourceName);
        ILinkageSourceSupporter iLinkageSourceSupporter = LinkageSourceDomainFactory.getLinkageSourceDomain(entitySource);
        return iLinkageSourceSupporter != null;
    }

    /**
     * The supporter is looked up again per source name and gets all of that source's entities in
     * one call, each call writing into the same context; e.g. two entities on A and one on B give
     * two calls.
     */
    private LinkageContext collectLinkageFormInfo(Map<String, List<AbstractEntity>> sourcesEntityMap, Map<String, AbstractSource> sourcesMap) {
        LinkageContext linkageContext = new LinkageContext();
        // 按数据源收集联动公式设置信息
        for (Map.Entry<String, List<AbstractEntity>> entry : sourcesEntityMap.entrySet()) {
            AbstractSource entitySource = sourcesMap.get(entry.getKey());
            ILinkageSourceSupporter iLinkageSourceSupporter = LinkageSourceDomainFactory.getLinkageSourceDomain(entitySource);
            if (iLinkageSourceSupporter != null) {
                iLinkageSourceSupporter.collectLinkageFormInfo(this.userContext, linkageContext, entry.getValue());
            }
        }
        return linkageContext;
    }

    public String checkPermission(Box box, boolean isSchedule) throws AbstractException {
        return this.checkPermission(box, this.userContext.getUserId(), isSchedule);
    }

    /**
     * Returns null when every entity passes; otherwise returns a localized message listing the
     * failed entity paths joined by commas, in the set's iteration order, which a HashSet does not
     * fix.
     */
    public String checkPermission(Box box, String owner, boolean isSchedule) throws AbstractException {
        Set<String> noPermissionExceptionSet = this.traverseEntity(box, CollectType.PERMISSION, owner, isSchedule);
        if (!noPermissionExceptionSet.isEmpty()){
            String paramMessage = StringUtils.join(noPermissionExceptionSet.toArray(), ',');
            String messageMls = Messages.getMLS(userContext,"NoEntityPermission",
                    "用户“$param1”没有实体（$param2）的查看权限，请联系管理员。",
                    Messages.ProjectName.MSERVICE_ABI);
            // The user name placed in the message comes from the context's system variable, not
            // from the owner whose permission was checked.
            messageMls = messageMls.replace("$param1", userContext.getSystemVarStringValue(SystemVarType.USER_NAME))
                                   .replace("$param2", paramMessage);
            return messageMls;
        }
        return null;
    }

    /**
     * Always checks as the current user; returns null when every entity supports analysis,
     * otherwise the message with %s replaced by the comma-joined entity paths.
     */
    public String checkSupportQingAnalysis(Box box, boolean isSchedule) throws AbstractException {
        Set<String> notSupportQingAnalysis = this.traverseEntity(box, CollectType.SUPPORT, userContext.getUserId(), isSchedule);
        if (!notSupportQingAnalysis.isEmpty()) {
            String paramMessage = StringUtils.join(notSupportQingAnalysis.toArray(), ',');
            return String.format(Messages.getMLS(userContext, "entityNotSupportQingAnalysis", "业务实体【 %s 】未开启“支持轻分析”设置项，请在开发平台的对应表单中进行设置  ", Messages.ProjectName.ABI_THEME), paramMessage);
        }

        return null;
    }

    /**
     * 遍历实体，收集权限检查/是否支持分析结果
     * @param box 分析模型
     * @param collectType 是否支持分析/权限检验
     * @param owner 主体
     * @param isSchedule 是否来自计划任务
     * @return 收集到的异常集合
     * @throws AbstractException 异常
     */
    private Set<String> traverseEntity(Box box, CollectType collectType, String owner, boolean isSchedule) throws AbstractException {
        //数据源名称 ：数据源
        Map<String, AbstractSource> sourcesMap = new HashMap<>(box.getSources().size());
        // Indexes the box's sources by name, the later one winning on duplicates; unlike
        // getLinkageContext, there is no null guard here, so box and its sources and entities must
        // be non-null.
        for (AbstractSource source : box.getSources()) {
            sourcesMap.put(source.getName(), source);
        }

        int size = box.getEntities().size();
        // A set, so an entity path reported by several children or entities appears only once in
        // the result.
        Set<String> resultSet = new HashSet<>(size) ;
        for(AbstractEntity entity : box.getEntities()) {
            AbstractSource source = null;
            if(entity instanceof Entity) {
                source = sourcesMap.get(((Entity) entity).getSource());
                collectResult(collectType, resultSet, source, (Entity) entity, owner, isSchedule);
            } else if(entity instanceof UnionEntity) {
                UnionEntity unionEntity = (UnionEntity) entity;
                // Only BIZ_UNION unions are descended into, one check per child using that child's
                // own source; other union types contribute nothing.
                if (unionEntity.getEntityType() == EntityType.BIZ_UNION) {
                    List<Entity> entityChildren = unionEntity.getChildren();
                    for(Entity child : entityChildren) {
                        source = sourcesMap.get(child.getSource()); // 获取子实体的数据源
                        collectResult(collectType, resultSet, source, child, owner, isSchedule);
                    }
                }
            }
        }
        return resultSet;
    }

    private void collectResult(CollectType collectType, Set<String> resultSet, AbstractSource source, Entity entity, String owner, boolean isSchedule) throws AbstractException {
        // The data source domain is chosen per entity from its source, so entities from different
        // sources are checked by different domains.
        AbstractDataSourceDomain domain =  SourceDomainFactory.getSourceDomain(source);

        switch (collectType) {
            case SUPPORT:
                this.collectNonSupport(resultSet, entity, domain);
                break;
            case PERMISSION:
                this.collectNonPermission(resultSet, entity, domain, owner, isSchedule);
                break;
            default:
                return;
        }
    }

    /**
     * 收集不支持轻分析的实体
     * @param notSupportQingAnalysis 不支持轻分析的实体集合
     * @param entity 实体
     * @param domain 数据源域
     */
    private void collectNonSupport(Set<String> notSupportQingAnalysis, Entity entity, AbstractDataSourceDomain domain) {
        // Failure is signalled by EntityNotSupportAnalysisException, turned here into the entity's
        // full path; the method declares no checked exception, so only unchecked ones escape.
        try {
            domain.checkSupportQingAnalysis(userContext, entity);
        } catch (EntityNotSupportAnalysisException e) {
            notSupportQingAnalysis.add(e.getEntityFullPath());
        }
    }

    /**
     * 收集没有权限的实体
     * @param noPermissionExceptionSet 没有权限的实体
     * @param entity 实体
     * @param domain 数据源域
     * @param owner 用户ID
     * @throws AbstractException 异常
     */
    private void collectNonPermission(Set<String> noPermissionExceptionSet, Entity entity, AbstractDataSourceDomain domain, String owner, boolean isSchedule) throws AbstractException {
        // Both a missing permission and a permission service error are recorded as the entity's
        // path; any other AbstractException propagates to the caller.
        try {
            domain.checkEntityPermission(userContext, entity, owner);
        } catch (NoEntityPermissionException e) {
            noPermissionExceptionSet.add(e.getEntityFullPath());
        }catch (EntityPermissionServiceException e) {
            noPermissionExceptionSet.add(e.getEntityFullPath());
        }
    }

    public Box loadModelIncludePreset(String spaceId, String themeID) throws AbstractIntegratedException, ModelParseException, SQLException, EncryptedLicenseCheckException {
        return this.getSubjectDao().loadSubjectModelIncludePreset(spaceId, themeID);
    }

    /**
     * dataBO must be a SubjectDataBO, or the cast throws before any transaction or file cleanup.
     */
    public void saveSubjectDataBo(MultiFileDataBO dataBO, List<IFile> dataFiles, String ownerId) throws AbstractIntegratedException, SQLException {
        List<String> oldDataFilePaths;
        List<String> oldBoxFilePaths;
        boolean txBegun = false;
        try {
            ISubjectDao subjectDao = this.getSubjectDao();
            SubjectDataBO subjectDataBO = (SubjectDataBO)dataBO;
            String themeID = subjectDataBO.getThemeID();

            // 1.查找全部表的dataIds
            List<String> oldDataIds = subjectDao.findAllSubjectDataIds(ownerId, themeID);
            // 2.查找旧数据存在数据库的path
            oldDataFilePaths = subjectDao.findAllDataPath(oldDataIds);
            // 3.查找旧的多表box文件的path
            oldBoxFilePaths = subjectDao.findAllScheduleBoxFile(themeID, ownerId);

            // Old IDs and paths are read before the transaction, and txBegun is set right after it
            // starts, so the catch and finally blocks only touch a transaction opened here.
            this.tx.beginRequired();
            txBegun = true;

            // The new record is saved before the old ones are deleted, all inside the same
            // transaction.
            subjectDao.saveSubjectDataBO(ownerId, subjectDataBO);

            // 删除旧数据记录
            for(String dataId : oldDataIds) {
                subjectDao.deleteSubjectData(dataId);
            }
        } catch (AbstractIntegratedException e) {
            // On failure a begun transaction is marked for rollback and the new data files are
            // cleared, because no record will point to them.
            if (txBegun) {
                this.tx.markRollback();
            }
            FileFactory.clearFile(dataFiles);
            throw e;
        } catch (SQLException e) {
            if (txBegun) {
                this.tx.markRollback();
            }
            FileFactory.clearFile(dataFiles);
            throw e;
        } finally {
            // Ends the transaction if it was begun, whether it commits or rolls back.
            if (txBegun) {
                this.tx.end();
            }
        }

        // 4.删除旧的数据描述文件
        for(String filePath : oldDataFilePaths) {
            IFileUpdater fileUpdater = FileFactory.newFileUpdater(this.userContext, PersistentFileType.DATAMODELING_QS, filePath);
            fileUpdater.deleteIgnoreUserId();
        }

        // 5.删除旧的多表的数据描述文件
        for(String oldBoxFilePath : oldBoxFilePaths) {
            IFileUpdater boxFileUpdater = FileFactory.newFileUpdater(this.userContext, PersistentFileType.DATAMODELING_QS, oldBoxFilePath);
            boxFileUpdater.deleteIgnoreUserId();
        }
    }

    /**
     * 发送消息
     * @param receiverIdList 接收人列表
     * @param messageTitle 消息标题
     * @param bizId 业务ID
     * @param bizTypeEnum 业务类型
     */
    public void saveMessage(List<String> receiverIdList, String messageTitle, String bizId, BizTypeEnum bizTypeEnum) {
        // A null or empty receiver list sends nothing.
        if (CollectionUtils.isEmpty(receiverIdList)) {
            return;
        }
        // Level, message type and app type are fixed; only the title, business ID, business type
        // and receivers vary between calls.
        SaveMessageVo saveMessageVo = new SaveMessageVo();
        saveMessageVo.setMessageLevel(MessageLevelTypeEnum.NORMAL_LEVEL);
        saveMessageVo.setMessageType(MessageTypeEnum.BIZ_NEWS);
        saveMessageVo.setAppType(AppTypeEnum.qing);
        saveMessageVo.setMessageTitle(messageTitle);
        saveMessageVo.setBizId(bizId);
        saveMessageVo.setBizType(bizTypeEnum);
        saveMessageVo.setReceiverIdList(receiverIdList);
        
        try {
            getMessageDomain().saveMessageWithTx(saveMessageVo);
        } catch (Exception e) {
            //发送消息失败不影响主流程
        }
    }
    
    /**
     * 检查分析模型是否与用户相关
     */
    public boolean checkUserRelated(Box box){

        // Both checks delegate to the lazily built SubjectManageDomain and return its answer
        // unchanged.
        return getSubjectManageDomain().checkUserRelated(box);
    }

    /**
     * 检查主题是否拒绝数据准备
     */
    public boolean checkSubjectIsRejectPrepareData(String subjectId){

        return getSubjectManageDomain().checkSubjectIsRejectPrepareData(subjectId);
    }
}
