/*
 * Loads a Parquet file into a DuckDB database file, builds tables from a query and drops tables,
 * supplying the format-specific steps that the abstract write service calls. Each operation
 * borrows a connection for the target file from the pool through try-with-resources. An import
 * runs in this order: apply session settings from WriteConfig, turn autocommit off, create an
 * empty table with the file's schema, append all rows, commit, optionally checkpoint, then restore
 * autocommit. When a concurrency controller is set, the base class holds the shard's write lock
 * around each call. SQLExceptions come out wrapped as DuckDBException.
 */
package com.dornemex.abi.duckdb.importer;

import com.dornemex.abi.duckdb.config.WriteConfig;
import com.dornemex.abi.duckdb.connection.ConcurrencyController;
import com.dornemex.abi.duckdb.connection.DuckDBConnectionHandle;
import com.dornemex.abi.duckdb.connection.DuckDBConnectionPool;
import com.dornemex.abi.duckdb.exception.DuckDBException;
import com.dornemex.abi.duckdb.exception.ErrorCode;
import com.dornemex.abi.duckdb.shard.ShardManager;
import com.dornemex.abi.util.LogUtil;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Parquet 格式写服务实现
 * 自动创建表和Append数据
 */
public class ParquetWriteService extends AbstractWriteService {

    private final WriteConfig writeConfig;

    public ParquetWriteService(
            WriteConfig writeConfig,
            DuckDBConnectionPool connectionPool,
            ShardManager shardManager,
            ConcurrencyController concurrencyController) {
        super(connectionPool, shardManager, concurrencyController);
        // A null config is replaced by defaults, so later reads of its settings need no null
        // checks.
        this.writeConfig = writeConfig != null ? writeConfig : WriteConfig.defaults();
    }

    @Override
    protected void executeWrite(String dbFilePath, String tableName, Path parquetFile) 
            throws DuckDBException, InterruptedException {
        
        // The handle is closed on every exit, including a rollback failure or a rethrown
        // exception.
        try (DuckDBConnectionHandle handle = connectionPool.acquire(dbFilePath)) {
            Connection conn = handle.getPhysicalConnection();
            
            // 导入优化：插入顺序与 checkpoint 阈值设置
            optimizeForImport(conn);
            
            // Saved so that the finally block leaves the connection in the mode it was acquired
            // in, whether the import succeeds or fails.
            boolean originalAutoCommit = conn.getAutoCommit();
            try {
                // With autocommit off, the table creation and the insert form one transaction, so
                // a failed insert rolls back the empty table as well.
                conn.setAutoCommit(false);
                
                // 1. 确保表存在
                ensureTableExists(conn, tableName, parquetFile);
                
                // 2. 导入数据（Append 模式）
                insertData(conn, tableName, parquetFile);
                
                // 3. 提交事务
                conn.commit();
                
                // 4. 可选：显式 checkpoint（将 WAL 数据合并到主文件）
                if (writeConfig.isEnableManualCheckpoint()) {
                    // This runs only after commit, so the imported rows are already committed when
                    // CHECKPOINT executes; its failure (e.g. another write transaction still
                    // active) leaves them committed and the checkpoint to DuckDB.
                    try {
                        // The rows were committed before this call, so a failed CHECKPOINT only
                        // logs a warning and does not fail the import.
                        executeCheckpoint(conn);
                    } catch (SQLException e) {
                        LogUtil.warn("optional CHECKPOINT skipped: " + e.getMessage());
                    }
                }
                
            } catch (SQLException e) {
                // Only SQLException reaches this point; it is rethrown so the outer catch wraps it
                // as UNKNOWN_ERROR.
                conn.rollback();
                throw e;
            } finally {
                conn.setAutoCommit(originalAutoCommit);
            }
        } catch (SQLException e) {
            throw DuckDBException.wrap(ErrorCode.UNKNOWN_ERROR, e);
        }
    }

