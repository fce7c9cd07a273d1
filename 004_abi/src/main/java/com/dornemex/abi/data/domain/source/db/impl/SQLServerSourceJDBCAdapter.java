/*
 * Adapts SQL Server to the shared JDBC adapter base. getDatabaseNameList lists the schemas of the
 * connected database, drops system and fixed-role schemas, and falls back to dbo when nothing is
 * left. getUsableEntities lists the tables and then the views of the chosen schema, also
 * defaulting to dbo. Stored procedures and their parameters are read from the system catalog. The
 * URL switches to a template carrying encoding and time zone once any advanced setting is present.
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

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 数据源适配类 sqserver
 */
public class SQLServerSourceJDBCAdapter extends AbstractDBSourceJDBCAdapter {

    /**
     * Used when no advanced setting is present. trustServerCertificate=true tells the driver to
     * accept the server's TLS certificate without validating it.
     */
    public static final String URL_TEMPLATE = "jdbc:sqlserver://%s:%s;DatabaseName=%s;trustServerCertificate=true";

    /**
     * Used once any advanced setting is present. It ends in a semicolon, so the other setting can
     * follow directly as further key=value; pairs.
     */
    public static final String URL_CUSTOM_TEMPLATE = "jdbc:sqlserver://%s:%s;DatabaseName=%s;"
            + "useUnicode=true;characterEncoding=%s;serverTimezone=%s;";

    public static final String DRIVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

    private static Set<String> ignoreDBs = new HashSet<>();

    static {
        ignoreDBs.add("master");
        ignoreDBs.add("msdb");
        ignoreDBs.add("model");
        ignoreDBs.add("tempdb");
        ignoreDBs.add("Resource");
    }

    /**
     * Schema names removed from getDatabaseNameList: sys, INFORMATION_SCHEMA and the fixed
     * database role schemas.
     */
    private static Set<String> ignoreSchemas;

    static {
        ignoreSchemas = new HashSet<>();
        ignoreSchemas.add("sys");
        ignoreSchemas.add("INFORMATION_SCHEMA");
        ignoreSchemas.add("db_owner");
        ignoreSchemas.add("db_accessadmin");
        ignoreSchemas.add("db_securityadmin");
        ignoreSchemas.add("db_ddladmin");
        ignoreSchemas.add("db_backupoperator");
        ignoreSchemas.add("db_datareader");
        ignoreSchemas.add("db_datawriter");
        ignoreSchemas.add("db_denydatareader");
        ignoreSchemas.add("db_denydatawriter");
    }

    private SQLServerSourceJDBCAdapter() {
    }

