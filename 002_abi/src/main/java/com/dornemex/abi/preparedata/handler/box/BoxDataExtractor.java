/*
 * Extracts the data of a Box model into data files and publishes the result as a BoxDataSource in
 * the global session, keyed by shareTag. extract() starts shared progress tracking and then tries
 * a lock named by shareTag. The request that gets the lock swaps in a new request context, a
 * shared progress model and a shared callback, extracts every entity and caches the data source.
 * Requests that miss the lock only record their client ID against shareTag. Failures reach callers
 * through finishAll on the current callback, with known data-source exceptions wrapped in
 * subject-level exceptions.
 */
package com.dornemex.abi.preparedata.handler.box;

import com.dornemex.abi.common.cache.BoxDataSource;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.framework.manage.ClientCallManager;
import com.dornemex.abi.common.framework.server.task.InvokeHealthCheckTask;
import com.dornemex.abi.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.lock.ILock;
import com.dornemex.abi.common.lock.LockFactory;
import com.dornemex.abi.common.session.IGlobalSession;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.common.trace.TraceSpan;
import com.dornemex.abi.common.trace.TracerUtil;
import com.dornemex.abi.data.exception.AbstractDBSourceException;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.exception.db.DBCenterNoPermissionException;
import com.dornemex.abi.data.exception.db.DBCenterOwnerNoPermissionException;
import com.dornemex.abi.data.exception.dmo.DmoNoPermissionException;
import com.dornemex.abi.data.exception.dmo.DmoOwnerNoPermissionException;
import com.dornemex.abi.data.exception.dmo.DmoPermissionException;
import com.dornemex.abi.data.exception.entity.EntityMySQLMoreThan61TableException;
import com.dornemex.abi.data.exception.superquery.SuperQueryExecuteException;
import com.dornemex.abi.data.exception.superquery.SuperQueryNoPhysicalTableException;
import com.dornemex.abi.data.exception.superquery.SuperQueryNoSchemaAuthException;
import com.dornemex.abi.data.exception.superquery.SuperQueryOwnerMissTableException;
import com.dornemex.abi.data.exception.superquery.SuperQueryTableNotFoundException;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.data.model.runtime.IMultiFilePrepareDataCallBack;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.preparedata.cache.ProgressModel;
import com.dornemex.abi.preparedata.exception.PrepareDataException;
import com.dornemex.abi.preparedata.exception.SubjectDBCenterNoPermissionException;
import com.dornemex.abi.preparedata.exception.SubjectDBCenterOwnerNoPermissionException;
import com.dornemex.abi.preparedata.exception.SubjectDBDataSourceException;
import com.dornemex.abi.preparedata.exception.SubjectDataSourceException;
import com.dornemex.abi.preparedata.exception.SubjectDmoNoPermissionException;
import com.dornemex.abi.preparedata.exception.SubjectDmoOwnerNoPermissionException;
import com.dornemex.abi.preparedata.exception.SubjectDmoPermissionException;
import com.dornemex.abi.preparedata.exception.SubjectEntityMySQLMoreThan61TableException;
import com.dornemex.abi.preparedata.exception.SubjectModelEntityDestroyedOwnerException;
import com.dornemex.abi.preparedata.exception.SubjectPrepareDataException;
import com.dornemex.abi.preparedata.exception.SubjectSuperQueryMissTableException;
import com.dornemex.abi.preparedata.exception.SubjectSuperQueryNoSchemaAuthException;
import com.dornemex.abi.preparedata.exception.SubjectSuperQueryNoSchemaPermException;
import com.dornemex.abi.preparedata.exception.SubjectSuperQueryOwnerMissTableException;
import com.dornemex.abi.preparedata.handler.AbstractMutilFileDataExtractor;
import com.dornemex.abi.preparedata.handler.ShareSourceProgressUpdateTask;
import com.dornemex.abi.preparedata.handler.subject.IMultiFileCallbackFunction;
import com.dornemex.abi.preparedata.handler.subject.ShareMultiFilePrepareDataCallbackImpl;
import com.dornemex.abi.preparedata.model.MultiFileDataBO;
import com.dornemex.abi.preparedata.task.AbstractMultiFileExtractTask;
import com.dornemex.abi.preparedata.task.BoxEntityExtractTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Box模型取数使用的多文件取数类
 *
 *
 */
