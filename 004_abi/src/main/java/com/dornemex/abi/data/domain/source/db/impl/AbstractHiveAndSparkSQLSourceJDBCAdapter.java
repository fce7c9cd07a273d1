/*
 * Adapts Hive and Spark SQL servers reached through the hive2 JDBC driver to the generic database
 * source contract. It builds the connection URL, takes connections from the shared pool and probes
 * them, and lists tables and databases with SHOW commands. A table's columns are read by running
 * DESCRIBE and handing the rows to TableFieldHelper. Numbers are read through
 * HiveResultSetDataConvertor, identifiers are quoted with backticks, and stored procedure requests
 * are rejected with an unchecked exception.
 */
package com.dornemex.abi.data.domain.source.db.impl;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.domain.source.db.AbstractDBSourceJDBCAdapter;
import com.dornemex.abi.data.domain.source.db.JDBCConnectionPool;
import com.dornemex.abi.data.domain.source.db.JDBCModel;
import com.dornemex.abi.data.domain.source.db.TableFieldHelper;
import com.dornemex.abi.data.domain.source.db.dataconvert.IResultSetDataConvertor;
import com.dornemex.abi.data.domain.source.db.dataconvert.impl.HiveResultSetDataConvertor;
import com.dornemex.abi.data.exception.AbstractDBSourceException;
import com.dornemex.abi.data.exception.db.AbstractDBConnectException;
import com.dornemex.abi.data.exception.db.DBConnectionOpenException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.StoredProcedureParameter;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.data.model.runtime.Table;
import com.dornemex.abi.data.model.vo.AbstractNode;
import com.dornemex.abi.data.model.vo.FolderNode;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class AbstractHiveAndSparkSQLSourceJDBCAdapter extends AbstractDBSourceJDBCAdapter {
    private static final String URL_TEMPLATE = "jdbc:hive2://%s:%s/%s";
    private static final String URL_CUSTOM_TEMPLATE = "jdbc:hive2://%s:%s/%s;%s";
    private static final String DRIVER = "org.apache.hive.jdbc.HiveDriver";

    @Override
    public AbstractNode getUsableEntities(final UserContext userContext, final AbstractSource source) throws AbstractDBSourceException {

		FolderNode root = new FolderNode();
		DBSource dataBase = (DBSource) source;
		// Table nodes are hung under a fresh root folder, and the SHOW command takes no bound
		// parameters.
		queryTableLeafNodes(root, dataBase, "show tables", null);
        return root;
    }

    @Override
    public List<String> getDatabaseNameList(AbstractSource source) throws AbstractDBSourceException {
        // Passes null where the MySQL adapter passes its set of system schema names.
        return queryDBNames((DBSource) source, "show databases", null, null);
    }


    @Override
    protected Table getTable(Connection conn, DBSource dbSource, String tableAssociateName,
                             TableFieldHelper tableFieldHelper) throws SQLException {
        ResultSet crs = null;
        PreparedStatement ps = null;
        Table table = null;

        try {
            table = new Table();
            table.setName(tableAssociateName);
            table.setSource(dbSource.getName());

            // Embedded backticks are doubled inside the quotes, so a`b becomes `a``b` and the
            // statement reads describe `a``b`.
            String quotedTableName = getLeftDelimiter() + tableAssociateName.replace("`", "``") + getRightDelimiter();
            String sql = String.format("%s %s", "describe", quotedTableName);
            ps = conn.prepareStatement(sql);
            crs = ps.executeQuery();
            tableFieldHelper.parseHiveSparkFields(crs, table);

        } finally {
            // Only the statement and result set are closed here; the connection belongs to the
            // caller that passed it in.
            CloseUtil.close(ps);
            CloseUtil.close(crs);
        }
        return table;
    }

    @Override
    public Connection getConnectionImpl(DBSource dataBase) throws AbstractDBConnectException {
        Connection connection;
        // Parameters are validated and the driver class is checked before a pooled connection is
        // requested; any pool failure is wrapped in DBConnectionOpenException.
        JDBCModel jdbcModel = checkerDataBaseParams(dataBase);
        checkDriver(jdbcModel);
        try {
            connection = JDBCConnectionPool.getConnectionFromPool(jdbcModel);
        } catch (Exception e) {
            throw new DBConnectionOpenException(e);
        }
        /*
         * 通过 getWarnings 测试连接是否可用，出现异常时关闭该连接并抛出连接异常。
         */
        try {
            connection.getWarnings();
            return connection;
        } catch (SQLException ignored) {
            CloseUtil.close(connection);
            throw new DBConnectionOpenException(ignored);
        }
    }

    /**
     * Hive and Spark connections get no extra attributes here, unlike the MySQL adapter, which
     * turns auto-commit off.
     */
    @Override
    protected void setConnectionAttribute(DBSource dataBase, Connection connection) throws SQLException {

    }

    @Override
    public List<StoredProcedureParameter> getStoredProcedureParameters(final UserContext userContext,
                                                                       final AbstractSource source, final String storedProcedureName) throws AbstractDBSourceException {
        // UnsupportedOperationException is unchecked, so it escapes the declared
        // AbstractDBSourceException, and callers must not rely on that type alone.
        throw new UnsupportedOperationException("This type of db does not support stored procedure");
    }

    @Override
    public AbstractNode getStoredProcedures(final UserContext userContext, final AbstractSource source) throws AbstractDBSourceException {
        throw new UnsupportedOperationException("This type of db does not support stored procedure");
    }

    @Override
    protected IResultSetDataConvertor getDataConvertor() {
        // A new converter is created per call, so each one starts with an empty column-position
        // cache.
        return new HiveResultSetDataConvertor();
    }

    @Override
    public String getLeftDelimiter() {
        return "`";
    }

    @Override
    public String getRightDelimiter() {
        return "`";
    }


    @Override
    public String getJDBCUrl(DBSource dataBase) {
        String otherSetting = dataBase.getAdvanceSetting().getOtherSetting();
        if (StringUtils.isBlank(otherSetting)) {
            return String.format(URL_TEMPLATE, dataBase.getDbAddress(), dataBase.getDbPort(), dataBase.getDbName());
        }
        return String.format(URL_CUSTOM_TEMPLATE, dataBase.getDbAddress(), dataBase.getDbPort(), dataBase.getDbName(),
                otherSetting);
    }


    @Override
    public String getDriverClassName() {
        return DRIVER;
    }

    /**
     * Statements keep the driver's default timeout, since nothing is set on them here.
     */
    @Override
    public void setQueryTimeout(UserContext userContext, PreparedStatement ps) throws SQLException {

    }
}
