/*
 * Gates database access with two fair semaphores, one for read permits and one for global write
 * permits, both sized from the config and the pool's total connection limit. A fair ReentrantLock
 * per database path makes writes to the same file run one at a time. Callers pair acquireRead with
 * releaseRead, and acquireWrite with releaseWrite on the same thread, because release checks that
 * the current thread holds the file lock. The file-lock map is shared by all writers and pruned on
 * release, so acquireWrite re-checks the lock it obtained against the map.
 */
package com.dornemex.abi.duckdb.connection;

import com.dornemex.abi.duckdb.config.ConcurrencyConfig;
import com.dornemex.abi.duckdb.exception.DuckDBException;
import com.dornemex.abi.duckdb.exception.ErrorCode;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 并发读写控制器
 *
 * <p>职责：
 * <ul>
 *   <li>管理读/写连接的并发访问</li>
 *   <li>通过信号量限制最大读/写连接数，防止连接耗尽</li>
 *   <li>通过每个数据库文件的互斥锁控制写并发</li>
 * </ul>
 *
 * <p>说明：
 * <ul>
 *   <li>读操作：允许多个读连接并发执行（受
 *       {@link ConcurrencyConfig#calculateMaxReadConnections(int)} 计算的信号量限制）</li>
 *   <li>写操作：每个数据库文件同时只允许一个写连接运行（通过
 *       ReentrantLock）</li>
 *   <li>不同数据库的写操作可以并行</li>
 * </ul>
 *
 * @see ConcurrencyConfig
 */
public class ConcurrencyController {

    private final ConcurrencyConfig config;
    private final Semaphore readSemaphore;
    private final Semaphore writeSemaphore;

    /**
     * 每个数据库文件一个互斥锁，确保同一文件的写操作串行执行。
     */
    private final ConcurrentHashMap<String, ReentrantLock> fileLocks = new ConcurrentHashMap<>();

    /**
     * 构造并发控制器
     *
     * @param config              并发配置
     * @param maxTotalConnections 连接池允许的最大总连接数
     */
    public ConcurrencyController(ConcurrencyConfig config, int maxTotalConnections) {
        // A null config falls back to defaults, so later config calls always see a non-null field.
        this.config = config != null ? config : new ConcurrencyConfig();
        int maxRead = this.config.calculateMaxReadConnections(maxTotalConnections);
        int maxWrite = this.config.calculateMaxWriteConnections(maxTotalConnections);
        // Fairness true makes waiting threads receive permits in arrival order instead of letting
        // a newcomer barge ahead of queued threads.
        this.readSemaphore = new Semaphore(maxRead, true);
        this.writeSemaphore = new Semaphore(maxWrite, true);
    }

    /**
     * 构造并发控制器（默认配置）
     *
     * @param maxTotalConnections 连接池允许的最大总连接数
     */
    public ConcurrencyController(int maxTotalConnections) {
        this(new ConcurrencyConfig(), maxTotalConnections);
    }

    /**
     * 获取读操作许可
     *
     * <p>允许多个读操作并发执行，通过信号量限制最大并发数。
     *
     * @throws DuckDBException      如果超过最大等待时间仍未获取到许可
     * @throws InterruptedException 如果线程在等待过程中被中断
     */
    public void acquireRead() throws DuckDBException, InterruptedException {
        // Waits at most getAcquireTimeoutMillis; on a false return no permit is held, so the
        // caller must not call releaseRead after the READ_PERMIT_TIMEOUT exception.
        boolean acquired = readSemaphore.tryAcquire(
                config.getAcquireTimeoutMillis(), TimeUnit.MILLISECONDS);
        if (!acquired) {
            throw DuckDBException.of(ErrorCode.READ_PERMIT_TIMEOUT);
        }
    }

    /**
     * 释放读操作许可
     */
    public void releaseRead() {
        // A Semaphore does not track owners, so this must follow exactly one successful
        // acquireRead or the permit count grows past its configured maximum.
        readSemaphore.release();
    }

    /**
     * 获取写操作许可
     *
     * @param dbFilePath 数据库文件路径
     * @throws DuckDBException      如果超过最大等待时间仍未获取到许可
     * @throws InterruptedException 如果线程在等待过程中被中断
     */
    public void acquireWrite(String dbFilePath) throws DuckDBException, InterruptedException {
        // 先获取全局写许可
        boolean semaphoreAcquired = writeSemaphore.tryAcquire(
                config.getAcquireTimeoutMillis(), TimeUnit.MILLISECONDS);
        // The global permit is taken before the file lock, so a writer waiting on a busy file
        // already occupies one write permit.
        if (!semaphoreAcquired) {
            throw DuckDBException.of(ErrorCode.WRITE_PERMIT_TIMEOUT);
        }

        // 再获取数据库文件级互斥锁
        ReentrantLock fileLock = fileLocks.computeIfAbsent(dbFilePath,
                k -> new ReentrantLock(true));

        try {
            // The total wait can exceed one timeout: with a 1000 ms timeout, a writer may wait up
            // to 1000 ms on the semaphore and another 1000 ms here, plus 1000 ms per retry of the
            // loop below.
            boolean lockAcquired = fileLock.tryLock(
                    config.getAcquireTimeoutMillis(), TimeUnit.MILLISECONDS);
            // The lock may have been removed from the map before tryLock; only the mapped lock counts.
            while (lockAcquired && fileLocks.get(dbFilePath) != fileLock) {
                // Releasing the stale lock lets any thread queued on it reach the same check and
                // move on to the mapped lock.
                fileLock.unlock();
                fileLock = fileLocks.computeIfAbsent(dbFilePath, k -> new ReentrantLock(true));
                lockAcquired = fileLock.tryLock(
                        config.getAcquireTimeoutMillis(), TimeUnit.MILLISECONDS);
            }
            // On timeout, and on interrupt below, the permit taken above is returned so a failed
            // attempt does not keep write capacity.
            if (!lockAcquired) {
                // 文件锁获取失败，释放已获取的全局写许可
                writeSemaphore.release();
                throw DuckDBException.of(ErrorCode.WRITE_PERMIT_TIMEOUT);
            }
        } catch (InterruptedException e) {
            writeSemaphore.release();
            throw e;
        }
    }

    /**
     * 释放写操作许可
     *
     * @param dbFilePath 数据库文件路径
     */
    public void releaseWrite(String dbFilePath) {
        ReentrantLock fileLock = fileLocks.get(dbFilePath);
        // Only the thread holding the mapped lock unlocks it and returns a permit; a call from
        // another thread, or for a path with no mapped lock, does nothing.
        if (fileLock != null && fileLock.isHeldByCurrentThread()) {
            fileLock.unlock();

            // 清理未锁定的文件锁，避免map无限制增长
            fileLocks.compute(dbFilePath, (key, lock) -> {
                if (lock == null) {
                    return null;
                }
                // 如果锁未被任何线程持有且没有等待线程，才移除
                if (!lock.isLocked() && !lock.hasQueuedThreads()) {
                    return null;
                }
                return lock;
            });

            // The permit is returned only after the file lock is released and possibly pruned.
            writeSemaphore.release();
        }
    }
}
