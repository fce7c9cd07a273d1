/*
 * Reports whether a client has been closed by checking the global session for a marker key;
 * nothing in this class writes that marker.
 */
package com.dornemex.abi.common.framework.manage;

import com.dornemex.abi.common.session.SessionUtil;

import java.util.Map;

/**
 * 客户端的状态。客户端关闭后在全局会话中留有关闭标记，结果不再送给它
 */
public class ClientManager {

    private static final String CLIENT_CLOSED_KEY_PREFIX = "abi.client.closed.";

    /**
     * 客户端是否已关闭
     *
     * @param clientID 客户端标识
     * @param noClientAsClosed 没有客户端标识时的结果
     * @param clientsClosed 同一轮检查的结果缓存，以客户端标识为键，可为 null
     */
    public static boolean isClientClosed(String clientID, boolean noClientAsClosed, Map<String, Boolean> clientsClosed) {
        // Null or empty ids return the caller's default without touching the session.
        if (clientID == null || clientID.isEmpty()) {
            return noClientAsClosed;
        }
        // When a map is supplied, each client id is read from the session at most once per pass,
        // and the first answer is reused afterwards.
        Boolean closed = clientsClosed == null ? null : clientsClosed.get(clientID);
        if (closed == null) {
            closed = SessionUtil.getGlobalSessionImpl().get(CLIENT_CLOSED_KEY_PREFIX + clientID) != null;
            if (clientsClosed != null) {
                clientsClosed.put(clientID, closed);
            }
        }
        return closed;
    }
}
