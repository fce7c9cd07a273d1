/*
 * Reports background-work progress for a client and call ID by writing it only to the debug log.
 */
package com.dornemex.abi.common.framework.api;

import com.dornemex.abi.util.LogUtil;

/**
 * 向远端客户端（按客户端ID与调用ID）回传后台工作的进度。本服务没有向客户端推送的通道，进度只记入调试日志
 */
public class RemoteFrameworkHelper {

    private RemoteFrameworkHelper() {
    }

    public static void sendProgress(String clientID, String callID, Object progress) {
        // The guard skips building the message, including progress.toString(), when debug logging
        // is off.
        if (LogUtil.isDebugEnabled()) {
            LogUtil.debug("progress of client " + clientID + ", call " + callID + ": " + progress);
        }
    }
}
