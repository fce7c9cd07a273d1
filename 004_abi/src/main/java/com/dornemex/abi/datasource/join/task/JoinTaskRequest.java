/*
 * Holds the inputs of one join task: the multi data source wrapper, data set model, join option
 * and user context given at construction, plus a request context and callback set afterwards. Each
 * instance gets its own task id and logs it with the model's entity names when created, so the
 * model must not be null.
 */
package com.dornemex.abi.datasource.join.task;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.abi.datasource.join.JoinOption;
import com.dornemex.abi.datasource.join.util.JoinUtil;
import com.dornemex.abi.datasource.model.AbstractDataSetModel;
import com.dornemex.abi.datasource.model.MultiDataSourceWrap;
import com.dornemex.abi.util.LogUtil;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class JoinTaskRequest {
    private MultiDataSourceWrap multiDataSourceWrap;
    private AbstractDataSetModel dataSetMode;
    private JoinOption joinOption;
    /**
     * Built from a random UUID once per instance and never reassigned, so it identifies this
     * request in the logs.
     */
    private String taskId = "JoinTaskID_" + UUID.randomUUID().toString();
    /**
     * Atomic so increaseDelay can be called from several threads; the count only grows.
     */
    private AtomicInteger delayCount = new AtomicInteger(0);
    /**
     * Null until setRequestInvokeContext is called; the constructor sets neither this nor the
     * callback.
     */
    private ServerRequestInvokeContext requestInvokeContext;
    private JoinTaskCallback joinTaskCallback;
    private UserContext userContext;
    public JoinTaskRequest(MultiDataSourceWrap multiDataSourceWrap, final AbstractDataSetModel dataSetMode,
                           JoinOption joinOption, UserContext userContext) {
        this.multiDataSourceWrap = multiDataSourceWrap;
        this.dataSetMode = dataSetMode;
        this.joinOption = joinOption;
        this.userContext = userContext;
        LogUtil.info(JoinUtil.joinLogPrefix() + "new join task request,taskId:" + taskId + ",join entity:" + dataSetMode.getEntityNames());
    }

    public MultiDataSourceWrap getMultiDataSourceWrap() {
        return multiDataSourceWrap;
    }

    public AbstractDataSetModel getDataSetModel() {
        return dataSetMode;
    }

    public JoinOption getJoinOption() {
        return joinOption;
    }

    public void increaseDelay() {
        delayCount.incrementAndGet();
    }

    public int getDelayCount() {
        return delayCount.get();
    }

    public String getTaskId() {
        return taskId;
    }

    public UserContext getUserContext() {
        return userContext;
    }

    public ServerRequestInvokeContext getRequestInvokeContext() {
        return requestInvokeContext;
    }

    public void setRequestInvokeContext(ServerRequestInvokeContext requestInvokeContext) {
        this.requestInvokeContext = requestInvokeContext;
    }

    public JoinTaskCallback getJoinTaskCallback() {
        return joinTaskCallback;
    }

    public void setJoinTaskCallback(JoinTaskCallback joinTaskCallback) {
        this.joinTaskCallback = joinTaskCallback;
    }
}
