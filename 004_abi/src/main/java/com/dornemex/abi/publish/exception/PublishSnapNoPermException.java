/*
 * Carries a caller message with code PUBLISH_NO_SNAP_CENTER_AUTH (2301017), with no cause and no
 * default text.
 */
package com.dornemex.abi.publish.exception;

/**
 * @description:  异常拒绝类
 */
public class PublishSnapNoPermException extends PublishException {

    public PublishSnapNoPermException(String message) {
        super(message, ErrorCode.PUBLISH_NO_SNAP_CENTER_AUTH);
    }
}
