package com.dornemex.abi.duckdb.importer;

import com.dornemex.abi.duckdb.connection.ConcurrencyController;
import com.dornemex.abi.duckdb.connection.DuckDBConnectionPool;
import com.dornemex.abi.duckdb.exception.DuckDBException;
import com.dornemex.abi.duckdb.exception.ErrorCode;
import com.dornemex.abi.duckdb.shard.ShardManager;

import java.nio.file.Path;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * 通用写服务基类实现
 * 封装写入流程的通用逻辑（选择分片并记录映射 -> Acquire写锁 -> 写入数据 -> Release写锁 -> 返回结果）
 */
public abstract class AbstractWriteService implements WriteService {

    /**
     * These are shared with subclasses. The pool and shard manager are never null;
     * concurrencyController may be null.
     */
    protected final DuckDBConnectionPool connectionPool;
    protected final ShardManager shardManager;
    protected final ConcurrencyController concurrencyController;

    protected AbstractWriteService(
            DuckDBConnectionPool connectionPool,
            ShardManager shardManager,
            ConcurrencyController concurrencyController) {
        // A null pool or shard manager fails here with NullPointerException. A null controller
        // means no per-shard write lock is taken anywhere in this class.
        this.connectionPool = Objects.requireNonNull(connectionPool);
        this.shardManager = Objects.requireNonNull(shardManager);
        this.concurrencyController = concurrencyController;
    }

    protected AbstractWriteService(DuckDBConnectionPool connectionPool, ShardManager shardManager) {
        this(connectionPool, shardManager, null);
    }

    /**
     * This method is final so the step order stays fixed and subclasses only supply executeWrite.
     * The shard is chosen before the lock is taken. File.length() gives 0 for a missing file, so
     * selection then sees 0 bytes.
     */
    @Override
    public final WriteResult writeFile(Path importFile, String shardKey) 
            throws DuckDBException, InterruptedException {
        
        // 1. 生成唯一表名
        String tableName = generateUniqueTableName();
        
        // 2. 选择写入分片（基于文件大小估算）
        long estimatedBytes = importFile.toFile().length();
        // Nothing is locked yet, so throwing here needs no release. The choice and the key's
        // mapping are recorded together here, before the write.
        String dbFileName = shardManager.selectShardForWrite(shardKey, tableName, estimatedBytes);
        if (dbFileName == null) {
            throw DuckDBException.of(ErrorCode.NO_AVAILABLE_SHARD);
        }
        
        String fullPath = shardManager.getStorageConfig().getFullPath(dbFileName);
        
        // 3. 获取写锁
        if (concurrencyController != null) {
            concurrencyController.acquireWrite(dbFileName);
        }
        
        // The lock is released on both paths.
        try {
            // 4. 执行写入（由子类实现具体格式）
            executeWrite(fullPath, tableName, importFile);
            
            // 6. 返回结果
            return new WriteResult(tableName, dbFileName);
            
        } finally {
            // 7. ⭐ 释放写锁
            if (concurrencyController != null) {
                concurrencyController.releaseWrite(dbFileName);
            }
        }
    }

    /**
     * The table name is checked before locking, so a bad name never takes or holds the shard lock.
     */
    @Override
    public void dropTable(WriteResult result) throws DuckDBException, InterruptedException {
        // Validate tableName before any IO or locking
        quoteIdentifier(result.getTableName());
        
        // 获取写锁
        if (concurrencyController != null) {
            // getDbFilePath() holds the shard file name that writeFile and createTable locked on,
            // so both use the same lock key.
            concurrencyController.acquireWrite(result.getDbFilePath());
        }
        
        try {
            String fullPath = shardManager.getStorageConfig().getFullPath(result.getDbFilePath());
            // The key's mapping stays: the key's other tables, and its later ones, are in this file.
            executeDrop(fullPath, result.getTableName());
        } finally {
            // 释放写锁
            if (concurrencyController != null) {
                concurrencyController.releaseWrite(result.getDbFilePath());
            }
        }
    }

