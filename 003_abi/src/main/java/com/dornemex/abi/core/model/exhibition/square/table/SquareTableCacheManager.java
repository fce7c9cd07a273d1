/*
 * Keeps built pivot-table page caches between paging requests. Each put serializes a
 * SquareTablePageCache with Kryo into a new temp file and maps the key to that file and its
 * creation time. The file is written before the entry is published. Any file the new entry
 * replaces is deleted, and every hundredth put sweeps expired entries. get returns null for
 * unknown, expired or unreadable keys, and drops the expired and unreadable ones together with
 * their files. Expiry is five minutes, measured from the entry's own timestamp, not from the
 * cached object's createTime.
 */
package com.dornemex.abi.core.model.exhibition.square.table;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.SerializerFactory;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IWriteCall;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 透视表分页缓存管理器（单例）。
 *
 * 管理按 cacheKey 隔离的完整透视表模型缓存，供分页请求复用。
 * 缓存内容经 Kryo 序列化后写入临时文件。
 * 线程安全：使用 ConcurrentHashMap 管理缓存条目，
 * 每个线程使用独立的 Kryo 实例。
 */
public class SquareTableCacheManager {

    /**
     * Created eagerly; with the private constructor, getInstance is the only way to reach it.
     */
    private static final SquareTableCacheManager INSTANCE = new SquareTableCacheManager();

    /** 默认缓存过期时间 5 分钟。 */
    private static final long DEFAULT_TTL_MS = 5 * 60 * 1000L;

    /** 每 put 多少次触发一次清理过期条目。 */
    private static final int CLEANUP_INTERVAL = 100;

    /**
     * The map owns the temp files: each path that removes an entry (put replacing, get, remove,
     * cleanupExpired) also deletes that entry's file.
     */
    private final ConcurrentHashMap<String, CacheEntry> cacheMap = new ConcurrentHashMap<String, CacheEntry>();

    /** put 计数器，用于触发周期性清理。 */
    private volatile int putCount = 0;

    /**
     * 缓存条目：包装文件引用和创建时间。
     */
    private static class CacheEntry {
        private final IFile file;
        /**
         * Wall-clock time at put, taken after the file write finished; isExpired is the only
         * reader.
         */
        private final long createTime;

        CacheEntry(IFile file, long createTime) {
            this.file = file;
            this.createTime = createTime;
        }
    }

    /**
     * 线程安全的 Kryo 工厂，每个线程持有独立的 Kryo 实例。
     *
     * 默认序列化器使用 FieldSerializerFactory，不序列化 transient 字段，且无需注册类。
     */
    private static final ThreadLocal<Kryo> KRYO_LOCAL = new ThreadLocal<Kryo>() {
        @Override
        protected Kryo initialValue() {
            // Kryo instances are not thread-safe, so each thread builds one on first use and
            // reuses it for both put and get.
            Kryo kryo = new Kryo();
            // With registration off, any class reachable from the cache can be written without
            // registering it; Kryo writes class names into the stream instead.
            kryo.setRegistrationRequired(false);
            SerializerFactory.FieldSerializerFactory fsFactory = new SerializerFactory.FieldSerializerFactory();
            // Transient fields are neither written nor restored, so after get they hold only what
            // construction gives them.
            fsFactory.getConfig().setSerializeTransient(false);
            kryo.setDefaultSerializer(fsFactory);
            return kryo;
        }
    };

    private SquareTableCacheManager() {
    }

    public static SquareTableCacheManager getInstance() {
        return INSTANCE;
    }

