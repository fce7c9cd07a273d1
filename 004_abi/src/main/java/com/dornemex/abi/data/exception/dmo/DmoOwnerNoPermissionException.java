/*
 * Exception for a permission failure tied to one owner, passing ownerName with
 * DMO_OWNER_NO_PERMISSION_EXCEPTION to its superclass.
 */
package com.dornemex.abi.data.exception.dmo;

import com.dornemex.abi.data.exception.AbstractSourceException;

public class DmoOwnerNoPermissionException extends AbstractSourceException {

    public DmoOwnerNoPermissionException(String ownerName) {
        super(ownerName, ErrorCode.DMO_OWNER_NO_PERMISSION_EXCEPTION);
    }
}
