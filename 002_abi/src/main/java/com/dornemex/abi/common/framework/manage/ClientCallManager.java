/*
 * Keeps per-call client state in the global session under string keys made of a prefix plus
 * "clientID.callID". It stores a polling timestamp, a cancel marker, the set of clients sharing a
 * call, and the JSON-encoded call result. State entries carry a 24-hour TTL and results a
 * 30-minute TTL, both handed to the session. Whether a call is still running is not stored here;
 * that question goes to InvokeHealthCheckTask's heartbeat. Callers that check many calls in one
 * pass can pass a map so each key is read from the session only once.
 */
package com.dornemex.abi.common.framework.manage;

import com.dornemex.abi.common.framework.model.server.ServerRemoteCallMessage;
import com.dornemex.abi.common.framework.server.task.InvokeHealthCheckTask;
import com.dornemex.abi.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.abi.common.session.IGlobalSession;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.util.JsonUtil;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 客户端调用的状态，保存在全局会话中，各节点共享：轮询时间戳、取消标记、共享同一调用的客户端，以及调用结果
 */
public class ClientCallManager {

    private static final String POLLING_KEY_PREFIX = "abi.call.polling.";
    private static final String CANCELED_KEY_PREFIX = "abi.call.canceled.";
    private static final String RELATIVE_CLIENTS_KEY_PREFIX = "abi.call.relative.clients.";
    private static final String RESULT_KEY_PREFIX = "abi.call.result.";

    /**
     * 超过这段时间未更新轮询时间戳，即视为客户端已停止轮询
     */
    private static final long POLLING_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(5);

    private static final long STATE_TTL_HOURS = 24;

    private static final long RESULT_TTL_MINUTES = 30;

    /**
     * Client "c1" and call "7" give "c1.7", and every per-call key below is a prefix followed by
     * this value.
     */
    private static String getCallKey(String clientID, String callID) {
        return clientID + "." + callID;
    }

    private static IGlobalSession getGlobalSession() {
        return SessionUtil.getGlobalSessionImpl();
    }

    /**
     * Each poll overwrites the stored time with the current milliseconds and passes the 24-hour
     * TTL again.
     */
    public static void updatePollingTimestamp(String clientID, String callID) {
        getGlobalSession().set(POLLING_KEY_PREFIX + getCallKey(clientID, callID),
                String.valueOf(System.currentTimeMillis()), STATE_TTL_HOURS, TimeUnit.HOURS);
    }

    /**
     * 调用已登记过轮询，且最近一次轮询已超时
     */
    public static boolean isStopPolling(String clientID, String callID) {
        String timestamp = getGlobalSession().get(POLLING_KEY_PREFIX + getCallKey(clientID, callID));
        // A call that never polled has no key and is not treated as stopped. Example: last poll at
        // time t and now t plus 6 minutes gives 360000 > 300000 ms, so the result is true. The
        // stored value is always a currentTimeMillis string written by updatePollingTimestamp.
        return timestamp != null && System.currentTimeMillis() - Long.parseLong(timestamp) > POLLING_TIMEOUT_MILLIS;
    }

    public static void setCallCanceled(String clientID, String callID) {
        // The value is only a marker: isCallCanceled tests whether the key is present, not what it
        // holds.
        getGlobalSession().set(CANCELED_KEY_PREFIX + getCallKey(clientID, callID), "TRUE", STATE_TTL_HOURS,
                TimeUnit.HOURS);
    }

    public static void clearCallCanceledStatus(String clientID, String callID) {
        getGlobalSession().remove(CANCELED_KEY_PREFIX + getCallKey(clientID, callID));
    }

    /**
     * @param callsCanceled 同一轮检查的结果缓存，可为 null
     */
    public static boolean isCallCanceled(String clientID, String callID, Map<String, Boolean> callsCanceled) {
        String callKey = getCallKey(clientID, callID);
        // A hit in the caller's map skips the session read entirely. A miss reads the session once
        // and records the answer, so later checks of the same key in that pass reuse it even if
        // the marker changes in the meantime.
        Boolean canceled = callsCanceled == null ? null : callsCanceled.get(callKey);
        if (canceled == null) {
            canceled = getGlobalSession().get(CANCELED_KEY_PREFIX + callKey) != null;
            if (callsCanceled != null) {
                callsCanceled.put(callKey, canceled);
            }
        }
        return canceled;
    }

    /**
     * 调用是否仍在服务端处理（由 InvokeHealthCheckTask 的心跳维持）
     *
     * @param onlyThisNode 只看本节点
     */
    public static boolean isCallWorkingInServer(ServerRequestInvokeContext.CheckerName checkerName, String clientID,
            String callID, boolean onlyThisNode) {
        return InvokeHealthCheckTask.isWorking(checkerName, clientID, callID, onlyThisNode);
    }

    /**
     * 记下与共享调用（以 callKey 标识）关联的客户端
     */
    public static void addRelativeClientIDs(String callKey, String clientID) {
        // A null client id is ignored rather than stored, but an empty string is still added to
        // the set.
        if (clientID == null) {
            return;
        }
        // The set key uses the caller's callKey as given; this method does not build a
        // "clientID.callID" key here.
        getGlobalSession().addToSet(RELATIVE_CLIENTS_KEY_PREFIX + callKey, new String[] { clientID },
                STATE_TTL_HOURS, TimeUnit.HOURS);
    }

    public static void removeRelativeClientIDs(String callKey, String clientID) {
        if (clientID == null) {
            return;
        }
        getGlobalSession().removeSetValue(RELATIVE_CLIENTS_KEY_PREFIX + callKey, new String[] { clientID });
    }

    /**
     * 保存调用结果，客户端按客户端标识与调用号取回
     */
    public static void setCallResult(ServerRemoteCallMessage message) {
        // The key is built from the message's own client and call ids, so a client reads the
        // result back by those same two ids.
        getGlobalSession().set(RESULT_KEY_PREFIX + getCallKey(message.getClientID(), message.getCallID()),
                JsonUtil.encodeToString(message), RESULT_TTL_MINUTES, TimeUnit.MINUTES);
    }
}
