package com.dornemex.abi.ai.recall.model;

/**
 * 召回上下文范围。
 */
public enum RecallScope {
    /**
     * 数据集范围召回：tableId 可以为空。
     */
    SUBJECT,
    /**
     * 表/子表范围召回：tableId 必填，subTableName 可空。
     */
    TABLE,
    /**
     * 字段/计算字段范围召回：tableId 和 fieldName 必填，subTableName 可空。
     */
    FIELD
}
