/*
 * Adapts the shared JDBC source logic to Apache Drill. It builds a connection URL for either a
 * direct drillbit or a ZooKeeper-managed cluster, lists schemas from INFORMATION_SCHEMA while
 * skipping the built-in ones, and lists the tables of the configured schema. Identifiers are left
 * unquoted, and table references are qualified with the schema name as plain dotted text. Both
 * stored-procedure methods throw, so callers must not reach them for this source type.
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
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ApacheDrillSourceJDBCAdapter extends AbstractDBSourceJDBCAdapter {
    public static final String URL_TEMPLATE_DIRECT = "jdbc:drill:drillbit=%s:%s";
    public static final String DRIVER = "org.apache.drill.jdbc.Driver";
    public static final String URL_TEMPLATE_ZOOKEEPER= "jdbc:drill:zk=%s/drill/%s";
    /**
     * Built-in Drill schemas, passed to queryDBNames as its ignore set. The static block fills it
     * once, and every instance shares it.
     */
    private static Set<String> ignoreDBs = new HashSet<>();
    
    static {
        ignoreDBs.add("sys");
        ignoreDBs.add("information_schema");
    }
    
    private ApacheDrillSourceJDBCAdapter() {
         
    }
    
    /**
     * The constructor is private, so this factory is the only way to obtain the adapter.
     */
    public static AbstractDBSourceJDBCAdapter newInstance() {
        return new ApacheDrillSourceJDBCAdapter();
    }
    @Override
    public String getLeftDelimiter() {
        // Empty delimiters make names come out unquoted, which matches wrapTableAssociateName
        // joining schema and table with a bare dot.
        return "";
    }
    
    @Override
    public String getRightDelimiter() {
        return "";
    }
    @Override
    public AbstractNode getUsableEntities(UserContext userContext, AbstractSource source) throws AbstractDBSourceException {
        FolderNode root = new FolderNode();
        DBSource dataBase = (DBSource) source;
        // escape single quotes so the schema name stays a literal
        String schemaName = String.valueOf(dataBase.getDbName()).replace("'", "''");
        String sql = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.`TABLES` WHERE TABLE_SCHEMA = '"+schemaName+"'";
        queryTableLeafNodes(root, dataBase, sql, null);
        return root;
    }
    
    @Override
    public List<String> getDatabaseNameList(AbstractSource source) throws AbstractDBSourceException {
        String sql = "SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA";
        return queryDBNames((DBSource)source, sql, null, ignoreDBs);
    }
    
    @Override
    public String getJDBCUrl(DBSource dataBase) {
        String dbaddress = dataBase.getDbAddress();
        String dbport = dataBase.getDbPort();
        String dbName = dataBase.getDbName();
        String otherSetting = dataBase.getAdvanceSetting().getOtherSetting();
        String urlTemplate = "";
        // Throws a RuntimeException when the stored type is null or is anything other than exactly
        // "Direct" or "ZooKeeper".
        ConnectTypeEnum connectTypeEnum = ConnectTypeEnum.fromPersistance(dataBase.getConnectType());
        if (connectTypeEnum == ConnectTypeEnum.Direct) {
            urlTemplate = URL_TEMPLATE_DIRECT;
        } else { //zk 
            urlTemplate = URL_TEMPLATE_ZOOKEEPER;
        }
        // Surplus format arguments are ignored, so in the direct case the database name goes
        // unused: host drill1 and port 31010 give jdbc:drill:drillbit=drill1:31010.
        String url = String.format(urlTemplate, dbaddress, dbport, dbName);
        if(otherSetting != null) {
            // Appended verbatim with no separator added, so any separator has to be part of the
            // stored setting itself.
            url += otherSetting;
        }
        return url;
    }
    
    @Override
    public String getDriverClassName() {
        return DRIVER;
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
    public void setConnectionAttribute(DBSource dataBase, Connection connection) throws SQLException {
        
    }
    
    @Override
    public String wrapTableAssociateName(DBSource dbSource, String tableAssociateName) {
        // For example, schema dfs.tmp and table orders give dfs.tmp.orders.
        return dbSource.getDbName() + "." + tableAssociateName;
    }
    
    private static enum ConnectTypeEnum {
        Direct,
        ZooKeeper;
        
        /**
         * valueOf is case-sensitive and throws NullPointerException for null and
         * IllegalArgumentException for unknown names. Both are wrapped with the offending value in
         * the message.
         */
        public static ConnectTypeEnum fromPersistance(String name) {
            try {
                return ConnectTypeEnum.valueOf(name);
            } catch (Exception e) {
                throw new RuntimeException("Unknown ApacheDrillConnectType:" + name, e);
            }
        }
    }
}
