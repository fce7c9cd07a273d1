// Stand-in for the host data warehouse's query entry (com.dornemex.bos.qing.dw.sqlquery): runs SQL
// over JDBC on the warehouse database that the system properties abi.dw.jdbc.url, abi.dw.jdbc.user
// and abi.dw.jdbc.password name, in the schema that the route key's dataspace names.
package com.dornemex.bos.qing.dw.sqlquery;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import com.dornemex.bos.qing.common.context.QingContext;
import com.dornemex.bos.qing.dw.model.DataspaceRouteKey;
import com.dornemex.bos.qing.dw.model.DwSql;
import com.dornemex.bos.qing.dw.model.SqlType;

public class DwDB {

    private DwDB() {
    }

    /**
     * The caller closes the result, which also closes its connection.
     */
    public static DwTableResultSet queryLocal(DwSql dwSql, QingContext context) throws SQLException {
        if (dwSql.getSqlType() != SqlType.STANDARD) {
            throw new SQLException("unsupported sql type " + dwSql.getSqlType());
        }
        Connection connection = getConnection(dwSql.getRouteKey());
        try {
            PreparedStatement statement = connection.prepareStatement(dwSql.getSql());
            try {
                Object[] parameters = dwSql.getParameters();
                for (int i = 0; i < parameters.length; i++) {
                    statement.setObject(i + 1, parameters[i]);
                }
                return new DwTableResultSet(connection, statement, statement.executeQuery());
            } catch (SQLException | RuntimeException e) {
                statement.close();
                throw e;
            }
        } catch (SQLException | RuntimeException e) {
            connection.close();
            throw e;
        }
    }

    /**
     * A connection to the warehouse database, in the route key's dataspace schema when it names one.
     */
    public static Connection getConnection(DataspaceRouteKey routeKey) throws SQLException {
        String url = System.getProperty("abi.dw.jdbc.url");
        if (url == null || url.isEmpty()) {
            throw new SQLException("the data warehouse database is not set (abi.dw.jdbc.url)");
        }
        Connection connection = DriverManager.getConnection(url, System.getProperty("abi.dw.jdbc.user"),
                System.getProperty("abi.dw.jdbc.password"));
        String dataspaceName = routeKey == null ? null : routeKey.getDataspaceName();
        if (dataspaceName != null && !dataspaceName.isEmpty()) {
            try {
                connection.setSchema(dataspaceName);
            } catch (SQLException | RuntimeException e) {
                connection.close();
                throw e;
            }
        }
        return connection;
    }
}
