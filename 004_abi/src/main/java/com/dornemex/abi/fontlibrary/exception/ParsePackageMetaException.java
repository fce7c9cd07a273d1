/*
 * Wraps a packageMeta parse failure with PARSE_PACKAGE_META_FAILED's code but passes no message.
 */
package com.dornemex.abi.fontlibrary.exception;

public class ParsePackageMetaException extends FontLibException {
    public ParsePackageMetaException(final Throwable e) {
        super(e, ErrorCode.PARSE_PACKAGE_META_FAILED.getCode());
    }
}
