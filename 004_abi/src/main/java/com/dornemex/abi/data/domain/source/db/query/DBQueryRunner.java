/*
 * Runs one parameterised query per call on a connection taken from the provider. It binds the
 * parameters in order, gives the result set to the handler, and always closes the connection,
 * statement and result set in finally, even when the handler throws.
 */
package com.dornemex.abi.data.domain.source.db.query;

import com.dornemex.abi.data.domain.source.db.IConnectionProvider;
import com.dornemex.abi.data.domain.source.db.util.SQLHelper;
import com.dornemex.abi.data.exception.db.AbstractDBConnectException;
import com.dornemex.abi.util.CloseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 执行一次查询：从 provider 取连接，设置参数，交给 handler 处理结果集，最后关闭连接、语句和结果集。
 * 取连接失败时抛出以该连接异常为原因的 SQLException（AbstractDBSourceException.parseSQLException 还原它）
 */
public class DBQueryRunner {

    private final IConnectionProvider connectionProvider;

    public DBQueryRunner(IConnectionProvider connectionProvider) {
        this.connectionProvider = connectionProvider;
    }

    /**
     * The result is cast unchecked to T. Parameters bind from index 1 in array order, and a null
     * array binds none; for example, params 7 and d bind 7 to the first "?" and d to the second.
     */
    @SuppressWarnings("unchecked")
    public <T> T query(String sql, ResultSetHandler<?> handler, Object... params)
            throws SQLException {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            try {
                conn = connectionProvider.prepareConn();
            } catch (AbstractDBConnectException e) {
                // Connection failures are wrapped so callers only deal with SQLException, and the
                // original is kept as the cause.
                throw new SQLException(e.getMessage(), e);
            }
            ps = conn.prepareStatement(sql);
            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    SQLHelper.setParams(ps, i + 1, params[i]);
                }
            }
            rs = ps.executeQuery();
            return (T) handler.handle(rs);
        } finally {
            CloseUtil.close(conn, ps, rs);
        }
    }
}
