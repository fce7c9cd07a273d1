/*
 * Finishes a join task once it ends. On failure it turns the thrown error into an error response
 * on the waiting server request task. On success it re-dispatches a fresh copy of that request
 * task to the long-running thread pool, unless the runtime was cancelled or the path is
 * synchronous. In both cases it first restores the saved trace span list onto the calling thread,
 * then closes and caches the join and execute spans and removes the trace thread-locals. The
 * setters must be called before finished, because finished, setException and finishOpTraceSpan
 * read the session, tag, spans, request task and async flag they store.
 */
package com.dornemex.abi.datasource.join.task;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.framework.server.task.AsyncServerRequestInvokeTask;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.session.IUserSession;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.common.trace.TraceSpan;
import com.dornemex.abi.common.trace.TraceSpansCacheUtil;
import com.dornemex.abi.common.trace.TracerUtil;
import com.dornemex.abi.datasource.exception.DataSourceAccessException;
import com.dornemex.abi.datasource.exception.JoinLowMemoryException;
import com.dornemex.abi.datasource.exception.JoinRejectedExecutionException;
import com.dornemex.abi.datasource.exception.JoinTimeoutException;
import com.dornemex.abi.datasource.join.DataJoinCancelException;
import com.dornemex.abi.datasource.join.taskadvise.TaskCancelType;
import com.dornemex.abi.response.AbstractResponseWrap;
import com.dornemex.abi.response.ResponseErrorWrap;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;
import com.dornemex.abi.util.ThreadPoolManage;

import java.util.LinkedList;
import java.util.List;

/**
 * description 多表关联任务回调处理类，处理Join任务结束后的回调。
 **/
public class JoinTaskCallback {

    /**
     * Cache tag that finishOpTraceSpan puts on the trace cache thread state; getHistoryTraceSpan
     * then reads it back to choose which cached JOIN spans to search.
     */
    private String tag;
    /**
     * User session installed on the finishing thread before the join span attributes are filled
     * in.
     */
    private IUserSession qingSession;
    /**
     * Span for the execution as a whole; doClear closes it and appends it to the EXECUTE cache.
     */
    private TraceSpan traceSpan;
    /**
     * Trace span list from the submitting thread, put back on whichever thread calls finished, so
     * spans attached there join the same trace.
     */
    private LinkedList<TraceSpan> currentTraceSpans;
    /**
     * Pending request task: it receives the error response, or it is the template for the
     * re-dispatched copy; when null, setException does nothing.
     */
    private AsyncServerRequestInvokeTask serverRequestInvokeTask;
    /**
     * When false, a successful finish only clears trace state and schedules nothing.
     */
    private boolean async;
    /**
     * Runtime from the latest finished call; finishOpTraceSpan reads its join span and the success
     * branch checks its cancel flag.
     */
    private JoinTaskRuntime runtime;

    /**
     * A null result returns before any trace state is restored or cleared.
     */
    public void finished(Object result, JoinTaskRuntime runtime) {
        if (null == result) {
            return;
        }
        this.runtime = runtime;
        // Must come before doClear, which attaches the join span to the current trace and only
        // then removes these thread-locals.
        TracerUtil.setTraceSpans(currentTraceSpans);
        if (result instanceof Throwable) {
            // Manual cancellation leaves the request result unset; every other failure sets an
            // error response before clearing.
            setException((Throwable) result);
            doClear();
        } else {
            // Clearing first removes this thread's trace state before the copied request is handed
            // to the pool.
            doClear();
            //同步计算路径直接返回，不需要处理serverRequestInvokeTask。
            if (!runtime.isCanceled() && async) { // 任务被取消的话不重新执行
                //重新创建一个AsyncServerRequestInvokeTask
                AsyncServerRequestInvokeTask newInvokeTask = new AsyncServerRequestInvokeTask(serverRequestInvokeTask.getUserContext(),
                        serverRequestInvokeTask.getInvokeContext(), serverRequestInvokeTask.getService(), serverRequestInvokeTask.getDispatcherModel());
                // The copy carries over the original block start time, local-invoke flag, source
                // server, task id and pool name instead of fresh values.
                newInvokeTask.setBlockBeginTime(serverRequestInvokeTask.getBlockBeginTime());
                newInvokeTask.setNeedInvokeLocal(serverRequestInvokeTask.isNeedInvokeLocal());
                newInvokeTask.setSourceServer(serverRequestInvokeTask.getSourceServer());
                newInvokeTask.setTaskId(serverRequestInvokeTask.getTaskId());
                newInvokeTask.setThreadPoolName(serverRequestInvokeTask.getThreadPoolName());
                // Submitted with the request's own user context, so the pool thread runs under
                // that context.
                ThreadPoolManage.executeThreadWithContext(ThreadPoolManage.ABIThreadPoolName.ABI_LONG_TIME_TASK_HANDLER, newInvokeTask, newInvokeTask.getUserContext());
            }
        }
    }

