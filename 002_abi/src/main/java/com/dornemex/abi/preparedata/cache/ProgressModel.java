/*
 * Tracks the progress and outcome of one data extraction run, kept in a session cache as JSON
 * under a key built from its tag. Progress is counted per entity and per row within it:
 * finishOneEntity moves to the next entity and resets row counts, and one of the finish methods
 * records completion with an optional error. A run whose result is shared builds a share model
 * under shareTag, and copyProgressToModel pushes progress and final state onto another model.
 */
package com.dornemex.abi.preparedata.cache;

import com.dornemex.abi.common.cache.ISessionCacheable;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.framework.model.MessageTraces;
import com.dornemex.abi.data.exception.entity.NoEntityPermissionException;
import com.dornemex.abi.response.ResponseErrorWrap;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;

public class ProgressModel implements ISessionCacheable {

    /**
     * Prefix of every cache key; getCacheKey appends a tag to it.
     */
    private static String KEY = "Prepare.Progress.";
    /**
     * session id
     */
    private String sessionId;
    /**
     * 渠道编号
     */
    private String clientID;
    /**
     * 发送的buffer号
     */
    private String clallID;

    /**
     * 信息key
     */
    private long orderID;
    /**
     * 标识
     */
    private String tag;
    /**
     * 时间戳
     */
    private String timeStamp = "0";
    /**
     * 是否需要处理进度回调
     */
    private boolean needDealProgress;

    /**
     * 队列响应的分享标识
     */
    private String shareTag;

    /**
     * 总sql实体数
     */
    private long totalEntity = -1;
    /**
     * 当前实体顺序
     */
    private long currentEntity = 1;
    /**
     * sql总行数
     */
    private long totalRows = -1;
    /**
     * 当前处理行数
     */
    private long dealRows = 0;
    /**
     * 元数据是否改变
     */
    private boolean metaChanged = false;
    /**
     * 调用链属性
     */
    private MessageTraces traces;

    /**
     * Stays null on success; set only by the finish methods and copied by reference in
     * copyProgressToModel.
     */
    private ResponseErrorWrap errorWrap = null;
    /**
     * 如果异常，返回子异常信息
     */
    private String subMessage;
    /**
     * 如果异常，返回子异常信息
     */
    private int subCode;
    /**
     * 取数是否已经结束 无论是取数正常结束还是发生异常结束都返回true
     */
    private boolean isFinished = false;

