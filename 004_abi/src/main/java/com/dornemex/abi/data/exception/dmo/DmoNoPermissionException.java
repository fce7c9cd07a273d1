/*
 * Exception that carries only the DMO_NO_PERMISSION_EXCEPTION code, with no owner or model name
 * attached.
 */
package com.dornemex.abi.data.exception.dmo;

import com.dornemex.abi.data.exception.AbstractSourceException;

public class DmoNoPermissionException extends AbstractSourceException {

    public DmoNoPermissionException() {
        super(ErrorCode.DMO_NO_PERMISSION_EXCEPTION);
    }
}
