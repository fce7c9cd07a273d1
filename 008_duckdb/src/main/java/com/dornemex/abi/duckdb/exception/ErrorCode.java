/*
 * Enumerates the error kinds the DuckDB layer reports, each pairing a fixed numeric code with a
 * default English message. Both are set once in the constructor and read through two getters.
 * Callers pass a constant to DuckDBException.of or wrap, sometimes with extra detail.
 */
package com.dornemex.abi.duckdb.exception;

/**
 * DuckDB 错误码定义
 * 统一管理所有错误码
 */
public enum ErrorCode {
    
    // === 连接相关错误 (1xxx) ===
    CONNECTION_ACQUIRE_TIMEOUT(1001, "Timeout waiting for connection"),
    CONNECTION_POOL_CLOSED(1002, "Connection pool is closed"),
    CONNECTION_CREATE_FAILED(1003, "Failed to create connection"),
    
    // === 导入相关错误 (2xxx) ===
    NO_AVAILABLE_SHARD(2001, "No available shard for import"),
    /**
     * Also raised for an unsafe SQL identifier and for a failed CREATE TABLE AS, not only for file
     * imports.
     */
    IMPORT_FAILED(2002, "Failed to import data"),
    DROP_TABLE_FAILED(2003, "Failed to drop table"),
    
    // === 元数据相关错误 (3xxx) ===
    METADATA_DIR_CREATE_FAILED(3001, "Failed to create metadata directory"),
    SHARD_FILE_LIST_FAILED(3002, "Failed to list shard files"),
    SHARD_FILE_ADD_FAILED(3003, "Failed to add shard file"),
    SHARD_KEY_MAPPING_GET_FAILED(3004, "Failed to get shard key mapping"),
    SHARD_KEY_MAPPING_SAVE_FAILED(3005, "Failed to save shard key mapping"),
    SHARD_KEY_MAPPING_DELETE_FAILED(3006, "Failed to delete shard key mapping"),
    
    // === 配置相关错误 (4xxx) ===
    CLIENT_CREATE_FAILED(4001, "Failed to create DuckDB client"),
    DIRECTORY_CREATE_FAILED(4002, "Failed to create directory"),
    CONFIG_LOAD_FAILED(4003, "Failed to load configuration"),
    
    // === 并发控制相关错误 (5xxx) ===
    READ_PERMIT_TIMEOUT(5001, "Timeout acquiring read permit"),
    WRITE_PERMIT_TIMEOUT(5002, "Timeout acquiring write permit"),
    
    // === 系统错误 (9xxx) ===
    UNKNOWN_ERROR(9999, "Unknown error");
    
    /**
     * An explicit number rather than ordinal(), so reordering or inserting constants leaves it
     * unchanged; its leading digit gives the group, e.g. 3005 is a metadata error.
     */
    private final int code;
    private final String message;
    
    ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }
    
    public int getCode() {
        return code;
    }
    
    /**
     * Only the fixed default text; detail such as the rejected identifier is passed separately to
     * DuckDBException.of.
     */
    public String getMessage() {
        return message;
    }
}
