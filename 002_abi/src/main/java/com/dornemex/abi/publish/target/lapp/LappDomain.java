/*
 * Manages scheduled push configs that send a bill, subject, report or dashboard source to a push
 * target, and everything stored around them: schemas and their references, thumbnails, push
 * records, remote analyses, third-party and publish lapp configs, and push-record retention.
 * Saving a config writes the config row and its schema or dashboard content. It then registers a
 * "pushExecute" job with the schedule engine when the schedule is open. Updates and schedule-state
 * changes remove that job or register it again. Deleting a config removes its records, its remote
 * analyses (through LappHelper HTTP posts), its schemas, its thumbnail and its job. Collaborators
 * are built lazily and share this instance's dbExecutor, tx and userContext. Retention clean-up
 * tasks live in static fields that every instance shares.
 */
package com.dornemex.abi.publish.target.lapp;

import com.dornemex.abi.collaboration.exception.CollaborationSpaceException;
import com.dornemex.abi.common.cache.AbstractDataSource;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.datasource.DataSourceCreatorFactory;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.i18n.model.MultiLangEnumBridge;
import com.dornemex.abi.common.lock.ILock;
import com.dornemex.abi.common.lock.LockFactory;
import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.common.session.IUserSession;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.systemvar.SystemVarType;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.core.model.analysis.IQingModel;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.core.model.analysis.common.brief.WarningRuleDefinition;
import com.dornemex.abi.core.model.analysis.longer.AnalyticalModel;
import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.core.model.meta.Meta;
import com.dornemex.abi.dashboard.cache.DashboardModelBookCache;
import com.dornemex.abi.dashboard.dao.DashboardDao;
import com.dornemex.abi.dashboard.domain.CommonTimedPushDsbDesignDomain;
import com.dornemex.abi.dashboard.exception.DashboardException;
import com.dornemex.abi.dashboard.exception.ModelBookTemporaryStorageException;
import com.dornemex.abi.dashboard.exception.NotSelectMapException;
import com.dornemex.abi.dashboard.model.DashboardModel;
import com.dornemex.abi.dashboard.model.DashboardModelUtil;
import com.dornemex.abi.dashboard.model.ModelJsonDecoder;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.dashboard.oplog.DashboardOpLogEnum;
import com.dornemex.abi.dashboard.reference.IRefHandler;
import com.dornemex.abi.dashboard.reference.ITimingPushable;
import com.dornemex.abi.dashboard.reference.impl.RefHandlerFactory;
import com.dornemex.abi.domain.AbstractDomain;
import com.dornemex.abi.domain.ExportDomain;
import com.dornemex.abi.domain.SquareExecuteDomain;
import com.dornemex.abi.exceptionlog.dao.ExceptionLogDao;
import com.dornemex.abi.exceptionlog.domain.ExceptionLogDomain;
import com.dornemex.abi.exceptionlog.model.ExceptionLog;
import com.dornemex.abi.exceptionlog.model.ExceptionLogBizTypeEnum;
import com.dornemex.abi.filesystem.exception.QingFileStorageLimitException;
import com.dornemex.abi.filesystem.manager.CopyWriteCall;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileUpdater;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.FileResourceInfo;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.ResourceFromType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.imagelibrary.exception.ImageFileSizeLimitException;
import com.dornemex.abi.imagelibrary.exception.ImageTypeException;
import com.dornemex.abi.imagelibrary.exception.ImglibException;
import com.dornemex.abi.imagelibrary.util.ImageTypeUtil;
import com.dornemex.abi.manage.dao.IThemeDao;
import com.dornemex.abi.manage.dao.impl.ThemeDaoImpl;
import com.dornemex.abi.manage.domain.AbstractThemeManageDomain;
import com.dornemex.abi.manage.exception.EncryptedLicenseCheckException;
import com.dornemex.abi.manage.model.ThemePO;
import com.dornemex.abi.oplog.model.OpLogActionType;
import com.dornemex.abi.oplog.model.OpLogBO;
import com.dornemex.abi.preparedata.handler.publish.PublishPrepareDataContext;
import com.dornemex.abi.preparedata.task.FromType;
import com.dornemex.abi.publish.PublishManageDomainFactory;
import com.dornemex.abi.publish.dao.BillManagerDao;
import com.dornemex.abi.publish.dao.PubPermissionLabelDao;
import com.dornemex.abi.publish.domain.AbstractPublishManageDomain;
import com.dornemex.abi.publish.domain.IRefPublishDomain;
import com.dornemex.abi.publish.domain.PublishSourceDomainFactory;
import com.dornemex.abi.publish.exception.CodeNotFoundException;
import com.dornemex.abi.publish.exception.MapNotFoundException;
import com.dornemex.abi.publish.exception.MismatchSourceTypeException;
import com.dornemex.abi.publish.exception.PublishEncryptedLicenseException;
import com.dornemex.abi.publish.exception.PublishException;
import com.dornemex.abi.publish.exception.PublishNoPermissionException;
import com.dornemex.abi.publish.exception.PublishNotFoundException;
import com.dornemex.abi.publish.exception.PublishScheduleModelException;
import com.dornemex.abi.publish.exception.PublishSourcePublishNotExistException;
import com.dornemex.abi.publish.exception.PublishSourceSubjectNotExistException;
import com.dornemex.abi.publish.lapp.env.LappApiEnum;
import com.dornemex.abi.publish.lapp.model.HttpRequestErrorResult;
import com.dornemex.abi.publish.lapp.model.HttpRequestSuccessResult;
import com.dornemex.abi.publish.lapp.model.LappSchedulePushConfigModel;
import com.dornemex.abi.publish.lapp.model.LappUserContext;
import com.dornemex.abi.publish.lapp.model.PublishInfo;
import com.dornemex.abi.publish.lapp.model.PublishLappConfig;
import com.dornemex.abi.publish.lapp.model.PublishLappConfigVO;
import com.dornemex.abi.publish.lapp.model.ThirdPartyConfig;
import com.dornemex.abi.publish.lapp.util.LappHelper;
import com.dornemex.abi.publish.model.PermTargetType;
import com.dornemex.abi.publish.model.PermissionInfo;
import com.dornemex.abi.publish.model.PermissionLabelTarget;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.publish.model.PublishVO;
import com.dornemex.abi.publish.model.PushRecordConfig;
import com.dornemex.abi.publish.model.PushRecordSavingStrategy;
import com.dornemex.abi.publish.model.PushTargetType;
import com.dornemex.abi.publish.model.SceneType;
import com.dornemex.abi.publish.model.TimingPushBillPO;
import com.dornemex.abi.publish.target.dsbtimingpush.dao.DsbTimingPushDao;
import com.dornemex.abi.publish.target.lapp.dao.LappDao;
import com.dornemex.abi.publish.target.lapp.exception.ExecuteSqlException;
import com.dornemex.abi.publish.target.lapp.exception.LappException;
import com.dornemex.abi.publish.target.lapp.exception.ScheduleException;
import com.dornemex.abi.publish.target.lapp.exception.TimedPushNotFound;
import com.dornemex.abi.publish.target.lapp.model.LappPublishVO;
import com.dornemex.abi.publish.target.lapp.model.PublishedDataSourceInfoVO;
import com.dornemex.abi.publish.target.lapp.model.PushRecord;
import com.dornemex.abi.publish.target.lapp.model.PushThumbnailInfoModel;
import com.dornemex.abi.publish.target.lapp.push.AbstractLappSchedulePushConfigModel;
import com.dornemex.abi.publish.target.lapp.push.AbstractLappSchedulePushDomain;
import com.dornemex.abi.publish.target.lapp.push.LappSchedulePushDomainFactory;
import com.dornemex.abi.publish.target.lapp.strategy.ILappStrategy;
import com.dornemex.abi.publish.thumbnail.ThumbnailHelper;
import com.dornemex.abi.publish.thumbnail.domain.ThumbnailDomain;
import com.dornemex.abi.publish.thumbnail.model.ThumbnailInfo;
import com.dornemex.abi.publish.thumbnail.model.ThumbnailUrlModel;
import com.dornemex.abi.publish.util.PublishUtil;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.schedule.exception.ScheduleEngineException;
import com.dornemex.abi.schedule.exception.ScheduleModelParseException;
import com.dornemex.abi.schedule.model.AbstractJobParam;
import com.dornemex.abi.schedule.model.Schedule;
import com.dornemex.abi.schema.dao.SchemaManageDao;
import com.dornemex.abi.schema.domain.SchemaDomain;
import com.dornemex.abi.schema.model.SchemaBO;
import com.dornemex.abi.schema.model.SchemaContentVO;
import com.dornemex.abi.schema.model.SchemaVO;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.DateUtils;
import com.dornemex.abi.util.FillModelInfoUtils;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.ModelBookUtil;
import com.dornemex.abi.util.OpLogUtil;
import com.dornemex.abi.util.StringUtils;
import com.dornemex.abi.util.ThreadPoolManage;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Methods such as loadPublishInfo, getPublishInfoDao, getPublishPermissionDao,
 * getCollaborationSpaceDomain and checkRightAndReturnIsAnonymous are not declared here, so they
 * come from AbstractPublishManageDomain.
 */
public class LappDomain extends AbstractPublishManageDomain implements IRefPublishDomain {
	/*
	 * 获取轻应用推送配置的锁定键
	 */
	public static String getConfigLockedKey(String configId){
		// Builds the collaboration-space lock key for a non-dashboard push config, for example
		// configId "abc" gives "lapp-abc"; deleteConfigInfo checks this key before deleting
		// anything.
		return CONFIG_LOCKED_KEY_PREFIX + configId;
	}
	/**
	 * This is a compile-time String constant, so using it in getConfigLockedKey above its
	 * declaration is legal and sees the final value.
	 */
	private static final String CONFIG_LOCKED_KEY_PREFIX="lapp-";
	/**
	 * Together with the literal keys "JobType", "pkId" and "spaceId", these keys build the job
	 * parameter map. That map is built the same way in saveLappSchedulePushConfigInfo,
	 * updateConfigInfo and updateScheduleState, and both "pkId" and SOURCE_ID carry the config id.
	 */
	private static final String PARAM_PATH_PREFIX = "paramPathPrefix";
	private static final String SOURCE_ID = "sourceId"; 
	private static final String SOURCE_NAME = "sourceName"; 
	/**
	 * Each collaborator field from here to permissionLabelDao is null until its getter creates it
	 * on first use. Each is bound to this instance's dbExecutor, and also to tx and userContext
	 * where the constructor takes them. Code should go through the getters rather than read the
	 * fields directly.
	 */
	private LappDao lappDao;
	private DashboardDao dashboardDao;

	private LappSyncDomain lappSyncDomain;
	private ExceptionLogDomain exceptionLogDomain;
	private ExceptionLogDao exceptionLogDao;
	private SchemaDomain schemaDomain;
	private SchemaManageDao schemaManageDao;

	private ThumbnailDomain thumbnailDomain;
	private DsbTimingPushDao dsbTimingPushDao;
	private CommonTimedPushDsbDesignDomain commonDsbDesignDomain;
	/**
	 * Filled by getRefHandler, one handler per reference type for the life of this instance.
	 */
	private Map<RefTypeEnum, IRefHandler> refHandlerMap;
	
	/**
	 * Held as the implementation type but handed out as IThemeDao by getThemeDao.
	 */
	private ThemeDaoImpl themeDao;
	private BillManagerDao billManagerDao;
	private PubPermissionLabelDao permissionLabelDao;
	/**
	 * Static and shared by every instance. It holds the future returned by the latest
	 * time-strategy save.
	 */
	private static ScheduledFuture<?> scheduleWithFixedDelay = null;
	/**
	 * Clean-up tasks keyed by space id and push target type. A later save for the same key
	 * cancels the task stored here.
	 */
	private static final Map<String, ScheduledFuture<?>> CLEAR_UP_TASKS = new ConcurrentHashMap<String, ScheduledFuture<?>>();
	/**
	 * 推送保存策略按时间定时清理任务 提交时间
	 */
	private static final int DELAY_SUBMIT_TIME = 1;
	/**
	 * Both fields are set together by getPublishLappConfigVO. The VO is the first one with a
	 * non-blank lapp user id, and lappUserContext is what the lapp strategy returned. Once the VO
	 * is found it is reused for this instance's lifetime.
	 */
	private PublishLappConfigVO initPublishLappConfigVO;
	private LappUserContext lappUserContext;
	/**
	 * Replaced on every getLappStrategyImpl call, so it only holds the most recently looked-up
	 * strategy.
	 */
	private ILappStrategy lappStrategy;

	/**
	 * Concatenated with the app type's string form in savePublishLappConfig, giving one lock per
	 * app type.
	 */
	private static final String SAVE_LAPP_CONFIG_LOCK = "save.lapp.config.lock.";

