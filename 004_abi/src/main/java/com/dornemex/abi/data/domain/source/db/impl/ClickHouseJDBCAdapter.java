/*
 * Adapts the shared JDBC source logic to ClickHouse. It builds a URL that carries the database,
 * charset and timezone, lists databases from system.databases minus the system ones, and lists the
 * tables of the connected database. Identifiers are quoted with double quotes. Connections run in
 * auto-commit mode, and stored procedures are not offered, since both procedure methods throw.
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

public class ClickHouseJDBCAdapter extends AbstractDBSourceJDBCAdapter{
    
    private static final String URL_TEMPLATE = "jdbc:clickhouse://%s:%s/%s?useUnicode=true&characterEncoding=%s&serverTimezone=%s";
    private static final String DRIVER = "com.clickhouse.jdbc.ClickHouseDriver";
    /**
     * A HashSet matches exact strings, so both spellings of information_schema are listed.
     */
    private static Set<String> ignoreDBs = new HashSet<>();
    
    static {
        ignoreDBs.add("system");
        ignoreDBs.add("INFORMATION_SCHEMA");
        ignoreDBs.add("information_schema");
    }
    
    private ClickHouseJDBCAdapter() {
        
    }
    
    public static AbstractDBSourceJDBCAdapter newInstance() {
        return new ClickHouseJDBCAdapter();
    }
    
    @Override
    public AbstractNode getUsableEntities(UserContext userContext, AbstractSource source) throws AbstractDBSourceException {
        FolderNode root = new FolderNode();
        DBSource dataBase = (DBSource) source;
        // "show tables" covers the session's current database, which is the one in the URL path,
        // so no parameter is bound.
        queryTableLeafNodes(root, dataBase, "show tables", null);
        return root;
    }
    
    @Override
    public String wrapTableAssociateName(DBSource dbSource, String tableAssociateName) {
        // The result carries only the inner quotes: sales and orders give sales"."orders.
        // Surrounding it with getLeftDelimiter and getRightDelimiter yields "sales"."orders".
        return dbSource.getDbName() + "\".\"" + tableAssociateName;
    }
    
    @Override
    public List<String> getDatabaseNameList(AbstractSource source) throws AbstractDBSourceException {
        String sql = "SELECT name AS database_name FROM system.databases";
        return queryDBNames((DBSource)source, sql, null, ignoreDBs);
    }
    
    @Override
    protected void setConnectionAttribute(DBSource dataBase, Connection conn) throws SQLException {
        // Auto-commit is switched on explicitly, so no statement is left waiting on a commit.
        conn.setAutoCommit(true);
    }
    
    @Override
    public List<StoredProcedureParameter> getStoredProcedureParameters(UserContext userContext, AbstractSource source, String storedProcedureName)
            throws AbstractDBSourceException {
        throw new UnsupportedOperationException("This type of db does not support stored procedure");
    }
    
    @Override
    public AbstractNode getStoredProcedures(UserContext userContext, AbstractSource source) throws AbstractDBSourceException {
        throw new UnsupportedOperationException("This type of db does not support stored procedure");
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
    public String getJDBCUrl(DBSource dataBase) {
        String dbAddress = dataBase.getDbAddress();
        String dbPort = dataBase.getDbPort();
        String dbName = dataBase.getDbName();
        DBSource.DBSourceAdvanceSetting advanceSetting = dataBase.getAdvanceSetting();
        String timeZone = advanceSetting.getTimezone();
        String charset = advanceSetting.getCharset();
        String otherSetting = advanceSetting.getOtherSetting();
        String urlTemplate = String.format(URL_TEMPLATE, dbAddress, dbPort, dbName, charset, timeZone);
        // Blank or null extras are skipped. Otherwise "&" is inserted, so socket_timeout=300000
        // becomes ...&serverTimezone=UTC&socket_timeout=300000.
        if (!StringUtils.isBlank(otherSetting)) {
            urlTemplate += "&" + otherSetting;
        }
        return urlTemplate;
    }
    
    @Override
    public String getDriverClassName() {
        return DRIVER;
    }
    
}
