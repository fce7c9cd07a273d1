/*
 * Maps stored integer codes for a data profile's build state to enum constants, each carrying a
 * numeric code and a display text.
 */
package com.dornemex.abi.ai.dataprofile.model;

public enum DataProfileStatus {

    NOT_BUILT(0, "未建立"),
    BUILDING(1, "建立中"),
    SUCCESS(2, "建立成功"),
    FAILED(3, "建立失败");

    private final int code;
    private final String text;

    DataProfileStatus(int code, String text) {
        this.code = code;
        this.text = text;
    }

    public int getCode() {
        return code;
    }

    public String getText() {
        return text;
    }

    /**
     * Null and any unmatched code both give NOT_BUILT, so of(2) returns SUCCESS while of(7)
     * returns NOT_BUILT.
     */
    public static DataProfileStatus of(Integer code) {
        if (code == null) {
            return NOT_BUILT;
        }
        for (DataProfileStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return NOT_BUILT;
    }
}