	/**
	 * Only forwards the shared context, transaction manager, executor and schedule engine to the
	 * superclass; no collaborator is created until a getter needs it.
	 */
	public LappDomain(UserContext userContext, ITransactionManagement tx,
			IDBExecutor dbExecutor, IScheduleEngine scheduleEngine) {
		super(userContext, tx, dbExecutor, scheduleEngine);
	}
	/**
	 * Lazy getter; the same pattern repeats for every DAO and domain below, so repeated calls
	 * within one instance reuse a single object.
	 */
	private LappSyncDomain getLappSyncDomain(){
		if(this.lappSyncDomain==null){
			this.lappSyncDomain = new LappSyncDomain(userContext, tx, dbExecutor);
		}
		return this.lappSyncDomain;
	}
	private LappDao getLappDao() {
		if (this.lappDao == null) {
			this.lappDao = new LappDao(dbExecutor);
		}
		return this.lappDao;
	}
	private ExceptionLogDomain getExceptionLogDomain(){
		if(this.exceptionLogDomain == null){
			exceptionLogDomain = new ExceptionLogDomain(tx, dbExecutor);
		}
		return exceptionLogDomain;
	}
	private ExceptionLogDao getExceptionLogDao() {
		if (this.exceptionLogDao == null) {
			this.exceptionLogDao = new ExceptionLogDao(dbExecutor);
		}
		return this.exceptionLogDao;
	}
	/**
	 * SchemaDomain has no constructor taking the executor, so the executor and transaction are
	 * injected through setters before the instance is cached and returned.
	 */
	private SchemaDomain getSchemaDomain() {
		if (this.schemaDomain == null) {
			this.schemaDomain = new SchemaDomain();
			this.schemaDomain.setDBExecutor(dbExecutor);
			this.schemaDomain.setTx(tx);
		}
		return this.schemaDomain;
	}

	private SchemaManageDao getSchemaManageDao(){
		if(this.schemaManageDao == null){
			this.schemaManageDao = new SchemaManageDao(dbExecutor);
		}
		return this.schemaManageDao;
	}
	private ThumbnailDomain getThumbnailDomain(){
		if (this.thumbnailDomain == null) {
			this.thumbnailDomain = new ThumbnailDomain(userContext,tx,dbExecutor,null);
		}
		return this.thumbnailDomain;
	}

	private DsbTimingPushDao getDsbTimingPushDao(){
		if (this.dsbTimingPushDao == null) {
			this.dsbTimingPushDao = new DsbTimingPushDao(dbExecutor);
		}
		return this.dsbTimingPushDao;
	}
	private CommonTimedPushDsbDesignDomain getCommonDsbDesignDomain() {
		if (this.commonDsbDesignDomain == null) {
			this.commonDsbDesignDomain = new CommonTimedPushDsbDesignDomain(userContext, tx, dbExecutor,scheduleEngine);
		}
		return this.commonDsbDesignDomain;
	}
	protected DashboardDao getDashboardDao() {
		if(this.dashboardDao == null) {
			this.dashboardDao = new DashboardDao(dbExecutor);
		}
		return this.dashboardDao;
	}
	protected IThemeDao getThemeDao() {
		if (this.themeDao == null) {
			this.themeDao = new ThemeDaoImpl(dbExecutor);
		}
		return this.themeDao;
	}
	protected BillManagerDao getBillManagerDao() {
		if (this.billManagerDao == null) {
			this.billManagerDao = new BillManagerDao(dbExecutor);
		}
		return this.billManagerDao;
	}

	protected PubPermissionLabelDao getPubPermissionLabelDao() {
		if (this.permissionLabelDao == null) {
			this.permissionLabelDao = new PubPermissionLabelDao(dbExecutor);
		}
		return this.permissionLabelDao;
	}
	/**
	 * Resolves the publish to its schema id, then loads the schema bytes and the external
	 * references for that id. The bytes are deserialized into a ModelBook whose references are
	 * re-bound, and the VO is returned with the schema's name, type and id. A missing publish
	 * raises PublishNotFoundException, and SQL failures are wrapped in PublishException.
	 */
	public SchemaContentVO loadSchema(String publishId) throws PublishException, AbstractIntegratedException, PersistentModelParseException, PersistentModelTooModernException{
		try{
			PublishPO publishInfo = loadPublishInfo(publishId);
			if(publishInfo == null){
				throw new PublishNotFoundException();
			}
			String schemaId = publishInfo.getSchemaId();
			byte[] schemaContent = getSchemaManageDao().loadSchemaContent(schemaId);
			List<OutsideReference> outsideRef = getSchemaManageDao().loadSchemaRef(schemaId);
			// The same reference list goes to the schema domain first and to fixReferences second,
			// so whatever the schema domain sets on those references is in place when the model
			// book binds to them.
			getSchemaDomain().setOutSideRefName(outsideRef);
			ModelBook modelBook = SchemaDomain.byteToModel(schemaContent);
			modelBook.fixReferences(outsideRef);
			SchemaContentVO contentVO = new SchemaContentVO();
			SchemaBO bo = getSchemaManageDao().findSchemaById(schemaId);
			contentVO.setSchemaName(bo.getSchemaName());
			contentVO.setSchemaType(bo.getSchemaType());
			contentVO.setfId(schemaId);
			contentVO.setSchemaContent(modelBook);
			return contentVO;
		}catch(SQLException e){
			throw new PublishException(e);
		}
	}
	/**
	 * Creates a new push config. The id is generated first and set on the model so that every
	 * later write (config row, bill, schema, dashboard content, job) uses it. The switch chooses
	 * how the source is stored, and the id is returned. No transaction is begun here.
	 */
	public String saveLappSchedulePushConfigInfo(String tag,LappSchedulePushConfigModel pushConfigModel,String modelBookStr,ModelBook thumbnailModelBook, String paramPathPrefix)
			throws AbstractIntegratedException, PublishException {
		String configId = null;
		String userId = userContext.getUserId();
		try {
			configId = dbExecutor.genStringId("T_ABI_PUSH_CONFIG_INFO");
			pushConfigModel.setId(configId);
			// Enum valueOf requires the stored source type to be an exact constant name; any other
			// string throws IllegalArgumentException before anything is written.
			PublishSourceEnum publishSourceEnum = PublishSourceEnum.valueOf(pushConfigModel.getSourceType());
			String bizTag = pushConfigModel.getTagId();
			// bill and report both store the bill filter and then the schema, subject only checks
			// that its source exists before storing the schema, and dashboard checks existence and
			// then stores dashboard content. Any other constant stores nothing here but can still
			// reach the job registration below.
			switch (publishSourceEnum) {
			case bill:
				insertPushFromBill(tag, pushConfigModel);
				handlerLappSchema(pushConfigModel, modelBookStr, thumbnailModelBook, configId, userId);
				break;
			case subject:
				checkSourceIsExist(bizTag);
				handlerLappSchema(pushConfigModel, modelBookStr, thumbnailModelBook, configId, userId);
				break;
			case report:
				insertPushFromBill(tag, pushConfigModel);
				handlerLappSchema(pushConfigModel, modelBookStr, thumbnailModelBook, configId, userId);
				break;
			case dashboard:
				checkSourceIsExist(bizTag);
				handleLappDsbModel(bizTag, pushConfigModel, modelBookStr, userId);
				break;
			default:
				break;
			}

			Schedule schedule = pushConfigModel.getSchedule();
			// A job is registered only when the schedule is switched on, a schedule object is
			// present and it has a period; otherwise the config is saved without a job.
			if(pushConfigModel.isOpenSchedule() && schedule != null && schedule.getPeriod() != null){
				Map<String, Object> params = new HashMap<>();
				params.put("JobType", "pushExecute");
				params.put("pkId",configId);
				params.put(SOURCE_NAME, pushConfigModel.getName());
				params.put(SOURCE_ID, configId);
				params.put(PARAM_PATH_PREFIX, paramPathPrefix);
				params.put("spaceId",pushConfigModel.getSpaceId());
				AbstractJobParam jobParams = scheduleEngine.createJobParam(params);
				// The job is saved under the current user, the ORG_ID system variable and the
				// tenant, with the parameter map built above.
				scheduleEngine.saveJob(userContext.getUserId(),userContext.getSystemVarStringValue(SystemVarType.ORG_ID),userContext.getTenantId(),schedule,jobParams);
			}
		} catch (SQLException e) {
			// Each checked failure is translated into a push-specific exception whose message
			// names the step that failed: SQL work, schedule serialization, schedule saving or
			// schedule parsing.
			throw new ExecuteSqlException("fail to save push config model", e);
		} catch (IOException e) {
			throw new ScheduleException("fail to change schedule to byte[]", e);
		} catch (ScheduleEngineException e) {
			throw new ScheduleException("fail to save schedule", e);
		} catch (ScheduleModelParseException e) {
			throw new ScheduleException("fail to parse schedule model", e);
		}
		return configId;
	}
	
	public DashboardModel loadDashboardModelForEdit(String configId, int sourceType) throws AbstractIntegratedException, SQLException, com.dornemex.abi.dashboard.exception.PersistentModelParseException, EncryptedLicenseCheckException{
		// Delegates to the shared timed-push dashboard domain with the fixed code 2, the same code
		// passed to the dashboard timing-push storage in handleLappDsbModel and deleteConfigInfo.
		return getCommonDsbDesignDomain().loadDashboardModelForEdit(configId,2);
	}
	
	/**
	 * The first block runs in a required transaction: it confirms the config exists, stamps the
	 * modifier and modify time, and saves the dashboard. Any failure there marks rollback and is
	 * rethrown. The second block writes an operation log only after the transaction has ended, so
	 * logging can never undo the save.
	 */
	public void saveTimedPushDsbModel(String configId,DashboardModel dsbModel) throws TimedPushNotFound, DashboardException, AbstractIntegratedException, SQLException{
		LappSchedulePushConfigModel config;
		try{
			tx.beginRequired();
			config = getLappDao().loadPushConfigById(configId);
			// A null result and a result without an id are both treated as "not found".
			if(config == null || config.getId() == null){
				throw new TimedPushNotFound();
			}
			getLappDao().updateSchemaTimeAndModifierId(configId, userContext.getUserId());
			getCommonDsbDesignDomain().saveTimedPushDsbModel(configId, dsbModel, 2);
		}catch(AbstractIntegratedException e){
			tx.markRollback();
			throw e;
		}catch(SQLException e){
			tx.markRollback();
			throw e;
		}finally{
			tx.end();
		}
		// config is definitely assigned here, because the block above either assigned it or threw.
		// The log is skipped when the source name or group name cannot be resolved.
		try { //日志记录-日志记录时 任何异常都不要对正常操作影响
			PublishSourceEnum publishSourceEnum = PublishSourceEnum.valueOf(config.getSourceType());
			String sourceName = PublishSourceDomainFactory.getPublishSourceName(userContext, tx, dbExecutor, config.getTagId(), publishSourceEnum);
			String sourceGroupName = PublishSourceDomainFactory.getPublishSourceGroupName(userContext, tx, dbExecutor, config.getTagId(), publishSourceEnum);
			if (sourceName == null || sourceGroupName == null) {
				return;
			}
			
			PushTargetType pushTargetType = PushTargetType.fromPersistance(config.getPushTargetType());
			MultiLangEnumBridge opDesc = null;
			// Chooses the log description by push target: WXQYH_ROBOT uses the WECOM entry,
			// DINGDING_ROBOT uses the DingTalk entry, and every other target falls back to the
			// CloudHub entry.
			switch (pushTargetType) {
			case WXQYH_ROBOT:
				opDesc = DashboardOpLogEnum.EDIT_DASHBOARD_WECOM_PUSH_SCHEME.getOpDesc();
				break;
			case DINGDING_ROBOT:
				opDesc = DashboardOpLogEnum.EDIT_DASHBOARD_DingTalk_PUSH_SCHEME.getOpDesc();
				break;
			default:
				opDesc = DashboardOpLogEnum.EDIT_DASHBOARD_CloudHub_PUSH_SCHEME.getOpDesc();
			}
			// The log parameters are positional: source name, source group name, then config name.
			List<String> params = new ArrayList<String>(3);
			params.add(sourceName);
			params.add(sourceGroupName);
			params.add(config.getName());
			OpLogUtil.addLog(new OpLogBO(OpLogActionType.EDIT, opDesc, params));
		} catch (Exception e) {
		}
	}

	public ModelBook loadDsbRefSchema(String configId,ReferenceMap referenceMap,String editSchema) throws AbstractIntegratedException, DashboardException{
		// Loads a reference schema of the timed-push dashboard through the shared design domain,
		// again with code 2.
		return getCommonDsbDesignDomain().loadSchema(configId, referenceMap,editSchema, 2);
	}
	
	public void saveSchema(ReferenceMap referenceMap,ModelBook modelBook) throws ModelBookTemporaryStorageException, NotSelectMapException{
		// Square-model schemas go to the square cache, while longerSaveSchema below sends
		// longer-model schemas to the longer cache; both only cache and do not persist.
		getCommonDsbDesignDomain().cacheSquareSchema(referenceMap, modelBook);
	}
	
