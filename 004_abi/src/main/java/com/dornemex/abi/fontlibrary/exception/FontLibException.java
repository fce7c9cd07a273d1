/*
 * Root of the font-library exceptions, built on AbstractException; each constructor forwards its
 * arguments unchanged to the matching super constructor.
 */
package com.dornemex.abi.fontlibrary.exception;

import com.dornemex.abi.common.exception.AbstractException;

public class FontLibException extends AbstractException {
    public FontLibException(final String message, final int errorCode) {
        super(message, errorCode);
    }

    public FontLibException(final int errorCode) {
        super(errorCode);
    }

    public FontLibException(final String message, final Throwable throwable, final int errorCode) {
        super(message, throwable, errorCode);
    }

    public FontLibException(final Throwable throwable, final int errorCode) {
        super(throwable, errorCode);
    }

    /**
     * The only form that chooses a code itself: a bare cause gets FONT_LIBRARY_EXCEPTION
     * (40277000) and no message.
     */
    public FontLibException(final Throwable throwable) {
        super(throwable, ErrorCode.FONT_LIBRARY_EXCEPTION.getCode());
    }
}
