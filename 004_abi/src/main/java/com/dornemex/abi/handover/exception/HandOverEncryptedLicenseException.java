/*
 * Hand-over exception for license encryption failures. The message form keeps the caller's error
 * code, while the cause-only form goes through HandOverException and gets the general HAND_OVER
 * code.
 */
package com.dornemex.abi.handover.exception;

/**
 * 证书加密异常
 *
 * @title HandOverEncryptedLicenseException
 * @see com.dornemex.abi.handover.exception
 */
public class HandOverEncryptedLicenseException extends HandOverException {

    private static final long serialVersionUID = -8477824829087568893L;

    public HandOverEncryptedLicenseException(String message, int errorCode) {
        super(message, errorCode);
    }

    public HandOverEncryptedLicenseException(Throwable sourceException) {
        super(sourceException);
    }
}