	public void longerSaveSchema(ReferenceMap referenceMap,ModelBook modelBook) throws ModelBookTemporaryStorageException{
		getCommonDsbDesignDomain().cacheLongerSchema(referenceMap, modelBook);
	}
	/**
	 * Turns the config's thumbnail setting into a stored card thumbnail. The thumbnailPath field
	 * holds JSON that ThumbnailUrlModel parses to find the source image, and the image is
	 * compressed to 800 by 400 as CARD_THUMBNAIL under the config's id, name and space. An
	 * IOException caused by QingFileStorageLimitException becomes ImageFileSizeLimitException; any
	 * other becomes PublishException.
	 */
	private IFile generateLappDsbThumbnail(LappSchedulePushConfigModel pushConfigModel) throws PublishException, ImageFileSizeLimitException {
		IFile imageFile = null;
		try {
			FileResourceInfo resourceInfo = new FileResourceInfo();
			resourceInfo.setFromId(pushConfigModel.getId());
			resourceInfo.setDisplayName(pushConfigModel.getName());
			resourceInfo.setSpaceId(pushConfigModel.getSpaceId());
			resourceInfo.setFromType(ResourceFromType.CARDTHUMBNAIL);
			String thumbnailPath = pushConfigModel.getThumbnailPath();
			ThumbnailUrlModel thumbnailUrlModel = ThumbnailUrlModel.fromJsonObject(thumbnailPath);
			IFile localImagePath = (IFile) thumbnailUrlModel.getImageIFile();
			imageFile = ThumbnailHelper.generateCompressImage(localImagePath, 800, 400, PersistentFileType.CARD_THUMBNAIL,userContext,resourceInfo);
			return imageFile;
		} catch (IOException e) {
			FileFactory.clearFile(imageFile);
			if (e.getCause() instanceof QingFileStorageLimitException ) {
				throw new ImageFileSizeLimitException(e);
			}
			throw new PublishException(e);
		} 
	}
	/**
	 * 计划任务推送看板模型的处理
	 * @param bizTag
	 * @param pushConfigModel
	 * @param modelBookStr
	 * @param userId
	 */
	private void handleLappDsbModel(String bizTag,LappSchedulePushConfigModel pushConfigModel, String modelBookStr,
			String userId) throws AbstractIntegratedException, PublishException{
		// Decoding happens before the try, so a malformed dashboard JSON fails before any
		// thumbnail or row is written, and its exception is not wrapped below.
		DashboardModel dsbModel = ModelJsonDecoder.decode(modelBookStr);
		try {
			//处理缩略图
			String thumbnailPath = pushConfigModel.getThumbnailPath();
			// An empty thumbnail setting skips image generation and leaves the field as it is.
			// Otherwise the JSON value is replaced with the generated file's name before the
			// config row is saved.
			if (StringUtils.isNotEmpty(thumbnailPath)) {
				IFile imageFile  = generateLappDsbThumbnail(pushConfigModel);
				if (imageFile != null) {
					pushConfigModel.setThumbnailPath(imageFile.getName());
				}
			}
			
			// The config row is stored with source code 2. The source dashboard's stream is loaded
			// by the config's tag id and saved together with the decoded model under the new
			// config id.
			getLappDao().saveConfigInfo(pushConfigModel, 2, userId);
			InputStream dbStream = getDashboardDao().loadDashboardStream(pushConfigModel.getTagId());		
			getDsbTimingPushDao().saveDsbModelContent(pushConfigModel.getId(), 2, dsbModel,dbStream);
			List<ReferenceMap> refItems = dsbModel.pickReferences();
			for(int i=0;i<refItems.size();i++){
				// Each reference in the decoded dashboard is persisted through the handler for its
				// type. Every handler reached here must implement ITimingPushable, or the cast
				// throws ClassCastException.
				ReferenceMap refItem = refItems.get(i);
				RefTypeEnum refTypeEnum = RefTypeEnum.fromPersistance(refItem.getRefType());
				IRefHandler refHandler  = getRefHandler(refTypeEnum);
				((ITimingPushable)refHandler).saveTimingPushReference(bizTag,pushConfigModel.getId(), 2, refItem);
			}
		} catch (SQLException e) {
			throw new PublishException(e);
		} catch (PersistentModelParseException e) {
			throw new PublishException(e);
		} catch (PersistentModelTooModernException e) {
			throw new PublishException(e);
		} catch (IOException e) {
			throw new PublishException(e);
		} catch (com.dornemex.abi.dashboard.exception.PersistentModelParseException e) {
			throw new PublishException(e);
		} catch (EncryptedLicenseCheckException e) {
			// The license failure keeps its message and error code under the publish-specific
			// exception, while a size-limit failure keeps only its error code.
			throw new PublishEncryptedLicenseException(e.getMessage(), e.getErrorCode());
		} catch (ImageFileSizeLimitException e) {
			throw new PublishException(e.getErrorCode());
		}
	}
	
	/**
	 * Lazily builds the handler map and then caches one factory-created handler per RefTypeEnum,
	 * so repeated references of the same type share a handler.
	 */
	private IRefHandler getRefHandler(RefTypeEnum refType){
		if(this.refHandlerMap == null){
			refHandlerMap = new HashMap<RefTypeEnum, IRefHandler>();
		}
		IRefHandler refHandler = refHandlerMap.get(refType);
		if(refHandler == null){
			refHandler = RefHandlerFactory.createHandler(refType, dbExecutor, userContext, tx);
			refHandlerMap.put(refType, refHandler);
		}
		return refHandler;
	}
	
	/**
	 * Stores a non-dashboard push schema. The SchemaVO JSON supplies the source code saved with
	 * the config row. saveThumbnailInfo returns an id that is then used as a second schema id: the
	 * main model book is stored under the config id and the thumbnail model book under the
	 * thumbnail id. Both ids receive the references picked from the main model book.
	 */
	private void handlerLappSchema(LappSchedulePushConfigModel pushConfigModel, String modelBookStr,
			ModelBook thumbnailModelBook, String configId, String userId) throws AbstractIntegratedException, SQLException, IOException, PublishException {
		SchemaVO schemaVO = com.dornemex.abi.core.model.ModelJsonDecoder.decode(
				modelBookStr, SchemaVO.class);
		int source = schemaVO.getSchemaAttr().getSource();
		getLappDao().saveConfigInfo(pushConfigModel, source, userId);
		String thumbnailId = getLappDao().saveThumbnailInfo(pushConfigModel);
		ModelBook modelBook = schemaVO.getSchemaContent();
		List<OutsideReference> schemaOutSideRef = modelBook.pickReferences();
		// Both model books are serialized to XML bytes before either is written, so a
		// serialization failure leaves no schema row behind.
		byte[] modelBytes = XmlUtil.toByteArray(modelBook.toXml());
		byte[] thumbnailModelBytes = XmlUtil.toByteArray(thumbnailModelBook
				.toXml());
		getLappDao().saveSchema(configId, modelBytes);
		getLappDao().saveSchema(thumbnailId, thumbnailModelBytes);
		saveSchemaRef(modelBook, schemaOutSideRef, configId);
		saveSchemaRef(modelBook, schemaOutSideRef, thumbnailId);
	}
	/**
	 * Persists references for one schema id. An ECharts square chart with no references is
	 * rejected with CodeNotFoundException. A reference without a target raises
	 * CodeNotFoundException when its type is "Code" and MapNotFoundException otherwise. References
	 * earlier in the list are already saved when a later one fails.
	 */
	private void saveSchemaRef(ModelBook schemaContent, List<OutsideReference> outsideRefList, String schemaId) throws AbstractIntegratedException, SQLException, PublishException {
		if(CollectionUtils.isEmpty(outsideRefList) && SquareChartType.EChartsDisplayer.equals(ModelBookUtil.getSquareChartType(schemaContent))){
			throw new CodeNotFoundException();
		}
		for(int i=0;i<outsideRefList.size();i++){
			OutsideReference outerRef =outsideRefList.get(i);
			if(outerRef.getRefToId() == null){
				if("Code".equals(outerRef.getRefType())){
					throw new CodeNotFoundException();
				}else{
					throw new MapNotFoundException();
				}
			}
			getLappDao().saveSchemaRef(outerRef, schemaId);
		}
	}

	/**
	 * 更新计划推送任务信息
	 */
	public String updateConfigInfo(LappSchedulePushConfigModel pushConfigModel, String paramPathPrefix)
			throws AbstractIntegratedException, PublishException,XmlParsingException, PersistentModelTooModernException,PersistentModelParseException{
		// When the config has no space id, the current user id is used as the space, both for
		// loading the stored config and for the update.
		try {
			String userId = userContext.getUserId();
			String spaceId = StringUtils.isEmpty(pushConfigModel.getSpaceId()) ? userId : pushConfigModel.getSpaceId();
			LappSchedulePushConfigModel oldPushConfigModel = getLappDao().loadPushConfigById(pushConfigModel.getId(),spaceId);
			//处理缩略图
			String thumbnailPath = pushConfigModel.getThumbnailPath();
			String oldThumbnailPath = null;
			//缩略图不为空才需要去更新
			if(StringUtils.isNotEmpty(thumbnailPath)){
				// A new image is generated only when the incoming thumbnail value differs from the
				// stored one, and the old path is returned only when that generation produced a
				// file. With an empty incoming value the stored path is returned; with an
				// unchanged value null is returned.
				if(!thumbnailPath.equals(oldPushConfigModel.getThumbnailPath())){
					IFile imageFile  = generateLappDsbThumbnail(pushConfigModel);
					if (imageFile != null) {
						pushConfigModel.setThumbnailPath(imageFile.getName());
						oldThumbnailPath = oldPushConfigModel.getThumbnailPath();
					}
				}
			}else{
				oldThumbnailPath = oldPushConfigModel.getThumbnailPath();
			}
			
			
			//检查告警规则是否失效
			if (PublishSourceEnum.subject.name().equals(pushConfigModel.getSourceType())) {
				// For subject sources, the stored schema for this config is reloaded and checked
				// so that the saved config records whether its warning rule still exists in the
				// model.
				byte[] schemaContentBytes = getLappDao().getSchemaContent(pushConfigModel.getId());
				ModelBook modelBook = ModelBookUtil.fromByte(schemaContentBytes);
				boolean warningRuleStatus = checkWarningRuleStatus(pushConfigModel,modelBook);
				pushConfigModel.setWarningRuleStatus(warningRuleStatus);
			}
			getLappDao().updateConfigInfo(pushConfigModel, spaceId ,userId);
			Schedule schedule = pushConfigModel.getSchedule();
			String configId = pushConfigModel.getId();
			// The existing job is deleted first, so a config keeps at most one job and a
			// switched-off schedule keeps none.
			scheduleEngine.deleteJob(userContext, null,pushConfigModel.getId());
			// The job is registered again only under the same three conditions as in
			// saveLappSchedulePushConfigInfo, using the config's own space id.
			if(pushConfigModel.isOpenSchedule() && schedule != null && schedule.getPeriod() != null){
				Map<String, Object> params = new HashMap<>();
				params.put("JobType", "pushExecute");
				params.put("pkId",configId);
				params.put(SOURCE_NAME, pushConfigModel.getName());
				params.put(SOURCE_ID, configId);
				params.put(PARAM_PATH_PREFIX, paramPathPrefix);
				params.put("spaceId",pushConfigModel.getSpaceId());
				AbstractJobParam jobParams = scheduleEngine.createJobParam(params);
				scheduleEngine.saveJob(userContext.getUserId(),userContext.getSystemVarStringValue(SystemVarType.ORG_ID),userContext.getTenantId(),schedule,jobParams);
			}
			// The returned path names a thumbnail this config no longer uses, or null when nothing
			// was replaced.
			return oldThumbnailPath;
		} catch (SQLException e) {
			throw new ExecuteSqlException("fail to update push config model", e);
		} catch (IOException e) {
			throw new ScheduleException("fail to change schdelu to byte[]", e);
		} catch (ScheduleEngineException e) {
			throw new ScheduleException("fail to change schdelu to byte[]", e);
		} catch (ScheduleModelParseException e) {
			throw new ScheduleException("fail to change schdelu to byte[]", e);
		} catch(PublishException e){
		    throw new PublishException(e);
		}catch (PersistentModelParseException e) {
			throw e;
		}catch (PersistentModelTooModernException e) {
			throw e;
		}catch (XmlParsingException e) {
			throw e;
		} catch (ImageFileSizeLimitException e) {
			throw new PublishException(e.getErrorCode());
		}
	}
	
	/**
	 * Returns false only when the config names a warning rule that is missing from the rule
	 * definitions of the model on the book's first page. For example, rule "Stock low" with
	 * definitions ["Sales drop"] gives false. A null config, a blank rule name or a null book
	 * gives true, and any exception, such as a book with no pages, is logged and also gives true.
	 */
	public static boolean checkWarningRuleStatus(LappSchedulePushConfigModel pushConfigModel , ModelBook currentModelBook) {
		boolean warningRuleStatus = true;
		try {
			if (null == pushConfigModel || StringUtils.isEmpty(pushConfigModel.getWarningRuleName()) ) {
				return warningRuleStatus;
			}
			
			ModelBook modelBook = currentModelBook;
			if(null == modelBook){
				return warningRuleStatus;
			}
			IQingModel model = modelBook.getPages().get(0).getModel();
			List<WarningRuleDefinition> warningRuleDefinitions = model.getWarningRuleDefinitions();
			List<String> warningRuleNames = new ArrayList<String>(10); 
			if (CollectionUtils.isNotEmpty(warningRuleDefinitions)) {
				for (int i = 0; i < warningRuleDefinitions.size(); i ++ ) {
					warningRuleNames.add(warningRuleDefinitions.get(i).getName());
				}
			}
			if(StringUtils.isNotEmpty(pushConfigModel.getWarningRuleName()) && !warningRuleNames.contains(pushConfigModel.getWarningRuleName())) {
				warningRuleStatus = false;
			}
		} catch(Exception e) {
			LogUtil.error("execute failed when checkWarningRuleInvalid", e);
		} 
		return warningRuleStatus;
	}
	
