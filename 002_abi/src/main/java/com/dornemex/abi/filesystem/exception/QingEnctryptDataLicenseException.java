/*
 * Checked exception that carries only a message and no cause, so callers must declare or catch it.
 */
package com.dornemex.abi.filesystem.exception;

/**
 * Thrown when an encrypted model may not be read or written without a licence.
 */
public class QingEnctryptDataLicenseException extends Exception {

    private static final long serialVersionUID = -2035764480931286317L;

    public QingEnctryptDataLicenseException(String message) {
        super(message);
    }
}
