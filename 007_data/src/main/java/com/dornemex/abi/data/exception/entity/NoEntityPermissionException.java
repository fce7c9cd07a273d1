/*
 * Entity exception with sub code 101, full code 2070101, optionally tagged with the entity path
 * after construction.
 */
package com.dornemex.abi.data.exception.entity;

import com.dornemex.abi.data.exception.AbstractEntityException;

public class NoEntityPermissionException extends AbstractEntityException {

    private static final long serialVersionUID = -7588284125720766808L;

    /**
     * Neither constructor sets this; it stays null unless setEntityFullPath is called before the
     * exception is read.
     */
    private String entityFullPath;

    public NoEntityPermissionException() {
        super(ErrorCode.NO_ENTITY_PERMISSION);
    }

    public NoEntityPermissionException(String detailMessage) {
        super(detailMessage, ErrorCode.NO_ENTITY_PERMISSION);
    }

    public String getEntityFullPath() {
        return entityFullPath;
    }

    public void setEntityFullPath(String entityFullPath) {
        this.entityFullPath = entityFullPath;
    }
}
