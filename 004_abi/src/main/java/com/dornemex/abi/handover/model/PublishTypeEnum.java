package com.dornemex.abi.handover.model;

/**
 * publish type
 *
 * @title PublishTypeEnum
 * @see com.dornemex.abi.handover.model
 */
public enum PublishTypeEnum {
    /**
     * 发布
     */
    PUBLISH,

    /**
     * 推送
     */
    PUSH
}
