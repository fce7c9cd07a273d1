/*
 * Converts entities that come from file sources in a theme into stored files of the
 * DATAMODELING_QS type, and keeps a database table of entity-to-file records in step with those
 * files. Pending work for each theme lives in a global session cache entry: a JSON set of
 * ConvertQSEntityInfo strings, each holding a file URL, an entity name and a convert state of ADD
 * or DELETE. Every read-modify-write of that set happens under a lock named by the same cache key.
 * createQSFile and deleteQSFile consume a matching entry: they write or delete the file and its
 * record, then drop the entry from the set. Entries are registered beforehand through
 * setConvertingQSFlagToCache or addEntityUniqueKeyToCacheSet. The remaining methods group entities
 * by file source, find entities removed between two models, and supply file writers or visitors to
 * entity extraction.
 */
package com.dornemex.abi.manage.handler.convertQSHandler.domain;

import com.dornemex.abi.collaboration.access.SpaceAccessUtil;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.lock.ILock;
import com.dornemex.abi.common.lock.LockFactory;
import com.dornemex.abi.common.lock.LockRequireException;
import com.dornemex.abi.common.session.IGlobalSession;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.data.domain.source.AbstractDataSourceDomain;
import com.dornemex.abi.data.domain.source.SourceDomainFactory;
import com.dornemex.abi.data.domain.unionsource.EntityExtractContext;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.exception.file.qs.QSFileWriteException;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.UnionEntity;
import com.dornemex.abi.data.model.designtime.source.FileSource;
import com.dornemex.abi.data.model.runtime.ISubjectEntityExtractDataCallBack;
import com.dornemex.abi.data.model.vo.DesigntimeDataObject;
import com.dornemex.abi.data.model.vo.Sources;
import com.dornemex.abi.data.service.EntityDataServiceFactory;
import com.dornemex.abi.datasource.spec.qs.QSDataSourceWriter;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileUpdater;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.FileResourceInfo;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.ResourceFromType;
import com.dornemex.abi.manage.dao.IEntityQSFileDao;
import com.dornemex.abi.manage.dao.impl.EntityQSFileDaoImpl;
import com.dornemex.abi.manage.exception.EncryptedLicenseCheckException;
import com.dornemex.abi.manage.handler.convertQSHandler.model.ConvertQSEntityInfo;
import com.dornemex.abi.manage.handler.convertQSHandler.model.ConvertStateEnum;
import com.dornemex.abi.manage.handler.convertQSHandler.model.EntityFileSourceTypeEnum;
import com.dornemex.abi.table.domain.convertqs.EntityQSFilePO;
import com.dornemex.abi.subject.dao.ISubjectDao;
import com.dornemex.abi.subject.dao.impl.SubjectDaoImpl;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.MapUtils;
import com.dornemex.abi.util.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Instances keep the executor, transaction manager and user context passed in and use them for
 * every call. The two DAOs are built from that executor the first time they are needed.
 */
public class ConvertQSHandleDomain implements ISubjectEntityExtractDataCallBack {

    /**
     * Stays null until getEntityFileDao first runs, so always read it through that getter.
     */
    private IEntityQSFileDao iEntityQSFileDao;

    private IDBExecutor dbExecutor;

    private ITransactionManagement tx;

    private UserContext userContext;

    /**
     * Stays null until getSubjectDao first runs, so always read it through that getter.
     */
    private ISubjectDao iSubjectDao;

    /**
     * No DAO is built here, because both getters build their DAO from dbExecutor on first use.
     */
    public ConvertQSHandleDomain(IDBExecutor dbExecutor, ITransactionManagement tx, UserContext userContext) {
        this.dbExecutor = dbExecutor;
        this.tx = tx;
        this.userContext = userContext;
    }

    private IEntityQSFileDao getEntityFileDao() {
        if (iEntityQSFileDao == null) {
            iEntityQSFileDao = new EntityQSFileDaoImpl(this.dbExecutor);
        }
        return iEntityQSFileDao;
    }

    private ISubjectDao getSubjectDao() {
        if (iSubjectDao == null) {
            iSubjectDao = new SubjectDaoImpl(this.dbExecutor);
        }
        return iSubjectDao;
    }

    /**
     * Nothing is deleted unless the theme's cached set still holds an entry for this file URL and
     * entity name. Even then, the database row and file are removed only if that entry's state is
     * DELETE.
     */
    public void deleteQSFile(ConvertQSEntityInfo convertQSEntityInfo) throws LockRequireException, InterruptedException, AbstractIntegratedException, SQLException {
        deleteStateDoubleCheck(convertQSEntityInfo);
    }

