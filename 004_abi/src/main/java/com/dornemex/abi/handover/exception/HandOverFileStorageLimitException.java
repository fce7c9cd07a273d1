/*
 * Signals that the user's file storage has reached its limit. It carries no message, only the
 * QING_FILE_STORAGE_LIMIT code.
 */
package com.dornemex.abi.handover.exception;

/**
 * 此用户文件存储达到上限
 *
 * @title HandOverFileStorageLimitException
 * @see com.dornemex.abi.handover.exception
 */
public class HandOverFileStorageLimitException extends HandOverException {

    private static final long serialVersionUID = 1337320789541066828L;

    public HandOverFileStorageLimitException() {
        super(ErrorCode.QING_FILE_STORAGE_LIMIT);
    }
}
