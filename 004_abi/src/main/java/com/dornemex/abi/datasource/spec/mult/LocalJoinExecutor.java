/*
 * Hands a join over a main data set model to the local join task manager and either waits for it
 * or leaves it running. execute falls back to a default join option when none was given. It builds
 * a request that carries the calling thread's user, request context and trace/session state. It
 * then either throws right after submitting, when asynchronous joining applies, or blocks on the
 * promise and returns the wrap's visitor for the model's entity names.
 */
package com.dornemex.abi.datasource.spec.mult;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.framework.server.task.DuplicatedWaitingWorkException;
import com.dornemex.abi.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.common.trace.TraceSpansCacheUtil;
import com.dornemex.abi.common.trace.TracerUtil;
import com.dornemex.abi.datasource.exception.DataSourceJoinException;
import com.dornemex.abi.datasource.join.JoinOption;
import com.dornemex.abi.datasource.join.base.AbstractAtomicDataSet;
import com.dornemex.abi.datasource.join.task.JoinTaskCallback;
import com.dornemex.abi.datasource.join.task.JoinTaskPromise;
import com.dornemex.abi.datasource.join.task.JoinTaskRequest;
import com.dornemex.abi.datasource.join.worknodes.JoinTaskManager;
import com.dornemex.abi.datasource.model.AbstractDataSetModel;
import com.dornemex.abi.datasource.model.MultiDataSourceWrap;
import com.dornemex.abi.datasource.spec.AbstractDataSourceVisitor;
import com.dornemex.abi.util.CloseUtil;

import java.io.Closeable;

public class LocalJoinExecutor {

    private JoinOption joinOption;
    private MultiDataSourceWrap multiDataSourceWrap;

    public LocalJoinExecutor(JoinOption joinOption, MultiDataSourceWrap multiDataSourceWrap) {
        this.joinOption = joinOption;
        this.multiDataSourceWrap = multiDataSourceWrap;
    }

    /**
     * Asynchronous handling applies only when both the option's async flag and the thread-local
     * flag are true. For example, an async option on a thread that never set the flag gets true
     * from getAsyncJoin, so the task is queued and the exception is thrown.
     */
    public AbstractDataSourceVisitor execute(AbstractDataSetModel mainDataSetModel) throws DataSourceJoinException {

        // 1.提交到本地工作节点执行Join
        JoinOption option = joinOption != null? joinOption : JoinOption.newDefaultOption();
        JoinTaskRequest request = new JoinTaskRequest(multiDataSourceWrap, mainDataSetModel, option,
                UserContext.getCurrent());

        request.setRequestInvokeContext(ServerRequestInvokeContext.get());
        // The callback is built on the calling thread so that it captures that thread's trace
        // spans, session and request task; it uses the same async condition as the branch below.
        request.setJoinTaskCallback(createJoinCallback(option.isAsyn() && MultiDataThreadLocalUtil.getAsyncJoin()));
        JoinTaskPromise taskPromise = JoinTaskManager.getInstance().addJoinTask(request);

        if (option.isAsyn() && MultiDataThreadLocalUtil.getAsyncJoin()) {
            // Thrown only after addJoinTask, so the join is already queued when the caller catches
            // this.
            throw new DuplicatedWaitingWorkException();
        } else {
            AbstractAtomicDataSet mainDataSet = null;
            try {
                // Blocks until the join finishes; any failure here, including interruption or a
                // failed cast, is wrapped as DataSourceJoinException.
                mainDataSet = (AbstractAtomicDataSet) taskPromise.get();
                // The result is looked up in the wrap by entity names rather than taken from the
                // promise; the promised data set is only closed afterwards.
                return multiDataSourceWrap.get(mainDataSetModel.getEntityNames());
            } catch (Exception e) {
                throw new DataSourceJoinException(e);
            } finally {
                CloseUtil.close(new Closeable[]{mainDataSet});
            }
        }
    }


    private JoinTaskCallback createJoinCallback(boolean async) {
        JoinTaskCallback callbackFunc = new JoinTaskCallback();
        callbackFunc.setTag(TraceSpansCacheUtil.getTag());
        callbackFunc.setCurrentTraceSpans(TracerUtil.getTraceSpans());
        callbackFunc.setQingSession(SessionUtil.getUserSessionImpl());
        callbackFunc.setTraceSpan(TracerUtil.getCurrentTraceSpan());
        callbackFunc.setServerRequestInvokeTask(ServerRequestInvokeContext.getAsyncServerRequestTL());
        callbackFunc.setAsync(async);
        return callbackFunc;
    }

}
