package com.dornemex.abi.etl.streaming.api;

import com.dornemex.abi.etl.streaming.checkpoint.CheckpointManager;
import com.dornemex.abi.etl.streaming.metrics.StreamingMetrics;
import com.dornemex.abi.etl.streaming.watermark.WatermarkManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 流式处理上下文
 * 提供算子执行所需的上下文信息和资源
 * 支持连接池管理
 */
public class StreamingContext {
    /**
     * The mode is fixed at construction: borrow per call from a pool, or reuse one shared
     * connection passed in by the caller.
     */
    private final ConnectionPool connectionPool;
    private Connection sharedConnection;
    private final Map<String, Object> properties;
    private final StreamingMetrics metrics;
    private WatermarkManager watermarkManager;
    private CheckpointManager checkpointManager;
    private final boolean useConnectionPool;
    
    /**
     * 构造函数（使用连接池）
     * 
     * @param connectionPool 连接池
     */
    public StreamingContext(ConnectionPool connectionPool) {
        this.connectionPool = connectionPool;
        this.useConnectionPool = true;
        // Concurrent map so several threads can set and read properties. A null key or value
        // throws NullPointerException.
        this.properties = new ConcurrentHashMap<>();
        this.metrics = new StreamingMetrics();
    }
    
    /**
     * 构造函数（使用共享连接）
     * 
     * @param connection 数据库连接
     * @deprecated 建议使用连接池版本的构造函数
     */
    @Deprecated
    public StreamingContext(Connection connection) {
        this.connectionPool = null;
        this.sharedConnection = connection;
        this.useConnectionPool = false;
        this.properties = new ConcurrentHashMap<>();
        this.metrics = new StreamingMetrics();
    }
    
    /**
     * 获取数据库连接
     * 如果使用连接池，从池中获取；否则返回共享连接
     * 
     * @return 数据库连接
     * @throws SQLException 如果获取连接失败
     */
    public Connection getConnection() throws SQLException {
        // In shared mode every call returns the same instance.
        if (useConnectionPool && connectionPool != null) {
            return connectionPool.getConnection();
        }
        // Also reached when the pooled constructor received a null pool; sharedConnection is then
        // null.
        return sharedConnection;
    }
    
    /**
     * 归还数据库连接
     * 
     * @param connection 数据库连接
     */
    public void returnConnection(Connection connection) {
        // Does nothing in shared mode. Callers can always hand connections back without knowing
        // the mode, and the shared one stays open.
        if (useConnectionPool && connectionPool != null) {
            connectionPool.returnConnection(connection);
        }
    }
    
    /**
     * 是否使用连接池
     * 
     * @return 是否使用连接池
     */
    public boolean isUsingConnectionPool() {
        return useConnectionPool;
    }
    
    /**
     * 获取属性
     * 
     * @param key 属性键
     * @return 属性值
     */
    public Object getProperty(String key) {
        return properties.get(key);
    }
    
    /**
     * 设置属性
     * 
     * @param key 属性键
     * @param value 属性值
     */
    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }
    
    /**
     * 获取指标收集器
     * 
     * @return 指标收集器
     */
    public StreamingMetrics getMetrics() {
        return metrics;
    }
    
    /**
     * 获取水位线管理器
     * 
     * @return 水位线管理器
     */
    public WatermarkManager getWatermarkManager() {
        // Null until setWatermarkManager is called.
        return watermarkManager;
    }
    
    /**
     * 设置水位线管理器
     * 
     * @param watermarkManager 水位线管理器
     */
    public void setWatermarkManager(WatermarkManager watermarkManager) {
        this.watermarkManager = watermarkManager;
    }
    
    /**
     * 获取检查点管理器
     * 
     * @return 检查点管理器
     */
    public CheckpointManager getCheckpointManager() {
        return checkpointManager;
    }
    
    /**
     * 设置检查点管理器
     * 
     * @param checkpointManager 检查点管理器
     */
    public void setCheckpointManager(CheckpointManager checkpointManager) {
        this.checkpointManager = checkpointManager;
    }
    
    /**
     * 记录检查点
     * 
     * @param operatorId 算子ID
     * @param position 位置
     */
    public void checkpoint(String operatorId, long position) {
        // Does nothing until setCheckpointManager is called.
        if (checkpointManager != null) {
            checkpointManager.checkpoint(operatorId, position);
        }
    }
    
    /**
     * 记录指标
     * 
     * @param operatorId 算子ID
     * @param metricName 指标名称
     * @param value 指标值
     */
    public void recordMetric(String operatorId, String metricName, long value) {
        metrics.record(operatorId, metricName, value);
    }
}