public class BoxDataExtractor extends AbstractMutilFileDataExtractor {

    /**
     * 数据源缓存
     */
    private IGlobalSession globalQingSession = SessionUtil.getGlobalSessionImpl();

    /**
     * Must be set through setCallBackFunction before extract(), because extract's catch blocks
     * call finishAll on it. doExtract replaces it with a shared callback built on the shared
     * progress model.
     */
    private IMultiFileCallbackFunction callBackFunction;
    private ProgressModel progressModel;

    /**
     * Starts as the caller's tag and is overwritten with shareTag in doExtract. initDataSource
     * stamps it on the new data source.
     */
    private String tag;

    /**
     * 共享取数使用的标识
     */
    private String shareTag;
    /**
     * 数据查询使用的Box模型
     */
    private Box box;

    /**
     * Passed unchanged, together with both schedule flags, to every BoxEntityExtractTask created
     * by getExtractTask.
     */
    private String ownerId;
    /**
     * Set from the prepare context and marks that this run was started by a schedule. isSchedule
     * instead records whether the box has a schedule configured.
     */
    private boolean startBySchedule;
    private boolean isSchedule;

    /**
     * box and progressModel must be non-null: both are dereferenced here, and the progress model
     * is stamped with shareTag at once.
     */
    public BoxDataExtractor(UserContext userContext, ProgressModel progressModel, String tag, String shareTag, Box box, String ownerId) {
        super(userContext);
        this.progressModel = progressModel;
        this.shareTag = shareTag;
        this.tag = tag;
        this.box = box;
        this.progressModel.setShareTag(shareTag);
        this.ownerId = ownerId;
        // True only when the box has a schedule and that schedule has a period. A schedule with a
        // null period counts as not scheduled.
        this.isSchedule = box.getSchedule() != null && box.getSchedule().getPeriod() != null; //是否配置了定时调度
    }

    public void setCallBackFunction(IMultiFileCallbackFunction callBackFunction) {
        this.callBackFunction = callBackFunction;
    }

    public void setStartBySchedule(boolean startBySchedule) {
        this.startBySchedule = startBySchedule;
    }

    /**
     * Runs on the caller's thread. If shared progress tracking cannot start, the error is reported
     * and the method returns before any lock is created.
     */
    public void extract() {
        try {
            ShareSourceProgressUpdateTask.startShareExtractTask(this.progressModel);//共享进度模型
        } catch (Exception e) {
            this.callBackFunction.finishAll(new PrepareDataException(e));
            return;
        }

        ServerRequestInvokeContext requestInvokeContext = ServerRequestInvokeContext.get();
        boolean isLock = false;
        ILock lock = null;
        try {
            // One lock per shareTag, so concurrent requests for the same shared data run at most
            // one extraction when the lock excludes the others. The losing request turns off cost
            // calculation, links its client ID to shareTag and clears the thread-local request
            // context.
            lock = LockFactory.createLock(this.shareTag); //按shareTag加锁，未拿到锁时只关联客户端
            isLock = lock.tryLock();
            if (isLock) {
                doExtract(requestInvokeContext);
            } else {
                requestInvokeContext.setNeedCalcCosts(false);
                ClientCallManager.addRelativeClientIDs(this.shareTag, requestInvokeContext.getClientID());
                ServerRequestInvokeContext.setThreadLocal(null);
            }
        } catch (Exception e) {
            this.callBackFunction.finishAll(new PrepareDataException(e));
        } finally {
            // The lock holder hands the lock to endShareExtractTask, which ends the shared
            // progress task. In any other case where a lock object was created, it is unlocked
            // directly.
            if (isLock) {
                ShareSourceProgressUpdateTask.endShareExtractTask(this.shareTag, lock, null);
            } else if (lock != null) {
                lock.unlock();
            }
        }
    }

