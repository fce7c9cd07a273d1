/*
 * Prepare-data exception type that only forwards either a message with a code or a cause to its
 * parent.
 */
package com.dornemex.abi.preparedata.exception;

public class TimingPushEncryptedLicenseException extends PrepareDataException {
    private static final long serialVersionUID = 1872907254726725324L;

    public TimingPushEncryptedLicenseException(String msg, int code) {
        super(msg, code);
    }

    public TimingPushEncryptedLicenseException(Throwable cause) {
        super(cause);
    }
}
