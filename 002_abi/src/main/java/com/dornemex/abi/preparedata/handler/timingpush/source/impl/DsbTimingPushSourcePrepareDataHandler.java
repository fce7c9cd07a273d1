/*
 * Prepares data for a dashboard timing push in two passes. The first checks that the theme for
 * bizTag exists, closing the push schedule and failing if it does not, then keeps each stored
 * reference whose handler can prepare data and gives a non-null tag. The second pass runs
 * extraction for each kept reference and catches its failures so the others still run. Each
 * failure is logged and stored in the session as an ExceptionLogCache under its tag. The DAO,
 * subject domain and reference handlers are built lazily from the shared context and reused.
 */
package com.dornemex.abi.preparedata.handler.timingpush.source.impl;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.dashboard.reference.IPrepareDataable;
import com.dornemex.abi.dashboard.reference.IRefHandler;
import com.dornemex.abi.dashboard.reference.impl.RefHandlerFactory;
import com.dornemex.abi.exceptionlog.model.ExceptionLogCache;
import com.dornemex.abi.manage.exception.EncryptedLicenseCheckException;
import com.dornemex.abi.manage.model.ThemePO;
import com.dornemex.abi.preparedata.exception.DsbNotFoundPrepareDataException;
import com.dornemex.abi.preparedata.exception.PrepareDataException;
import com.dornemex.abi.preparedata.exception.TimingPushEncryptedLicenseException;
import com.dornemex.abi.preparedata.handler.AbstractPrepareDataHandler;
import com.dornemex.abi.preparedata.handler.timingpush.AbstractTimingPushPrepareDataHandler;
import com.dornemex.abi.preparedata.handler.timingpush.TimingPushPrepareDataContext;
import com.dornemex.abi.preparedata.preparedatacontext.IPrepareDataContext;
import com.dornemex.abi.publish.target.dsbtimingpush.dao.DsbTimingPushDao;
import com.dornemex.abi.schedule.exception.ScheduleEngineException;
import com.dornemex.abi.subject.domain.SubjectRuntimeDomain;
import com.dornemex.abi.util.LogUtil;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 仪表板定时推送的取数处理：对仪表板引用的各个对象分别抽取数据。
 */
public class DsbTimingPushSourcePrepareDataHandler extends AbstractTimingPushSourcePrepareDataHandler {

	/**
	 * Created on first use by getDsbTimingPushDao; read it through that getter, since it stays
	 * null until then.
	 */
	private DsbTimingPushDao dsbTimingPushDao;
	/**
	 * One handler per reference type, so both passes of createTimingPushDataSource reuse the same
	 * instance; filled lazily by getRefHandler.
	 */
	private Map<RefTypeEnum, IRefHandler> refHandlerMap;
	private SubjectRuntimeDomain subjectDomain;

	public DsbTimingPushSourcePrepareDataHandler(TimingPushPrepareDataContext prepareContext) {
		super(prepareContext);
	}

	private DsbTimingPushDao getDsbTimingPushDao() {
		if (dsbTimingPushDao == null) {
			dsbTimingPushDao = new DsbTimingPushDao(prepareContext.getDBExecutor());
		}
		return dsbTimingPushDao;
	}

	private SubjectRuntimeDomain getSubjectDomain() {
		if (subjectDomain == null) {
			subjectDomain = new SubjectRuntimeDomain(prepareContext.getUserContext(), prepareContext.getTransManagement(), prepareContext.getDBExecutor());
		}
		return subjectDomain;
	}

	/**
	 * Returns the cached handler for refType, creating it through RefHandlerFactory with the
	 * context's executor, user context and transaction management on the first request for that
	 * type.
	 */
	private IRefHandler getRefHandler(RefTypeEnum refType) {
		if (refHandlerMap == null) {
			refHandlerMap = new HashMap<RefTypeEnum, IRefHandler>();
		}
		IRefHandler refHandler = refHandlerMap.get(refType);
		if (refHandler == null) {
			refHandler = RefHandlerFactory.createHandler(refType, prepareContext.getDBExecutor(), prepareContext.getUserContext(),
					prepareContext.getTransManagement());
			refHandlerMap.put(refType, refHandler);
		}
		return refHandler;
	}
	
