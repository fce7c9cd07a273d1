/*
 * Keeps shard bookkeeping in its own embedded DuckDB file: a set of shard file paths, and a table
 * mapping each shard key to one file path and table name. The constructor creates the parent
 * directory and both tables before any other call can run. Every public method then goes through
 * one lazily opened JDBC connection that is shared and reopened if found closed. All public
 * methods are synchronized on the instance, so no two calls use that connection at once. SQL
 * failures are rethrown as DuckDBException with an error code per operation.
 */
package com.dornemex.abi.duckdb.metadata;

import com.dornemex.abi.duckdb.exception.DuckDBException;
import com.dornemex.abi.duckdb.exception.ErrorCode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * 基于 DuckDB 的元数据存储实现
 * 元数据本身也使用嵌入式 DuckDB 存储
 */
public class DuckDBMetadataStore implements MetadataStore {

    private final String dbFilePath;
    /**
     * Null until the first getConnection call, and set back to null by close; read and written
     * only under the instance lock.
     */
    private Connection connection;

    public DuckDBMetadataStore(String dbFilePath) throws DuckDBException {
        this.dbFilePath = dbFilePath;
        // 确保父目录存在
        Path parentDir = Paths.get(dbFilePath).getParent();
        // A bare file name such as "meta.db" has no parent, so the file lands in the working
        // directory and nothing is created.
        if (parentDir != null) {
            try {
                // Succeeds without error when the directory already exists.
                Files.createDirectories(parentDir);
            } catch (Exception e) {
                throw DuckDBException.wrap(ErrorCode.METADATA_DIR_CREATE_FAILED, parentDir.toString(), e);
            }
        }
        // Runs in the constructor so the tables exist before any query; IF NOT EXISTS lets an
        // existing metadata file be reopened unchanged.
        initSchema();
    }

    /**
     * Opens on first use and again after close() or any other close, and is synchronized so two
     * threads cannot both see null and open two connections.
     */
    private synchronized Connection getConnection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            connection = DriverManager.getConnection("jdbc:duckdb:" + dbFilePath);
        }
        return connection;
    }

    private void initSchema() throws DuckDBException {
        // Only the Statement is closed by try-with-resources; the connection stays open because
        // every method shares it.
        try (Statement stmt = getConnection().createStatement()) {
            // 元数据表：shard_files - 分库文件列表
            stmt.execute("CREATE TABLE IF NOT EXISTS shard_files (" +
                    "    db_file_path VARCHAR PRIMARY KEY" +
                    ")");
            // 元数据表：shard_key_mapping - 分库键映射
            stmt.execute("CREATE TABLE IF NOT EXISTS shard_key_mapping (" +
                    "    shard_key VARCHAR PRIMARY KEY," +
                    "    db_file_path VARCHAR NOT NULL," +
                    "    table_name VARCHAR NOT NULL" +
                    ")");
        } catch (SQLException e) {
            throw DuckDBException.wrap(ErrorCode.UNKNOWN_ERROR, e);
        }
    }

    @Override
    public synchronized List<String> listShardFiles() throws DuckDBException {
        List<String> result = new ArrayList<>();
        try (Statement stmt = getConnection().createStatement()) {
            // No ORDER BY, so the row order is whatever DuckDB returns; a fresh store yields an
            // empty list.
            try (ResultSet rs = stmt.executeQuery("SELECT db_file_path FROM shard_files")) {
                while (rs.next()) {
                    result.add(rs.getString("db_file_path"));
                }
            }
        } catch (SQLException e) {
            throw DuckDBException.wrap(ErrorCode.SHARD_FILE_LIST_FAILED, e);
        }
        return result;
    }

    @Override
    public synchronized void addShardFile(String dbFilePath) throws DuckDBException {
        // The primary key plus ON CONFLICT DO NOTHING makes adding a path that is already listed a
        // silent no-op.
        try (PreparedStatement stmt = getConnection().prepareStatement(
                "INSERT INTO shard_files (db_file_path) VALUES (?) ON CONFLICT DO NOTHING")) {
            stmt.setString(1, dbFilePath);
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw DuckDBException.wrap(ErrorCode.SHARD_FILE_ADD_FAILED, dbFilePath, e);
        }
    }

    @Override
    public synchronized String getShardKeyMapping(String shardKey) throws DuckDBException {
        try (PreparedStatement stmt = getConnection().prepareStatement(
                "SELECT db_file_path FROM shard_key_mapping WHERE shard_key = ?")) {
            stmt.setString(1, shardKey);
            try (ResultSet rs = stmt.executeQuery()) {
                // The primary key allows at most one row, so only the first row is read; no row
                // means no mapping and null is returned.
                return rs.next() ? rs.getString("db_file_path") : null;
            }
        } catch (SQLException e) {
            throw DuckDBException.wrap(ErrorCode.SHARD_KEY_MAPPING_GET_FAILED, shardKey, e);
        }
    }

    @Override
    public synchronized void saveShardKeyMapping(String shardKey, String dbFilePath, String tableName) throws DuckDBException {
        // Upsert on the key: saving "k1" to b.db after it was mapped to a.db leaves one row
        // pointing to b.db instead of failing on the primary key.
        try (PreparedStatement stmt = getConnection().prepareStatement(
                "INSERT INTO shard_key_mapping (shard_key, db_file_path, table_name) VALUES (?, ?, ?) " +
                "ON CONFLICT (shard_key) DO UPDATE SET db_file_path = EXCLUDED.db_file_path, " +
                "table_name = EXCLUDED.table_name")) {
            stmt.setString(1, shardKey);
            stmt.setString(2, dbFilePath);
            stmt.setString(3, tableName);
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw DuckDBException.wrap(ErrorCode.SHARD_KEY_MAPPING_SAVE_FAILED, shardKey, e);
        }
    }

    @Override
    public synchronized void deleteShardKeyMapping(String shardKey) throws DuckDBException {
        try (PreparedStatement stmt = getConnection().prepareStatement(
                "DELETE FROM shard_key_mapping WHERE shard_key = ?")) {
            stmt.setString(1, shardKey);
            // A key with no row deletes nothing and raises no error.
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw DuckDBException.wrap(ErrorCode.SHARD_KEY_MAPPING_DELETE_FAILED, shardKey, e);
        }
    }

    @Override
    public synchronized void deleteShardKeyMappingByTable(String dbFilePath, String tableName) throws DuckDBException {
        // Removes every key whose row matches both the file and the table; keys of the same table
        // name in other files stay.
        try (PreparedStatement stmt = getConnection().prepareStatement(
                "DELETE FROM shard_key_mapping WHERE db_file_path = ? AND table_name = ?")) {
            stmt.setString(1, dbFilePath);
            stmt.setString(2, tableName);
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw DuckDBException.wrap(ErrorCode.SHARD_KEY_MAPPING_DELETE_FAILED, tableName, e);
        }
    }

    @Override
    public synchronized void close() throws Exception {
        // Closing a store that was never opened, or was already closed, does nothing.
        if (connection != null) {
            try {
                connection.close();
            } finally {
                // Cleared in finally so a failed close still leaves the next getConnection to open
                // a fresh connection.
                connection = null;
            }
        }
    }
}
