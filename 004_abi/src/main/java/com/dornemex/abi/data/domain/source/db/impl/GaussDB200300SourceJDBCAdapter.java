/*
 * Adds a driver class, double-quote delimiters and a URL built from address, port and database
 * name on top of AbstractPGSourceDomain, and points each connection's search_path at the
 * configured schema or at public.
 */
package com.dornemex.abi.data.domain.source.db.impl;

import com.dornemex.abi.data.domain.source.db.AbstractDBSourceJDBCAdapter;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * <ul>
 * <li>GaussDB 200/300 版本 数据源 jdbc 工具类</li>
 * </ul>
 */
public class GaussDB200300SourceJDBCAdapter extends AbstractPGSourceDomain {

    public static final String URL_TEMPLATE = "jdbc:gaussdb://%s:%s/%s";

    public static final String DRIVER = "com.huawei.gauss200.jdbc.Driver";

    private GaussDB200300SourceJDBCAdapter() {
    }

    public static AbstractDBSourceJDBCAdapter newInstance() {
        return new GaussDB200300SourceJDBCAdapter();
    }

    @Override
    public String getLeftDelimiter() {
        return "\"";
    }

    @Override
    public String getRightDelimiter() {
        return "\"";
    }

    @Override
    public String getJDBCUrl(DBSource dbSource) {
        return String.format(URL_TEMPLATE, dbSource.getDbAddress(), dbSource.getDbPort(), dbSource.getDbName());
    }

    @Override
    public String getDriverClassName() {
        return DRIVER;
    }

    @Override
    protected void setConnectionAttribute(DBSource dataBase, Connection connection) throws SQLException {
        //configuration auto commit
        connection.setAutoCommit(true);
        // Auto-commit is on only for the SET statement, so that statement takes effect without an
        // explicit commit. A blank schema gives public unquoted; otherwise the name is quoted, and
        // the statement is closed even if it fails.
        String schemaName = StringUtils.isBlank(dataBase.getSchema()) ? "public" : quoteIdentifier(dataBase.getSchema());
        // point search_path at the configured schema, defaulting to public
        String sql = String.format("SET search_path TO %s", schemaName);
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(sql);
            ps.execute();
        } finally {
            CloseUtil.close(ps);
        }
        //reset configuration auto commit
        connection.setAutoCommit(false);
    }

    /**
     * Doubles any embedded double quote inside the wrapping quotes, so a"b becomes "a""b".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

}
