/*
 * Connects to Impala through the Cloudera driver and browses the source with Impala's own SHOW
 * statements. "show databases" supplies the database names, and "show tables" supplies the
 * entities of the connected database. The base class's per-connection attributes and query timeout
 * are switched off by empty overrides. Identifiers are quoted with backticks, and stored-procedure
 * calls are rejected.
 */
package com.dornemex.abi.data.domain.source.db.impl;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.domain.source.db.AbstractDBSourceJDBCAdapter;
import com.dornemex.abi.data.exception.AbstractDBSourceException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.StoredProcedureParameter;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.data.model.vo.AbstractNode;
import com.dornemex.abi.data.model.vo.FolderNode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

public class ImpalaSourceJDBCAdapter extends AbstractDBSourceJDBCAdapter {

    /**
     * The placeholders are host, port and database name, with the database as a path segment.
     */
    private static final String URL_TEMPLATE = "jdbc:impala://%s:%s/%s";
    private static final String DRIVER = "com.cloudera.impala.jdbc.Driver";

    private ImpalaSourceJDBCAdapter() {

    }

    public static AbstractDBSourceJDBCAdapter newInstance( ) {
        return new ImpalaSourceJDBCAdapter();
    }

    @Override
    public AbstractNode getUsableEntities(UserContext userContext, AbstractSource source) throws AbstractDBSourceException {
        FolderNode root = new FolderNode();
        DBSource dataBase = (DBSource) source;
        // "show tables" runs with no parameters, so it lists the tables of the database named in
        // the URL. Each table becomes a leaf under a new root.
        this.queryTableLeafNodes(root, dataBase, "show tables", null);

        return root;
    }

    @Override
    public List<String> getDatabaseNameList(AbstractSource source) throws AbstractDBSourceException {
        DBSource dbSource = (DBSource)source;
        // No bind parameters and no ignore set are passed, so the names come straight from "show
        // databases".
        List<String> dbNameList = queryDBNames(dbSource, "show databases", null, null);
        return dbNameList;
    }

    @Override
    protected void setConnectionAttribute(DBSource dataBase, Connection conn) throws SQLException {
        // Impala 连接不设置额外属性
    }

    /**
     * this type of db does not support stored procedure
     *
     * @throws UnsupportedOperationException
     */
    @Override
    public List<StoredProcedureParameter> getStoredProcedureParameters(UserContext userContext, AbstractSource source, String storedProcedureName) throws AbstractDBSourceException {
        throw new UnsupportedOperationException("This type of db does not support stored procedure");
    }

    /**
     * this type of db does not support stored procedure
     *
     * @throws UnsupportedOperationException
     */
    @Override
    public AbstractNode getStoredProcedures(UserContext userContext, AbstractSource source) throws AbstractDBSourceException {
        throw new UnsupportedOperationException("This type of db does not support stored procedure");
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
        String url = String.format(URL_TEMPLATE, dataBase.getDbAddress(), dataBase.getDbPort(), dataBase.getDbName());

        String otherSetting = dataBase.getAdvanceSetting().getOtherSetting();
        if (otherSetting != null) {
            url += otherSetting;
        }

        return url;
    }

    @Override
    public String getDriverClassName() {
        return DRIVER;
    }

    @Override
    public void setQueryTimeout(UserContext userContext, PreparedStatement ps) throws SQLException {
        // Impala 不设置查询超时
    }

}
