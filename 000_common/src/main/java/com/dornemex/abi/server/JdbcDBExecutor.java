/*
 * Runs SQL against the repository through prepared statements. Each call first translates the
 * statement from KSQL to PostgreSQL, then binds its parameters and runs it through withConnection,
 * which uses the current transaction's connection when there is one and otherwise borrows a
 * connection and gives it back. Parameters come as an array, a collection or a single value, and
 * batches are sent in chunks. Ids are random UUIDs.
 */
package com.dornemex.abi.server;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import kd.bos.ksql.TransUtil;
import kd.bos.ksql.exception.SqlTranslateException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Runs SQL on the repository, in the thread's open transaction or else on a connection of its own.
 */
public class JdbcDBExecutor implements IDBExecutor {

    /**
     * One shared empty array for calls without parameters.
     */
    private static final Object[] NO_PARAMS = new Object[0];

    /** KSQL's number of the PostgreSQL dialect. */
    private static final int KSQL_POSTGRESQL = 5;

    /**
     * Both the source of connections and the holder of the current transaction.
     */
    private final Repository repository;

    public JdbcDBExecutor(Repository repository) {
        this.repository = repository;
    }

    /**
     * Lets the lambdas below throw SQLException, which the java.util.function interfaces can't.
     */
    private interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    /**
     * Inside a transaction the transaction's connection is used and left open for its owner to
     * finish; otherwise the borrowed connection is given back even when the work throws.
     */
    private <T> T withConnection(Work<T> work) throws SQLException {
        Repository.Tx tx = repository.currentTx();
        if (tx != null) {
            return work.run(tx.connection);
        }
        Connection connection = repository.borrow();
        try {
            return work.run(connection);
        } finally {
            repository.giveBack(connection);
        }
    }

    /**
     * The repository SQL of the code is KSQL: its paging form becomes PostgreSQL's.
     */
    private static String ksql(String sql) throws SQLException {
        // Every statement is translated on each call, including plain SQL with no KSQL forms; a
        // translation failure is rethrown as SQLException.
        try {
            return TransUtil.translate(sql, KSQL_POSTGRESQL);
        } catch (SqlTranslateException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    /**
     * JDBC indexes start at 1. A plain java.util.Date becomes a Timestamp with the same
     * milliseconds, so new Date(0) binds as Timestamp(0); an Enum binds as its name and a
     * Character as one-letter text.
     */
    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = params[i];
            if (value == null) {
                ps.setNull(i + 1, Types.NULL);
            } else if (value instanceof java.util.Date && !(value instanceof java.sql.Date)
                    && !(value instanceof java.sql.Time) && !(value instanceof Timestamp)) {
                ps.setTimestamp(i + 1, new Timestamp(((java.util.Date) value).getTime()));
            } else if (value instanceof Enum) {
                ps.setString(i + 1, ((Enum<?>) value).name());
            } else if (value instanceof Character) {
                ps.setString(i + 1, value.toString());
            } else {
                ps.setObject(i + 1, value);
            }
        }
    }

    /**
     * An array is used as it is, a collection is turned into an array, and any other value becomes
     * a single parameter; a byte[] is not an Object[], so it binds as one value.
     */
    private static Object[] values(Object params) {
        if (params == null) {
            return NO_PARAMS;
        }
        if (params instanceof Object[]) {
            return (Object[]) params;
        }
        if (params instanceof Collection) {
            return ((Collection<?>) params).toArray();
        }
        return new Object[] { params };
    }

    @Override
    public <T> T query(final String sql, Object params, final ResultHandler<T> handler) throws SQLException {
        final Object[] values = values(params);
        return withConnection(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(ksql(sql))) {
                bind(ps, values);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        });
    }

    @Override
    public <T> T query(String sql, ResultHandler<T> handler) throws SQLException {
        return query(sql, NO_PARAMS, handler);
    }

    @Override
    public int execute(final String sql, Object params) throws SQLException {
        final Object[] values = values(params);
        return withConnection(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(ksql(sql))) {
                bind(ps, values);
                return ps.executeUpdate();
            }
        });
    }

    @Override
    public int execute(String sql) throws SQLException {
        return execute(sql, NO_PARAMS);
    }

    @Override
    public int[] executeBatch(String sql, List<?> paramsList) throws SQLException {
        // A batch size of -1 never triggers the in-loop flush, so all rows go in one batch at the
        // end.
        return executeBatchInsert(sql, paramsList, -1);
    }

    @Override
    public int[] executeBatchInsert(final String sql, final List<?> paramsList, final int batchSize)
            throws SQLException {
        // An empty or null list returns at once without touching a connection.
        if (paramsList == null || paramsList.isEmpty()) {
            return new int[0];
        }
        return withConnection(connection -> {
            int[] counts = new int[paramsList.size()];
            int done = 0;
            try (PreparedStatement ps = connection.prepareStatement(ksql(sql))) {
                for (Object params : paramsList) {
                    bind(ps, values(params));
                    ps.addBatch();
                    // Flushes after every batchSize rows. With batchSize 2 and 5 rows, flushes
                    // after rows 2 and 4 fill counts[0..1] and counts[2..3], and the final call
                    // fills counts[4].
                    if (batchSize > 0 && (done + 1) % batchSize == 0) {
                        int[] part = ps.executeBatch();
                        // The chunk's counts are placed just before the current row, assuming the
                        // driver returns one count per row added since the last flush.
                        System.arraycopy(part, 0, counts, done + 1 - part.length, part.length);
                    }
                    done++;
                }
                int[] rest = ps.executeBatch();
                System.arraycopy(rest, 0, counts, done - rest.length, rest.length);
            }
            return counts;
        });
    }

    @Override
    public String genStringId(String tableName) {
        // The table name is not used; the result is the 32 hex digits of a random UUID without
        // dashes.
        return UUID.randomUUID().toString().replace("-", "");
    }

    @Override
    public String[] genStringId(String tableName, int count) {
        // Each id is drawn independently; a negative count throws when the array is created.
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genStringId(tableName);
        }
        return ids;
    }

    @Override
    public String genUUID() {
        // Unlike genStringId, the dashes are kept, giving 36 characters.
        return UUID.randomUUID().toString();
    }

    @Override
    public Object createSqlParameterBytes(byte[] bytes, int offset, int len) {
        // Copies the slice; if offset plus len runs past the end, the copy is padded with zero
        // bytes.
        return Arrays.copyOfRange(bytes, offset, offset + len);
    }

    @Override
    public Object createSqlParameterBytes(byte[] bytes) {
        // The caller's array itself is returned, so changes to it before execution change what is
        // bound.
        return bytes;
    }
}