    /**
     * Maps a failure to an error response using its direct cause when there is one. For example,
     * an exception wrapping a DataJoinCancelException of type TIMEOUT becomes a
     * JoinTimeoutException with the joinTimeout message. Interrupts become
     * JoinRejectedExecutionException. EXCEED_MAX_LIMIT and other non-manual cancel types become
     * JoinLowMemoryException wrapping the original throwable. Anything else becomes
     * DataSourceAccessException.
     */
    private void setException(Throwable e) {
        if (null == serverRequestInvokeTask) {
            return;
        }
        // Fills in the request's user context only when this thread has none; an existing one is
        // kept.
        if (null == UserContext.getCurrent()) {
            UserContext userContext = serverRequestInvokeTask.getUserContext();
            UserContext.setCurrent(userContext);
        }
        AbstractResponseWrap data = null;
        // Only one level of cause is unwrapped, so a cancel exception nested deeper falls through
        // to the generic DataSourceAccessException branch.
        Throwable exception = e.getCause();
        if (null == exception) {
            exception = e;
        }
        if (exception instanceof InterruptedException) {
            data = new ResponseErrorWrap(new JoinRejectedExecutionException(exception.getMessage(), exception));
        } else if (exception instanceof DataJoinCancelException) {
            DataJoinCancelException joinCancelException = (DataJoinCancelException) exception;
            if (joinCancelException.getCancelType() == TaskCancelType.MANUAL) {
                // 人为取消的任务，后续不需要进行任何逻辑处理
                return;
            } else if (joinCancelException.getCancelType() == TaskCancelType.TIMEOUT) {
                String msg = Messages.getMLS("joinTimeout", "多表数据关联分析超时",
                        Messages.ProjectName.ABI_BASE_COMMON);
                data = new ResponseErrorWrap(new JoinTimeoutException(msg));
            } else if (joinCancelException.getCancelType() == TaskCancelType.EXCEED_MAX_LIMIT) {
                String msg = Messages.getMLS("joinExceedMaxLimit", "资源不足，请稍后重试",
                        Messages.ProjectName.ABI_BASE_COMMON);
                data = new ResponseErrorWrap(new JoinLowMemoryException(msg, e));
            } else {
                // Any other cancel type is also reported as low memory, with the cancel
                // exception's own message.
                data = new ResponseErrorWrap(new JoinLowMemoryException(exception.getMessage(), e));
            }
        } else {
            data = new ResponseErrorWrap(new DataSourceAccessException(exception));
        }
        serverRequestInvokeTask.setResult(data);
    }

