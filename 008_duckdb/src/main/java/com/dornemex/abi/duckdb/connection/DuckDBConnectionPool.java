/*
 * Keeps one master DuckDB connection per database path in an access-ordered LinkedHashMap. Callers
 * get handles that wrap a duplicate() of that master, with the session SET settings applied to
 * each duplicate. A reference count per entry marks masters in use, and only entries with a zero
 * count are closed and removed when room is needed for a new path. acquire and release share one
 * ReentrantLock. When every master is busy, acquire waits on idleAvailable until release, a failed
 * duplicate or shutdown signals it, or until the acquire timeout passes.
 */
package com.dornemex.abi.duckdb.connection;

import com.dornemex.abi.duckdb.config.ConnectionPoolConfig;
import com.dornemex.abi.duckdb.exception.DuckDBException;
import com.dornemex.abi.duckdb.exception.ErrorCode;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.duckdb.DuckDBConnection;

/**
 * DuckDB 连接池
 *
 * <p>实现基于 LinkedHashMap 的 LRU 连接池，负责真正的物理连接管理。
 *
 * <h3>职责：</h3>
 * <ul>
 *   <li>连接创建与复用（LRU 策略）</li>
 *   <li>连接池大小控制（超过最大连接数时，淘汰最久未使用的空闲连接）</li>
 *   <li>活跃连接计数（保护使用中的连接不被淘汰）</li>
 *   <li>并发安全（使用 ReentrantLock 保护内部状态，Condition 替代 wait/notify）</li>
 * </ul>
 *
 * <h3>LRU 淘汰策略：</h3>
 * <ul>
 *   <li>连接池达到 maxTotalConnections 时，淘汰最久未使用的"空闲"连接</li>
 *   <li>空闲连接 = activeCount == 0（未被任何逻辑连接引用）</li>
 *   <li>活跃连接 = activeCount > 0（被一个或多个逻辑连接引用），不会被淘汰</li>
 *   <li>淘汰顺序：最长时间未被访问的空闲连接优先淘汰</li>
 * </ul>
 *
 * <h3>使用方式：</h3>
 * <ul>
 *   <li>调用方调用 {@code acquire(dbFilePath)} 获取一个逻辑连接句柄</li>
 *   <li>逻辑连接是为物理主连接调用 {@code duplicate()} 返回的临时连接</li>
 *   <li>调用方在使用完毕后调用 {@code handle.close()} 归还连接池（而非断开物理连接）</li>
 *   <li>物理主连接在连接池的 LRU Map 中保留，直到被 LRU 淘汰或关闭</li>
 * </ul>
 */
public class DuckDBConnectionPool {

    // === Final Fields ===
    private final ConnectionPoolConfig config;
    /**
     * Always a DuckDBConnectionFactory built from the config's properties, because the constructor
     * accepts no other factory.
     */
    private final ConnectionFactory connectionFactory;

    // === 核心数据结构 ===
    /**
     * 主连接 LRU Map。
     * Key: dbFilePath
     * Value: PooledEntry（包含主连接和引用计数）
     */
    private final LinkedHashMap<String, PooledEntry> entries;

    // === 同步原语 ===
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Signalled whenever an entry's count drops to zero and on shutdown; await releases the pool
     * lock while waiting and takes it back before returning.
     */
    private final Condition idleAvailable = lock.newCondition();

    // === 连接会话设置（从 DuckDBConnectionProperties.getInitSqlSettings() 获取）===
    private final Map<String, String> sessionSettings;

    /**
     * 构造连接池
     *
     * @param config 连接池配置
     */
    public DuckDBConnectionPool(ConnectionPoolConfig config) {
        this.config = Objects.requireNonNull(config, "ConnectionPoolConfig cannot be null");
        Objects.requireNonNull(config.getDuckdbProperties(), "DuckDB properties cannot be null");
        this.connectionFactory = new DuckDBConnectionFactory(config.getDuckdbProperties());
        this.entries = createLruMap();
        // These are the same init settings the factory runs on each master, so they run once on
        // the master and again on every duplicate; unmodifiableMap gives a read-only view.
        this.sessionSettings = Collections.unmodifiableMap(
                config.getDuckdbProperties().getInitSqlSettings());
    }

