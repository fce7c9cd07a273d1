/*
 * Keeps a per-call "working" key alive in the global session for each registered
 * ServerRequestInvokeContext. addInvokeContext registers a context and writes its key at once. One
 * scheduler thread, started in the static block, then runs run every 5 seconds: it rewrites each
 * key with a 15-second lifetime or, once the context is interrupted, unregisters the context and
 * deletes its key. isWorking answers from either this node's set or the shared key. The key is
 * built from checker name, client id and call id.
 */
package com.dornemex.abi.common.framework.server.task;

import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.ThreadPoolManage;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 服务端调用的心跳：登记的调用上下文在工作期间每隔几秒在全局会话中刷新“调用仍在服务端处理”的标记，
 * 其他线程或节点据此判断调用是否还在进行（见 isWorking）。上下文被中断或停止检查
 * （ServerRequestInvokeContext.stopHealthCheck）时清除标记
 */
public class InvokeHealthCheckTask implements Runnable {

    private static final long HEALTH_CHECK_INTERVAL_SECONDS = 5;

    /**
     * 标记的有效期：连续两次心跳未刷新即视为调用已不在服务端处理
     */
    private static final long WORKING_TTL_SECONDS = HEALTH_CHECK_INTERVAL_SECONDS * 3;

    private static final String WORKING_KEY_PREFIX = "abi.call.working.";

    /**
     * A concurrent set, so request threads can add and remove contexts while run iterates, without
     * ConcurrentModificationException.
     */
    private static final Set<ServerRequestInvokeContext> CONTEXTS = ConcurrentHashMap.newKeySet();

    private static final ScheduledExecutorService scheduler = Executors
            .newSingleThreadScheduledExecutor(new ThreadPoolManage.NamedThreadFactory("ABI-Invoke-Health-Check-Thread"));

    static {
        // The static block runs when the class is first used, such as the first addInvokeContext,
        // so the first beat follows 5 seconds after that and then repeats at a fixed rate.
        scheduler.scheduleAtFixedRate(new InvokeHealthCheckTask(), HEALTH_CHECK_INTERVAL_SECONDS,
                HEALTH_CHECK_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * 登记调用上下文并立即标记其调用在服务端处理中
     */
    public static void addInvokeContext(ServerRequestInvokeContext context) {
        CONTEXTS.add(context);
        markWorking(context);
    }

    /**
     * 停止对上下文的检查，并清除其处理中标记
     */
    public static void removeInvokeContext(ServerRequestInvokeContext context) {
        CONTEXTS.remove(context);
        // The key is deleted even if the context was never registered.
        SessionUtil.getGlobalSessionImpl().remove(
                getWorkingKey(context.getCheckerName(), context.getClientID(), context.getCallID()));
    }

    /**
     * 调用是否仍在服务端处理：onlyThisNode 为 true 时只看本节点登记的上下文，否则看全局会话中的标记
     */
    public static boolean isWorking(ServerRequestInvokeContext.CheckerName checkerName, String clientID,
            String callID, boolean onlyThisNode) {
        if (onlyThisNode) {
            for (ServerRequestInvokeContext context : CONTEXTS) {
                // Contexts already interrupted count as not working here, even before run
                // unregisters them.
                if (context.getCheckerName() == checkerName && equals(context.getClientID(), clientID)
                        && equals(context.getCallID(), callID) && !context.isInterrupt()) {
                    return true;
                }
            }
            return false;
        }
        // The shared key can outlive a stopped call by up to the 15-second lifetime.
        return SessionUtil.getGlobalSessionImpl().get(getWorkingKey(checkerName, clientID, callID)) != null;
    }

    private static boolean equals(String a, String b) {
        // A null-aware comparison, since client and call ids may be null.
        return a == null ? b == null : a.equals(b);
    }

    private static String getWorkingKey(ServerRequestInvokeContext.CheckerName checkerName, String clientID,
            String callID) {
        // Example: MService, client "c1", call "42" gives "abi.call.working.MService.c1.42"; a
        // null id becomes the text "null".
        return WORKING_KEY_PREFIX + checkerName + "." + clientID + "." + callID;
    }

    private static void markWorking(ServerRequestInvokeContext context) {
        SessionUtil.getGlobalSessionImpl().set(
                getWorkingKey(context.getCheckerName(), context.getClientID(), context.getCallID()),
                String.valueOf(System.currentTimeMillis()), WORKING_TTL_SECONDS, TimeUnit.SECONDS);
    }

    @Override
    public void run() {
        for (ServerRequestInvokeContext context : CONTEXTS) {
            try {
                if (context.isInterrupt()) {
                    removeInvokeContext(context);
                } else {
                    markWorking(context);
                }
            } catch (Exception e) {
                LogUtil.error(e.getMessage(), e);
            }
        }
    }
}