	public void fillPublishSource(LappSchedulePushConfigModel pushConfigModel) throws AbstractIntegratedException, SQLException, ExecuteSqlException, MismatchSourceTypeException{
		String bizTag = pushConfigModel.getTagId();
		// When the tag is a publish id, the publish record decides permission and the names come
		// from the publish's underlying tag. A missing publish turns the schedule off, in the
		// database and in the engine, under the current user's space and returns without setting
		// names.
		if(PublishUtil.isPublish(bizTag)){
			PublishPO publishPO = loadPublishInfo(bizTag);
			if(publishPO == null){
				updateScheduleState(false, pushConfigModel.getId(),null);
				pushConfigModel.setHasPermission(false);
				pushConfigModel.setOpenSchedule(false);
				return;
			}else{
				try {
					bizTag = publishPO.getTagId();
					checkRightAndReturnIsAnonymous(publishPO);
				}catch (PublishNoPermissionException e) {
					updateScheduleState(false, pushConfigModel.getId(),null);
					pushConfigModel.setHasPermission(false);
					pushConfigModel.setOpenSchedule(false);
				}
			}
		}

		// Names are looked up through the source factory using the possibly resolved tag and the
		// config's source type.
		PublishSourceEnum publishSourceEnum = PublishSourceEnum.valueOf(pushConfigModel.getSourceType());
		String sourceName = PublishSourceDomainFactory.getPublishSourceName(userContext, tx, dbExecutor, bizTag, publishSourceEnum);
		pushConfigModel.setSourceName(sourceName);
		
		String sourceGroupName = PublishSourceDomainFactory.getPublishSourceGroupName(userContext, tx, dbExecutor, bizTag, publishSourceEnum);
		pushConfigModel.setSourceGroupName(sourceGroupName);
	}
	public LappSchedulePushConfigModel loadConfigInfoById(String configId) throws AbstractIntegratedException,
			ExecuteSqlException {
		try {
			return getLappDao().loadPushConfigById(configId);
		} catch (SQLException e) {
			throw new ExecuteSqlException("fail to load push config model", e);
		}
	}
	public LappSchedulePushConfigModel loadConfigInfoById(String configId, String spaceId) throws AbstractIntegratedException,
			ExecuteSqlException {
		try {
			return getLappDao().loadPushConfigById(configId, spaceId);
		} catch (SQLException e) {
			throw new ExecuteSqlException("fail to load push config model", e);
		}
	}
	/**
	 * Used as a guard: a null model and a model without an id both raise TimedPushNotFound, so
	 * callers receive only a persisted config.
	 */
	public LappSchedulePushConfigModel checkLappConfigExist(String configID) throws AbstractIntegratedException, SQLException, TimedPushNotFound
	{
		LappSchedulePushConfigModel lappSchedulePushConfigModel = getLappDao().loadPushConfigById(configID);
		if (null == lappSchedulePushConfigModel || null == lappSchedulePushConfigModel.getId())
		{
			throw new TimedPushNotFound();
		}
		return lappSchedulePushConfigModel;
	}

	public String deleteConfigInfo(String configId) throws AbstractIntegratedException, LappException {
		try {
			// The current user id stands in as the space id. The list of locked keys is created
			// here and discarded, and a CollaborationSpaceException is converted to LappException
			// with its error code.
			return deleteConfigInfo(configId, userContext.getUserId(), new ArrayList<String>(4));
		} catch (CollaborationSpaceException e) {
			throw new LappException(e, e.getErrorCode());
		}
	}
	/*
	 * 删除轻应用，使用锁定机制 
	 */
	public String deleteConfigInfo(String configId, String spaceId, List<String> schemaLockedKeys) throws AbstractIntegratedException, LappException, CollaborationSpaceException {
		// Deletes a config and everything attached to it. The lock check runs before any deletion,
		// so a locked resource throws with nothing removed. After the last step, the lock key is
		// appended to the caller's list and the old thumbnail path is returned so the caller can
		// deal with that file.
		try {
			// 根据配置ID和空间ID加载推送配置模型
			LappSchedulePushConfigModel pushConfigModel = getLappDao().loadPushConfigById(configId, spaceId);
			String oldThumbnailPath = pushConfigModel.getThumbnailPath();
			// Dashboard sources are locked under the dashboard key built from the config id; every
			// other source uses the "lapp-" key from getConfigLockedKey.
			String lockedKey = null;
			if (PublishSourceEnum.dashboard.name().equals(pushConfigModel.getSourceType())) {
				lockedKey = AbstractThemeManageDomain.getDashboardLockedKey(configId);
			} else {
				lockedKey = getConfigLockedKey(configId);
			}
			//判断是否锁定
			getCollaborationSpaceDomain().checkSpaceResourceLock(spaceId, lockedKey);
			// 删除配置信息
			getLappDao().deleteConfigInfo(configId, spaceId);
			// 删除定时推送仪表盘的内容
			getDsbTimingPushDao().delete(pushConfigModel.getId(), 2);
			
			// Each record is deleted through deletePushRecord, which begins a required transaction
			// and removes its publish info and exception log. Analysis ids are collected first,
			// skipping blank ones, so the remote analyses can be deleted in one call afterwards.
			List<PushRecord> yzjPushRecordModels = getLappDao().loadAllPushRecordByConfigId(configId);
			List<String> analysisIds = new ArrayList<>();
			for (int i = 0; i < yzjPushRecordModels.size(); i++) {
				PushRecord yzjPushRecord = yzjPushRecordModels.get(i);
				if (StringUtils.isNotBlank(yzjPushRecord.getAnalysisId())) {
					analysisIds.add(yzjPushRecord.getAnalysisId()); // 收集分析ID
				}
				// 删除推送记录
				deletePushRecord(yzjPushRecord);
			}
			// When there are analysis ids and the network is unavailable, this throws after the
			// push records above are already gone and before the schemas below are removed.
			deleteAnalysisList(configId, analysisIds);
			// 删除推送配置对应的schema
			getLappDao().deleteSchemaByConfigId(configId);
			// Both the config schema and its references are removed; the thumbnail schema is keyed
			// by the thumbnail info's id and handled below.
			getLappDao().deleteSchemaRef(configId); //删除外部引用
			// 删除推送配置对应的表单
			getLappDao().deleteBillConfig(configId);

			// 删除推送配置对应的缩略图信息
			PushThumbnailInfoModel pushThumbnailInfoModel = getLappDao().loadThumbnailInfo(configId);
			// The thumbnail info id doubles as a schema id, matching handlerLappSchema, so its
			// schema, info row and references are removed together.
			if (pushThumbnailInfoModel != null) {
				getLappDao().deleteSchemaByConfigId(pushThumbnailInfoModel.getId());
				getLappDao().deleteThumbnailInfo(configId);
				getLappDao().deleteSchemaRef(pushThumbnailInfoModel.getId()); //删除外部引用
			}

			// 删除定时任务
			scheduleEngine.deleteJob(userContext, null, configId);
			
			// The key is added only when every step succeeded, so the caller sees only keys of
			// configs that were actually deleted.
			schemaLockedKeys.add(lockedKey);
			return oldThumbnailPath;
		} catch (SQLException e) {
			throw new ExecuteSqlException("fail to delete push config info", e);
		} catch (ScheduleEngineException e) {
			throw new ExecuteSqlException("fail to delete schedule", e);
		}
	}
	
	/**
	 * Deletes every config that the current user owns for the tag, using the user id as the space.
	 * SQL and lapp failures are logged rather than thrown, and because the catch sits outside the
	 * loop, the first failure stops the remaining deletions.
	 */
	public void deleteAllConfig(String tagId) throws AbstractIntegratedException {
		String userId = userContext.getUserId();
		try {
			List<LappSchedulePushConfigModel> allConfigInfo = getLappDao().loadConfigInfoByTagId(userId, tagId);
			for(int i=0;i<allConfigInfo.size();i++){
				LappSchedulePushConfigModel configInfo = allConfigInfo.get(i);
				deleteConfigInfo(configInfo.getId());
			}
		} catch (SQLException e) {
			LogUtil.error("delete config state error", e);
		} catch (LappException e) {
			LogUtil.error("delete config state error", e);
		}
	}
	
	public List<PushRecord> loadAllPushRecord(String configId) throws AbstractIntegratedException, SQLException{
		return getLappDao().loadAllPushRecordAndAllInfo(configId);
	}
	
	public ExceptionLog loadPushRecordErrorInfo(String pushRecordId) throws AbstractIntegratedException, SQLException{
		return getExceptionLogDomain().selectByBizIdAndBizType(pushRecordId, ExceptionLogBizTypeEnum.ROBOT_PUSH);
	}
	/**
	 * In one required transaction, deletes the record's publish info (when it has one), then its
	 * ROBOT_PUSH exception log, then the record row. The operation log is written after the
	 * transaction ends, and its failure is only logged.
	 */
	public void deletePushRecord(PushRecord yzjPushRecord) throws AbstractIntegratedException, LappException {
		try{
			tx.beginRequired();
			
			if(yzjPushRecord.getPublishId() != null){
				// The domain comes from the factory with code 2, and the NoTx variant is called
				// inside this method's transaction.
				AbstractPublishManageDomain abstractPublishManageDomain = PublishManageDomainFactory.getPublishManageDomain(2, userContext, tx, dbExecutor,scheduleEngine);
				abstractPublishManageDomain.deletePublishInfoNoTx(yzjPushRecord.getPublishId());
			}
			getExceptionLogDao().delete(yzjPushRecord.getId(), ExceptionLogBizTypeEnum.ROBOT_PUSH);
			getLappDao().deletePushRecordById(yzjPushRecord.getId());
		}catch(SQLException e){
			tx.markRollback();
			throw new ExecuteSqlException("fail to delete push record", e);
		}catch (LappException e) {
			tx.markRollback();
			throw e;
		}catch(PublishException e){
			tx.markRollback();
			throw new LappException("fail to delete push record", e, e.getErrorCode());
		}finally{
			tx.end();
		}
		try { //日志记录-日志记录时 任何异常都不要对正常操作影响
			// The log needs the config's name, so it is looked up by the record's config id; when
			// that config is gone no log is written.
			LappSchedulePushConfigModel pushConfigModel = getLappDao().loadConfigInfoByFid(yzjPushRecord.getConfigId());
			if (pushConfigModel != null) {
				List<String> params = new ArrayList<String>(2);
				params.add(yzjPushRecord.getName());
				params.add(pushConfigModel.getName());
				
				PushTargetType pushTargetType = PushTargetType.fromPersistance(pushConfigModel.getPushTargetType());
				MultiLangEnumBridge opDesc = null;
				switch (pushTargetType) {
				case WXQYH_ROBOT:
					opDesc = DashboardOpLogEnum.DELETE_DASHBOARD_WECOM_PUSH_LOG.getOpDesc();
					break;
				case DINGDING_ROBOT:
					opDesc = DashboardOpLogEnum.DELETE_DASHBOARD_DingTalk_PUSH_LOG.getOpDesc();
					break;
				default:
					opDesc = DashboardOpLogEnum.DELETE_DASHBOARD_CloudHub_PUSH_LOG.getOpDesc();
					break;
				}
				OpLogUtil.addLog(new OpLogBO(OpLogActionType.DELETE, opDesc, params));
			}
		} catch (Exception e) {
			LogUtil.error("add opLog error when delete lapp push log",e);
		}
	}
	
	/**
	 * Each record is deleted in its own deletePushRecord transaction. Analysis ids are grouped by
	 * config id and then sent in one remote call per config. For example, r1(c1,a1), r2(c1,a2) and
	 * r3(c2, no analysis) produce one call for c1 with [a1,a2] and none for c2.
	 */
	public void deletePushRecordAndAnalysis(List<PushRecord> yzjPushRecordList) throws AbstractIntegratedException, LappException{
		try {
		    Map<String, List<String>> analysisListMap = new HashMap<String, List<String>>(8);
			for (PushRecord yzjPushRecord : yzjPushRecordList) {
				deletePushRecord(yzjPushRecord);
				// Only records with both an analysis id and a config id are grouped; the record
				// itself has already been deleted either way.
				if(StringUtils.isNotEmpty(yzjPushRecord.getAnalysisId()) && StringUtils.isNotEmpty(yzjPushRecord.getConfigId())) {
					List<String> analysisList = analysisListMap.computeIfAbsent(yzjPushRecord.getConfigId(), k -> new ArrayList<String>(8));
					analysisList.add(yzjPushRecord.getAnalysisId());
				}
			}
			for(Map.Entry<String, List<String>> entry: analysisListMap.entrySet()) {
				this.deleteAnalysisList(entry.getKey(), entry.getValue());
			}
		} catch (LappException e) {
			//由于删除pushRecord和Analysis是分别独立提交，这里只抛删除失败的异常
			throw e;
		}
	}
	
