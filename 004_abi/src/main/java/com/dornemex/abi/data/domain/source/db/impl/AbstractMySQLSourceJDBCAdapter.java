/*
 * Supplies the MySQL-family parts of a database source adapter: backtick quoting, table listing
 * through SHOW TABLES, and schema listing from information_schema together with a set of system
 * schema names. Stored procedures and their parameters are read from INFORMATION_SCHEMA for the
 * schema named in the DBSource. Connections are set read-write with auto-commit off, and a server
 * version query is supplied.
 */
package com.dornemex.abi.data.domain.source.db.impl;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.domain.source.db.AbstractDBSourceJDBCAdapter;
import com.dornemex.abi.data.domain.source.db.util.ParameterDataTypeUtil;
import com.dornemex.abi.data.exception.AbstractDBSourceException;
import com.dornemex.abi.data.exception.db.DBExcuseException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.StoredProcedureParameter;
import com.dornemex.abi.data.model.designtime.StoredProcedureParameterIoType;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.data.model.vo.AbstractNode;
import com.dornemex.abi.data.model.vo.FolderNode;
import com.dornemex.abi.util.CloseUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractMySQLSourceJDBCAdapter extends AbstractDBSourceJDBCAdapter {

    /**
     * Entries are matched as exact strings, so only the listed spellings count: information_schema
     * and performance_schema in lower and upper case, and mysql and sys in lower case only.
     */
    private static Set<String> ignoreDBs = new HashSet<>();

    static {
        ignoreDBs.add("information_schema");
        ignoreDBs.add("performance_schema");
        ignoreDBs.add("mysql");
        ignoreDBs.add("sys");
        // 大写形式
        ignoreDBs.add("INFORMATION_SCHEMA");
        ignoreDBs.add("PERFORMANCE_SCHEMA");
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
    public AbstractNode getUsableEntities(final UserContext userContext, final AbstractSource source) throws AbstractDBSourceException {
        FolderNode root = new FolderNode();
        DBSource dataBase = (DBSource) source;
        queryTableLeafNodes(root, dataBase, "show tables", null);
        return root;
    }

    @Override
    public List<String> getDatabaseNameList(AbstractSource source) throws AbstractDBSourceException {
        String sql = "select SCHEMA_NAME from information_schema.SCHEMATA";
        // The ignore set goes to queryDBNames together with this query, and no parameters are
        // bound.
        return queryDBNames((DBSource) source, sql, null, AbstractMySQLSourceJDBCAdapter.ignoreDBs);
    }

    @Override
    public AbstractNode getStoredProcedures(final UserContext userContext, final AbstractSource source) throws AbstractDBSourceException {
        FolderNode root = new FolderNode();
        DBSource dataBase = (DBSource) source;
        // The only bound parameter is the schema name from the DBSource, so procedures of other
        // schemas never appear; DISTINCT collapses repeated names into one node.
        final String sql = "SELECT DISTINCT SPECIFIC_NAME FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_TYPE='PROCEDURE' AND ROUTINE_SCHEMA = ?";
        queryLeafNodes(root, dataBase, sql, new Object[] { dataBase.getDbName() } , "storedProcedure");
		return root;
    }

    @Override
    public List<StoredProcedureParameter> getStoredProcedureParameters(final UserContext userContext,
			final AbstractSource source, final String storedProcedureName) throws AbstractDBSourceException {
        DBSource dataBase = (DBSource) source;
        // Taken before the try block, so a failure here leaves nothing to close; once obtained,
        // this method owns the connection and closes it in finally.
        Connection conn = getConnection(dataBase);
        ResultSet rs = null;
        PreparedStatement ps = null;

        try {
            String sql = "SELECT PARAMETER_NAME, PARAMETER_MODE, DATA_TYPE FROM INFORMATION_SCHEMA.PARAMETERS WHERE SPECIFIC_SCHEMA = ? AND SPECIFIC_NAME = ? AND ROUTINE_TYPE  = 'PROCEDURE'";
            sql = checkAndAddKSqlDialect(sql);
            ps = conn.prepareStatement(sql);
            // Position 1 binds the schema and position 2 the procedure name, matching the two
            // placeholders in order.
            ps.setString(1, dataBase.getDbName());
            ps.setString(2, storedProcedureName);
            rs = ps.executeQuery();
            List<StoredProcedureParameter> parameters = new ArrayList<>(10);
            String parameterMode;
            String dataType;
            StoredProcedureParameter parameter;
            while (rs.next()) {
                parameter = new StoredProcedureParameter();
                // Columns are read by label, so the SELECT order (name, mode, type) can differ
                // from the positional order StoredProcedureParamsHandler expects.
                parameter.setName(rs.getString("PARAMETER_NAME"));
                parameterMode = rs.getString("PARAMETER_MODE");
                parameter.setIoType(StoredProcedureParameterIoType.dbTypeToStoredProcedureParameterIoType(
                		dataBase.getDbType(), parameterMode));
                dataType = rs.getString("DATA_TYPE");
                parameter.setDataType(ParameterDataTypeUtil.dbDataTypeToParameterDataType(dataType));
                parameters.add(parameter);
            }
            return parameters;
        } catch (SQLException e) {
            // Only SQLException is wrapped in DBExcuseException; the finally block closes the
            // statement, result set and connection, also after the return above.
            throw new DBExcuseException(e);
        } finally {
            CloseUtil.close(ps);
            CloseUtil.close(rs);
            CloseUtil.close(conn);
        }
    }

    /**
     * With auto-commit off, changes made on this connection are not visible to other connections
     * until commit is called.
     */
    @Override
    protected void setConnectionAttribute(DBSource dataBase, Connection connection) throws SQLException {
        //如果设置为true则表明我们只可以进行读操作，连接的默认属性是false
        connection.setReadOnly(false);
        //关闭自动提交
        connection.setAutoCommit(false);
    }

    @Override
    public String getSelectVersionSql() {
        // The alias lets callers read the result by the label VERSION.
        return "SELECT VERSION() AS VERSION";
    }
}
