/*
 * Lists six kinds of knowledge source, each with a one-character code from '0' to '5'. It also
 * says which kinds keep their data as files and gives a fixed order in which the kinds are
 * embedded.
 */
package com.dornemex.abi.ai.recall.enums;

import java.util.Arrays;
import java.util.List;

public enum KnowledgeSourceType {

    GLOBAL_SYNONYM('0'),
    FIELD('1'),
    FIELD_SYNONYM('2'),
    DIM_MEMBER('3'),
    DIM_MEMBER_SYNONYM('4'),
    TABLE('5');

    private final char code;

    KnowledgeSourceType(char code) {
        this.code = code;
    }

    public char getCode() {
        return code;
    }

    public String getCodeStr() {
        return String.valueOf(code);
    }

    /**
     * True for DIM_MEMBER, DIM_MEMBER_SYNONYM and TABLE; the other three kinds return false.
     */
    public boolean isFileStorage() {
        return this == DIM_MEMBER
                || this == DIM_MEMBER_SYNONYM
                || this == TABLE;
    }

    public static KnowledgeSourceType fromCode(char code) {
        for (KnowledgeSourceType t : values()) {
            if (t.code == code) {
                return t;
            }
        }
        throw new IllegalArgumentException("Unknown KnowledgeSourceType code: " + code);
    }

    /**
     * Rejects null or empty text, then looks only at the first character, so "5abc" gives TABLE.
     */
    public static KnowledgeSourceType fromCode(String code) {
        if (code == null || code.isEmpty()) {
            throw new IllegalArgumentException("KnowledgeSourceType code must not be empty");
        }
        return fromCode(code.charAt(0));
    }

    /**
     * Builds a new fixed-size list on each call, with TABLE first and the two dimension-member
     * kinds last.
     */
    public static List<KnowledgeSourceType> getEmbeddingOrder() {
        return Arrays.asList(TABLE, FIELD, GLOBAL_SYNONYM, FIELD_SYNONYM,
                DIM_MEMBER, DIM_MEMBER_SYNONYM);
    }
}