	/**
	 * Builds the data-source info shown for a published push. The publisher and publish time come
	 * from the push record for this publish id, the extract time comes from the session cache for
	 * the tag, and the login org name comes from ORG_NAME.
	 */
	public PublishedDataSourceInfoVO getPublishedDataSourceInfo(String publishId, String tag) throws AbstractIntegratedException, SQLException{
		PublishInfo publishInfo = getLappDao().getPushRecordByPublishId(publishId);
		PublishedDataSourceInfoVO publishedDataSourceInfoVO = new PublishedDataSourceInfoVO();
		publishedDataSourceInfoVO.setPublishId(publishId);
		String publisher = IntegratedHelper.getUserName(publishInfo.getCreatorId());
		publishedDataSourceInfoVO.setPublisher(publisher);
		String publishTime = DateUtils.DateToString(publishInfo.getCreateTime(),"yyyy-MM-dd HH:mm:ss");
		publishedDataSourceInfoVO.setPublishTime(publishTime);
		publishedDataSourceInfoVO.setExtractDataTime(getExtractDataTime(tag));
		String orgName = null;
		orgName = userContext.getSystemVarStringValue(SystemVarType.ORG_NAME);
		// A blank org name is replaced by the localized "emptyData" text.
		if(StringUtils.isBlank(orgName))
			orgName = Messages.getMLS(userContext, "emptyData",
					"暂无数据",Messages.ProjectName.ABI_DATA);
		publishedDataSourceInfoVO.setLoginOrgName(orgName);
		return publishedDataSourceInfoVO;
	}
	
	/**
	 * Reads the cached data source for the tag from the user session. Returns an empty string when
	 * there is no cached source, when its extract time is 0, or when any exception occurs;
	 * otherwise it returns the time formatted as "yyyy-MM-dd HH:mm:ss".
	 */
	public String getExtractDataTime(String tag){
		String extractDataTimeStr = "";
		try {
			IUserSession qingSession = SessionUtil.getUserSessionImpl();
			AbstractDataSource dataSource = qingSession.getCache(AbstractDataSource.getCacheKey(tag), AbstractDataSource.class);
			if(dataSource != null){
				long extractDataTime = dataSource.getExtractDataTime();
				if(extractDataTime != 0){
					extractDataTimeStr = DateUtils.DateToString(new Date(extractDataTime), "yyyy-MM-dd HH:mm:ss");
				}
			}
			return extractDataTimeStr;
		} catch (Exception e) {
			return extractDataTimeStr;
		}
	}
	public void updateScheduleState(boolean openSchedule, String configId,String paramPathPrefix) throws AbstractIntegratedException, ExecuteSqlException{
		// Uses the current user id as the space id.
		updateScheduleState(userContext.getUserId(),openSchedule,configId, paramPathPrefix);
	}
	
	/**
	 * In a required transaction, stores the new schedule flag and then updates the engine.
	 * Switching on reloads the stored config and registers a job only if its schedule has a
	 * period, while switching off deletes the config's job. SQL or schedule failures mark rollback
	 * and are rethrown as ExecuteSqlException.
	 */
	public void updateScheduleState(String spaceId,boolean openSchedule, String configId,String paramPathPrefix) throws AbstractIntegratedException, ExecuteSqlException{
		try {
			tx.beginRequired();
			getLappDao().updateScheduleState(openSchedule,configId,spaceId);
			if(openSchedule){
				LappSchedulePushConfigModel pushConfigModel =  getLappDao().loadPushConfigById(configId,spaceId);
				Schedule schedule = pushConfigModel.getSchedule();
				if(schedule != null && schedule.getPeriod() != null){
					Map<String, Object> params = new HashMap<>();
					params.put("JobType", "pushExecute");
					params.put("pkId",configId);
					params.put(SOURCE_NAME, pushConfigModel.getName());
					params.put(SOURCE_ID, configId);
					params.put(PARAM_PATH_PREFIX, paramPathPrefix);
					params.put("spaceId",spaceId);
					AbstractJobParam jobParams = scheduleEngine.createJobParam(params);
					scheduleEngine.saveJob(userContext.getUserId(),userContext.getSystemVarStringValue(SystemVarType.ORG_ID),userContext.getTenantId(),schedule,jobParams);
				}
			}else{
				scheduleEngine.deleteJob(userContext, null, configId);
			}
		} catch(SQLException e){
			tx.markRollback();
			throw new ExecuteSqlException("fail to update push schdule", e);
		} catch (ScheduleEngineException e) {
			tx.markRollback();
			throw new ExecuteSqlException("fail to update push schdule", e);
		} catch (ScheduleModelParseException e) {
			tx.markRollback();
			throw new ExecuteSqlException("fail to update push schdule", e);
		} finally {
			tx.end();
		}
	}
	/**
	 * Deletes one remote analysis. Connectivity is required only when the record has an analysis
	 * id, and a blank id makes this a no-op. The config id is sent as lappUserId with the
	 * ROBOT_PUSH user type.
	 */
	public void deleteAnalysis(PushRecord yzjPushRecord) throws LappException{
		String analysisId = yzjPushRecord.getAnalysisId();
		boolean isConnAvailable = LappHelper.isConnAvailable();
		if(!isConnAvailable && StringUtils.isNotBlank(analysisId)){
			throw new LappException(Messages.getMLS(userContext, "networkError",
					"网络连接失败，请检查网络",Messages.ProjectName.ABI_THEME),4300106);
		}
		if(StringUtils.isNotBlank(analysisId)){
			String configId = yzjPushRecord.getConfigId();
			Map<String,String> paramMap = new HashMap<>();
			paramMap.put("id", analysisId);
			paramMap.put("lappUserId", configId);
			paramMap.put("lappUserType", LappUserContext.UserType.ROBOT_PUSH.toPersistance());
			String result = LappHelper.post(LappApiEnum.QING_SCHEDULE_PUSH_DELETE_ANALYSIS_URL, null, null, paramMap);
			// A null response means the request was not sent and raises the fixed code 4300104.
			if(result == null){
				throw new LappException(Messages.getMLS(userContext, "failToSendRequest",
						"发送请求失败",Messages.ProjectName.ABI_THEME),4300104);
			}
			// The response is first read as a success result. A null data field means failure, so
			// the same text is decoded again as an error result to obtain its message and code.
			HttpRequestSuccessResult successResult = JsonUtil.decodeFromString(result, HttpRequestSuccessResult.class);
			if(successResult.getData() == null){
				HttpRequestErrorResult errorResult = JsonUtil.decodeFromString(result, HttpRequestErrorResult.class);
				throw new LappException(errorResult.getErrorMessage(),errorResult.getErrorCode());
			}
		}
	}

	/**
	 * Same contract as deleteAnalysis, but the ids travel as a JSON array in the request body in a
	 * single call. An empty list makes no request and skips the connectivity check.
	 */
	public void deleteAnalysisList(String configId, List<String> analysisIds) throws LappException {
		boolean isConnAvailable = LappHelper.isConnAvailable();
		if(!isConnAvailable && analysisIds.size() > 0){
			throw new LappException(Messages.getMLS(userContext, "networkError",
					"网络连接失败，请检查网络",Messages.ProjectName.ABI_THEME),4300106);
		}
		if(analysisIds.size() > 0){
			Map<String,String> paramMap = new HashMap<>();
			paramMap.put("lappUserId", configId);
			paramMap.put("lappUserType", LappUserContext.UserType.ROBOT_PUSH.toPersistance());
			String result = LappHelper.post(LappApiEnum.QING_SCHEDULE_PUSH_DELETE_ANALYSISLIST_URL, null, JsonUtil.encodeToString(analysisIds), paramMap);
			if(result == null){
				throw new LappException(Messages.getMLS(userContext, "failToSendRequest",
						"发送请求失败",Messages.ProjectName.ABI_THEME),4300104);
			}
			HttpRequestSuccessResult successResult = JsonUtil.decodeFromString(result, HttpRequestSuccessResult.class);
			if(successResult.getData() == null){
				HttpRequestErrorResult errorResult = JsonUtil.decodeFromString(result, HttpRequestErrorResult.class);
				throw new LappException(errorResult.getErrorMessage(),errorResult.getErrorCode());
			}
		}
	}
	
	/**
	 * For a publish id, the publish must exist (otherwise PublishSourcePublishNotExistException)
	 * and its tag replaces the parameter locally. The resulting tag must then match a theme,
	 * otherwise PublishSourceSubjectNotExistException.
	 */
	private void checkSourceIsExist(String bizTag) throws AbstractIntegratedException, SQLException, PublishSourcePublishNotExistException, PublishSourceSubjectNotExistException{
		if(PublishUtil.isPublish(bizTag)){
			PublishPO oldInfo = getPublishInfoDao().getPublishInfoByInfoId(bizTag);
			if(oldInfo == null){
				throw new PublishSourcePublishNotExistException();
			}
			bizTag = oldInfo.getTagId();
		}
		ThemePO theme = getThemeDao().getThemeByID(bizTag);
		if(theme == null){
			throw new PublishSourceSubjectNotExistException();
		}
	}
	
	/**
	 * Stores the bill filter and control key for a new config, so it needs the config id to be set
	 * already, as saveLappSchedulePushConfigInfo does first. For a publish, both values come from
	 * the bill manager by publish info id; otherwise they are read from the session under
	 * "qing_filter_" + tag and "qing_ctrl_tag_" + tag.
	 */
	private void insertPushFromBill(String tag, LappSchedulePushConfigModel pushConfigModel) throws AbstractIntegratedException, SQLException{
		String bizTag = pushConfigModel.getTagId();
		byte[] fFilter = null;
		String ctrKey = null;
		if(PublishUtil.isPublish(bizTag)){
			PublishPO oldInfo = getPublishInfoDao().getPublishInfoByInfoId(bizTag);
			bizTag = oldInfo.getTagId();
			fFilter = getBillManagerDao().loadFilterContent(oldInfo.getId());
			ctrKey = getBillManagerDao().getBillCtrKey(oldInfo.getId());
		}else{
			String filterStr = SessionUtil.get("qing_filter_" + tag);
			if(filterStr != null){
				try {
					// The session filter string is stored as UTF-8 bytes; a missing session value
					// leaves the filter null.
					fFilter = filterStr.getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
					LogUtil.error(e.getMessage(), e);
				}
			}
			ctrKey = SessionUtil.get("qing_ctrl_tag_" + tag);
		}
		TimingPushBillPO bill = new TimingPushBillPO();
		bill.setCtrKey(ctrKey);
		bill.setConfigId(pushConfigModel.getId());
		bill.setFilterContent(fFilter);
		getLappDao().insertBill(bill);
	}
	
	/**
	 * The filter content is loaded in a separate query and attached to the bill before it is
	 * returned.
	 */
	public TimingPushBillPO loadBillInfo(String configId) throws AbstractIntegratedException, SQLException{
		TimingPushBillPO bill = getLappDao().loadBillInfo(configId);
		byte[] filterContentBytes = getLappDao().loadFilterContent(configId);
		bill.setFilterContent(filterContentBytes);
		return bill;
	}

	/**
	 * Regenerates a lapp analysis thumbnail. The model book is loaded outside the transaction; the
	 * transaction swaps the thumbnail's stored schema and renders an image. Only the first page's
	 * model is used: a square model becomes a 300 by 150 png, an analytical model becomes a mobile
	 * image, and any other model yields no file and a null result.
	 */
	public String updateLappThumbnail( SquareExecuteDomain exeDomain, String lappId, String schemaId, LappUserContext lappUserContext, AbstractDomain.IDataSourceCreator dataSourceCreator) throws LappException {
		ModelBook modelBook ;
		try {
			modelBook = getSchemaManageDao().loadSchemaModelBook(schemaId);
		} catch (Exception e) {
			throw new LappException(e);
		}
		Meta meta = modelBook.getMeta();
		IFile exportFile = null;
		try {
			tx.beginRequired();
			ThumbnailInfo thumbnail = getThumbnailDomain().loadThumbnailInfoByAnalysisId(lappId);
			// When a thumbnail record exists, its old schema content and references are deleted
			// and the current model book is stored under a freshly generated schema id, which the
			// thumbnail record then points to.
			if (thumbnail != null) {
				String oldThumbnailSchemaId = thumbnail.getSchemaId();
				getSchemaManageDao().deleteSchemaContentAndRef(oldThumbnailSchemaId);
				String newThumbnailSchemaId = dbExecutor.genStringId("T_ABI_SASchema");
				getSchemaManageDao().insertSchemaContentAndRef(newThumbnailSchemaId, modelBook);
				getThumbnailDomain().updateThumbnailSchema(lappId, newThumbnailSchemaId);
			}
			ModelBook.ModelPage modelPage = modelBook.getPages().get(0);
			IQingModel qingModel = modelPage.getModel();
			if (qingModel instanceof SquareModel) {
				SquareModel squareModel = (SquareModel) modelPage.getModel();
				// The square model must be prepared with the book's meta and page preferences
				// before it can be exported.
				ModelBook.ModelPage.prepareForExecuting(meta, squareModel, modelPage.getPreferences());
				exportFile = FileFactory.newTempFile(TempFileType.EXPORT);
				ExportDomain exportDomain = new ExportDomain();
				exportDomain.doExportSquareImage(300, 150, exportFile, squareModel, exeDomain, "png");
			} else if (qingModel instanceof AnalyticalModel) {
				// Loaded again here, after any schema swap above, so the image is built from the
				// updated thumbnail record.
				ThumbnailInfo thumbnailInfo = getThumbnailDomain().loadThumbnailInfoByAnalysisId(lappId);
				exportFile = ThumbnailHelper.generateMobileImage(modelBook, dataSourceCreator, userContext.getIi18nContext(), thumbnailInfo);
			}
		} catch (SQLException e) {
			tx.markRollback();
			throw new LappException(e);
		} catch (AbstractIntegratedException e) {
			tx.markRollback();
			throw new LappException(e);
		} catch (AnalysisException e) {
			tx.markRollback();
			throw new LappException(e);
		} catch (PublishScheduleModelException e) {
			tx.markRollback();
			throw new LappException(e);
		} catch (IOException e) {
			tx.markRollback();
			throw new LappException(e);
		} catch (XmlParsingException e) {
			tx.markRollback();
			throw new LappException(e);
		} finally{
			tx.end();
		}
		// The upload happens after the transaction has ended, so an upload failure does not roll
		// back the schema swap.
		if (exportFile != null) {
			try {
				return ThumbnailHelper.uploadImage(exportFile, lappId,
						lappUserContext);
			} catch (IOException e) {
				throw new LappException(e);
			}
		}
		return null;
	}
	