    public static AbstractDBSourceJDBCAdapter newInstance() {
        return new SQLServerSourceJDBCAdapter();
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
    public AbstractNode getUsableEntities(UserContext userContext, AbstractSource source)
            throws AbstractDBSourceException {
        FolderNode root = new FolderNode();
        DBSource dataBase = (DBSource) source;
        String tableSQL = "SELECT T.NAME FROM SYS.TABLES T JOIN SYS.SCHEMAS S ON T.SCHEMA_ID = S.SCHEMA_ID"
                + " JOIN SYS.DATABASE_PRINCIPALS DP ON S.PRINCIPAL_ID = DP.PRINCIPAL_ID"
                + " WHERE S.NAME = ? ORDER BY T.NAME";
        String viewSQL = "SELECT V.NAME FROM SYS.VIEWS V JOIN SYS.SCHEMAS S ON V.SCHEMA_ID = S.SCHEMA_ID"
                + " JOIN SYS.DATABASE_PRINCIPALS DP ON S.PRINCIPAL_ID = DP.PRINCIPAL_ID"
                + " WHERE S.NAME = ? ORDER BY V.NAME";
        // A blank schema falls back to dbo, SQL Server's default schema.
        String schemaName = StringUtils.isBlank(dataBase.getSchema()) ? "dbo" : dataBase.getSchema();
        // Tables are queried before views and both land under the same root. Names are sorted
        // within each group, but every view follows all the tables.
        queryTableLeafNodes(root, dataBase, tableSQL, new Object[]{schemaName});
        queryTableLeafNodes(root, dataBase, viewSQL, new Object[]{schemaName});
        return root;
    }

    @Override
    public List<String> getDatabaseNameList(AbstractSource source) throws AbstractDBSourceException {
        // Despite the method name, this lists the schemas of the connected database, sorted by
        // name.
        String sql = "SELECT S.NAME FROM SYS.SCHEMAS S ORDER BY S.NAME ";
        List<String> queriedDBSchemas = queryDBNames((DBSource) source, sql, null, ignoreSchemas);
        // A null or empty result after filtering becomes a single dbo entry, so the caller always
        // has a schema to choose.
        if (queriedDBSchemas == null || queriedDBSchemas.isEmpty()) {
            return Collections.singletonList("dbo");
        }
        return queriedDBSchemas;
    }

    @Override
    public String getJDBCUrl(DBSource dataBase) {
        String dbaddress = dataBase.getDbAddress();
        String dbport = dataBase.getDbPort();
        String dbName = dataBase.getDbName();
        String charset = dataBase.getAdvanceSetting().getCharset();
        String timezone = dataBase.getAdvanceSetting().getTimezone();
        String otherSetting = dataBase.getAdvanceSetting().getOtherSetting();

        if (charset == null
                && timezone == null
                && otherSetting == null) {
            return String.format(URL_TEMPLATE, dataBase.getDbAddress(), dataBase.getDbPort(), dataBase.getDbName());
        }

        // Charset and timezone fill the template's last two slots, and the other setting is
        // appended as entered, e.g. a=1; gives ...;serverTimezone=UTC;a=1;.
        String customUrl = String.format(URL_CUSTOM_TEMPLATE, dbaddress, dbport, dbName, charset, timezone);
        if (otherSetting != null) {
            customUrl += otherSetting;
        }
        return customUrl;
    }

    @Override
    public String getDriverClassName() {
        return DRIVER;
    }

    @Override
    public AbstractNode getStoredProcedures(UserContext userContext, AbstractSource source)
            throws AbstractDBSourceException {
        FolderNode root = new FolderNode();
        // Type P marks stored procedures in SYSOBJECTS. DISTINCT returns each name once, and each
        // name becomes a leaf of type storedProcedure.
        String sql = "SELECT DISTINCT NAME FROM SYSOBJECTS WHERE TYPE = 'P' ORDER BY NAME";
        DBSource dataBase = (DBSource) source;
        queryLeafNodes(root, dataBase, sql, null, "storedProcedure");
        return root;
    }

    @Override
    public List<StoredProcedureParameter> getStoredProcedureParameters(UserContext userContext, AbstractSource source,
            String storedProcedureName) throws AbstractDBSourceException {
        // Returns the name, type name and output flag of each parameter of the named procedure,
        // ordered by PARAMETER_ID. Rows whose type is sysname or whose parameter name is
        // RETURN_VALUE are filtered out.
        String sql = "SELECT"
                + " PARAMETER.NAME AS PARAMETERNAME,TYPES.NAME AS PARAMETERTYPE,PARAMETER.IS_OUTPUT AS PARAMETERISOUTPUT"
                + " FROM SYS.PROCEDURES PROCEDURES LEFT JOIN SYS.PARAMETERS PARAMETER"
                + " ON PROCEDURES.OBJECT_ID = PARAMETER.OBJECT_ID"
                + " INNER JOIN SYS.TYPES TYPES ON PARAMETER.SYSTEM_TYPE_ID = TYPES.SYSTEM_TYPE_ID"
                + " WHERE PROCEDURES.TYPE = 'P' AND TYPES.NAME != 'sysname' AND PARAMETER.NAME != 'RETURN_VALUE'"
                + " AND PROCEDURES.NAME = ? ORDER BY PARAMETER.PARAMETER_ID";
        DBSource dataBase = (DBSource) source;
        return queryStoredProcedureParams(sql, dataBase, new Object[]{storedProcedureName});
    }

    @Override
    public String getSelectVersionSql() {
        return "SELECT @@VERSION AS VERSION";
    }
}
