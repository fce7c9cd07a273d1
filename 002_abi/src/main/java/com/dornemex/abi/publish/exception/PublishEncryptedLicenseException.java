/*
 * Publish exception that either takes a message and error code from the caller or wraps another
 * throwable.
 */
package com.dornemex.abi.publish.exception;

public class PublishEncryptedLicenseException extends PublishException {

    private static final long serialVersionUID = -4141068921546810797L;

    public PublishEncryptedLicenseException(String message, int errorCode) {
        super(message, errorCode);
    }

    public PublishEncryptedLicenseException(Throwable e) {
        super(e);
    }
}
