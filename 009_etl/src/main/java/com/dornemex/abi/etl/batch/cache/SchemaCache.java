/*
 * Caches each table's column map, from column name to column type, as read by a DESCRIBE query.
 * Entries sit in one static ConcurrentHashMap keyed by table name and shared by every caller.
 * getSchema returns an entry younger than TTL_MS; otherwise it queries the database and stores the
 * result with the current time. After storing, it sweeps expired entries if more than
 * CHECK_INTERVAL has passed since the last sweep, and trims the oldest entries once the map holds
 * more than MAX_ENTRIES. Hit, miss and request counters feed getStats.
 */
package com.dornemex.abi.etl.batch.cache;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 表结构缓存
 * 使用 DESCRIBE 查询后缓存结果，避免对同一张表重复查询
 * 
 * <p>缓存策略：
 * <ul>
 *   <li>按表名缓存，缓存键为表名</li>
 *   <li>返回值为 Map<字段名, 字段类型> 的 schema 信息</li>
 *   <li>条目超过过期时间后重新查询，也可手动刷新</li>
 * </ul></p>
 */
public final class SchemaCache {

    /** 最大缓存条目数 */
    private static final int MAX_ENTRIES = 500;
    
    /** 缓存过期时间（毫秒），默认 30 分钟 */
    private static final long TTL_MS = 30 * 60 * 1000;
    
    /** 定期清理间隔（毫秒），默认 1 分钟 */
    private static final long CHECK_INTERVAL = 60 * 1000;
    
    /** 缓存存储 */
    private static final ConcurrentHashMap<String, CacheEntry> cache = new ConcurrentHashMap<>();
    
    /** 上次清理时间 */
    private static volatile long lastCleanupTime = System.currentTimeMillis();
    
    /** 缓存命中次数 */
    private static volatile long hitCount = 0;
    
    /** 缓存未命中次数 */
    private static volatile long missCount = 0;
    
    /** 总请求次数 */
    private static volatile long requestCount = 0;

    private SchemaCache() {
        // 工具类，禁止实例化
    }
    
    /**
     * 缓存条目
     */
    private static class CacheEntry {
        /**
         * The same map object is handed to every caller that hits this entry, so a caller that
         * changes it changes the cached schema too.
         */
        final Map<String, String> schema;
        /**
         * The time of the getSchema call that loaded this entry, in epoch milliseconds; it drives
         * both the TTL check and the oldest-first eviction.
         */
        final long timestamp;
        
        CacheEntry(Map<String, String> schema, long timestamp) {
            this.schema = schema;
            this.timestamp = timestamp;
        }
    }
    
    /**
     * 获取表结构（带缓存）
     * 
     * @param conn 数据库连接
     * @param tableName 表名
     * @return 字段名 -> 字段类型 的映射
     * @throws SQLException 数据库异常
     */
    public static Map<String, String> getSchema(Connection conn, String tableName) throws SQLException {
        // Each call increments requestCount and exactly one of hitCount or missCount. missCount is
        // bumped before the query, so a query that throws still counts as a miss.
        requestCount++;
        long now = System.currentTimeMillis();
        
        // 检查缓存
        CacheEntry entry = cache.get(tableName);
        // The age check is strict. For an entry loaded at 1,000,000 ms, a call at 2,799,999 is a
        // hit (age 1,799,999 < 1,800,000), and a call at 2,800,000 queries again.
        if (entry != null && (now - entry.timestamp) < TTL_MS) {
            hitCount++;
            return entry.schema;
        }
        
        // 缓存未命中，查询数据库
        missCount++;
        // On a miss the fresh result overwrites any stale entry under the same key. An empty
        // result is cached like any other.
        Map<String, String> schema = querySchema(conn, tableName);
        
        // 写入缓存
        cache.put(tableName, new CacheEntry(schema, now));
        
        // 定期清理过期条目
        if (now - lastCleanupTime > CHECK_INTERVAL) {
            // Sweeping happens only on the miss path, so a run of pure hits never triggers it.
            // lastCleanupTime starts at class load.
            cleanupExpiredEntries();
        }
        
        // 检查是否超过最大容量
        if (cache.size() > MAX_ENTRIES) {
            // This runs after the put, so the new entry counts toward the limit. With 501 entries,
            // 100 are removed and 401 remain. The new entry has one of the newest timestamps.
            evictOldEntries();
        }
        
        return schema;
    }
    
    /**
     * 强制刷新指定表的缓存
     * 
     * @param tableName 表名
     */
    public static void invalidate(String tableName) {
        // The next getSchema for this table always queries the database.
        cache.remove(tableName);
    }
    
    /**
     * 清空所有缓存
     */
    public static void invalidateAll() {
        cache.clear();
    }
    
    /**
     * 重置统计计数器
     */
    public static void clearStats() {
        // Only the counters are reset; cached entries stay.
        hitCount = 0;
        missCount = 0;
        requestCount = 0;
    }
    
    /**
     * 获取缓存统计信息
     * 
     * @return 统计信息 Map
     */
    public static Map<String, Object> getStats() {
        Map<String, Object> stats = new java.util.LinkedHashMap<>();
        stats.put("hitCount", hitCount);
        stats.put("missCount", missCount);
        stats.put("requestCount", requestCount);
        stats.put("cacheSize", cache.size());
        // For example, 3 hits out of 4 requests gives "75.00%". With no requests the rate is
        // "N/A", which avoids dividing by zero.
        stats.put("hitRate", requestCount > 0 ? String.format("%.2f%%", hitCount * 100.0 / requestCount) : "N/A");
        return stats;
    }
    
    /**
     * 获取缓存大小
     * 
     * @return 当前缓存条目数
     */
    public static int size() {
        return cache.size();
    }
    
    /**
     * 查询表结构
     */
    private static Map<String, String> querySchema(Connection conn, String tableName) throws SQLException {
        Map<String, String> columns = new java.util.LinkedHashMap<>();
        
        // Rows are read by the labels column_name and column_type. The LinkedHashMap keeps the
        // order the rows arrive in, and a repeated name keeps only its last type.
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("DESCRIBE " + tableName)) {
            
            while (rs.next()) {
                String columnName = rs.getString("column_name");
                String columnType = rs.getString("column_type");
                columns.put(columnName, columnType);
            }
        }
        
        return columns;
    }
    
    /**
     * 清理过期条目
     */
    private static void cleanupExpiredEntries() {
        long now = System.currentTimeMillis();
        // The sweep uses a strict greater-than, so an entry aged exactly TTL_MS survives it, even
        // though getSchema already refetches at that age.
        cache.entrySet().removeIf(entry -> (now - entry.getValue().timestamp) > TTL_MS);
        lastCleanupTime = now;
    }
    
    /**
     * 驱逐写入时间最早的条目
     */
    private static void evictOldEntries() {
        // 找出最旧的条目并移除
        int toRemove = 100; // 每次移除 100 条
        // Sorts every live entry by timestamp, oldest first, and removes the first 100 keys.
        cache.entrySet().stream()
            .sorted((a, b) -> Long.compare(a.getValue().timestamp, b.getValue().timestamp))
            .limit(toRemove)
            .map(Map.Entry::getKey)
            .forEach(cache::remove);
    }
}
