/*
 * The kinds of operation an operation log entry can record.
 */
package com.dornemex.abi.oplog.model;

/**
 * 操作日志的操作类型
 */
public enum OpLogActionType {
    NEW,
    EDIT,
    DELETE,
    MOVE,
    IMPORT,
    EXPORT
}
