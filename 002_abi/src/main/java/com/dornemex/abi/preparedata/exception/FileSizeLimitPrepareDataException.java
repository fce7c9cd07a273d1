/*
 * Wraps a cause as a prepare-data failure carrying FILE_SIZE_LIMIT, code 2101010.
 */
package com.dornemex.abi.preparedata.exception;

public class FileSizeLimitPrepareDataException extends PrepareDataException {

    private static final long serialVersionUID = 2134625908276503762L;

    public FileSizeLimitPrepareDataException(Throwable e) {
        super(e, ErrorCode.FILE_SIZE_LIMIT);
    }

}
