/*
 * Builds OpenCode working-directory paths by joining the tenant-level base directory with the
 * current request's tenant, account and user ids. The session variant appends a session id when
 * one is given.
 */
package com.dornemex.abi.ai.harness.opencode;

import com.dornemex.abi.ai.harness.constant.OpenCodeProperties;
import com.dornemex.abi.util.StringUtils;

import kd.bos.context.RequestContext;

/**
 * OpenCode 工作目录解析器。
 * <p>
 * 目录格式：{baseWorkDir}/{tenantId}/{accountId}/{currUserId}[/{sessionId}]
 */
public class OpenCodeDirectoryResolver {

    /**
     * 解析工作目录路径。
     * 格式：{baseWorkDir}/{tenantId}/{accountId}/{currUserId}
     *
     */
    public static String resolve() {
        String baseWorkDir = getBaseWorkDir();

        RequestContext rc = RequestContext.get();

        // The user id goes through String.valueOf so it can be joined with the string ids.
        String[] dirs = new String[]{rc.getTenantId(), rc.getAccountId(), String.valueOf(rc.getCurrUserId())};
        return baseWorkDir + "/" + StringUtils.join(dirs, "/");
    }

    /**
     * 根据 sessionId 解析工作目录路径。
     * 格式：{baseWorkDir}/{tenantId}/{accountId}/{currUserId}/{sessionId}
     *
     */
    public static String resolve(String sessionId) {
        // With a null or empty id the path ends at the user directory rather than at a trailing
        // "/".
        if (sessionId == null || sessionId.isEmpty()) {
            return resolve();
        }
        return resolve() + "/" + sessionId;
    }


    /**
     * 获取基础工作目录（不含用户上下文）
     *
     */
    public static String resolveBaseWorkDir() {
        return getBaseWorkDir();
    }


    private static String getBaseWorkDir() {
        String baseWorkDir = (String) OpenCodeProperties.WORK_DIR.getTenantProperty();
        // Removes one trailing slash, so "/data/work/" becomes "/data/work" and the joined path
        // gets no "//".
        if (baseWorkDir.endsWith("/")) {
            baseWorkDir = baseWorkDir.substring(0, baseWorkDir.length() - 1);
        }
        return baseWorkDir;
    }

}
