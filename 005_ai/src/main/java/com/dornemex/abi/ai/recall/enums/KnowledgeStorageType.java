/*
 * Codes where a knowledge record's structured data lives, database or file, as '0' or '1', and
 * parses those codes back.
 */
package com.dornemex.abi.ai.recall.enums;

/**
 * 知识存储类型枚举
 * DB  = 0：结构化数据保存在数据库（FIELD/FIELD_SYNONYM/GLOBAL_SYNONYM）
 * FILE = 1：结构化数据保存在外部存储/文件系统（DIM_MEMBER/DIM_MEMBER_SYNONYM/TABLE）
 */
public enum KnowledgeStorageType {

    DB('0'),
    FILE('1');

    private final char code;

    KnowledgeStorageType(char code) {
        this.code = code;
    }

    public char getCode() {
        return code;
    }

    public String getCodeStr() {
        return String.valueOf(code);
    }

    /**
     * Scans both constants; any other character, such as '2', throws IllegalArgumentException.
     */
    public static KnowledgeStorageType fromCode(char code) {
        for (KnowledgeStorageType t : values()) {
            if (t.code == code) {
                return t;
            }
        }
        throw new IllegalArgumentException("Unknown KnowledgeStorageType code: " + code);
    }

    /**
     * Rejects null or empty text, then delegates using the first character only.
     */
    public static KnowledgeStorageType fromCode(String code) {
        if (code == null || code.isEmpty()) {
            throw new IllegalArgumentException("KnowledgeStorageType code must not be empty");
        }
        return fromCode(code.charAt(0));
    }
}