    /**
     * 生成唯一缓存键。
     *
     * @return 格式：sqtp_{UUID}
     */
    public String generateCacheKey() {
        // A random UUID without its four dashes is 32 hex characters, so every key is 37
        // characters long.
        return "sqtp_" + UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 缓存完整的透视表模型（分页元数据 + 原始数据），写入新的临时文件。
     *
     * @param cacheKey 缓存键
     * @param cache    透视表分页缓存（必须非 null）
     */
    public void put(String cacheKey, final SquareTablePageCache cache) {
        // A fresh file is written on every put, even for an existing key. The map is changed only
        // after the write succeeds, so an IOException leaves any earlier entry for the key in
        // place.
        IFile newFile = FileFactory.newTempFile(TempFileType.EXPORT);
        final Kryo kryo = KRYO_LOCAL.get();
        try {
            newFile.write(new IWriteCall() {
                @Override
                public void call(OutputStream outputStream) throws IOException {
                    Output output = new Output(outputStream);
                    kryo.writeObject(output, cache);
                    // Output buffers internally; without this flush the tail of the serialized
                    // bytes would never reach the file's stream.
                    output.flush();
                }
            }, true);
        } catch (IOException e) {
            // Callers see an unchecked exception, and no map entry is created.
            throw new RuntimeException("SquareTableCacheManager: 序列化写入缓存文件失败", e);
        }

        CacheEntry newEntry = new CacheEntry(newFile, System.currentTimeMillis());
        CacheEntry oldEntry = this.cacheMap.put(cacheKey, newEntry);
        if (null != oldEntry) {
            // 覆盖写入：删除旧文件，防止磁盘泄漏
            deleteFileSafely(oldEntry.file);
        }
        // 周期性清理过期条目，防止 cacheMap 无限增长
        this.putCount++;
        // Sweeps run on put counts 100, 200 and so on; between sweeps, expired entries that are
        // never read stay in the map and on disk.
        if (this.putCount % CLEANUP_INTERVAL == 0) {
            cleanupExpired();
        }
    }

    /**
     * 获取透视表分页缓存。
     * 若缓存已过期或读取失败，删除并返回 null。
     *
     * @param cacheKey 缓存键
     * @return 缓存对象，不存在、已过期或读取失败返回 null
     */
    public SquareTablePageCache get(String cacheKey) {
        if (cacheKey == null) return null;
        CacheEntry entry = this.cacheMap.get(cacheKey);
        if (null == entry) return null;

        // Checked before reading, so stale data is never deserialized; the entry and its file are
        // dropped at once.
        if (isExpired(entry)) {
            this.cacheMap.remove(cacheKey);
            deleteFileSafely(entry.file);
            return null;
        }

        InputStream is = null;
        try {
            is = entry.file.getInputStream();
            Kryo kryo = KRYO_LOCAL.get();
            Input input = new Input(is);
            // The root class is given explicitly, which matches writeObject in put; a new Input
            // wraps each call's stream.
            return kryo.readObject(input, SquareTablePageCache.class);
        } catch (Exception e) {
            // 读取失败时清理同 key 缓存，避免后续请求重复走失败路径
            LogUtil.error("SquareTableCacheManager: 反序列化缓存失败, cacheKey=" + cacheKey, e);
            this.cacheMap.remove(cacheKey);
            deleteFileSafely(entry.file);
            return null;
        } finally {
            if (is != null) {
                try {
                    // A failure to close is ignored because the result has already been produced
                    // or null returned.
                    is.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * 移除指定缓存。
     *
     * @param cacheKey 缓存键
     */
    public void remove(String cacheKey) {
        if (cacheKey == null) return;
        // Removing by key returns the entry only to the caller that removed it, so its file is
        // deleted once.
        CacheEntry entry = this.cacheMap.remove(cacheKey);
        if (null != entry) {
            deleteFileSafely(entry.file);
        }
    }

    /**
     * 清理所有过期的缓存条目。
     */
    private void cleanupExpired() {
        // ConcurrentHashMap iterators are weakly consistent, so sweeping while other threads put
        // or get does not throw, and it.remove drops only the current mapping.
        Iterator<Map.Entry<String, CacheEntry>> it = cacheMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, CacheEntry> mapEntry = it.next();
            if (isExpired(mapEntry.getValue())) {
                it.remove();
                deleteFileSafely(mapEntry.getValue().file);
            }
        }
    }

    /**
     * 检查缓存条目是否已过期。
     */
    private boolean isExpired(CacheEntry entry) {
        // The comparison is strictly greater, so an entry created at t still counts as valid at
        // t+300000 ms and expires one millisecond later.
        return (System.currentTimeMillis() - entry.createTime) > DEFAULT_TTL_MS;
    }

    /**
     * 安全删除缓存文件，捕获异常避免影响主流程。
     */
    private void deleteFileSafely(IFile file) {
        // Tolerates a null file and only logs failures, so cleanup never interrupts put, get or
        // remove.
        try {
            if (null != file) {
                file.delete();
            }
        } catch (Exception e) {
            LogUtil.error("SquareTableCacheManager: 删除缓存文件失败", e);
        }
    }
}
