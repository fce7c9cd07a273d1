/*
 * Connects to Sybase ASE through the Sybase jdbc3 driver. URL building and connection setup match
 * the IQ adapter: address and port go into the URL, and the database is chosen afterwards as the
 * catalog. Metadata comes from the classic system tables (sysobjects, sysdatabases, syscolumns,
 * systypes). Database listing filters out the fixed set of system databases held in ignoreDBs,
 * which is filled once when the class is loaded.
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
import com.dornemex.abi.util.StringUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Sybase类型数据源的连接策略类
 */

public class SysbaseSourceJDBCAdapter extends AbstractDBSourceJDBCAdapter {

    private static final String DRIVER_CLASS = "com.sybase.jdbc3.jdbc.SybDriver";
    private static final String JDBC_URL = "jdbc:sybase:Tds:%s:%s";
    /**
     * Static set shared by every instance; it is filled only in the static block below and read by
     * getDatabaseNameList.
     */
    private static Set<String> ignoreDBs = new HashSet<String>();
    static {
        ignoreDBs.add("master");
        ignoreDBs.add("model");
        ignoreDBs.add("tempdb");
        ignoreDBs.add("sybsystemdb");
        ignoreDBs.add("sybsystemprocs");
        ignoreDBs.add("sybmgmtdb");
    }

    private SysbaseSourceJDBCAdapter() {
        super();
    }

    public static AbstractDBSourceJDBCAdapter newInstance() {
        return new SysbaseSourceJDBCAdapter();
    }

    @Override
    protected String getJDBCUrl(DBSource dataBase) {
        // e.g. host db1 and port 5000 give jdbc:sybase:Tds:db1:5000; otherSetting is then appended
        // with no separator added.
        String url = String.format(JDBC_URL, dataBase.getDbAddress(), dataBase.getDbPort());
        String otherSetting = dataBase.getAdvanceSetting().getOtherSetting();
        if (otherSetting != null) {
            url += otherSetting;
        }
        return url;
    }

    @Override
    protected String getDriverClassName() {
        return DRIVER_CLASS;
    }

    @Override
    public AbstractNode getUsableEntities(UserContext userContext, AbstractSource source) throws AbstractDBSourceException {
        FolderNode root = new FolderNode();
        DBSource dataBase = (DBSource) source;
        // All user tables (type 'U') are listed, with no owner filter, unlike the IQ adapter.
        String sql = " select name from sysobjects where type='U'";
        queryTableLeafNodes(root, dataBase, sql, null);
        return root;
    }

    @Override
    protected void setConnectionAttribute(DBSource dataBase, Connection conn) throws SQLException {
        String dbName = dataBase.getDbName();
        // A null or empty database name means the connection works in master.
        if (StringUtils.isEmpty(dbName)) {
            dbName = "master";
        }
        conn.setCatalog(dbName);
        // Read-only with auto-commit, so browsing never holds an open transaction.
        conn.setReadOnly(true);
        conn.setAutoCommit(true);
    }

    @Override
    public List<String> getDatabaseNameList(AbstractSource source) throws AbstractDBSourceException {
        String sql = "select name from sysdatabases";
        // Names in ignoreDBs are dropped, e.g. master, tempdb and sales yield only sales.
        return queryDBNames((DBSource) source, sql, null, ignoreDBs);
    }

    @Override
    public AbstractNode getStoredProcedures(UserContext userContext, AbstractSource source) throws AbstractDBSourceException {
        FolderNode root = new FolderNode();
        DBSource dataBase = (DBSource) source;
        // Type 'P' selects stored procedures; each name becomes a node tagged "storedProcedure".
        String sql = " select name from sysobjects where type='P'";
        queryLeafNodes(root, dataBase, sql, null, "storedProcedure");
        return root;
    }

    @Override
    public List<StoredProcedureParameter> getStoredProcedureParameters(UserContext userContext, AbstractSource source, String storedProcedureName) throws AbstractDBSourceException {
        DBSource dataBase = (DBSource) source;
        // Joins the procedure row to its parameter rows in syscolumns by id and to systypes by
        // usertype for the type name. status2 is returned as the mode, and the ? is bound to
        // storedProcedureName.
        String sql = "select sc.name as paramname,st.name as paramtype ,sc.status2 as parammode from syscolumns sc,sysobjects so,systypes st where so.name=? and  so.type='P' and so.id=sc.id and sc.usertype=st.usertype";
        return queryStoredProcedureParams(sql, dataBase, new Object[]{storedProcedureName});
    }

    protected String getSPCmdFormate() {
        // Two placeholders filled in order, e.g. "execute p1 1, 2".
        return "execute %s %s";
    }
}