    /**
     * 是否异步下载了数据
     */
    private boolean asyncResult = false;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getClientID() {
        return clientID;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    public String getClallID() {
        return clallID;
    }

    public void setClallID(String clallID) {
        this.clallID = clallID;
    }

    public long getOrderID() {
        return orderID;
    }

    public void setOrderID(long orderID) {
        this.orderID = orderID;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setShareTag(String shareTag) {
        this.shareTag = shareTag;
    }

    public String getShareTag() {
        return shareTag;
    }

    /**
     * timeStamp is held as a string, initially "0", and parsed on each call, so a non-numeric
     * value passed to setTimeStamp throws NumberFormatException here.
     */
    public long getTimeStamp() {
        return Long.parseLong(timeStamp);
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public boolean isNeedDealProgress() {
        return needDealProgress;
    }

    public void setNeedDealProgresss(boolean needProgress) {
        this.needDealProgress = needProgress;
    }

    public long getTotalEntity() {
        return totalEntity;
    }

    public void setTotalEntity(long totalEntity) {
        this.totalEntity = totalEntity;
    }

    public void setCurrentEntity(long currentEntity) {
        this.currentEntity = currentEntity;
    }

    public long getTotalRows() {
        return totalRows;
    }

    public void setTotalRows(long totalRows) {
        this.totalRows = totalRows;
    }

    public long getDealRows() {
        return dealRows;
    }

    public void setDealRows(long dealRows) {
        this.dealRows = dealRows;
    }

    public void setMetaChanged(boolean metaChanged) {
        this.metaChanged = metaChanged;
    }

    public boolean isMetaChanged() {
        return metaChanged;
    }

    public MessageTraces getTraces() {
        return traces;
    }

    public void setTraces(MessageTraces traces) {
        this.traces = traces;
    }

    public String getSubMessage() {
        return subMessage;
    }

    public int getSubCode() {
        return subCode;
    }

    /**
     * Advances to the next entity but clamps at totalEntity: with totalEntity 3 and currentEntity
     * 3, it goes to 4 and back to 3. Row counters reset to 0 dealt and -1 total for the new
     * entity. While totalEntity is still -1, the clamp sets currentEntity to -1.
     */
    public void finishOneEntity() {
        this.currentEntity++;
        if (currentEntity > totalEntity) {
            currentEntity = totalEntity;
        }
        this.dealRows = 0;
        this.totalRows = -1;
    }

    /**
     * A null exception still marks the run finished, with no error. NoEntityPermissionException
     * skips the error log but is wrapped like any other exception.
     */
    public void finish(AbstractException exception) {
        if (exception != null) {
            if (!(exception instanceof NoEntityPermissionException)) {
                LogUtil.error(exception.getMessage(), exception);
            }
            this.errorWrap = warpException(exception);
        }
        isFinished = true;
    }

    /**
     * Unlike the exception overload, this also keeps subMessage and subCode, which getSubMessage
     * and getSubCode return.
     */
    public void finish(String subMsg, int subCode) {
        this.errorWrap = warpException(subCode, subMsg);
        this.subMessage = subMsg;
        this.subCode = subCode;
        isFinished = true;
    }

    /**
     * Builds a new AbstractException from the wrapped message and code on each call, so the
     * original subtype and stack trace are not returned.
     */
    public AbstractException getException() {
        if (this.errorWrap != null) {
            return new AbstractException(errorWrap.getErrorMessage(), errorWrap.getErrorCode());
        }
        return null;
    }

    public boolean isFinished() {
        return isFinished;
    }

    public ResponseErrorWrap getErrorWrap() {
        return errorWrap;
    }

    public void setAsyncResult(boolean asyncResult) {
        this.asyncResult = asyncResult;
    }

    public boolean isAsyncResult() {
        return asyncResult;
    }

    /**
     * The copy takes shareTag as its own tag, so its getCacheKey equals getCacheKey(shareTag);
     * finish state, error, session and client ids are not copied.
     */
    public ProgressModel createShareModel() {
        ProgressModel sModel = new ProgressModel();
        sModel.setTag(shareTag);
        sModel.setTimeStamp(timeStamp);

        sModel.setTotalEntity(totalEntity);
        sModel.setCurrentEntity(currentEntity);
        sModel.setTotalRows(totalRows);
        sModel.setDealRows(dealRows);
        sModel.setMetaChanged(metaChanged);
        return sModel;
    }

    /**
     * Copies progress together with the finish flag, sub code, sub message and error wrap; tag,
     * timestamp and ids of toModel stay untouched.
     */
    public void copyProgressToModel(ProgressModel toModel) {
        toModel.setTotalEntity(totalEntity);
        toModel.setCurrentEntity(currentEntity);

        toModel.setTotalRows(totalRows);
        toModel.setDealRows(dealRows);
        toModel.setMetaChanged(metaChanged);

        toModel.isFinished = isFinished;
        toModel.subCode = subCode;
        toModel.subMessage = subMessage;
        toModel.errorWrap = errorWrap;
    }

    /**
     * 生成取数可能共享的key
     */
    public static String getCacheKey(String shareTag) {
        // For example, shareTag "abc" gives "Prepare.Progress.abc", and a null tag gives
        // "Prepare.Progress.null".
        return KEY + shareTag;
    }


    public String getChannel() {
        // The channel name is the fixed text ExtractData followed by the raw timestamp string.
        return "ExtractData" + timeStamp;
    }

    public String getCacheKey() {
        return getCacheKey(tag);
    }

    @Override
    public ISessionCacheable fromJson(String json) {
        // Returns a newly decoded instance; this object is not changed.
        return JsonUtil.decodeFromString(json, ProgressModel.class);
    }

    public String toJson() {
        return JsonUtil.encodeToString(this);
    }

    public int getTimeoutSeconds() {
        // Six minutes: 6 * 60 = 360 seconds.
        return 6 * 60;
    }

    private ResponseErrorWrap warpException(AbstractException exception) {
        ResponseErrorWrap wrap = new ResponseErrorWrap(exception);
        return wrap;
    }

    private ResponseErrorWrap warpException(int subCode, String subMsg) {
        ResponseErrorWrap wrap = new ResponseErrorWrap(subCode, subMsg);
        return wrap;
    }
}