    /**
     * 删除时候的二次校验
     */
    private void deleteStateDoubleCheck(ConvertQSEntityInfo convertQSEntityInfo) throws LockRequireException, InterruptedException, AbstractIntegratedException, SQLException {
        String themeId = convertQSEntityInfo.getThemeId();
        String entityUniqueInfoSetCacheKey = createEntityUniqueInfoSetCacheKey(themeId);

        // The lock has the same name as the cache key, so every method that edits this theme's set
        // is serialised on it. unlock runs in finally whatever happens inside.
        ILock lock = LockFactory.createLock(entityUniqueInfoSetCacheKey);
        try {
            lock.lock();
            IGlobalSession globalQingSession = SessionUtil.getGlobalSessionImpl();
            String cacheValue = globalQingSession.get(entityUniqueInfoSetCacheKey);

            // A blank or absent cache value means nothing is pending for this theme, so the method
            // returns without touching the database or any file.
            if (StringUtils.isNotBlank(cacheValue)){
                // The set holds JSON strings, and each one is decoded on its own. Only file URL
                // and entity name are compared, so any theme id stored inside an entry plays no
                // part in the match.
                Set<String> convertQSEntityInfoSet = JsonUtil.decodeFromString(cacheValue, HashSet.class);
                Iterator<String> iterator = convertQSEntityInfoSet.iterator();
                while (iterator.hasNext()) {
                    String convertQSEntityInfoJson = iterator.next();
                    ConvertQSEntityInfo convertQSEntityInfoFromJson = JsonUtil.decodeFromString(convertQSEntityInfoJson, ConvertQSEntityInfo.class);
                    // 业务数据校验
                    if (convertQSEntityInfoFromJson.getFileUrl().equals(convertQSEntityInfo.getFileUrl())
                            && convertQSEntityInfoFromJson.getEntityName().equals(convertQSEntityInfo.getEntityName())) {
                        // 删除 db 和 对应 qs 文件
                        if (convertQSEntityInfoFromJson.getConvertState() == ConvertStateEnum.DELETE) {
                            // The record is looked up here because the request carries only the
                            // URL and entity name. deleteDBAndQSFile then chooses between removing
                            // both the row and the file, or the file alone.
                            EntityQSFilePO entityFile = getEntityFileDao().getEntityFile(convertQSEntityInfo.getFileUrl(), convertQSEntityInfo.getEntityName());
                            deleteDBAndQSFile(entityFile);
                        }
                        // 移除 set 集合中该单元格元信息
                        iterator.remove();
                        // 更新缓存
                        addConvertQSEntityInfoSetToCache(globalQingSession, entityUniqueInfoSetCacheKey, convertQSEntityInfoSet);
                        // Only the first matching entry is handled. The set is saved back before
                        // the break, and that save also restarts its 30-minute expiry.
                        break;
                    }
                }
            }

        } finally {
            lock.unlock();
        }
    }

    /**
     * Builds the key of a theme's pending set; for example, theme "t1" gives
     * "convert.qs.entity.unique.key.set.t1". The same string names the lock, so cache access and
     * locking always pair up.
     */
    public String createEntityUniqueInfoSetCacheKey(String themeId) {
        return "convert.qs.entity.unique.key.set." + themeId;
    }

    /**
     * If a record already exists for this URL and entity, no new file is written, and doubleCheck
     * only settles the pending entry. Otherwise the entity is looked up in the theme's stored
     * model and a new file is extracted for it. When the entity is not found, it is treated as
     * deleted and its pending entry is dropped.
     */
    public void createQSFile(ConvertQSEntityInfo convertQSEntityInfo) throws AbstractIntegratedException, SQLException, LockRequireException, InterruptedException, ModelParseException, EncryptedLicenseCheckException {
        // 获取对应的实体
        EntityQSFilePO entityFile = getEntityFileDao().getEntityFile(convertQSEntityInfo.getFileUrl(), convertQSEntityInfo.getEntityName());
        // 如果有对应的文件路径和实体名
        if (entityFile != null) {
            // With a record already present, a DELETE entry removes the row and its file. An ADD
            // entry inserts a row only if the record has no id.
            doubleCheck(convertQSEntityInfo, entityFile);
        } else {
            // 直接写文件
            Map<AbstractSource, Entity> sourceEntityMap = getNeedHandleEntity(convertQSEntityInfo);
            // getNeedHandleEntity returns either null or a map with one entry, so this loop runs
            // at most once.
            if (MapUtils.isNotEmpty(sourceEntityMap) && sourceEntityMap != null) {
                for (Map.Entry<AbstractSource, Entity> entry : sourceEntityMap.entrySet()) {
                    doCreateQSFile(entry.getValue(), entry.getKey(), convertQSEntityInfo);
                }
            } else {
                // 说明删除实体 不需要处理写实体
                removeConvertingQSFlagFromCache(convertQSEntityInfo.getThemeId(),
                        convertQSEntityInfo.getFileUrl(), convertQSEntityInfo.getEntityName());
            }
        }
    }

    /**
     * 获取需要处理的实体
     * @param convertQSEntityInfo
     * @return
     */
    private Map<AbstractSource, Entity> getNeedHandleEntity(ConvertQSEntityInfo convertQSEntityInfo) throws AbstractIntegratedException, SQLException, ModelParseException, EncryptedLicenseCheckException {
        // Stays null when the model cannot be loaded or when no file source with this URL holds an
        // entity of this name. createQSFile reads null as a deleted entity.
        Map<AbstractSource, Entity> resultMap = null;
        // Loads the theme's stored model by theme id. Only file sources survive
        // getHandleEntityMap, so only they are searched.
        Box box = getSubjectDao().loadSubjectModel(convertQSEntityInfo.getThemeId());
        if (box != null) {
            Map<AbstractSource, List<Entity>> handleEntityMap = getHandleEntityMap(box);
            if (MapUtils.isNotEmpty(handleEntityMap)) {
                for (Map.Entry<AbstractSource, List<Entity>> entry : handleEntityMap.entrySet()) {
                    // This cast holds because getHandleEntityMap only ever uses FileSource
                    // instances as keys.
                    FileSource fileSource = (FileSource) entry.getKey();
                    // 文件名相同
                    if (fileSource.getFileUrl().equals(convertQSEntityInfo.getFileUrl())) {
                        List<Entity> entityList = entry.getValue();
                        for (Entity entity : entityList) {
                            // 实体名相等
                            if (entity.getName().equals(convertQSEntityInfo.getEntityName())) {
                                // The first match wins. If two sources share the URL, which one
                                // comes first depends on HashMap iteration order.
                                resultMap = new HashMap<>();
                                resultMap.put(entry.getKey(), entity);
                                return resultMap;
                            }
                        }
                    }
                }
            }
        }

        return resultMap;
    }


