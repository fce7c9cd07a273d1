/*
 * Runs a non-shared extraction for one subject while holding a lock built from the share tag.
 * extract() locks, checks for interruption and fixes the box location. It returns early when a
 * data source can be taken from the temporary store; otherwise it checks permissions and analysis
 * support, then prepares the data. Each failure becomes a subject-level exception passed to
 * callBackFunction.finishAll, and the lock is released in every case where it was created.
 */
package com.dornemex.abi.preparedata.handler.subject;

import com.dornemex.abi.common.cache.AbstractDataSource;
import com.dornemex.abi.common.cache.ThemeDataSource;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.abi.common.lock.ILock;
import com.dornemex.abi.common.lock.LockFactory;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.data.exception.entity.EntityNotSupportAnalysisException;
import com.dornemex.abi.data.exception.entity.NoEntityPermissionException;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.data.model.runtime.process.FixProcesser;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.manage.model.ThemePO;
import com.dornemex.abi.preparedata.cache.ProgressModel;
import com.dornemex.abi.preparedata.exception.SubjectEntityNoPermissionException;
import com.dornemex.abi.preparedata.exception.SubjectEntityNotSupportAnalysisException;
import com.dornemex.abi.preparedata.exception.SubjectPrepareDataException;
import com.dornemex.abi.preparedata.model.OutsideEntityFilter;
import com.dornemex.abi.preparedata.task.ExtractDataLock;
import com.dornemex.abi.subject.domain.SubjectRuntimeDomain;

import java.util.List;

public class SubjectDataExtractor extends AbstractSubjectDataExtractor {

	public SubjectDataExtractor(UserContext userContext, SubjectRuntimeDomain subjectDomain,
			ProgressModel progressModel, ThemePO themePO, Box box, boolean startBySchedule,
			boolean isSaveModel, String creatorId, String schemaId,
			List<OutsideEntityFilter> outsideEntityFilters, String ownerId) {
		super(userContext, subjectDomain, progressModel, themePO, box, startBySchedule, isSaveModel, creatorId, schemaId, outsideEntityFilters,  ownerId);
	}

	@Override
	public void extract() {
		ILock lock = null;
		try {
	        lock = LockFactory.createLock(shareTag);
            
            // ExtractDataLock.lock also receives the progress model and the shared progress and
            // data-source cache keys.
            ExtractDataLock.lock(lock, progressModel, shareProgressCacheKey, shareDatasourceCacheKey); //上锁
			
            ServerRequestInvokeContext.staticCheckInterrupt(serverRequestInvokeContext); //进行抽取拦截，如果当前请求已被拦截，则终止运行
            
            FixProcesser.fixBoxForExtract(userContext, box, ownerId); //修正待抽取实体的个人空间和协作空间位置
            
            //试一下看看能不能从临时数据源获取数据
            boolean success = tryToGetDataSourceFromTemp();
            // Returning here still runs the finally block, so the lock is released.
            if (success) {
                return;
            }
            
            String errorMessage = null;
            // Check failures are thrown and caught below, so they are mapped to the Subject
            // exception types while keeping the same message.
            if ((errorMessage = checkPermission(box)) != null) {
                //权限校验失败
                throw new NoEntityPermissionException(errorMessage);
            }
            
            if ((errorMessage = checkSupportQingAnalysis(box)) != null) {
                throw new EntityNotSupportAnalysisException(errorMessage);
            }
			
			prepareData();
		} catch (NoEntityPermissionException e) {
			callBackFunction.finishAll(new SubjectEntityNoPermissionException(e.getMessage()));
		} catch (EntityNotSupportAnalysisException e) {
			callBackFunction.finishAll(new SubjectEntityNotSupportAnalysisException(e.getMessage()));
		} catch (Exception e) {
			// Any other exception, including one thrown while creating or taking the lock, is
			// wrapped in SubjectPrepareDataException.
			callBackFunction.finishAll(new SubjectPrepareDataException(e));
		} finally {
			// lock stays null only if createLock threw, in which case there is nothing to release.
			if (null != lock)
				lock.unlock();
		}
	}

	@Override
	public void saveDataSourceToSession(ThemeDataSource themeDataSource) throws AbstractDataSourceException {
		//设置元数据是否修改
		AbstractDataSource oldDataSource = 
				SessionUtil.getCache(AbstractDataSource.getCacheKey(tag), AbstractDataSource.class);
		
		// The previously cached source under the current tag is read before this method writes
		// anything, so the metadata change is judged against it.
		callBackFunction.setMetaChanged(themeDataSource.isMetaChanged(oldDataSource));
		themeDataSource.setLastVisitTime(System.currentTimeMillis());
		
		// Stored once with its current tag, then again after the tag is switched to shareTag.
		SessionUtil.setCache(themeDataSource);
		themeDataSource.setTag(this.shareTag);
		
		SessionUtil.setCache(themeDataSource);
	}
}
