/*
 * Connects to Amazon Redshift through its JDBC driver and lists what the user can browse. The
 * schema list holds the schemas of the configured database owned by the connecting user, with
 * public placed first when the user holds USAGE on it. Usable entities are the tables of the
 * source's schema, and table names are qualified with that schema. Stored procedure lookups throw
 * UnsupportedOperationException.
 */
package com.dornemex.abi.data.domain.source.db.impl;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.domain.source.db.AbstractDBSourceJDBCAdapter;
import com.dornemex.abi.data.domain.source.db.handler.ColumnListHandler;
import com.dornemex.abi.data.domain.source.db.query.DBQueryRunner;
import com.dornemex.abi.data.exception.AbstractDBSourceException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.StoredProcedureParameter;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.data.model.vo.AbstractNode;
import com.dornemex.abi.data.model.vo.FolderNode;
import com.dornemex.abi.util.LogUtil;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 数据源适配类 redshift
 */
public class RedShiftSourceJDBCAdapter extends AbstractDBSourceJDBCAdapter {

    private static final String JDBC_URL = "jdbc:redshift://%s:%s/%s";

    /**
     * Schema names passed to queryDBNames as the set to leave out of the schema list.
     */
    private static Set<String> ignoreDBs = new HashSet<>();

    static {
        ignoreDBs.add("information_schema");
        ignoreDBs.add("pg_catalog");
        ignoreDBs.add("pg_internal");


    }

    private RedShiftSourceJDBCAdapter() {
    }

    public static AbstractDBSourceJDBCAdapter newInstance() {
        return new RedShiftSourceJDBCAdapter();
    }

    @Override
    protected String getJDBCUrl(DBSource dataBase) {
        String urlTemplate = JDBC_URL;
        String otherSetting = dataBase.getAdvanceSetting().getOtherSetting();
        // The other setting is appended to the URL after formatting. It therefore needs its
        // own leading separator, and is kept as entered.
        String url = String.format(urlTemplate, dataBase.getDbAddress(), dataBase.getDbPort(), dataBase.getDbName());
        if (otherSetting != null) {
            url += otherSetting;
        }
        return url;
    }

    @Override
    protected String getDriverClassName() {
        return "com.amazon.redshift.jdbc42.Driver";
    }

    @Override
    public AbstractNode getUsableEntities(UserContext userContext, AbstractSource source)
            throws AbstractDBSourceException {

        FolderNode root = new FolderNode();
        DBSource dataBase = (DBSource) source;
        // Tables are matched on both schema and catalog. If either the source's schema or its
        // database name is null, the equality test matches no rows.
        String sql = "select table_name from information_schema.tables where table_schema=? and table_catalog=?";
        queryTableLeafNodes(root, dataBase, sql, new Object[]{dataBase.getSchema(), dataBase.getDbName()});
        return root;
    }

    @Override
    public List<String> getDatabaseNameList(AbstractSource source) throws AbstractDBSourceException {
        DBSource dbSource = (DBSource) source;
        // Only schemas owned by the connecting user within the configured database are returned
        // here; public is checked separately below.
        String sql = "select schema_name from information_schema.schemata where schema_owner=? and catalog_name=?";
        List<String> dbNameList = queryDBNames(dbSource, sql, new Object[]{dbSource.getUserName(), dbSource.getDbName()}, ignoreDBs);
        if (hasSchemaPrivilege(dbSource, "public", "USAGE")) {
            // Inserted at index 0, so public heads the list. This relies on queryDBNames returning
            // a modifiable list.
            dbNameList.add(0, "public");
        }
        return dbNameList;

    }

    /**
     * Calls has_schema_privilege with the user, schema and privilege, and returns the first column
     * of the first row. No rows gives false, and an SQLException is logged and also gives false
     * rather than propagating.
     */
    private boolean hasSchemaPrivilege(DBSource dbSource, String schemaName, String operation) {
        boolean result = false;
        try {
            DBQueryRunner runnerWrap = new DBQueryRunner(getConnectionProvider(dbSource));
            String sql = "select has_schema_privilege(?, ?,?);";
            Object[] params = new Object[]{dbSource.getUserName(), schemaName, operation};
            List<Boolean> booleanList = runnerWrap.query(sql, new ColumnListHandler(1), params);
            if (null != booleanList && booleanList.size() != 0) {
                result = booleanList.get(0);
            }
        } catch (SQLException e) {
            LogUtil.error("redshift:call method hasSchemaPrivilege error ", e);
            return false;
        }

        return result;
    }


    @Override
    public String wrapTableAssociateName(DBSource dbSource, String tableAssociateName) {
        // Qualifies the table with the source's schema, e.g. schema sales and table orders give
        // sales.orders.
        return dbSource.getSchema() + "." + tableAssociateName;
    }


    @Override
    public List<StoredProcedureParameter> getStoredProcedureParameters(UserContext userContext, AbstractSource source,
            String storedProcedureName) throws AbstractDBSourceException {
        throw new UnsupportedOperationException("This type of db does not support stored procedure");
    }

    @Override
    public AbstractNode getStoredProcedures(UserContext userContext, AbstractSource source)
            throws AbstractDBSourceException {
        throw new UnsupportedOperationException("This type of db does not support stored procedure");
    }
}
