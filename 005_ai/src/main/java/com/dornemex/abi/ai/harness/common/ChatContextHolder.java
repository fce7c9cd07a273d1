/*
 * Stores and retrieves chat contexts in the global session cache.
 */
package com.dornemex.abi.ai.harness.common;

import com.dornemex.abi.common.session.SessionUtil;

/**
 * 会话上下文
 */

public class ChatContextHolder {

    public static void cacheContext(ChatContext context) {
        SessionUtil.getGlobalSessionImpl().setCache(context);
    }

    /**
     * Looks up the key prefix plus sessionId, so session s1 reads abi.ai.harness.context.s1.
     */
    public static ChatContext getContext(String sessionId) {
        return SessionUtil.getGlobalSessionImpl()
                .getCache("abi.ai.harness.context." + sessionId, ChatContext.class);
    }

}
