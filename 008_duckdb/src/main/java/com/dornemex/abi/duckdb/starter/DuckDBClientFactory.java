/*
 * Builds a ready DuckDBClient from merged properties. It resolves storage settings, loads the
 * write, shard, pool and concurrency settings, and creates the data directory. It then wires one
 * connection pool and one concurrency controller into both the write service and the client. The
 * controller also gets the pool's maximum total connections. A DuckDBException during setup is
 * rethrown unchecked, so no client is returned.
 */
package com.dornemex.abi.duckdb.starter;

import com.dornemex.abi.duckdb.config.ConcurrencyConfig;
import com.dornemex.abi.duckdb.config.ConfigurationLoader;
import com.dornemex.abi.duckdb.config.ConnectionPoolConfig;
import com.dornemex.abi.duckdb.config.ShardConfig;
import com.dornemex.abi.duckdb.config.StorageConfig;
import com.dornemex.abi.duckdb.config.WriteConfig;
import com.dornemex.abi.duckdb.connection.ConcurrencyController;
import com.dornemex.abi.duckdb.connection.DuckDBConnectionPool;
import com.dornemex.abi.duckdb.exception.DuckDBException;
import com.dornemex.abi.duckdb.exception.ErrorCode;
import com.dornemex.abi.duckdb.importer.ParquetWriteService;
import com.dornemex.abi.duckdb.importer.WriteService;
import com.dornemex.abi.duckdb.shard.ShardManager;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.util.LogUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * DuckDBClientFactory
 */
public final class DuckDBClientFactory {

    private DuckDBClientFactory() {
    }

    /**
     * 创建DuckDBClient实例
     *
     * @return DuckDBClient实例
     */
    public static DuckDBClient create() {
        try {
            // 加载配置
            Properties props = PropertySourceLoader.loadProperties();
            // 配置文件
            StorageConfig storageConfig = loadStorageConfigFromABI(props);
            WriteConfig writeConfig = ConfigurationLoader.loadImportConfig(props);
            ShardConfig shardConfig = ConfigurationLoader.loadShardConfig(props);
            ConnectionPoolConfig poolConfig = ConfigurationLoader.loadPoolConfig(props);
            ConcurrencyConfig concurrencyConfig = ConfigurationLoader.loadConcurrencyConfig(props);
            // 创建存储目录
            ensureDirectoryExists(storageConfig.getDataDir());
            // 创建连接池
            DuckDBConnectionPool connectionPool = new DuckDBConnectionPool(poolConfig);
            // 创建分表管理器
            ShardManager shardManager = new ShardManager(shardConfig, storageConfig);
            // 创建并发控制器
            ConcurrencyController concurrencyController = new ConcurrencyController(
                    concurrencyConfig,
                    poolConfig.getMaxTotalConnections());
            // 创建导入服务
            WriteService writeService = new ParquetWriteService(
                    writeConfig,
                    connectionPool,
                    shardManager,
                    concurrencyController);
            return new DuckDBClient(connectionPool, writeService, concurrencyController, storageConfig);
        } catch (DuckDBException e) {
            // Wrapped unchecked so the initialization service can call create() without handling a
            // checked exception.
            throw new RuntimeException("Failed to create DuckDBClient", e);
        }
    }

    /**
     * 从ABI加载存储配置
     *
     * @param props 属性
     * @return 配置文件
     */
    private static StorageConfig loadStorageConfigFromABI(Properties props) {
        IFile iFile = FileFactory.newPersistentFile(PersistentFileType.DATATABLE_DUCKDB);
        try {
            // A DuckDB persistent file is created only to learn where such files live on local
            // disk. Its parent directory becomes the data directory, with metadata.duckdb as the
            // metadata file name.
            iFile.createNewFile();
            String dataPath = iFile.getLocalFileSystemFile().getParentFile().getPath();
            LogUtil.info("Success create abi storage config.");
            return new StorageConfig(dataPath, "metadata.duckdb");
        } catch (IOException e) {
            LogUtil.info("Failed to create abi storage config.");
            // Only an IOException from creating or locating the probe file falls back to storage
            // settings from the merged properties.
            return ConfigurationLoader.loadStorageConfig(props);
        } finally {
            // The probe file is deleted on both the success path and the fallback path, leaving
            // only its parent directory in use.
            iFile.deleteIgnoreUserId();
        }
    }

    /**
     * 确保目录存在
     *
     * @param dirPath 目录路径
     */
    private static void ensureDirectoryExists(String dirPath) throws DuckDBException {
        try {
            Path path = Paths.get(dirPath);
            if (!Files.exists(path)) {
                // Missing parent directories are created too, for example a/b/c when only a
                // exists.
                Files.createDirectories(path);
            }
        } catch (Exception e) {
            // Any failure, including an invalid path string rejected by Paths.get, is reported as
            // DIRECTORY_CREATE_FAILED with the directory path.
            throw DuckDBException.wrap(ErrorCode.DIRECTORY_CREATE_FAILED, dirPath, e);
        }
    }
}