    @Override
    protected MultiFileDataBO prepareData(Box box, IMultiFilePrepareDataCallBack backFunction) throws Exception {
        // The creation time is recorded before any entity is extracted. buildSourceFromDataBO
        // later uses it as the extract time, so that time marks the start of the run.
        MultiFileDataBO dataBO = new MultiFileDataBO();
        dataBO.setCreateTime(new Date());

        if (backFunction != null) {
            // backFunction may be null. In that case no entity total is reported.
            backFunction.setTotalEntity(box.getEntities().size());
        }

        // Collects the files opened during extraction. If any step throws, these files are cleared
        // before the exception is rethrown, so a failed run leaves none of its partial files
        // behind.
        List<IFile> dataFileAccesses = new ArrayList<>();
        TraceSpan traceSpan = null;
        try {
            // The span is closed in the finally block on both success and failure.
            traceSpan = TracerUtil.create(Messages.getMLS(userContext,"boxExtractData", "使用构造的Box模型取数", Messages.ProjectName.ABI_THEME));
            traceSpan.addClassMethodAttribute(this.getClass().getName() + ".prepareData");
            // Direct model entities are handled before extract entities, and only extract entities
            // receive the file list and the data object.
            doExecuteDirectModelEntity(box, backFunction);
            doExecuteExtractEntity(box, dataBO, dataFileAccesses, backFunction);
        } catch (Exception e) {
            FileFactory.clearFile(dataFileAccesses);
            throw e;
        } finally {
            TracerUtil.close(traceSpan);
        }

        return dataBO;
    }

    /**
     * 创建Box实体取数任务
     */
    @Override
    protected AbstractMultiFileExtractTask getExtractTask(AbstractEntity entity, IFile dataFile, IMultiFilePrepareDataCallBack backFunction) {
        // Each entity task shares this extractor's box, ownerId, user context and both schedule
        // flags. Only the entity, its data file and the callback differ between tasks.
        return new BoxEntityExtractTask(userContext, entity, box, ownerId, dataFile, backFunction, startBySchedule, isSchedule);
    }

    /**
     * Runs only while holding the shareTag lock. It builds a request context named by shareTag
     * that keeps the caller's order ID and lists the caller's client ID as related, registers it
     * for health checks and installs it as the thread-local context. The finally block stops the
     * health check and clears the thread-local context even if extraction throws.
     */
    public void doExtract(ServerRequestInvokeContext requestInvokeContext) {
        ServerRequestInvokeContext newRequestInvokeContext = null;
        try {
            newRequestInvokeContext = new ServerRequestInvokeContext(ServerRequestInvokeContext.CheckerName.MService,
                    this.shareTag, this.shareTag, requestInvokeContext.getOrderID());
            newRequestInvokeContext.getRelativeClientIDs().add(requestInvokeContext.getClientID());
            InvokeHealthCheckTask.addInvokeContext(newRequestInvokeContext);
            ServerRequestInvokeContext.setThreadLocal(newRequestInvokeContext);

            // From here on, progress, tag and completion all go through the shared model and a
            // callback built on it, not the caller's own callback and tag.
            this.progressModel = this.progressModel.createShareModel();
            this.tag = this.shareTag;
            this.callBackFunction = new ShareMultiFilePrepareDataCallbackImpl(this.progressModel);
            prepareData();
        } finally {
            if (newRequestInvokeContext != null) {
                newRequestInvokeContext.stopHealthCheck();
            }
            ServerRequestInvokeContext.setThreadLocal(null);
        }
    }

