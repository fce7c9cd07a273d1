/*
 * Wraps a model parsing failure and its cause in the base integrated exception, tagged with the
 * fixed error code below.
 */
package com.dornemex.abi.newdashboard.exception;

import com.dornemex.abi.common.exception.AbstractIntegratedException;

public class ModelParsingException extends AbstractIntegratedException{
    private static final int ERROR_CODE = 3030001;

    public ModelParsingException(String message, Throwable cause) {
        super(message, cause, ERROR_CODE);
    }
}
