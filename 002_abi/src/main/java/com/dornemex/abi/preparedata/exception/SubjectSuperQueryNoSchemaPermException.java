/*
 * Exception for a subject super query that lacks permission on a schema; it carries a fixed error
 * code and optionally an owner name, which getMessage returns in place of any message text.
 */
package com.dornemex.abi.preparedata.exception;

/**
 * 主题超级查询 Schema 无授权异常
 */
public class SubjectSuperQueryNoSchemaPermException extends SubjectPrepareDataException {
    private static final long serialVersionUID = -73725736162851124L;
    private String ownerName;

    public SubjectSuperQueryNoSchemaPermException() {
        super(2101022);
    }

    public SubjectSuperQueryNoSchemaPermException(Throwable cause) {
        super(cause, 2101022);
    }

    public SubjectSuperQueryNoSchemaPermException(Throwable cause, String ownerName) {
        super(cause, 2101022);
        this.ownerName = ownerName;
    }

    @Override
    public String getMessage() {
        // The message is the owner name alone, so it is null when the exception was built without
        // one.
        return ownerName;
    }
}
