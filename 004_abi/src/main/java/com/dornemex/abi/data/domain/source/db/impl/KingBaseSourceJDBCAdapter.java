/*
 * Adapts a KingBase source on top of AbstractPGSourceDomain. It builds kingbase8 URLs, supplies
 * the version query and double-quote delimiters, and lists the stored procedures of the configured
 * database and schema from INFORMATION_SCHEMA.ROUTINES.
 */
package com.dornemex.abi.data.domain.source.db.impl;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.domain.source.db.AbstractDBSourceJDBCAdapter;
import com.dornemex.abi.data.exception.AbstractDBSourceException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.data.model.vo.AbstractNode;
import com.dornemex.abi.data.model.vo.FolderNode;

public class KingBaseSourceJDBCAdapter extends AbstractPGSourceDomain {

    /**
     * The template already opens a query string, so every option added later is joined with '&'.
     */
    private static final String URL_TEMPLATE = "jdbc:kingbase8://%s:%s/%s?OpenSourceSubProtocolOverride=true";

    private static final String DRIVER = "com.kingbase8.Driver";

    private KingBaseSourceJDBCAdapter() {

    }

    public static AbstractDBSourceJDBCAdapter newInstance() {
        return new KingBaseSourceJDBCAdapter();
    }

    @Override
    protected String getJDBCUrl(DBSource dataBase) {
        String charset = dataBase.getAdvanceSetting().getCharset();
        String timezone = dataBase.getAdvanceSetting().getTimezone();
        String otherSetting = dataBase.getAdvanceSetting().getOtherSetting();

        if (charset == null && timezone == null && otherSetting == null) {
            return String.format(URL_TEMPLATE, dataBase.getDbAddress(), dataBase.getDbPort(), dataBase.getDbName());
        }

        String customJDBCUrl = String.format(URL_TEMPLATE, dataBase.getDbAddress(), dataBase.getDbPort(), dataBase.getDbName());
        if (charset != null) {
            customJDBCUrl += "&useUnicode=true&characterEncoding=" + charset;
        }
        if (timezone != null) {
            customJDBCUrl += "&serverTimezone=" + timezone;
        }
        if (otherSetting != null) {
            customJDBCUrl += "&" + otherSetting;
        }

        return customJDBCUrl;
    }

    @Override
    protected String getDriverClassName() {
        return DRIVER;
    }

    @Override
    public String getSelectVersionSql() {
        // The column is aliased VERSION, so callers can read the result under that name.
        return "SELECT VERSION() AS VERSION";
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
    public AbstractNode getStoredProcedures(UserContext userContext, AbstractSource source) throws AbstractDBSourceException {
        FolderNode root = new FolderNode();
        DBSource dataBase = (DBSource) source;
        // The query keeps only routines of type 'PROCEDURE' whose catalog is the database name and
        // whose schema is the source schema, sorted by name. Each NAME becomes a leaf of type
        // "storedProcedure".
        final String PG_STORED_PROCEDURE_QUERY_SQL = "SELECT ROUTINE_NAME AS NAME FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_CATALOG = ? AND ROUTINE_SCHEMA = ? AND ROUTINE_TYPE = 'PROCEDURE' ORDER BY ROUTINE_NAME";

        queryLeafNodes(root, dataBase, PG_STORED_PROCEDURE_QUERY_SQL, new Object[]{dataBase.getDbName(), dataBase.getSchema()}, "storedProcedure");
        // This check runs only after every procedure leaf has been added to root, so it sees the
        // complete list.
        this.checkStoredProcedureNameNotRepeat(root);
        return root;
    }
}
