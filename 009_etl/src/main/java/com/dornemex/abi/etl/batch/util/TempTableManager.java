package com.dornemex.abi.etl.batch.util;

import com.dornemex.abi.etl.batch.api.TransformContext;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 临时表管理器
 *
 * <p>显式的临时表生命周期管理器，提供：
 * <ul>
 *   <li>UUID 唯一命名生成</li>
 *   <li>统一清理机制</li>
 *   <li>临时表注册和查询</li>
 * </ul>
 *
 */
public class TempTableManager {

    private final String executionId;
    private final Connection connection;
    private final Set<String> managedTables;
    private final Map<String, String> vertexToTableMap;

    /**
     * 创建临时表管理器
     *
     * @param executionId 执行 ID
     * @param connection 数据库连接
     */
    public TempTableManager(String executionId, Connection connection) {
        this.executionId = executionId;
        this.connection = connection;
        // Concurrent collections let several threads register and drop tables. All of them share
        // the single connection.
        this.managedTables = ConcurrentHashMap.newKeySet();
        this.vertexToTableMap = new ConcurrentHashMap<>();
    }

    /**
     * 生成临时表名（UUID 唯一命名）
     *
     * @param prefix 表名前缀
     * @return 唯一的临时表名
     */
    public String generateTableName(String prefix) {
        // Only the first 8 hex digits of the UUID are kept, for example stage_exec1_3f2a9c1b. The
        // executionId separates names between runs.
        return String.format("%s_%s_%s",
                prefix,
                executionId,
                UUID.randomUUID().toString().replace("-", "").substring(0, 8));
    }

    /**
     * 注册临时表到管理器
     *
     * @param tableName 表名
     * @param vertexId 阶段 ID
     */
    public void registerTable(String tableName, String vertexId) {
        // Re-registering a vertexId replaces its mapping. The earlier table stays in managedTables
        // and is still dropped during cleanup.
        managedTables.add(tableName);
        if (vertexId != null) {
            vertexToTableMap.put(vertexId, tableName);
        }
    }

    /**
     * 根据阶段 ID 获取临时表名
     *
     * @param vertexId 阶段 ID
     * @return 临时表名
     */
    public String getTableByVertex(String vertexId) {
        return vertexToTableMap.get(vertexId);
    }

    /**
     * 清理指定的临时表
     *
     * @param tableName 表名
     */
    public void dropTable(String tableName) {
        // Only tables registered here are dropped, so unregistered names are never touched.
        if (tableName == null || !managedTables.contains(tableName)) {
            return;
        }
        try (Statement stmt = connection.createStatement()) {
            stmt.execute("DROP TABLE IF EXISTS " + tableName);
            // Bookkeeping is removed only after DROP succeeds. On SQLException the table stays
            // registered.
            managedTables.remove(tableName);
            vertexToTableMap.values().remove(tableName);
        } catch (SQLException e) {
            // 静默处理清理失败
        }
    }

    /**
     * 清理所有临时表
     */
    public void dropAllTables() {
        // Iterates over a copy because dropTable removes entries from managedTables.
        List<String> tablesToDrop = new ArrayList<>(managedTables);
        for (String tableName : tablesToDrop) {
            dropTable(tableName);
        }
        // Clearing after the loop also forgets tables whose DROP failed, so they are not retried.
        managedTables.clear();
        vertexToTableMap.clear();
    }

    /**
     * 获取所有管理的临时表
     *
     * @return 临时表名集合
     */
    public Set<String> getAllManagedTables() {
        // Returns a snapshot, so changes to it do not affect the manager.
        return new HashSet<>(managedTables);
    }

    /**
     * 获取管理的临时表数量
     *
     * @return 表数量
     */
    public int getTableCount() {
        return managedTables.size();
    }

    /**
     * 检查表是否由本管理器管理
     *
     * @param tableName 表名
     * @return true 如果是管理的表
     */
    public boolean isManaged(String tableName) {
        return managedTables.contains(tableName);
    }

    /**
     * 使用 TransformContext 的数据库连接创建管理器
     *
     * @param context ETL 执行上下文
     * @param executionId 执行 ID
     * @return TempTableManager 实例
     */
    public static TempTableManager fromContext(TransformContext context, String executionId) {
        TempTableManager manager = new TempTableManager(executionId, context.getConnection());
        return manager;
    }
}
