/*
 * Source-table models are persisted, reloaded, compared and materialized through this one class,
 * with every DAO and domain built lazily from the injected executor, transaction manager and user
 * context. A save runs entirely inside one transaction under a lock keyed by subject and tables.
 * Change detection against the stored model decides which tables get re-extracted once the
 * transaction has ended. Extraction reloads the model by tableId under a per-table lock and
 * rebuilds the engine table from temporary files. Field semantics are converted both ways between
 * FieldSemantic and TableConfigVO, so the load path mirrors the save path. Preview and
 * candidate-value queries read either the engine or the live source.
 */
package com.dornemex.abi.table.domain;

import com.dornemex.abi.ai.config.domain.AiTableConfigDomain;
import com.dornemex.abi.ai.config.model.enums.FieldType;
import com.dornemex.abi.ai.config.model.vo.BaseFieldConfigVO;
import com.dornemex.abi.ai.config.model.vo.NumericFieldConfigVO;
import com.dornemex.abi.ai.config.model.vo.SynonymItemVO;
import com.dornemex.abi.ai.config.model.vo.SynonymWordVO;
import com.dornemex.abi.ai.config.model.vo.TableConfigVO;
import com.dornemex.abi.ai.config.model.vo.TextFieldConfigVO;
import com.dornemex.abi.ai.config.model.vo.TimeFieldConfigVO;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.exception.IntegratedRuntimeException;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.lock.ILock;
import com.dornemex.abi.common.lock.LockFactory;
import com.dornemex.abi.common.lock.LockRequireException;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.strategy.collaboration.ICollaborationStrategy;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.domain.unionsource.EntityExtractContext;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.CalcField;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.EntityErrorInfo;
import com.dornemex.abi.data.model.designtime.EntityErrorState;
import com.dornemex.abi.data.model.designtime.FieldSemantic;
import com.dornemex.abi.data.model.designtime.FilterItem;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.designtime.Relation;
import com.dornemex.abi.data.model.designtime.SourceTableBox;
import com.dornemex.abi.data.model.designtime.SourceType;
import com.dornemex.abi.data.model.designtime.TreeProperty;
import com.dornemex.abi.data.model.designtime.source.AbstractBizMetaSource;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.data.model.designtime.source.FileSource;
import com.dornemex.abi.data.model.vo.DesigntimeDataObject;
import com.dornemex.abi.data.model.vo.Entities;
import com.dornemex.abi.data.model.vo.PreviewDataModel;
import com.dornemex.abi.data.model.vo.Sources;
import com.dornemex.abi.data.util.EntityErrorHelper;
import com.dornemex.abi.data.util.SourceFactory;
import com.dornemex.abi.datasource.domain.SourceManageDomain;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.model.source.ABIDBSource;
import com.dornemex.abi.datasource.model.vo.SourceManageVO;
import com.dornemex.abi.engine.IDataTableEngine;
import com.dornemex.abi.engine.IDataTableEngineFactory;
import com.dornemex.abi.engine.TableInfo;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.FileResourceInfo;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.ResourceFromType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.lock.domain.BizLockDomain;
import com.dornemex.abi.lock.model.BizLockTypeEnum;
import com.dornemex.abi.newdashboard.model.ReferenceTypeEnum;
import com.dornemex.abi.reference.domain.ReferenceDomain;
import com.dornemex.abi.reference.model.ReferencePO;
import com.dornemex.abi.reference.model.ReferenceVO;
import com.dornemex.abi.resource.domain.ResourceDomain;
import com.dornemex.abi.resource.exception.SubjectResourceManagementException;
import com.dornemex.abi.resource.exception.SubjectResourceNotFoundException;
import com.dornemex.abi.resource.model.ResourcePO;
import com.dornemex.abi.resource.model.ResourceType;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.schedule.exception.ScheduleEngineException;
import com.dornemex.abi.schedule.exception.ScheduleModelParseException;
import com.dornemex.abi.schedule.model.AbstractJobParam;
import com.dornemex.abi.schedule.model.Schedule;
import com.dornemex.abi.subject.domain.SubjectDomain;
import com.dornemex.abi.subject.model.SubjectPO;
import com.dornemex.abi.table.dao.ICalcFieldDao;
import com.dornemex.abi.table.dao.IDataTableDao;
import com.dornemex.abi.table.dao.impl.CalcFieldDaoImpl;
import com.dornemex.abi.table.dao.impl.DataTableDaoImpl;
import com.dornemex.abi.table.domain.process.SourceTableFixProcessor;
import com.dornemex.abi.table.domain.source.AbstractDataSourceDomain;
import com.dornemex.abi.table.domain.source.SourceDomainFactory;
import com.dornemex.abi.table.event.ExtractDataEvent;
import com.dornemex.abi.table.event.ExtractDataListenerRegistry;
import com.dornemex.abi.table.event.IExtractDataListener;
import com.dornemex.abi.table.model.DataTableType;
import com.dornemex.abi.table.model.RelationVO;
import com.dornemex.abi.table.model.SourceTableSummaryVO;
import com.dornemex.abi.table.service.EntityDataServiceFactory;
import com.dornemex.abi.table.service.IEntityDataService;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;
import com.dornemex.abi.util.ThreadPoolManage;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * 来源表业务领域。<br>
 *
 * <p>核心职责：保存/加载来源表模型（事务内+文档锁），异步触发取数，
 * 预览物化数据，管理 TableSource 及其引用。</p>
 *
 * <p>保存流程：</p>
 * <ol>
 *   <li>校验资源锁 → 获取文档锁 → 开启事务</li>
 *   <li>persistFileSourceFiles() 持久化 FileSource 文件</li>
 *   <li>逐个模型：{@link #ensureEntityAliasUnique} 确保实体别名不重复，saveOneBox() 保存资源、TableSource、DataTable、字段语义、计算字段与定时任务；
 *       通过 isModelChanged（{@link #isSourceChanged}、{@link #isEntitiesChanged}、{@link #isFieldsChanged}、{@link #isFiltersChanged}、{@link #isRelationsChanged}）判断是否需要取数</li>
 *   <li>结束事务并释放锁；未回滚时对需要取数的表调用 {@link #asyncExtractData}，再执行 notifyTableConfigSaved()</li>
 *   <li>{@link #extractData}：过滤选中字段、预处理、逐实体取数写入临时文件 → 清理旧表 → 导入数据引擎 → notifyExtractDataCompleted()</li>
 * </ol>
 */
public class SourceTableDomain {
	/**
	 * Prefix for the per-table extraction lock; extractData appends the tableId, so two
	 * extractions of the same table run one after the other, while different tables can run at the
	 * same time.
	 */
	public static final String SOURCE_TABLE_EXTRACT_DATA_LOCK_KEY = "sourceTable.extractData.";
	/**
	 * Prefix for the save lock; buildSaveModelLockKey appends the subjectId and one segment per
	 * saved box.
	 */
	public static final String SOURCE_TABLE_SAVE_MODEL_LOCK_KEY = "sourceTable.saveModel.";

    /**
     * The executor, transaction manager and user context are fixed at construction and passed into
     * every collaborator that the lazy getters below create.
     */
    private final IDBExecutor dbExecutor;
    private final ITransactionManagement tx;
    private final UserContext userContext;
    /**
     * These collaborators stay null until their getter is first called, so an instance that only
     * previews data never builds the DAOs it does not use.
     */
    private IDataTableDao dataTableDao;
    private ICalcFieldDao calcFieldDao;
    private ResourceDomain resourceDomain;
    private ReferenceDomain referenceDomain;
    private IDataTableEngine dataTableEngine;
    private BizLockDomain bizLockDomain;

    /**
     * Only the three shared dependencies are stored here; DAOs, domains and the engine are created
     * on first use by the getters.
     */
    public SourceTableDomain(IDBExecutor dbExecutor, ITransactionManagement tx, UserContext userContext) {
        this.dbExecutor = dbExecutor;
        this.tx = tx;
        this.userContext = userContext;
    }

    private IDataTableDao getDataTableDao() {
        if (this.dataTableDao == null) {
            this.dataTableDao = new DataTableDaoImpl(this.dbExecutor);
        }
        return this.dataTableDao;
    }

    private ICalcFieldDao getCalcFieldDao() {
        if (calcFieldDao == null) {
            calcFieldDao = new CalcFieldDaoImpl(dbExecutor);
        }
        return calcFieldDao;
    }

    /**
     * The resource domain is given this instance's transaction manager, which is what lets
     * saveOneBox call saveOrUpdateWithoutTx inside the transaction opened by saveSourceTableModel.
     */
    private ResourceDomain getResourceDomain() {
        if (this.resourceDomain == null) {
            this.resourceDomain = new ResourceDomain(this.userContext, this.dbExecutor);
            resourceDomain.setTx(this.tx);
        }
        return this.resourceDomain;
    }

    private ReferenceDomain getReferenceDomain() {
        if (referenceDomain == null) {
            referenceDomain = new ReferenceDomain(dbExecutor);
        }
        return referenceDomain;
    }

    private SourceManageDomain sourceManageDomain;

    private SourceManageDomain getSourceManageDomain() {
        if (sourceManageDomain == null) {
            sourceManageDomain = new SourceManageDomain(dbExecutor, this.userContext, this.tx);
        }
        return sourceManageDomain;
    }

    /**
     * Returns null when no IDataTableEngineFactory strategy is registered; the field then stays
     * null, so the registry is consulted again on the next call instead of caching the miss.
     */
    private IDataTableEngine getDataTableEngine() {
        if (dataTableEngine == null) {
            IDataTableEngineFactory factory = CustomStrategyRegistrar.getStrategy(IDataTableEngineFactory.class);
            if (factory != null) {
                dataTableEngine = factory.create(dbExecutor);
            }
        }
        return dataTableEngine;
    }

    /**
     * Nothing is cached here, so every caller looks the strategy up again and must handle a null
     * result, as manageScheduleJob does.
     */
    private IScheduleEngine getScheduleEngine() {
        // 直接通过CustomStrategyRegistrar获取策略引擎，命中不到直接返回null
        return CustomStrategyRegistrar.getStrategy(IScheduleEngine.class);
    }

    /**
     * The field is not assigned anywhere in this class, so each call builds a fresh BizLockDomain
     * on the shared executor, context and transaction manager.
     */
    private BizLockDomain getBizLockDomain() {
        if (bizLockDomain == null) {
            return new BizLockDomain(userContext, dbExecutor, tx);
        } else {
            return bizLockDomain;
        }
    }

    /**
     * Called for every saved box, whether or not data must be re-extracted, so a schedule change
     * takes effect on save even when the model itself is unchanged.
     */
    private void manageScheduleJob(String spaceId, String subjectId, String tableId, SourceTableBox box)
            throws ScheduleEngineException, AbstractIntegratedException, ScheduleModelParseException {
        IScheduleEngine scheduleEngine = getScheduleEngine();
        // 未加载调度策略时不处理定时任务
        if (scheduleEngine == null) {
            return;
        }
        // 删除已有定时任务
        scheduleEngine.deleteJob(tableId);

        // 创建新的定时任务（设置了调度周期时）
        Schedule schedule = box.getSchedule();
        if (schedule != null && schedule.getPeriod() != null) {
            // 定时任务的执行人改成空间创建者
            UserContext spaceCreatorCtx = resolveSpaceCreatorUserContext(spaceId);
            String spaceCreatorId = spaceCreatorCtx.getUserId();

            // 组装参数
            Map<String, Object> params = new HashMap<>(8);
            // The job is keyed by tableId twice (tableId and pkId); for a table "T1" in subject
            // "S" the worker later receives subjectId "S" and tableId "T1", which match the
            // arguments that extractData expects.
            params.put("JobType", "abiSourceTableExtractData");
            params.put("subjectId", subjectId);
            params.put("tableId", tableId);
            params.put("userId", spaceCreatorId);
            params.put("name", box.getResourceName());
            params.put("pkId", tableId);
            params.put("spaceId", spaceId);
            AbstractJobParam jobParam = scheduleEngine.createJobParam(params);
            // 定时任务的执行人改成空间创建者
            List<String> userIds = Collections.singletonList(spaceCreatorId);
            // The tenant comes from the current user, while the single executing user is the space
            // creator resolved above.
            scheduleEngine.saveJob(userIds, userContext.getTenantId(), schedule, jobParam);
        }
    }

    /**
     * 保存前的资源锁校验：确保当前用户已持有所有待保存资源的编辑资源锁
     *
     * @param boxes 待保存的来源表模型列表
     * @throws IntegratedRuntimeException 资源未被当前用户锁定时抛出异常
     */
    private void checkResourceLockBeforeSave(SourceTableBox[] boxes) throws AbstractIntegratedException, SQLException {
        // Boxes without a tableId are new tables and are skipped; every existing table must be
        // edit-locked by the current user, otherwise the first mismatch aborts the whole save.
        for (SourceTableBox box : boxes) {
            String tableId = box.getTableId();
            // 仅校验已存在的资源（有 tableId），新建资源尚无锁记录
            if (!StringUtils.isBlank(tableId)) {
                boolean lockedByCurrentUser = getBizLockDomain().isCurrentUserHoldsLock(
                        BizLockTypeEnum.EDIT_RESOURCE.getCode(), tableId);
                if (!lockedByCurrentUser) {
                    throw new IntegratedRuntimeException(
                            Messages.getMLS("sourceTableLockedByOther", "当前来源表被其他用户锁定，无法操作", Messages.ProjectName.ABI_DATA_TABLE));
                }
            }
        }
    }

    /**
     * 保存来源表模型：同一事务内完成锁保护、FileSource持久化、多模型保存
     *
     * @param updateAllSource 是否同步更新共享同一 TableSource 的所有来源表（true: 更新所有，false: 仅更新当前）
     */
    public void saveSourceTableModel(String spaceId, String subjectId, SourceTableBox[] boxes, boolean updateAllSource)
            throws AbstractIntegratedException, SQLException, IOException {
        // 1. 检查资源锁
        checkResourceLockBeforeSave(boxes);

        // 2. 获取文档锁
        String lockKey = buildSaveModelLockKey(subjectId, boxes);
        ILock lock = LockFactory.createLock(lockKey);
        try {
            lock.lock();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting the checked exception, so code further
            // up the thread can still see that it was interrupted.
            Thread.currentThread().interrupt();
            throw new RuntimeException(Messages.getMLS("saveSourceTableLockInterrupted", "获取保存来源表锁被中断", Messages.ProjectName.ABI_DATA_TABLE), e);
        } catch (LockRequireException e) {
            throw new RuntimeException(Messages.getMLS("saveSourceTableLockFailed", "获取保存来源表锁失败", Messages.ProjectName.ABI_DATA_TABLE), e);
        }

        // 3. 事务内保存，finally 中结束事务并释放锁
        List<String> extractTableIds = new ArrayList<>();
        boolean rollback = false;
        try {
            // Joins the caller's transaction or starts one; every write in the loop, including
            // resource records, references and field semantics, belongs to it.
            tx.beginRequired();
            // fileUrl -> tableSourceId 映射，同一文件的多个模型复用同一 TableSource
            Map<String, String> fileUrlToSourceIdMap = new HashMap<>();
            // 4. 持久化 FileSource 文件
            persistFileSourceFiles(spaceId, subjectId, boxes);
            // 5. 遍历所有模型
            for (SourceTableBox box : boxes) {
                // Aliases are made unique before saveOneBox writes the entity XML, so the stored
                // model never holds two entities with the same alias.
                ensureEntityAliasUnique(box);
                boolean needExtract = saveOneBox(spaceId, subjectId, box, updateAllSource, fileUrlToSourceIdMap);
                if (needExtract) {
                    // Uses box.getTableId() after saveOneBox, which has already written the newly
                    // assigned id back into the box, so new tables are extracted under their real
                    // id.
                    extractTableIds.add(box.getTableId());
                }
            }
        } catch (AbstractIntegratedException | SQLException e) {
            // Checked persistence errors keep their type for the caller; any other exception, such
            // as the IllegalArgumentException from createDBSourceReference, is wrapped in a
            // RuntimeException. Both paths mark the transaction for rollback first.
            rollback = true;
            tx.markRollback();
            throw e;
        } catch (Exception e) {
            rollback = true;
            tx.markRollback();
            throw new RuntimeException(e);
        } finally {
            // 先结束事务并释放锁，再触发取数和通知
            tx.end();
            lock.unlock();
            
            // 事务未回滚时，异步触发取数
            if (!rollback) {
                for (String tableId : extractTableIds) {
                    asyncExtractData(subjectId, tableId);
                }
            }

            if (!rollback) {
                // Runs after the extraction tasks have been submitted and only on success; a
                // failed save neither extracts nor notifies.
                notifyTableConfigSaved(subjectId, boxes);
            }
        }
    }

    /**
     * 通知 AI 表配置已保存
     */
    private void notifyTableConfigSaved(String subjectId, SourceTableBox[] boxes) {
        // The try wraps the whole loop, so an exception for one box skips the boxes after it;
        // nothing reaches saveSourceTableModel, because this runs from its finally block.
        try {
            for (SourceTableBox box : boxes) {
                LogUtil.info(" notifySubjectConfigSaved start, subjectId=" + subjectId);
                AiTableConfigDomain aiTableConfig = AiTableConfigDomain.getInstance(dbExecutor);
                aiTableConfig.notifyTableConfigSaved(subjectId, box.getTableId());
            }
        } catch (Exception e) {
            LogUtil.error("notifyTableConfigSaved error", e);
        }
    }

    /**
     * 构建文档锁的锁ID
     */
    private String buildSaveModelLockKey(String subjectId, SourceTableBox[] boxes) {
        StringBuilder sb = new StringBuilder(SOURCE_TABLE_SAVE_MODEL_LOCK_KEY + subjectId + ".");
        for (SourceTableBox box : boxes) {
            String tableId = box.getTableId();
            String tableName = box.getResourceName();
            // The tableId is preferred and the resource name is used only for new boxes; a box
            // with neither still adds a "." so the segment count always equals the box count.
            if (tableId != null && !tableId.isEmpty()) {
                sb.append(tableId);
            } else if (tableName != null && !tableName.isEmpty()) {
                sb.append(tableName);
            }
            sb.append(".");
        }
        return sb.toString();
    }

    /**
     * 持久化（拷贝）来源表模型中所有 FileSource 的上传文件到持久化目录。
     * 多个模型共享同一文件时，按 fileUrl 去重。
     *
     * @throws IOException 文件拷贝失败时外抛
     */
    private void persistFileSourceFiles(String spaceId, String subjectId, SourceTableBox[] boxes) throws IOException {
        // key=临时fileUrl, value=持久化后的fileUrl
        Map<String, String> persistedFileUrlMap = new HashMap<>();
        // Only FileSource boxes are touched; each one's fileUrl is rewritten in place to the
        // persisted URL, which later code stores and uses as the deduplication key.
        for (SourceTableBox box : boxes) {
            AbstractSource source = box.getSource();
            if (source instanceof FileSource) {
                FileSource fileSource = (FileSource) source;
                String tempFileUrl = fileSource.getFileUrl();
                // A FileSource without a URL has nothing to copy and keeps its null URL.
                if (tempFileUrl == null) {
                    continue;
                }
                // 已处理过，直接复用
                if (persistedFileUrlMap.containsKey(tempFileUrl)) {
                    fileSource.setFileUrl(persistedFileUrlMap.get(tempFileUrl));
                    continue;
                }
                // 已持久化到目标位置则跳过
                IFileVisitor file = FileFactory.newFileVisitor(PersistentFileType.DATAMODELING_DS, tempFileUrl);
				if (!file.exists()) {
					String displayName = fileSource.getFileName();
                    FileResourceInfo resourceInfo = new FileResourceInfo();
                    resourceInfo.setDisplayName(displayName);
                    resourceInfo.setFromId(subjectId);
                    resourceInfo.setSpaceId(spaceId);
                    resourceInfo.setFromType(ResourceFromType.THEME);
                    // The new persistent file is registered under the subject and space, with the
                    // user-visible file name kept as its display name.
                    IFile qingFile = FileFactory.newPersistentFile(userContext, resourceInfo, PersistentFileType.DATAMODELING_DS);
                    IFileVisitor fileTemp = FileFactory.newFileVisitor(TempFileType.UPLOAD, tempFileUrl);
                    // If the temporary upload is gone, nothing is copied, the box keeps the
                    // temporary URL, and no map entry is made, so a later box with the same URL
                    // checks again.
                    if (fileTemp.exists()) {
                        FileFactory.copy(fileTemp, qingFile, true);
                        // The persistent file's name becomes the box's new fileUrl and is
                        // remembered against the temporary URL for later boxes.
                        String newFileUrl = qingFile.getName();
                        fileSource.setFileName(displayName);
                        fileSource.setFileUrl(newFileUrl);
                        persistedFileUrlMap.put(tempFileUrl, newFileUrl);
                    }
                } else {
                    // 文件已持久化，直接使用原 fileUrl
                    persistedFileUrlMap.put(tempFileUrl, tempFileUrl);
                }
            }
        }
    }

    /**
     * 确保同一 AbstractBizMetaSource 内的实体别名不重复。
     * 重复时，第一个保留原名，后续同名别名自动添加后缀（实体_2、实体_3...）。
     */
    private void ensureEntityAliasUnique(SourceTableBox box) {
        // Only business-metadata sources are deduplicated; other source types keep their aliases
        // exactly as given.
        if (box.getSource() == null || !(box.getSource() instanceof AbstractBizMetaSource)) {
            return;
        }
        List<AbstractEntity> entities = box.getEntities();
        // With zero or one entity there is nothing to collide, so aliases are left untrimmed and
        // unchanged.
        if (entities == null || entities.size() <= 1) {
            return;
        }
        Set<String> usedAliases = new HashSet<>(entities.size());
        for (AbstractEntity entityItem : entities) {
            String alias = entityItem.getAlias();
            // A blank alias falls back to the trimmed entity name, and then to the literal
            // "entity", so every entity ends up with a non-empty alias.
            alias = (alias == null) ? null : alias.trim();
            if (alias == null || alias.isEmpty()) {
                // alias为空时用entity name作为默认alias
                alias = entityItem.getName();
                alias = (alias == null) ? null : alias.trim();
                if (alias == null || alias.isEmpty()) {
                    alias = "entity";
                }
            }
            String uniqueAlias = alias;
            int suffix = 2;
            // The suffix starts at 2 and skips any value already taken: aliases "A_2", "A", "A"
            // become "A_2", "A", "A_3", because "A_2" is already used when the third entity is
            // checked.
            while (usedAliases.contains(uniqueAlias)) {
                uniqueAlias = alias + "_" + suffix;
                suffix++;
            }
            usedAliases.add(uniqueAlias);
            // Written back even when unchanged, so trimmed or defaulted aliases are what the
            // entity XML stores.
            entityItem.setAlias(uniqueAlias);
        }
    }

    /**
     * 保存单个模型，返回 true 表示需要异步取数。
     */
    private boolean saveOneBox(String spaceId, String subjectId, SourceTableBox box, boolean updateAllSource,
                               Map<String, String> fileUrlToSourceIdMap)
            throws AbstractIntegratedException, SQLException, SubjectResourceManagementException, ScheduleEngineException, ScheduleModelParseException {
        String tableId = box.getTableId();
        // Decided before the resource save, because saveOrUpdateWithoutTx assigns an id to a new
        // table and the box would then no longer look new.
        boolean isNew = StringUtils.isBlank(tableId);

        // 1. 保存资源记录（设置 resourceDirectoryId）
        ResourcePO resourcePO = buildResourcePO(box, subjectId);
        // The returned id, newly generated for new tables, is written into the box before anything
        // else, since every later step and the caller's extraction list rely on it.
        tableId = getResourceDomain().saveOrUpdateWithoutTx(resourcePO);
        box.setTableId(tableId);

        // 2. 判断是否需要重新取数
        boolean needExtractData = isNew;
        // The comparison runs before the TableSource and DataTable rows are rewritten, so
        // loadSourceTableModel still reads the previous model from this transaction. New tables
        // always need extraction.
        if (!isNew) {
            needExtractData = isModelChanged(subjectId, tableId, box);
        }

        // 3. 保存或复用 TableSource
        AbstractSource source = box.getSource();
        // DBSource补齐：datasourceId为空时使用source名
        if (source instanceof DBSource) {
            DBSource dbSource = (DBSource) source;
            // A DBSource with no datasourceId takes its name as the id, because
            // createDBSourceReference refuses a blank datasourceId.
            if (dbSource.getDatasourceId() == null && dbSource.getName() != null) {
                dbSource.setDatasourceId(dbSource.getName());
            }
        }
        // This first serialization still carries the source's incoming name; it is what
        // saveTableSourceForBox stores, or skips when another box already owns the TableSource.
        byte[] sourceXmlBytes = XmlUtil.toByteArray(box.toSourceXml());
        String tableSourceId = saveTableSourceForBox(tableId, source, sourceXmlBytes, isNew, updateAllSource, fileUrlToSourceIdMap);
        // 将 tableSourceId 写回 source.name
        source.setName(tableSourceId);

        // 4. 重新生成 source content（DBSource使用轻量content，其他类型保持原样）
        byte[] updatedSourceXmlBytes;
        // Serialized again so the stored content carries the new name; for a DBSource only the
        // lightweight form is kept, and the full definition is rebuilt on load from the public
        // data source reference.
        if (source instanceof DBSource) {
            updatedSourceXmlBytes = XmlUtil.toByteArray(buildLightweightDBSourceXml((DBSource) source));
        } else {
            updatedSourceXmlBytes = XmlUtil.toByteArray(box.toSourceXml());
        }
        String sourceType = source.getType().getCode();

        // 5. 更新 TableSource 的 content
        getDataTableDao().saveTableSource(tableSourceId, sourceType, updatedSourceXmlBytes);

        // 6. 设置entity的source引用并保存entity信息
        for (AbstractEntity entity : box.getEntities()) {
            ((Entity) entity).setSource(tableSourceId);
        }
        byte[] entityXmlBytes = XmlUtil.toByteArray(box.toEntityXml());
        // One DataTable row per table, of source-table type, linking the tableId to its
        // TableSource and holding the entity XML.
        getDataTableDao().saveDataTable(tableId, DataTableType.SOURCE_TABLE.getCode(), tableSourceId, entityXmlBytes);

        // 7. 保存字段语义配置（同一事务）
        saveFieldSemantics(subjectId, tableId, box);

        // 8. 保存计算字段（同一事务）
        getCalcFieldDao().saveCalcFields(tableId, box.getCalcFields());

        // 9. 管理定时取数任务
        manageScheduleJob(spaceId, subjectId, tableId, box);

        return needExtractData;
    }

    /**
     * 根据 source 类型保存或复用 TableSource，返回最终使用的 tableSourceId。
     */
    private String saveTableSourceForBox(String tableId, AbstractSource source, byte[] sourceXmlBytes,
                                         boolean isNew, boolean updateAllSource,
                                         Map<String, String> fileUrlToSourceIdMap)
            throws AbstractIntegratedException, SQLException {
        // FileSource is tested first, then business-metadata, then DBSource; only the first
        // matching branch runs.
        String sourceType = source.getType().getCode();
        String tableSourceId = null;

        if (source instanceof FileSource) {
            tableSourceId = saveFileSource(tableId, (FileSource) source, sourceType, sourceXmlBytes, isNew, updateAllSource, fileUrlToSourceIdMap);
        } else if (source instanceof AbstractBizMetaSource) {
            tableSourceId = saveBizMetaSource((AbstractBizMetaSource) source, sourceType, sourceXmlBytes);
        } else if (source instanceof DBSource) {
            tableSourceId = saveDBSource(tableId, (DBSource) source, sourceType, sourceXmlBytes, isNew);
        }

        // 其他类型沿用该表已有的 TableSource
        if (tableSourceId == null) {
            tableSourceId = getDataTableDao().findTableSourceIdByTableId(tableId);
        }
        return tableSourceId;
    }

    /**
     * 为DBSource构建轻量content，委托到 DBSource.toLightweightXml()。
     */
    private IXmlElement buildLightweightDBSourceXml(DBSource dbSource) {
        return dbSource.toLightweightXml();
    }

    /**
     * 保存BizMetaSource：bizMetaType相同则更新已有的TableSource记录，不同则新建。
     */
    private String saveBizMetaSource(AbstractBizMetaSource bizMetaSource, String sourceType, byte[] sourceXmlBytes)
            throws AbstractIntegratedException, SQLException {
        // TableSources are shared by bizMetaType: every candidate of the same source type is
        // scanned, and the first one with an equal bizMetaType is overwritten with this box's XML.
        String targetBizMetaType = bizMetaSource.getBizMetaType();
        String tableSourceId = findExistingBizMetaTableSourceId(sourceType, targetBizMetaType);

        if (tableSourceId != null) {
            // 找到相同的BizMetaSource，更新
            getDataTableDao().saveTableSource(tableSourceId, sourceType, sourceXmlBytes);
        } else {
            // 未找到相同的BizMetaSource，新建
            tableSourceId = dbExecutor.genUUID();
            getDataTableDao().saveTableSource(tableSourceId, sourceType, sourceXmlBytes);
        }
        return tableSourceId;
    }

    /**
     * 保存DBSource：新建或更新TableSource，并创建或更新与公共数据源的引用记录。
     */
    private String saveDBSource(String tableId, DBSource dbSource, String sourceType, byte[] sourceXmlBytes, boolean isNew)
            throws AbstractIntegratedException, SQLException {
        String tableSourceId;
        // A new table always gets its own TableSource and a new reference to the public data
        // source.
        if (isNew) {
            tableSourceId = dbExecutor.genUUID();
            getDataTableDao().saveTableSource(tableSourceId, sourceType, sourceXmlBytes);
            createDBSourceReference(tableSourceId, dbSource);
        } else {
            // An existing table overwrites its current TableSource and updates the reference only
            // if the datasourceId changed; a table with no TableSource is treated like a new one.
            String existingSourceId = getDataTableDao().findTableSourceIdByTableId(tableId);
            if (existingSourceId != null) {
                getDataTableDao().saveTableSource(existingSourceId, sourceType, sourceXmlBytes);
                tableSourceId = existingSourceId;
                updateDBSourceReference(existingSourceId, dbSource);
            } else {
                tableSourceId = dbExecutor.genUUID();
                getDataTableDao().saveTableSource(tableSourceId, sourceType, sourceXmlBytes);
                createDBSourceReference(tableSourceId, dbSource);
            }
        }
        return tableSourceId;
    }

    /**
     * 保存FileSource，根据updateAllSource参数决定是更新共享的TableSource还是创建新的。
     * 多个模型共享同一 fileUrl 时按 fileUrl 去重。
     *
     * @param updateAllSource true=更新共享的TableSource（更新所有共享表），false=创建新的TableSource
     */
    private String saveFileSource(String tableId, FileSource fileSource, String sourceType, byte[] sourceXmlBytes,
                                  boolean isNew, boolean updateAllSource, Map<String, String> fileUrlToSourceIdMap)
            throws AbstractIntegratedException, SQLException {
        // fileUrl 去重：同一文件多个模型复用同一个 tableSourceId
        String fileUrl = fileSource.getFileUrl();
        if (fileUrl != null && fileUrlToSourceIdMap.containsKey(fileUrl)) {
            String tableSourceId = fileUrlToSourceIdMap.get(fileUrl);
            return tableSourceId;
        }

        String tableSourceId;
        if (isNew) {
            tableSourceId = dbExecutor.genUUID();
            getDataTableDao().saveTableSource(tableSourceId, sourceType, sourceXmlBytes);
        } else {
            String existingSourceId = getDataTableDao().findTableSourceIdByTableId(tableId);
            if (existingSourceId != null) {
                // Counts other tables pointing at the same TableSource, so that editing a shared
                // file source can either update all of them or split this table off.
                int otherCount = getDataTableDao().countOtherTableIdsByTableSourceId(existingSourceId, tableId);
                if (otherCount > 0) {
                    // Example: tables T1 and T2 share TableSource X and T1 is saved. With
                    // updateAllSource, X is overwritten and T2 sees the change. Without it, T1
                    // moves to a new id and X stays as it was for T2.
                    if (updateAllSource) {
                        getDataTableDao().saveTableSource(existingSourceId, sourceType, sourceXmlBytes);
                        tableSourceId = existingSourceId;
                    } else {
                        tableSourceId = dbExecutor.genUUID();
                        getDataTableDao().saveTableSource(tableSourceId, sourceType, sourceXmlBytes);
                    }
                } else {
                    // Not shared with any other table, so X is simply overwritten whatever
                    // updateAllSource says.
                    getDataTableDao().saveTableSource(existingSourceId, sourceType, sourceXmlBytes);
                    tableSourceId = existingSourceId;
                }
            } else {
                tableSourceId = dbExecutor.genUUID();
                getDataTableDao().saveTableSource(tableSourceId, sourceType, sourceXmlBytes);
            }
        }

        // 登记 fileUrl -> tableSourceId 映射，供后续同文件模型复用
        if (fileUrl != null) {
            fileUrlToSourceIdMap.put(fileUrl, tableSourceId);
        }
        return tableSourceId;
    }

    /**
     * 按来源类型查找已存在且bizMetaType相同的BizMetaSource记录。
     * 通过解析TableSource content XML中AbstractBizMetaSource的bizMetaType判断。
     *
     * @param sourceType        source类型编码
     * @param targetBizMetaType 目标BizMetaSource的bizMetaType
     * @return 匹配的tableSourceId，未找到返回null
     */
    private String findExistingBizMetaTableSourceId(String sourceType, String targetBizMetaType)
            throws AbstractIntegratedException, SQLException {
        // A null bizMetaType never matches, so the caller always creates a new TableSource in that
        // case.
        if (targetBizMetaType == null) {
            return null;
        }
        List<String> candidateIds = getDataTableDao().findTableSourceIdsByType(sourceType);
        if (candidateIds == null || candidateIds.isEmpty()) {
            return null;
        }
        // Each candidate's XML is parsed in full; a missing stream or non-business-metadata
        // content is skipped, and parse errors are logged and skipped so one bad row cannot block
        // the search.
        for (String candidateId : candidateIds) {
            InputStream stream = null;
            try {
                stream = getDataTableDao().loadTableSourceStream(candidateId);
                if (stream == null) {
                    continue;
                }
                IXmlElement sourceXml = XmlUtil.loadRootElement(stream);
                AbstractSource candidateSource = SourceFactory.instanceFromXml(sourceXml);
                if (!(candidateSource instanceof AbstractBizMetaSource)) {
                    continue;
                }
                String candidateBizMetaType = ((AbstractBizMetaSource) candidateSource).getBizMetaType();
                if (targetBizMetaType.equals(candidateBizMetaType)) {
                    return candidateId;
                }
            } catch (Exception e) {
                LogUtil.error("Failed to parse TableSource XML for candidateId=" + candidateId, e);
            } finally {
                // The finally runs on continue and on return too, so every opened stream is
                // closed.
                CloseUtil.close(stream);
            }
        }
        return null;
    }

    /**
     * 判断模型是否需要重新取数。
     * 加载旧模型，逐项比对数据源、表对象、关联关系。
     */
    private boolean isModelChanged(String subjectId, String tableId, SourceTableBox newBox) {
        // Checks run from cheapest to broadest and stop at the first difference; only source hash,
        // entity names, fields, filters and relations count.
        try {
            SourceTableBox oldBox = loadSourceTableModel(subjectId, tableId);
            // 比对数据源
            if (isSourceChanged(oldBox.getSource(), newBox.getSource())) {
                return true;
            }
            // 比对表对象：表(名称、字段、筛选)
            if (isEntitiesChanged(oldBox.getEntities(), newBox.getEntities())) {
                return true;
            }
            // 比对关联关系
            if (isRelationsChanged(oldBox.getRelations(), newBox.getRelations())) {
                return true;
            }
            return false;
        } catch (Exception e) {
            // 加载旧模型失败，视为有差异
            LogUtil.error(String.format(Messages.getMLS("loadOldModelFailed", "加载旧模型失败，视为有差异, tableId=%s", Messages.ProjectName.ABI_DATA_TABLE), tableId), e);
            return true;
        }
    }

    /**
     * 判断数据源是否变化（比对sourceHashCode标识）
     */
    private boolean isSourceChanged(AbstractSource oldSource, AbstractSource newSource) {
        // Two null sources are equal and a single null is a change; otherwise only
        // getSourceHashCode is compared, under the same null rules.
        if (oldSource == null && newSource == null) {
            return false;
        }
        if (oldSource == null || newSource == null) {
            return true;
        }
        String oldHash = oldSource.getSourceHashCode();
        String newHash = newSource.getSourceHashCode();
        if (oldHash == null && newHash == null) {
            return false;
        }
        if (oldHash == null || newHash == null) {
            return true;
        }
        return !oldHash.equals(newHash);
    }

    /**
     * 比对单个表对象的字段是否变化
     */
    private boolean isFieldsChanged(AbstractEntity oldEntity, AbstractEntity newEntity) {
        // Properties are compared by position, so reordering the same fields counts as a change:
        // old [a, b] against new [b, a] fails on the first name.
        if (oldEntity == null && newEntity == null) {
            return false;
        }
        if (oldEntity == null || newEntity == null) {
            return true;
        }
        List<Property> oldProps = oldEntity.getProperties();
        List<Property> newProps = newEntity.getProperties();
        if (oldProps == null && newProps == null) {
            return false;
        }
        if (oldProps == null || newProps == null) {
            return true;
        }
        // 字段数量变化
        if (oldProps.size() != newProps.size()) {
            return true;
        }
        // 比对字段名（按顺序比对）
        for (int i = 0; i < oldProps.size(); i++) {
            Property oldProp = oldProps.get(i);
            Property newProp = newProps.get(i);
            if (!Objects.equals(oldProp.getName(), newProp.getName())) {
                return true;
            }
            // 比对关联名
            if (!Objects.equals(oldProp.getAssociateName(), newProp.getAssociateName())) {
                return true;
            }
            // 比对数据类型
            if (!Objects.equals(oldProp.getDataType(), newProp.getDataType())) {
                return true;
            }
            // 比对是否选中
            if (oldProp.isSelected() != newProp.isSelected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 比对单个表对象的筛选是否变化
     */
    private boolean isFiltersChanged(AbstractEntity oldEntity, AbstractEntity newEntity) {
        if (oldEntity == null && newEntity == null) {
            return false;
        }
        if (oldEntity == null || newEntity == null) {
            return true;
        }
        List<FilterItem> oldFilters = oldEntity.getFilters();
        List<FilterItem> newFilters = newEntity.getFilters();
        // 比对筛选数量
        boolean oldEmpty = (oldFilters == null || oldFilters.isEmpty());
        boolean newEmpty = (newFilters == null || newFilters.isEmpty());
        if (oldEmpty && newEmpty) {
            return false;
        }
        if (oldEmpty || newEmpty) {
            return true;
        }
        if (oldFilters.size() != newFilters.size()) {
            return true;
        }
        // 比较筛选内容（不考虑顺序的集合比对）
        boolean[] matched = new boolean[newFilters.size()];
        for (FilterItem oldFilter : oldFilters) {
            boolean found = false;
            for (int j = 0; j < newFilters.size(); j++) {
                if (!matched[j] && oldFilter.equals(newFilters.get(j))) {
                    matched[j] = true;
                    found = true;
                    break;
                }
            }
            if (!found) {
                return true;
            }
        }
        return false;
    }

    /**
     * 比对所有表对象（名称、字段、筛选）是否变化
     * 单个表对象发生变化即认定所有表对象都需要更新
     */
    private boolean isEntitiesChanged(List<AbstractEntity> oldEntities, List<AbstractEntity> newEntities) {
        if (oldEntities == null && newEntities == null) {
            return false;
        }
        if (oldEntities == null || newEntities == null) {
            return true;
        }
        // Entities are matched by name after the size check; a renamed entity shows up as missing
        // from the old map and counts as a change.
        if (oldEntities.size() != newEntities.size()) {
            return true;
        }
        // 建立旧实体索引
        Map<String, AbstractEntity> oldEntityMap = new HashMap<>(oldEntities.size());
        for (AbstractEntity oldEntity : oldEntities) {
            // Alias is not compared here, so alias changes, including the suffixes added by
            // ensureEntityAliasUnique, do not trigger extraction on their own.
            oldEntityMap.put(oldEntity.getName(), oldEntity);
        }
        for (AbstractEntity newEntity : newEntities) {
            AbstractEntity oldEntity = oldEntityMap.get(newEntity.getName());
            if (oldEntity == null) {
                return true;
            }
            // 比对单个表对象的字段
            if (isFieldsChanged(oldEntity, newEntity)) {
                return true;
            }
            // 比对单个表对象的筛选
            if (isFiltersChanged(oldEntity, newEntity)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 比对关联关系是否变化
     */
    private boolean isRelationsChanged(List<Relation> oldRelations, List<Relation> newRelations) {
        if (oldRelations == null && newRelations == null) {
            return false;
        }
        if (oldRelations == null || newRelations == null) {
            return true;
        }
        if (oldRelations.size() != newRelations.size()) {
            return true;
        }
        // 建立旧关联关系索引（使用 from|to|fromProp|toProp 作为 key）
        Map<String, Relation> oldRelationMap = new HashMap<>(oldRelations.size());
        for (Relation oldRel : oldRelations) {
            // Relations are matched by from entity, to entity, from property and to property, e.g.
            // key "Order|Customer|custId|id"; a relation whose endpoints differ counts as a
            // change.
            String key = oldRel.getFromEntity() + "|" + oldRel.getToEntity() + "|"
                    + oldRel.getFromProperty() + "|" + oldRel.getToProperty();
            oldRelationMap.put(key, oldRel);
        }
        for (Relation newRel : newRelations) {
            String key = newRel.getFromEntity() + "|" + newRel.getToEntity() + "|"
                    + newRel.getFromProperty() + "|" + newRel.getToProperty();
            Relation oldRel = oldRelationMap.get(key);
            if (oldRel == null) {
                return true;
            }
            // 比对关联类型
            if (!Objects.equals(oldRel.getRelated(), newRel.getRelated())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 加载完整SourceTableBox：
     * 资源记录 / 实体信息 / 数据源 / 字段语义 / 计算字段 / 最新取数时间（未取数时为空）。
     */
    public SourceTableBox loadSourceTableModel(String subjectId, String tableId)
            throws AbstractIntegratedException, SQLException, IOException, XmlParsingException, ModelParseException, SubjectResourceNotFoundException {
        // The resource record supplies the name and directory; every other part of the box is
        // loaded separately below.
        ResourcePO resourcePO = getResourceDomain().getById(tableId);
        SourceTableBox box = new SourceTableBox();
        box.setTableId(tableId);
        box.setResourceName(resourcePO.getName());
        box.setResourceDirectoryId(resourcePO.getResourceDirectoryId());

        // 加载表模型（实体信息）
        InputStream entityStream = getDataTableDao().loadDataTableStream(tableId);
        try {
            // A table without stored entity XML yields a box with no entities parsed.
            if (entityStream != null) {
                IXmlElement entityXml = XmlUtil.loadRootElement(entityStream);
                box.fromEntityXml(entityXml);
            }
        } finally {
            CloseUtil.close(entityStream);
        }

        // 加载数据源
        String tableSourceId = getDataTableDao().findTableSourceIdByTableId(tableId);
        // Without a TableSource row the box's source stays null, which callers such as
        // getFieldSuppliedByTableId treat as "no data".
        if (tableSourceId != null) {
            InputStream sourceStream = getDataTableDao().loadTableSourceStream(tableSourceId);
            try {
                if (sourceStream != null) {
                    IXmlElement sourceXml = XmlUtil.loadRootElement(sourceStream);
                    AbstractSource source = SourceFactory.instanceFromXml(sourceXml);
                    // For business-metadata sources the name is taken from the first entity's
                    // source reference, which saveOneBox set to the TableSource id; this relies on
                    // at least one entity being present.
                    if (source instanceof AbstractBizMetaSource) {
                        Entity entity = (Entity) box.getEntities().get(0);
                        ((AbstractBizMetaSource) source).setName(entity.getSource());
                    }
                    // DBSource：通过引用的公共数据源加载完整的DBSource
                    if (source instanceof DBSource) {
                        // A stored DBSource holds only lightweight content, so the full definition
                        // is rebuilt from the public data source it references; on any problem the
                        // lightweight source is kept.
                        source = resolveDBSourceFromReference(tableSourceId, (DBSource) source, box);
                    }
                    box.setSource(source);
                }
            } finally {
                CloseUtil.close(sourceStream);
            }
        }

        // 加载字段语义（通过AiTableConfigDomain）
        List<FieldSemantic> semantics = loadFieldSemantics(subjectId, tableId);
        box.setFieldSemantics(semantics);

        // 加载计算字段
        List<CalcField> calcFields = getCalcFieldDao().queryByResourceId(tableId);
        box.setCalcFields(calcFields);

        // 加载最新取数时间
        Date latestExtractTime = getDataTableDao().getLatestExtractTime(tableId);
        if (latestExtractTime != null) {
            box.setLatestExtractTime(IntegratedHelper.formatDateTime(latestExtractTime));
        }

        return box;
    }

    /**
     * 轻量加载SourceTableBox，只加载 ResourcePO + EntityXml，跳过 Source、字段语义、计算字段、取数时间。
     */
    public SourceTableBox loadSourceTableModelLite(String subjectId, String tableId)
            throws AbstractIntegratedException, SQLException, IOException, XmlParsingException, ModelParseException, SubjectResourceNotFoundException {
        // Skips the source, semantics, calculated fields and extract time, so the returned box is
        // not suitable for isModelChanged or extraction.
        ResourcePO resourcePO = getResourceDomain().getById(tableId);
        SourceTableBox box = new SourceTableBox();
        box.setTableId(tableId);
        box.setResourceName(resourcePO.getName());
        box.setResourceDirectoryId(resourcePO.getResourceDirectoryId());

        // 加载表模型（实体信息）
        InputStream entityStream = getDataTableDao().loadDataTableStream(tableId);
        try {
            if (entityStream != null) {
                IXmlElement entityXml = XmlUtil.loadRootElement(entityStream);
                box.fromEntityXml(entityXml);
            }
        } finally {
            CloseUtil.close(entityStream);
        }

        return box;
    }

    /**
     * 在线程池中异步触发取数；取数失败时记录日志并在异步任务内抛出异常。
     */
    public void asyncExtractData(String subjectId, String tableId) {
        // The task only calls extractData, which reloads everything by id, so nothing from the
        // caller's box is shared with the worker thread.
        Callable<Void> extractTask = () -> {
            try {
                extractData(subjectId, tableId);
                return null;
            } catch (Exception e) {
                LogUtil.error("Failed to extract data. tableId: " + tableId, e);
                throw new RuntimeException(String.format(Messages.getMLS("sourceTableExtractFailed", "来源表取数失败：%s", Messages.ProjectName.ABI_DATA_TABLE), e.getMessage()), e);
            }
        };
        // Runs on the IO worker pool with this instance's context; extractData itself still
        // switches to the space creator's context for reading the source.
        ThreadPoolManage.executeThreadWithContext(
                ThreadPoolManage.ABIThreadPoolName.ABI_IO_WORKER_TASK_HANDLER,
                extractTask,
                userContext);
    }

    /**
     * 判断取数是否完成。
     */
    public boolean isDataFetchCompleted(String tableId) throws AbstractDataSourceException {
        // Completion is read from the engine's table info; since extractData drops the table
        // before importing, this reports false during that window as well as before the first
        // import.
        return getDataTableEngine().existsTableInfo(tableId);
    }

    /**
     * 物化数据预览：直接读取数据表引擎中的数据。
     */
    public PreviewDataModel previewMaterializedData(String tableId, SourceTableBox box, int pageSize, int offset) {
        Connection connection = null;
        try {
            IDataTableEngine engine = getDataTableEngine();
            // No engine or no imported table yields an empty model rather than an error, so
            // previewing a table that has not been extracted yet is harmless.
            if (engine == null || !engine.existsTableInfo(tableId)) {
                return new PreviewDataModel();
            }

            List<TableInfo> tableInfos = engine.getTableInfos(tableId);
            if (tableInfos == null || tableInfos.isEmpty()) {
                return new PreviewDataModel();
            }
            // 只有一个表时直接使用；多个表时取第一个实体对应的表
            TableInfo tableInfo;
            // With several tables, which happens after a multi-entity extraction where each sub
            // table is named after its entity, the one for the first entity is used.
            if (tableInfos.size() == 1) {
                tableInfo = tableInfos.get(0);
            } else {
                tableInfo = tableInfos.stream().filter(t -> box.getEntities().get(0).getName().equals(t.getEntityName())).findAny().get();
            }
            String tableName = tableInfo.getTableName();

            connection = engine.getConnection(tableId);

            // 防SQL注入：表名用双引号包裹并转义内部双引号
            String escapedTableName = "\"" + tableName.replace("\"", "\"\"") + "\"";

            // 查总记录数
            long totalCount = 0;
            Statement countStmt = connection.createStatement();
            try {
                ResultSet countRs = countStmt.executeQuery("SELECT COUNT(*) FROM " + escapedTableName);
                try {
                    if (countRs.next()) {
                        totalCount = countRs.getLong(1);
                    }
                } finally {
                    countRs.close();
                }
            } finally {
                countStmt.close();
            }

            // 按selected过滤：只查询选中字段
            List<String> propNames = new ArrayList<>();
            List<String> propAliases = new ArrayList<>();
            // Only the first entity's selected properties are queried; their aliases, or their
            // names when no alias is set, become the column headers in the same order.
            if (CollectionUtils.isNotEmpty(box.getEntities())) {
                for (Property prop : box.getEntities().get(0).getProperties()) {
                    if (prop.isSelected()) {
                        propNames.add(prop.getName());
                        propAliases.add(prop.getAlias() != null ? prop.getAlias() : prop.getName());
                    }
                }
            }

            // 查分页数据
            String selectColumns;
            // With no selected property every column is read, and the headers are then taken from
            // the result set's labels.
            if (propNames.isEmpty()) {
                selectColumns = "*";
            } else {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < propNames.size(); i++) {
                    if (i > 0) {
                        sb.append(", ");
                    }
                    sb.append("\"").append(propNames.get(i).replace("\"", "\"\"")).append("\"");
                }
                selectColumns = sb.toString();
            }
            // Example: pageSize 20 and offset 40 return rows 41 to 60 of the table, in whatever
            // order the engine yields.
            String dataSql = "SELECT " + selectColumns + " FROM " + escapedTableName + " LIMIT " + pageSize + " OFFSET " + offset;
            PreviewDataModel previewModel = new PreviewDataModel();
            previewModel.setColumns(propAliases.isEmpty() ? null : propAliases);
            Statement dataStmt = connection.createStatement();
            try {
                ResultSet rs = dataStmt.executeQuery(dataSql);
                try {
                    ResultSetMetaData metaData = rs.getMetaData();
                    int columnCount = metaData.getColumnCount();
                    // 未选字段时，使用数据库字段别名
                    if (propAliases.isEmpty()) {
                        List<String> columns = new ArrayList<>(columnCount);
                        for (int i = 1; i <= columnCount; i++) {
                            columns.add(metaData.getColumnLabel(i));
                        }
                        previewModel.setColumns(columns);
                    }

                    // 遍历数据
                    while (rs.next()) {
                        Object[] row = new Object[columnCount];
                        for (int i = 0; i < columnCount; i++) {
                            // JDBC columns are 1-based, hence i + 1, while the row array is
                            // 0-based; every cell goes through formatValue.
                            row[i] = formatValue(rs.getObject(i + 1));
                        }
                        previewModel.addData(row);
                    }
                } finally {
                    rs.close();
                }
            } finally {
                dataStmt.close();
            }

            previewModel.setTotalCount(totalCount);
            // Example: 45 rows with pageSize 20 gives ceil(2.25) = 3 pages; a pageSize of zero or
            // less reports 0 pages instead of dividing by zero.
            previewModel.setTotalPages(pageSize > 0 ? (int) Math.ceil((double) totalCount / pageSize) : 0);
            return previewModel;
        } catch (Exception e) {
            // Every failure, including JDBC errors, is logged and rethrown unchecked; the finally
            // still closes the connection and only logs a failure to close it.
            LogUtil.error("Failed to preview materialized data, tableId=" + tableId, e);
            throw new RuntimeException("Failed to preview materialized data: " + e.getMessage(), e);
        } finally {
            // 关闭连接
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                    LogUtil.error("Failed to close connection", e);
                }
            }
        }
    }

    /**
     * 日期类值转为毫秒时间戳
     */
    private Object formatValue(Object val) {
        // java.util.Date covers its java.sql subclasses, so every date-like value becomes epoch
        // milliseconds.
        if (val instanceof Date) {
            return ((Date) val).getTime();
        }
        // LocalDate and LocalDateTime are converted through java.sql types, which interpret them
        // in the JVM's default time zone before taking milliseconds; all other values pass through
        // unchanged.
        if (val instanceof LocalDate) {
            return java.sql.Date.valueOf((LocalDate) val).getTime();
        }
        if (val instanceof LocalDateTime) {
            return Timestamp.valueOf((LocalDateTime) val).getTime();
        }
        return val;
    }

    /**
     * 判断来源是否已持久化为 TableSource
     * 
     * @param sourceName 来源持久化名字
     * @return true:已持久化, false: 未持久化
     */
    public boolean isSourcePersisted(String sourceName) throws AbstractIntegratedException, SQLException {
        // A blank name is reported as not persisted without querying the database.
        if (StringUtils.isBlank(sourceName)) {
            return false;
        }
        return getDataTableDao().existsTableSource(sourceName);
    }

    /**
     * 提取数据并写入数据表引擎
     */
    public void extractData(String subjectId, String tableId) throws Exception {

        // One lock per table covers loading, extraction, dropping, import and notification, so a
        // scheduled run and a save-triggered run of the same table never overlap.
        ILock lock = LockFactory.createLock(SOURCE_TABLE_EXTRACT_DATA_LOCK_KEY + tableId);
        try {
            lock.lock();

            // 加载完整的来源模型
            SourceTableBox box = loadSourceTableModel(subjectId, tableId);
            // 以空间创建者身份取数
            UserContext extractUserContext = resolveSpaceCreatorUserContextBySubjectId(subjectId);

            // 用于还原弹性域字段运行时状态的数据源
            AbstractSource sourceForRestore = box.getSource();
            // 保存用户选择的字段名称集合（仅选中字段）
            Map<String, Set<String>> entitySelectedFieldNames = new HashMap<>();
            // filterSelectedProperties changes each entity in place; the recorded names reflect
            // only the user's selection, before restore and fixForExtract can add anything.
            for (AbstractEntity ae : box.getEntities()) {
                // 过滤出选中的字段
                filterSelectedProperties((Entity) ae);
                // 保存用户选择的字段名称集合（仅选中字段）
                Set<String> fieldNames = new HashSet<>();
                for (Property p : ((Entity) ae).getProperties()) {
                    fieldNames.add(p.getName());
                }
                entitySelectedFieldNames.put(ae.getName(), fieldNames);
            }
            if (sourceForRestore != null) {
                // Uses the space creator's context and the default overload, so flex fields are
                // only restored here and no child properties are inserted.
                restoreFlexFieldsFromLive(extractUserContext, sourceForRestore, box.getEntities());
            }

            // 取数前预处理来源表模型
            SourceTableFixProcessor.fixForExtract(extractUserContext, box, extractUserContext.getUserId());

            AbstractSource source = box.getSource();
            // 确保实体、源不为空
            if (box.getEntity() == null || source == null) {
                throw new IllegalArgumentException(String.format(Messages.getMLS("sourceTableModelIncomplete", "来源表模型不完整，entity或source为空, tableId: %s", Messages.ProjectName.ABI_DATA_TABLE), tableId));
            }

            // 如果BizMetaSource有多个实体，逐实体拉取数据；其他情况只取主实体
            List<AbstractEntity> entitiesToExtract;
            boolean isMultiEntity;
            // Only a business-metadata source with several entities is extracted entity by entity;
            // otherwise only the main entity is extracted, though all entities and relations are
            // still passed in the context.
            if (source instanceof AbstractBizMetaSource && box.getEntities().size() > 1) {
                entitiesToExtract = box.getEntities();
                isMultiEntity = true;
            } else {
                entitiesToExtract = Collections.singletonList(box.getEntity());
                isMultiEntity = false;
            }

            // 准备通用依赖（只需构建一次）
            Map<String, AbstractSource> sourcesMap = new HashMap<>();
            sourcesMap.put(source.getName(), source);
            Map<String, AbstractEntity> entityNamesMap = new HashMap<>();
            for (AbstractEntity entity : box.getEntities()) {
                entityNamesMap.put(entity.getName(), entity);
            }

            // 逐实体取数
            List<Object[]> extractResults = new ArrayList<>();
            for (AbstractEntity abstractEntity : entitiesToExtract) {
                if (!(abstractEntity instanceof Entity)) {
                    throw new IllegalArgumentException(String.format(Messages.getMLS("sourceTableEntityTypeUnsupported", "来源表实体类型不支持取数, tableId: %s", Messages.ProjectName.ABI_DATA_TABLE), tableId));
                }
                Entity entity = (Entity) abstractEntity;

                // An entity carrying error info, such as the one resolveDBSourceFromReference
                // marks, stops the run before any data is dropped, so the previous engine table
                // stays intact.
                if (EntityErrorHelper.isErrorExist(entity)) {
                    throw new IntegratedRuntimeException("Entity has error " + entity.getErrorInfo());
                }

                // 按用户选择的字段名称集合过滤，排除新增但未选中的弹性子字段
                Set<String> selectedNames = entitySelectedFieldNames.get(entity.getName());
                if (selectedNames != null) {
                    List<Property> props = entity.getProperties();
                    List<Property> filteredProps = new ArrayList<>();
                    for (Property p : props) {
                        // 父ID字段、分组节点、用户选择的字段都保留
                        if (p.isParentPkProperty() || p.isHasChild() || selectedNames.contains(p.getName())) {
                            filteredProps.add(p);
                        }
                    }
                    entity.setProperties(filteredProps);
                }

                // One temporary file per entity, created empty before the extractor writes into
                // it.
                IFile dataFile = FileFactory.newTempFile(TempFileType.TEMP_QS);
                dataFile.createNewFile();

                EntityExtractContext context = new EntityExtractContext();
                context.setDataFile(dataFile);
                context.setEntityNamesMap(entityNamesMap);
                context.setSourcesMap(sourcesMap);
                context.setRelations(box.getRelations());
                context.setUserContext(extractUserContext);
                context.setCallBackFunction(null);
                context.setOwnerId(extractUserContext.getUserId());
                // The extraction runs as the space creator, and the tableId is passed as the theme
                // id.
                context.setThemeId(tableId);

                IEntityDataService dataExtractor = EntityDataServiceFactory.newDataService(entity);
                dataExtractor.extractEntityData(context);

                // 多实体时使用实体名作为子表名，单实体时不需要子表名
                String subTableName = isMultiEntity ? entity.getName() : null;
                // Each result pairs the local file path with the sub table name, read back below
                // as index 0 and 1.
                extractResults.add(new Object[]{dataFile.getLocalFileSystemFile().toPath(), subTableName});
            }
            
            // 清理旧数据
            cleanupAllTableFileRecords(tableId);
            
            // 写入数据文件到数据表引擎（多实体时每个实体独立子表）
            for (Object[] result : extractResults) {
                writeToDirectEngine(subjectId, tableId, (Path) result[0], (String) result[1]);
            }
            // 通知事件
            notifyExtractDataCompleted(subjectId, tableId);
        } finally {
            lock.unlock();
        }

    }

    /**
     * 异步通知外部监听器取数完成
     */
    private void notifyExtractDataCompleted(String subjectId, String tableId) {
        LogUtil.info("notify asyncExtract source table subjectId= " + subjectId + ", tableId= " + tableId + " data success");

        // When no listener is registered, no task is submitted at all.
        List<IExtractDataListener> listenerList = ExtractDataListenerRegistry.getListeners();
        if (listenerList.isEmpty()) {
            return;
        }
        ExtractDataEvent event = new ExtractDataEvent(subjectId, tableId);
        // Each listener is called in its own try, so a failing listener is logged and the rest are
        // still notified; the task runs on the short-task pool with this instance's context.
        Callable<Void> notifyTask = () -> {
            for (IExtractDataListener listener : listenerList) {
                try {
                    listener.onExtractDataCompleted(event);
                } catch (Exception e) {
                    LogUtil.error("Failed to notify extract data listener: " + listener.getClass().getName(), e);
                }
            }
            return null;
        };
        ThreadPoolManage.executeThreadWithContext(
                ThreadPoolManage.ABIThreadPoolName.ABI_SHORT_TIME_TASK_HANDLER,
                notifyTask,
                this.userContext);
    }

    /**
     * 删除表在数据表引擎中的数据
     */
    public void cleanupAllTableFileRecords(String tableId) {
        try {
            // Any failure here, including no engine being registered, is logged and rethrown as a
            // RuntimeException, which aborts extractData before any import.
            getDataTableEngine().dropTable(tableId);
        } catch (Exception e) {
            String message = "Failed to cleanup table file records for tableId=" + tableId;
            LogUtil.error(message, e);
            throw new RuntimeException(message);
        }
    }

    /**
     * 通过数据表引擎导入数据
     *
     * @param subTableName 子表名（多实体BizMetaSource时使用实体名），单实体时为null
     */
    private void writeToDirectEngine(String subjectId, String tableId, Path file, String subTableName) throws Exception {
        IDataTableEngine engine = getDataTableEngine();
        // An explicit check, unlike cleanupAllTableFileRecords, so a missing engine fails with a
        // clear message.
        if (engine == null) {
            throw new RuntimeException("DataTableEngine not available.");
        }
        engine.importTable(tableId, file, subjectId, subTableName);
    }

    /**
     * 获取字段的去重候选值（value/text），返回全部。
     */
    public List<Map<String, Object>> getFieldSuppliedValues(UserContext userContext,
                                                            Entity entity,
                                                            AbstractSource source,
                                                            String field,
                                                            List<AbstractEntity> allEntities) throws Exception {
        // -1 means no limit, as topN values of 0 or less are not applied in the loop.
        return getFieldSuppliedValues(userContext, entity, source, field, allEntities, -1);
    }

    /**
     * @param topN 返回前N条，小于等于0表示全部
     */
    public List<Map<String, Object>> getFieldSuppliedValues(UserContext userContext,
                                                            Entity entity,
                                                            AbstractSource source,
                                                            String field,
                                                            List<AbstractEntity> allEntities,
                                                            int topN) throws Exception {
        Property targetProperty = null;
        // The field is matched by property name; an unknown field gives an empty list without
        // querying the source.
        for (Property prop : entity.getProperties()) {
            if (field.equals(prop.getName())) {
                targetProperty = prop;
                break;
            }
        }
        if (targetProperty == null) {
            return Collections.emptyList();
        }

        Map<String, String> enumMap = targetProperty.getEnumValue();

        List<Property> queryProperties = new ArrayList<>();
        // The query is narrowed to the target property, with its parent property placed first when
        // it has one.
        Property parentProp = targetProperty.getParent();
        if (parentProp != null) {
            queryProperties.add(parentProp);
        }
        queryProperties.add(targetProperty);
        // The passed entity is changed in place: its property list is replaced and its source is
        // set to the source's name.
        entity.setProperties(queryProperties);

        Entities entities = new Entities();
        entity.setSource(source.getName());
        entities.setEntities(allEntities != null ? allEntities : Collections.singletonList(entity));
        Sources sources = new Sources();
        sources.setSources(Collections.singletonList(source));

        IEntityDataService dataExtractor = EntityDataServiceFactory.newDataService(entity);
        // Every row is fetched with no row limit and deduplicated in memory; topN only stops the
        // loop below and does not limit the query.
        PreviewDataModel previewData = dataExtractor.getPreviewData(userContext, Integer.MAX_VALUE, entities, sources);

        List<Object[]> data = previewData.getData();
        Set<String> seen = new LinkedHashSet<>();
        List<Map<String, Object>> result = new ArrayList<>();
        for (Object[] row : data) {
            if (row.length == 0) {
                continue;
            }
            Object val = row[0];
            // Null becomes the empty string, so null and "" collapse into one candidate. Example:
            // first-column values A, null, A, "", B give A, "", B, and with topN 2 only A and "".
            String valStr = val == null ? "" : String.valueOf(val);
            if (!seen.add(valStr)) {
                continue;
            }
            Map<String, Object> item = new HashMap<>();
            item.put("value", valStr);
            // The enum map supplies the display text when the value is one of its keys; otherwise
            // the text equals the value.
            String text = (enumMap != null && enumMap.containsKey(valStr)) ? enumMap.get(valStr) : valStr;
            item.put("text", text);
            result.add(item);
            if (topN > 0 && result.size() >= topN) {
                break;
            }
        }
        return result;
    }

    /**
     * 按来源表ID加载模型并获取字段的候选值。
     */
    public List<Map<String, Object>> getFieldSuppliedByTableId(String subjectId, String tableId, String field) throws Exception {
        return getFieldSuppliedByTableId(subjectId, tableId, field, -1);
    }

    public List<Map<String, Object>> getFieldSuppliedByTableId(String subjectId, String tableId, String field, int topN) throws Exception {
        SourceTableBox box = loadSourceTableModel(subjectId, tableId);
        AbstractSource source = box.getSource();
        if (source == null) {
            return Collections.emptyList();
        }

        // Candidate values are read as the space creator, like extraction, rather than as the
        // current user.
        UserContext userContext = resolveSpaceCreatorUserContextBySubjectId(subjectId);

        List<AbstractEntity> allEntities = box.getEntities();
        // The first Entity that has the field is used, together with the full entity list, so
        // values can come from any entity of a multi-entity table.
        for (AbstractEntity abstractEntity : allEntities) {
            if (abstractEntity instanceof Entity) {
                Entity entity = (Entity) abstractEntity;
                for (Property prop : entity.getProperties()) {
                    if (field.equals(prop.getName())) {
                        return getFieldSuppliedValues(userContext, entity, source, field, allEntities, topN);
                    }
                }
            }
        }

        // Reached only when no Entity in the list has the field; the inner call then returns an
        // empty list if the main entity lacks it too.
        Entity entity = (Entity) box.getEntity();
        if (entity == null) {
            return Collections.emptyList();
        }
        return getFieldSuppliedValues(userContext, entity, source, field, allEntities, topN);
    }

    /**
     * 来源表概要列表，BizMetaSource 额外补充 bizMetaType。
     */
    public List<SourceTableSummaryVO> listSourceTableSummary(String subjectId)
            throws AbstractIntegratedException, SQLException {
        List<SourceTableSummaryVO> list = getDataTableDao().listSourceTableSummary(subjectId);

        // 补充 bizMetaType：BizMetaSource 需从 TableSource 解析 bizMetaType
        Set<String> bizMetaSourceIds = new HashSet<>();
        List<SourceTableSummaryVO> bizMetaVOs = new ArrayList<>();
        for (SourceTableSummaryVO vo : list) {
            if (vo.getSourceType() == SourceType.BizMeta && vo.getSourceId() != null) {
                bizMetaSourceIds.add(vo.getSourceId());
                bizMetaVOs.add(vo);
            }
        }
        if (!bizMetaVOs.isEmpty()) {
            Map<String, AbstractSource> sourceMap =
                    getDataTableDao().batchLoadTableSources(new ArrayList<>(bizMetaSourceIds));
            for (SourceTableSummaryVO vo : bizMetaVOs) {
                AbstractSource source = sourceMap.get(vo.getSourceId());
                // Only sources that parse as business metadata get a bizMetaType; the others keep
                // whatever the DAO put in the summary.
                if (source instanceof AbstractBizMetaSource) {
                    vo.setBizMetaType(((AbstractBizMetaSource) source).getBizMetaType());
                }
            }
        }
        return list;
    }

    /**
     * 根据tableId获取来源表的关联关系列表（仅BizMetaSource）。
     * 加载SourceTableBox，提取entity列表和relation列表，构建别名映射。
     *
     * @param subjectId 主题ID
     * @param tableId   来源表ID
     * @return 关联关系VO列表
     */
    public List<RelationVO> getRelations(String subjectId, String tableId) {
        // Any failure, including a missing table, yields an empty list, so callers cannot tell "no
        // relations" from "could not load".
        try {
            SourceTableBox box = loadSourceTableModel(subjectId, tableId);
            AbstractSource source = box.getSource();
            if (!(source instanceof AbstractBizMetaSource)) {
                return Collections.emptyList();
            }

            List<Relation> relations = box.getRelations();
            if (relations == null || relations.isEmpty()) {
                return Collections.emptyList();
            }

            // 构建实体名称到实体的映射
            Map<String, AbstractEntity> entityMap = new HashMap<>(box.getEntities().size());
            for (AbstractEntity entity : box.getEntities()) {
                entityMap.put(entity.getName(), entity);
            }

            List<RelationVO> result = new ArrayList<>(relations.size());
            for (Relation relation : relations) {
                RelationVO vo = new RelationVO();
                vo.setFromEntity(relation.getFromEntity());
                vo.setToEntity(relation.getToEntity());
                vo.setFromProperty(relation.getFromProperty());
                vo.setToProperty(relation.getToProperty());
                // The relation type is sent in its persisted form, and null when absent.
                vo.setRelated(relation.getRelated() != null ? relation.getRelated().toPersistance() : null);

                // 填充别名
                AbstractEntity fromEntity = entityMap.get(relation.getFromEntity());
                AbstractEntity toEntity = entityMap.get(relation.getToEntity());
                vo.setFromEntityAlias(fromEntity != null ? fromEntity.getAlias() : null);
                vo.setToEntityAlias(toEntity != null ? toEntity.getAlias() : null);

                // 填充属性别名
                vo.setFromPropertyAlias(findPropertyAlias(fromEntity, relation.getFromProperty()));
                vo.setToPropertyAlias(findPropertyAlias(toEntity, relation.getToProperty()));

                result.add(vo);
            }

            return result;
        } catch (Exception e) {
            LogUtil.error("Failed to get relations for tableId=" + tableId, e);
            return Collections.emptyList();
        }
    }

    /**
     * 根据来源表名称获取关联关系列表。
     * 使用主题ID和来源表名称查询对应的资源，然后委托给getRelations方法。
     *
     * @param subjectId 主题ID
     * @param resourceName 来源表名称
     * @return 关联关系VO列表
     */
    public List<RelationVO> getRelationsByResourceName(String subjectId, String resourceName) {
        try {
            // Only data-source resources of the subject are searched; an unknown name gives an
            // empty list.
            ResourcePO resourcePO = getResourceDomain().findBySubjectAndTypeAndName(
                    subjectId,
                    ResourceType.DATA_SOURCE.getCode(),
                    resourceName
            );
            if (resourcePO == null) {
                return Collections.emptyList();
            }
            return getRelations(subjectId, resourcePO.getId());
        } catch (Exception e) {
            LogUtil.error("Failed to get relations by resourceName=" + resourceName
                    + ", subjectId=" + subjectId, e);
            return Collections.emptyList();
        }
    }

    /**
     * 根据实体和属性名称查找属性别名。
     */
    private String findPropertyAlias(AbstractEntity entity, String propertyName) {
        // Returns the alias of the first property with that name; the alias may itself be null.
        if (entity == null || propertyName == null || entity.getProperties() == null) {
            return null;
        }
        for (Property prop : entity.getProperties()) {
            if (propertyName.equals(prop.getName())) {
                return prop.getAlias();
            }
        }
        return null;
    }

    /**
     * 为DBSource TableSource创建引用记录，记录DBSource与公共数据源的关联。
     *
     * @param tableSourceId TableSource实体ID
     * @param dbSource      DBSource实例
     * @return 传入的tableSourceId
     */
    private String createDBSourceReference(String tableSourceId, DBSource dbSource)
            throws AbstractIntegratedException, SQLException {
        String publicSourceId = dbSource.getDatasourceId();
        // A blank datasourceId throws here; inside saveSourceTableModel this is caught by the
        // generic handler, the transaction is marked for rollback and the error is rethrown
        // wrapped.
        if (StringUtils.isBlank(publicSourceId)) {
            throw new IllegalArgumentException("DBSource datasourceId can not be null");
        }
        ReferencePO referencePO = new ReferencePO();
        referencePO.setId(dbExecutor.genUUID());
        referencePO.setSourceId(tableSourceId);
        referencePO.setRefToId(publicSourceId);
        // The source type and sub id are fixed values written as given; updateDBSourceReference
        // later copies the stored source type rather than using this constant.
        referencePO.setSourceType("0");
        referencePO.setRefType(ReferenceTypeEnum.DATA_SOURCE.toPersistence());
        referencePO.setSubId(" ");
        getReferenceDomain().batchInsert(Collections.singletonList(referencePO));
        return tableSourceId;
    }

    /**
     * 更新DBSource TableSource的引用（保存时调用），datasourceId变化时先删除旧引用再创建新引用。
     *
     * @param existingTableSourceId TableSource实体ID
     * @param dbSource              DBSource实例（包含最新的datasourceId）
     */
    private void updateDBSourceReference(String existingTableSourceId, DBSource dbSource)
            throws AbstractIntegratedException, SQLException {
        List<ReferenceVO> refs = getReferenceDomain()
                .queryBySourceIdAndRefType(existingTableSourceId, ReferenceTypeEnum.DATA_SOURCE.toPersistence());
        // Without an existing reference nothing is created, so the TableSource keeps no link to a
        // public data source.
        if (refs == null || refs.isEmpty()) {
            return;
        }
        ReferenceVO existingRef = refs.get(0);
        String publicSourceId = dbSource.getDatasourceId();
        // Unchanged ids are left alone; a null datasourceId never matches, so the old row is
        // replaced by one with a null target.
        if (publicSourceId != null && publicSourceId.equals(existingRef.getRefToId())) {
            return;
        }
        // The old row is deleted by source id and source type before the new one is inserted under
        // a new id with the same source type.
        getReferenceDomain().deleteBySourceIdAndSourceType(existingRef.getSourceId(), existingRef.getSourceType());
        ReferencePO newRef = new ReferencePO();
        newRef.setId(dbExecutor.genUUID());
        newRef.setRefToId(publicSourceId);
        newRef.setFullPath(null);
        newRef.setRefType(ReferenceTypeEnum.DATA_SOURCE.toPersistence());
        newRef.setSourceId(existingTableSourceId);
        newRef.setSourceType(existingRef.getSourceType());
        newRef.setSubId(" ");
        List<ReferencePO> poList = new ArrayList<>(1);
        poList.add(newRef);
        getReferenceDomain().batchInsert(poList);
    }

    /**
     * 通过引用记录解析DBSource的完整实体：
     * 找到引用的公共数据源，加载ABIDBSource并转换为DBSource，
     * 保留 fallbackSource 中的 userSqls 和 storedProcedures。
     *
     * @param tableSourceId TableSource实体ID
     * @param fallbackSource 从TableSource content解析的DBSource（作为兜底）
     * @return 完整的DBSource；datasourceId为空但fullPath非空则设置实体错误并返回兜底
     */
    private AbstractSource resolveDBSourceFromReference(String tableSourceId, DBSource fallbackSource,
                                                       SourceTableBox box) {
        try {
            List<ReferenceVO> refs = getReferenceDomain().queryBySourceIdAndRefType(
                    tableSourceId, ReferenceTypeEnum.DATA_SOURCE.toPersistence());
            // Every way out of this method returns a usable source: any lookup gap or exception
            // leaves the lightweight stored DBSource in place.
            if (refs == null || refs.isEmpty()) {
                return fallbackSource;
            }
            ReferenceVO referenceVO = refs.get(0);
            String refToId = referenceVO.getRefToId();
            String fullPath = referenceVO.getFullPath();

            // 场景: 关联数据源已删除 -> datasourceId为空但fullPath非空
            if (StringUtils.isEmpty(refToId) && StringUtils.isNotEmpty(fullPath)) {
                // The error is set on the main entity so that extractData, which checks entity
                // errors before extracting, stops instead of connecting to a source that no longer
                // exists.
                if (box.getEntity() != null) {
                    EntityErrorInfo errorInfo = new EntityErrorInfo(EntityErrorState.DB_CONNECT_FAILED);
                    errorInfo.setErrorCode(EntityErrorState.DB_CONNECT_FAILED.getCode());
                    errorInfo.setErrorDesc(Messages.getMLS("dbSourceUnavailable", "关联的公共数据源已被删除，数据源不可用", Messages.ProjectName.ABI_DATA_TABLE));
                    box.getEntity().setErrorInfo(errorInfo);
                }
                return fallbackSource;
            }
            if (!StringUtils.isNotEmpty(refToId)) {
                return fallbackSource;
            }

            SourceManageVO sourceManageVO = getSourceManageDomain().findById(refToId);
            // Only a public source that is an ABIDBSource can be turned into a full DBSource.
            if (sourceManageVO == null || !(sourceManageVO.getSource() instanceof ABIDBSource)) {
                return fallbackSource;
            }
            ABIDBSource abiDBSource = (ABIDBSource) sourceManageVO.getSource();
            // 从ABIDBSource获取完整DBSource
            DBSource resolvedSource;
            try {
                resolvedSource = abiDBSource.toDBSource();
            } catch (ModelParseException e) {
                LogUtil.error("Failed to convert ABIDBSource to DBSource, refToId=" + refToId, e);
                return fallbackSource;
            }
            // 设置source id和datasourceId: the stored name, which the entities name as their source
            // (a copied table keeps the name of the source it was copied from)
            resolvedSource.setName(fallbackSource.getName());
            // The datasourceId is taken from the reference row, so the loaded source always
            // matches the public source it was resolved from.
            resolvedSource.setDatasourceId(refToId);
            // userSqls/storedProcedures以fallbackSource为准
            if (fallbackSource.getUserSqls() != null) {
                resolvedSource.setUserSqls(fallbackSource.getUserSqls());
            }
            if (fallbackSource.getStoredProcedures() != null) {
                resolvedSource.setStoredProcedures(fallbackSource.getStoredProcedures());
            }
            return resolvedSource;
        } catch (Exception e) {
            LogUtil.error("Failed to resolve DB source from reference, tableSourceId=" + tableSourceId, e);
            return fallbackSource;
        }
    }

    /**
     * 构建ResourcePO资源记录对象。
     *
     * @param box       来源表模型盒
     * @param subjectId 主题ID
     * @return 构建好的ResourcePO
     */
    private ResourcePO buildResourcePO(SourceTableBox box, String subjectId) throws SQLException, AbstractIntegratedException {
        ResourcePO po = new ResourcePO();
        // The id is null for a new table; the resource domain assigns one when saveOneBox saves
        // this record.
        po.setId(box.getTableId());
        po.setSubjectId(subjectId);
        po.setType(ResourceType.DATA_SOURCE.getCode());
        po.setResourceDirectoryId(box.getResourceDirectoryId());
        // 如果资源名称为空，使用实体别名
        String name = box.getResourceName();
        // A nameless box takes the main entity's alias, which ensureEntityAliasUnique has already
        // trimmed or defaulted for business-metadata sources.
        if (name == null || name.isEmpty()) {
            if (box.getEntity() != null) {
                name = box.getEntity().getAlias();
            }
        }
        // The final name is made unique among the subject's resources of this type and written
        // back to the box, so the source XML and the schedule job name use it too.
        String resourceName = getResourceDomain().resolveNonDuplicateName(po.getId(), subjectId, po.getType(), name);
        po.setName(resourceName);
        box.setResourceName(resourceName);
        return po;
    }

    /**
     * 保存字段语义配置（通过AiTableConfigDomain），同一事务内执行。
     * 保存前先删除该表的旧字段语义。
     *
     * @param subjectId   主题ID
     * @param tableId     来源表ID
     * @param box         来源表模型盒
     */
    private void saveFieldSemantics(String subjectId, String tableId, SourceTableBox box) throws SQLException, AbstractIntegratedException {
        List<FieldSemantic> semantics = box.getFieldSemantics();

        // 删除旧的字段语义配置
        AiTableConfigDomain aiDomain = AiTableConfigDomain.getInstance(dbExecutor);
        // Every old semantic row of the table is deleted first, so removing a semantic in the
        // model removes it from storage as well.
        aiDomain.deleteByTableId(tableId);

        if (semantics != null && !semantics.isEmpty()) {
            for (FieldSemantic fs : semantics) {
                TableConfigVO tableConfigVO = convertToTableConfigVO(fs, subjectId, tableId);
                // 只有一个配置时不设置子表名
                if (semantics.size() == 1) {
                    tableConfigVO.setSubTableName(null);
                }
                aiDomain.insert(tableConfigVO);
            }
        }
    }

    /**
     * 将FieldSemantic模型对象转换为TableConfigVO。
     */
    private TableConfigVO convertToTableConfigVO(FieldSemantic fieldSemantic, String subjectId, String tableId) {
        TableConfigVO vo = new TableConfigVO();
        vo.setSubjectId(subjectId);
        vo.setTableId(tableId);
        vo.setSubTableName(fieldSemantic.getSubTableName());
        vo.setEnabled(fieldSemantic.isEnabled());
        vo.setDefaultTimeFieldId(fieldSemantic.getDefaultTimeFieldId());

        List<BaseFieldConfigVO> fields = new ArrayList<>();
        if (fieldSemantic.getFields() != null) {
            for (FieldSemantic.FieldConfig fc : fieldSemantic.getFields()) {
                fields.add(convertFieldConfig(fc, subjectId, tableId));
            }
        }
        vo.setFields(fields);
        return vo;
    }

    /**
     * 将FieldConfig模型对象转换为对应类型的FieldConfigVO。
     */
    private BaseFieldConfigVO convertFieldConfig(FieldSemantic.FieldConfig fc, String subjectId, String tableId) {
        // NUMERIC and TEXT get their own VO types; any other resolved type, not only a time type,
        // falls into the time branch.
        FieldType fieldType = resolveFieldType(fc.getFieldType());
        BaseFieldConfigVO fieldVO;

        if (fieldType == FieldType.NUMERIC) {
            NumericFieldConfigVO numericVO = new NumericFieldConfigVO();
            // Null related-field lists become empty lists, so stored VOs never carry a null list
            // here.
            numericVO.setRelatedFieldIds(fc.getRelatedFieldIds() != null
                    ? fc.getRelatedFieldIds() : new ArrayList<>());
            fieldVO = numericVO;
        } else if (fieldType == FieldType.TEXT) {
            TextFieldConfigVO textVO = new TextFieldConfigVO();
            textVO.setRelatedFieldIds(fc.getRelatedFieldIds() != null
                    ? fc.getRelatedFieldIds() : new ArrayList<>());
            textVO.setDimMemberSynonyms(convertDimMemberSynonyms(fc.getDimMemberSynonyms()));
            textVO.setTotalRowAlias(fc.getTotalRowAlias());
            textVO.setEnableDimVectorize(fc.isEnableDimvectorize());
            fieldVO = textVO;
        } else {
            TimeFieldConfigVO timeVO = new TimeFieldConfigVO();
            timeVO.setDefaultTime(fc.isDefaultTime());
            fieldVO = timeVO;
        }

        fieldVO.setSubjectId(subjectId);
        fieldVO.setTableId(tableId);
        fieldVO.setFieldId(fc.getFieldId());
        fieldVO.setFieldType(fieldType);
        fieldVO.setEnabled(fc.isEnabled());
        fieldVO.setBizSemantic(fc.getBizSemantic());
        fieldVO.setSynonyms(convertSynonyms(fc.getSynonyms()));
        fieldVO.setSelected(fc.isSelected());
        return fieldVO;
    }

    /**
     * 解析字段类型：先尝试按枚举名匹配，失败后尝试按代码值匹配，都不匹配时默认为TEXT。
     */
    private FieldType resolveFieldType(String type) {
        if (type == null) {
            return FieldType.TEXT;
        }
        try {
            // Lookup by enum name first, then by code as a string; null or an unmatched value
            // becomes TEXT, so an unknown type is saved as a text field.
            return FieldType.valueOf(type);
        } catch (IllegalArgumentException e) {
            // 枚举名匹配失败，尝试按代码值匹配
            for (FieldType ft : FieldType.values()) {
                if (String.valueOf(ft.getCode()).equals(type)) {
                    return ft;
                }
            }
            return FieldType.TEXT;
        }
    }

    /**
     * 将FieldSynonym列表转换为SynonymWordVO列表。
     */
    private List<SynonymWordVO> convertSynonyms(List<FieldSemantic.FieldSynonym> synonyms) {
        // These converters map null to an empty collection, and the map variants use LinkedHashMap
        // so key order survives the round trip.
        if (synonyms == null) {
            return new ArrayList<>();
        }
        List<SynonymWordVO> result = new ArrayList<>(synonyms.size());
        for (FieldSemantic.FieldSynonym fs : synonyms) {
            SynonymWordVO word = new SynonymWordVO();
            word.setStandardWord(fs.getStandardWord());
            word.setSynonymItems(convertSynonymItems(fs.getSynonymItems()));
            result.add(word);
        }
        return result;
    }

    /**
     * 将维度成员同义词映射转换为SynonymItemVO列表的映射。
     */
    private Map<String, List<SynonymItemVO>> convertDimMemberSynonyms(
            Map<String, List<FieldSemantic.SynonymItem>> dimMemberSynonyms) {
        if (dimMemberSynonyms == null) {
            return new LinkedHashMap<>();
        }
        Map<String, List<SynonymItemVO>> result = new LinkedHashMap<>();
        for (Map.Entry<String, List<FieldSemantic.SynonymItem>> entry : dimMemberSynonyms.entrySet()) {
            result.put(entry.getKey(), convertSynonymItems(entry.getValue()));
        }
        return result;
    }

    /**
     * 将SynonymItem列表转换为SynonymItemVO列表。
     */
    private List<SynonymItemVO> convertSynonymItems(List<FieldSemantic.SynonymItem> items) {
        if (items == null) {
            return new ArrayList<>();
        }
        List<SynonymItemVO> result = new ArrayList<>(items.size());
        for (FieldSemantic.SynonymItem si : items) {
            SynonymItemVO item = new SynonymItemVO();
            item.setSynonymWord(si.getSynonymWord());
            result.add(item);
        }
        return result;
    }

    /**
     * 加载字段语义配置（通过AiTableConfigDomain）并转换为FieldSemantic列表。
     *
     * @param subjectId 主题ID
     * @param tableId 来源表ID
     * @return 字段语义列表
     */
    private List<FieldSemantic> loadFieldSemantics(String subjectId, String tableId) throws SQLException, AbstractIntegratedException {
        List<TableConfigVO> tableConfigVOS = AiTableConfigDomain.getInstance(dbExecutor)
                .findBySubjectConfigIdAndTableId(subjectId, tableId);
        // An empty result yields Collections.emptyList(), which the box then holds and which
        // cannot be added to.
        if (tableConfigVOS == null || tableConfigVOS.isEmpty()) {
            return Collections.emptyList();
        }
        List<FieldSemantic> result = new ArrayList<>(tableConfigVOS.size());
        for (TableConfigVO vo : tableConfigVOS) {
            result.add(convertToFieldSemantic(vo));
        }
        return result;
    }

    /**
     * 将TableConfigVO转换为FieldSemantic模型对象。
     */
    private FieldSemantic convertToFieldSemantic(TableConfigVO vo) {
        FieldSemantic fs = new FieldSemantic();
        fs.setSubjectId(vo.getSubjectId());
        fs.setTableId(vo.getTableId());
        fs.setSubTableName(vo.getSubTableName());
        // A null enabled flag reads as false.
        fs.setEnabled(Boolean.TRUE.equals(vo.getEnabled()));
        fs.setDefaultTimeFieldId(vo.getDefaultTimeFieldId());

        List<FieldSemantic.FieldConfig> fields = new ArrayList<>();
        if (vo.getFields() != null) {
            for (BaseFieldConfigVO fieldVO : vo.getFields()) {
                fields.add(convertToFieldConfig(fieldVO));
            }
        }
        fs.setFields(fields);
        return fs;
    }

    /**
     * 将BaseFieldConfigVO转换为FieldConfig模型对象。
     * 根据具体的VO类型填充特定于TextField/NumericField/TimeField的扩展字段。
     */
    private FieldSemantic.FieldConfig convertToFieldConfig(BaseFieldConfigVO fieldVO) {
        FieldSemantic.FieldConfig fc = new FieldSemantic.FieldConfig();
        fc.setFieldId(fieldVO.getFieldId());
        // The type is stored as the enum name, which resolveFieldType parses back with valueOf on
        // the next save.
        fc.setFieldType(fieldVO.getFieldType() != null ? fieldVO.getFieldType().name() : null);
        fc.setEnabled(Boolean.TRUE.equals(fieldVO.getEnabled()));
        fc.setBizSemantic(fieldVO.getBizSemantic());
        fc.setSynonyms(convertToFieldSynonyms(fieldVO.getSynonyms()));

        // 根据具体类型填充扩展字段
        if (fieldVO instanceof NumericFieldConfigVO) {
            fc.setRelatedFieldIds(((NumericFieldConfigVO) fieldVO).getRelatedFieldIds());
        } else if (fieldVO instanceof TextFieldConfigVO) {
            TextFieldConfigVO textVO = (TextFieldConfigVO) fieldVO;
            fc.setRelatedFieldIds(textVO.getRelatedFieldIds());
            fc.setDimMemberSynonyms(convertToDimMemberSynonyms(textVO.getDimMemberSynonyms()));
            fc.setTotalRowAlias(textVO.getTotalRowAlias());
            fc.setEnableDimvectorize(textVO.isEnableDimVectorize());
        } else if (fieldVO instanceof TimeFieldConfigVO) {
            // A null default-time flag reads as false; other VO subtypes fill only the common
            // attributes.
            fc.setDefaultTime(Boolean.TRUE.equals(((TimeFieldConfigVO) fieldVO).getDefaultTime()));
        }

        return fc;
    }

    /**
     * 将SynonymWordVO列表转换为FieldSynonym列表。
     */
    private List<FieldSemantic.FieldSynonym> convertToFieldSynonyms(List<SynonymWordVO> synonymWords) {
        if (synonymWords == null) {
            return new ArrayList<>();
        }
        List<FieldSemantic.FieldSynonym> result = new ArrayList<>(synonymWords.size());
        for (SynonymWordVO word : synonymWords) {
            FieldSemantic.FieldSynonym fs = new FieldSemantic.FieldSynonym();
            fs.setStandardWord(word.getStandardWord());
            fs.setSynonymItems(convertToSynonymItems(word.getSynonymItems()));
            result.add(fs);
        }
        return result;
    }

    /**
     * 将维度成员同义词映射转换为FieldSemantic的SynonymItem列表映射。
     */
    private Map<String, List<FieldSemantic.SynonymItem>> convertToDimMemberSynonyms(
            Map<String, List<SynonymItemVO>> dimMemberSynonyms) {
        if (dimMemberSynonyms == null) {
            return new LinkedHashMap<>();
        }
        Map<String, List<FieldSemantic.SynonymItem>> result = new LinkedHashMap<>();
        for (Map.Entry<String, List<SynonymItemVO>> entry : dimMemberSynonyms.entrySet()) {
            result.put(entry.getKey(), convertToSynonymItems(entry.getValue()));
        }
        return result;
    }

    /**
     * 将SynonymItemVO列表转换为SynonymItem列表。
     */
    private List<FieldSemantic.SynonymItem> convertToSynonymItems(List<SynonymItemVO> items) {
        if (items == null) {
            return new ArrayList<>();
        }
        List<FieldSemantic.SynonymItem> result = new ArrayList<>(items.size());
        for (SynonymItemVO itemVO : items) {
            FieldSemantic.SynonymItem si = new FieldSemantic.SynonymItem();
            si.setSynonymWord(itemVO.getSynonymWord());
            result.add(si);
        }
        return result;
    }

    /**
     * 获取空间创建者的用户上下文
     *
     * @param spaceId 空间ID
     * @return 空间创建者的用户上下文，获取失败时返回当前用户上下文
     */
    public UserContext resolveSpaceCreatorUserContext(String spaceId) {
        // 空间id为空，返回当前用户上下文
        if (StringUtils.isEmpty(spaceId)) {
            // Every failure path, whether a missing space id, a missing creator or an exception
            // such as an unregistered strategy, returns the current user's context.
            LogUtil.warn("Failed to resolve space creator UserContext for null spaceId");
            return this.userContext;
        }

        try {
            ICollaborationStrategy collaborationStrategy = CustomStrategyRegistrar
                    .getStrategy(ICollaborationStrategy.class);
            String spaceCreatorId = collaborationStrategy.getSpaceCreator(spaceId);

            // 获取空间创建者失败，返回当前用户上下文
            if (StringUtils.isEmpty(spaceCreatorId)) {
                LogUtil.warn("Failed to resolve space creator UserContext for spaceId " + spaceId);
                return this.userContext;
            }

            // Tenant, account, session and i18n settings are copied from the current user; only
            // the user id is replaced with the space creator's.
            UserContext spaceCreatorContext = new UserContext();
            spaceCreatorContext.setAccountId(this.userContext.getAccountId());
            spaceCreatorContext.setTenantId(this.userContext.getTenantId());
            spaceCreatorContext.setSessionID(this.userContext.getSessionID());
            spaceCreatorContext.setIi18nContext(this.userContext.getIi18nContext());
            spaceCreatorContext.setUserId(spaceCreatorId);
            return spaceCreatorContext;
        } catch (Exception e) {
            LogUtil.error("Failed to resolve space creator UserContext for spaceId=" + spaceId, e);
            return this.userContext;
        }
    }

    /**
     * 根据主题所属空间获取空间创建者的用户上下文
     *
     * @param subjectId 主题ID
     * @return 空间创建者的用户上下文，获取失败时返回当前用户上下文
     */
    private UserContext resolveSpaceCreatorUserContextBySubjectId(String subjectId) {
        try {
            // A new SubjectDomain is built on each call; any failure, such as an unknown subject,
            // falls back to the current user's context.
            SubjectDomain subjectDomain = new SubjectDomain(this.userContext, this.dbExecutor);
            SubjectPO subjectPO = subjectDomain.getById(subjectId);
            return resolveSpaceCreatorUserContext(subjectPO.getSpaceId());
        } catch (Exception e) {
            LogUtil.error("Failed to resolve space creator UserContext for subjectId=" + subjectId, e);
            return this.userContext;
        }
    }

    /**
     * 过滤掉未选中的字段，只保留选中的字段
     *
     * @param entity 实体
     */
    public static void filterSelectedProperties(Entity entity) {
        // The entity's list is replaced, not filtered in place; null or empty lists are left as
        // they are, and if nothing is selected the entity ends up with an empty list.
        List<Property> properties = entity.getProperties();
        if (properties == null || properties.isEmpty()) {
            return;
        }
        List<Property> selectedProperties = new ArrayList<>();
        for (Property property : properties) {
            if (property.isSelected()) {
                selectedProperties.add(property);
            }
        }
        entity.setProperties(selectedProperties);
    }

    /**
     * 还原弹性域字段运行时状态
     *
     * @param userContext 用户上下文
     * @param source      元数据来源
     * @param entities    实体列表
     */
    public static void restoreFlexFieldsFromLive(UserContext userContext, AbstractSource source,
                                                 List<? extends AbstractEntity> entities) {
        restoreFlexFieldsFromLive(userContext, source, entities, false);
    }

    /**
     * 还原弹性域字段运行时状态，并按需将选中的弹性子字段插入到 Property 列表
     *
     * @param userContext    用户上下文
     * @param source         元数据来源
     * @param entities       实体列表
     * @param insertChildren true=将选中的弹性子字段插入 Property 列表；false=仅还原
     */
    public static void restoreFlexFieldsFromLive(UserContext userContext, AbstractSource source,
                                                 List<? extends AbstractEntity> entities,
                                                 boolean insertChildren) {
        // Only one specific bizMetaType is handled; every other source, and every
        // non-business-metadata source, returns immediately without change.
        if (!(source instanceof AbstractBizMetaSource)
                || !Objects.equals(((AbstractBizMetaSource) source).getBizMetaType(), "ERPCloudEntity")) {
            return;
        }
        try {
            AbstractDataSourceDomain sourceDomain = SourceDomainFactory.getSourceDomain(source);
            for (AbstractEntity abstractEntity : entities) {
                Entity entity = (Entity) abstractEntity;
                // For each entity the live design-time object is fetched by its associate name and
                // merged into a snapshot built from the saved entity.
                DesigntimeDataObject liveDataObject = sourceDomain.getDesigntimeDataObject(
                        userContext, source, entity.getAssociateName());
                DesigntimeDataObject savedDataObject =
                        DesigntimeDataObject.createSingleDataObject(entity);
                DesigntimeDataObject.restoreFlexFieldProperties(savedDataObject, liveDataObject);
                // 将已选中的弹性子字段插入 Property 列表
                if (insertChildren) {
                    insertFlexChildrenIntoProperties(entity);
                }
            }
        } catch (Exception e) {
            // One failure ends the loop, so entities after the failing one are not restored, and
            // the error is only logged as a warning.
            LogUtil.warn("还原弹性域字段失败，降级为不处理弹性域: " + e.getMessage());
        }
    }

    /**
     * 将已选中的弹性子字段插入到 Entity 的 Property 列表中。
     * 子字段插在父字段之后紧邻位置，父字段置为不选中。
     *
     * @param entity 已完成还原的实体
     */
    private static void insertFlexChildrenIntoProperties(Entity entity) {
        // The list returned by getProperties is changed in place, so callers see the inserted
        // children directly on the entity.
        List<TreeProperty> treeProps = entity.getTreeNodeProperties();
        if (treeProps == null || treeProps.isEmpty()) {
            return;
        }
        List<Property> properties = entity.getProperties();
        for (TreeProperty treeProp : treeProps) {
            if (treeProp.getTreeType() != TreeProperty.TREE_TYPE_FLEXFIELD) {
                // 仅处理 treeType 为 0 的节点
                continue;
            }
            // 在 properties 中找到父字段的位置
            int index = -1;
            // The parent is located by property name; a tree node with no matching property is
            // skipped.
            for (int i = 0; i < properties.size(); i++) {
                if (properties.get(i).getName().equals(treeProp.getName())) {
                    index = i;
                    break;
                }
            }
            if (index == -1) {
                continue;
            }
            // 设置父字段为不选中状态
            properties.get(index).setSelected(false);
            // 已选中的弹性子字段放进来
            List<Property> children = treeProp.getChildren();
            if (children == null || children.isEmpty()) {
                continue;
            }
            List<Property> selectedChildren = new ArrayList<>();
            for (Property child : children) {
                if (child.isSelected()) {
                    selectedChildren.add(child);
                }
            }
            if (!selectedChildren.isEmpty()) {
                // 子字段放在父字段的后面
                properties.addAll(index + 1, selectedChildren);
            }
        }
    }
}
