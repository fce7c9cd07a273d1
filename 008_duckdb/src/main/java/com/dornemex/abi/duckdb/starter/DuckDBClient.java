/*
 * Adapts DuckDB storage to the direct-engine contract. Table import, creation and removal go to
 * the write service, and its WriteResult becomes a TableInfo holding the table name and database
 * file path. A connection request first takes a read permit from the concurrency controller and
 * then borrows a pooled handle. It returns a proxy that carries the permit release as its close
 * callback. The factory builds the pool, write service and controller together, and the write
 * service uses the same pool. DuckDB and interrupt failures leave the public engine methods as
 * DirectEngineException.
 */
package com.dornemex.abi.duckdb.starter;

import com.dornemex.abi.duckdb.config.StorageConfig;
import com.dornemex.abi.duckdb.connection.ConcurrencyController;
import com.dornemex.abi.duckdb.connection.DuckDBConnectionHandle;
import com.dornemex.abi.duckdb.connection.DuckDBConnectionPool;
import com.dornemex.abi.duckdb.connection.PooledConnectionProxy;
import com.dornemex.abi.duckdb.exception.DuckDBException;
import com.dornemex.abi.duckdb.importer.WriteResult;
import com.dornemex.abi.duckdb.importer.WriteService;
import com.dornemex.abi.engine.IDirectEngine;
import com.dornemex.abi.engine.TableInfo;
import com.dornemex.abi.engine.exception.DirectEngineException;
import com.dornemex.abi.util.LogUtil;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.Objects;

/**
 * DuckDB客户端
 */
public class DuckDBClient implements IDirectEngine {

    /**
     * 连接池
     */
    private final DuckDBConnectionPool connectionPool;

    /**
     * 写入服务
     */
    private final WriteService writeService;

    /**
     * 并发控制
     */
    private final ConcurrencyController concurrencyController;

    /**
     * 存储目录配置
     */
    private final StorageConfig storageConfig;

    /**
     * 构造函数
     *
     * @param connectionPool        连接池
     * @param importService         写入服务
     * @param concurrencyController 并发控制
     * @param storageConfig         存储目录配置
     */
    DuckDBClient(DuckDBConnectionPool connectionPool, WriteService importService, ConcurrencyController concurrencyController, StorageConfig storageConfig) {
        // A null collaborator fails here with NullPointerException, not on first use.
        this.connectionPool = Objects.requireNonNull(connectionPool, "connectionPool must not be null");
        this.writeService = Objects.requireNonNull(importService, "writeService must not be null");
        this.concurrencyController = Objects.requireNonNull(concurrencyController, "concurrencyController must not be null");
        this.storageConfig = Objects.requireNonNull(storageConfig);
    }

    /**
     * 获取引擎名称
     *
     * @return 引擎名称
     */
    @Override
    public String name() {
        return "DUCKDB";
    }

    /**
     * 获取引擎版本
     *
     * @return 版本
     */
    @Override
    public String version() {
        return "1.4.3.0";
    }

    /**
     * 导入parquet数据文件
     *
     * @param importFile parquet文件
     * @param bizTag     业务标识
     * @return 表
     */
    @Override
    public TableInfo importTable(Path importFile, String bizTag) throws DirectEngineException {
        try {
            WriteResult writeResult = writeService.writeFile(importFile, bizTag);
            // The write service picks the table name and database file, and both are copied into
            // TableInfo so later getConnection and dropTable calls can find the same file.
            TableInfo importTableResult = new TableInfo(writeResult.getTableName(), writeResult.getDbFilePath());
            LogUtil.info("Create table " + importTableResult);
            return importTableResult;
        } catch (DuckDBException | InterruptedException e) {
            // Interrupts are wrapped the same way as DuckDB errors, so callers handle one checked
            // engine exception type.
            throw new DirectEngineException(e);
        }
    }

    /**
     * 删除临时表
     *
     * @param tableInfo 表
     */
    @Override
    public void dropTable(TableInfo tableInfo) throws DirectEngineException {
        try {
            // Rebuilds the WriteResult from the TableInfo name and path, the reverse of the
            // mapping done on import and create.
            writeService.dropTable(new WriteResult(tableInfo.getTableName(), tableInfo.getDbPath()));
            LogUtil.info("Drop table " + tableInfo);
        } catch (DuckDBException | InterruptedException e) {
            throw new DirectEngineException(e);
        }
    }

    /**
     * 创建表
     *
     * @param bizTag 业务标识
     * @param sql    SQL
     * @return 表
     * @throws DirectEngineException 异常
     */
    @Override
    public TableInfo createTable(String bizTag, String sql) throws DirectEngineException {
        try {
            WriteResult writeResult = writeService.createTable(sql, bizTag);
            TableInfo importTableResult = new TableInfo(writeResult.getTableName(), writeResult.getDbFilePath());
            LogUtil.info("Create table " + importTableResult);
            return importTableResult;
        } catch (DuckDBException | InterruptedException e) {
            throw new DirectEngineException(e);
        }
    }

    /**
     * 获取连接
     *
     * @param tableInfo 表信息
     * @return 数据库连接
     */
    @Override
    public Connection getConnection(TableInfo tableInfo) throws DirectEngineException {
        try {
            return getConnection(tableInfo.getDbPath());
        } catch (DuckDBException | InterruptedException e) {
            throw new DirectEngineException(e);
        }
    }

    /**
     * 获取连接
     *
     * @param dbFilePath 数据库文件
     * @return 数据库连接
     * @throws DuckDBException      数据库异常
     * @throws InterruptedException 中断异常
     */
    private Connection getConnection(String dbFilePath) throws DuckDBException, InterruptedException {
        // 标准化路径
        String fullPath = storageConfig.getFullPath(dbFilePath);
        // 获取并发许可
        if (concurrencyController != null) {
            // The permit is taken before any pooled handle is held, and each successful acquire
            // must be balanced by exactly one releaseRead.
            concurrencyController.acquireRead();
        }
        try {
            // 从连接池获取连接
            DuckDBConnectionHandle handle = connectionPool.acquire(fullPath);
            // 创建一个回调，当连接关闭时释放并发
            Runnable onClose = concurrencyController != null ?
                    () -> concurrencyController.releaseRead() : null;
            // 创建代理连接
            return PooledConnectionProxy.create(handle.getPhysicalConnection(), handle, onClose);
        } catch (Exception e) {
            // 获取失败时释放并发
            if (concurrencyController != null) {
                // If the pool or the proxy creation fails, no proxy exists to run the callback, so
                // the permit is released here instead.
                concurrencyController.releaseRead();
            }
            // Precise rethrow lets this catch-all pass on only DuckDBException,
            // InterruptedException or unchecked exceptions.
            throw e;
        }
    }

    /**
     * 关闭客户端
     */
    public void shutdown() {
        // Only the pool is shut down here; the write service and controller get no shutdown call.
        connectionPool.shutdown();
    }
}
