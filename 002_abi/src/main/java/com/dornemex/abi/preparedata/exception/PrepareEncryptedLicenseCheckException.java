/*
 * License-check failure: one constructor takes a caller-chosen message and code, while the other
 * wraps a cause under the generic PREPAREDATA code, 2199000.
 */
package com.dornemex.abi.preparedata.exception;

public class PrepareEncryptedLicenseCheckException extends PrepareDataException {

    private static final long serialVersionUID = -1771435140546217548L;

    public PrepareEncryptedLicenseCheckException(String message, int errorCode) {
        super(message, errorCode);
    }

    public PrepareEncryptedLicenseCheckException(Throwable e) {
        super(e);
    }

}
