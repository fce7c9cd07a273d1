/*
 * Names the two recall channels and parses a channel name into one, with KWORK as the fallback.
 */
package com.dornemex.abi.ai.recall.enums;

/**
 * 渠道类型枚举
 *
 */
public enum ChannelType {

    /**
     * 空间推荐渠道
     */
    ABI,
    /**
     * 星瀚渠道（默认）
     */
    KWORK;

    public static ChannelType fromString(String value) {
        if (value == null || value.isEmpty()) {
            return KWORK;
        }
        // Case is ignored, but a name matching neither constant throws IllegalArgumentException.
        return ChannelType.valueOf(value.toUpperCase());
    }
}
