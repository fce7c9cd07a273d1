/*
 * Runs each registered data initializer at most once per version for an account's database and
 * caches, per account id, whether that succeeded. Initializers register into a static EnumMap
 * keyed by their enum constant. initialize reads T_ABI_CONFIG to find which keys already hold
 * their current version, runs the rest in ascending order, and writes each key's version back
 * after it runs. The cache and the table are read once before taking a lock and again while
 * holding it, so a caller that waited sees work another caller already finished. The status cache
 * lives for the process and is never cleared here.
 */
package com.dornemex.abi.common.initialize;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.lock.ILock;
import com.dornemex.abi.common.lock.LockFactory;
import com.dornemex.abi.common.lock.LockRequireException;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.SqlUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 数据初始化管理器，该管理提供了数据初始化的注册和数据初始化。
 *
 */
public class DataInitializeManager {

    /**
     * 数据初始化属性的缓存
     *
     * key: 账套ID
     * value: 数据初始化结果
     */
    private static final Map<String, DataInitializedStatus> initializedResultCache = new ConcurrentHashMap<String, DataInitializedStatus>(16);

    /**
     * 同步代码块锁的名称
     */
    private static final String LOCK_KEY = "data.initialized";

    /**
     * 缓存了所有注册的数据初始化器，使用枚举map能够有效优化查询时间以及空间，不能有效的处理并发新增。
     */
    private static final EnumMap<DataInitializeKeyEnum, IDataInitializer> dataInitializerMap = new EnumMap<DataInitializeKeyEnum, IDataInitializer>(DataInitializeKeyEnum.class);

    public static void registerDataInitializer(IDataInitializer dataInitializer) {
        DataInitializeKeyEnum key = dataInitializer.getKey();
        // A null key is rejected up front because both the EnumMap and the sorting comparator
        // depend on it.
        if (key == null) {
            throw new IllegalArgumentException("The \"getKey\" method must return a DataInitializeKeyEnum value.");
        }
        // A second initializer with the same key is rejected instead of replacing the first, so
        // each key maps to exactly one initializer.
        if (dataInitializerMap.containsKey(key)) {
            throw new IllegalArgumentException("The key \"" + key.name() + "\" already exists and cannot be duplicated.");
        }
        dataInitializerMap.put(dataInitializer.getKey(), dataInitializer);
    }

    /**
     * 获取当前账套的数据初始化结果，缓存中不存在时记为未初始化
     *
     * @return
     */
    private static DataInitializedStatus getInitializedResult(String accoutId) {
        DataInitializedStatus initializedResult = initializedResultCache.get(accoutId);
        // On a miss UNINITIALIZED is stored, so an unknown account counts as not yet initialized
        // and later lookups hit the cache.
        if (initializedResult == null) {
            initializedResult = DataInitializedStatus.UNINITIALIZED;
            initializedResultCache.put(accoutId, initializedResult);
        }
        return initializedResult;
    }

    /**
     * 判断当前账套是否尚未初始化
     *
     * @param accoutId
     * @return
     */
    private static boolean isInitialized(String accoutId) {
        // Returns true while the account is not yet initialized with success (uninitialized or
        // failed); callers rely on that meaning.
        return DataInitializedStatus.INITIALIZED_SUCCESS != getInitializedResult(accoutId);
    }

    private static void setInitialized(DataInitializedStatus initializedResult, String accoutId) {
        // Skips the write when the cached status already matches.
        if (getInitializedResult(accoutId) == initializedResult) {
            return;
        }
        initializedResultCache.put(accoutId, initializedResult);
    }

