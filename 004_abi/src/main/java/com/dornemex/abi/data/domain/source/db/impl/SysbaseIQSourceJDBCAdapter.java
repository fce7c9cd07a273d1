/*
 * Connects to Sybase IQ through the jTDS-style Sybase driver. It builds the URL from address and
 * port only and selects the database afterwards by setting the catalog on each connection.
 * Database names, user tables, stored procedures and procedure parameters all come from IQ system
 * procedures or system tables. The name lists are wrapped as leaf nodes under a new folder node,
 * and parameters are read through a bound query.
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
import java.util.List;

/**
 * DBSource 连接策略类
 */
public class SysbaseIQSourceJDBCAdapter extends AbstractDBSourceJDBCAdapter {

    private static final String DRIVER_CLASS = "com.sybase.jdbc3.jdbc.SybDriver";
    /**
     * Two %s receive address and port, e.g. host db1 and port 2638 give jdbc:sybase:Tds:db1:2638;
     * the database name is not part of the URL.
     */
    private static final String JDBC_URL = "jdbc:sybase:Tds:%s:%s";

    private SysbaseIQSourceJDBCAdapter() {
        super();
    }

    public static AbstractDBSourceJDBCAdapter newInstance() {
        return new SysbaseIQSourceJDBCAdapter();
    }

    @Override
    protected String getJDBCUrl(DBSource dataBase) {
        String url = String.format(JDBC_URL, dataBase.getDbAddress(), dataBase.getDbPort());
        String otherSetting = dataBase.getAdvanceSetting().getOtherSetting();
        // otherSetting is appended verbatim with no separator, so it must carry its own leading
        // delimiter.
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
    protected void setConnectionAttribute(DBSource dataBase, Connection conn) throws SQLException {
        String dbName = dataBase.getDbName();
        // A null or empty database name falls back to the master catalog, so a catalog is always
        // set.
        if (StringUtils.isEmpty(dbName)) {
            dbName = "master";
        }
        conn.setCatalog(dbName);
        // Connections are read-only with auto-commit on, so each statement stands alone.
        conn.setReadOnly(true);
        conn.setAutoCommit(true);
    }

    @Override
    public List<String> getDatabaseNameList(AbstractSource source) throws AbstractDBSourceException {
        String sql = "SELECT A.ALIAS FROM SA_DB_INFO() A";
        // No ignore set is passed, so every alias returned by SA_DB_INFO appears in the list.
        return queryDBNames((DBSource) source, sql, null, null);
    }

    @Override
    public AbstractNode getUsableEntities(UserContext userContext, AbstractSource source) throws AbstractDBSourceException {
        FolderNode root = new FolderNode();
        DBSource dataBase = (DBSource) source;
        // Keeps user tables (type 'U') and excludes objects whose uid is '6' or '3'.
        String sql = " select name from sysobjects where type='U' and uid not in ('6','3')";
        queryTableLeafNodes(root, dataBase, sql, null);
        return root;
    }

    @Override
    public AbstractNode getStoredProcedures(UserContext userContext, AbstractSource source) throws AbstractDBSourceException {
        FolderNode root = new FolderNode();
        DBSource dataBase = (DBSource) source;
        // Skips procedures owned by GROUPO and rs_systabgroup and sorts by name. Each row becomes
        // a node tagged "storedProcedure".
        String sql = " SELECT proc_name AS NAME FROM sp_iqprocedure() WHERE proc_owner NOT IN ( 'GROUPO','rs_systabgroup') ORDER BY proc_name ASC";
        queryLeafNodes(root, dataBase, sql, null, "storedProcedure");
        return root;
    }

    @Override
    public List<StoredProcedureParameter> getStoredProcedureParameters(UserContext userContext, AbstractSource source, String storedProcedureName) throws AbstractDBSourceException {
        DBSource dataBase = (DBSource) source;
        // The single ? is bound to storedProcedureName, and only rows with parm_type 'normal' are
        // kept. The aliases paramname, paramtype and parammode match those in the plain Sybase
        // query.
        String sql = "select A.parm_name as paramname,a.domain_name as paramtype,a.parm_mode as parammode from sp_iqprocparm() A WHERE proc_name =? and parm_type ='normal'";
        return queryStoredProcedureParams(sql, dataBase, new Object[]{storedProcedureName});
    }

    protected String getSPCmdFormate() {
        // Filled in order, e.g. procedure name p1 and argument text 1, 2 give "execute p1 1, 2".
        return "execute %s %s";
    }
}
