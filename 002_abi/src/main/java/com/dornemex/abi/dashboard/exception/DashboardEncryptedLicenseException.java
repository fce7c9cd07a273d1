/*
 * Dashboard exception subtype that hands either a message with a numeric code, or a wrapped cause,
 * straight to DashboardException.
 */
package com.dornemex.abi.dashboard.exception;

public class DashboardEncryptedLicenseException extends DashboardException {
    private static final long serialVersionUID = -5684140547726452608L;

    public DashboardEncryptedLicenseException(String msg, int code) {
        super(msg, code);
    }

    public DashboardEncryptedLicenseException(Throwable cause) {
        super(cause);
    }

}