    /**
     * 进行数据初始化，当缓存中没有成功的初始化结果时才会进行初始化，初始化哪个账套的数据由传入的 initializedbExecutor 连接的数据库决定。
     * 当有多个数据初始化任务时，按照键的顺序依次执行。
     *
     * @param initializedbExecutor 用于初始化数据的DB执行器
     * @throws LockRequireException 获取锁错误
     * @throws InterruptedException 获取锁错误
     * @throws AbstractIntegratedException 数据初始化失败
     * @throws SQLException 数据初始化失败
     */
    public static void initialize(IDBExecutor initializedbExecutor, String accoutId)
            throws LockRequireException, InterruptedException, AbstractIntegratedException, SQLException {
        // Only a cached INITIALIZED_SUCCESS returns at once; a failed account is tried again on
        // the next call.
        if (!isInitialized(accoutId)) {
            return;
        }
        // With nothing registered, the account is marked successful at once; this also keeps
        // loadInitializedKey from building its IN condition with zero keys.
        if (dataInitializerMap.size() == 0) {
            setInitialized(DataInitializedStatus.INITIALIZED_SUCCESS, accoutId);
            LogUtil.info("There is no data initializer.");
            return;
        }

        ILock lock = null;
        try {
            // 先查询一下数据,如果没有需要初始化的数据直接返回
            List<IDataInitializer> dataInitializerList = loadSortedDataInitializer(initializedbExecutor);
            if (dataInitializerList.size() == 0) {
                setInitialized(DataInitializedStatus.INITIALIZED_SUCCESS, accoutId);
                LogUtil.info("There is no data to initialize.");
                return;
            }

            // 获取锁来控制高并发
            lock = LockFactory.createLock(LOCK_KEY);
            lock.lock();

            LogUtil.info("Enter synchronized code block.");
            // Checked again under the lock, because another caller may have recorded success for
            // this account while this one waited.
            if (!isInitialized(accoutId)) {
                return;
            }

            // 再次检查一下数据,上一个线程对数据进行了初始化,这里没有初始化数据就直接返回
            dataInitializerList = loadSortedDataInitializer(initializedbExecutor);
            if (dataInitializerList.size() == 0) {
                setInitialized(DataInitializedStatus.INITIALIZED_SUCCESS, accoutId);
                LogUtil.info("There is no data to initialize.");
                return;
            }

            LogUtil.info("Data initialization started.");
            // 按排好的顺序依次初始化,可以控制多个初始化任务的执行顺序
            for (int i = 0; i < dataInitializerList.size(); i++) {
                IDataInitializer dataInitializer = dataInitializerList.get(i);
                dataInitializer.initialize(initializedbExecutor);
                // A key's version is stored right after its own initializer succeeds, so if a
                // later initializer fails, the earlier ones are skipped on the next attempt.
                insertOrUpdateInitializedResult(dataInitializer.getKey(), initializedbExecutor);
            }
            setInitialized(DataInitializedStatus.INITIALIZED_SUCCESS, accoutId);
            LogUtil.info("Data initialization completed.");
        } catch (Exception e) {
            // Any failure marks the account failed, including one from the unlocked pre-check or
            // from taking the lock, so the next call starts over.
            setInitialized(DataInitializedStatus.INITIALIZED_FAILED, accoutId);
            LogUtil.error("Data initialization failed.", e);
            throw e;
        } finally {
            // Returns before the lock is created skip unlocking, while returns after it still
            // release it.
            if (lock != null) {
                lock.unlock();
            }
        }
    }

