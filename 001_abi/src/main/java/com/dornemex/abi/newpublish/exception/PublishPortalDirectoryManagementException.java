/*
 * Builds the exceptions the directory domain throws when a rule is broken, each pairing a message
 * with a code from PublishErrorCode. The message-and-code constructor is private. Outside this
 * class, an instance therefore comes either from a static factory, which fixes the code, or from
 * wrapping a cause, which always uses DIR_PROGRAM_ERROR.
 */
package com.dornemex.abi.newpublish.exception;

import com.dornemex.abi.common.exception.AbstractSystemException;

/**
 * 报表发布目录管理异常
 */
public class PublishPortalDirectoryManagementException extends AbstractSystemException {

    /**
     * A fixed serialVersionUID stops Java serialization from computing one from the class shape.
     */
    private static final long serialVersionUID = -7438921065243178504L;

    public PublishPortalDirectoryManagementException(Throwable e) {
        super(e, PublishErrorCode.DIR_PROGRAM_ERROR);
    }

    private PublishPortalDirectoryManagementException(String message, int errorCode) {
        super(message, errorCode);
    }

    public static PublishPortalDirectoryManagementException notFound() {
        return new PublishPortalDirectoryManagementException("发布目录不存在", PublishErrorCode.DIR_NOT_FOUND);
    }

    /**
     * Keeps the not-found code but lets the caller say what was missing, as validateParentExists
     * does for a parent outside the space.
     */
    public static PublishPortalDirectoryManagementException notFound(String message) {
        return new PublishPortalDirectoryManagementException(message, PublishErrorCode.DIR_NOT_FOUND);
    }

    public static PublishPortalDirectoryManagementException nameDuplicate() {
        return new PublishPortalDirectoryManagementException("发布目录名称重复", PublishErrorCode.DIR_NAME_DUPLICATE);
    }

    public static PublishPortalDirectoryManagementException nameDuplicate(String message) {
        return new PublishPortalDirectoryManagementException(message, PublishErrorCode.DIR_NAME_DUPLICATE);
    }

    public static PublishPortalDirectoryManagementException depthExceeded() {
        return new PublishPortalDirectoryManagementException("发布目录层级超过限制", PublishErrorCode.DIR_DEPTH_EXCEEDED);
    }

    public static PublishPortalDirectoryManagementException hasChildren() {
        return new PublishPortalDirectoryManagementException("发布目录下存在子目录，无法删除", PublishErrorCode.DIR_HAS_CHILDREN);
    }

    public static PublishPortalDirectoryManagementException hasRecords() {
        return new PublishPortalDirectoryManagementException("发布目录下存在发布记录，无法删除", PublishErrorCode.DIR_HAS_RECORDS);
    }

    /**
     * Returns true for every instance, wrapped causes included; the base class decides what that
     * status means.
     */
    @Override
    public boolean isExpectedStatus() {
        return true;
    }
}
