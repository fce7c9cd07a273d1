/*
 * Runs an extraction whose data and progress are shared under one share tag; only the thread that
 * gets the share-tag lock actually extracts. extract() starts the shared progress update task,
 * then tries the lock. The winner runs doExtract(), which switches to a new invocation context, a
 * shared progress model and a ShareMultiFilePrepareDataCallbackImpl, then checks permissions and
 * prepares data. A loser only links its client id to the tag. Finished data sources are stored in
 * the global session under the share tag.
 */
package com.dornemex.abi.preparedata.handler.subject;

import com.dornemex.abi.common.cache.ThemeDataSource;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.framework.manage.ClientCallManager;
import com.dornemex.abi.common.framework.server.task.InvokeHealthCheckTask;
import com.dornemex.abi.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.abi.common.lock.ILock;
import com.dornemex.abi.common.lock.LockFactory;
import com.dornemex.abi.data.exception.UnSupportDataSourceException;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.data.model.runtime.process.FixProcesser;
import com.dornemex.abi.manage.model.ThemePO;
import com.dornemex.abi.preparedata.cache.ProgressModel;
import com.dornemex.abi.preparedata.exception.SubjectPrepareDataException;
import com.dornemex.abi.preparedata.handler.FixPubToLappExtractDataEntity;
import com.dornemex.abi.preparedata.handler.ShareSourceProgressUpdateTask;
import com.dornemex.abi.preparedata.model.OutsideEntityFilter;
import com.dornemex.abi.subject.domain.SubjectRuntimeDomain;
import com.dornemex.abi.util.LogUtil;

import java.util.List;
import java.util.Set;

public class ShareSubjectExtractor extends AbstractSubjectDataExtractor {

    /**
     * Passed to FixPubToLappExtractDataEntity when unused entities are filtered for a published
     * share tag.
     */
    private IDBExecutor dbExecutor;

    public ShareSubjectExtractor(UserContext userContext, SubjectRuntimeDomain subjectDomain,
            ProgressModel progressModel, ThemePO themePO, Box box, boolean startBySchedule,
            boolean isSaveModel, String creatorId, String schemaId, IDBExecutor dbExecutor,
            List<OutsideEntityFilter> outsideEntityFilters, String ownerId) {
        super(userContext, subjectDomain, progressModel, themePO, box, startBySchedule,
                isSaveModel, creatorId, schemaId, outsideEntityFilters, ownerId);
        this.dbExecutor = dbExecutor;
    }