    /**
     * 加载数据初始化器，并将数据初始化器进行排序。为了保证每个版本的数据初始化任务只会执行一次，此处加载已经完成初始化的数据初始化任务，排除掉此次不应该执行的任务。
     *
     * @param initializedbExecutor 用于查询数据库中的哪些任务已经初始化
     * @return 根据自定义的顺序进行排好的队列
     */
    private static List<IDataInitializer> loadSortedDataInitializer(IDBExecutor initializedbExecutor) throws AbstractIntegratedException, SQLException {
        List<IDataInitializer> dataInitializers = new ArrayList<IDataInitializer>(10);
        Set<DataInitializeKeyEnum> initializedKeys = loadInitializedKey(initializedbExecutor);
        Iterator<Map.Entry<DataInitializeKeyEnum, IDataInitializer>> iterator = dataInitializerMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<DataInitializeKeyEnum, IDataInitializer> next = iterator.next();
            // A key is dropped only when the table holds its current version; a key stored with
            // another version stays in the list and runs again.
            if (!initializedKeys.contains(next.getKey())) {
                dataInitializers.add(next.getValue());
            }
        }
        // Sorts ascending by order, so RPT_COLLABORATION_INITIALIZER (order 1) runs before
        // QING_COLLABORATION_INITIALIZER (order 2).
        dataInitializers.sort(new Comparator<IDataInitializer>() {
            @Override
            public int compare(IDataInitializer o1, IDataInitializer o2) {
                return o1.getKey().getOrder() - o2.getKey().getOrder();
            }
        });
        return dataInitializers;
    }

    /**
     * 查询数据库中已经初始化的数据初始化器的键
     *
     * @param initializedbExecutor 用于查询数据库
     * @return
     */
    private static Set<DataInitializeKeyEnum> loadInitializedKey(IDBExecutor initializedbExecutor) throws AbstractIntegratedException, SQLException {
        // 查询拼接SQL
        int size = dataInitializerMap.size();
        String sql = "SELECT FKEY, FVALUE FROM T_ABI_CONFIG WHERE FKEY IN ";
        sql = SqlUtil.appendInCondition(sql, size);
        Iterator<DataInitializeKeyEnum> iterator = dataInitializerMap.keySet().iterator();
        // The array has one slot per registered key and is filled in EnumMap order, which is
        // declaration order, matching the count given to appendInCondition.
        String[] params = new String[size];
        int index = 0;
        while (iterator.hasNext()) {
            params[index++] = DataInitializeKeyEnum.toPersistenceValue(iterator.next());
        }
        // 查询数据库结果并处理
        Set<DataInitializeKeyEnum> initializedKeys = initializedbExecutor.query(sql, params, new ResultHandler<Set<DataInitializeKeyEnum>>() {
            @Override
            public Set<DataInitializeKeyEnum> handle(ResultSet rs) throws SQLException {
                Set<DataInitializeKeyEnum> initializedKeys = new HashSet<DataInitializeKeyEnum>(10);
                while (rs.next()) {
                    DataInitializeKeyEnum key = DataInitializeKeyEnum.fromPersistenceValue(rs.getString("FKEY"));
                    // FVALUE holds the version text as bytes, decoded here with the platform
                    // default charset, the same one getBytes uses when writing it. A row whose
                    // stored version differs, say v1 while the key now says v2, is left out, so
                    // that initializer runs again.
                    String version = new String(rs.getBytes("FVALUE"));
                    if (key.getVersion().equals(version)) {
                        initializedKeys.add(key);
                    }
                }
                return initializedKeys;
            }
        });
        return initializedKeys;
    }

    /**
     * 将数据初始化的结果写入数据库
     *
     * @param initializeKey        数据初始化的键
     * @param initializedbExecutor 用于写入数据库
     */
    private static void insertOrUpdateInitializedResult(DataInitializeKeyEnum initializeKey, IDBExecutor initializedbExecutor)
            throws AbstractIntegratedException, SQLException {
        List<Object> params = new ArrayList<Object>(5);
        String sql;
        Date now = new Date();
        // An existing row for the key is updated in place whatever its version. Only a key never
        // recorded gets a new row, with a random UUID id and equal create and update times.
        if (checkHasInitialized(initializeKey, initializedbExecutor)) {
            sql = "UPDATE T_ABI_CONFIG SET FVALUE = ?, FUPDATETIME = ? WHERE FKEY = ? ";

            params.add(initializeKey.getVersion().getBytes());
            params.add(now);
            params.add(DataInitializeKeyEnum.toPersistenceValue(initializeKey));
        } else {
            sql = "INSERT INTO T_ABI_CONFIG (FID, FKEY, FVALUE, FCREATETIME, FUPDATETIME) VALUES (?, ?, ?, ?, ?)";

            params.add(UUID.randomUUID().toString());
            params.add(DataInitializeKeyEnum.toPersistenceValue(initializeKey));
            params.add(initializeKey.getVersion().getBytes());
            params.add(now);
            params.add(now);
        }
        initializedbExecutor.execute(sql, params.toArray());
    }

    /**
     * 检查是否已进行该数据初始化
     *
     * @param key
     * @param initializedbExecutor
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    private static boolean checkHasInitialized(DataInitializeKeyEnum key, IDBExecutor initializedbExecutor)
            throws AbstractIntegratedException, SQLException {
        String sql = "SELECT FKEY, FVALUE FROM T_ABI_CONFIG WHERE FKEY = ? ";
        return initializedbExecutor.query(sql, new Object[]{DataInitializeKeyEnum.toPersistenceValue(key)}, new ResultHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws SQLException {
                // True when at least one row has this key; the stored version is not compared
                // here.
                return rs.next();
            }
        });
    }
}
