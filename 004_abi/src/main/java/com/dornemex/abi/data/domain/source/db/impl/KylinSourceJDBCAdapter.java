/*
 * Adapts a Kylin source by reading everything through JDBC DatabaseMetaData. Schemas serve as the
 * database names, and tables of the configured schema serve as the entities. For that reason
 * queryLeafNodes is overridden, and the "show tables" text passed down from getUsableEntities is
 * never executed. Identifiers stay unquoted, connection attributes and query timeouts are skipped,
 * and stored-procedure calls are rejected.
 */
package com.dornemex.abi.data.domain.source.db.impl;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.domain.source.db.AbstractDBSourceJDBCAdapter;
import com.dornemex.abi.data.exception.AbstractDBSourceException;
import com.dornemex.abi.data.exception.db.DBExcuseException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.StoredProcedureParameter;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.data.model.vo.AbstractNode;
import com.dornemex.abi.data.model.vo.FolderNode;
import com.dornemex.abi.data.model.vo.LeafNode;
import com.dornemex.abi.util.StringUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * @desc: Kylin JDBC适配器
 */
public class KylinSourceJDBCAdapter extends AbstractDBSourceJDBCAdapter {

    private static final String URL_TEMPLATE = "jdbc:kylin://%s:%s/%s";
    private static final String DRIVER = "org.apache.kylin.jdbc.Driver";


    private KylinSourceJDBCAdapter() {

    }

    public static AbstractDBSourceJDBCAdapter newInstance( ) {
        return new KylinSourceJDBCAdapter();
    }

    @Override
    public AbstractNode getUsableEntities(UserContext userContext, AbstractSource source) throws AbstractDBSourceException {
        FolderNode root = new FolderNode();
        DBSource dataBase = (DBSource) source;
        // The SQL text and null params only reach the overridden queryLeafNodes below, which uses
        // metadata instead.
        this.queryTableLeafNodes(root, dataBase, "show tables", null);

        return root;
    }

    @Override
    protected void queryLeafNodes(FolderNode root, DBSource dataBase, String tableQuerySql, Object[] params, String leafNodeType) throws AbstractDBSourceException {
        // 通过元数据读取表名，不执行传入的 SQL
        try {
            DatabaseMetaData databaseMetaData = getConnection(dataBase).getMetaData();

            // The arguments mean: no catalog filter, the source schema, no table-name pattern, and
            // only the TABLE type, so views and other object types are left out.
            ResultSet resultSet = databaseMetaData.getTables(null, dataBase.getSchema(), null, new String[] { "TABLE" });
            // Rows are collected into a list first and attached to root only after the whole
            // result set has been read.
            List<LeafNode> leafNodeList = new ArrayList<>();
            while(resultSet.next()) {
                String name = resultSet.getString("TABLE_NAME");
                LeafNode leafNode = new LeafNode();
                leafNode.setName(name);
                leafNode.setDisplayName(name);
                // The leaf type is whatever the caller passes in, not a fixed value.
                leafNode.setType(leafNodeType);
                leafNodeList.add(leafNode);
            }

            for (LeafNode leafNode : leafNodeList) {
                root.addChild(leafNode);
            }
        } catch (SQLException e) {
            // Here SQLException goes through parseSQLException, whereas getDatabaseNameList wraps
            // it in DBExcuseException instead.
            throw AbstractDBSourceException.parseSQLException(e);
        }
    }

    @Override
    public List<String> getDatabaseNameList(AbstractSource source) throws AbstractDBSourceException {
        DBSource dataBase = (DBSource) source;

        List<String> dbList = new ArrayList<>();
        try {
            // Column 1 of getSchemas is the schema name. Every schema is returned, because no
            // ignore list applies here.
            ResultSet resultSet = this.getConnection(dataBase).getMetaData().getSchemas();

            while (resultSet.next()) {
                String str = resultSet.getString(1);
                dbList.add(str);
            }

        } catch (SQLException e) {
            throw new DBExcuseException(e);
        }

        return dbList;
    }

    @Override
    protected void setConnectionAttribute(DBSource dataBase, Connection conn) throws SQLException {
        // Kylin 连接不设置额外属性
    }

    @Override
    public String getLeftDelimiter() {
        // Both delimiters are empty, so identifiers are inserted unquoted.
        return "";
    }

    @Override
    public String getRightDelimiter() {
        return "";
    }

    @Override
    public String getJDBCUrl(DBSource dataBase) {
        String dbAddress = dataBase.getDbAddress();
        String dbPort = dataBase.getDbPort();
        String dbName = dataBase.getDbName();
        String otherSetting = dataBase.getAdvanceSetting().getOtherSetting();

        String urlTemplate = String.format(URL_TEMPLATE, dbAddress, dbPort, dbName);
        if (!StringUtils.isBlank(otherSetting)) {
            urlTemplate += otherSetting;
        }
        return urlTemplate;
    }

    @Override
    public String getDriverClassName() {
        return DRIVER;
    }

    @Override
    public void setQueryTimeout(UserContext userContext, PreparedStatement ps) throws SQLException {
        // Kylin 不设置查询超时
    }

    @Override
    public List<StoredProcedureParameter> getStoredProcedureParameters(UserContext userContext, AbstractSource source, String storedProcedureName) throws AbstractDBSourceException {
        throw new UnsupportedOperationException("This type of db does not support stored procedure");
    }

    @Override
    public AbstractNode getStoredProcedures(UserContext userContext, AbstractSource source) throws AbstractDBSourceException {
        throw new UnsupportedOperationException("This type of db does not support stored procedure");
    }

}