	@Override
	public void createTimingPushDataSource(String tag, String sourceId, int sourceType, String bizTag, String creatorId,
			AbstractTimingPushPrepareDataHandler abstractTimingPushPrepareDataHandler)
			throws AbstractException {
		// Keyed by prepare-data tag: if two references give the same tag, the later one replaces
		// the earlier, so only one extraction runs per tag.
		Map<String, ReferenceMap> refPrepareDataTagMap = new HashMap<String, ReferenceMap>();
		try {
			ThemePO themePO = getSubjectDomain().getThemeByID(bizTag);
			if(themePO == null){
				// 当前仪表板或者主题不存在时，不做继续抽取。
		    	try {
		    		abstractTimingPushPrepareDataHandler.closeSchedule(sourceId);
					
				} catch (ScheduleEngineException e) {					
					// A failure to close the schedule is thrown in place of the not-found error.
					throw new PrepareDataException(e);
				}
		    	// Reached only when the schedule closed without error.
		    	throw new DsbNotFoundPrepareDataException();
			}
			List<ReferenceMap> referenceMapList = getDsbTimingPushDao().getRefList(sourceId, sourceType);
			for (ReferenceMap referenceMap : referenceMapList) {
				String refType = referenceMap.getRefType();
				// valueOf throws IllegalArgumentException for a stored type name with no matching
				// constant; nothing here catches it, so the whole push stops.
				RefTypeEnum refTypeEnum = RefTypeEnum.valueOf(refType);
				IRefHandler refHandler = getRefHandler(refTypeEnum);
				// References whose handler cannot prepare data are skipped and never extracted.
				if (refHandler instanceof IPrepareDataable) {
					String refTag = ((IPrepareDataable) refHandler).getPrepareDataTag(tag, referenceMap.getRefToId());
					if(refTag != null){
						refPrepareDataTagMap.put(refTag, referenceMap);
					}
				}
			}
		} catch (SQLException e) {
			// Only SQL failures from these lookups are wrapped; no extraction has run yet at this
			// point.
			throw new PrepareDataException(e);
		}
		// HashMap iteration order is unspecified, so references are extracted in no fixed order.
		for (Map.Entry<String, ReferenceMap> refTagEntry : refPrepareDataTagMap.entrySet()) {
			Exception exception = null;
			ReferenceMap referenceMap = refPrepareDataTagMap.get(refTagEntry.getKey());
			String refType = referenceMap.getRefType();
			String refToId = referenceMap.getRefToId();
			RefTypeEnum refTypeEnum = RefTypeEnum.valueOf(refType);
			IRefHandler refHandler = getRefHandler(refTypeEnum);
			if (refHandler instanceof IPrepareDataable) {
				IPrepareDataable refPrepareDataHandler = (IPrepareDataable) refHandler;
				IPrepareDataContext prepareDataContext = refPrepareDataHandler.getDataPrepareContext(
						refTagEntry.getKey(), refToId, true, false, null);
				AbstractPrepareDataHandler prepareDataHandler = refPrepareDataHandler.getDataPrepareHandler(prepareDataContext);
				try {
					// Catching here keeps one failing reference from stopping the rest; exceptions
					// of other types still propagate out of the method.
					prepareDataHandler.createDataSource();
				} catch (PrepareDataException e) {
					exception = e;
				}
				// Errors may also be recorded on the context instead of thrown; a thrown one takes
				// precedence.
				if (exception == null) {
					exception = prepareDataContext.getException();
				}
				if (exception != null) {
					//加密授权过期需要特殊处理
					if(exception instanceof AbstractException){
						AbstractException prepareException = (AbstractException) exception;
						// Built only to read the error code of the license-expiry case for the
						// comparison below.
						EncryptedLicenseCheckException encryptedException = new EncryptedLicenseCheckException("EncryptedLicenseCheckError");
						if( encryptedException.getErrorCode() == prepareException.getErrorCode() ){
							String errorMsg = Messages.getMLS(UserContext.getCurrent(), "timingPushDataError", "定时推送数据失败", Messages.ProjectName.ABI_THEME);
							// On a match the error is replaced by one whose message puts the
							// localized push-failure text before the original message, with its
							// own fixed code.
							TimingPushEncryptedLicenseException timingPushException = new TimingPushEncryptedLicenseException( errorMsg + "," + exception.getMessage() , 2101017);
							exception = timingPushException;
						}					
					}
					
					LogUtil.error(
							"dsb ref prepare data error, sourceId:" + sourceId + ", sourceType:"+ sourceType + ", refUid:" + referenceMap.getUid(), exception);
					// The entry carries the reference's prepare-data tag, tying the error to that
					// reference's data.
					ExceptionLogCache exceptionLogCache = new ExceptionLogCache();
					exceptionLogCache.bindException(exception);
					exceptionLogCache.setTag(refTagEntry.getKey());
					SessionUtil.setCache(exceptionLogCache);
				}
			}
		}
	}
}