	/**
	 * 定时更新轻应用缩略图：取发布的数据，以分析的缩略图方案重新生成图片，更新到轻应用的分析上。
	 * 分析没有缩略图时什么也不做。
	 */
	public String updateLappThumbnail(String analysisId, String publishId) throws AbstractException {
		// Returns null without doing any work when the analysis has no thumbnail.
		ThumbnailInfo thumbnail;
		try {
			thumbnail = getThumbnailDomain().loadThumbnailInfoByAnalysisId(analysisId);
		} catch (SQLException | XmlParsingException | IOException e) {
			throw new LappException(e);
		}
		if (thumbnail == null) {
			return null;
		}
		// Publish data is extracted under a random task id with FromType.publish, and the data
		// source creator is then built for the tag that this extraction produced.
		PublishPrepareDataContext prepareContext = new PublishPrepareDataContext();
		prepareContext.setPublishId(publishId);
		prepareContext.extractBySchedule(userContext, tx, dbExecutor, scheduleEngine, UUID.randomUUID().toString(), FromType.publish);
		AbstractDomain.IDataSourceCreator dataSourceCreator = DataSourceCreatorFactory.getDataSourceCreator(userContext,
				dbExecutor, prepareContext.getTag());
		SquareExecuteDomain exeDomain = new SquareExecuteDomain(dataSourceCreator);
		exeDomain.setI18nContext(userContext.getIi18nContext());
		// Called for its side effect: it fills the lappUserContext field that the upload below
		// receives.
		getPublishLappConfigVO();
		return updateLappThumbnail(exeDomain, analysisId, thumbnail.getSchemaId(), lappUserContext, dataSourceCreator);
	}

	/**
	 * 更新所有计划推送任务的状态
	 * @param spaceId
	 * @param tagId
	 * @throws AbstractIntegratedException
	 */
	public void updateAllConfigStateByTagId(String spaceId, String tagId)throws AbstractIntegratedException{
		// Switches off the schedule of every config for the tag in the given space. SQL and
		// ExecuteSqlException failures are logged; because the catch is outside the loop, the
		// remaining configs are then skipped.
		try {
			List<LappSchedulePushConfigModel> allConfigInfo = getLappDao().loadConfigInfoByTagId(spaceId, tagId);
			for(int i=0;i<allConfigInfo.size();i++){
				LappSchedulePushConfigModel configInfo = allConfigInfo.get(i);
				updateScheduleState(spaceId,false,configInfo.getId(),null);
			}
		} catch (SQLException e) {
			LogUtil.error("update config state error", e);
		} catch (ExecuteSqlException e) {
			LogUtil.error("update config state error", e);
		}
	}
	
	public boolean checkIsRobotPublih(String publishId)throws LappException, AbstractIntegratedException {
		try {
			// Checks for a push record of this publish under the current user.
			return getLappDao().checkPushRecordByPublishId(publishId,userContext.getUserId());
		} catch (SQLException e) {
			throw new LappException(e);
		}
	}
	
	public PublishPO checkSameSource(String publishId)throws AbstractIntegratedException, SQLException {
		return getPublishInfoDao().getPublishInfoByInfoId(publishId);
	}
	
	public List<PermissionInfo> loadPublishPermissionInfo(String publishId) throws 	AbstractIntegratedException, SQLException {
		return getPublishPermissionDao().loadPublishPermissionInfo(publishId);
	}
	
	public List<LappPublishVO> loadPublishInfoByPublishIdArr(String[] publishIdArr) throws PublishException, AbstractIntegratedException{
		// A null or empty array returns an immutable empty list without querying.
		if (publishIdArr == null || publishIdArr.length == 0){
			return Collections.emptyList();
		}
		try {
			List<LappPublishVO> lappPublishVOs = getLappDao().loadPublishInfos(publishIdArr);
			setPublishPermissionInfo(lappPublishVOs,Boolean.FALSE);
			return lappPublishVOs;
		} catch (SQLException e) {
			throw new LappException(e);
		}
	}
	  
	public Map<String,Object> loadAllPublishInfosByPagination(String[] publishIdArr, String sortField, String sortOrder, boolean fullName) throws PublishException, AbstractIntegratedException {
		try {
			int totalRow = 0;
			// The count is queried first; when it is 0, or no ids are given, an empty list is
			// returned with totalRow 0 and no page query is made.
			if(publishIdArr != null && publishIdArr.length != 0){
				totalRow = getLappDao().loadPublishInfosCount(publishIdArr);
			}
			List<LappPublishVO> lappPublishVOs = new ArrayList<LappPublishVO>();
	        if(totalRow > 0 ){
	            lappPublishVOs = getLappDao().loadPublishInfosByPagination(publishIdArr, sortField, sortOrder);
	            // Modifier names are memoized per modifier id for this call. An empty cached name
	            // counts as a miss, so such ids are looked up again.
	            Map<String,String> userNameMap = new HashMap<String,String>(16);
				List<PublishVO> publishVOList = new ArrayList<PublishVO>(lappPublishVOs.size());
				for(int i=0;i<lappPublishVOs.size();i++){
					PublishVO publishVO = lappPublishVOs.get(i);
					publishVOList.add(publishVO);
					String modifierName = userNameMap.get(publishVO.getModifierId()); 
					if(StringUtils.isEmpty(modifierName)){
						modifierName = IntegratedHelper.getUserName(publishVO.getModifierId());
						userNameMap.put(publishVO.getModifierId(), modifierName);
					}
					publishVO.setModifierName(modifierName);
				}
				setPublishPermissionInfo(lappPublishVOs,Boolean.FALSE);
				if (fullName) {
					FillModelInfoUtils.fixModelOwnerName(lappPublishVOs);
				}
			}
			// The result map holds the page under "infos" and the count under "totalRow".
			HashMap<String, Object> resMap = new HashMap<String, Object>();
			resMap.put("infos", lappPublishVOs);
			resMap.put("totalRow", totalRow);
			return resMap;
		} catch (SQLException e) {
			throw new LappException(e);
		}
	}

	/**
	 * Fills three caller-owned collections: permissionUserMap (publish id to user ids), allUserIds
	 * and roleNames. Types 0, 1 and 4 are direct users, roles and permission labels. For example,
	 * user u1, role r (users u2, u3) and label L targeting user u4 give {u1,u2,u3,u4} for that
	 * publish.
	 */
	public void collectPermissionUserInfos(Map<String, Set<String>> permissionUserMap, Set<String> allUserIds,
			Set<String> roleNames, List<String> publishIds) throws AbstractIntegratedException, LappException {
		try {
			Set<String> roleIds = new HashSet<String>();
			Set<String> permLabelIds = new HashSet<String>(16);
			// The id list is narrowed to the current user's mobile publishes. Only the local
			// reference is replaced, so the caller's list is not modified.
			publishIds = getLappDao().getAllMobilePublishInfos(userContext.getUserId() ,publishIds);
			if (CollectionUtils.isEmpty(publishIds)) {
				return;
			}
			
			// Every remaining publish starts with an empty set, so publishes without permission
			// entries still appear in the map.
			for(int i=0;i<publishIds.size();i++){
				permissionUserMap.put(publishIds.get(i), new HashSet<String>(16));
			}
			Map<String ,List<PermissionInfo>> permissionInfoMap = getPublishPermissionDao().loadPublishPermissionInfo(publishIds);
			Map<String, SceneType> sceneTypeMap = getPublishInfoDao().loadPublishSceneType(publishIds);
			for(Map.Entry<String, List<PermissionInfo>> entry:permissionInfoMap.entrySet()){
				List<PermissionInfo> permissionInfos = entry.getValue();
				for (PermissionInfo permissionInfo : permissionInfos) {
					// 1: 角色, 4: 权限标签
					if (permissionInfo.getType() == 1) {
						roleIds.add(permissionInfo.getViewerId());
					} else if (permissionInfo.getType() == 4) {
						// A label counts only if checkPermissionAvailable accepts it for the
						// publish's scene type; labels that fail are left out of
						// permLabelTargetMap and so contribute no users later.
						SceneType sceneType = sceneTypeMap.get(entry.getKey());
						boolean isAvailable=getPermissionLabelDao().checkPermissionAvailable(sceneType,permissionInfo.getViewerId());
						if(isAvailable){
							permLabelIds.add(permissionInfo.getViewerId());
						}
					}
				}
			}

			Map<String, List<PermissionLabelTarget>> permLabelTargetMap = new HashMap<String, List<PermissionLabelTarget>>(16);
			List<PermissionLabelTarget> publishLabelTargets = getPubPermissionLabelDao().loadTargetsByLabelIds(
					new ArrayList<String>(permLabelIds));
			if (CollectionUtils.isNotEmpty(publishLabelTargets)) {
				for (int i = 0; i < publishLabelTargets.size(); i++) {
					PermissionLabelTarget labelTarget = publishLabelTargets.get(i);
					List<PermissionLabelTarget> labelTargets = permLabelTargetMap.get(labelTarget.getPermLabelId());
					if (labelTargets == null) {
						labelTargets = new ArrayList<PermissionLabelTarget>(10);
						permLabelTargetMap.put(labelTarget.getPermLabelId(), labelTargets);
					}
					labelTargets.add(labelTarget);
					// Roles reached through a label are added to roleIds, so the single role
					// resolution below covers both direct and label roles.
					if (labelTarget.getTargetType() == PermTargetType.ROLE.getValue()) {
						roleIds.add(labelTarget.getTargetId());
					}
				}
			}
						
			Map<String,List<String>> roleUserMap = new HashMap<String, List<String>>(16);
			// Only valid roles are resolved, so an invalid role is missing from roleUserMap and
			// adds no users in the second pass.
			List<String> validRoleIds = IntegratedHelper.getValidRoleIds(new ArrayList<>(roleIds));
			for(String validRoleId:validRoleIds){				
				List<String> roleUserIds = IntegratedHelper.getUserIdsByRoleId(validRoleId);
				roleUserMap.put(validRoleId, roleUserIds);
				String roleName = IntegratedHelper.getRoleName(validRoleId);
				if(roleName != null){
					roleNames.add(roleName);
				}
			}
			
			// The second pass unions users per publish and replaces the seeded empty set; each
			// non-empty result is also added to allUserIds.
			for(Map.Entry<String, List<PermissionInfo>> entry:permissionInfoMap.entrySet()){
				List<PermissionInfo> permissionInfos = entry.getValue();
				Set<String> userIds = new HashSet<String>();
				for (PermissionInfo permissionInfo : permissionInfos) {
					int permType = permissionInfo.getType();
					// 0: 用户, 1: 角色, 4: 权限标签
					if (permType == 0) {
						userIds.add(permissionInfo.getViewerId());
					} else if (permType == 1) {
						List<String> roleUserIds = roleUserMap.get(permissionInfo.getViewerId());
						if(roleUserIds != null){
							userIds.addAll(roleUserIds);
						}
					} else if (permType == 4) {
						List<PermissionLabelTarget> labelTargets = permLabelTargetMap.get(permissionInfo.getViewerId());
						if (CollectionUtils.isEmpty(labelTargets)) {
							continue;
						}

						for (int i = 0; i < labelTargets.size(); i++) {
							PermissionLabelTarget labelTarget = labelTargets.get(i);
							if (labelTarget.getTargetType() == PermTargetType.USER.getValue()) {
								userIds.add(labelTarget.getTargetId());
							} else if (labelTarget.getTargetType() == PermTargetType.ROLE.getValue()){
								List<String> roleUserIds = roleUserMap.get(labelTarget.getTargetId());
								if (CollectionUtils.isNotEmpty(roleUserIds)) {
									userIds.addAll(roleUserIds);
								}
							}
						}
					}
				}
				permissionUserMap.put(entry.getKey(), userIds);
				if (CollectionUtils.isNotEmpty(userIds)) {
					allUserIds.addAll(userIds);
				}
			}
		
		} catch (SQLException e) {
			throw new LappException(e);
		}
		
	}

	public ThirdPartyConfig loadThirdPartyConfig() throws LappException, AbstractIntegratedException {
		try {
			return getLappDao().getThirdPartyConfig();
		} catch (SQLException e) {
			throw new LappException(e);
		}
	}

	/**
	 * In one required transaction, deletes the stored image file and then the row if it has an id.
	 * getThirdPartyConfig must return an object even when nothing is stored, since its fields are
	 * read without a null check.
	 */
	public void deleteThirdPartyConfig() throws AbstractIntegratedException, LappException{
		try {
			tx.beginRequired();
			ThirdPartyConfig oldThirdPartyConfig = getLappDao().getThirdPartyConfig();
			deleteImageFile(oldThirdPartyConfig.getAppImageFile());
			if (StringUtils.isNotBlank(oldThirdPartyConfig.getId())) {
				getLappDao().deleteThirdPartyConfig(oldThirdPartyConfig.getId());
			}
		} catch (AbstractIntegratedException e) {
			tx.markRollback();
			throw e;
		} catch (SQLException e) {
			tx.markRollback();
			throw new LappException(e);
		} finally {
			tx.end();
		}
	}