    /**
     * add 时的二次校验
     */
    private void doubleCheck(ConvertQSEntityInfo convertQSEntityInfo, EntityQSFilePO entityFile) throws LockRequireException, InterruptedException, AbstractIntegratedException, SQLException {
        // Settles the cached entry that matches this URL and entity name, using the record passed
        // in. Callers pass either a record read from the database or a new id-less record for a
        // file they have just written.
        String themeId = convertQSEntityInfo.getThemeId();
        String entityUniqueInfoSetCacheKey = createEntityUniqueInfoSetCacheKey(themeId);

        ILock lock = LockFactory.createLock(entityUniqueInfoSetCacheKey);
        try {
            lock.lock();
            IGlobalSession globalQingSession = SessionUtil.getGlobalSessionImpl();
            String cacheValue = globalQingSession.get(entityUniqueInfoSetCacheKey);

            // With no pending set for the theme, the call does nothing, so a record passed in is
            // neither inserted nor deleted.
            if (StringUtils.isNotBlank(cacheValue)){
                Set<String> convertQSEntityInfoSet = JsonUtil.decodeFromString(cacheValue, HashSet.class);
                Iterator<String> iterator = convertQSEntityInfoSet.iterator();
                // 遍历  set 集合中元素
                while (iterator.hasNext()) {
                    // json 转对象
                    String convertQSEntityInfoJson = iterator.next();
                    ConvertQSEntityInfo convertQSEntityInfoFromJson = JsonUtil.decodeFromString(convertQSEntityInfoJson, ConvertQSEntityInfo.class);

                    // 业务数据校验
                    if (convertQSEntityInfoFromJson.getFileUrl().equals(convertQSEntityInfo.getFileUrl())
                            && convertQSEntityInfoFromJson.getEntityName().equals(convertQSEntityInfo.getEntityName())) {

                        // 删除   状态 直接删除 db 和 对应 qs 文件
                        if (convertQSEntityInfoFromJson.getConvertState() == ConvertStateEnum.DELETE) {
                            // For DELETE, a record without an id has no row to remove. In that
                            // case only the file named in the record, the one just written, is
                            // deleted.
                            deleteDBAndQSFile(entityFile);

                        // 添加   若 db 记录中没有该条文件记录，则写入该 db 记录
                        } else if (StringUtils.isBlank(entityFile.getId())) {
                            // An ADD entry together with an id-less record means the file has just
                            // been written, so its record is stored now. A record that already has
                            // an id is left unchanged.
                            doInsertQSFileRecordToDb(entityFile);
                        }

                        // 移除 set 集合中该单元格元信息
                        iterator.remove();
                        // 更新缓存
                        addConvertQSEntityInfoSetToCache(globalQingSession, entityUniqueInfoSetCacheKey, convertQSEntityInfoSet);
                        // Only the first matching entry is processed. If none matches, neither the
                        // insert nor the delete runs.
                        break;
                    }
                }
            }

        } finally {
            lock.unlock();
        }
    }

    /**
     * Replaces the whole cached value with the set encoded as one JSON string, with a 30-minute
     * expiry. Every caller in this class holds the theme lock while calling it, because the write
     * overwrites whatever is stored.
     */
    public void addConvertQSEntityInfoSetToCache(IGlobalSession globalQingSession, String setUniqueKey, Set<String> linkedHashSet) {
        globalQingSession.set(setUniqueKey, JsonUtil.encodeToString(linkedHashSet), 30, TimeUnit.MINUTES);
    }

    /**
     * 删除 db 记录以及对应的 qs 文件
     */
    private void deleteDBAndQSFile(EntityQSFilePO entityFile) throws AbstractIntegratedException, SQLException {
        // 存在,并且id存在, 如果 id 不存在, 则删除 qs 文件
        if (entityFile != null && StringUtils.isNotBlank(entityFile.getId())) {
            // A record with an id has a database row, so the row delete and the file delete run
            // together inside one transaction.
            doDeleteDBAndQSFile(entityFile);
        } else {
            // This branch is also reached when entityFile is null, in which case doDeleteQSFile
            // does nothing.
            doDeleteQSFile(entityFile);
        }
    }

    /**
     * Joins or opens a transaction through beginRequired. If the insert fails, rollback is marked
     * and the file named by the record is deleted, so no file is left without a row. The exception
     * is then rethrown.
     */
    private void doInsertQSFileRecordToDb(EntityQSFilePO entityFile) throws AbstractIntegratedException, SQLException {
        try {
            tx.beginRequired();
            // 插入一条对应的文件路径和实体名
            getEntityFileDao().insert(entityFile);
        } catch (AbstractIntegratedException e) {
            tx.markRollback();
            // 出异常后，删除掉之前添加的文件
            doDeleteQSFile(entityFile);
            throw e;
        } catch (SQLException e) {
            tx.markRollback();
            // 出异常后，删除掉之前添加的文件
            doDeleteQSFile(entityFile);
            throw e;
        } finally {
            // Always reached, so every beginRequired is matched by an end on both the success and
            // failure paths.
            tx.end();
        }
    }

