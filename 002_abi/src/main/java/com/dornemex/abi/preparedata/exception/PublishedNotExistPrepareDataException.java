/*
 * Marks a missing published data set with code 2103001, either wrapping a cause or with none;
 * neither constructor sets a message.
 */
package com.dornemex.abi.preparedata.exception;

/**
 * Published数据集不存在
 */
public class PublishedNotExistPrepareDataException extends PublishedPrepareDataException {

    private static final long serialVersionUID = -77149366602478365L;

    public PublishedNotExistPrepareDataException(Throwable cause) {
        super(cause, ErrorCode.PUBLISHED_NOT_EXIST);
    }
    
    public PublishedNotExistPrepareDataException() {
        super(ErrorCode.PUBLISHED_NOT_EXIST);
    }
    
}
