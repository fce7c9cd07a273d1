/*
 * Entity exception with sub code 103, full code 2070103, that can also carry the full path of the
 * entity involved, set after construction.
 */
package com.dornemex.abi.data.exception.entity;

import com.dornemex.abi.data.exception.AbstractEntityException;

public class EntityNotSupportAnalysisException extends AbstractEntityException {

    private static final long serialVersionUID = -7588284125720766808L;

    /**
     * No constructor sets this, so it stays null until setEntityFullPath is called; throwers that
     * want it reported must set it before throwing.
     */
    private String entityFullPath;

    public EntityNotSupportAnalysisException() {
        super(ErrorCode.ENTITY_NOT_SUPPORT_QINGANALYSIS);
    }

    public EntityNotSupportAnalysisException(String detailMessage) {
        super(detailMessage, ErrorCode.ENTITY_NOT_SUPPORT_QINGANALYSIS);
    }

    public void setEntityFullPath(String entityFullPath) {
        this.entityFullPath = entityFullPath;
    }

    public String getEntityFullPath() {
        return entityFullPath;
    }
}
