/*
 * Gives publish-side reference handlers lazily built DAOs over a shared database executor and user
 * context, and turns a stored bill file for one published reference into a session-cached data
 * source. setDBExecutor must run before the first DAO getter, because each getter builds its DAO
 * once from whatever executor is set at that moment and keeps it. When no bill file exists, the
 * logged extraction error for the same publish and reference is raised instead, and the caller
 * handles it.
 */
package com.dornemex.abi.dashboard.reference;

import com.dornemex.abi.common.cache.SingleFileDataSource;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.preparedata.exception.PublishedDsbRefCarryDataPrepareDataException;
import com.dornemex.abi.publish.dao.PubDsbRefExtractDataExceptionLogDao;
import com.dornemex.abi.publish.dao.PublishDsbRefBillFileDao;
import com.dornemex.abi.publish.model.PubDsbRefExtractDataExceptionLog;
import com.dornemex.abi.publish.model.PublishDsbRefBillFile;
import com.dornemex.abi.publish.model.PublishPO;

import java.sql.SQLException;

public abstract class AbstractPublishPrepareDataHandler implements IPublishPrepareDataable {
	protected IDBExecutor dbExecutor;
	protected UserContext userContext;
	private PublishDsbRefBillFileDao PublishDsbRefBillFileDao;
	private PubDsbRefExtractDataExceptionLogDao pubDsbRefExtractDataExceptionLogDao;
	
	/**
	 * Built on first call and reused afterwards; a later setDBExecutor does not reach a DAO that
	 * already exists.
	 */
	protected PublishDsbRefBillFileDao getPublishDsbRefBillFileDao(){
		if(PublishDsbRefBillFileDao==null){
			PublishDsbRefBillFileDao=new PublishDsbRefBillFileDao(dbExecutor);
		}
		return PublishDsbRefBillFileDao;
	}
	protected PubDsbRefExtractDataExceptionLogDao getPubDsbRefExtractDataExceptionLogDao(){
		if(pubDsbRefExtractDataExceptionLogDao==null){
			pubDsbRefExtractDataExceptionLogDao=new PubDsbRefExtractDataExceptionLogDao(dbExecutor);
		}
		return pubDsbRefExtractDataExceptionLogDao;
	}
	public IDBExecutor getDBExecutor() {
		return dbExecutor;
	}
	public void setDBExecutor(IDBExecutor dbExecutor) {
		this.dbExecutor = dbExecutor;
	}
	public UserContext getUserContext() {
		return userContext;
	}
	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	/**
	 * This base version yields null; subclasses that need a publish prepare tag override it.
	 */
	@Override
	public String getPublishPrepareDataTag(String pubPreParePath, String pubPartDsbId, String userId)
			throws AbstractIntegratedException, SQLException {
		return null;
	}

	/**
	 * Looks up the bill file by publish id and reference uid. If one is found, a data source for
	 * it is cached. Otherwise it throws PublishedDsbRefCarryDataPrepareDataException, built from
	 * the error code, message and stack trace of the exception log row, so such a row is expected
	 * for that pair.
	 */
	public void createPublishedCarryDataDataBillSource(String pubCarryDataTag, PublishPO publishPO,ReferenceMap refMap) throws AbstractIntegratedException, SQLException, PublishedDsbRefCarryDataPrepareDataException {
		String refId=refMap.getUid();
		PublishDsbRefBillFile billFile=getPublishDsbRefBillFileDao().loadBillFile(publishPO.getId(), refId);
		if(billFile!=null){
			//Cache
			SingleFileDataSource ds=new SingleFileDataSource(billFile.getQsFileName(), PersistentFileType.EMBEDDED_PUB_QS);
			ds.setTag(pubCarryDataTag);
			ds.setOriginalCreatorId(publishPO.getCreatorId());
			// Stamps the current time in milliseconds as the last visit.
			ds.setLastVisitTime(System.currentTimeMillis());
			// Extraction time is optional on the bill file; when it is absent, the data source
			// keeps its own default.
			if(billFile.getExtractDataTime()!=null){
				ds.setExtractDataTime(billFile.getExtractDataTime().getTime());
			}
			SessionUtil.setCache(ds);
		}else{
			//No bill file: load the logged extraction error
			PubDsbRefExtractDataExceptionLog errorLog= getPubDsbRefExtractDataExceptionLogDao().selectExceptionLog(publishPO.getId(), refId);
			//Directly throw an exception at this point and handle it upstream.
			throw new PublishedDsbRefCarryDataPrepareDataException(errorLog.getErrorCode(),errorLog.getErrorMessage(),errorLog.getErrorStackTrace());
		}
	}
	

}