    /**
     * The row is deleted before the file. If the row delete throws, the rollback is marked and the
     * file is never touched.
     */
    private void doDeleteDBAndQSFile(EntityQSFilePO entityFile) throws AbstractIntegratedException, SQLException {
        try {
            tx.beginRequired();
            // 把文件关系删除
            getEntityFileDao().deleteById(entityFile.getId());
            // 把文件删除
            doDeleteQSFile(entityFile);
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

    /**
     * Does nothing for null. Otherwise it opens the stored file by its recorded name under the
     * DATAMODELING_QS type and deletes it with deleteIgnoreUserId.
     */
    private void doDeleteQSFile(EntityQSFilePO entityQSFilePO) {
        if (null != entityQSFilePO) {
            IFileUpdater qsFile = FileFactory.newFileUpdater(this.userContext,
                    PersistentFileType.DATAMODELING_QS, entityQSFilePO.getQsFileName());
            qsFile.deleteIgnoreUserId();
        }
    }

    /**
     * 没有对应文件，则直接生成对应文件
     */
    private void doCreateQSFile(Entity sourceEntity, AbstractSource source, ConvertQSEntityInfo convertQSEntityInfo) throws LockRequireException, InterruptedException {
        // 1. 创建刷新文件
        FileResourceInfo resourceInfo = new FileResourceInfo();
        // The file is created before the transaction starts. That is why the catch block below
        // must clear it explicitly on failure.
        resourceInfo.setDisplayName(sourceEntity.getAlias());
        resourceInfo.setFromId(convertQSEntityInfo.getThemeId());
        // The space id is derived from the theme id, which also serves as the file's origin id.
        resourceInfo.setSpaceId(SpaceAccessUtil.getSpaceIdByThemeId(convertQSEntityInfo.getThemeId()));
        resourceInfo.setFromType(ResourceFromType.THEMESOURCECONVERT);
        IFile dataFile = FileFactory.newPersistentFile(userContext, resourceInfo, PersistentFileType.DATAMODELING_QS);

        try {
            // 开启事务
            tx.beginRequired();

            // 2. 开始刷新 dataset 快照文件
            Map<String, AbstractEntity> entityNamesMap = new HashMap<>();
            // The extraction context receives single-entry maps: the entity keyed by its name, and
            // its source keyed by the source name the entity refers to.
            entityNamesMap.put(sourceEntity.getName(), sourceEntity);

            Map<String, AbstractSource> sourcesMap = new HashMap<>();
            sourcesMap.put(sourceEntity.getSource(), source);

            AbstractDataSourceDomain sourceDomain = SourceDomainFactory.getSourceDomain(source);
            // Fetches the design-time view of the entity from its data source, looked up by the
            // entity's associate name.
            DesigntimeDataObject designtimeDataObject = sourceDomain.getDesigntimeDataObject(userContext, source, sourceEntity.getAssociateName());

            // Returns the design-time entity renamed to the model's entity name, or null when the
            // associate names differ. A null value at the latest fails when its source is read
            // below, and that failure ends in the catch block.
            sourceEntity = getSourceEntity(designtimeDataObject, sourceEntity);
            EntityExtractContext context = new EntityExtractContext();
            context.setDataFile(dataFile);
            context.setEntityNamesMap(entityNamesMap);
            context.setSourcesMap(sourcesMap);
            context.setRelations(new ArrayList<>());
            context.setUserContext(userContext);
            context.setCallBackFunction(null);
            // The file owner is the current user from the user context.
            context.setOwnerId(userContext.getUserId());

            // Runs the extraction, which writes the entity's data into dataFile through the
            // context.
            EntityDataServiceFactory.newDataService(sourceEntity).extractEntityData(context);

            // 3. 添加文件信息
            FileSource fileSource = (FileSource) sourcesMap.get(sourceEntity.getSource());
            // The record gets no id here. That lets doubleCheck insert it for an ADD entry, or for
            // DELETE remove only the file just written.
            EntityQSFilePO entityQSFilePO = new EntityQSFilePO();
            entityQSFilePO.setOriginalFileName(fileSource.getFileUrl());
            entityQSFilePO.setOriginalFileType(PersistentFileType.DATAMODELING_DS.getSubFolder());
            entityQSFilePO.setOriginalEntityName(sourceEntity.getName());
            entityQSFilePO.setSourceId(convertQSEntityInfo.getThemeId());
            entityQSFilePO.setSourceType(EntityFileSourceTypeEnum.THEME.getSourceType());
            entityQSFilePO.setQsFileName(dataFile.getName());
            entityQSFilePO.setQsFileType(PersistentFileType.DATAMODELING_QS.getSubFolder());

            // 经过二次校验后
            doubleCheck(convertQSEntityInfo, entityQSFilePO);

        } catch (Exception e) {
            // Any exception in the try block, including one from doubleCheck, is logged but not
            // rethrown. The new file is cleared, the pending entry is removed and rollback is
            // marked, so the caller sees no error from the extraction.
            LogUtil.error("create file source qs file error", e);

            // 如果失败, 则把之前创建的文件删除
            FileFactory.clearFile(dataFile);
            // 把 key 从缓存中删除
            removeConvertingQSFlagFromCache(convertQSEntityInfo.getThemeId(), convertQSEntityInfo.getFileUrl(), convertQSEntityInfo.getEntityName());

            tx.markRollback();
        } finally {
            tx.end();
        }
    }

    /**
     * Expects a FileSource. For example, URL "a/b.xlsx" with entity "Sheet1" gives
     * "convert.qs.lock.writing.qs.file.a/b.xlsx.Sheet1".
     */
    public String getEntityUniqueKey(AbstractSource source, Entity entity) {
        FileSource fileSource = (FileSource) source;
        return createEntityUniqueCacheKey(fileSource.getFileUrl(), entity.getName());
    }

    /**
     * setConvertingQSFlagToCache and addEntityUniqueKeyToCacheSet use this string as a map key to
     * pair cached entries with incoming ones.
     */
    public String createEntityUniqueCacheKey(String fileUrl, String entityName) {
        return "convert.qs.lock.writing.qs.file." + fileUrl + "." + entityName;
    }

    /**
     * Returns Object, so callers must check the type. When no record exists for the source URL and
     * entity name, it returns a QSDataSourceWriter on a new persistent file and registers that
     * file in the context through putWriteQingFile. Otherwise it returns an IFileVisitor on the
     * recorded file. No database row is written here; addQSFile is the method in this class that
     * records such a file.
     */
    public Object getQSFileWriterOrVisitor(UserContext userContext, AbstractSource source, Entity entity, String fromId, EntityExtractContext entityExtractContext) throws AbstractIntegratedException, SQLException {
        FileSource fileSource = (FileSource) source;
        // 1. 查询是否存在该文件名下实体
        EntityQSFilePO entityFile = getEntityFileDao().getEntityFile(fileSource.getFileUrl(), entity.getName());

        if (entityFile == null) {
            // 创建文件
            FileResourceInfo resourceInfo = new FileResourceInfo();
            resourceInfo.setDisplayName(entity.getAlias());
            resourceInfo.setFromId(fromId);
            // fromId is treated as a theme id both for the origin and for the space lookup.
            resourceInfo.setSpaceId(SpaceAccessUtil.getSpaceIdByThemeId(fromId));
            resourceInfo.setFromType(ResourceFromType.THEMESOURCECONVERT);
            IFile persistenceDataFile = FileFactory.newPersistentFile(userContext, resourceInfo, PersistentFileType.DATAMODELING_QS);
            QSDataSourceWriter dataSourcePersistentWriter = new QSDataSourceWriter(persistenceDataFile);

            entityExtractContext.putWriteQingFile(entity, persistenceDataFile);

            return dataSourcePersistentWriter;
        }
        return FileFactory.newFileVisitor(PersistentFileType.DATAMODELING_QS, entityFile.getQsFileName());
    }

    /**
     * Records a file written elsewhere by building an id-less record and an entry for doubleCheck.
     * doubleCheck matches only on URL and entity name and tests the state of the cached entry, not
     * the ADD set here. The row is therefore inserted only if the theme's set still lists this
     * entity with a state other than DELETE.
     */
    public void addQSFile(UserContext userContext, IFile writeFile, AbstractSource source, Entity entity, String themeId) {
        FileSource fileSource = (FileSource) source;

        //新增记录,设置刚创建的对应关系
        String name = writeFile.getName();
        // A blank file name or a null source skips everything, leaving the file and the cache as
        // they are.
        if (StringUtils.isNotBlank(name)) {
            if (source != null) {
                try {
                    tx.beginRequired();

                    EntityQSFilePO entityQSFilePO = new EntityQSFilePO();
                    entityQSFilePO.setOriginalFileName(fileSource.getFileUrl());
                    entityQSFilePO.setOriginalFileType(PersistentFileType.DATAMODELING_DS.getSubFolder());
                    entityQSFilePO.setOriginalEntityName(entity.getName());
                    entityQSFilePO.setQsFileType(PersistentFileType.DATAMODELING_QS.getSubFolder());
                    entityQSFilePO.setQsFileName(name);
                    entityQSFilePO.setSourceId(themeId);
                    entityQSFilePO.setSourceType(EntityFileSourceTypeEnum.THEME.getSourceType());

                    // 经过二次校验后
                    ConvertQSEntityInfo convertQSEntityInfo = new ConvertQSEntityInfo();
                    convertQSEntityInfo.setEntityName(entity.getName());
                    convertQSEntityInfo.setFileUrl(((FileSource) source).getFileUrl());
                    convertQSEntityInfo.setThemeId(themeId);
                    convertQSEntityInfo.setSubmitHandle(true);
                    convertQSEntityInfo.setConvertState(ConvertStateEnum.ADD);
                    doubleCheck(convertQSEntityInfo, entityQSFilePO);

                } catch (Exception e) {
                    // 如果失败, 则把之前创建的文件删除
                    LogUtil.error("entityQSFile insert db error", e);
                    // On failure the file is reopened by name and cleared, and rollback is marked.
                    // The error is logged but not rethrown.
                    IFileUpdater qsFile = FileFactory.newFileUpdater(userContext,
                            PersistentFileType.DATAMODELING_QS, name);
                    FileFactory.clearFile((IFile) qsFile);
                    tx.markRollback();
                } finally {
                    tx.end();
                }
            }
        }
    }

    /**
     * Changes the design-time entity in place by giving it the model entity's name, so the
     * extracted file is keyed by that name. Returns null when the associate names differ.
     */
    public Entity getSourceEntity(DesigntimeDataObject designtimeDataObject, Entity entity) {
        Entity dataObjectEntity = designtimeDataObject.getEntity();
        Entity entityFromSource = null;
        if (dataObjectEntity.getAssociateName().equals(entity.getAssociateName())) {
            dataObjectEntity.setName(entity.getName());
            entityFromSource = dataObjectEntity;
        }
        return entityFromSource;
    }

    /**
     * Registers one entity as a pending ADD for the theme. The stored entry carries no theme id,
     * because matching uses only the URL and entity name.
     */
    public void setConvertingQSFlagToCache(String themeId, String fileUrl, String entityName) throws LockRequireException, InterruptedException {
        Map<String, ConvertQSEntityInfo> convertQSEntityInfoSet = new HashMap<>();
        ConvertQSEntityInfo convertQSEntityInfo = new ConvertQSEntityInfo();
        convertQSEntityInfo.setSubmitHandle(true);
        convertQSEntityInfo.setConvertState(ConvertStateEnum.ADD);
        convertQSEntityInfo.setFileUrl(fileUrl);
        convertQSEntityInfo.setEntityName(entityName);
        convertQSEntityInfoSet.put(createEntityUniqueCacheKey(fileUrl, entityName), convertQSEntityInfo);

        addEntityUniqueKeyToCacheSet(convertQSEntityInfoSet, themeId);
    }

    /**
     * Under the theme lock, drops the first entry that matches the URL and entity name, whatever
     * its state. No database or file work is done.
     */
    public void removeConvertingQSFlagFromCache(String themeId, String fileUrl, String entityName) throws LockRequireException, InterruptedException {
        String entityUniqueInfoSetCacheKey = createEntityUniqueInfoSetCacheKey(themeId);
        ILock lock = LockFactory.createLock(entityUniqueInfoSetCacheKey);
        try {
            lock.lock();
            IGlobalSession globalQingSession = SessionUtil.getGlobalSessionImpl();
            String cacheValue = globalQingSession.get(entityUniqueInfoSetCacheKey);

            if (StringUtils.isNotBlank(cacheValue)) {
                Set<String> convertQSEntityInfoSet = JsonUtil.decodeFromString(cacheValue, HashSet.class);
                Iterator<String> iterator = convertQSEntityInfoSet.iterator();
                while (iterator.hasNext()) {
                    String convertQSEntityInfoJson = iterator.next();
                    ConvertQSEntityInfo convertQSEntityInfoFromJson = JsonUtil.decodeFromString(convertQSEntityInfoJson, ConvertQSEntityInfo.class);
                    if (convertQSEntityInfoFromJson.getFileUrl().equals(fileUrl)
                            && convertQSEntityInfoFromJson.getEntityName().equals(entityName)) {
                        iterator.remove();
                        // 更新缓存
                        addConvertQSEntityInfoSetToCache(globalQingSession, entityUniqueInfoSetCacheKey, convertQSEntityInfoSet);
                        break;
                    }
                }
            }

        } finally {
            lock.unlock();
        }
    }

    /**
     * Collects the context's sources, maps each entity, or each child of a union entity, to a
     * visitor on its recorded file, and stores that map in the context. Entities without a record
     * get no visitor. Any exception is wrapped in QSFileWriteException.
     */
    public void initReadQingFileVisitor(AbstractEntity abstractEntity, EntityExtractContext context) throws QSFileWriteException {
        try {
            Map<String, AbstractSource> sourcesMap = context.getSourcesMap();
            Sources sources = new Sources();
            List<AbstractSource> sourceList = new ArrayList<>(sourcesMap.size());
            for (Map.Entry<String, AbstractSource> entry : sourcesMap.entrySet()) {
                sourceList.add(entry.getValue());
            }
            sources.setSources(sourceList);
            Map<Entity, IFileVisitor> qingFileVisitorMap = getQingFileVisitorMap(abstractEntity, sources);

            context.setReadQingFileMap(qingFileVisitorMap);
        } catch (Exception e) {
            throw new QSFileWriteException(e);
        }
    }

    /**
     * Merges incoming entries into the theme's set under the theme lock, and modifies the map
     * passed in. Example: the set holds {u,e,ADD} and the incoming entries are {u,e,DELETE} and
     * {u,f,ADD}. The first cached string is removed and re-added with DELETE, {u,f,ADD} is added,
     * and the set ends with two entries.
     */
    public void addEntityUniqueKeyToCacheSet(Map<String, ConvertQSEntityInfo> convertQSEntityInfoMap, String themeId) throws InterruptedException, LockRequireException {
        // An empty map returns before taking the lock or reading the cache.
        if (MapUtils.isEmpty(convertQSEntityInfoMap)) {
            return;
        }

        String entityUniqueInfoSetCacheKey = createEntityUniqueInfoSetCacheKey(themeId);

        ILock lock = LockFactory.createLock(entityUniqueInfoSetCacheKey);
        try {
            lock.lock();
            IGlobalSession globalQingSession = SessionUtil.getGlobalSessionImpl();

            /* 1. 从缓存中获取指定的主题，并给 json 反序列化成 cache 对象 */
            String cacheValue = globalQingSession.get(entityUniqueInfoSetCacheKey);

            // 初始化一个
            Set<String> convertQSEntityInfoCacheSet;

            // 空处理
            if (StringUtils.isBlank(cacheValue)) {
                convertQSEntityInfoCacheSet = new HashSet<>();
            } else {
                // Decoded as a raw HashSet whose elements are expected to be JSON strings of
                // ConvertQSEntityInfo.
                convertQSEntityInfoCacheSet = JsonUtil.decodeFromString(cacheValue, HashSet.class);
            }

            /* 2. 遍历当前 cache 对象 */
            Iterator<String> iterator = convertQSEntityInfoCacheSet.iterator();
            // Changed entries are gathered here and added after the loop, because adding to a
            // HashSet while iterating it breaks the iterator.
            Set<String> newAddOrUpdateSet = new HashSet<>(16);
            while (iterator.hasNext()) {
                String convertQSEntityInfoCacheValue = iterator.next();
                ConvertQSEntityInfo convertQSEntityInfoFromJson = JsonUtil.decodeFromString(convertQSEntityInfoCacheValue, ConvertQSEntityInfo.class);
                String entityUniqueCacheKey = createEntityUniqueCacheKey(convertQSEntityInfoFromJson.getFileUrl(), convertQSEntityInfoFromJson.getEntityName());
                ConvertQSEntityInfo convertQSEntityInfo = convertQSEntityInfoMap.get(entityUniqueCacheKey);
                // A match removes the key from the incoming map even when the state is unchanged.
                // An entry that already has the same state is therefore neither rewritten nor
                // added a second time.
                if (convertQSEntityInfo != null) {
                    if (convertQSEntityInfoFromJson.getFileUrl().equals(convertQSEntityInfo.getFileUrl())
                            && convertQSEntityInfoFromJson.getEntityName().equals(convertQSEntityInfo.getEntityName())) {
                        // 状态 新 <> 旧，对应修改状态
                        if (convertQSEntityInfoFromJson.getConvertState() != convertQSEntityInfo.getConvertState()) {
                            // 移除
                            iterator.remove();
                            // 更新状态修改之后放入新的set集合
                            convertQSEntityInfoFromJson.setConvertState(convertQSEntityInfo.getConvertState());
                            // Re-encodes the cached entry with only its state replaced, so its
                            // other fields such as submitHandle and theme id are kept.
                            newAddOrUpdateSet.add(JsonUtil.encodeToString(convertQSEntityInfoFromJson));
                        }
                    }
                    // 移除掉已经处理过的指定的 ConvertQSEntityInfo
                    convertQSEntityInfoMap.remove(entityUniqueCacheKey);
                }
            }

            /* 3. 把剩下未处理的 ConvertQSEntityInfo 放入新的集合  */
            for (Map.Entry<String, ConvertQSEntityInfo> entry : convertQSEntityInfoMap.entrySet()) {
                // 添加新的
                newAddOrUpdateSet.add(JsonUtil.encodeToString(entry.getValue()));
            }

            // 获取所有修改过或者新添加的,添加到缓存中
            convertQSEntityInfoCacheSet.addAll(newAddOrUpdateSet);
            /* 4. 更新缓存（需要加锁） */
            addConvertQSEntityInfoSetToCache(globalQingSession, entityUniqueInfoSetCacheKey, convertQSEntityInfoCacheSet);
        } catch (InterruptedException e) {
            // Rethrown unchanged, and the lock is still released in finally.
            throw e;
        } catch (LockRequireException e) {
            throw e;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Groups entities by file source: plain entities go in directly, and union entities through
     * their children. Sources are matched by name, and non-file sources or unknown source names
     * are skipped. The method returns an empty map, not null, when the model is null or the checks
     * on entities or sources fail.
     */
    public Map<AbstractSource, List<Entity>> getHandleEntityMap(Box boxModel) {
        Map<AbstractSource, List<Entity>> sourceListMap = new HashMap<>();
        List<AbstractEntity> entities;
        List<AbstractSource> sources;
        if (boxModel != null && CollectionUtils.isNotEmpty((entities = boxModel.getEntities()))
                && CollectionUtils.isNotEmpty((sources = boxModel.getSources()))) {
            Map<String, AbstractSource> sourceMap = new HashMap<>();
            for (AbstractSource source : sources) {
                if (source instanceof FileSource) {
                    // If two file sources share a name, the later one replaces the earlier one.
                    sourceMap.put(source.getName(), source);
                }
            }

            for (AbstractEntity abstractEntity : entities) {
                if (abstractEntity instanceof Entity) {
                    // 构建需要转换实体的map
                    Entity entity = (Entity) abstractEntity;
                    buildHandleEntityMap(sourceMap, entity, sourceListMap);
                } else if (abstractEntity instanceof UnionEntity) {
                    UnionEntity unionEntity = (UnionEntity) abstractEntity;
                    if (unionEntity != null) {
                        // 构建需要转换实体的map
                        List<Entity> children;
                        if (CollectionUtils.isNotEmpty((children = unionEntity.getChildren()))) {
                            for (Entity entity : children) {
                                buildHandleEntityMap(sourceMap, entity, sourceListMap);
                            }
                        }
                    }
                }
            }
        }
        return sourceListMap;
    }

    /**
     * Entities whose source lookup gives null or a non-file source are skipped, because null fails
     * instanceof. Example: entities A and B that both name source "s" give s -> [A, B].
     */
    private void buildHandleEntityMap(Map<String, AbstractSource> sourceMap, Entity entity, Map<AbstractSource, List<Entity>> sourceListMap) {
        AbstractSource source = sourceMap.get(entity.getSource());
        if (source instanceof FileSource) {
            List<Entity> entityList = sourceListMap.get(source);
            // Lists created here always start with one element, so the else branch runs for the
            // first entity of each source.
            if (CollectionUtils.isNotEmpty(entityList)) {
                entityList.add(entity);
            } else {
                List<Entity> newEntityList = new ArrayList<>();
                newEntityList.add(entity);
                sourceListMap.put(source, newEntityList);
            }
        }
    }

    /**
     * Compares the previous model with the current grouping and returns, for each old file source,
     * the entities that no longer exist. Returns null when originalBoxModel is null or has no
     * entities. Example: old s:[A,B] with new s:[A] gives s:[B], and old t:[C] with t gone gives
     * t:[C].
     */
    public Map<AbstractSource, List<Entity>> getDeletedEntity(Map<AbstractSource, List<Entity>> handleEntityMap, Box originalBoxModel) {
        Map<AbstractSource, List<Entity>> resultListMap = null;
        if (originalBoxModel != null && !CollectionUtils.isEmpty(originalBoxModel.getEntities())) {
            resultListMap = new HashMap<>();
            Map<AbstractSource, List<Entity>> oldHandleEntityMap = getHandleEntityMap(originalBoxModel);
            // 新 box 的 source
            Set<AbstractSource> sourcesSet = handleEntityMap.keySet();
            FileSource source;
            // 遍历旧 box 的实体来判断是否为已被删除的实体
            for (Map.Entry<AbstractSource, List<Entity>> entry : oldHandleEntityMap.entrySet()) {
                FileSource oldSource = (FileSource) entry.getKey();
                boolean isFlag = false;
                for (AbstractSource newSource : sourcesSet) {
                    source = (FileSource) newSource;
                    // 数据源名称或文件路径不一致则跳过
                    if (!source.getName().equals(oldSource.getName()) || !source.getFileUrl().equals(oldSource.getFileUrl())) {
                        continue;
                    }
                    isFlag = true;
                    // 新老对比,过滤出被删除的实体结果集
                    List<Entity> oldEntityList = oldHandleEntityMap.get(oldSource);
                    List<Entity> entityList = handleEntityMap.get(source);
                    // The source is added to the result only when at least one of its old entities
                    // is missing.
                    buildOldSourceMap(oldSource, oldEntityList, entityList, resultListMap);
                    break;
                }
                // 新 box 中没有对应数据源, 其下实体全部视为已删除
                if (!isFlag) {
                    resultListMap.put(oldSource, entry.getValue());
                }
            }
        }
        return resultListMap;
    }

    /**
     * Entities are compared by name only. If either list is empty, nothing is added for this
     * source.
     */
    private void buildOldSourceMap(AbstractSource oldSource, List<Entity> oldEntityList, List<Entity> entityList, Map<AbstractSource, List<Entity>> resultListMap) {
        if (CollectionUtils.isNotEmpty(oldEntityList) && CollectionUtils.isNotEmpty(entityList)) {
            List<Entity> resultList = new ArrayList<>();
            boolean isFlag;
            for (Entity oldEntity : oldEntityList) {
                isFlag = false;
                for (Entity entity : entityList) {
                    if (oldEntity.getName().equals(entity.getName())) {
                        isFlag = true;
                        break;
                    }
                }
                if (!isFlag) {
                    resultList.add(oldEntity);
                }
            }
            if (CollectionUtils.isNotEmpty(resultList)) {
                resultListMap.put(oldSource, resultList);
            }
        }
    }

    /**
     * Builds the single-entity or union-children grouping for abstractEntity, then maps each
     * grouped entity to a visitor on its recorded file. Entities without a record are left out,
     * and a non-entity argument gives an empty map.
     */
    public Map<Entity, IFileVisitor> getQingFileVisitorMap(AbstractEntity abstractEntity, Sources sources) throws AbstractIntegratedException, SQLException {
        Map<Entity, IFileVisitor> resultMap = new HashMap<>();
        Map<AbstractSource, List<Entity>> sourceListMap = new HashMap<>();
        Map<String, AbstractSource> sourceMap = sources.getSourceMap();
        if (abstractEntity instanceof Entity) {
            Entity entity = (Entity) abstractEntity;
            buildHandleEntityMap(sourceMap, entity, sourceListMap);
        } else if (abstractEntity instanceof UnionEntity) {
            UnionEntity unionEntity = (UnionEntity) abstractEntity;
            List<Entity> children = unionEntity.getChildren();
            if (CollectionUtils.isNotEmpty(children)) {
                for (Entity entity : children) {
                    buildHandleEntityMap(sourceMap, entity, sourceListMap);
                }
            }
        }
        // When no entity resolves to a file source, the grouping is empty, no query runs and the
        // empty map is returned.
        if (MapUtils.isNotEmpty(sourceListMap)) {
            buildQingFileVisitor(sourceListMap, resultMap);
        }
        return resultMap;
    }

    /**
     * A single query fetches the records for all source URLs at once, and each entity is then
     * matched against that list in memory.
     */
    private void buildQingFileVisitor(Map<AbstractSource, List<Entity>> sourceListMap, Map<Entity, IFileVisitor> resultMap) throws AbstractIntegratedException, SQLException {
        Set<AbstractSource> sourcesList = sourceListMap.keySet();
        FileSource fileSource;
        Set<String> resourceFileNameSet = new HashSet<>();
        if (CollectionUtils.isNotEmpty(sourcesList)) {
            for (AbstractSource source : sourcesList) {
                if (source instanceof FileSource) {
                    fileSource = (FileSource) source;
                    resourceFileNameSet.add(fileSource.getFileUrl());
                }
            }
        }
        List<EntityQSFilePO> entityFileList = getEntityFileDao().queryByResourceFileNameSet(resourceFileNameSet);
        if (CollectionUtils.isNotEmpty(entityFileList)) {
            for (Map.Entry<AbstractSource, List<Entity>> entry : sourceListMap.entrySet()) {
                List<Entity> entityList = entry.getValue();
                for (Entity entity : entityList) {
                    putQingFileVisitor(entity, entry.getKey(), entityFileList, resultMap);
                }
            }
        }
    }

    /**
     * Matches records by original file name, which is the source URL, and by entity name. If
     * several records match, the last one's visitor replaces the earlier ones, and with no match
     * the entity stays out of the map.
     */
    private void putQingFileVisitor (Entity entity, AbstractSource source, List<EntityQSFilePO> entityFileList, Map<Entity, IFileVisitor> resultMap) {
        FileSource fileSource = (FileSource) source;
        for (EntityQSFilePO entityFile : entityFileList) {
            if (entityFile.getOriginalFileName().equals(fileSource.getFileUrl())
                    && entityFile.getOriginalEntityName().equals(entity.getName())) {
                IFileVisitor qsFile = FileFactory.newFileVisitor(PersistentFileType.DATAMODELING_QS, entityFile.getQsFileName());
                resultMap.put(entity, qsFile);
            }
        }
    }
}
