/*
 * Wraps a cause under SUBJECT_DPP_ENCRYPTED_LICENSE_ERROR, code 2101035, optionally with a
 * message. Unlike PrepareEncryptedLicenseCheckException, it gives callers no way to choose the
 * code.
 */
package com.dornemex.abi.preparedata.exception;

/**
 * 加密许可校验异常
 */
public class SubjectPresetEncryptedLicenseException extends SubjectPrepareDataException {

    private static final long serialVersionUID = -5900557467179672843L;

    public SubjectPresetEncryptedLicenseException(Throwable e) {
        super(e, ErrorCode.SUBJECT_DPP_ENCRYPTED_LICENSE_ERROR);
    }
    
    public SubjectPresetEncryptedLicenseException(String message,Throwable e) {
        super(message,e, ErrorCode.SUBJECT_DPP_ENCRYPTED_LICENSE_ERROR);
    }

}