    /**
     * A CTAS result size is unknown, so shard selection is given 0 estimated bytes.
     */
    @Override
    public final WriteResult createTable(String sql, String shardKey) 
            throws DuckDBException, InterruptedException {
        
        // 1. 生成唯一表名
        String tableName = generateUniqueTableName();
        
        // 2. 选择写入分片
        String dbFileName = shardManager.selectShardForWrite(shardKey, tableName, 0L);
        if (dbFileName == null) {
            throw DuckDBException.of(ErrorCode.NO_AVAILABLE_SHARD);
        }
        
        String fullPath = shardManager.getStorageConfig().getFullPath(dbFileName);
        
        // 3. 获取写锁
        if (concurrencyController != null) {
            concurrencyController.acquireWrite(dbFileName);
        }
        
        try {
            // 4. 执行建表
            executeCreateTableAs(fullPath, tableName, sql);
            
            // 6. 返回结果
            return new WriteResult(tableName, dbFileName);
            
        } catch (Exception e) {
            // 7. 失败时尝试清理
            try {
                // The cleanup drop still runs under the write lock. Its failure is swallowed so
                // the first exception is the one reported. An InterruptedException from the steps
                // above is also caught here and rethrown as a DuckDBException.
                executeDrop(fullPath, tableName);
            } catch (Exception e2) {
                // ignore
            }
            // 传递原始异常信息
            if (e instanceof DuckDBException) {
                throw (DuckDBException) e;
            }
            throw DuckDBException.of(ErrorCode.IMPORT_FAILED, e.getMessage());
        } finally {
            // 8. ⭐ 释放写锁
            if (concurrencyController != null) {
                concurrencyController.releaseWrite(dbFileName);
            }
        }
    }

    /**
     * 执行导入（由子类实现具体格式的导入逻辑）
     * 
     * @param dbFilePath 目标库文件路径
     * @param tableName 目标表名
     * @param importFile 导入文件
     * @throws DuckDBException 导入失败时抛出
     * @throws InterruptedException 中断时抛出
     */
    protected abstract void executeWrite(String dbFilePath, String tableName, Path importFile) 
            throws DuckDBException, InterruptedException;

    /**
     * 执行建表（由子类实现）
     * 
     * @param dbFilePath 目标库文件路径
     * @param tableName 目标表名
     * @param sql SQL语句
     * @throws DuckDBException 失败时抛出
     * @throws InterruptedException 中断时抛出
     */
    protected abstract void executeCreateTableAs(String dbFilePath, String tableName, String sql) 
            throws DuckDBException, InterruptedException;

    /**
     * 执行删表（由子类实现）
     */
    protected abstract void executeDrop(String dbFilePath, String tableName) 
            throws DuckDBException, InterruptedException;

    /**
     * 生成唯一表名
     * 格式: table_<uuid_without_hyphens>
     */
    protected String generateUniqueTableName() {
        // A 36-character UUID minus 4 hyphens leaves 32 hex characters, giving a 38-character name
        // such as table_3f2a… that always passes SAFE_IDENTIFIER.
        String uuid = UUID.randomUUID().toString().replace("-", "");
        return "table_" + uuid;
    }

    /**
     * SQL 标识符安全校验：只允许字母、数字、下划线，不允许以数字开头。
     * 用于引号包裹前的校验，防止 SQL 注入。
     */
    private static final Pattern SAFE_IDENTIFIER =
            Pattern.compile("^[A-Za-z_][A-Za-z0-9_]*$");

    /**
     * 校验并引号包裹 SQL 标识符（表名、列名等），防止 SQL 注入。
     *
     * @param identifier 原始标识符
     * @return 引号包裹后的标识符，如 "table_name"
     * @throws DuckDBException 标识符包含非法字符时抛出
     */
    protected static String quoteIdentifier(String identifier) throws DuckDBException {
        // Null, empty, a leading digit, or any character outside [A-Za-z0-9_] is rejected with
        // IMPORT_FAILED. A name that passes has no double quote, so the wrapping cannot be broken;
        // for example, t1 becomes "t1".
        if (identifier == null || !SAFE_IDENTIFIER.matcher(identifier).matches()) {
            throw DuckDBException.of(ErrorCode.IMPORT_FAILED,
                    "Unsafe SQL identifier: " + identifier);
        }
        return "\"" + identifier + "\"";
    }
}
