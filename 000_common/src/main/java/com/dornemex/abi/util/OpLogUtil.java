/*
 * Formats an operation log description with its parameters and writes it as one info line of the
 * service log. The line also records the current user, the action type and an optional application
 * id.
 */
package com.dornemex.abi.util;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.oplog.model.OpLogBO;

import java.util.IllegalFormatException;
import java.util.List;

/**
 * 操作日志：把操作类型、当前用户和按参数填好的多语言描述写入服务日志
 */
public class OpLogUtil {

    private OpLogUtil() {
    }

    public static void addLog(OpLogBO opLog) {
        addLog(opLog, null);
    }

    /**
     * appId 为发起操作的应用，记入日志
     */
    public static void addLog(OpLogBO opLog, String appId) {
        List<String> params = opLog.getParams();
        Object[] args = params == null ? new Object[0] : params.toArray();
        String format = opLog.getOpDesc() == null ? "" : opLog.getOpDesc().getMLS();
        String desc;
        try {
            // Placeholders take the params in order, so "deleted %s" with [sales] gives "deleted
            // sales". A missing argument or a bad placeholder falls back to the raw text followed
            // by the parameter list.
            desc = String.format(format, args);
        } catch (IllegalFormatException e) {
            desc = format + " " + params;
        }
        UserContext userContext = UserContext.getCurrent();
        // With no current user context, the line records user=null.
        String userId = userContext == null ? null : userContext.getUserId();
        LogUtil.info("[oplog] user=" + userId + (appId == null ? "" : ", app=" + appId) + ", action=" + opLog.getActionType() + ", desc=" + desc);
    }
}