    /**
     * Order matters. The join span is attached to the current trace while the thread-locals
     * restored in finished are still present. The execute span is then closed and cached, and only
     * after that are the thread-locals removed.
     */
    private void doClear() {
        finishOpTraceSpan();
        TracerUtil.close(traceSpan);
        TraceSpansCacheUtil.appendToCacheLimitMax(TraceSpansCacheUtil.TraceSpansCacheTypeEnum.EXECUTE, traceSpan, true);
        TracerUtil.removeTraceSpanTLs();
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public IUserSession getQingSession() {
        return qingSession;
    }

    public void setQingSession(IUserSession qingSession) {
        this.qingSession = qingSession;
    }


    public TraceSpan getTraceSpan() {
        return traceSpan;
    }

    public void setTraceSpan(TraceSpan traceSpan) {
        this.traceSpan = traceSpan;
    }

    public void setCurrentTraceSpans(LinkedList<TraceSpan> currentTraceSpans) {
        this.currentTraceSpans = currentTraceSpans;
    }

    public void setServerRequestInvokeTask(AsyncServerRequestInvokeTask serverRequestInvokeTask) {
        this.serverRequestInvokeTask = serverRequestInvokeTask;
    }

    public boolean isAsync() {
        return async;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    /**
     * Does nothing when the runtime or its span is null. Any exception is logged and swallowed, so
     * doClear still closes the execute span and clears the thread-locals.
     */
    public void finishOpTraceSpan() {
        try {
            TraceSpan traceSpan = null;
            if (null != runtime && null != (traceSpan = runtime.getTraceSpan())) {
                SessionUtil.setUserSessionImpl(qingSession);
                // The tag must be set before supplementHisJoinAttribute, because
                // getHistoryTraceSpan reads it back to pick the cache.
                TraceSpansCacheUtil.setTag(tag);
                supplementHisJoinAttribute(traceSpan);
                // Only a span with no positive cost is closed here; spans that already have a cost
                // are cached as they are.
                if (traceSpan.getCost() <= 0) {
                    traceSpan.close();
                }
                // Cached only after the history lookup above, so that lookup searches earlier JOIN
                // spans and never this one.
                TraceSpansCacheUtil.appendToCache(TraceSpansCacheUtil.TraceSpansCacheTypeEnum.JOIN, traceSpan);
                TracerUtil.addToCurrentTraceSpanChildren(traceSpan);
            }
        } catch (Exception e) {
            LogUtil.error("finishOpTraceSpan error", e);
        }
    }

    /**
     * Each child marked as a history-join hit gets the cost, retry count, status and, when not
     * blank, the cancel reason of the cached span whose result table name matches the child's hit
     * table name. Children without a match are left unchanged.
     */
    private void supplementHisJoinAttribute(TraceSpan traceSpan) {
        List<TraceSpan> childrenTraceSpansList = traceSpan.getChildren();
        if (null != childrenTraceSpansList && !childrenTraceSpansList.isEmpty()) {
            for (TraceSpan child : childrenTraceSpansList) {
                if ("命中历史JOIN任务".equals(child.getDescription())) {
                    TraceSpan historyTraceSpans = getHistoryTraceSpan((String) child.getAttributeMap().get("命中表名"));
                    if (null != historyTraceSpans) {
                        child.addAttribute("历史JOIN任务耗时",
                                String.valueOf(historyTraceSpans.getCost()));
                        child.addAttribute("历史JOIN任务重试次数",
                                (String) historyTraceSpans.getAttributeMap().get("重试次数"));
                        child.addAttribute("历史JOIN任务状态",
                                (String) historyTraceSpans.getAttributeMap().get("状态"));
                        String reason = (String) historyTraceSpans.getAttributeMap().get("取消原因");
                        if (StringUtils.isNotBlank(reason)) {
                            child.addAttribute("历史JOIN任务取消原因", reason);
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks the JOIN cache for the current tag from last to first, and each span's children from
     * last to first. It returns the first child whose result table name equals the argument, or
     * null when the cache is empty or nothing matches. A null argument throws at the equals call,
     * which finishOpTraceSpan catches and logs.
     */
    private TraceSpan getHistoryTraceSpan(String resultTableName) {
        List<TraceSpan> traceSpansList = TraceSpansCacheUtil.getCacheTraceSpans(
                TraceSpansCacheUtil.getTag(),
                TraceSpansCacheUtil.TraceSpansCacheTypeEnum.JOIN
        );
        if (null != traceSpansList && !traceSpansList.isEmpty()) {
            //倒序获取结果，尽量获取最新的任务
            for (int i = traceSpansList.size() - 1; i >= 0; i--) {
                TraceSpan traceSpan = traceSpansList.get(i);
                List<TraceSpan> childrenTraceSpansList = traceSpan.getChildren();
                if (null != childrenTraceSpansList && !childrenTraceSpansList.isEmpty()) {
                    for (int j = childrenTraceSpansList.size() - 1; j >= 0; j--) {
                        TraceSpan child = childrenTraceSpansList.get(j);
                        if (resultTableName.equals(child.getAttributeMap().get("结果表名"))) {
                            return child;
                        }
                    }
                }
            }
        }
        return null;
    }
}
