/*
 * Names four vector processing states of a knowledge record with the codes '0' to '3' and parses a
 * code back to its state.
 */
package com.dornemex.abi.ai.recall.enums;

/**
 * 知识向量处理状态枚举
 */
public enum KnowledgeVectorStatus {

    PENDING('0'),
    PROCESSING('1'),
    DONE('2'),
    FAILED('3');

    private final char code;

    KnowledgeVectorStatus(char code) {
        this.code = code;
    }

    public char getCode() {
        return code;
    }

    public String getCodeStr() {
        return String.valueOf(code);
    }

    /**
     * Matches on the first character only, so "2" and "20" both give DONE; null, empty or unknown
     * codes throw IllegalArgumentException.
     */
    public static KnowledgeVectorStatus fromCode(String code) {
        if (code == null || code.isEmpty()) {
            throw new IllegalArgumentException("VectorStatus code must not be empty");
        }
        for (KnowledgeVectorStatus s : values()) {
            if (s.code == code.charAt(0)) {
                return s;
            }
        }
        throw new IllegalArgumentException("Unknown VectorStatus code: " + code);
    }
}