	/**
	 * Inserts the config when the stored one has no id, otherwise updates it. When the stored
	 * image is null or differs from the incoming value, the incoming value is treated as a
	 * temporary upload name and made persistent, and the old image file is deleted. For example,
	 * stored "img1" and incoming "tmpX" store a new persistent name and delete img1.
	 */
	public ThirdPartyConfig saveOrUpdateThirdPartyConfig(ThirdPartyConfig thirdPartyConfig) throws AbstractIntegratedException, LappException, ImglibException{
		try {
			tx.beginRequired();
			ThirdPartyConfig oldThirdPartyConfig = getLappDao().getThirdPartyConfig();
			if (oldThirdPartyConfig.getAppImageFile() == null || !oldThirdPartyConfig.getAppImageFile().equals(thirdPartyConfig.getAppImageFile())) {
				String tempFile = thirdPartyConfig.getAppImageFile();
				String appImageFile = convertTempToPersistentImageFile(tempFile);
				thirdPartyConfig.setAppImageFile(appImageFile);

				//删除旧的图片文件
				deleteImageFile(oldThirdPartyConfig.getAppImageFile());
			}

			if(StringUtils.isBlank(oldThirdPartyConfig.getId())){
				getLappDao().saveThirdPartyConfig(thirdPartyConfig);
			}else{
				getLappDao().updateThirdPartyConfig(thirdPartyConfig);
			}
			return thirdPartyConfig;
		} catch (AbstractIntegratedException e) {
			tx.markRollback();
			throw e;
		} catch (SQLException e) {
			tx.markRollback();
			throw new LappException(e);
		} finally {
			tx.end();
		}
	}
	
	private void deleteImageFile(String imageFileName){
		if (imageFileName == null) {
			return;
		}
		IFileUpdater file = FileFactory.newFileUpdater(userContext, PersistentFileType.IMAGE_LIBRARY, imageFileName);
		file.delete(); //不对异常进行抛出
	}

	/**
	 * 将临时存储的图片文件转换为永久存储的图片文件
	 * @param tempImageFile
	 * @throws ImglibException
	 */
	private String convertTempToPersistentImageFile(String tempImageFile) throws ImglibException {
		// A null temp name returns null without touching storage.
		if (tempImageFile == null) {
			return null;
		}
		IFile persistentFile = FileFactory.newPersistentFile(this.userContext, null, PersistentFileType.IMAGE_LIBRARY);
		IFileVisitor tempFileVisitor = FileFactory.newFileVisitor(TempFileType.UPLOAD, tempImageFile);
		InputStream sis = null;
		try {
			sis = tempFileVisitor.getInputStream();
			// The first stream is only used to sniff the image type; a type that is not recognized
			// raises ImageTypeException.
			if (ImageTypeUtil.getPicType(sis) == null ) {
				throw new ImageTypeException();
			}
			CloseUtil.close(sis);
			// The sniffing read consumed part of the first stream, so a fresh stream is opened for
			// the copy.
			sis = tempFileVisitor.getInputStream();
			persistentFile.write(new CopyWriteCall(sis, false), true);
		} catch (QingFileStorageLimitException e) {
			persistentFile.delete();
			throw new ImageFileSizeLimitException(e);
		} catch (IOException e) {
			persistentFile.delete();
			throw new ImglibException(e, "fail to persistent image file.");
		} finally {
			CloseUtil.close(sis);
		}
		return persistentFile.getName();
	}

	public void updatePublishLappConfigs(List<PublishLappConfig> publishLappConfigs) throws LappException, AbstractIntegratedException
	{
	    try
		{
			// All updates share one transaction, so one failure rolls back the whole batch.
			tx.beginRequired();
			for (PublishLappConfig publishLappConfig : publishLappConfigs)
			{
				getLappDao().updatePublishLappConfig(publishLappConfig);
			}
		} catch (AbstractIntegratedException e) {
			tx.markRollback();
			throw e;
		} catch (SQLException e) {
			tx.markRollback();
			throw new LappException(e);
		} finally {
			tx.end();
		}
	}

	/**
	 * Syncs stored publish lapp configs with the app types configured on the client. Stored types
	 * that are not configured are deleted and removed from the returned list, and configured types
	 * that are not stored are created and appended. Any failure is logged and rolled back, and an
	 * empty list is returned.
	 */
	public List<PublishLappConfig> loadPublishLappConfigs(List<LappUserContext.AppType> configedAppTypes){

		try {
			tx.beginRequired();
			List<PublishLappConfig> publishLappConfigs = getLappDao().loadPublishLappConfigs();
			List<LappUserContext.AppType> existedAppTypes = new ArrayList<>(publishLappConfigs.size());
			Map<LappUserContext.AppType,PublishLappConfig> publishLappConfigMap = new HashMap<>(16);

			for (PublishLappConfig publishLappConfig : publishLappConfigs){
				existedAppTypes.add(publishLappConfig.getAppType());
				publishLappConfigMap.put(publishLappConfig.getAppType(),publishLappConfig);
			}

			//删除手机端上不存在的应用
			for (LappUserContext.AppType existedAppType : existedAppTypes) {
				if(!configedAppTypes.contains(existedAppType)){
					getLappDao().deletePublishLappConfig(existedAppType);
					publishLappConfigs.remove(publishLappConfigMap.get(existedAppType));
				}
			}

			//保存数据库不存在但是手机端存在的应用
			int orderId = existedAppTypes.isEmpty() ? configedAppTypes.size() : 0;
			for (LappUserContext.AppType configedAppType : configedAppTypes){
				if (!existedAppTypes.contains(configedAppType)){
					// savePublishLappConfig returns null when its lock is not obtained, and that
					// value is appended as is.
					PublishLappConfig publishLappConfig = savePublishLappConfig(configedAppType,orderId);
					publishLappConfigs.add(publishLappConfig);
					if (orderId > 0){
						orderId --;
					}
				}
			}

			return publishLappConfigs;
		} catch (AbstractIntegratedException | LappException | SQLException e) {
			tx.markRollback();
			LogUtil.error("加载轻应用发布信息失败！", e);
		}finally {
			tx.end();
		}
		return new ArrayList<>();
	}

