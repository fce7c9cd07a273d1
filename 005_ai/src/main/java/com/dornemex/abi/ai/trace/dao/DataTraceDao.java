/*
 * Reads, writes and deletes cached data-trace results in one table, keyed by the pair of session
 * id and trace key. Results are stored as UTF-8 JSON bytes, and the input pair is stored beside
 * them. Each public method catches every exception and only logs a warning. A failed read
 * therefore looks like a cache miss, and a failed write or delete looks like success. Insert never
 * replaces an existing row, so refreshing an entry means calling deleteBySessionAndKey before
 * insert.
 */
package com.dornemex.abi.ai.trace.dao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dornemex.abi.ai.trace.model.DataTraceInfo;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.util.LogUtil;

import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * 数据溯源缓存 DAO
 */
public class DataTraceDao {

    /**
     * Table and column names are the only source for the SQL strings below, which are assembled
     * once when the class loads.
     */
    public static final String TABLE = "t_abi_ai_trace";
    public static final String COL_FID = "fid";
    public static final String COL_SESSION_ID = "fsessionid";
    public static final String COL_TRACE_KEY = "ftracekey";
    public static final String COL_TRACE_INPUT = "ftraceinput";
    public static final String COL_TRACE_RESULT = "ftraceresult";
    public static final String COL_STATUS = "fstatus";
    public static final String COL_CREATE_TIME = "fcreatetime";

    /**
     * Only the result column is selected; parameters bind in the order sessionId, then traceKey.
     */
    public static final String SQL_SELECT_BY_SESSION_AND_KEY =
            "SELECT " + COL_TRACE_RESULT + " FROM " + TABLE
            + " WHERE " + COL_SESSION_ID + " = ? AND " + COL_TRACE_KEY + " = ?";

    /**
     * The seven placeholders must stay in the same order as the Object array built in insert.
     */
    public static final String SQL_INSERT =
            "INSERT INTO " + TABLE
            + " (" + COL_FID + ", " + COL_SESSION_ID + ", " + COL_TRACE_KEY
            + ", " + COL_TRACE_INPUT + ", " + COL_TRACE_RESULT
            + ", " + COL_STATUS + ", " + COL_CREATE_TIME + ") VALUES (?, ?, ?, ?, ?, ?, ?)";

    public static final String SQL_DELETE_BY_SESSION_AND_KEY =
            "DELETE FROM " + TABLE
            + " WHERE " + COL_SESSION_ID + " = ? AND " + COL_TRACE_KEY + " = ?";

    /**
     * Every inserted row gets this status; nothing in this class reads it back.
     */
    public static final String STATUS_DONE = "done";

    /**
     * One executor serves all three methods and also generates row ids.
     */
    private final IDBExecutor dbExecutor;

    /**
     * 构造函数
     *
     * @param dbExecutor 数据库执行器
     */
    public DataTraceDao(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    /**
     * 根据 (sessionId, traceKey) 查询缓存的溯源结果
     *
     * @return DataTraceInfo，未找到时返回 null
     */
    public DataTraceInfo queryBySessionAndKey(String sessionId, String traceKey) {
        try {
            String json = dbExecutor.query(
                    SQL_SELECT_BY_SESSION_AND_KEY,
                    new Object[]{sessionId, traceKey},
                    new ResultHandler<String>() {
                        @Override
                        public String handle(ResultSet rs) throws SQLException {
                            // Only the first matching row is read; any further rows with the same
                            // pair are ignored.
                            if (rs.next()) {
                                // The column holds raw bytes, decoded as UTF-8 to mirror how
                                // insert encodes them.
                                byte[] bytes = rs.getBytes(COL_TRACE_RESULT);
                                if (bytes != null) {
                                    return new String(bytes, StandardCharsets.UTF_8);
                                }
                            }
                            return null;
                        }
                    }
            );
            // A missing row, a null column and empty text all count as a miss.
            if (json == null || json.isEmpty()) {
                return null;
            }
            // If the stored JSON cannot be parsed, the exception falls into the catch, so corrupt
            // data also reads as a miss.
            return JSON.parseObject(json, DataTraceInfo.class);
        } catch (Exception e) {
            // Only the exception message is logged; returning null lets the caller recompute
            // instead of failing.
            LogUtil.warn("\u6570\u636e\u6eaf\u6e90-\u67e5\u8be2\u7f13\u5b58\u5f02\u5e38\uff0csessionId=" + sessionId
                    + ", traceKey=" + traceKey + ", error=" + e.getMessage());
            return null;
        }
    }

    /**
     * 写入缓存
     *
     * @param sessionId 会话 ID
     * @param traceKey  缓存键
     * @param context   上下文输入
     * @param target    目标输出
     * @param result    溯源结果
     */
    public void insert(String sessionId, String traceKey, String context, String target, DataTraceInfo result) {
        try {
            // Each insert gets a fresh id from the executor, so repeated inserts for one pair
            // create separate rows.
            String fid = dbExecutor.genUUID();
            // The ordered flag keeps insertion order, so the stored input always lists content
            // (the context argument) before target.
            JSONObject input = new JSONObject(true);
            input.put("content", context);
            input.put("target", target);
            // Input and result are bound as UTF-8 byte arrays, not strings; queryBySessionAndKey
            // decodes with the same charset.
            byte[] traceInput = input.toJSONString().getBytes(StandardCharsets.UTF_8);
            byte[] traceResult = JSON.toJSONString(result).getBytes(StandardCharsets.UTF_8);
            // The creation time comes from the JVM clock, not from the database.
            Timestamp now = new Timestamp(System.currentTimeMillis());
            // No existence check happens here, so a second insert for the same pair adds another
            // row.
            dbExecutor.execute(
                    SQL_INSERT,
                    new Object[]{fid, sessionId, traceKey, traceInput, traceResult, STATUS_DONE, now}
            );
            LogUtil.info("\u6570\u636e\u6eaf\u6e90-\u7f13\u5b58\u5199\u5165\u5b8c\u6210\uff0csessionId=" + sessionId
                    + ", traceKey=" + traceKey + ", fid=" + fid);
        } catch (Exception e) {
            // The error is swallowed, so the caller cannot tell whether the row was written.
            LogUtil.warn("\u6570\u636e\u6eaf\u6e90-\u7f13\u5b58\u5199\u5165\u5f02\u5e38\uff0csessionId=" + sessionId
                    + ", traceKey=" + traceKey + ", error=" + e.getMessage());
        }
    }

    /**
     * 按 (sessionId, traceKey) 删除缓存条目（forceRefresh=true 时先清旧结果再写新结果）
     */
    public void deleteBySessionAndKey(String sessionId, String traceKey) {
        try {
            // Removes every row for the pair; matching no rows is not an error.
            dbExecutor.execute(
                    SQL_DELETE_BY_SESSION_AND_KEY,
                    new Object[]{sessionId, traceKey}
            );
            LogUtil.info("\u6570\u636e\u6eaf\u6e90-\u7f13\u5b58\u5220\u9664\u5b8c\u6210\uff08forceRefresh\uff09\uff0csessionId=" + sessionId
                    + ", traceKey=" + traceKey);
        } catch (Exception e) {
            LogUtil.warn("\u6570\u636e\u6eaf\u6e90-\u7f13\u5b58\u5220\u9664\u5f02\u5e38\uff0csessionId=" + sessionId
                    + ", traceKey=" + traceKey + ", error=" + e.getMessage());
        }
    }
}
