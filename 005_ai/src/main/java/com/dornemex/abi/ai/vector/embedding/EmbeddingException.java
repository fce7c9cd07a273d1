/*
 * Carries an embedding failure's message, optional cause and integer error code to
 * AbstractException; every use in this package passes -1.
 */
package com.dornemex.abi.ai.vector.embedding;

import com.dornemex.abi.common.exception.AbstractException;

public class EmbeddingException extends AbstractException {

    private static final long serialVersionUID = 1L;

    public EmbeddingException(String message, int errorCode) {
        super(message, errorCode);
    }

    public EmbeddingException(String message, Throwable cause, int errorCode) {
        super(message, cause, errorCode);
    }

}
