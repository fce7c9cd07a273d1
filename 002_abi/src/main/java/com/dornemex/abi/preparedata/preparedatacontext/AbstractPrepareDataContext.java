/*
 * Holds the shared state for one data extraction run: the caller, transaction and DB executor,
 * schedule engine, request tag, time stamp and entry path. DataExtractTask reads the tag to build
 * its lock key and reads the time stamp to drop superseded requests. It also gets the progress
 * model from here, which is built lazily on its first request. Tag, time stamp and dealProgresss
 * must therefore be set before the first getProgressModel call. Later changes to them are not
 * copied into an existing model. extractBySchedule fills every field itself and then runs the
 * extraction synchronously.
 */
package com.dornemex.abi.preparedata.preparedatacontext;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.abi.common.session.IUserSession;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.preparedata.cache.ProgressModel;
import com.dornemex.abi.preparedata.task.DataExtractTask;
import com.dornemex.abi.preparedata.task.FromType;
import com.dornemex.abi.schedule.IScheduleEngine;

public abstract class AbstractPrepareDataContext implements IPrepareDataContext {
    //表示由schedule触发的数据提取
    private boolean startBySchedule = false;
    //调用链路，是否从缓存取数据
    private boolean isFirstFromCache = false;

    /**
     * Either injected through setProgressModel or built on the first getProgressModel call; once
     * present, it is reused for the life of this context.
     */
    private ProgressModel progressModel;
    //是否需要推送进度， 不处理也要执行运行
    private boolean dealProgresss = true;
    private UserContext userContext;
    private ITransactionManagement tx;
    private IDBExecutor dbExecutor;
    private IScheduleEngine scheduleEngine;
    // 请求标识，同时作为 ProgressModel.tag
    private String tag;
    /**
     * Request time in milliseconds; DataExtractTask compares it with the cached progress model's
     * time stamp to tell whether a newer request has arrived.
     */
    private long timeStamp;
    //提取数据的路径入口
    private FromType fromType;

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public boolean isStartBySchedule() {
        return startBySchedule;
    }

    public void setStartBySchedule(boolean startBySchedule) {
        this.startBySchedule = startBySchedule;
    }

    @Override
    public boolean isFirstFromCache() {
        return isFirstFromCache;
    }

    public void setFirstFromCache(boolean firstFromCache) {
        this.isFirstFromCache = firstFromCache;
    }

    @Override
    public boolean isDealProgresss() {
        return dealProgresss;
    }

    public void setDealProgresss(boolean dealProgresss) {
        this.dealProgresss = dealProgresss;
    }

    public ITransactionManagement getTx() {
        return tx;
    }

    public void setTx(ITransactionManagement tx) {
        this.tx = tx;
    }

    @Override
    public IDBExecutor getDBExecutor() {
        return dbExecutor;
    }

    public void setDBExecutor(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    @Override
    public IScheduleEngine getScheduleEngine() {
        return scheduleEngine;
    }

    public void setScheduleEngine(IScheduleEngine scheduleEngine) {
        this.scheduleEngine = scheduleEngine;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public FromType getFromType() {
        return fromType;
    }


    public void setFromType(FromType fromType) {
        this.fromType = fromType;
    }

    public void setProgressModel(ProgressModel progressModel) {
        this.progressModel = progressModel;
    }

    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    @Override
    public ProgressModel getProgressModel() {
        // Values are copied only on this first build, e.g. timeStamp 1234 is stored as the string
        // "1234"; a later setTag or setTimeStamp leaves the existing model untouched.
        if (null == progressModel) {
            progressModel = new ProgressModel();
            progressModel.setTag(tag);
            progressModel.setTimeStamp(timeStamp + "");
            progressModel.setNeedDealProgresss(dealProgresss);
            // Session and request ids are read from the calling thread at build time; when either
            // is absent, the matching model fields are simply left unset.
            IUserSession qingSession = SessionUtil.getUserSessionImpl();
            ServerRequestInvokeContext requestInvokeContext = ServerRequestInvokeContext.get();
            if (qingSession != null) {
                progressModel.setSessionId(qingSession.getId());
            }
            if (requestInvokeContext != null) {
                String clientID = requestInvokeContext.getClientID();
                String clallID = requestInvokeContext.getCallID();
                long orderID = requestInvokeContext.getOrderID();
                progressModel.setClientID(clientID);
                progressModel.setClallID(clallID);
                progressModel.setOrderID(orderID);
            }
        }
        return progressModel;
    }

    @Override
    public UserContext getUserContext() {
        return userContext;
    }

    @Override
    public ITransactionManagement getTransManagement() {
        return this.tx;
    }

    /**
     * The base context reports no error, so DataExtractTask.throwErrorIfExist passes unless a
     * subclass overrides this.
     */
    @Override
    public AbstractException getException() {
        return null;
    }

    /**
     * Runs this context's extraction as a scheduled one under the given tag and entry, without pushing progress.
     */
    public void extractBySchedule(UserContext userContext, ITransactionManagement tx, IDBExecutor dbExecutor,
            IScheduleEngine scheduleEngine, String tag, FromType fromType) throws AbstractException {
        setUserContext(userContext);
        setTx(tx);
        setDBExecutor(dbExecutor);
        setScheduleEngine(scheduleEngine);
        setTag(tag);
        setTimeStamp(System.currentTimeMillis());
        setFromType(fromType);
        // Set before DataExtractTask is created, so a progress model built during the run starts
        // with progress pushing off; a model that already existed keeps its earlier setting.
        setDealProgresss(false);
        setStartBySchedule(true);
        // Runs on the current thread; lock waits and any AbstractException from the handler
        // surface here.
        new DataExtractTask(this).call();
    }
}
