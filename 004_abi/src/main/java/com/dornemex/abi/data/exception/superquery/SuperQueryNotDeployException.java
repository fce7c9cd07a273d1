/*
 * Wraps a cause under SQ_NOT_DEPLOY_EXCEPTION; with no message constructor, the cause is the only
 * detail it carries.
 */
package com.dornemex.abi.data.exception.superquery;

import com.dornemex.abi.data.exception.AbstractSourceException;

public class SuperQueryNotDeployException extends AbstractSourceException {

    private static final long serialVersionUID = 3833253772788183141L;

    public SuperQueryNotDeployException(Throwable cause) {
        super(cause,ErrorCode.SQ_NOT_DEPLOY_EXCEPTION);
    }

}
