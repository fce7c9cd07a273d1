/*
 * Stores the link between a platform user and a remote agent session in table
 * T_ABI_AI_CHAT_SESSION, and reads those links back as ChatSession objects. Every public method
 * runs one parameterised statement through the injected IDBExecutor. Any failure is wrapped in a
 * RuntimeException, so callers only ever see unchecked exceptions. Rows are always matched by the
 * pair of user id and session id, and existsByUserIdAndSessionId uses that same pair to decide
 * ownership. Reads rebuild each row into a Session through its builder, then into a ChatSession,
 * and turn the row's timestamps into the session's time block.
 */
package com.dornemex.abi.ai.harness.dao;

import com.dornemex.abi.ai.harness.model.ChatSession;
import com.dornemex.abi.ai.harness.opencode.sdk.model.session.Session;
import com.dornemex.abi.common.dao.IDBExecutor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * AI 会话数据访问对象
 */
public class OpenCodeSessionDao {

    /**
     * Shared by every method; it is set once in the constructor and never replaced.
     */
    private final IDBExecutor dbExecutor;

    /**
     * 构造函数
     *
     * @param dbExecutor 数据库执行器
     */
    public OpenCodeSessionDao(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    /**
     * 插入用户会话关联
     *
     * @param userId  用户ID
     * @param session OpenCode 会话信息
     */
    public void insertUserSession(String userId, ChatSession session) {
        // Every call generates a new FID, so this method does not stop a second row for the same
        // user and session. A null session still inserts a row, with each session column set to
        // the single space that blankIfNull returns.
        try {
            // One Date fills both FCREATETIME and FUPDATETIME, so a new row has equal create and
            // update times, and the mapper reads them back as equal created and updated values.
            Date now = new Date();
            dbExecutor.execute(
                    SQL_INSERT,
                    new Object[]{
                            dbExecutor.genUUID(),
                            userId,
                            blankIfNull(session != null ? session.getId() : null),
                            blankIfNull(session != null ? session.getDirectory() : null),
                            blankIfNull(session != null ? session.getProjectID() : null),
                            blankIfNull(session != null ? session.getTitle() : null),
                            blankIfNull(session != null ? session.getVersion() : null),
                            blankIfNull(session != null ? session.getSubjectId() : null),
                            now,
                            now
                    }
            );
        } catch (Exception e) {
            throw new RuntimeException("failed to insert OpenCode session relation", e);
        }
    }

    /**
     * 根据用户ID查询会话列表，按更新时间降序
     *
     * @param userId 用户ID
     * @return OpenCode 会话列表
     */
    public List<ChatSession> listSessionsByUserId(String userId) {
        // Rows arrive newest-updated first because of the ORDER BY, and mapSessionsFromResultSet
        // keeps that order, so index 0 is the most recently updated session. A user with no rows
        // gets an empty list.
        try {
            @SuppressWarnings("unchecked")
            List<ChatSession> sessions = dbExecutor.query(
                    SQL_LIST_BY_USER,
                    new Object[]{userId},
                    this::mapSessionsFromResultSet
            );
            return sessions;
        } catch (Exception e) {
            throw new RuntimeException("failed to query OpenCode session relation by userId", e);
        }
    }

    /**
     * 根据用户ID和会话ID删除关联记录
     *
     * @param userId    用户ID
     * @param sessionId 会话ID
     */
    public void deleteByUserIdAndSessionId(String userId, String sessionId) {
        try {
            // The row count from execute is discarded, so deleting a pair that has no row is not
            // reported.
            dbExecutor.execute(SQL_DELETE_BY_USER_AND_SESSION, new Object[]{userId, sessionId});
        } catch (Exception e) {
            throw new RuntimeException("failed to delete OpenCode session relation", e);
        }
    }

    /**
     * 检查用户会话关联是否存在
     *
     * @param userId    用户ID
     * @param sessionId 会话ID
     * @return 存在返回 true
     */
    public boolean existsByUserIdAndSessionId(String userId, String sessionId) {
        try {
            @SuppressWarnings("unchecked")
            List<Integer> countList = dbExecutor.query(
                    SQL_COUNT_BY_USER_AND_SESSION,
                    new Object[]{userId, sessionId},
                    rs -> {
                        // Only the first row is read; COUNT(1) always yields exactly one row, so
                        // the list holds a single value.
                        List<Integer> result = new ArrayList<>();
                        if (rs.next()) {
                            result.add(rs.getInt(1));
                        }
                        return result;
                    }
            );
            // A null or empty list counts as not found. Any count above zero gives true, so a
            // count of 2 from duplicate rows is also true.
            return countList != null && !countList.isEmpty() && countList.get(0) > 0;
        } catch (Exception e) {
            throw new RuntimeException("failed to check OpenCode session ownership", e);
        }
    }

    /**
     * 更新会话标题
     *
     * @param userId    用户ID
     * @param sessionId 会话ID
     * @param title     会话标题
     * @return 更新成功返回 true
     */
    public boolean updateSessionTitle(String userId, String sessionId, String title) {
        try {
            // Returns true when at least one row matched this user and session, and false when 0
            // rows matched, for example a session id that belongs to another user. FUPDATETIME is
            // not changed, so the list order stays the same.
            return dbExecutor.execute(
                    SQL_UPDATE_TITLE,
                    new Object[]{blankIfNull(title), userId, sessionId}
            ) > 0;
        } catch (Exception e) {
            throw new RuntimeException("failed to update OpenCode session title", e);
        }
    }

    /**
     * 更新会话主题ID
     *
     * @param userId    用户ID
     * @param sessionId 会话ID
     * @param subjectId 主题ID
     * @return 更新成功返回 true
     */
    public boolean updateSubjectId(String userId, String sessionId, String subjectId) {
        try {
            // As with the title update, this is true only when a row for this user and session
            // changed; a null subjectId is stored as a single space.
            return dbExecutor.execute(
                    SQL_UPDATE_SUBJECTID,
                    new Object[]{blankIfNull(subjectId), userId, sessionId}
            ) > 0;
        } catch (Exception e) {
            throw new RuntimeException("failed to update OpenCode session subjectId", e);
        }
    }

    /**
     * Walks the whole result set and builds a Session through the SDK builder from the session
     * columns, then copies it into a ChatSession. FSUBJECTID is set afterwards because the Session
     * builder does not carry it.
     */
    private List<ChatSession> mapSessionsFromResultSet(ResultSet rs) throws SQLException {
        List<ChatSession> sessions = new ArrayList<>();
        while (rs.next()) {
            ChatSession chatSession = ChatSession.from(Session.builder()
                    .id(rs.getString("FSESSIONID"))
                    .directory(rs.getString("FDIRECTORY"))
                    .projectID(rs.getString("FPROJECTID"))
                    .title(rs.getString("FTITLE"))
                    .version(rs.getString("FVERSION"))
                    .time(sessionTimeFromRow(rs))
                    .build());
            chatSession.setSubjectId(rs.getString("FSUBJECTID"));
            sessions.add(chatSession);
        }
        return sessions;
    }

    /**
     * Both values are the epoch milliseconds from Timestamp.getTime(), widened to double. When
     * FUPDATETIME is null, the update time falls back to the create time; for example, a row
     * created at 1000 ms with no update time yields created = updated = 1000. compacting is always
     * 0.0 for rows read here.
     */
    private static Session.SessionTime sessionTimeFromRow(ResultSet rs) throws SQLException {
        Timestamp created = rs.getTimestamp("FCREATETIME");
        Timestamp modified = rs.getTimestamp("FUPDATETIME");
        double createdSec = created.getTime();
        double updatedSec = modified != null ? modified.getTime() : createdSec;
        return Session.SessionTime.builder()
                .created(createdSec)
                .updated(updatedSec)
                .compacting(0.0)
                .build();
    }

    /**
     * Null is written as a single space instead of SQL NULL, so a null title stored through this
     * DAO reads back as " " and not as null.
     */
    private static String blankIfNull(String value) {
        return value == null ? " " : value;
    }

    // ==================== SQL Constants ====================

    private static final String SQL_INSERT =
            "INSERT INTO T_ABI_AI_CHAT_SESSION("
                    + "FID, FUSERID, FSESSIONID, FDIRECTORY, FPROJECTID, FTITLE, FVERSION, FSUBJECTID, FCREATETIME, FUPDATETIME"
                    + ") VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Sorting on FUPDATETIME DESC sets the order of the list that callers receive.
     */
    private static final String SQL_LIST_BY_USER =
            "SELECT FSESSIONID, FDIRECTORY, FPROJECTID, FTITLE, FVERSION, FSUBJECTID, FCREATETIME, FUPDATETIME "
                    + "FROM T_ABI_AI_CHAT_SESSION "
                    + "WHERE FUSERID = ? "
                    + "ORDER BY FUPDATETIME DESC";

    /**
     * Both the user and the session must match, so a user can only remove their own link.
     */
    private static final String SQL_DELETE_BY_USER_AND_SESSION =
            "DELETE FROM T_ABI_AI_CHAT_SESSION WHERE FUSERID = ? AND FSESSIONID = ?";

    /**
     * The query counts rows instead of fetching them, so existsByUserIdAndSessionId only needs the
     * first column of one row.
     */
    private static final String SQL_COUNT_BY_USER_AND_SESSION =
            "SELECT COUNT(1) FROM T_ABI_AI_CHAT_SESSION WHERE FUSERID = ? AND FSESSIONID = ?";

    /**
     * Parameters are bound as title, user id, session id, which matches the array order in
     * updateSessionTitle.
     */
    private static final String SQL_UPDATE_TITLE =
            "UPDATE T_ABI_AI_CHAT_SESSION SET FTITLE = ? WHERE FUSERID = ? AND FSESSIONID = ?";

    /**
     * Binding order is subjectId, user id, session id, the same shape as the title update.
     */
    private static final String SQL_UPDATE_SUBJECTID =
            "UPDATE T_ABI_AI_CHAT_SESSION SET FSUBJECTID = ? WHERE FUSERID = ? AND FSESSIONID = ?";
}
