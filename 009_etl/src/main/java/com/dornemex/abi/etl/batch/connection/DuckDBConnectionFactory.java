/*
 * Opens and caches one DuckDB JDBC connection per factory instance, either in memory or backed by
 * a file in the JVM temp directory. After opening it, getConnection runs a vectorization setting
 * and then one SET statement per configured entry. configure and setDatabasePath only take effect
 * the next time a connection is opened. close() closes the cached connection and deletes the
 * database file and its ".wal" companion recorded at open time. The static cleanupDuckDBNativeLibs
 * works on its own, removing DuckDB native library files from the temp directory.
 */
package com.dornemex.abi.etl.batch.connection;

import com.dornemex.abi.etl.batch.api.IConnectionFactory;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DuckDB连接工厂实现类
 * <p>
 * 提供DuckDB连接的获取、释放及配置功能，使用java.sql包实现
 * 使用实例连接，复用连接对象，在close时关闭连接
 */
public class DuckDBConnectionFactory implements IConnectionFactory {

    private static final Logger logger = LoggerFactory.getLogger(DuckDBConnectionFactory.class);
    private static final String DUCKDB_JDBC_PREFIX = "jdbc:duckdb:";
    
    // 启用向量化的全局变量
    private static final boolean VECTORIZATION_ENABLED = true;
    
    /**
     * The ":memory:" value picks an in-memory database, and the constructors and setter turn null
     * into it.
     */
    private String databasePath = ":memory:"; // 默认使用内存模式
    /**
     * Each entry becomes a SET statement on every newly opened connection; configure replaces the
     * whole map rather than merging.
     */
    private Map<String, Object> config = new HashMap<>();
    /**
     * volatile makes a reassignment by one thread visible to others.
     */
    private volatile Connection instanceConnection;
    private String uniqueId = UUID.randomUUID().toString();
    /**
     * Set only when a file-backed connection is opened; close reads it to know what to delete.
     */
    private String actualFilePath;

    /**
     * 默认构造函数
     */
    public DuckDBConnectionFactory() {
        this.uniqueId = UUID.randomUUID().toString();
        this.actualFilePath = null;
    }

    /**
     * 带数据库路径的构造函数
     *
     * @param databasePath 数据库文件路径
     */
    public DuckDBConnectionFactory(String databasePath) {
        this.databasePath = (databasePath != null) ? databasePath : ":memory:";
        this.config = new HashMap<>();
        this.uniqueId = UUID.randomUUID().toString();
        this.actualFilePath = null;
    }

    @Override
    public Connection getConnection() throws SQLException {
        try {
            // A connection is opened only when none is cached or the cached one is closed, so path
            // or config changes made while a connection is open are not applied.
            if (instanceConnection == null || instanceConnection.isClosed()) {
                Class.forName("org.duckdb.DuckDBDriver");
                String url;
                if (Objects.equals(databasePath, ":memory:") || databasePath == null) {
                    url = DUCKDB_JDBC_PREFIX + ":memory:";
                } else {
                    // Example: with tmpdir "/tmp" and path "job1" the URL is
                    // jdbc:duckdb:/tmp/job1.duckdb, while "job1.duckdb" keeps its suffix rather
                    // than gaining a second one.
                    String tmpDir = System.getProperty("java.io.tmpdir");
                    String path = tmpDir;
                    if (!path.endsWith("/") && !path.endsWith("\\")) {
                        path += System.getProperty("file.separator");
                    }
                    
                    String dbName = databasePath;
                    if (!dbName.endsWith(".duckdb")) {
                        dbName += ".duckdb";
                    }
                    
                    String fullPath = path + dbName;
                    url = DUCKDB_JDBC_PREFIX + fullPath;
                    actualFilePath = fullPath;
                }
                
                instanceConnection = DriverManager.getConnection(url);
                
                // 启用向量化
                try {
                    // Runs SET enable_vectorization=true; any failure is swallowed and the
                    // connection is still returned.
                    instanceConnection.createStatement().execute("SET enable_vectorization=" + VECTORIZATION_ENABLED);
                } catch (SQLException e) {
                    // 忽略向量化设置失败，不影响核心功能
                }

                // String values are quoted with inner single quotes doubled, so it's becomes
                // 'it''s'; other values are inserted unquoted through toString, as in SET threads
                // = 4. A failing SET throws, but the connection is already cached, so the next
                // call returns it without running the settings again.
                for (Map.Entry<String, Object> entry : config.entrySet()) {
                    if (entry.getValue() instanceof String) {
                        // 字符串值中的单引号需转义
                        String value = ((String) entry.getValue()).replace("'", "''");
                        instanceConnection.createStatement().execute("SET " + entry.getKey() + " = '" + value + "'");
                    } else {
                        instanceConnection.createStatement().execute("SET " + entry.getKey() + " = " + entry.getValue());
                    }
                }
            }
            return instanceConnection;
        } catch (ClassNotFoundException e) {
            throw new SQLException("DuckDB driver not found", e);
        }
    }

