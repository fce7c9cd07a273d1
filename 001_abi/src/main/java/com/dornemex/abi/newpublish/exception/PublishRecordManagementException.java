/*
 * Builds the exceptions for publish record operations, each with its own code from
 * PublishErrorCode. Factory methods cover a missing record or main publish entry, a duplicate
 * name, an invalid parameter and a denied permission. Unlike the directory exception, its
 * message-and-code constructor is protected, so subclasses can pass other messages and codes.
 */
package com.dornemex.abi.newpublish.exception;

import com.dornemex.abi.common.exception.AbstractSystemException;

/**
 * 发布记录管理异常
 */
public class PublishRecordManagementException extends AbstractSystemException {

    private static final long serialVersionUID = -6351820947183265701L;

    /**
     * Wrapping a cause always assigns PUBLISH_RECORD_PROGRAM_EXCEPTION, whatever the cause is.
     */
    public PublishRecordManagementException(Throwable e) {
        super(e, PublishErrorCode.PUBLISH_RECORD_PROGRAM_EXCEPTION);
    }

    protected PublishRecordManagementException(String message, int errorCode) {
        super(message, errorCode);
    }

    public static PublishRecordManagementException notFound() {
        return new PublishRecordManagementException("发布记录不存在", PublishErrorCode.PUBLISH_RECORD_NOT_FOUND);
    }

    public static PublishRecordManagementException notFound(String message) {
        return new PublishRecordManagementException(message, PublishErrorCode.PUBLISH_RECORD_NOT_FOUND);
    }

    public static PublishRecordManagementException publishNotFound() {
        return new PublishRecordManagementException("发布主记录不存在", PublishErrorCode.PUBLISH_NOT_FOUND);
    }

    public static PublishRecordManagementException nameDuplicate() {
        return new PublishRecordManagementException("发布路径下已存在相同的发布名称", PublishErrorCode.RECORD_NAME_DUPLICATE);
    }

    public static PublishRecordManagementException nameDuplicate(String message) {
        return new PublishRecordManagementException(message, PublishErrorCode.RECORD_NAME_DUPLICATE);
    }

    /**
     * Has no default message, so callers must describe which parameter failed.
     */
    public static PublishRecordManagementException paramInvalid(String message) {
        return new PublishRecordManagementException(message, PublishErrorCode.PUBLISH_RECORD_PARAM_INVALID);
    }

    public static PublishRecordManagementException permissionDenied() {
        return new PublishRecordManagementException("当前用户无权查看该发布记录", PublishErrorCode.PUBLISH_RECORD_PERMISSION_DENIED);
    }

    /**
     * Returns true for all instances, including those wrapping a cause.
     */
    @Override
    public boolean isExpectedStatus() {
        return true;
    }
}
