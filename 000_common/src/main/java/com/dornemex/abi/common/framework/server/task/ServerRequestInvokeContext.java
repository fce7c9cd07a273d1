/*
 * Describes one server-side request (checker, client id, call id and order id) and carries a
 * volatile interrupt flag that another thread sets to cancel it. Two static thread locals tie the
 * current thread to its context and, inside a background task, to that
 * AsyncServerRequestInvokeTask. Their setters remove the entry when given null instead of storing
 * null. Long loops poll the flag through staticCheckInterrupt, and stopHealthCheck unregisters the
 * context from InvokeHealthCheckTask.
 */
package com.dornemex.abi.common.framework.server.task;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 一次服务端请求的调用上下文：发起请求的客户端、调用号与序号，以及请求是否已被取消（中断）。
 * 当前线程的上下文保存在线程变量中，长时间运行的循环用 staticCheckInterrupt 检查是否需要停止
 */
public class ServerRequestInvokeContext {

    /**
     * 检查调用是否仍在进行的服务
     */
    public enum CheckerName {
        MService
    }

    private static final ThreadLocal<ServerRequestInvokeContext> CURRENT = new ThreadLocal<>();

    private static final ThreadLocal<AsyncServerRequestInvokeTask> ASYNC_SERVER_REQUEST = new ThreadLocal<>();

    private final CheckerName checkerName;

    private final String clientID;

    private final String callID;

    private final long orderID;

    /**
     * A concurrent set returned live by its getter, so callers add to it directly from any thread.
     */
    private final Set<String> relativeClientIDs = ConcurrentHashMap.newKeySet();

    /**
     * Volatile so a flag set by the cancelling thread is seen by the worker thread that polls it.
     */
    private volatile boolean interrupt;

    /**
     * Defaults to true; this class only stores it.
     */
    private volatile boolean needCalcCosts = true;

    public ServerRequestInvokeContext(CheckerName checkerName, String clientID, String callID, long orderID) {
        this.checkerName = checkerName;
        this.clientID = clientID;
        this.callID = callID;
        this.orderID = orderID;
    }

    public static ServerRequestInvokeContext get() {
        return CURRENT.get();
    }

    public static void setThreadLocal(ServerRequestInvokeContext context) {
        if (context == null) {
            // remove, rather than set(null), drops the entry from the pooled thread's map.
            CURRENT.remove();
        } else {
            CURRENT.set(context);
        }
    }

    public static void removeThreadLocal() {
        CURRENT.remove();
    }

    /**
     * 当前线程正在执行的后台请求任务，不在后台任务中时为 null
     */
    public static AsyncServerRequestInvokeTask getAsyncServerRequestTL() {
        return ASYNC_SERVER_REQUEST.get();
    }

    public static void setAsyncServerRequestTL(AsyncServerRequestInvokeTask task) {
        if (task == null) {
            ASYNC_SERVER_REQUEST.remove();
        } else {
            ASYNC_SERVER_REQUEST.set(task);
        }
    }

    /**
     * 上下文已被中断时抛出 InterruptedException；没有上下文时不检查
     */
    public static void staticCheckInterrupt(ServerRequestInvokeContext context) throws InterruptedException {
        if (context != null && context.isInterrupt()) {
            // Example message: "request 42 is interrupted".
            throw new InterruptedException("request " + context.getCallID() + " is interrupted");
        }
    }

    /**
     * 当前线程请求的客户端标识，没有上下文时为 null
     */
    public static String staticGetClientID() {
        ServerRequestInvokeContext context = get();
        return context == null ? null : context.getClientID();
    }

    public CheckerName getCheckerName() {
        return checkerName;
    }

    public String getClientID() {
        return clientID;
    }

    public String getCallID() {
        return callID;
    }

    public long getOrderID() {
        return orderID;
    }

    /**
     * 共享同一任务结果的其他客户端
     */
    public Set<String> getRelativeClientIDs() {
        return relativeClientIDs;
    }

    public boolean isInterrupt() {
        return interrupt;
    }

    public void setInterrupt(boolean interrupt) {
        this.interrupt = interrupt;
    }

    /**
     * 停止本上下文的心跳检查（见 InvokeHealthCheckTask.addInvokeContext）
     */
    public void stopHealthCheck() {
        // This also deletes the call's working key from the global session.
        InvokeHealthCheckTask.removeInvokeContext(this);
    }

    public boolean isNeedCalcCosts() {
        return needCalcCosts;
    }

    public void setNeedCalcCosts(boolean needCalcCosts) {
        this.needCalcCosts = needCalcCosts;
    }
}