	private PublishLappConfig savePublishLappConfig(LappUserContext.AppType configedAppType,int orderId) throws AbstractIntegratedException, SQLException, LappException
	{
		ILock lock = null;
		PublishLappConfig publishLappConfig = null;
		try
		{
			// The per-app-type lock makes the check-then-insert below atomic across callers: the
			// table is re-read under the lock, and an existing row is returned instead of a
			// duplicate being inserted.
			lock = LockFactory.createLock(SAVE_LAPP_CONFIG_LOCK + configedAppType);
			boolean tryLock = lock.tryLock(5000);
			if (tryLock)
			{
				publishLappConfig = getLappDao().loadPublishLappConfig(configedAppType);
				if (publishLappConfig == null)
				{
					publishLappConfig = new PublishLappConfig();
					publishLappConfig.setAppType(configedAppType);
					publishLappConfig.setOrderId(orderId);
					String id = getLappDao().savePublishLappConfig(publishLappConfig);
					publishLappConfig.setId(id);
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, including lock errors, is wrapped in LappException, and the lock is
			// released in finally.
			throw new LappException(e);
		}
		finally
		{
			if (lock != null)
			{
				lock.unlock();
			}
		}
		return publishLappConfig;
	}

	private PublishLappConfigVO getPublishLappConfigVO(){
		// Work is done only while no VO has been chosen. The strategy fills the list and returns
		// the user context, and the first VO with a non-blank lapp user id is kept.
		if(initPublishLappConfigVO == null){
			List<PublishLappConfigVO> publishLappConfigVOs = new ArrayList<PublishLappConfigVO>();
			lappUserContext = getLappStrategyImpl().getLappUserContext(publishLappConfigVOs, userContext, dbExecutor, tx, scheduleEngine);
			for(PublishLappConfigVO publishLappConfigVO:publishLappConfigVOs){
				if(StringUtils.isNotBlank(publishLappConfigVO.getLappUserId()) && initPublishLappConfigVO == null){
					initPublishLappConfigVO = publishLappConfigVO;
				}
			}
		}
		return initPublishLappConfigVO;
	}

	private ILappStrategy getLappStrategyImpl() {
		// The strategy is looked up on every call; when none is registered a RuntimeException is
		// thrown.
		lappStrategy =  CustomStrategyRegistrar.getStrategy(ILappStrategy.class);
		if(lappStrategy == null)
		{
			throw new RuntimeException("cannot found the implement of ILappStrategy.");
		}
		return lappStrategy;
	}

	public PushRecordConfig loadPushRecordConfigInfo(String spaceId, int pushTargetType) throws AbstractIntegratedException, SQLException{
		return getLappDao().loadPushRecordConfigInfo(spaceId, pushTargetType);
	}

	/**
	 * Saves the push-record retention setting for a space and target type, applies it at once, and
	 * then manages the periodic clean-up task. Everything except the task scheduling runs in one
	 * required transaction that rolls back on any listed failure.
	 */
	public void saveLappPushRecordConfig(PushRecordConfig lappPushRecordConfig) throws SQLException, AbstractIntegratedException, PublishException, ParseException, PersistentModelParseException{
		try{
			tx.beginRequired();

			PushRecordConfig existLappStorageSetVO = getLappDao().loadPushRecordConfigInfo(lappPushRecordConfig.getSpaceId(), lappPushRecordConfig.getPushTargetType());
			// An existing row with strategy "all" is deleted rather than updated; when no row
			// exists, a new one is inserted with a generated primary key, whatever the strategy.
			if(existLappStorageSetVO != null){
				if(PushRecordSavingStrategy.all.toString().equals(lappPushRecordConfig.getStrategy())){
					getLappDao().deleteLappPushRecordConfig(lappPushRecordConfig);
				}else{
					getLappDao().updateLappPushRecordConfig(lappPushRecordConfig);
				}
			}else{
		    	lappPushRecordConfig.setId(getLappDao().createLappPushRecordPKId());
		    	getLappDao().saveLappPushRecordConfig(lappPushRecordConfig);
			}

			// A null config id applies the retention to every config of this space and target
			// type.
			deletePushRecordByConfigInfo(lappPushRecordConfig, null);
			// One clean-up task per space and target type, for example space "s1" and type 3 give
			// the key "s1_3".
			String taskKey = lappPushRecordConfig.getSpaceId() + "_" + lappPushRecordConfig.getPushTargetType();
			if(PushRecordSavingStrategy.time.toString().equals(lappPushRecordConfig.getStrategy())){
		    	// The time strategy starts a task that first runs after 1 day and then every 1
		    	// day. Storing it in the map returns the previous task for the key, which is
		    	// cancelled with interruption.
		    	scheduleWithFixedDelay = ThreadPoolManage.scheduleAtFixRate(new TimedClearUpTaskRunner(lappPushRecordConfig),
    					DELAY_SUBMIT_TIME, DELAY_SUBMIT_TIME, TimeUnit.DAYS);
		    	ScheduledFuture<?> previousTask = CLEAR_UP_TASKS.put(taskKey, scheduleWithFixedDelay);
		    	if(previousTask != null){
		    		previousTask.cancel(true);
		    	}
			}else{
				// Any strategy other than time cancels the clean-up of the same space and target
				// type, interrupting it if it is running.
				ScheduledFuture<?> previousTask = CLEAR_UP_TASKS.remove(taskKey);
				if(previousTask != null){
					previousTask.cancel(true);
				}
			}
		}catch(SQLException e){
	    	tx.markRollback();
	    	throw e;
	    }catch(AbstractIntegratedException e){
	    	tx.markRollback();
	    	throw e;
	    }catch (PublishException e) {
	    	tx.markRollback();
	    	throw e;
		} catch (ParseException e) {
			tx.markRollback();
			throw e;
		} catch (PersistentModelParseException e) {
			tx.markRollback();
			throw e;
		}finally{
	    	tx.end();
	    }
	}

	/**
	 * An inner class, so every run uses the enclosing instance's tx, executor and context,
	 * together with the retention config captured when it was saved. A changed setting needs a new
	 * save, which replaces this task.
	 */
	private class TimedClearUpTaskRunner implements Runnable{
		private PushRecordConfig lappPushRecordConfig;

		public TimedClearUpTaskRunner(PushRecordConfig lappPushRecordConfig){
			this.lappPushRecordConfig = lappPushRecordConfig;
		}

		@Override
		public void run() {
			try {
				// Each run applies the retention in its own required transaction; checked failures
				// only mark rollback and are neither logged nor rethrown.
				tx.beginRequired();
				deletePushRecordByConfigInfo(lappPushRecordConfig, null);
			} catch (PublishException e) {
				tx.markRollback();
			} catch (ParseException e) {
				tx.markRollback();
			} catch (SQLException e) {
				tx.markRollback();
			} catch (PersistentModelParseException e) {
				tx.markRollback();
			} catch (AbstractIntegratedException e) {
				tx.markRollback();
			} finally{
				tx.end();
			}
		}
	}

	public Map<String,String> loadFullPath(String pathCode,String publishId) throws SQLException, AbstractException{
		// Called so that lappUserContext and the first config VO are loaded. The context's user id
		// and type are preferred, the VO is the fallback, and both stay null when neither is
		// available.
		getPublishLappConfigVO();
		String lappUserId = null;
		String lappUserType = null;
		if(lappUserContext!=null && StringUtils.isNotEmpty(lappUserContext.getLappUserId())){
			lappUserId = lappUserContext.getLappUserId();
			lappUserType = lappUserContext.getLappUserType();
		}else if(initPublishLappConfigVO!=null){
			lappUserId = initPublishLappConfigVO.getLappUserId();
			lappUserType = initPublishLappConfigVO.getLappUserType();
		}
		//准备好接口需要的参数
		Map<String,String> paramMap = new HashMap<String,String>();
		paramMap.put("lappUserId", lappUserId);
		paramMap.put("lappUserType", lappUserType);

		//数据中心的id也需要传递到轻应用
		paramMap.put("datacenterUUID", getLappSyncDomain().getSyncedDatacenterUUID());

		// The publish id is sent as a one-element JSON array under "publishIds", together with the
		// lapp user and the synced datacenter UUID.
		Map<String,String> publishIdsParams = new HashMap<String,String>(16);
		List<String> publishIds = new ArrayList<String>(1);
		publishIds.add(publishId);
		publishIdsParams.put("publishIds", JsonUtil.encodeToString(publishIds));
		String result = LappHelper.postByForm(LappApiEnum.QING_LOAD_ANALYSIS_BY_ID_URL, null, publishIdsParams, paramMap);
		// An empty response is treated as an empty map, so "data" is null and the error branch
		// below logs the raw response.
		Map<String,List> resultMap = StringUtils.isEmpty(result) ? (Map<String,List>) Collections.EMPTY_MAP : JsonUtil.decodeFromString(result, Map.class);
		List<Map<String,String>> data = resultMap.get("data");
		Map<String,String> NameAndFullPath = new HashMap<String,String>(2);
		if(CollectionUtils.isNotEmpty(data)){
			// Only the first entry is read. Its directoryName is the path unless fullPathName is
			// present, in which case that list is joined with "/", for example ["Sales","East"]
			// gives "Sales/East".
			String fullPath = data.get(0).get("directoryName");
			// 有完整路径时优先使用完整路径
			if (data.get(0).containsKey("fullPathName")) {
				// fullPathName arrives as an untyped JSON value, so it is re-encoded and decoded
				// to obtain a List of strings.
				List<String> fullPathName = JsonUtil.decodeFromString(JsonUtil.encodeToString(data.get(0).get("fullPathName")),List.class);
				fullPath= String.join("/", fullPathName);
			}
			String publishName = data.get(0).get("name");
			NameAndFullPath.put("REF_PUBLISH_NAME_KEY", publishName);
			NameAndFullPath.put("REF_PUBLISH_FULL_PATH_KEY", fullPath);
		}else{
			LogUtil.error("获取移动端发布路径异常："+ result);
		}
		// Holds REF_PUBLISH_NAME_KEY and REF_PUBLISH_FULL_PATH_KEY, or is empty when the response
		// had no data.
		return NameAndFullPath;
	}

	public void deleteLappPushRecordConfigBySpaceId(String spaceId) throws AbstractIntegratedException, SQLException{
		// One config object is reused, switching only its target type, to delete the retention
		// rows of the YZJ_ROBOT, WXQYH_ROBOT, DINGDING_ROBOT and MISSION_CLOUD_SERVICE_ACCOUNT
		// targets for the space.
		PushRecordConfig lappPushRecordConfig = new PushRecordConfig();
		lappPushRecordConfig.setSpaceId(spaceId);
		lappPushRecordConfig.setPushTargetType(PushTargetType.YZJ_ROBOT.toPersistance());
		getLappDao().deleteLappPushRecordConfig(lappPushRecordConfig);

		lappPushRecordConfig.setPushTargetType(PushTargetType.WXQYH_ROBOT.toPersistance());
		getLappDao().deleteLappPushRecordConfig(lappPushRecordConfig);

		lappPushRecordConfig.setPushTargetType(PushTargetType.DINGDING_ROBOT.toPersistance());
		getLappDao().deleteLappPushRecordConfig(lappPushRecordConfig);

		lappPushRecordConfig.setPushTargetType(PushTargetType.MISSION_CLOUD_SERVICE_ACCOUNT.toPersistance());
		getLappDao().deleteLappPushRecordConfig(lappPushRecordConfig);
	}

	public void deletePushRecordByConfigInfo(PushRecordConfig lappPushRecordConfig, String configId) throws AbstractIntegratedException, SQLException, PublishException, PersistentModelParseException, ParseException{

		PushTargetType pushTargetType = PushTargetType.fromPersistance(lappPushRecordConfig.getPushTargetType());
		// The target type chooses the push domain that loads the configs of the space, optionally
		// limited to configId.
		AbstractLappSchedulePushDomain domain = LappSchedulePushDomainFactory.createDomain(pushTargetType, userContext, tx, dbExecutor, scheduleEngine);
		List<? extends AbstractLappSchedulePushConfigModel> lappSchedulePushConfigModels = domain.loadConfigInfo(lappPushRecordConfig.getSpaceId(), pushTargetType,configId);
		List<PushRecord> delPushRecordList = new ArrayList<PushRecord>(20);
		if(PushRecordSavingStrategy.time.toString().equals(lappPushRecordConfig.getStrategy())){
			String setValue = lappPushRecordConfig.getValue();
			// The time value has the form "amount,unitIndex". For example, "7,2" gives amount 7
			// and unit index 2, and that unit's Calendar field is moved back by 7 from now to form
			// the cutoff.
			String[] values = setValue.split(",");
			int value = Integer.parseInt(values[0]);
			int timeUnitIndex = Integer.parseInt(values[1]);
			Calendar calendar = Calendar.getInstance();
			com.dornemex.abi.publish.model.TimeUnit timeUnit = com.dornemex.abi.publish.model.TimeUnit.findTimeUnitByIndex(timeUnitIndex);

			calendar.add(timeUnit.getCalendarIndex(), -value);


			// For each config, the records selected by loadPushRecordNotInSpecifiedTime against
			// the cutoff are collected for deletion.
			for(AbstractLappSchedulePushConfigModel lappSchedulePushConfigModel:lappSchedulePushConfigModels){
				List<PushRecord> delPushRecordByTimeList = getLappDao().loadPushRecordNotInSpecifiedTime(
						lappSchedulePushConfigModel.getLappSchedulePushConfigModel().getId(), lappPushRecordConfig.getUserId(),calendar.getTime());
				delPushRecordList.addAll(delPushRecordByTimeList);
			}
		}else if(PushRecordSavingStrategy.number.toString().equals(lappPushRecordConfig.getStrategy())){
			// For the number strategy, configs with no more records than the limit get a null
			// boundary and are skipped. Other configs have records selected against the boundary
			// date.
			for(AbstractLappSchedulePushConfigModel lappSchedulePushConfigModel:lappSchedulePushConfigModels){
				String boundaryDate = findBoundaryDateByPushRecordInfo(lappPushRecordConfig, lappSchedulePushConfigModel);
				if(boundaryDate != null){
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					// The boundary is a push time string that must match "yyyy-MM-dd HH:mm:ss";
					// any other format throws ParseException to the caller.
					Date date = simpleDateFormat.parse(boundaryDate);
					List<PushRecord> delPushRecordByNum = getLappDao().loadPublishInfoByMonthLimit(
							lappSchedulePushConfigModel.getLappSchedulePushConfigModel().getId(), lappPushRecordConfig.getUserId(), date);
					delPushRecordList.addAll(delPushRecordByNum);
				}
			}
		}

		if(delPushRecordList.size() > 0){
			// Any other strategy, such as "all", collects nothing. Each collected record is
			// removed through deletePushRecord, including its publish info and exception log.
			for(PushRecord pushRecord: delPushRecordList){
				//删除推送记录
				deletePushRecord(pushRecord);
			}
		}
	}

	/**
	 * The value is the number of records to keep. When the stored count does not exceed it, null
	 * is returned. Otherwise the method walks back one month at a time and returns the push time
	 * of the last record collected, which the caller uses as the deletion boundary.
	 */
	public String findBoundaryDateByPushRecordInfo(PushRecordConfig lappStorageSetVO,
			AbstractLappSchedulePushConfigModel lappSchedulePushConfigModel) throws AbstractIntegratedException, SQLException {
		List<PushRecord> pushRecordList = new ArrayList<PushRecord>(20);
		Integer pushRecordCount = getLappDao().loadPublishInfoCount(
				lappSchedulePushConfigModel.getLappSchedulePushConfigModel().getId(), lappStorageSetVO.getUserId());
		int setValue = Integer.parseInt(lappStorageSetVO.getValue());
		if(setValue < pushRecordCount){
			// subTime holds a two-date window. Each loop adds a date one month earlier and queries
			// that window with the remaining budget, then drops the later date so the window
			// slides back one month.
			List<Date> subTime = new ArrayList<Date>(2);
			Calendar calendar = Calendar.getInstance();
			subTime.add(calendar.getTime());
			while (setValue > 0) {
				calendar.add(Calendar.MONTH, -1);
				subTime.add(calendar.getTime());
				List<PushRecord> pushRecords = getLappDao().selectPublishInfoByMonthLimit(
						lappSchedulePushConfigModel.getLappSchedulePushConfigModel().getId(), lappStorageSetVO.getUserId(), subTime, setValue);
				pushRecordList.addAll(pushRecords);
				// The budget shrinks by the records found. For example, keep 5 with 8 stored, 3
				// found in the first month and 2 in the second leaves 0, and the boundary is the
				// fifth collected record's push time.
				setValue -= pushRecords.size();
				subTime.remove(0);
			}
		}
		if(pushRecordList.size() > 0){
			return pushRecordList.get(pushRecordList.size() - 1).getPushTime();
		}else{
			return null;
		}
	}

	public List<PushRecord> loadPushRecordByStorageSetInfo(String configId) throws AbstractIntegratedException, SQLException{
		return getLappDao().loadAllPushRecordAndFileSize(configId);
	}
	/**
	 * 供分享模块批量加载轻应用v2配置时使用
	 * @param publishIds
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 * @throws PublishException
	 */
	public List<LappPublishVO> loadPublishInfoByPublishIds(List<String> publishIds) throws AbstractIntegratedException, SQLException, PublishException{
		List<LappPublishVO> lappPublishVOs = getLappDao().loadPublishInfoByPublishIds(publishIds);
		setPublishPermissionInfo(lappPublishVOs,Boolean.FALSE);
		return lappPublishVOs;
	}
	
	/**
	 * 从qingdb库拷贝数据表中的外部引用(如果没有),并且拷贝schema内容到缓存
	 * 
	 * @param newRefMap
	 * @param params
	 * @throws AbstractIntegratedException, SQLException, IOException, DashboardException
	 */
	public void copyOuterRefAndSchemaToCache(ReferenceMap newRefMap, Map<String, String> params)
			throws AbstractIntegratedException, SQLException, IOException, DashboardException {
		// 这里的dsbId跟常规微件里面的dsbId是一致的
		String configId = params.get("dsbId");
		// Rebuilds the original reference from the request parameters uid, refToId, fileKey and
		// outerRefKey. The caller's newRefMap must already carry its own outerRefKey and fileKey,
		// because both are used as destinations below.
		ReferenceMap oriRefMap = new ReferenceMap();
		oriRefMap.setUid(params.get("uid"));
		oriRefMap.setRefToId(params.get("refToId"));
		oriRefMap.setFileKey(params.get("fileKey"));
		oriRefMap.put("outerRefKey", params.get("outerRefKey"));

		IUserSession qingSession = SessionUtil.getUserSessionImpl();
		// When the session already holds the original's outer reference, it is copied to the new
		// key. Otherwise the references stored for this dashboard and uid under code 2 are cached
		// for the new map, and only when there are some.
		String outSideRef = qingSession.get(oriRefMap.get("outerRefKey"));
		if (null != outSideRef) {
			qingSession.set(newRefMap.get("outerRefKey"), outSideRef);
		} else {

			String refPK = getDsbTimingPushDao().loadRefPkId(configId, oriRefMap.getUid(),
					2);

			List<OutsideReference> outsideRefList = getDsbTimingPushDao().loadSchemaRef(refPK);
			
			if (outsideRefList.size() > 0) {
				DashboardModelUtil.cacheOuterRef(newRefMap, outsideRefList);
			}
		}

		// The original's schema is loaded with editSchema "1", serialized to XML bytes and saved
		// in the dashboard model book cache under the new map's file key.
		ModelBook modelBook = loadDsbRefSchema(configId, oriRefMap, "1");
		byte[] schemaContent = XmlUtil.toByteArray(modelBook.toXml());
		DashboardModelBookCache dashboardCache = new DashboardModelBookCache(newRefMap.getFileKey());
		dashboardCache.setValue(schemaContent);
		dashboardCache.save();
	}

	public Set<String> getHitNumberOfAllPath(List<String> publishIds,String currentType)throws AbstractIntegratedException, SQLException {
		return getLappDao().getHitNumberOfAllPath(publishIds,currentType);
	}
}
