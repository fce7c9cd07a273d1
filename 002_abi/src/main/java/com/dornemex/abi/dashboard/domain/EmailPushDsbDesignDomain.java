package com.dornemex.abi.dashboard.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.session.IUserSession;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.model.analysis.ModelBook;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.dashboard.cache.DashboardModelBookCache;
import com.dornemex.abi.dashboard.exception.DashboardException;
import com.dornemex.abi.dashboard.exception.ModelBookTemporaryStorageException;
import com.dornemex.abi.dashboard.exception.NotSelectMapException;
import com.dornemex.abi.dashboard.exception.PersistentModelParseException;
import com.dornemex.abi.dashboard.model.DashboardModel;
import com.dornemex.abi.dashboard.model.DashboardModelUtil;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.dashboard.oplog.DashboardOpLogEnum;
import com.dornemex.abi.manage.exception.EncryptedLicenseCheckException;
import com.dornemex.abi.oplog.model.OpLogActionType;
import com.dornemex.abi.oplog.model.OpLogBO;
import com.dornemex.abi.publish.domain.PublishSourceDomainFactory;
import com.dornemex.abi.publish.target.dsbtimingpush.dao.DsbTimingPushDao;
import com.dornemex.abi.publish.target.email.dao.EmailConfigDao;
import com.dornemex.abi.publish.target.email.exception.NotFoundEmailConfigException;
import com.dornemex.abi.publish.target.email.model.EmailConfig;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.util.OpLogUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Design-time editing of dashboards pushed by email. Shared logic lives in
 * CommonTimedPushDsbDesignDomain. Every delegated call, and the DAO lookup in
 * copyOuterRefAndSchemaToCache, passes the same value 6, so all paths read and write the same
 * records.
 */
public class EmailPushDsbDesignDomain {

	private IDBExecutor dbExecutor;

	private ITransactionManagement tx;

	private UserContext userContext;

	private IScheduleEngine scheduleEngine;

	private EmailConfigDao emailConfigDao;

	private DsbTimingPushDao dsbTimingPushDao;

	private CommonTimedPushDsbDesignDomain commonDsbDesignDomain;

	public EmailPushDsbDesignDomain(UserContext userContext, ITransactionManagement tx,
			IDBExecutor dbExecutor, IScheduleEngine scheduleEngine) {
		this.userContext = userContext;
		this.tx = tx;
		this.dbExecutor = dbExecutor;
		this.scheduleEngine = scheduleEngine;
	}

	private EmailConfigDao getEmailConfigDao() {
		if (emailConfigDao == null) {
			emailConfigDao = new EmailConfigDao(this.userContext, this.dbExecutor);
		}
		return emailConfigDao;
	}

	private DsbTimingPushDao getDsbTimingPushDao() {
		if (dsbTimingPushDao == null) {
			dsbTimingPushDao = new DsbTimingPushDao(this.dbExecutor);
		}
		return dsbTimingPushDao;
	}

	private CommonTimedPushDsbDesignDomain getCommonDsbDesignDomain() {
		if (commonDsbDesignDomain == null) {
			commonDsbDesignDomain = new CommonTimedPushDsbDesignDomain(this.userContext, this.tx,
					this.dbExecutor, this.scheduleEngine);
		}
		return commonDsbDesignDomain;
	}