    /**
     * The order is fixed: create the data source, publish the entity total, start the callback,
     * extract, fill in the files and times, cache the source, then finishAll(null). A failure at
     * any step skips the rest, so nothing is cached for a failed run.
     */
    private void prepareData() {
        try {
            BoxDataSource dataSource = initDataSource();
            this.progressModel.setTotalEntity(box.getEntities().size());
            this.callBackFunction.start();
            MultiFileDataBO dataBO = prepareData(box, this.callBackFunction);
            buildSourceFromDataBO(dataSource, dataBO);
            saveDataSourceToSession(dataSource);
            this.callBackFunction.finishAll(null);
        } catch (PrepareDataException e) {
            this.callBackFunction.finishAll(e);
        } catch (DBCenterNoPermissionException e) {
            this.callBackFunction.finishAll(new SubjectDBCenterNoPermissionException(e));
        } catch (DBCenterOwnerNoPermissionException e) {
            this.callBackFunction.finishAll(new SubjectDBCenterOwnerNoPermissionException(e, e.getOwnerName()));
        } catch (SuperQueryNoSchemaAuthException e) {
            this.callBackFunction.finishAll(new SubjectSuperQueryNoSchemaAuthException(e));
        } catch (SuperQueryExecuteException e) {
            this.callBackFunction.finishAll(new SubjectSuperQueryNoSchemaPermException(e, e.getOwnerName()));
        } catch (SuperQueryTableNotFoundException e) {
            this.callBackFunction.finishAll(new SubjectSuperQueryMissTableException(e, e.getSchemaName()));
        } catch (SuperQueryOwnerMissTableException e) {
            this.callBackFunction.finishAll(new SubjectSuperQueryOwnerMissTableException(e, e.getSchemaName()));
        } catch (SuperQueryNoPhysicalTableException e) {
            // A missing physical table is reported as a destroyed model entity, and the original
            // exception is not passed on.
            this.callBackFunction.finishAll(new SubjectModelEntityDestroyedOwnerException());
        } catch (DmoNoPermissionException e) {
            this.callBackFunction.finishAll(new SubjectDmoNoPermissionException(e));
        } catch (DmoOwnerNoPermissionException e) {
            this.callBackFunction.finishAll(new SubjectDmoOwnerNoPermissionException(e, e.getMessage()));
        } catch (DmoPermissionException e) {
            this.callBackFunction.finishAll(new SubjectDmoPermissionException(e, e.getMessage()));
        } catch (EntityMySQLMoreThan61TableException e) {
            this.callBackFunction.finishAll(new SubjectEntityMySQLMoreThan61TableException(e));
        } catch (AbstractDBSourceException e) {
            this.callBackFunction.finishAll(new SubjectDBDataSourceException(e));
        } catch (AbstractSourceException e) {
            this.callBackFunction.finishAll(new SubjectDataSourceException(e));
        } catch (Exception e) {
            this.callBackFunction.finishAll(new SubjectPrepareDataException(e));
        }
    }

    /**
     * The tag is shareTag by the time this runs from doExtract. The current root trace spans are
     * stored with the source.
     */
    private BoxDataSource initDataSource() {
        BoxDataSource dataSource = new BoxDataSource();
        dataSource.setTag(this.tag);
        dataSource.setBox(this.box);
        dataSource.setExtractDataTraceSpans(TracerUtil.getRootTraceSpans());
        return dataSource;
    }

    private void buildSourceFromDataBO(BoxDataSource dataSource, MultiFileDataBO dataBO) {
        Map<String, String> dataFiles = dataBO.getDataFile();

        dataSource.setDataFiles(dataFiles);
        dataSource.setLastVisitTime(System.currentTimeMillis());
        // The extract time comes from the data object's creation time, set at the start of
        // prepareData, while the last visit time is the moment of building.
        dataSource.setExtractDataTime(dataBO.getCreateTime().getTime());
    }

    private void saveDataSourceToSession(BoxDataSource dataSource) {
        // The tag is set to shareTag again before caching, so later lookups by shareTag find this
        // source. The last visit time is also refreshed to the moment of saving.
        dataSource.setTag(this.shareTag);
        dataSource.setLastVisitTime(System.currentTimeMillis());
        this.globalQingSession.setCache(dataSource);
    }
}
