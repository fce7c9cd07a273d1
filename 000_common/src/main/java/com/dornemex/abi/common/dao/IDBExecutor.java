/*
 * Queries hand their ResultSet to a ResultHandler and return what it builds, execute returns an
 * int for each statement, and the batch methods return an int array with one entry per parameter
 * row. Parameters come as an Object[] or a Collection, one such entry per row in batches. It also
 * makes new ids and blob parameters for statements.
 */
package com.dornemex.abi.common.dao;

import java.sql.SQLException;
import java.util.List;

/**
 * Runs SQL on the repository database, inside the current thread's transaction when one is open.
 */
public interface IDBExecutor {

    /**
     * @param params the values of the statement's parameters: an Object[] or a Collection; null for none
     */
    <T> T query(String sql, Object params, ResultHandler<T> handler) throws SQLException;

    <T> T query(String sql, ResultHandler<T> handler) throws SQLException;

    /**
     * @param params the values of the statement's parameters: an Object[] or a Collection; null for none
     */
    int execute(String sql, Object params) throws SQLException;

    /**
     * The form for a statement with no parameters.
     */
    int execute(String sql) throws SQLException;

    /**
     * @param paramsList the parameters of each row: an Object[] or a Collection each
     */
    int[] executeBatch(String sql, List<?> paramsList) throws SQLException;

    /**
     * Inserts the rows in batches of batchSize rows; a batchSize below 1 sends them all at once.
     */
    int[] executeBatchInsert(String sql, List<?> paramsList, int batchSize) throws SQLException;

    /**
     * A new unique id for a row of the table.
     */
    String genStringId(String tableName);

    /**
     * count new unique ids for rows of the table.
     */
    String[] genStringId(String tableName, int count);

    /**
     * Not tied to a table, unlike genStringId.
     */
    String genUUID();

    /**
     * A blob parameter holding len bytes of the array from offset.
     */
    Object createSqlParameterBytes(byte[] bytes, int offset, int len);

    Object createSqlParameterBytes(byte[] bytes);
}