    // === LRU Map 创建 ===
    private LinkedHashMap<String, PooledEntry> createLruMap() {
        // Initial capacity equals the maximum; the true flag orders iteration by access, so get
        // and put move an entry to the end and the iterator starts at the least recently used
        // entry.
        return new LinkedHashMap<String, PooledEntry>(
                config.getMaxTotalConnections(), 0.75f, true) {  // accessOrder=true 启用 LRU

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, PooledEntry> eldest) {
                // Runs after each put. With a maximum of 3 and a fourth entry just added, size 4
                // exceeds 3, so the eldest is closed and removed only if idle; otherwise the map
                // may grow past the limit. Because maybeEvictForNewConnection already brings the
                // size below the maximum before acquire puts, this check is a second guard.
                if (size() > config.getMaxTotalConnections()) {
                    PooledEntry entry = eldest.getValue();
                    // 仅淘汰空闲连接（activeCount == 0）
                    if (entry != null && entry.isIdle()) {
                        closeEntry(entry);
                        return true;  // 允许 LinkedHashMap 移除最老条目
                    }
                }
                return false;  // 不淘汰活跃连接
            }
        };
    }

    // === 核心 API ===

    /**
     * 获取连接句柄（逻辑连接）。
     *
     * <p>流程：
     * <ol>
     *   <li>根据 dbFilePath 从 LRU Map 查找主连接</li>
     *   <li>找不到则创建新主连接并加入 Map（可能触发 LRU 淘汰）</li>
     *   <li>递增主连接的引用计数（activeCount++）</li>
     *   <li>调用主连接的 {@code duplicate()} 创建逻辑连接</li>
     *   <li>返回 {@link DuckDBConnectionHandle} 包装逻辑连接</li>
     * </ol>
     *
     * @param dbFilePath 数据库文件路径
     * @return 连接句柄（调用 close() 归还连接池）
     * @throws DuckDBException      如果连接池已达最大连接数且在超时前无法淘汰（所有连接均活跃），或创建连接失败
     * @throws InterruptedException 如果线程在等待连接可用时被中断
     */
    public DuckDBConnectionHandle acquire(String dbFilePath)
            throws DuckDBException, InterruptedException {
        // A null path fails before the pool lock is taken.
        Objects.requireNonNull(dbFilePath, "dbFilePath");

        lock.lock();
        try {
            // On an access-ordered map, get also marks the entry as most recently used, which
            // protects it from eviction.
            PooledEntry entry = entries.get(dbFilePath);

            if (entry == null) {
                // 需要创建新主连接
                // 先检查是否需要淘汰连接
                maybeEvictForNewConnection();

                // The lock may have been released while waiting; another thread may have created it.
                entry = entries.get(dbFilePath);
                // Re-checks the map because maybeEvictForNewConnection may have released the lock
                // while waiting.
                if (entry == null) {
                    // 创建新主连接
                    Connection masterConn = connectionFactory.createConnection(dbFilePath);
                    // The new entry starts at count 0 but is incremented before the lock is
                    // released, so no other thread can evict it in between.
                    entry = new PooledEntry(masterConn);
                    entries.put(dbFilePath, entry);
                }
            }

            // 递增引用计数（保护主连接不被 LRU 淘汰）
            entry.incrementActive();

            // Declared outside the try so the catch can close a duplicate that was created but
            // whose session settings failed.
            Connection logicalConn = null;
            try {
                // 创建逻辑连接
                logicalConn = ((DuckDBConnection) entry.getConnection()).duplicate();

                // 应用会话设置（per-connection）
                applySessionSettings(logicalConn);
            } catch (SQLException | RuntimeException e) {
                if (logicalConn != null) {
                    try {
                        logicalConn.close();
                    } catch (SQLException ignored) {
                        // 关闭失败无法进一步处理，忽略
                    }
                }
                // Undoes the increment and wakes waiters if the master became idle, so a failed
                // duplicate leaves the count as it was.
                entry.decrementActive();
                if (entry.isIdle()) {
                    idleAvailable.signalAll();
                }
                // A SQLException reaches the outer catch, like one from createConnection, and is
                // wrapped; a RuntimeException passes through unchanged.
                throw e;
            }

            // The handle keeps the path so release can find the same entry again.
            return new DuckDBConnectionHandle(dbFilePath, logicalConn, this);

        } catch (SQLException e) {
            throw DuckDBException.wrap(ErrorCode.CONNECTION_CREATE_FAILED, e);
        } finally {
            // If await was interrupted it has already re-acquired the lock, so this unlock is
            // correct on every exit path.
            lock.unlock();
        }
    }

    /**
     * 释放连接（由 [[com.dornemex.abi.duckdb.connection.DuckDBConnectionHandle]] 调用）。
     *
     * <p>流程：
     * <ol>
     *   <li>关闭逻辑连接</li>
     *   <li>递减主连接的引用计数（activeCount--）</li>
     *   <li>如果连接变为空闲（activeCount == 0），通知等待的线程</li>
     * </ol>
     *
     * <p>注意：此方法不关闭物理主连接，物理连接保留在 LRU Map 中等待复用。
     *
     * @param handle 连接句柄
     */
    public void release(DuckDBConnectionHandle handle) {
        // 1. 关闭逻辑连接
        try {
            // The duplicate is closed outside the pool lock; a close failure is ignored and the
            // count is still decremented.
            handle.reallyClose();
        } catch (SQLException e) {
            // 关闭逻辑连接失败不影响主连接，忽略
        }

        // 2. 递减引用计数
        lock.lock();
        try {
            PooledEntry entry = entries.get(handle.getDbFilePath());
            // Null after shutdown has cleared the map; then no count is changed. The get also
            // counts as an access and refreshes the entry's LRU position.
            if (entry == null) {
                // 主连接已不在池中（如连接池已关闭）
                return;
            }

            entry.decrementActive();

            // 通知等待空闲连接的线程
            if (entry.isIdle()) {
                idleAvailable.signalAll();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * 获取连接池统计信息
     *
     * @return 连接池统计
     */
    public Stats getStats() {
        // Entries with a zero count are idle and the rest active, so active plus idle equals the
        // map size captured here.
        int active = 0;
        int idle = 0;
        for (PooledEntry entry : entries.values()) {
            if (entry.isIdle()) {
                idle++;
            } else {
                active++;
            }
        }
        return new Stats(active, idle, entries.size());
    }

    // === 内部方法 ===

    /**
     * 如果需要为新连接腾出空间，淘汰最久未使用的空闲连接。
     * <p>
     * 如果所有连接都活跃（不可淘汰），则等待连接归还，超时后抛出异常。
     */
    private void maybeEvictForNewConnection() throws DuckDBException, InterruptedException {
        // Example: with a maximum of 4 and 4 entries, needToEvict is (4 - 4) + 1 = 1; if all four
        // masters are active, the loop below waits.
        int maxTotal = config.getMaxTotalConnections();
        if (entries.size() < maxTotal) {
            return;
        }

        // 需要腾出空间，尝试淘汰空闲连接
        int needToEvict = (entries.size() - maxTotal) + 1;
        int evicted = evictIdleConnections(needToEvict);

        if (evicted < needToEvict) {
            // 无法淘汰足够多的空闲连接，所有连接都在使用中
            // 等待直到有连接归还
            long deadline = System.currentTimeMillis() + config.getAcquireTimeoutMillis();
            // The deadline stays fixed, and remaining is recomputed after every wake-up, early or
            // spurious. Each round tries to evict only the shortfall.
            while (evicted < needToEvict) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    // Raised once the full acquire timeout has passed without enough idle masters.
                    throw DuckDBException.of(ErrorCode.CONNECTION_ACQUIRE_TIMEOUT);
                }
                idleAvailable.await(remaining, TimeUnit.MILLISECONDS);
                evicted += evictIdleConnections(needToEvict - evicted);
            }
        }
    }

    /**
     * 淘汰指定最大数量的空闲连接（按 LRU 顺序）。
     *
     * @param maxToEvict 最多淘汰数量
     * @return 实际淘汰的数量
     */
    private int evictIdleConnections(int maxToEvict) {
        // Iteration runs from least to most recently used and skips active entries; removing
        // through the iterator avoids ConcurrentModificationException and does not reorder the
        // map.
        int evicted = 0;
        Iterator<Map.Entry<String, PooledEntry>> it = entries.entrySet().iterator();

        while (evicted < maxToEvict && it.hasNext()) {
            Map.Entry<String, PooledEntry> e = it.next();
            PooledEntry entry = e.getValue();
            if (entry != null && entry.isIdle()) {
                it.remove();
                closeEntry(entry);
                evicted++;
            }
        }
        return evicted;
    }

    /**
     * 关闭连接池条目（关闭物理主连接）。
     */
    private void closeEntry(PooledEntry entry) {
        try {
            // A close failure is swallowed so eviction and shutdown continue with the remaining
            // entries.
            entry.getConnection().close();
        } catch (SQLException e) {
            // 关闭失败无法进一步处理，忽略
        }
    }

    /**
     * 应用会话设置到连接。
     * <p>
     * 使用 Statement.execute() 逐项执行 SET 语句。
     */
    private void applySessionSettings(Connection conn) throws SQLException {
        // Uses the same SET key = 'value' form as the factory, applied to each duplicate before it
        // is handed out.
        if (sessionSettings.isEmpty()) {
            return;
        }
        try (Statement stmt = conn.createStatement()) {
            for (Map.Entry<String, String> entry : sessionSettings.entrySet()) {
                stmt.execute("SET " + entry.getKey() + " = '" + entry.getValue() + "'");
            }
        }
    }

    /**
     * 关闭连接池（释放所有连接）。
     */
    public void shutdown() {
        // Closes every master, including ones with active handles, then clears the map; handles
        // released later find no entry and only close their duplicate.
        lock.lock();
        try {
            for (PooledEntry entry : entries.values()) {
                if (entry != null) {
                    closeEntry(entry);
                }
            }
            entries.clear();
            idleAvailable.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * 连接池统计信息。
     */
    public static final class Stats {
        /**
         * A snapshot of counts taken when getStats ran; it is not updated afterwards.
         */
        private final int activeConnections;
        private final int idleConnections;
        private final int poolSize;

        Stats(int activeConnections, int idleConnections, int poolSize) {
            this.activeConnections = activeConnections;
            this.idleConnections = idleConnections;
            this.poolSize = poolSize;
        }

        public int getActiveConnections() {
            return activeConnections;
        }

        public int getIdleConnections() {
            return idleConnections;
        }

        /**
         * Returns the number of masters in the map at snapshot time.
         */
        public int getLruSize() {
            return poolSize;
        }
    }

    // === 内部数据结构：PooledEntry ===

    /**
     * 主连接池条目，包装物理主连接和引用计数。
     * <p>
     * activeCount 表示当前有多少个逻辑连接引用了此主连接。
     * - activeCount > 0: 活跃连接，不可被 LRU 淘汰
     * - activeCount == 0: 空闲连接，可被 LRU 淘汰
     */
    private static final class PooledEntry {
        private final Connection connection;
        /**
         * Changed only through acquire and release, both of which hold the pool lock while
         * changing it.
         */
        private final AtomicInteger activeCount = new AtomicInteger(0);

        private PooledEntry(Connection connection) {
            this.connection = connection;
        }

        Connection getConnection() {
            return connection;
        }

        boolean isIdle() {
            return activeCount.get() == 0;
        }

        void incrementActive() {
            activeCount.incrementAndGet();
        }

        void decrementActive() {
            activeCount.decrementAndGet();
        }
    }
}
