/*
 * Names the kinds of dynamically built font-library files. Each has a lowercase tag that is used
 * both in storage keys and when parsing text.
 */
package com.dornemex.abi.filesystem.manager.model;

/**
 * 字体库动态生成的文件类型：字体文件本身，以及按账套生成的 CSS 与 JS（存于 T_ABI_CONFIG，键见 getKey）
 */
public enum DynamicFileTypeEnum {

    FONT("font"),

    CSS("css"),

    JS("js");

    private final String type;

    DynamicFileTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * 按账套区分的存储键
     */
    public String getKey(String accountId) {
        // For CSS and account id a1, the key is "fontlib.dynamic.css.a1".
        return "fontlib.dynamic." + type + "." + accountId;
    }

    /**
     * 不区分大小写；无法识别时返回 null
     */
    public static DynamicFileTypeEnum convert(String type) {
        if (type == null) {
            return null;
        }
        for (DynamicFileTypeEnum fileType : values()) {
            // The input is trimmed on each comparison, so " JS " maps to JS.
            if (fileType.type.equalsIgnoreCase(type.trim())) {
                return fileType;
            }
        }
        return null;
    }
}
