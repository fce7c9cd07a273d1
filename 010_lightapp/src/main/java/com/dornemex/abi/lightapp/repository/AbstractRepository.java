/*
 * Generic repository. Subclasses supply the table name, the column list, a row-to-DO mapper and a
 * DO-to-column-value map; this class builds SELECT, INSERT and UPDATE statements from them. Each
 * statement runs on the executor held by the current thread's context. Query helpers map every row
 * through an IResultGetter and rethrow SQLException as RuntimeException. saveOrUpdate stamps the
 * timestamps, then either inserts a new row using an id from an in-process per-table counter or
 * updates an existing row.
 */
package com.dornemex.abi.lightapp.repository;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.lightapp.context.ContextManager;
import com.dornemex.abi.lightapp.model.BaseDO;
import com.dornemex.abi.lightapp.repository.helper.IResultGetter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 仓库基类：通过当前线程的 IDBExecutor 执行带参数的SQL，把结果行转换为DO，并按 getFields 保存DO。
 * 布尔值以 "1"/"0" 存储。
 */
public abstract class AbstractRepository<T extends BaseDO> {

    private static final String TRUE_VALUE = "1";

    private static final String FALSE_VALUE = "0";

    /**
     * 每张表已分配的最大FID
     */
    private static final Map<String, Long> MAX_IDS = new HashMap<String, Long>();

    protected abstract T getDO(ResultSet rs) throws SQLException;

    /**
     * Column names. They must match the keys of getFieldValue's map, and a column named exactly
     * "FID" is treated by update as the key.
     */
    protected abstract String[] getFields();

    /**
     * Values are looked up by column name. A column with no entry in the map is bound as a null
     * parameter.
     */
    protected abstract Map<String, Object> getFieldValue(T objDO);

    protected abstract String getTable();

    /**
     * Resolved on every call, so each statement uses whatever executor the current thread holds at
     * that moment.
     */
    protected IDBExecutor getDBExecutor() {
        return ContextManager.getCurrentDBExecutor();
    }