    /**
     * 这里是真正做抽取的入口
     *
     * @param requestInvokeContext 原请求的调用上下文
     */
    private void doExtract(ServerRequestInvokeContext requestInvokeContext) {
        // Declared outside the try so the finally block can stop its health check; it stays null
        // if construction throws.
        ServerRequestInvokeContext newRequestInvokeContext = null;
        try {
            //step 1 拿到分享键初始化后续整个抽取流程所需的环境
            //新增请求的上下文
            newRequestInvokeContext = new ServerRequestInvokeContext(
                    ServerRequestInvokeContext.CheckerName.MService, shareTag, shareTag,
                    requestInvokeContext.getOrderID());
            // 将原请求的clientId加入到新的调用上下文中
            newRequestInvokeContext.getRelativeClientIDs()
                    .add(requestInvokeContext.getClientID());
            // 在心跳管理类中添加这个上下文
            InvokeHealthCheckTask.addInvokeContext(newRequestInvokeContext);
            // 将新建的调用上下文放入线程上下文
            ServerRequestInvokeContext.setThreadLocal(newRequestInvokeContext);

            // step2 使用分享键去初始化其他的内部对象
            // 切换成共享的缓存对象
            progressModel = progressModel.createShareModel();
            tag = shareTag;
            // From here, tag, progressModel and callBackFunction all point at shared objects.
            // Failures raised before these assignments go through the callback set up by the
            // superclass; later ones go to the shared callback.
            callBackFunction = new ShareMultiFilePrepareDataCallbackImpl(progressModel);

            String subMessage = null;

            // 修正待抽取实体的个人空间和协作空间位置
            FixProcesser.fixBoxForExtract(userContext, box, ownerId);

            // Permission and support failures end the run through finishAll with a message and
            // code instead of throwing.
            if ((subMessage = checkPermission(box)) != null) {
                // 权限校验失败
                callBackFunction.finishAll(subMessage, 2101006);
                return;
            }
            if ((subMessage = checkSupportQingAnalysis(box)) != null) {
                // 是否支持企业云分析
                callBackFunction.finishAll(subMessage, 2101018);
                return;
            }

            // 存在已发布的分享键时，不保存模型并过滤未使用的实体
            String publishedToLappShareTag = getSharedTagWhenExistSchemaId();
            if (publishedToLappShareTag != null) {
                isSaveModel = false;
                // An interrupt during this one-second pause lands in the generic catch below and
                // is reported as SubjectPrepareDataException.
                Thread.sleep(1000);
                Set<String> schemaIdSet = getShareExtractSchemaIds(shareTag);
                if (schemaIdSet.size() > 0) {
                    FixPubToLappExtractDataEntity
                            fixPubToLappExtractDataEntitiy = new FixPubToLappExtractDataEntity(
                            dbExecutor);
                    // A filtering error is only logged; extraction goes on with the unfiltered
                    // box.
                    try {
                        fixPubToLappExtractDataEntitiy
                                .filterUnusedEntities(box, schemaIdSet);
                    } catch (Exception e) {
                        LogUtil.error("FixPubToLappExtractDataEntity filterUnusedEntities error:", e);
                    }
                }
            }

            prepareData();
        } catch (UnSupportDataSourceException e) {
            // UnSupportDataSourceException is passed on as is; every other exception is wrapped in
            // SubjectPrepareDataException.
            callBackFunction.finishAll(e);
        } catch (Exception e) {
            callBackFunction.finishAll(new SubjectPrepareDataException(e));
        } finally {
            if (newRequestInvokeContext != null) {
                newRequestInvokeContext.stopHealthCheck();
            }
            // Clears the thread's context whether extraction succeeded, failed or returned early.
            ServerRequestInvokeContext.setThreadLocal(null);
        }
    }

    @Override
    public void extract() {

        // 启动共享抽取的进度更新任务
        try {
            // If the progress task cannot start, the run ends before any lock is created.
            ShareSourceProgressUpdateTask.startShareExtractTask(progressModel);
        } catch (Exception e) {
            callBackFunction.finishAll(new SubjectPrepareDataException(e));
            return;
        }

        ServerRequestInvokeContext requestInvokeContext = ServerRequestInvokeContext.get();

        // 使用分享键加锁，未拿到锁时只关联当前客户端
        boolean isLock = false;
        ILock lock = null;
        try {
            lock = LockFactory.createLock(shareTag);
            // Non-blocking: a second request for the same tag does not wait for the running
            // extraction.
            isLock = lock.tryLock();

            if (isLock) {
                doExtract(requestInvokeContext);
            } else {
                // On this path, cost calculation is switched off and the caller's client id is
                // linked to the share tag; this request then ends without extracting.
                requestInvokeContext.setNeedCalcCosts(false);
                ClientCallManager.addRelativeClientIDs(shareTag, requestInvokeContext.getClientID());
                ServerRequestInvokeContext.setThreadLocal(null);
            }
        } catch (Exception e) {
            callBackFunction.finishAll(new SubjectPrepareDataException(e));
        } finally {
            // The winner hands the lock and tag to endShareExtractTask; only the other path calls
            // unlock directly.
            if (isLock) {
                ShareSourceProgressUpdateTask.endShareExtractTask(shareTag, lock, null);
            } else {
                if (lock != null) {
                    lock.unlock();
                }
            }
        }
    }

    @Override
    public void saveDataSourceToSession(ThemeDataSource themeDataSource) {
        // Tagged with the share tag and stored in the global session rather than through
        // SessionUtil.
        themeDataSource.setTag(shareTag);
        themeDataSource.setLastVisitTime(System.currentTimeMillis());
        globalSession.setCache(themeDataSource);
    }
}
