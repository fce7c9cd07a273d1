/*
 * Exception that hands mldName and the DMO_PERMISSION_EXCEPTION code to its superclass constructor
 * as its only detail.
 */
package com.dornemex.abi.data.exception.dmo;

import com.dornemex.abi.data.exception.AbstractSourceException;

public class DmoPermissionException extends AbstractSourceException {

    public DmoPermissionException(String mldName) {
        super(mldName, ErrorCode.DMO_PERMISSION_EXCEPTION);
    }
}