    @Override
    protected void executeCreateTableAs(String dbFilePath, String tableName, String sql) 
            throws DuckDBException, InterruptedException {
        
        try (DuckDBConnectionHandle handle = connectionPool.acquire(dbFilePath)) {
            Connection conn = handle.getPhysicalConnection();
            
            // 校验并引号包裹标识符，防止 SQL 注入
            String quotedTableName = quoteIdentifier(tableName);
            
            // 注意：sql 参数是查询语句，这里包装为 CREATE TABLE AS
            try (Statement stmt = conn.createStatement()) {
                // The caller's SQL is appended unchanged and must be a query that can follow AS;
                // e.g. "SELECT 1 AS x" yields CREATE TABLE "table_…" AS SELECT 1 AS x. Only the
                // table name is validated.
                String createSql = "CREATE TABLE " + quotedTableName + " AS " + sql;
                stmt.execute(createSql);
            }
        } catch (SQLException e) {
            // A failure here surfaces as IMPORT_FAILED, unlike the write and drop paths, which use
            // UNKNOWN_ERROR.
            throw DuckDBException.wrap(ErrorCode.IMPORT_FAILED, e);
        }
    }

    @Override
    protected void executeDrop(String dbFilePath, String tableName) 
            throws DuckDBException, InterruptedException {
        
        try (DuckDBConnectionHandle handle = connectionPool.acquire(dbFilePath)) {
            Connection conn = handle.getPhysicalConnection();
            
            try (Statement stmt = conn.createStatement()) {
                // IF EXISTS lets createTable's cleanup succeed when the failed CREATE TABLE AS
                // never created the table.
                stmt.execute("DROP TABLE IF EXISTS " + quoteIdentifier(tableName));
            }
        } catch (SQLException e) {
            throw DuckDBException.wrap(ErrorCode.UNKNOWN_ERROR, e);
        }
    }

    private void optimizeForImport(Connection conn) throws SQLException {
        // 按配置设置插入顺序保持
        try (Statement stmt = conn.createStatement()) {
            // The boolean is concatenated as the literal true or false.
            stmt.execute("SET preserve_insertion_order = " + writeConfig.isPreserveInsertionOrder());
            
            // 设置 checkpoint 阈值
            stmt.execute("SET checkpoint_threshold = '" + writeConfig.getCheckpointThreshold() + "'");
        }
    }

    /**
     * Merges committed WAL data into the main database file.
     */
    private void executeCheckpoint(Connection conn) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("CHECKPOINT");
        }
    }

    private void ensureTableExists(Connection conn, String tableName, Path parquetFile) 
            throws SQLException, DuckDBException {
        // 校验并引号包裹标识符，防止 SQL 注入
        String quotedTable = quoteIdentifier(tableName);
        // WHERE 1=0 copies the Parquet file's column names and types but no rows, leaving the
        // insert below to load them. IF NOT EXISTS makes this a no-op if the table is already
        // present.
        String sql = "CREATE TABLE IF NOT EXISTS " + quotedTable + " AS " +
                     "SELECT * FROM read_parquet('" + 
                     escapePath(parquetFile) + "') WHERE 1=0";
        
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        }
    }

    private void insertData(Connection conn, String tableName, Path parquetFile) 
            throws SQLException, DuckDBException {
        // 校验并引号包裹标识符，防止 SQL 注入
        String quotedTable = quoteIdentifier(tableName);
        // SELECT * without a column list works because the table was just created from this same
        // file, so the column order matches.
        String sql = "INSERT INTO " + quotedTable + " SELECT * FROM read_parquet('" + 
                     escapePath(parquetFile) + "')";
        
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        }
    }

    /**
     * Converts backslashes to forward slashes and doubles single quotes for the SQL literal, e.g.
     * C:\in\o'k.parquet becomes C:/in/o''k.parquet.
     */
    private String escapePath(Path path) {
        // 统一使用正斜杠，转换 Windows 反斜杠
        return path.toString()
            .replace("\\", "/")   // Windows 路径分隔符
            .replace("'", "''");  // SQL 字符串转义（单引号需要双写）
    }
}
