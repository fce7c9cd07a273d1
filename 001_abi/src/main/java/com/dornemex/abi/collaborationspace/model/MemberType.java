/*
 * Maps member kinds to and from the string stored for them.
 */
package com.dornemex.abi.collaborationspace.model;

/**
 * 协作空间成员类型，value 为持久化的值（FMEMBERTYPE）
 */
public enum MemberType {

    USER("0"),

    ROLE("1");

    private final String value;

    MemberType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Scans the two constants in order; an unknown or null value yields null rather than an
     * exception, e.g. "2" returns null.
     */
    public static MemberType convertFromValue(String value) {
        for (MemberType memberType : values()) {
            if (memberType.value.equals(value)) {
                return memberType;
            }
        }
        return null;
    }
}
