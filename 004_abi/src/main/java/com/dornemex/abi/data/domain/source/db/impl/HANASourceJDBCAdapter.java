/*
 * Adapts an SAP HANA source to the adapter framework. It builds a jdbc:sap URL that carries
 * databaseName and currentSchema as query parameters. The tables of the configured schema are
 * listed as browsable entities, and schemas owned by the login user serve as the database names,
 * with system schemas skipped. Stored procedure calls are rejected, and instances come only from
 * newInstance.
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

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * @desc: HANA 适配器
 */
public class HANASourceJDBCAdapter extends AbstractDBSourceJDBCAdapter {

    // jdbc:sap://<host>:<port>[/?<options>]
    // 1、 host 和 port（必填）: 指定 HANA 服务器主机名或 IP 地址以及 JDBC 连接端口号
    // 2、databaseName（可选）: 指定租户数据库的名称, 若使用默认即可不用填写
    // 3、currentSchema（可选）: 设置连接的默认 schema
    public static final String CONN_URL_TEMPLATE = "jdbc:sap://%s:%s/?databaseName=%s";
    /**
     * Both derived templates extend CONN_URL_TEMPLATE. The schema variant takes four placeholders,
     * in order: host, port, database name and schema.
     */
    public static final String CONN_URL_WITHSCHEMA_TEMPLATE =  CONN_URL_TEMPLATE + "&currentSchema=%s";
    public static final String CUSTOM_CONN_URL_WITHSCHEMA_TEMPLATE = CONN_URL_WITHSCHEMA_TEMPLATE + "&useUnicode=true&characterEncoding=%s&serverTimezone=%s";

    public static final String DRIVER = "com.sap.db.jdbc.Driver";

    /**
     * Holds the schema names handed to queryDBNames to be left out of getDatabaseNameList. The
     * static block fills the set once, and every entry is upper case.
     */
    private static Set<String> ignoreDBs = new HashSet<>();
    static {
        ignoreDBs.add("SYS");
        ignoreDBs.add("SYSTEM");
        ignoreDBs.add("_SYS_SECURITY");
        ignoreDBs.add("_SYS_AUDIT");
    }

    private HANASourceJDBCAdapter() {

    }

    public static AbstractDBSourceJDBCAdapter newInstance( ) {
        return new HANASourceJDBCAdapter();
    }

    @Override
    protected String getJDBCUrl (DBSource dataBase) {
        String charset = dataBase.getAdvanceSetting().getCharset();
        String timezone = dataBase.getAdvanceSetting().getTimezone();
        String otherSetting = dataBase.getAdvanceSetting().getOtherSetting();
        if (charset == null && timezone == null && otherSetting == null) {
            return String.format(CONN_URL_WITHSCHEMA_TEMPLATE, dataBase.getDbAddress(), dataBase.getDbPort(), emptyNameIfNull(dataBase.getDbName()),emptyNameIfNull(dataBase.getSchema()));
        }
        String url =String.format(CONN_URL_WITHSCHEMA_TEMPLATE,
                dataBase.getDbAddress(),
                dataBase.getDbPort(),
                emptyNameIfNull(dataBase.getDbName()),
                emptyNameIfNull(dataBase.getSchema()));
        if (charset != null) {
            // useUnicode is added only together with a charset, not for timezone or other
            // settings.
            url += "&useUnicode=true&characterEncoding=" + charset;
        }
        if (timezone != null) {
            url += "&serverTimezone=" + timezone;
        }
        if (otherSetting != null) {
            // otherSetting is joined with '&', so it should be given without a leading '&'.
            url += "&" + otherSetting;
        }
        return url;
    }

    private String emptyNameIfNull(String name){
        return null == name ? "":name;
    }

    @Override
    protected String getDriverClassName() {
        return DRIVER;
    }


    @Override
    public AbstractNode getUsableEntities( UserContext userContext, AbstractSource source) throws AbstractDBSourceException {
        DBSource dataBase = (DBSource) source;
        FolderNode root = new FolderNode();

        // 通过TABLES这张表进行检索
        String tablesDqlSql = "SELECT TABLE_NAME FROM TABLES WHERE SCHEMA_NAME=?";
        // The entities are the rows of TABLES whose SCHEMA_NAME equals the source schema, bound as
        // a parameter. Each table becomes a leaf under a new root folder.
        queryTableLeafNodes(root, dataBase, tablesDqlSql, new Object[]{dataBase.getSchema()});

        return root;
    }

    @Override
    public List<String> getDatabaseNameList(AbstractSource source) throws AbstractDBSourceException {
        final String SCHEMAS_SQL = "SELECT SCHEMA_NAME FROM SCHEMAS WHERE SCHEMA_OWNER=?";
        DBSource dbSource = (DBSource)source;
        // The owner is compared against the upper-cased login name, so a login typed in lower case
        // still matches an upper-case owner. A null user name throws NullPointerException at this
        // call.
        List<String> dbNameList = queryDBNames(dbSource, SCHEMAS_SQL, new Object[]{dbSource.getUserName().toUpperCase()}, ignoreDBs);

        return dbNameList;
    }

    @Override
    public List<StoredProcedureParameter> getStoredProcedureParameters(UserContext userContext, AbstractSource source, String storedProcedureName) throws AbstractDBSourceException {
        // Both stored-procedure entry points fail at once for HANA instead of querying.
        throw new UnsupportedOperationException("This type of db does not support stored procedure");
    }

    @Override
    public AbstractNode getStoredProcedures(UserContext userContext, AbstractSource source) throws AbstractDBSourceException {
        throw new UnsupportedOperationException("This type of db does not support stored procedure");
    }
}
