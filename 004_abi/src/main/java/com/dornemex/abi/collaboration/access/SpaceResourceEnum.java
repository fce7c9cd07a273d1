package com.dornemex.abi.collaboration.access;

/**
 * Selects which ISpaceIdConverter resolves the IDs. Each type used in CheckSpacePermit needs a
 * converter added to SpaceAccessStrategy, or the check throws.
 */
public enum SpaceResourceEnum {
    /**
     * 兼容spaceId
     */
    SPACE,
    /**
     * 主题分类ID
     */
    THEME_GROUP,
    /**
     * 主题ID解析空间ID
     */
    THEME,
    /**
     * 业务标识
     */
    BIZ_TAG,
    /**
     * 元数据
     */
    SCHEMA,
    /**
     * 数据发布
     */
    PUBLISH,
    /**
     * 邮件推送
     */
    EMAIL_PUSH,
    /**
     * 邮件发送者
     */
    EMAIL_SENDER,
    /**
     * LAPP推送
     */
    LAPP_PUSH,
    /**
     * LAPP分类
     */
    LAPP_GROUP,
    /**
     * 卡片组
     */
    CARD_GROUP,
    /**
     * 主题
     */
    SUBJECT,
    /**
     * 资源
     */
    RESOURCE,
    /**
     * 资源目录
     */
    RESOURCE_DIRECTORY,
}
