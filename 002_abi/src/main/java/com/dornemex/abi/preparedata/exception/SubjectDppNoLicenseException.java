/*
 * Wraps a cause under SUBJECT_DPP_NO_LICENSE, code 2101032, with no message of its own.
 */
package com.dornemex.abi.preparedata.exception;

/**
 * DPP暂无授权
 */
public class SubjectDppNoLicenseException extends SubjectPrepareDataException {

    private static final long serialVersionUID = -5900557467179672843L;

    public SubjectDppNoLicenseException(Throwable e) {
        super(e, ErrorCode.SUBJECT_DPP_NO_LICENSE);
    }

}
