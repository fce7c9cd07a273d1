package com.dornemex.abi.ai.harness.constant;

/**
 * OpenCode 相关 SQL 常量
 */
public final class OpenCodeSqlConstants {

    /**
     * OpenCode Chat 会话插入
     *
     * <p>参数顺序：FID, FUSERID, FSESSIONID, FDIRECTORY, FPROJECTID, FTITLE, FVERSION, FSUBJECTID, FCREATETIME, FUPDATETIME（10 个参数）</p>
     */
    public static final String OPENCODE_CHAT_SESSION_INSERT =
            "INSERT INTO T_ABI_AI_CHAT_SESSION(FID, FUSERID, FSESSIONID, FDIRECTORY, FPROJECTID, FTITLE, FVERSION, FSUBJECTID, FCREATETIME, FUPDATETIME) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * OpenCode Chat 按用户 ID 查询会话列表
     */
    public static final String OPENCODE_CHAT_SESSION_SELECT_SESSIONS_BY_USERID =
            "SELECT FSESSIONID, FDIRECTORY, FPROJECTID, FTITLE, FVERSION, FSUBJECTID, FCREATETIME, FUPDATETIME FROM T_ABI_AI_CHAT_SESSION WHERE FUSERID = ? ORDER BY FUPDATETIME DESC";

    /**
     * OpenCode Chat 按用户 ID 和会话 ID 删除会话
     */
    public static final String OPENCODE_CHAT_SESSION_DELETE_BY_USERID_AND_SESSIONID =
            "DELETE FROM T_ABI_AI_CHAT_SESSION WHERE FUSERID = ? AND FSESSIONID = ?";

    /**
     * OpenCode Chat 按用户 ID 和会话 ID 判断会话是否存在
     */
    public static final String OPENCODE_CHAT_SESSION_EXISTS_BY_USERID_AND_SESSIONID =
            "SELECT COUNT(1) FROM T_ABI_AI_CHAT_SESSION WHERE FUSERID = ? AND FSESSIONID = ?";

    /**
     * OpenCode Chat 按用户 ID 和会话 ID 更新会话标题
     *
     * <p>参数顺序：FTITLE, FUSERID, FSESSIONID（3 个参数）</p>
     */
    public static final String OPENCODE_CHAT_SESSION_UPDATE_TITLE_BY_USERID_AND_SESSIONID =
            "UPDATE T_ABI_AI_CHAT_SESSION SET FTITLE = ? WHERE FUSERID = ? AND FSESSIONID = ?";

    /**
     * OpenCode Chat 更新会话主题 ID
     *
     * <p>参数顺序：FSUBJECTID, FUSERID, FSESSIONID（3 个参数）</p>
     */
    public static final String OPENCODE_CHAT_SESSION_UPDATE_SUBJECTID =
            "UPDATE T_ABI_AI_CHAT_SESSION SET FSUBJECTID = ? WHERE FUSERID = ? AND FSESSIONID = ?";

    /**
     * The class holds only constants, and the private constructor prevents instances from being
     * created.
     */
    private OpenCodeSqlConstants() {
    }
}