	/**
	 * A missing config throws NotFoundEmailConfigException before anything is written. The modify
	 * time and modifier are updated in the same transaction as the model save. An
	 * AbstractIntegratedException or SQLException marks rollback.
	 */
	public void saveEmailPushDsbModel(String configId, DashboardModel dsbModel)
			throws DashboardException, AbstractIntegratedException, SQLException,
			NotFoundEmailConfigException {
		EmailConfig emailConfig;

		try {
			this.tx.beginRequired();

			emailConfig = getEmailConfigDao().getEmailConfigById(configId);
			if (emailConfig == null) {
				throw new NotFoundEmailConfigException();
			}
			//设置推送配置的最后修改时间和最后修改人
			getEmailConfigDao().updateSchemaTimeAndModifierId(configId, this.userContext.getUserId());

			getCommonDsbDesignDomain().saveTimedPushDsbModel(configId, dsbModel, 6);
		} catch (AbstractIntegratedException e) {
			this.tx.markRollback();
			throw e;
		} catch (SQLException e) {
			this.tx.markRollback();
			throw e;
		} finally {
			this.tx.end();
		}
		//记录操作日志
  		try{
		// Operation logging runs after tx.end(), and any exception it raises is swallowed, so
		// logging can never fail or undo the save above. emailConfig is always set here because
		// the try block either assigns it or throws.
		String sourceName = PublishSourceDomainFactory.getPublishSourceName(this.userContext, this.tx, this.dbExecutor, emailConfig.getTagId(), emailConfig.getPublishSourceType());
		String sourGroupName  = PublishSourceDomainFactory.getPublishSourceGroupName(this.userContext, this.tx, this.dbExecutor, emailConfig.getTagId(), emailConfig.getPublishSourceType());
		// No log entry is written when either the source name or the group name does not resolve.
		if(sourceName != null  && sourGroupName != null) {
		  List<String> params = new ArrayList<String>(3);
		  params.add(sourceName);
		  params.add(sourGroupName);
		  params.add(emailConfig.getNameRule().getName());
		  OpLogUtil.addLog(new OpLogBO(OpLogActionType.EDIT, DashboardOpLogEnum.EditQingAnalysisEmailGroupDirDashboard.getOpDesc(),params));
		}
  		}catch(Exception e) {
		}
  	}

	public DashboardModel loadEmailPushDsbDesignModel(String configId)
			throws PersistentModelParseException, AbstractIntegratedException, SQLException,
			EncryptedLicenseCheckException {

		return getCommonDsbDesignDomain().loadDashboardModelForEdit(configId, 6);
	}

	public ModelBook loadSchema(String configId, ReferenceMap referenceMap, String editSchema)
			throws AbstractIntegratedException, DashboardException {

		return getCommonDsbDesignDomain().loadSchema(configId, referenceMap, editSchema, 6);
	}

	public void saveSchema(ReferenceMap referenceMap, ModelBook modelBook)
			throws ModelBookTemporaryStorageException, NotSelectMapException {
		getCommonDsbDesignDomain().cacheSquareSchema(referenceMap, modelBook);
	}
	
	public void longerSaveSchema(ReferenceMap referenceMap, ModelBook modelBook)
			throws ModelBookTemporaryStorageException {
		getCommonDsbDesignDomain().cacheLongerSchema(referenceMap, modelBook);
	}
	
	/**
	 * Copies the original reference's outside references and schema into newRefMap's cache
	 * entries. params must supply dsbId, uid, refToId, fileKey and outerRefKey.
	 */
	public void copyOuterRefAndSchemaToCache(ReferenceMap newRefMap, Map<String , String> params) throws AbstractIntegratedException, SQLException, IOException, DashboardException{
		String configId = params.get("dsbId");
		ReferenceMap oriRefMap = new ReferenceMap();
		oriRefMap.setUid(params.get(("uid")));
		oriRefMap.setRefToId(params.get("refToId"));
		oriRefMap.setFileKey(params.get("fileKey"));
		oriRefMap.put("outerRefKey",params.get("outerRefKey"));
	    IUserSession qingSession = SessionUtil.getUserSessionImpl();
	    //从缓存中拿取外联引用
	    String outSideRef  = qingSession.get(oriRefMap.get("outerRefKey"));
		// A session value is copied as-is. Otherwise the stored rows are loaded, and an empty list
		// caches nothing.
		if(null != outSideRef){
			qingSession.set(newRefMap.get("outerRefKey"), outSideRef);
		}else {
			String refPK = getDsbTimingPushDao().loadRefPkId(configId,
					oriRefMap.getUid(), 6);
			List<OutsideReference>  outsideRefList= getDsbTimingPushDao().loadSchemaRef(refPK);
			if(outsideRefList.size()>0){
				DashboardModelUtil.cacheOuterRef(newRefMap,outsideRefList);
			}
		}	
		// The schema is loaded with editSchema "1" and written under newRefMap's fileKey.
		ModelBook modelBook = loadSchema(configId,oriRefMap,"1");
		byte[] schemaContent = XmlUtil.toByteArray(modelBook.toXml());
		DashboardModelBookCache dashboardCache = new DashboardModelBookCache(newRefMap.getFileKey());
		dashboardCache.setValue(schemaContent);
		dashboardCache.save();
	}
}