    /**
     * "SELECT 字段... FROM 表 "，以空格结尾，调用方接着写别名或WHERE
     */
    protected String getSelectedSql() {
        StringBuilder sql = new StringBuilder("SELECT ");
        String[] fields = getFields();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(fields[i]);
        }
        // For example, columns FID and FNAME on table T_X give "SELECT FID, FNAME FROM T_X ".
        sql.append(" FROM ").append(getTable()).append(' ');
        return sql.toString();
    }

    /**
     * "SELECT A.字段... FROM 表 A "
     */
    protected String getSelectedSql(String alias) {
        StringBuilder sql = new StringBuilder("SELECT ");
        String[] fields = getFields();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                sql.append(", ");
            }
            // With alias A, the same columns give "SELECT A.FID, A.FNAME FROM T_X A ".
            sql.append(alias).append('.').append(fields[i]);
        }
        sql.append(" FROM ").append(getTable()).append(' ').append(alias).append(' ');
        return sql.toString();
    }

    /**
     * Builds the placeholder list used for IN lists and VALUES; a size of 3 gives "?,?,?".
     */
    protected String getQuestionStr(int size) {
        if (size == 0) {
            // "IN ()" 不是合法的SQL；空列表不匹配任何行
            return "NULL";
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                result.append(',');
            }
            result.append('?');
        }
        return result.toString();
    }

    protected String convertBoolToString(boolean value) {
        return value ? TRUE_VALUE : FALSE_VALUE;
    }

    protected boolean convertStringToBool(String value) {
        // Only the exact string "1" is true; null, "0" and any other text read as false.
        return TRUE_VALUE.equals(value);
    }

    /**
     * 第一行转换的DO，没有结果时为null
     */
    protected T query(String sql, Object[] params) {
        // Every row is still read and mapped before the first one is taken, so large results cost
        // the same as queryList.
        List<T> list = queryList(sql, params);
        return list.isEmpty() ? null : list.get(0);
    }

    protected <R> R query(String sql, Object[] params, IResultGetter<R> getter) {
        List<R> list = queryList(sql, params, getter);
        return list.isEmpty() ? null : list.get(0);
    }

    protected List<T> queryList(String sql, Object[] params) {
        return queryList(sql, params, new IResultGetter<T>() {
            @Override
            public T getResult(ResultSet rs) throws SQLException {
                return getDO(rs);
            }
        });
    }

    /**
     * Rows are mapped in result order inside the handler. The getter must read only the current
     * row and must not advance rs.
     */
    protected <R> List<R> queryList(String sql, Object[] params, final IResultGetter<R> getter) {
        try {
            return getDBExecutor().query(sql, params, new ResultHandler<List<R>>() {
                @Override
                public List<R> handle(ResultSet rs) throws SQLException {
                    List<R> result = new ArrayList<R>();
                    while (rs.next()) {
                        result.add(getter.getResult(rs));
                    }
                    return result;
                }
            });
        } catch (SQLException e) {
            // Wrapped so callers need no throws clause; the original exception is kept as the
            // cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the affected row count from the executor. saveOrUpdate relies on it being 0 when no
     * row matched.
     */
    protected int execute(String sql, Object[] params) {
        try {
            return getDBExecutor().execute(sql, params);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * id为0时分配新id并插入，否则更新已有行（不存在时插入）。补齐创建时间，更新时间取当前时间。
     *
     * @return DO的id
     */
    public long saveOrUpdate(T objDO) {
        // One timestamp is used for both fields, so a newly created DO gets equal create and
        // update times.
        Date now = new Date();
        if (objDO.getCreateTime() == null) {
            objDO.setCreateTime(now);
        }
        objDO.setUpdateTime(now);
        // An id of 0 marks a new DO. Any other id is tried as an update first.
        if (objDO.getId() == 0) {
            objDO.setId(nextId());
            insert(objDO);
        } else {
            int count = update(objDO);
            // Example: a DO with id 500 on a table with no FID 500 gets 0 updated rows, so it is
            // inserted with id 500. If the counter was lower, it is raised to 500 so nextId does
            // not hand 500 out again. An unseeded counter is left alone, because the later
            // MAX(FID) read will include this row.
            if (count == 0) {
                insert(objDO);
                synchronized (MAX_IDS) {
                    Long max = MAX_IDS.get(getTable());
                    if (max != null && max < objDO.getId()) {
                        MAX_IDS.put(getTable(), objDO.getId());
                    }
                }
            }
        }
        return objDO.getId();
    }

    public void saveOrUpdate(List<T> objDOs) {
        // A null list is a no-op. Each element is saved one at a time with its own statement, and
        // a null element throws.
        if (objDOs == null) {
            return;
        }
        for (T objDO : objDOs) {
            saveOrUpdate(objDO);
        }
    }

    private void insert(T objDO) {
        String[] fields = getFields();
        Map<String, Object> values = getFieldValue(objDO);
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(getTable()).append(" (");
        Object[] params = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(fields[i]);
            // Parameters are filled in the same order as the column names, so placeholder i binds
            // column i.
            params[i] = values.get(fields[i]);
        }
        sql.append(") VALUES (").append(getQuestionStr(fields.length)).append(')');
        execute(sql.toString(), params);
    }

    private int update(T objDO) {
        String[] fields = getFields();
        Map<String, Object> values = getFieldValue(objDO);
        StringBuilder sql = new StringBuilder("UPDATE ").append(getTable()).append(" SET ");
        List<Object> params = new ArrayList<Object>();
        for (String field : fields) {
            // FID is left out of SET and bound last for WHERE. Columns FID, FNAME and FSEQ give
            // "UPDATE T_X SET FNAME = ?, FSEQ = ? WHERE FID = ?" with the parameters name, seq and
            // id.
            if ("FID".equals(field)) {
                continue;
            }
            if (!params.isEmpty()) {
                sql.append(", ");
            }
            sql.append(field).append(" = ?");
            params.add(values.get(field));
        }
        sql.append(" WHERE FID = ?");
        params.add(objDO.getId());
        return execute(sql.toString(), params.toArray());
    }

    private long nextId() {
        synchronized (MAX_IDS) {
            Long max = MAX_IDS.get(getTable());
            if (max == null) {
                // An aggregate without GROUP BY always returns exactly one row, so get(0) has a
                // row to read. On an empty table MAX(FID) is SQL NULL and getLong returns 0, so
                // the first id is 1.
                max = queryList("SELECT MAX(FID) AS FMAXID FROM " + getTable(), new Object[0], new IResultGetter<Long>() {
                    @Override
                    public Long getResult(ResultSet rs) throws SQLException {
                        return rs.getLong("FMAXID");
                    }
                }).get(0);
            }
            long id = max + 1;
            // The new id is stored before leaving the lock, so two threads in this JVM cannot
            // receive the same id. With a table max of 41, calls return 42 and then 43 without
            // querying again.
            MAX_IDS.put(getTable(), id);
            return id;
        }
    }
}
