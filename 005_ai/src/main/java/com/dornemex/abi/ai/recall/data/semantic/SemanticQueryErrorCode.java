/*
 * Codes that tell which step of semantic model assembly failed.
 */
package com.dornemex.abi.ai.recall.data.semantic;

/**
 * 语义模型装配的错误码。
 */
public enum SemanticQueryErrorCode {

    SUBJECT_NOT_FOUND,
    SUBJECT_DISABLED,
    SOURCE_TABLE_MODEL_NOT_FOUND,
    ENABLED_TABLE_EMPTY,
    ENABLED_FIELD_EMPTY
}
