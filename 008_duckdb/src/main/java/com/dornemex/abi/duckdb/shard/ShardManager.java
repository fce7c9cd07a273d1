/*
 * Picks the shard file each write goes into and keeps shard-key mappings, so a key, once placed,
 * keeps landing in the same file. The shard list is read from the metadata store once in the
 * constructor and then kept in memory; new shards are added both to the store and to that list. A
 * keyed write first tries its stored mapping. Otherwise the smallest shard on disk is reused if
 * the incoming bytes still fit under the target size, or else a new shard is created, and the
 * choice is recorded for the key.
 */
package com.dornemex.abi.duckdb.shard;

import com.dornemex.abi.duckdb.config.ShardConfig;
import com.dornemex.abi.duckdb.config.StorageConfig;
import com.dornemex.abi.duckdb.exception.DuckDBException;
import com.dornemex.abi.duckdb.metadata.DuckDBMetadataStore;
import com.dornemex.abi.duckdb.metadata.MetadataStore;

import java.io.File;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * 主分库管理器
 * 负责分库选择策略
 */
public class ShardManager {

    private final ShardConfig shardConfig;
    private final MetadataStore metadataStore;
    private final StorageConfig storageConfig;

    // 缓存当前所有分库文件列表
    private final List<String> shardFiles;

    /**
     * Null configs fail with NullPointerException before the metadata store is opened.
     */
    public ShardManager(ShardConfig shardConfig, StorageConfig storageConfig) throws DuckDBException {
        this.shardConfig = Objects.requireNonNull(shardConfig);
        this.storageConfig = Objects.requireNonNull(storageConfig);
        this.metadataStore = new DuckDBMetadataStore(storageConfig.getMetadataFilePath());
        // A copy-on-write list lets listShardFiles iterate without the lock while
        // selectShardForWrite appends under it.
        this.shardFiles = new CopyOnWriteArrayList<>(metadataStore.listShardFiles());
    }

    /**
     * 选择写入数据库文件
     * A new choice for a key is recorded in the same step, so that writes of one key at the same
     * time all see the first one's mapping and go into one file.
     * @param shardKey 分库键
     * @param tableName 即将写入的表名
     * @param incomingBytes 即将写入的数据大小（用于预估是否会超过阈值）
     * @return 数据库文件名
     */
    public synchronized String selectShardForWrite(String shardKey, String tableName, long incomingBytes) throws DuckDBException {
        // Null or empty keys skip the lookup and get no mapping, so each such write is placed by
        // size alone.
        if (shardKey != null && !shardKey.isEmpty()) {
            // 已存在该分库键的映射，直接返回已映射的文件（同一分片键必须入同一库文件）
            String mappedFileName = metadataStore.getShardKeyMapping(shardKey);
            // A mapping only counts while its file is still in the in-memory shard list.
            if (mappedFileName != null && shardFiles.contains(mappedFileName)) {
                // 映射有效且文件在分库列表中，直接返回
                return mappedFileName;
            }
            // 映射存在但文件不在分库列表中，清理失效映射并重新分配
            if (mappedFileName != null) {
                metadataStore.deleteShardKeyMapping(shardKey);
            }
        }

        // 尝试复用现有分库：取最小的分库，若能容纳新数据则使用
        long targetSize = shardConfig.getTargetShardSizeBytes();
        // Only the smallest shard is checked: with a 100 MB target, shards of 60 and 90 MB, and 30
        // MB incoming, 60+30=90 fits and the 60 MB file is reused; with 50 MB incoming, 110
        // exceeds the target and a new shard is made.
        String selectedFileName = shardFiles.stream()
                .map(fileName -> new ShardFileInfo(fileName, 
                        getFileSize(storageConfig.getFullPath(fileName))))
                .min(Comparator.comparingLong(info -> info.size))
                .filter(info -> info.size + incomingBytes <= targetSize)
                .map(info -> info.path)
                .orElse(null);

        // 如果没有找到合适的，创建新分库
        if (selectedFileName == null) {
            selectedFileName = createNewShard();
        }

        // Recording inside this synchronized method means a second write of the same key finds
        // this mapping instead of choosing again.
        saveShardKeyMapping(shardKey, selectedFileName, tableName);
        return selectedFileName;
    }

    /**
     * 保存分库键映射关系
     * @param shardKey 分库键
     * @param dbFileName 数据库文件名
     * @param tableName 表名
     */
    public void saveShardKeyMapping(String shardKey, String dbFileName, String tableName) throws DuckDBException {
        if (shardKey != null && !shardKey.isEmpty()) {
            metadataStore.saveShardKeyMapping(shardKey, dbFileName, tableName);
        }
    }

    /**
     * 删除表的分库键映射
     * @param dbFileName 数据库文件名
     * @param tableName 表名
     */
    public void deleteShardKeyMapping(String dbFileName, String tableName) throws DuckDBException {
        // Drops every key mapped to this table in this file.
        metadataStore.deleteShardKeyMappingByTable(dbFileName, tableName);
    }

    /**
     * 获取所有分库文件完整路径
     */
    public List<String> listShardFiles() {
        // Stored entries are names as given to getFullPath; each call builds a new list of full
        // paths.
        return shardFiles.stream()
                .map(storageConfig::getFullPath)
                .collect(Collectors.toList());
    }

    /**
     * 创建新分库，返回分库文件名
     */
    private String createNewShard() throws DuckDBException {
        String fileName = storageConfig.generateShardFileName();
        // Registered in the store before the in-memory list, so a failing addShardFile leaves the
        // list unchanged.
        metadataStore.addShardFile(fileName);
        shardFiles.add(fileName);
        return fileName;
    }

    /**
     * 获取文件大小（字节）
     */
    private long getFileSize(String filePath) {
        File file = new File(filePath);
        // A missing file counts as 0 bytes, so a registered but still unwritten shard looks empty
        // and is picked first.
        return file.exists() ? file.length() : 0;
    }

    /**
     * 从完整文件路径提取文件名
     */
    private String extractFileName(String fullPath) {
        // 取最后一个路径分隔符（/ 或 \）后面的部分
        int lastSep = Math.max(fullPath.lastIndexOf('/'), fullPath.lastIndexOf('\\'));
        // For "a/b\\c.db" the last separator is the backslash, giving "c.db"; a path with no
        // separator is returned whole.
        return lastSep >= 0 ? fullPath.substring(lastSep + 1) : fullPath;
    }

    // 内部类，方便计算
    private static class ShardFileInfo {
        /**
         * Holds the shard name as stored in the list, not the full path used to measure size.
         */
        final String path;
        final long size;

        ShardFileInfo(String path, long size) {
            this.path = path;
            this.size = size;
        }
    }

    public ShardConfig getShardConfig() {
        return shardConfig;
    }

    public StorageConfig getStorageConfig() {
        return storageConfig;
    }
}
