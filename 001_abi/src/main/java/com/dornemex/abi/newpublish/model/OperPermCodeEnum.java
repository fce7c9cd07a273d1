package com.dornemex.abi.newpublish.model;

/**
 * 操作权限编码枚举，使用 2 的幂位掩码表示禁用状态。
 */
public enum OperPermCodeEnum {

    EXPORT(0), // 对应 bitmask 2
    EXPORT_DETAIL(1); // 对应 bitmask 4

    private final int codeValue; // 0, 1, ...

    OperPermCodeEnum(int codeValue) {
        this.codeValue = codeValue;
    }

    /**
     * 获取原始编码值。
     */
    public int getCodeValue() {
        return codeValue;
    }

    /**
     * 获取位掩码，即 2 << codeValue（2^(codeValue+1)）。
     */
    public int getBitMask() {
        // Shifting 2 rather than 1 leaves bit 0 unused. EXPORT (0) gives mask 2, and EXPORT_DETAIL
        // (1) gives mask 4.
        return 2 << codeValue;
    }

    /**
     * 判断给定的 noOperAuth 值是否禁用了当前枚举。
     *
     * @param noOperAuthValue 数据库中存储的 noOperAuth 值。
     * @return 如果当前编码对应的操作被禁用，返回 true；否则 false。
     */
    public boolean isDisabledIn(int noOperAuthValue) {
        // Only this constant's own bit is tested, and other bits are ignored. A value of 6
        // disables both constants.
        return (noOperAuthValue & getBitMask()) != 0;
    }

    /**
     * 判断给定的 noOperAuth 值是否禁用了某个权限编码。
     *
     * @param noOperAuthValue 权限值。
     * @param operCode        操作编码。
     * @return 禁用返回 true，否则 false。
     */
    public static boolean isDisabled(int noOperAuthValue, OperPermCodeEnum operCode) {
        return operCode.isDisabledIn(noOperAuthValue);
    }

    /**
     * 根据原始编码值获取枚举。
     *
     * @param codeValue 数据库或业务层传入的编码值
     * @return 对应的枚举，如果未找到返回 null
     */
    public static OperPermCodeEnum ofCode(int codeValue) {
        for (OperPermCodeEnum e : values()) {
            if (e.getCodeValue() == codeValue) {
                return e;
            }
        }
        return null;
    }

    /**
     * Expects a single mask, not a combined value. A mask of 6 matches nothing and returns null.
     */
    public static OperPermCodeEnum ofBitMask(int bitMask) {
        for (OperPermCodeEnum e : values()) {
            if (e.getBitMask() == bitMask) {
                return e;
            }
        }
        return null;
    }
}