    @Override
    public String getDatabaseType() {
        return "duckdb";
    }

    @Override
    public void closeConnection(Connection connection) throws SQLException {
        // Closing the cached connection here makes the next getConnection open a new one.
        if (connection != null && !connection.isClosed()) {
            connection.close();
        }
    }
    
    @Override
    public void configure(Map<String, Object> properties) {
        this.config = properties;
    }
    
    /**
     * 设置数据库路径
     *
     * @param databasePath 数据库文件路径
     */
    public void setDatabasePath(String databasePath) {
        this.databasePath = (databasePath != null) ? databasePath : ":memory:";
    }

    /**
     * 关闭连接并清理临时文件
     *
     * @throws SQLException 关闭连接失败时抛出
     */
    public void close() throws SQLException {
        // 1. 关闭实例连接
        if (instanceConnection != null && !instanceConnection.isClosed()) {
            instanceConnection.close();
            // Cleared so a later getConnection opens a fresh connection.
            instanceConnection = null;
        }
        
        // 2. 清理临时文件
        if (actualFilePath != null) {
            // In-memory use never sets actualFilePath, so no file is deleted. Clearing the field
            // afterwards means a repeated close leaves the files alone.
            File tempFile = new File(actualFilePath);
            deleteFileQuietly(tempFile);
            deleteFileQuietly(new File(actualFilePath + ".wal"));
            actualFilePath = null;
        }
    }
    
    /**
     * 静默删除文件，失败不抛出异常
     *
     * @param file 要删除的文件
     */
    private void deleteFileQuietly(File file) {
        // A missing file is skipped, and a failed delete is logged as a warning rather than
        // thrown.
        if (file.exists()) {
            boolean deleted = file.delete();
            if (!deleted) {
                logger.warn("无法删除临时数据库文件: {}，文件可能被其他进程锁定", file.getAbsolutePath());
            }
        }
    }

    /**
     * 清理DuckDB临时原生库文件
     * 尝试删除临时目录中的.so/.dll文件
     */
    public static void cleanupDuckDBNativeLibs() {
        String tmpDir = System.getProperty("java.io.tmpdir");
        File dir = new File(tmpDir);
        
        // Only the top level of the temp directory is searched, for names starting with
        // libduckdb_java and ending in .so or .dll.
        if (!dir.exists() || !dir.isDirectory()) {
            return;
        }
        
        // 查找所有libduckdb_java开头的临时文件
        File[] nativeLibs = dir.listFiles((d, name) -> 
            name.startsWith("libduckdb_java") && (name.endsWith(".so") || name.endsWith(".dll")));
        
        // listFiles returns null on an I/O error, and in that case nothing is deleted.
        if (nativeLibs == null) {
            return;
        }
        
        // 尝试删除每个文件（忽略无法删除的）
        for (File lib : nativeLibs) {
            try {
                // Failures are only logged at debug level and the loop goes on to the next file.
                boolean deleted = lib.delete();
                if (!deleted) {
                    // 文件可能被JVM或其他进程锁定
                    logger.debug("无法删除原生库文件（可能被JVM锁定）: {}", lib.getAbsolutePath());
                }
            } catch (SecurityException e) {
                logger.debug("安全管理器拒绝删除原生库文件: {}", lib.getAbsolutePath());
            }
        }
    }
}
