/*
 * Keeps a fixed data directory and metadata file name, falling back to defaults for null or empty
 * input. It also joins paths with "/" and generates random shard file names.
 */
package com.dornemex.abi.duckdb.config;

import java.util.UUID;

/**
 * 存储配置（数据目录、元数据文件名等）
 */
public class StorageConfig {
    
    /**
     * 默认数据目录
     */
    public static final String DEFAULT_DATA_DIR = "./duckdb_data";
    
    /**
     * 默认元数据文件名
     */
    public static final String DEFAULT_METADATA_FILE = "metadata.duckdb";
    
    private final String dataDir;
    private final String metadataFileName;

    public StorageConfig() {
        this(DEFAULT_DATA_DIR, DEFAULT_METADATA_FILE);
    }
    
    public StorageConfig(String dataDir, String metadataFileName) {
        // A null or empty directory becomes "./duckdb_data", so the path helpers never see a null
        // directory.
        this.dataDir = (dataDir != null && !dataDir.isEmpty()) ? dataDir : DEFAULT_DATA_DIR;
        this.metadataFileName = (metadataFileName != null && !metadataFileName.isEmpty()) 
            ? metadataFileName : DEFAULT_METADATA_FILE;
    }

    public String getDataDir() {
        return dataDir;
    }
    
    /**
     * 获取元数据文件完整路径
     */
    public String getMetadataFilePath() {
        return dataDir + "/" + metadataFileName;
    }
    
    /**
     * 使用 UUID 生成新的分片文件名
     * 格式：shard_{UUID}.duckdb
     */
    public String generateShardFileName() {
        // Removing the four hyphens leaves 32 hex digits, so names look like shard_ followed by 32
        // hex digits and ".duckdb".
        String uuid = UUID.randomUUID().toString().replace("-", "");
        return "shard_" + uuid + ".duckdb";
    }
    
    /**
     * 获取分片文件完整路径
     */
    public String getFullPath(String fileName) {
        // This is a substring test: a name containing the directory text anywhere is returned
        // unchanged. A bare name such as "a.duckdb" becomes "./duckdb_data/a.duckdb", any other
        // name with a separator is returned as is, and a null name throws NullPointerException.
        if (fileName.contains(dataDir)) {
            return fileName;
        }
        if (!fileName.contains("/") && !fileName.contains("\\")) {
            return dataDir + "/" + fileName;
        }
        return fileName;
    }
}
