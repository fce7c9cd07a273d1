/*
 * Lets a user in the Qing admin role list one user's themes, dashboards, publishes, email and
 * light-app pushes and collaboration spaces, move a chosen set of them to another user, and read
 * back the transfer history. queryDataByUserId gathers candidate rows from HandOverDao, filters
 * the publish groups against push records, sorts them and drops redundant bare theme rows.
 * handOver locks on the source owner, opens a transaction, records one operation and sends each
 * row through doHandOver to a routine for its source type. Those routines reassign ownership
 * through the DAOs, rename on name clashes, write HandOverSource and HandOverPublish rows tied to
 * the shared handOverOpeationId, and re-create scheduled jobs under the receiver. Every other DAO
 * and domain is built lazily from the constructor's context, transaction, executor and schedule
 * engine, and then reused for the object's life.
 */
package com.dornemex.abi.manage.handover.domain;

import com.dornemex.abi.collaboration.domain.CollaborationSpaceDomain;
import com.dornemex.abi.collaboration.model.CollaborationSpacePO;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.lock.ILock;
import com.dornemex.abi.common.lock.LockFactory;
import com.dornemex.abi.common.ref.model.PathModel;
import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.systemvar.SystemVarType;
import com.dornemex.abi.core.exception.PersistentModelTooModernException;
import com.dornemex.abi.dashboard.dao.DashboardDao;
import com.dornemex.abi.dashboard.domain.DashboardDesignDomain;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;
import com.dornemex.abi.dashboard.model.DashboardModel;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.dashboard.reference.IRefHandler;
import com.dornemex.abi.dashboard.reference.impl.RefHandlerFactory;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.data.model.designtime.ExtractConfig;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFileUpdater;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.ResourceFromType;
import com.dornemex.abi.filesystem.stream.EncryptedStreamUtil;
import com.dornemex.abi.handover.exception.HandOverEncryptedLicenseException;
import com.dornemex.abi.handover.exception.HandOverException;
import com.dornemex.abi.handover.exception.HandOverFileStorageLimitException;
import com.dornemex.abi.handover.exception.HandOverNoPermissionException;
import com.dornemex.abi.handover.exception.HandOverNotGetLappOpenIdException;
import com.dornemex.abi.handover.exception.HandOverSourceNotExistException;
import com.dornemex.abi.handover.exception.IsInHandOveringException;
import com.dornemex.abi.handover.exception.NothingToHandOverException;
import com.dornemex.abi.handover.model.HandOverOpeation;
import com.dornemex.abi.handover.model.HandOverPublish;
import com.dornemex.abi.handover.model.HandOverRecordOperationVO;
import com.dornemex.abi.handover.model.HandOverRecordVO;
import com.dornemex.abi.handover.model.HandOverSource;
import com.dornemex.abi.handover.model.HandOverVO;
import com.dornemex.abi.handover.model.PublishTypeEnum;
import com.dornemex.abi.handover.model.SourceTypeEnum;
import com.dornemex.abi.imagelibrary.dao.ImageLibraryDao;
import com.dornemex.abi.imagelibrary.exception.CategoryDuplicateNameException;
import com.dornemex.abi.imagelibrary.exception.ImageNotFoundException;
import com.dornemex.abi.imagelibrary.imexport.model.NameSpace;
import com.dornemex.abi.imagelibrary.model.CategoryTypeEnum;
import com.dornemex.abi.imagelibrary.model.ImageCategory;
import com.dornemex.abi.imagelibrary.model.ImageModel;
import com.dornemex.abi.manage.dao.IThemeDao;
import com.dornemex.abi.manage.dao.IThemeGroupDao;
import com.dornemex.abi.manage.dao.impl.ThemeDaoImpl;
import com.dornemex.abi.manage.dao.impl.ThemeGroupDaoImpl;
import com.dornemex.abi.manage.domain.impl.SubjectManageDomain;
import com.dornemex.abi.manage.exception.EncryptedLicenseCheckException;
import com.dornemex.abi.manage.exception.ThemeGroupDuplicateNameException;
import com.dornemex.abi.manage.handover.dao.HandOverDao;
import com.dornemex.abi.manage.model.ThemeGroupPO;
import com.dornemex.abi.manage.model.ThemeGroupVO;
import com.dornemex.abi.manage.model.ThemePO;
import com.dornemex.abi.manage.model.ThemeVO;
import com.dornemex.abi.message.domain.MessageDomain;
import com.dornemex.abi.message.exception.MessageException;
import com.dornemex.abi.message.exception.MessageParamErrorException;
import com.dornemex.abi.message.model.AppTypeEnum;
import com.dornemex.abi.message.model.BizTypeEnum;
import com.dornemex.abi.message.model.MessageLevelTypeEnum;
import com.dornemex.abi.message.model.MessageTypeEnum;
import com.dornemex.abi.message.model.vo.SaveMessageVo;
import com.dornemex.abi.publish.dao.DashboardPublishDao;
import com.dornemex.abi.publish.dao.PublishInfoDao;
import com.dornemex.abi.publish.dao.PublishPermissionDao;
import com.dornemex.abi.publish.domain.CommonPublishDomain;
import com.dornemex.abi.publish.exception.PublishNotFoundException;
import com.dornemex.abi.publish.exception.PublishScheduleModelException;
import com.dornemex.abi.publish.lapp.model.LappSchedulePushConfigModel;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.target.AbstractPublishTargetDomain;
import com.dornemex.abi.publish.target.PublishTargetDomainFactory;
import com.dornemex.abi.publish.target.dsbtimingpush.dao.DsbTimingPushDao;
import com.dornemex.abi.publish.target.email.domain.EmailConfigManageDomain;
import com.dornemex.abi.publish.target.email.model.EmailConfig;
import com.dornemex.abi.publish.target.lapp.dao.LappDao;
import com.dornemex.abi.publish.target.lapp.strategy.ILappStrategy;
import com.dornemex.abi.publish.thumbnail.domain.ThumbnailDomain;
import com.dornemex.abi.publish.thumbnail.model.ThumbnailInfo;
import com.dornemex.abi.publish.util.PublishUtil;
import com.dornemex.abi.push.email.dao.EmailSenderDao;
import com.dornemex.abi.push.email.model.EmailSenderVO;
import com.dornemex.abi.resource.AbstractResourceManager;
import com.dornemex.abi.resource.ResourceManagerFactory;
import com.dornemex.abi.resource.domain.ResourceInfoDomain;
import com.dornemex.abi.resource.exception.ResourceManagementException;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.schedule.exception.ScheduleEngineException;
import com.dornemex.abi.schedule.exception.ScheduleModelParseException;
import com.dornemex.abi.schedule.model.AbstractJobParam;
import com.dornemex.abi.schedule.model.Schedule;
import com.dornemex.abi.schema.dao.SchemaManageDao;
import com.dornemex.abi.schema.model.SchemaBO;
import com.dornemex.abi.subject.dao.ISubjectDao;
import com.dornemex.abi.subject.dao.impl.SubjectDaoImpl;
import com.dornemex.abi.subject.model.SubjectBO;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HandOverDomain {

	/**
	 * Identity of the caller; getUserId supplies the admin recorded as the operation's creator and
	 * named in the messages, and the context is handed to every lazily built domain.
	 */
	private UserContext userContext;
	
	/**
	 * handOver begins this transaction with beginRequired, marks it for rollback on any caught
	 * exception and ends it in its finally block; the same object is given to the nested domains
	 * built below.
	 */
	private ITransactionManagement tx;
	
	private IDBExecutor dbExecutor;
	
	/**
	 * Used to delete and re-save jobs so timed theme extracts, pushes and thumbnail refreshes run
	 * under the receiving user after a transfer.
	 */
	private IScheduleEngine scheduleEngine;
	
	private ResourceInfoDomain resourceInfoDomain;
	
	private CommonPublishDomain commonPublishDomain;
	
	private EmailConfigManageDomain emailConfigManageDomain;
	
	private DashboardDesignDomain dashboardDesignDomain;
	
	private MessageDomain messageDomain;
	
	private SubjectManageDomain subjectManageDomain;
	
	private HandOverDao handOverDao;
	
	private IThemeGroupDao themeGroupDao;
	
	private IThemeDao iThemeDao;
	
	private ISubjectDao iSubjectDao;
	
	private LappDao lappDao;
	
	private ImageLibraryDao imageLibraryDao;
	
	private PublishInfoDao publishInfoDao;
	
	private ThumbnailDomain thumbnailDomain;
	
	private SchemaManageDao schemaDao;
	
	private EmailSenderDao emailSenderDao;
	
	private DashboardDao dashboardDao;
	
	private DashboardPublishDao dashboardPublishDao;
	
	private DsbTimingPushDao dsbTimingPushDao; 
	
	private PublishPermissionDao publishPermissionDao;
	
	/**
	 * Id returned by insertHandOverOpeation at the start of handOver; each HandOverSource written
	 * afterwards and both saved messages reference it, so it must be set before doHandOver and
	 * saveMessage run, and an instance holds only one operation's id at a time.
	 */
	private String handOverOpeationId;
	
	private CollaborationSpaceDomain spaceDomain;
	
	/**
	 * Prefix of the per-owner lock key, e.g. owner u1 gives hand.over.u1, so a second transfer
	 * from the same owner fails its tryLock while the first still holds the lock.
	 */
	private static final String HAND_OVER_LOCK_KEY = "hand.over.";
	
	/**
	 * Source name value treated as a deleted marker: such names are skipped in message titles and
	 * stored as null in HandOverSource.
	 */
	private static final String HAS_DELETED = " ";
	
	/**
	 * Cache of reference handlers, at most one per RefTypeEnum value, filled on demand by
	 * getRefHandler.
	 */
	private Map<RefTypeEnum, IRefHandler> refHandlerMap;
	
	/**
	 * Only these four collaborators are stored here; every DAO and domain field starts null and is
	 * built by its getter on first use.
	 */
	public HandOverDomain(UserContext userContext, ITransactionManagement tx, IDBExecutor dbExecutor, IScheduleEngine scheduleEngine) {
		this.userContext = userContext;
		this.tx = tx;
		this.dbExecutor = dbExecutor;
		this.scheduleEngine = scheduleEngine;
	}
	
	/**
	 * Builds the DAO on the first call and returns that same instance afterwards; the getters
	 * below follow the same pattern, each bound to this object's executor and, where needed, its
	 * context and transaction.
	 */
	private PublishPermissionDao getPublishPermissionDao() {
		if (publishPermissionDao == null) {
			publishPermissionDao = new PublishPermissionDao(dbExecutor);
		}
		return publishPermissionDao;
	}
	
	private HandOverDao getHandOverDao() {
		if (handOverDao == null) {
			handOverDao = new HandOverDao(this.userContext, this.dbExecutor);
		}
		return handOverDao;
	}
	
	private IThemeGroupDao getThemeGroupDao() {
		if (themeGroupDao == null) {
			themeGroupDao = new ThemeGroupDaoImpl(this.dbExecutor);
		}
		return themeGroupDao;
	}
	
	private IThemeDao getThemeDao() {
		if (iThemeDao == null) {
			iThemeDao = new ThemeDaoImpl(this.dbExecutor);
		}
		return iThemeDao;
	}
	
	/**
	 * The resource manager is created from the user context once, and the wrapping
	 * ResourceInfoDomain gives the file-storage checks used after each file move.
	 */
	private ResourceInfoDomain getResourceInfoDomain() {
		if (resourceInfoDomain == null) {
			AbstractResourceManager resourceManager = ResourceManagerFactory.createResourceManager(userContext);
			resourceInfoDomain = new ResourceInfoDomain(resourceManager);
		}
		return resourceInfoDomain;
	}
	
	private CommonPublishDomain getCommonPublishDomain () {
		if (commonPublishDomain == null) {
			commonPublishDomain = new CommonPublishDomain(userContext, tx, dbExecutor);
		}
		return commonPublishDomain;
	}
	
	/**
	 * Returns the email configuration domain used to load email configs by business id; its fourth
	 * constructor argument is passed as null.
	 */
	private EmailConfigManageDomain getPublishManageDomain() {
		if (emailConfigManageDomain == null) {
			emailConfigManageDomain = new EmailConfigManageDomain(userContext, tx, dbExecutor, null);
		}
		return emailConfigManageDomain;
	}
	
	private MessageDomain getMessageDomain() {
		if (messageDomain == null) {
			messageDomain = new MessageDomain(userContext, tx, dbExecutor);
		}
		return messageDomain;
	}
	
	private SubjectManageDomain getSubjectManageDomain() {
		if (subjectManageDomain == null) {
			subjectManageDomain = new SubjectManageDomain(this.userContext, this.tx, this.dbExecutor, scheduleEngine);
		}
		return subjectManageDomain;
	}
	
	private ISubjectDao getSubjectDao() {
		if (iSubjectDao == null) {
			iSubjectDao = new SubjectDaoImpl(this.dbExecutor);
		}
		return iSubjectDao;
	}
	
	private LappDao getLappDao() {
		if (lappDao == null) {
			lappDao = new LappDao(this.dbExecutor);
		}
		return lappDao;
	}
	
	/**
	 * Used only to load dashboard models when images referenced by a dashboard are migrated; the
	 * fourth constructor argument is null.
	 */
	private DashboardDesignDomain getDashboardDesignDomain() {
		if (dashboardDesignDomain == null) {
			dashboardDesignDomain = new DashboardDesignDomain(this.userContext, this.tx, this.dbExecutor, null);
		}
		return dashboardDesignDomain;
	}
	
	private ImageLibraryDao getImageLibraryDao() {
		if (imageLibraryDao == null) {
			imageLibraryDao = new ImageLibraryDao(this.dbExecutor);
		}
		return imageLibraryDao;
	}
	
	private PublishInfoDao getPublishInfoDao() {
		if (publishInfoDao == null) {
			publishInfoDao = new PublishInfoDao(this.dbExecutor);
		}
		return publishInfoDao;
	}
	
	public ThumbnailDomain getThumbnailDomain() {
		if (thumbnailDomain == null) {
			thumbnailDomain = new ThumbnailDomain(this.userContext, this.tx, this.dbExecutor , this.scheduleEngine);
		}
		return thumbnailDomain;
	}
	
	private SchemaManageDao getSchemaDao () {
		if (schemaDao == null) {
			schemaDao = new SchemaManageDao(this.dbExecutor);
		}
		return schemaDao;
	}
	
	private EmailSenderDao getEmailSenderDao () {
		if (emailSenderDao == null) {
			emailSenderDao = new EmailSenderDao(this.dbExecutor);
		}
		return emailSenderDao;
	}
	
	private DashboardDao getDashboardDao() {
		if (dashboardDao == null) {
			dashboardDao = new DashboardDao(this.dbExecutor);
		}
		return dashboardDao;
	}
	
	/**
	 * Creates the EnumMap on first use and asks RefHandlerFactory only on a cache miss, so each
	 * reference type's handler is created once per instance.
	 */
	private IRefHandler getRefHandler(RefTypeEnum refType) {
		if(refHandlerMap == null) {
			refHandlerMap = new EnumMap<RefTypeEnum, IRefHandler>(RefTypeEnum.class);
		}
		IRefHandler refHandler = refHandlerMap.get(refType);
		if(refHandler == null) {
			refHandler = RefHandlerFactory.createHandler(refType, dbExecutor, 
					userContext, tx);
			refHandlerMap.put(refType, refHandler);
		}
		return refHandler;
	}
	
	public DashboardPublishDao getDashboardPublishDao() {
		if (dashboardPublishDao == null) {
			dashboardPublishDao = new DashboardPublishDao(dbExecutor);
		}
		return dashboardPublishDao;
	}
	
	private DsbTimingPushDao getDsbTimingPushDao() {
		if (dsbTimingPushDao == null) {
			dsbTimingPushDao = new DsbTimingPushDao(dbExecutor);
		}
		return dsbTimingPushDao;
	}
	
	/**
	 * Collaboration space domain; its constructor takes the transaction first and the context
	 * last, unlike the other domains here.
	 */
	private CollaborationSpaceDomain getCollaborationSpaceDomain() {
		if(spaceDomain == null) {
			spaceDomain = new CollaborationSpaceDomain(this.tx, dbExecutor, userContext);
		}
		return spaceDomain;
	}
	
	/**
	 * 通过用户id查询移交数据信息
	 * @param userId
	 * @return
	 * @throws AbstractIntegratedException 
	 * @throws SQLException 
	 */
	public List<HandOverVO> queryDataByUserId(String userId) throws AbstractIntegratedException, SQLException, HandOverNoPermissionException {
		// Callers outside the Qing admin role get HandOverNoPermissionException before any query
		// runs.
		if (!IntegratedHelper.isCurrentUserInQingAdminRole()) {
			throw new HandOverNoPermissionException();
		}
		List<HandOverVO> handOverVOs = new ArrayList<HandOverVO>(10);
		List<String> publishIds = new ArrayList<String>(16);

		// 我的主题下的发布
		List<HandOverVO> ownPublishHandOver =  getHandOverDao().queryOwnThemePublishDataByUserId(userId);
		// publishIds and publishHandOverMap are scratch buffers reused for all three publish
		// groups; each group's list is rewritten in place by getResultHandOver.
		Map<String, List<HandOverVO>> publishHandOverMap = new HashMap<String, List<HandOverVO>>(16);
		this.buildPublishIdAndHandOverMap(publishIds, ownPublishHandOver, publishHandOverMap);
		this.getResultHandOver(publishIds, ownPublishHandOver, publishHandOverMap);

		// Repeats the same filter for the indirect group; without the clear calls, ids and rows
		// from the previous group would leak into this one.
		List<HandOverVO> indirectPublishHandOver = getHandOverDao().queryIndirectThemePublishDataByUserId(userId);
		publishIds.clear();
		publishHandOverMap.clear();
		this.buildPublishIdAndHandOverMap(publishIds, indirectPublishHandOver, publishHandOverMap);
		this.getResultHandOver(publishIds, indirectPublishHandOver, publishHandOverMap);
		
		// Third publish group, filtered the same way after clearing the buffers again.
		List<HandOverVO> embeddedPublishHandOver = getHandOverDao().queryEmbeddedPublishDataByUserId(userId);
		publishIds.clear();
		publishHandOverMap.clear();
		this.buildPublishIdAndHandOverMap(publishIds, embeddedPublishHandOver, publishHandOverMap);
		this.getResultHandOver(publishIds, embeddedPublishHandOver, publishHandOverMap);
		
		// Push rows are not filtered against push records: own pushes come deduplicated from
		// queryOwnThemePushDataByUserId, and the other two groups are used as the DAO returns
		// them.
		List<HandOverVO> ownPushHandOver = queryOwnThemePushDataByUserId(userId);

		List<HandOverVO> indirectPushHandOver = getHandOverDao().queryIndirectThemePushDataByUserId(userId);

		List<HandOverVO> embeddedPushHandOver = getHandOverDao().queryEmbeddedPushDataByUserId(userId);
		
		List<HandOverVO> spaceHandOver = getHandOverDao().querySpaceDataByUserId(userId);
		
		// The group order built here lasts only until the sort below; HandOverVO's own ordering
		// decides the final list.
		handOverVOs.addAll(ownPublishHandOver);
		handOverVOs.addAll(indirectPublishHandOver);
		handOverVOs.addAll(embeddedPublishHandOver);
		handOverVOs.addAll(ownPushHandOver);
		handOverVOs.addAll(indirectPushHandOver);
		handOverVOs.addAll(embeddedPushHandOver);
		handOverVOs.addAll(spaceHandOver);
		
		// Sorting comes before cleanList because cleanList compares a bare theme row only with
		// rows after it, so a bare row sorted behind its matching row would be kept.
		Collections.sort(handOverVOs);
		this.cleanList(handOverVOs);
		return handOverVOs;
	}
	
	/**
	 * Merges four push queries into a HashSet, so rows equal under HandOverVO's equals appear
	 * once; the resulting list order is not defined.
	 */
	private List<HandOverVO> queryOwnThemePushDataByUserId(String userId) throws AbstractIntegratedException, SQLException {
		Set<HandOverVO> voSet = new HashSet<HandOverVO>(10);
		voSet.addAll(getHandOverDao().queryThemeEmailPush(userId));
		voSet.addAll(getHandOverDao().queryPublishEmailPush(userId));
		voSet.addAll(getHandOverDao().queryThemeLappPush(userId));
		voSet.addAll(getHandOverDao().queryPublishLappPush(userId));
		List<HandOverVO> voList = new ArrayList<HandOverVO>(voSet);
		return voList;
	}
	
	/**
	 * 移除推送记录中已存在的发布，剩余的移交数据回填到列表中
	 * @param publishIds
	 * @param ownPublishHandOver
	 * @param ownPublishHandOverMap
	 * @throws SQLException 
	 * @throws AbstractIntegratedException 
	 */
	private void getResultHandOver(List<String> publishIds, List<HandOverVO> ownPublishHandOver, Map<String, List<HandOverVO>> ownPublishHandOverMap) 
			throws AbstractIntegratedException, SQLException {
		// A group with no type "2" publishes needs no filtering, and its list is left exactly as
		// loaded, order included.
		if (CollectionUtils.isEmpty(publishIds)) {
			return;
		}
		// Every publish id the DAO returns for this batch is removed from the map, taking all rows
		// of that publish with it.
		List<String> ownNotExistsPublishIds = getHandOverDao().queryPublishIdsFromPushRecordInBatch(publishIds);

		for (String publishId : ownNotExistsPublishIds) {
			ownPublishHandOverMap.remove(publishId);
		}
		// The caller's list object is rebuilt from the map, so rows of other publish types
		// survive, grouped by pubId in HashMap order; e.g. rows P1(type 2), P2, P1 with P1
		// returned above leave only P2.
		ownPublishHandOver.clear();
		for (Map.Entry<String, List<HandOverVO>> ownPublishHandOverEntry : ownPublishHandOverMap.entrySet()) {
			ownPublishHandOver.addAll(ownPublishHandOverEntry.getValue());
		}
	}
	
	/**
	 * 收集轻应用发布的id，并按发布id对移交数据分组
	 * @param publishIds
	 * @param ownPublishHandOver
	 * @param ownPublishHandOverMap
	 */
	private void buildPublishIdAndHandOverMap(List<String> publishIds, List<HandOverVO> ownPublishHandOver, Map<String, List<HandOverVO>> ownPublishHandOverMap) {
		// Every row is grouped under its pubId, but only rows whose publishToType is the string
		// "2" add their id to the batch list, once per such row.
		for (HandOverVO handOverVO : ownPublishHandOver) {
			if ("2".equals(handOverVO.getPublishToType())) {
				publishIds.add(handOverVO.getPubId());
			}
			// Creates the bucket on the first sight of a pubId; a null pubId is an allowed HashMap
			// key and gets its own bucket.
			if (ownPublishHandOverMap.get(handOverVO.getPubId()) == null) {
				ownPublishHandOverMap.put(handOverVO.getPubId(), new ArrayList<HandOverVO>(16));
			}
			ownPublishHandOverMap.get(handOverVO.getPubId()).add(handOverVO);
		}
	}

	
	/**
	 * 移交列表中的数据
	 * @param handOverVOs
	 * @param toUserId
	 * @param publishedRuntimeUrl
	 * @param paramPathPrefix
	 * @param publishAppTypeMap
	 * @return 移交的发布实体ID
	 * @throws AbstractIntegratedException
	 * @throws HandOverException
	 */
	public Set<String> handOver(
			List<HandOverVO> handOverVOs,
			String toUserId,
			String publishedRuntimeUrl,
			String paramPathPrefix,
			Map<String, String> publishAppTypeMap 
			) throws AbstractIntegratedException,
			HandOverException {
		
		// The acting admin, recorded as the operation's creator and named in both messages.
		String userId = this.userContext.getUserId();
		if (!IntegratedHelper.isCurrentUserInQingAdminRole()) {
			throw new HandOverNoPermissionException();
		}

		
		// Files queued by updateSubjectSchedule during the transfer; the finally block deletes
		// them whether the transaction commits or rolls back.
		List<String> dataModelingQSGarbage = new ArrayList<String>();
		
		ILock lock = null;
		try {
			// The HANDOVER encrypted-stream flag stays set for the whole transfer and is cleared
			// in the finally block, including on failure.
			EncryptedStreamUtil.setEncryptedFlag(EncryptedStreamUtil.EncryptedType.HANDOVER);
			// The owner is taken from the first row only, and every row is then handled as
			// belonging to that creator; an empty list makes get(0) throw, which the generic catch
			// wraps in HandOverException.
			String owerUserId = handOverVOs.get(0).getSourceCreatorId();
			ILock ownerLock = LockFactory.createLock(HandOverDomain.HAND_OVER_LOCK_KEY + owerUserId);
			// If the owner's lock is not obtained the call fails with IsInHandOveringException,
			// and since lock is still null the finally block neither ends the transaction nor
			// unlocks.
			boolean falg = ownerLock.tryLock(1000L);
			if (!falg) {
				throw new IsInHandOveringException();
			}
			// lock is assigned only after success; the finally block uses it as the sign that both
			// the lock and the transaction were started.
			lock = ownerLock;
			
			// The transaction begins after the lock, so every write below, from the operation row
			// through the two messages, commits or rolls back together.
			tx.beginRequired();
			HandOverOpeation handOverOpeation = new HandOverOpeation();
			handOverOpeation.setCreatorId(userId);
			handOverOpeation.setFromUserId(owerUserId);
			handOverOpeation.setToUserId(toUserId);
			// The id goes into the field before doHandOver because every HandOverSource insert and
			// saveMessage read it from there.
			this.handOverOpeationId = getHandOverDao().insertHandOverOpeation(handOverOpeation);
			// Maps each row's index to the publish and push names moved with it; doHandOver fills
			// it and the title loop reads it by the same index.
			Map<Integer, List<String>> handOverNameMap = new HashMap<Integer, List<String>>();
			
			Set<String> handOverLappPublishIds = this.doHandOver(
					handOverVOs, toUserId, publishedRuntimeUrl, paramPathPrefix, publishAppTypeMap, owerUserId, handOverNameMap, dataModelingQSGarbage);
			StringBuilder handOverSourceNames = new StringBuilder();
			int countNum = 0 ;
			int totalNum = handOverVOs.size();
			// Collects at most three quoted names, each followed by 、, skipping empty or
			// deleted-marker source names; e.g. rows A (with pushes p1 to p4) and B give
			// “A”、“p1”、“p2”、 and totalNum 2+4=6, because the loop stops once three names are
			// taken.
			for (int i = 0 ; i < handOverVOs.size() && countNum < 3 ; i ++) {
				HandOverVO handOverVO = handOverVOs.get(i);
				if (StringUtils.isNotEmpty(handOverVO.getSourceName()) && !HandOverDomain.HAS_DELETED.equals(handOverVO.getSourceName())) {
					handOverSourceNames.append("“").append(handOverVO.getSourceName()).append("”、");
					countNum ++ ;
				}
				
				List<String> handOverNameList = handOverNameMap.get(i);
				if (CollectionUtils.isNotEmpty(handOverNameList)) {
					totalNum += handOverNameList.size();
					for (int j = 0 ; j < handOverNameList.size() && countNum < 3 ; j++, countNum++) {
						handOverSourceNames.append("“").append(handOverNameList.get(j)).append("”、");
					}
				}
			}
			// Removes the single trailing 、 left after the last appended name.
			if (handOverSourceNames.length() > 0) {
				handOverSourceNames.delete(handOverSourceNames.length() - 1, handOverSourceNames.length());
			}
			
			// Each title comes from the ABI_THEME message bundle, with the third argument as
			// default text, and its $param placeholders are filled by plain string replacement.
			String messageTitleTo = Messages.getMLS(userContext, "messageTitleHandOverTo", "轻分析管理员“$param1”向您移交了$param2", Messages.ProjectName.ABI_THEME).replace("$param1", IntegratedHelper.getUserName(userId)).replace("$param2", handOverSourceNames);
			String messageTitleFrom = Messages.getMLS(userContext, "messageTitleHandOverFrom", "轻分析管理员“$param1”将$param2", Messages.ProjectName.ABI_THEME).replace("$param1", IntegratedHelper.getUserName(userId)).replace("$param2", handOverSourceNames);
			// Only when more than three items were counted does the suffix with the total get
			// appended to both titles.
			if (totalNum > 3) {
				messageTitleTo += Messages.getMLS(userContext, "messageTitleHandOverCommon", "等$param3项内容", Messages.ProjectName.ABI_THEME).replace("$param3", totalNum + "");
				messageTitleFrom += Messages.getMLS(userContext, "messageTitleHandOverCommon", "等$param3项内容", Messages.ProjectName.ABI_THEME).replace("$param3", totalNum + "");
			}
			// Only the owner's title also names the receiver.
			messageTitleFrom  += Messages.getMLS(userContext, "messageTitleHandOverToUser", "移交给了“$param4”", Messages.ProjectName.ABI_THEME).replace("$param4", IntegratedHelper.getUserName(toUserId));
			
			
			// Both messages are written inside the same transaction and carry the operation id as
			// business id.
			saveMessage(toUserId, messageTitleTo);
			saveMessage(owerUserId, messageTitleFrom);
			
			return handOverLappPublishIds;
		} catch (AbstractIntegratedException e) {
			tx.markRollback();
			throw e;
		} catch (SQLException e) {
			tx.markRollback();
			throw new HandOverException(e);
		} catch (HandOverException e) {
			tx.markRollback();
			throw e;
		} catch (Exception e) {
			tx.markRollback();
			throw new HandOverException(e);
		} finally {
			if (lock != null) {
				tx.end();
			}
			EncryptedStreamUtil.clearEncryptedFlag();
			clearDataModelingQSGarbage(dataModelingQSGarbage);
			if (lock != null) {
				lock.unlock();
			}
		}
	}
	
	/**
	 * Deletes each queued DATAMODELING_QS file path with deleteIgnoreUserId; an empty list does
	 * nothing.
	 */
	private void clearDataModelingQSGarbage(List<String> dataModelingQSGarbage) {
		for (String filePath : dataModelingQSGarbage) {
			IFileUpdater fileUpdater = FileFactory.newFileUpdater(userContext, PersistentFileType.DATAMODELING_QS, filePath);
			fileUpdater.deleteIgnoreUserId();
		}
	}
	
	/**
	 * Saves a normal-level business message for one receiver, tagged as a hand-over message with
	 * handOverOpeationId as business id; the NoTx variant is called from inside handOver's open
	 * transaction.
	 */
	private void saveMessage(String toUserId, String messageTitle) throws
	AbstractIntegratedException, SQLException, MessageParamErrorException {
		List<String> messageReceiverIdList = new ArrayList<String>();
		messageReceiverIdList.add(toUserId);
		SaveMessageVo saveMessageVo = new SaveMessageVo();
		saveMessageVo.setMessageLevel(MessageLevelTypeEnum.NORMAL_LEVEL);
		saveMessageVo.setMessageType(MessageTypeEnum.BIZ_NEWS);
		saveMessageVo.setMessageTitle(messageTitle);
		saveMessageVo.setBizId(this.handOverOpeationId);
		saveMessageVo.setAppType(AppTypeEnum.qing);
		saveMessageVo.setBizType(BizTypeEnum.HAND_OVER_NEWS);
		saveMessageVo.setReceiverIdList(messageReceiverIdList);
		getMessageDomain().saveMessageNoTx(saveMessageVo);
	}
	
	/**
	 * hand over
	 * @param handOverVOs
	 * @param toUserId
	 * @param publishedRuntimeUrl
	 * @param paramPathPrefix
	 * @throws HandOverException
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 * @throws ScheduleEngineException
	 * @throws ScheduleModelParseException
	 */
	private Set<String> doHandOver(
			List<HandOverVO> handOverVOs,
			String toUserId,
			String publishedRuntimeUrl,
			String paramPathPrefix,
			Map<String, String> publishAppTypeMap,
			String owerUserId,
			Map<Integer, List<String>> handOverNameMap,
			List<String> dataModelingQSGarbage
			) throws HandOverException,
			AbstractIntegratedException, SQLException,
			ScheduleEngineException, ScheduleModelParseException {
		// Makes sure the receiver has a collaboration space before any asset is moved, creating a
		// personal one when the query returns null.
		CollaborationSpacePO spacePO = this.getCollaborationSpaceDomain().queryCollaborationSpace(toUserId);
		if (spacePO == null) {
			this.getCollaborationSpaceDomain().initPersonalSpaceWithoutTX(toUserId);
		}
		
		Set<String> lappPublishIds = new HashSet<String>(10);
		// An index loop is used because the name list is stored under i and handOver reads it back
		// by that index.
		for (int i = 0 ; i < handOverVOs.size() ; i++) {
			Set<String> handOverLappPublishIds = new HashSet<String>(10);
			HandOverVO handOverVO = handOverVOs.get(i);
			// BILL rows and rows with a null type both go through publishPushHandOver;
			// collaboration spaces add no light-app ids; an unrecognised type moves nothing but
			// still gets an empty name list.
			String sourceType = handOverVO.getSourceType();
			List<String> handOverNameList = new ArrayList<String>();
			if (SourceTypeEnum.SUBJECT.getSourceType().equals(sourceType)) {
				handOverLappPublishIds = this.themeHandOver(
						handOverVO, toUserId, publishedRuntimeUrl, paramPathPrefix, publishAppTypeMap, owerUserId, handOverNameList, dataModelingQSGarbage);
			} else if (SourceTypeEnum.DSB.getSourceType().equals(sourceType)) {
				handOverLappPublishIds = this.dsbHandOver(
						handOverVO, toUserId, publishedRuntimeUrl, paramPathPrefix, publishAppTypeMap, owerUserId, handOverNameList, dataModelingQSGarbage);
			} else if (SourceTypeEnum.PUBLISH.getSourceType().equals(sourceType)) {
				handOverLappPublishIds = this.publishHandOver(
						handOverVO, toUserId, publishedRuntimeUrl, paramPathPrefix, publishAppTypeMap, owerUserId, handOverNameList);
			} else if (SourceTypeEnum.BILL.getSourceType().equals(sourceType)) {
				handOverLappPublishIds = this.publishPushHandOver(
						handOverVO, toUserId, publishedRuntimeUrl, paramPathPrefix, publishAppTypeMap, owerUserId, handOverNameList);
			} else if(sourceType == null) {
				handOverLappPublishIds = this.publishPushHandOver(
						handOverVO, toUserId, publishedRuntimeUrl, paramPathPrefix, publishAppTypeMap, owerUserId, handOverNameList);
			} else if(SourceTypeEnum.COLLABORATION_SPACE.getSourceType().equals(sourceType)) {
				this.collaborationSpaceHandOver(handOverVO, toUserId, owerUserId);
			}
			// Light-app publish ids from all rows are merged into one set that handOver returns to
			// its caller.
			lappPublishIds.addAll(handOverLappPublishIds);
			handOverNameMap.put(i, handOverNameList);
		}
		return lappPublishIds;
	}
	
	/**
	 * 对协作空间的移交操作，之所以单独抽出来，是因为还需要从协作空间中获取专题，并对专题的定时任务进行唤醒操作
	 * @param handOverVO
	 * @param toUserId
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 * @throws NothingToHandOverException
	 * @throws ScheduleEngineException
	 * @throws ScheduleModelParseException
	 */
	private void collaborationSpaceHandOver(HandOverVO handOverVO, String toUserId, String ownerUserId) 
			throws AbstractIntegratedException, SQLException, NothingToHandOverException,
			ScheduleEngineException, ScheduleModelParseException {
		// A space that no longer exists aborts the whole transfer with NothingToHandOverException.
		String spaceId = handOverVO.getSourceId();
		if(!this.getCollaborationSpaceDomain().checkSpaceExist(spaceId))
			throw new NothingToHandOverException();

		// Records the space as a source of this operation; old and new names are equal because the
		// space is not renamed.
		HandOverSource handOverSource = new HandOverSource();
		handOverSource.setOperationId(this.handOverOpeationId);
		handOverSource.setSourceId(handOverVO.getSourceId());
		handOverSource.setSourceNewName(handOverVO.getSourceName());
		handOverSource.setSourceOldName(handOverVO.getSourceName());
		handOverSource.setSourcePathId(handOverVO.getSourcePathId());
		handOverSource.setSourcePathName(handOverVO.getSourcePathName());
		handOverSource.setSourceType(StringUtils.isEmpty(handOverVO.getSourceType()) ? " " : handOverVO.getSourceType());
		this.getHandOverDao().insertHandOverSource(handOverSource);

		// Ownership moves first, then each subject in the space whose box has a schedule with a
		// period gets that schedule woken for the receiver; subjects without a period are left as
		// they are.
		this.getCollaborationSpaceDomain().handOver(spaceId, ownerUserId, toUserId);
		
		List<SubjectBO> subjectBOs = this.getSubjectManageDomain().getSubjectBOs(spaceId);
		for(SubjectBO subjectBO : subjectBOs) {
			if(subjectBO.getBox() != null && subjectBO.getBox().getSchedule() != null &&
					subjectBO.getBox().getSchedule().getPeriod() != null) {
				this.getSubjectManageDomain().wakenSchedule(
						subjectBO.getBox(), subjectBO.getThemeID(),
						subjectBO.getThemeID(), subjectBO.getThemeName(), toUserId, spaceId);
			}
		}
	}
	
	/**
	 * updateThemeUserId moves and renames the theme and writes its HandOverSource, whose id then
	 * ties every publish and push record below to it; the subject's schema rows follow the theme
	 * before publishes, email pushes and light-app pushes are moved.
	 */
	private Set<String> themeHandOver(
			HandOverVO handOverVO,
			String toUserId,
			String publishedRuntimeUrl,
			String paramPathPrefix,
			Map<String, String> publishAppTypeMap,
			String owerUserId,
			List<String> handOverNameList,
			List<String> dataModelingQSGarbage
			)
			throws AbstractIntegratedException, SQLException,
			HandOverException {
		// 移交完主题后，所有的发布都在移走的主题底下
		String hoSourceId = this.updateThemeUserId(handOverVO, toUserId, dataModelingQSGarbage);
		
		getHandOverDao().updateSubjectSchemaUserId(handOverVO, toUserId);
		Set<String> lappPublishIds = this.updatePublishByTagId(handOverVO, toUserId, hoSourceId, publishAppTypeMap, owerUserId, publishedRuntimeUrl, paramPathPrefix, handOverNameList);
		this.updateEmailPush(handOverVO, toUserId, hoSourceId, publishedRuntimeUrl, owerUserId, handOverNameList);
		this.updateLappPush(handOverVO, toUserId, hoSourceId, paramPathPrefix, owerUserId, handOverNameList);
		return lappPublishIds;
	}
	
	/**
	 * Aborts with NothingToHandOverException when no email config, light-app push config or
	 * publish remains for the source, records the source, then moves what hangs off it through
	 * updatePublishByTagId.
	 */
	private Set<String> publishHandOver(
			HandOverVO handOverVO,
			String toUserId,
			String publishedRuntimeUrl,
			String paramPathPrefix,
			Map<String, String> publishAppTypeMap,
			String owerUserId,
			List<String> handOverNameList
			)
			throws AbstractIntegratedException, SQLException,
			HandOverException {
		if (!this.checkPushOrPubExist(handOverVO, owerUserId)) {
			throw new NothingToHandOverException();
		}
		HandOverSource handOverSource = new HandOverSource();
		handOverSource.setOperationId(this.handOverOpeationId);
		handOverSource.setSourceId(handOverVO.getSourceId());
		// A source name equal to the deleted marker is stored as null for both the old and the new
		// name.
		handOverSource.setSourceNewName(HAS_DELETED.equals(handOverVO.getSourceName()) ? null : handOverVO.getSourceName());
		handOverSource.setSourceOldName(HAS_DELETED.equals(handOverVO.getSourceName()) ? null : handOverVO.getSourceName());
		handOverSource.setSourcePathId(handOverVO.getSourcePathId());
		handOverSource.setSourcePathName(handOverVO.getSourcePathName());
		handOverSource.setSourceType(StringUtils.isEmpty(handOverVO.getSourceType()) ? " " : handOverVO.getSourceType());
		String hoSourceId = getHandOverDao().insertHandOverSource(handOverSource);
		// Writes the stored name back into the row, so a deleted-marker name becomes null and
		// fails the isNotEmpty test in handOver's title loop.
		handOverVO.setSourceName(handOverSource.getSourceNewName());
		// 移交数据源时，还要移交数据源下的所有发布都移交掉
		
		Set<String> lappPublishIds = this.updatePublishByTagId(handOverVO, toUserId, hoSourceId, publishAppTypeMap, owerUserId, publishedRuntimeUrl, paramPathPrefix, handOverNameList);
		return lappPublishIds;
	}
	
	/**
	 * Follows themeHandOver without the subject schema update; for DSB rows updateThemeUserId also
	 * migrates the dashboard's referenced images.
	 */
	private Set<String> dsbHandOver(
			HandOverVO handOverVO,
			String toUserId,
			String publishedRuntimeUrl,
			String paramPathPrefix,
			Map<String, String> publishAppTypeMap,
			String owerUserId,
			List<String> handOverNameList, 
			List<String> dataModelingQSGarbage
			)
			throws AbstractIntegratedException, SQLException, HandOverException {
		String hoSourceId = this.updateThemeUserId(handOverVO, toUserId, dataModelingQSGarbage);
		
		Set<String> lappPublishIds = this.updatePublishByTagId(handOverVO, toUserId, hoSourceId, publishAppTypeMap, owerUserId, publishedRuntimeUrl, paramPathPrefix, handOverNameList);
		this.updateEmailPush(handOverVO, toUserId, hoSourceId, publishedRuntimeUrl, owerUserId, handOverNameList);
		this.updateLappPush(handOverVO, toUserId, hoSourceId, paramPathPrefix, owerUserId, handOverNameList);
		return lappPublishIds;
	}
	
	/**
	 * 查询tagId下的发布信息并移交
	 * @param handOverVO
	 * @param toUserId
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 * @throws HandOverException 
	 */
	private Set<String> updatePublishByTagId(
			HandOverVO handOverVO,
			String toUserId,
			String hoSourceId,
			Map<String, String> publishAppTypeMap,
			String owerUserId,
			String publishedRuntimeUrl,
			String paramPathPrefix,
			List<String> handOverNameList
			) throws AbstractIntegratedException, SQLException, HandOverException {
		// publishPOList stays empty when the source id is itself a publish, so the loops below do
		// nothing and only the pushes attached to that publish are moved.
		Set<String> lappPublishIds = new HashSet<String>(10);
		List<PublishPO> publishPOList = new ArrayList<PublishPO>(10);
		String sourceId = handOverVO.getSourceId();
		if (PublishUtil.isPublish(sourceId)) {
			this.updateEmailPush(handOverVO, toUserId, hoSourceId, publishedRuntimeUrl, owerUserId, handOverNameList);
			this.updateLappPush(handOverVO, toUserId, hoSourceId, paramPathPrefix, owerUserId, handOverNameList);
		} else {
			// Otherwise loads the publishes under the source as seen by the source's creator.
			publishPOList = getCommonPublishDomain().loadPublishInfos(handOverVO.getSourceId(), handOverVO.getSourceCreatorId());
		}
		// Names of the moved publishes are added for the message, except those of target types 2
		// and 6.
		if (handOverNameList != null && CollectionUtils.isNotEmpty(publishPOList)) {
			for (PublishPO publishPO : publishPOList) {
				if (PublishUtil.isPublish(publishPO.getId()) 
						&& publishPO.getPublishTargetType() != 2
						&& publishPO.getPublishTargetType() != 6) {
					handOverNameList.add(publishPO.getName());
				}
			}
		}
		  
		// A target domain is created per publish target type; a null domain skips that publish
		// entirely, including its schemas and its record.
		for (PublishPO publishPO : publishPOList) {
			AbstractPublishTargetDomain publishTargetDomain = PublishTargetDomainFactory.createPublishTargetDomain(
					userContext, tx, dbExecutor, null, publishPO.getPublishTargetType());
			if (publishTargetDomain != null) {
				String publishId = publishPO.getId();
				String pathName = publishTargetDomain.loadPathNamePOByPathId(publishPO.getPath());
				// The receiver's path comes from loadOrCreatePath with the owner's path id and
				// path name, and its id becomes the publish's new path.
				String publishPathId = publishTargetDomain.loadOrCreatePath(toUserId, publishPO.getPath(), pathName);
				// Picks a name free in that path for the receiver: with Report and Report_1 taken,
				// Report becomes Report_2.
				String publishNewName = this.getPublishName(publishPO.getPublishTargetType(), publishPO.getName(), publishPO.getName(), publishPathId, toUserId, 0);
				
				getHandOverDao().updatePublishedUserId(publishId, publishPathId, publishNewName, toUserId);
				
				// The publish's permission labels are deleted as it moves.
				getPublishInfoDao().deletePermLabel(publishId);
				
				// Each owner schema of this publish whose fId the receiver lacks is renamed if its
				// name clashes with any other schema in either list, then reassigned to the
				// receiver.
				List<SchemaBO> owerSchemaList = getSchemaDao().loadSchemaAttrs(publishId, owerUserId);
				List<SchemaBO> toUserIdSchemaList = getSchemaDao().loadSchemaAttrs(publishId, toUserId);
				for (SchemaBO schemaBO : owerSchemaList) {
					boolean exist = false;
					for (SchemaBO toSchemaBO : toUserIdSchemaList) {
						if (toSchemaBO.getfId().equals(schemaBO.getfId())) {
							exist = true;
							break;
						}
					}
					if(!exist) {
						String schemaName = schemaBO.getSchemaName();
						List<SchemaBO> otherSchemaBOs = new ArrayList<SchemaBO>();
						otherSchemaBOs.addAll(owerSchemaList);
						otherSchemaBOs.addAll(toUserIdSchemaList);
						// The schema itself is removed so its own name is not counted as a clash;
						// nameSet then holds every other name from both users.
						otherSchemaBOs.remove(schemaBO);
						
						Set<String> nameSet = new HashSet<String>(10);
						for (SchemaBO otherSchemaBO : otherSchemaBOs) {
							nameSet.add(otherSchemaBO.getSchemaName());
						}
						// getNewName returns the name unchanged when it is free, so the rename
						// update runs only on a real clash.
						String schemaNameNew = this.getNewName(schemaName, schemaName, 0, nameSet);
						if (!schemaNameNew.equals(schemaName)) {
							getHandOverDao().updatePublishedSchemaName(schemaBO.getfId(), schemaNameNew);
						}
						
						getHandOverDao().updatePublishedSchemaUser(schemaBO.getfId(), toUserId, owerUserId);
					}
				}
				// The path name is read after the move so the record shows the receiver's folder.
				String newPublishPathName = publishTargetDomain.loadPathNameByPath(publishPathId, publishId);
				// lapp不显示发布，email也不显示
				if (publishPO.getPublishTargetType() != 6 && 
						(publishPO.getPublishTargetType() != 2 || 
								publishPO.getPath().equals("lightapp"))) {
					// A HandOverPublish row is written for every target type except 6, and for
					// type 2 only when the path is lightapp; a type 2 publish elsewhere is moved
					// but leaves no record here.
					HandOverPublish handOverPublish = new HandOverPublish();
					handOverPublish.setHoSourceId(hoSourceId);
					handOverPublish.setPubId(publishPO.getId());
					handOverPublish.setPublishToType(publishPO.getPublishTargetType());
					handOverPublish.setPubNewName(publishNewName);
					handOverPublish.setPubOldName(publishPO.getName());
					handOverPublish.setPubPath(publishPathId);
					handOverPublish.setPubPathName(newPublishPathName);
					handOverPublish.setPubType(PublishTypeEnum.PUBLISH.name());
					getHandOverDao().insertHandOverPublish(handOverPublish);
				}
				
				// 移交原本是悟空的发布目录下的发布，将该发布压入待刷新数据列表
				if (publishPO.getPublishTargetType() == 2 && publishPO.getPath().equals("lightapp")) {
					lappPublishIds.add(publishId);
					// lightapp publishes are returned to the caller and need a registered
					// ILappStrategy; without one a RuntimeException is thrown, which handOver
					// wraps after marking rollback.
					ILappStrategy lappStrategy = CustomStrategyRegistrar.getStrategy(ILappStrategy.class);
					if (lappStrategy == null) {
						throw new RuntimeException("cannot found the implement of ILappStrategy.");
					}
					// When the caller supplied an app type for this publish, the receiver must
					// already have an open id for it, otherwise the transfer aborts with
					// HandOverNotGetLappOpenIdException; publishes absent from publishAppTypeMap
					// skip the check.
					String appType = publishAppTypeMap.get(publishId);
					if (appType != null && !lappStrategy.hasConfigOpenIdByUserIdAndAppType(toUserId, appType, userContext, dbExecutor, tx, scheduleEngine)) {
						throw new HandOverNotGetLappOpenIdException();
					}
					// Its thumbnail refresh job is re-created under the receiver.
					this.updateLappPublishThumbnailSchedule(publishPO, toUserId);
				}
			}
		}
		
		// 批移发布下的缩略图附件到个人存储空间
		getHandOverDao().updatePublishFileResourceUserId(handOverVO.getSourceId(), toUserId);

		// Runs after the files have been reassigned: checking with an extra size of 0 asks whether
		// the receiver's storage still suffices, and a false result aborts with
		// HandOverFileStorageLimitException.
		try {
			boolean isEnough = getResourceInfoDomain().getFileResourceDomain().isEnoughFileSize(0L, toUserId);
			if (!isEnough) {
				throw new HandOverFileStorageLimitException();
			}
		} catch (ResourceManagementException e) {
			throw new HandOverException(e);
		}
		
		
		return lappPublishIds;
	}
	
	/**
	 * Handles BILL rows and rows without a type: the same existence check and source record as
	 * publishHandOver, then publishes and both kinds of push under the source are moved.
	 */
	private Set<String> publishPushHandOver(HandOverVO handOverVO, String toUserId, String publishedRuntimeUrl, String paramPathPrefix,
			Map<String, String> publishAppTypeMap, String owerUserId, List<String> handOverNameList)
					throws AbstractIntegratedException, SQLException,
					HandOverException {
		if (!this.checkPushOrPubExist(handOverVO, owerUserId)) {
			throw new NothingToHandOverException();
		}
		HandOverSource handOverSource = new HandOverSource();
		handOverSource.setOperationId(this.handOverOpeationId);
		handOverSource.setSourceId(handOverVO.getSourceId());
		handOverSource.setSourceNewName(HAS_DELETED.equals(handOverVO.getSourceName())? null : handOverVO.getSourceName());
		handOverSource.setSourceOldName(HAS_DELETED.equals(handOverVO.getSourceName())? null : handOverVO.getSourceName());
		handOverSource.setSourcePathId(handOverVO.getSourcePathId());
		handOverSource.setSourcePathName(handOverVO.getSourcePathName());
		handOverSource.setSourceType(StringUtils.isEmpty(handOverVO.getSourceType()) ? " " : handOverVO.getSourceType());
		String hoSourceId = getHandOverDao().insertHandOverSource(handOverSource);
		handOverVO.setSourceName(handOverSource.getSourceNewName());
		
		// 某些情况下推送接口中会存在发布，如果已经没有了，则需要移交该条推送信息
		Set<String> lappPublishIds = this.updatePublishByTagId(handOverVO, toUserId, hoSourceId, publishAppTypeMap, owerUserId, publishedRuntimeUrl, paramPathPrefix, handOverNameList);
		
		this.updateEmailPush(handOverVO, toUserId, hoSourceId, publishedRuntimeUrl, owerUserId, handOverNameList);
		this.updateLappPush(handOverVO, toUserId, hoSourceId, paramPathPrefix, owerUserId, handOverNameList);
		return lappPublishIds;
	}

	/**
	 * Returns true at the first kind found, checking email configs and light-app configs for
	 * fromUserId and then publishes for the row's creator; false only when all three are empty.
	 */
	private boolean checkPushOrPubExist(HandOverVO handOverVO, String fromUserId)
			throws AbstractIntegratedException, SQLException {
		// email
		List<EmailConfig> emailConfigs = getPublishManageDomain().loadEmailConfigsByBizId(handOverVO.getSourceId(), fromUserId);
		if (!emailConfigs.isEmpty()) {
			return true;
		}
		
		// lapp
		List<LappSchedulePushConfigModel> lappConfigs = 
				getLappDao().loadConfigInfoByTagId(fromUserId, handOverVO.getSourceId());
		if (!lappConfigs.isEmpty()) {
			return true;
		}
		
		// publish
		List<PublishPO> publishPOList = getCommonPublishDomain().loadPublishInfos(handOverVO.getSourceId(), handOverVO.getSourceCreatorId());
		if (!publishPOList.isEmpty()) {
			return true;
		}
		
		return false;
	}

	private void updateEmailPush(HandOverVO handOverVO, String toUserId, String hoSourceId, String publishedRuntimeUrl,
			String owerUserId, List<String> handOverNameList) throws AbstractIntegratedException, SQLException,
					HandOverException {
		// senderId is resolved once, on the first config, and reused for the rest; with no configs
		// nothing is read or written.
		String senderId = null;
		List<EmailConfig> emailConfigs = getPublishManageDomain().loadEmailConfigsByBizId(handOverVO.getSourceId(), owerUserId);
		for (EmailConfig emailConfig : emailConfigs) {
			
			if (senderId == null) {
				// Reuses the receiver's own email sender when present; otherwise the owner's
				// sender is copied as a new row for the receiver, with its space id set to the
				// receiver id when empty.
				EmailSenderVO toUserIdEmailSenderVO = getEmailSenderDao().getUserEmailSender(toUserId, false);
				if (toUserIdEmailSenderVO == null) {
					EmailSenderVO owerUserIdEmailSenderVO = getEmailSenderDao().getUserEmailSender(owerUserId, false);
					owerUserIdEmailSenderVO.setUserId(toUserId);
					if (StringUtils.isEmpty(owerUserIdEmailSenderVO.getSpaceId())) {
						owerUserIdEmailSenderVO.setSpaceId(toUserId);
					}
					senderId = getEmailSenderDao().insert(owerUserIdEmailSenderVO);
				} else {
					senderId = toUserIdEmailSenderVO.getId();
				}
			}
			
			// Each config moves to the receiver with the resolved sender and is recorded as a PUSH
			// of target type 6, without a path and under an unchanged name.
			getHandOverDao().updateEmailPushedUserId(emailConfig.getId(), toUserId, senderId);
			HandOverPublish handOverPublish = new HandOverPublish();
			handOverPublish.setHoSourceId(hoSourceId);
			handOverPublish.setPubId(emailConfig.getId());
			handOverPublish.setPublishToType(6);
			handOverPublish.setPubNewName(emailConfig.getNameRule().getName());
			handOverPublish.setPubOldName(emailConfig.getNameRule().getName());
			handOverPublish.setPubPath(null);
			handOverPublish.setPubPathName(null);
			handOverPublish.setPubType(PublishTypeEnum.PUSH.name());
			getHandOverDao().insertHandOverPublish(handOverPublish);
			
			handOverNameList.add(emailConfig.getNameRule().getName());
			
			// Only configs with the schedule switch on get their job re-created.
			if (emailConfig.getScheduleSwitch()) {
				this.updateEmailPushSchedule(emailConfig, publishedRuntimeUrl, toUserId);
			}
		}
	}

	private void updateLappPush(HandOverVO handOverVO, String toUserId, String hoSourceId, String paramPathPrefix,
			String owerUserId, List<String> handOverNameList)
					throws AbstractIntegratedException, SQLException,
					HandOverException {
		// Moves each light-app push config the owner has under this source, with its push records
		// and thumbnail files, and checks storage after each one, so a shortage stops at that
		// config and handOver rolls everything back.
		List<LappSchedulePushConfigModel> allConfigInfo = 
				getLappDao().loadConfigInfoByTagId(owerUserId, handOverVO.getSourceId());
		for (int i = 0 ; i < allConfigInfo.size() ; i++) {
			LappSchedulePushConfigModel configInfo = allConfigInfo.get(i);
			getHandOverDao().updateLappPushUserId(configInfo, toUserId);
			getHandOverDao().updateLappPushRecordUserId(configInfo, toUserId);
			// 发布下的缩略图
			getHandOverDao().updateLappPushThumbnailFileResourceUserId(configInfo.getId(), toUserId);
			try {
				boolean isEnough = getResourceInfoDomain().getFileResourceDomain().isEnoughFileSize(0L, toUserId);
				if (!isEnough) {
					throw new HandOverFileStorageLimitException();
				}
			} catch (ResourceManagementException e) {
				throw new HandOverException(e);
			}
			
			// Recorded as a PUSH of target type 2, without a path and under an unchanged name.
			HandOverPublish handOverPublish = new HandOverPublish();
			handOverPublish.setHoSourceId(hoSourceId);
			handOverPublish.setPubId(configInfo.getId());
			handOverPublish.setPublishToType(2);
			handOverPublish.setPubNewName(configInfo.getName());
			handOverPublish.setPubOldName(configInfo.getName());
			handOverPublish.setPubPath(null);
			handOverPublish.setPubPathName(null);
			handOverPublish.setPubType(PublishTypeEnum.PUSH.name());
			getHandOverDao().insertHandOverPublish(handOverPublish);
			
			handOverNameList.add(configInfo.getName());
			
			// Only configs with an open schedule get their job re-created.
			if (configInfo.isOpenSchedule()) {
				this.updateLappPushSchedule(configInfo, paramPathPrefix, toUserId);
			}
		}
	}

	/**
	 * Removes the job keyed by pkId, wrapping both engine failures in HandOverException; each
	 * schedule update calls this before saving the replacement under the same key.
	 */
	private void deleteSchedule(String pkId) throws HandOverException {
		try {
			scheduleEngine.deleteJob(userContext, null, pkId);
		} catch (AbstractIntegratedException e) {
			throw new HandOverException(e);
		} catch (ScheduleEngineException e) {
			throw new HandOverException(e);
		}
	}

	private String updateThemeUserId(HandOverVO handOverVO, String toUserId, List<String> dataModelingQSGarbage)
			throws AbstractIntegratedException, SQLException, HandOverException {
		
		// Kept for the image check below, which tests that each referenced image still exists for
		// the original creator.
		String sourceCreatorId = handOverVO.getSourceCreatorId();
		// 没有查到 说明已经被删除 或者移交完了
		ThemePO themePO = getThemeDao().getThemeByID(handOverVO.getSourceId());
		// A missing theme aborts the transfer with HandOverSourceNotExistException.
		if (themePO == null) {
			throw new HandOverSourceNotExistException();
		}
		// The group name defaults to the row's path name, but the owner's current group name wins
		// when that group still exists.
		String themeGroupName = handOverVO.getSourcePathName();
		ThemeGroupVO owerUserIdThemeGroupVO = getThemeGroupDao().loadThemeGroupByGroupId(themePO.getGroupID());
		if (owerUserIdThemeGroupVO != null) {
			themeGroupName = owerUserIdThemeGroupVO.getThemeGroupName();
		}
		
		ThemeGroupPO themeGroupPO = new ThemeGroupPO();
		themeGroupPO.setThemeGroupName(themeGroupName);
		themeGroupPO.setUserID(toUserId);
		themeGroupPO.setSpaceId(toUserId);
		
		String themeGroupId = null;
		// A group with that name is created for the receiver; if the receiver already has one, the
		// duplicate-name exception leads to reusing it, looked up by the row's path name.
		try {
			themeGroupId = getThemeGroupDao().saveThemeGroup(themeGroupPO);
		} catch (ThemeGroupDuplicateNameException e) {
			ThemeGroupVO toUserIdThemeGroupVO =
					getThemeGroupDao().loadThemeGroupByGroupName(toUserId, handOverVO.getSourcePathName());
			themeGroupId = toUserIdThemeGroupVO.getThemeGroupID();
		}
		
		
		String themeName = themePO.getThemeName();
		String themeType = themePO.getThemeType();
		// Themes of the same type in the target group with similar names form the clash set; with
		// Sales and Sales_1 present, Sales becomes Sales_2.
		List<ThemeVO> themeVOs = getThemeDao().listThemesLikeName(themeGroupId, themeName, themeType);
		Set<String> themeNameSet = new HashSet<String>(themeVOs.size());
		for (ThemeVO themeVO : themeVOs) {
			themeNameSet.add(themeVO.getThemeName());
		}
		String themeNameNew = this.getNewName(themeName, themeName, 0, themeNameSet);
		
		getHandOverDao().updateThemeUserId(handOverVO.getSourceId(), themeGroupId, themeNameNew, toUserId);
		// Subjects also move their file resources, pass the storage check and have their extract
		// schedule re-created; dashboards migrate their private images instead.
		if (SourceTypeEnum.SUBJECT.getSourceType().equals(handOverVO.getSourceType())) {
			getHandOverDao().updateSubjectFileResourceUserId(handOverVO.getSourceId(), toUserId);
			try {
				boolean isEnough = getResourceInfoDomain().getFileResourceDomain().isEnoughFileSize(0L, toUserId);
				if (!isEnough) {
					throw new HandOverFileStorageLimitException();
				}
			} catch (ResourceManagementException e) {
				throw new HandOverException(e);
			}
			this.updateSubjectSchedule(handOverVO, toUserId, themeNameNew, dataModelingQSGarbage);
		} else if (SourceTypeEnum.DSB.getSourceType().equals(handOverVO.getSourceType())) {
			//迁移仪表盘引用的图片
			try {
				// Each picture reference that has a non-blank target and a path model is examined;
				// references of other types are passed over.
				DashboardModel dashboardModel = getDashboardDesignDomain().loadModel(handOverVO.getSourceId());
				if (dashboardModel != null) {
					List<ReferenceMap> referenceMaps = dashboardModel.pickReferences();
					for (int i = 0, c = referenceMaps.size(); i < c; i++) {
						ReferenceMap referenceMap = referenceMaps.get(i);
						String refType = referenceMap.getRefType();
						RefTypeEnum refTypeEnum = RefTypeEnum.valueOf(refType);
						if (RefTypeEnum.picture == refTypeEnum) {
							String refToId = referenceMap.getRefToId();
							if (StringUtils.isNotBlank(refToId)) {
								PathModel pathModel = getImageLibraryDao().getPathModel(refToId);
								if(pathModel != null) {
									String categoryName = pathModel.getGroupName();
									String imageName = pathModel.getName();
									//openspace：所属社区，关联到的图片有如下命名空间：私有分类、画廊、公共分类、系统默认目录
									String nameSpace = pathModel.getNameSpace();
									// Images in common, gallery_common or system namespaces stay
									// where they are; since gallery_common counts as public,
									// isGallery is true below only for gallery_user images.
									boolean isPublic = NameSpace.common.name().equals(nameSpace) ||
											NameSpace.gallery_common.name().equals(nameSpace) || 
											NameSpace.system.name().equals(nameSpace);
									boolean isGallery = NameSpace.gallery_common.name().equals(nameSpace) ||
											NameSpace.gallery_user.name().equals(nameSpace);
									if (StringUtils.isNotBlank(imageName) && !isPublic) {
										//根据图片名称查询图片信息
										ImageModel imageModelToHandOver = getImageLibraryDao().getImageModelByImageFileName(refToId);
										String imageId = imageModelToHandOver.getId();
										//该图片是否被删除，只有没被删除才进行迁移
										try {
											getImageLibraryDao().checkImageExist(imageId, false, sourceCreatorId);
										} catch(ImageNotFoundException e) {
											continue;
										}
										// Rebuilds the slash-separated category path for the
										// receiver level by level, each level parented to the
										// previous one (null at the root); an existing level is
										// reused, and ids of newly created levels are kept for
										// possible deletion. E.g. a/b finds or creates a, then b
										// under a.
										List<String> newCreatedCategoryIds = new ArrayList<String>(4);
										String categoryId = null;
										List<String> categoryNames = Arrays.asList(StringUtils.split(categoryName, '/'));
										for (int index = 0, length = categoryNames.size(); index < length; index++) {
											//获取图片分类的直属父级分类id
											//1:先查询父级分类是否存在，如果不存在，先创建父级分类，在创建子级分类；
											// 如果父级分类存在，根据"父级分类+分类名称"作为key查询子分类(1.1：如果存在，使用；1.2：如果不存在，创建一个)
											CategoryTypeEnum handOverCategoryType = isGallery ? 
													CategoryTypeEnum.PRIVATEGALLERY : CategoryTypeEnum.PRIVATE;

											ImageCategory imageCategory = new ImageCategory(null, categoryNames.get(index), handOverCategoryType);
											imageCategory.setParentId(categoryId);
											try {
												categoryId = getImageLibraryDao().saveOrUpdateCategory(toUserId, imageCategory);
												//将新创建的分类保存
												newCreatedCategoryIds.add(categoryId);
											} catch (CategoryDuplicateNameException e) {
												//该图片分类已存在
												imageCategory = getImageLibraryDao().getCategoryByNameAndParentId(
														imageCategory.getCategoryTypeEnum(), categoryNames.get(index), toUserId, categoryId);
												if (imageCategory != null) {
													categoryId = imageCategory.getId();
												}
											}
										}
										
										//查询该分类下所有图片，如果相同命名空间无同名图片，将图片信息迁移到相同的分类中；删除掉错误的图片和分类
										List<ImageModel> imageModels = getImageLibraryDao().getAllImageByCategoryId(categoryId);
										Set<String> imageNameSet = new HashSet<String>(imageModels.size());
										boolean handedOver = false;
										for (ImageModel imageModel : imageModels) {
											if (imageId.equals(imageModel.getId())) {
												handedOver = true;
												break;
											}
											imageNameSet.add(imageModel.getImageName());
										}
										if (!handedOver) {
											// For gallery images a same-name image already in the
											// category wins: the new categories are deleted, the
											// dashboard reference is pointed at that image's file
											// name, and this image is not moved.
											if (isGallery && imageNameSet.contains(imageName)) {
												//1 相同命名空间有同名的图片，删除掉之前创建的图片分类
												getImageLibraryDao().deleteCategories(newCreatedCategoryIds);
												
												//2 将原图片分类中的同名图片的pathmodel更新到被移交的仪表盘的ref中，保证ref正确性。
												//order by createTime 返回列表中的第一个图片信息,或者可以通过当前新path查询出正确的ImageModel
												ImageModel imageModelFromSameImageName = getImageLibraryDao().getImageByCategoryIdAndName(imageName, categoryId);
												if (imageModelFromSameImageName != null) {
													referenceMap.put("dsbId", handOverVO.getSourceId());
													referenceMap.setRefToId(imageModelFromSameImageName.getImageFileName());
													getDashboardDao().updateRef(referenceMap);
												}
												//因为不符合迁移图片条件的ref在保存新仪表盘model时，会被自动删除掉
												continue;
											}
											
											//创建分类成功，将该图片归属更新为相应的新的分类
											String newImageName = this.getNewImageName(imageName, imageName, 0, imageNameSet);
											getHandOverDao().updateImageUserId(refToId, categoryId, newImageName, toUserId);
											
											//清空图库分类中可能不再有图片的分类
											if (isGallery) {
												// After a gallery image moves, its former gallery
												// category is deleted when it no longer holds
												// images.
												getImageLibraryDao().deleteNoImageGalleryCategory(imageModelToHandOver.getCategoryId());
											}
											
											//移交图片附件空间
											getHandOverDao().updateFileResourceUserId(imageModelToHandOver.getId(), ResourceFromType.IMAGELIBRARY, toUserId);
											try {
												boolean isEnough = getResourceInfoDomain().getFileResourceDomain().isEnoughFileSize(0L);
												if (!isEnough) {
													throw new HandOverFileStorageLimitException();
												}
											} catch (ResourceManagementException e) {
												throw new HandOverException(e);
											}
										}
									}
								}
							}
						}
					}
				}
			} catch (PersistentModelParseException e) {
				// A dashboard model parse failure is wrapped in HandOverException, and a license
				// check failure is rethrown as HandOverEncryptedLicenseException with the same
				// message and code.
				throw new HandOverException(e);
			} catch (EncryptedLicenseCheckException e) {
				throw new HandOverEncryptedLicenseException(e.getMessage(), e.getErrorCode());
			}
		}
		
		// The source is recorded only after the move succeeded, and the row's name becomes the new
		// theme name so the message title shows it.
		HandOverSource handOverSource = new HandOverSource();
		handOverSource.setOperationId(this.handOverOpeationId);
		handOverSource.setSourceId(handOverVO.getSourceId());
		handOverSource.setSourceNewName(themeNameNew);
		handOverSource.setSourceOldName(themeName);
		handOverSource.setSourcePathId(themeGroupId);
		handOverSource.setSourcePathName(themeGroupName);
		handOverVO.setSourceName(themeNameNew);
		handOverSource.setSourceType(StringUtils.isEmpty(handOverVO.getSourceType()) ? " " : handOverVO.getSourceType());
		String hoSourceId = getHandOverDao().insertHandOverSource(handOverSource);

		return hoSourceId;
	}
	
	/**
	 * Each step tries oldName_i with i one higher, always built from oldName so suffixes never
	 * stack, and returns at once when the name is free; with {A, A_1} taken, A becomes A_2 after
	 * two steps.
	 */
	private String getNewName(String oldName, String newName, int i, Set<String> haveNameSet) {
		if (haveNameSet.contains(newName)) {
			i++;
			newName = oldName + "_" + i;
			return this.getNewName(oldName, newName, i, haveNameSet);
		}
		return newName;
	}
	
	/**
	 * Same search, but _i goes before the last dot of the original name; a free name is returned
	 * without being split.
	 */
	private String getNewImageName(String oldName, String newName, int i, Set<String> haveNameSet) {
		if (haveNameSet.contains(newName)) {
			int idx = oldName.lastIndexOf('.');
			String imageSubName = oldName.substring(0, idx);
			String imageSuffixName = oldName.substring(idx);
			i++;
			newName = imageSubName + "_" + i + imageSuffixName;
			return this.getNewImageName(oldName, newName, i, haveNameSet);
		}
		return newName;
	}
	
	// 对发布名字设置新名字命名
	private String getPublishName(int publishTargetType, String publishName,
			String publishNewName, String path, String toUserId, int i) 
					throws AbstractIntegratedException, SQLException {
		// One DAO query per attempt checks the name for that target type, path and receiver; on a
		// clash it retries with publishName_i.
		boolean isNameExist = getPublishInfoDao().isNameExist(
				publishTargetType, publishNewName, path, toUserId);
		if (!isNameExist) {
			return publishNewName;
		} else {
			i++;
			publishNewName = publishName + "_" + i;
			return this.getPublishName(publishTargetType, publishName, publishNewName, path, toUserId, i);
		}
		
	}
	
	/**
	 * queryHandOverRecords
	 * @param handOverVOs
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public List<HandOverRecordVO> queryHandOverRecords(List<HandOverVO> handOverVOs) 
			throws AbstractIntegratedException, SQLException,
			HandOverNoPermissionException {
		// Only callers in the Qing admin role may read records; others get
		// HandOverNoPermissionException.
		if (!IntegratedHelper.isCurrentUserInQingAdminRole()) {
			throw new HandOverNoPermissionException();
		}
		// An empty input returns an empty list without touching the DAO.
		if(handOverVOs.isEmpty())
			return new ArrayList<HandOverRecordVO>();
		
		HandOverVO firstHandOverVO = handOverVOs.get(0);
		// Only the first row's type decides: for subject, dashboard or space rows, records come
		// for the first row's source id alone and the other rows are ignored.
		if (SourceTypeEnum.SUBJECT.getSourceType().equals(firstHandOverVO.getSourceType()) ||
				SourceTypeEnum.DSB.getSourceType().equals(firstHandOverVO.getSourceType()) ||
				SourceTypeEnum.COLLABORATION_SPACE.getSourceType().equals(firstHandOverVO.getSourceType())) {
			return getHandOverDao().queryHandOverRecordsBySourceId(firstHandOverVO.getSourceId());
		} else {
			// Otherwise each row's pubId and pubType give hand-over source ids, collected in a set
			// so a source shared by several rows is queried once.
			List<HandOverRecordVO> handOverRecordVO = new ArrayList<HandOverRecordVO>();
			Set<String> hoSourceIds = new HashSet<String>();
			for (HandOverVO handOverVO : handOverVOs) {
				hoSourceIds.addAll(getHandOverDao().queryHOSourceId(handOverVO.getPubId(), handOverVO.getPubType()));
			}
			for (Iterator<String> it = hoSourceIds.iterator() ; it.hasNext();) {
				handOverRecordVO.addAll(getHandOverDao().queryHandOverRecordsByHOSourceId(it.next()));
			}
			return handOverRecordVO;
		}
	}
	
	/**
	 * 更新主题级别定时任务
	 * @param handOverVO
	 * @param toUserId
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 * @throws HandOverException 
	 */
	public void updateSubjectSchedule(HandOverVO handOverVO, String toUserId, String themeNameNew, List<String> dataModelingQSGarbage)
			throws AbstractIntegratedException, SQLException, HandOverException {
		try {
			// Loads the subject as the receiver, so this runs after the theme has been reassigned;
			// a missing box or a schedule without a period leaves jobs untouched.
			Box box = getSubjectDao().loadSubjectModelIncludePreset(toUserId, handOverVO.getSourceId());
			if (box != null) {
				Schedule schedule = box.getSchedule();
				if (schedule != null && schedule.getPeriod() != null) {
					// The old job keyed by the theme id is deleted and re-saved with the receiver
					// as user and space and the possibly renamed theme name.
					this.deleteSchedule(handOverVO.getSourceId());
					
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("JobType", "extractThemeData");
					params.put("themeId", handOverVO.getSourceId());
					params.put("userId", toUserId);
					params.put("name", themeNameNew);
					params.put("pkId", handOverVO.getSourceId());
					params.put("spaceId", toUserId);
					AbstractJobParam jobParams = scheduleEngine.createJobParam(params);
					
					// The receiver always extracts; the config's extract users are added only when
					// checkUserRelated returns true.
					List<String> extractUserIds = new ArrayList<String>(4);
					extractUserIds.add(toUserId);
					
					ExtractConfig extractConfig = box.getExtractConfig();
					// 需要加上身份相关的抽数域
					if (extractConfig != null && this.getSubjectManageDomain().checkUserRelated(box)) {
						extractUserIds.addAll(extractConfig.getExtractUserIds());
					}
					
					scheduleEngine.saveJob(extractUserIds , userContext.getTenantId(), schedule, jobParams);
					// Files collected here go into dataModelingQSGarbage, which handOver's finally
					// block deletes after the transaction ends.
					this.getSubjectManageDomain().collectScheduleFileAndRecord(handOverVO.getSourceId(), dataModelingQSGarbage);
				}
			}
		} catch (ModelParseException e) {
			throw new HandOverException(e);
		} catch (ScheduleEngineException e) {
			throw new HandOverException(e);
		} catch (ScheduleModelParseException e) {
			throw new HandOverException(e);
		} catch (EncryptedLicenseCheckException e) {
			throw new HandOverEncryptedLicenseException(e.getMessage(), e.getErrorCode());
		}
	}
	
	/**
	 * 更新lapp发布下的缩略图schedule
	 * @param publishPO
	 * @param toUserId
	 * @throws HandOverException
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public void updateLappPublishThumbnailSchedule(PublishPO publishPO, String toUserId) 
			throws HandOverException, AbstractIntegratedException, SQLException {
		try {
			String publishId = publishPO.getId();
			// Nothing happens without thumbnail info or a schedule with a period; otherwise the
			// job is keyed by the analysis id and re-saved for the receiver under the publish's
			// name as loaded.
			ThumbnailInfo thumbnailInfo = getThumbnailDomain().loadThumbnailInfoByPublishId(publishId);
			if (thumbnailInfo != null) {
				Schedule schedule = thumbnailInfo.getSchedule();
				if (schedule != null && schedule.getPeriod() != null) {
					String analysisId = thumbnailInfo.getAnalysisId();
					String publishName = publishPO.getName();
					this.deleteSchedule(analysisId);
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("JobType", "updateLappThumbnail");
					params.put("pkId", analysisId);
					params.put("analysisId", analysisId);
					params.put("userId", toUserId);
					params.put("publishId", publishId);
					params.put("publishName", publishName);
					params.put("spaceId", toUserId);
					AbstractJobParam jobParams = scheduleEngine.createJobParam(params);
					try {
						scheduleEngine.saveJob(toUserId, userContext.getSystemVarStringValue(SystemVarType.ORG_ID), userContext.getTenantId(), schedule, jobParams);
					} catch (AbstractIntegratedException e) {
						throw new HandOverException(e);
					} catch (ScheduleEngineException e) {
						throw new HandOverException(e);
					} catch (ScheduleModelParseException e) {
						throw new HandOverException(e);
					}
				}
			}
		} catch (com.dornemex.abi.core.exception.PersistentModelParseException e1) {
			throw new HandOverException(e1);
		} catch (PersistentModelTooModernException e1) {
			throw new HandOverException(e1);
		} catch (PublishScheduleModelException e1) {
			throw new HandOverException(e1);
		} catch (PublishNotFoundException e1) {
			throw new HandOverException(e1);
		}
	}
	
	/**
	 * 邮件推送定时任务
	 * @param emailConfig
	 * @param publishedRuntimeUrl
	 * @throws HandOverException
	 */
	public void updateEmailPushSchedule(EmailConfig emailConfig, String publishedRuntimeUrl, String toUserId) 
			throws HandOverException {
		// The switch is tested here as well as in updateEmailPush, so a direct call with the
		// switch off does nothing; the job is keyed by the email config id and carries the runtime
		// URL.
		Schedule schedule = emailConfig.getSchedule();
		if (emailConfig.getScheduleSwitch() && schedule != null && schedule.getPeriod() != null) {
			this.deleteSchedule(emailConfig.getId());
			
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("JobType", "emailPublishExecute");
			params.put("pkId", emailConfig.getId());
			params.put("sourceName", emailConfig.getNameRule().getName());
			params.put("sourceId", emailConfig.getId());
			params.put("publishedRuntimeUrl", publishedRuntimeUrl);
			params.put("spaceId", toUserId);
			AbstractJobParam jobParams = scheduleEngine.createJobParam(params);
			try {
				// saveJob gets the receiver, the caller's ORG_ID system variable and the tenant
				// id.
				scheduleEngine.saveJob(toUserId, userContext.getSystemVarStringValue(SystemVarType.ORG_ID), userContext.getTenantId(), schedule, jobParams);
			} catch (AbstractIntegratedException e) {
				throw new HandOverException(e);
			} catch (ScheduleEngineException e) {
				throw new HandOverException(e);
			} catch (ScheduleModelParseException e) {
				throw new HandOverException(e);
			}
		}
	}
	
	/**
	 * 轻应用推送定时任务
	 * @param pushConfigModel
	 * @param paramPathPrefix
	 * @throws HandOverException
	 */
	public void updateLappPushSchedule(LappSchedulePushConfigModel pushConfigModel, String paramPathPrefix, String toUserId) 
			throws HandOverException {
		Schedule schedule = pushConfigModel.getSchedule();
		// Same pattern for light-app pushes: the job is keyed by the push config id and carries
		// paramPathPrefix.
		if (pushConfigModel.isOpenSchedule() && schedule != null && schedule.getPeriod() != null) {
			this.deleteSchedule(pushConfigModel.getId());
			
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("JobType", "pushExecute");
			params.put("pkId", pushConfigModel.getId());
			params.put("sourceName", pushConfigModel.getName());
			params.put("sourceId", pushConfigModel.getId());
			params.put("paramPathPrefix", paramPathPrefix);
			params.put("spaceId", toUserId);
			AbstractJobParam jobParams = scheduleEngine.createJobParam(params);
			try {
				scheduleEngine.saveJob(toUserId, userContext.getSystemVarStringValue(SystemVarType.ORG_ID), userContext.getTenantId(), schedule, jobParams);
			} catch (AbstractIntegratedException e) {
				throw new HandOverException(e);
			} catch (ScheduleEngineException e) {
				throw new HandOverException(e);
			} catch (ScheduleModelParseException e) {
				throw new HandOverException(e);
			}
		}
	}
	
	/**
	 * Loads a user's hand-over operation records for the given message and read state and marks
	 * their messages read.
	 */
	public List<HandOverRecordOperationVO> loadUnReadHandOverOperationRecord(String messageId, String isread) 
			throws AbstractIntegratedException, SQLException, HandOverException {
		// Each operation gets its record data attached and its message id collected.
		List<HandOverRecordOperationVO> handOverRecordOperations = getHandOverDao().loadUnReadHandOverOperationRecord(messageId, isread);
		List<String> messageIdList = new ArrayList<String>(10);
		for (HandOverRecordOperationVO handOverRecordOperationVO : handOverRecordOperations) {
			handOverRecordOperationVO.setHandOverRecordDatas(
					getHandOverDao().loadHandOverRecordDataByOperationId(handOverRecordOperationVO.getOperationId()));
			messageIdList.add(handOverRecordOperationVO.getMessageId());
		}
		// With no records the messages are left alone; otherwise they are marked read for the
		// current user, and a MessageException becomes HandOverException.
		if (handOverRecordOperations.size() == 0) {
			return handOverRecordOperations;
		}
		try {
			getMessageDomain().updateToHasReadByReceiverIdAndBizType(userContext.getUserId(), messageIdList);
			return handOverRecordOperations;
		} catch (MessageException e) {
			throw new HandOverException(e);
		}
	}
	
	private void cleanList(List<HandOverVO> handOvers) {
		// Walks backwards so removing index i never shifts rows still to be visited; a bare theme
		// row is dropped when any later row has the same creator, type and source id, e.g. [theme
		// T, T with publish P] keeps only the second.
		for (int i = handOvers.size() - 1 ; i >= 0 ; i--) {
			HandOverVO handOverVO = handOvers.get(i);
			if(isThemeHandOverVO(handOverVO)) {
				for (int j = i + 1 ; j < handOvers.size() ; j++) {
					HandOverVO handOverVO2 = handOvers.get(j);
					if (isSameSource(handOverVO2, handOverVO)) {
						handOvers.remove(i);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * A row counts as bare when pubId, publishToType, pubSourceType and pubPath are all empty.
	 */
	private boolean isThemeHandOverVO(HandOverVO handOverVO) {
		return StringUtils.isEmpty(handOverVO.getPubId()) 
				&& StringUtils.isEmpty(handOverVO.getPublishToType())
				&& StringUtils.isEmpty(handOverVO.getPubSourceType())
				&& StringUtils.isEmpty(handOverVO.getPubPath());
	}
	
	/**
	 * 判读是否是同一个主题或者数据源
	 * @param handOverVO1
	 * @param handOverVO2
	 * @return
	 */
	private boolean isSameSource(HandOverVO handOverVO1, HandOverVO handOverVO2) {
		// Compares creator, source type and source id, calling equals on the second argument's
		// values.
		return handOverVO2.getSourceCreatorId().equals(handOverVO1.getSourceCreatorId())
				&& handOverVO2.getSourceType().equals(handOverVO1.getSourceType())
				&& handOverVO2.getSourceId().equals(handOverVO1.getSourceId());
	}
}
