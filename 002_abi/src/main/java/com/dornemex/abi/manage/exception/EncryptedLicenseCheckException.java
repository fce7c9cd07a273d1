/*
 * Reports a failed encrypted license check. Only the message constructor tags
 * ENCRYPTED_LICENSE_CHECK_EXCEPTION; the cause-only constructor inherits THEME_PROGRAM_EXCEPTION.
 */
package com.dornemex.abi.manage.exception;

public class EncryptedLicenseCheckException extends ThemeManagementException {

	private static final long serialVersionUID = -1028268864004976917L;

	public EncryptedLicenseCheckException(String message) {
        super(message,ErrorCode.ENCRYPTED_LICENSE_CHECK_EXCEPTION);
    }

    public EncryptedLicenseCheckException(Throwable e) {
        super(e);
    }
}
