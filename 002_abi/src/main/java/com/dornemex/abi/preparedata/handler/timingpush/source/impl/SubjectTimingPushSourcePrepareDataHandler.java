/*
 * Prepares data for a subject timing push by copying the shared context's user, database,
 * transaction, timestamp and progress settings into a new SubjectPrepareDataContext for theme
 * bizTag and running a SubjectPrepareDataHandler on it. The handler can report errors on that
 * context, so the method reads them afterwards and rethrows. When the subject is missing, it first
 * closes the push schedule for sourceId.
 */
package com.dornemex.abi.preparedata.handler.timingpush.source.impl;

import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.preparedata.exception.SubjectNotFoundPrepareDataException;
import com.dornemex.abi.preparedata.handler.subject.SubjectPrepareDataHandler;
import com.dornemex.abi.preparedata.handler.timingpush.AbstractTimingPushPrepareDataHandler;
import com.dornemex.abi.preparedata.handler.timingpush.TimingPushPrepareDataContext;
import com.dornemex.abi.preparedata.preparedatacontext.SubjectPrepareDataContext;
import com.dornemex.abi.preparedata.task.FromType;
import com.dornemex.abi.util.LogUtil;

/**
 * 主题定时推送的取数处理：按主题抽取数据。
 */
public class SubjectTimingPushSourcePrepareDataHandler extends AbstractTimingPushSourcePrepareDataHandler {

	public SubjectTimingPushSourcePrepareDataHandler(TimingPushPrepareDataContext prepareContext) {
		super(prepareContext);
	}
	
	@Override
	public void createTimingPushDataSource(String tag, String sourceId, int sourceType, String bizTag, String creatorId,
			AbstractTimingPushPrepareDataHandler abstractTimingPushPrepareDataHandler)
			throws AbstractException {
		
		// A fresh context per call, so errors from an earlier push cannot leak into this one.
		SubjectPrepareDataContext subjectPrepareDataContext = new SubjectPrepareDataContext();
		subjectPrepareDataContext.setUserContext(prepareContext.getUserContext());
		subjectPrepareDataContext.setDBExecutor(prepareContext.getDBExecutor());
		subjectPrepareDataContext.setTx(prepareContext.getTransManagement());
		subjectPrepareDataContext.setTag(tag);
		subjectPrepareDataContext.setTimeStamp(prepareContext.getTimeStamp());
		subjectPrepareDataContext.setFromType(FromType.subject);
		subjectPrepareDataContext.setDealProgresss(prepareContext.isDealProgresss());
		subjectPrepareDataContext.setStartBySchedule(prepareContext.isStartBySchedule());
		subjectPrepareDataContext.setProgressModel(prepareContext.getProgressModel());
		subjectPrepareDataContext.setThemeId(bizTag);
		subjectPrepareDataContext.setSaveMode(false);
		subjectPrepareDataContext.setCreatorId(creatorId);
		SubjectPrepareDataHandler subjectPrepareDataHandler = new SubjectPrepareDataHandler(subjectPrepareDataContext);
		subjectPrepareDataHandler.createDataSource();
		// A non-null error here means extraction failed even if createDataSource returned
		// normally.
		AbstractException e = subjectPrepareDataContext.getException();
		if(e != null){
			// 主题不存在时关闭定时任务
			if(e instanceof SubjectNotFoundPrepareDataException){
		    	try {
		    		abstractTimingPushPrepareDataHandler.closeSchedule(sourceId);
					
				} catch (Exception e1) {
					// A failure to close is only logged, so the caller still gets the original
					// not-found error.
					LogUtil.error(e1.getMessage(), e1);
				} 				
			}
			throw e;
		}
	}
}
