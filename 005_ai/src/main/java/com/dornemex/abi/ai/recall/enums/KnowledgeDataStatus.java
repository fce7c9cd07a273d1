/*
 * Maps the two storage states of a knowledge record to single-character codes and parses a code
 * back to its state.
 */
package com.dornemex.abi.ai.recall.enums;

/**
 * 知识数据入库状态枚举
 */
public enum KnowledgeDataStatus {

    NEW('0'),
    VECTORIZED('1');

    private final char code;

    KnowledgeDataStatus(char code) {
        this.code = code;
    }

    public char getCode() {
        return code;
    }

    public String getCodeStr() {
        return String.valueOf(code);
    }

    /**
     * Only the first character is compared, so "1x" resolves to VECTORIZED; null, empty or
     * unmatched codes throw IllegalArgumentException.
     */
    public static KnowledgeDataStatus fromCode(String code) {
        if (code == null || code.isEmpty()) {
            throw new IllegalArgumentException("KnowledgeDataStatus code must not be empty");
        }
        for (KnowledgeDataStatus s : values()) {
            if (s.code == code.charAt(0)) {
                return s;
            }
        }
        throw new IllegalArgumentException("Unknown KnowledgeDataStatus code: " + code);
    }
}
