// Stand-in for the host data warehouse's query result (com.dornemex.bos.qing.dw.sqlquery): a JDBC
// result set read row by row; closing it closes the statement and the connection.
package com.dornemex.bos.qing.dw.sqlquery;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import com.dornemex.bos.qing.dw.model.DwColumn;
import com.dornemex.bos.qing.dw.model.DwTableMeta;

public class DwTableResultSet implements AutoCloseable {

    private final Connection connection;
    private final Statement statement;
    private final ResultSet resultSet;
    private final DwTableMeta resultMeta;

    DwTableResultSet(Connection connection, Statement statement, ResultSet resultSet) throws SQLException {
        this.connection = connection;
        this.statement = statement;
        this.resultSet = resultSet;
        ResultSetMetaData metaData = resultSet.getMetaData();
        List<DwColumn> columns = new ArrayList<DwColumn>(metaData.getColumnCount());
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            columns.add(new DwColumn(metaData.getColumnName(i), metaData.getColumnLabel(i)));
        }
        this.resultMeta = new DwTableMeta(columns);
    }

    public DwTableMeta getResultMeta() {
        return resultMeta;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    /**
     * @param columnIndex 1-based
     */
    public Object getColumnData(int columnIndex) throws SQLException {
        return resultSet.getObject(columnIndex);
    }

    @Override
    public void close() throws SQLException {
        try {
            resultSet.close();
        } finally {
            try {
                statement.close();
            } finally {
                connection.close();
            }
        }
    }
}
