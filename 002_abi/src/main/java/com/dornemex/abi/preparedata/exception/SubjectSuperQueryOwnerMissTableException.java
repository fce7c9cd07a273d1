/*
 * Exception for a subject super query whose owning schema lacks the user table; it carries a fixed
 * code and optionally the schema name, which serves as its message.
 */
package com.dornemex.abi.preparedata.exception;

/**
 * 主题超级查询 所属模式中用户表不存在
 */
public class SubjectSuperQueryOwnerMissTableException extends SubjectPrepareDataException {
    private static final long serialVersionUID = -7912864922234531012L;
    private String schemaName;
    public SubjectSuperQueryOwnerMissTableException() {
        super(2101024);
    }
    public SubjectSuperQueryOwnerMissTableException(Throwable cause, String schemaName) {
        super(cause, 2101024);
        this.schemaName = schemaName;
    }

    @Override
    public String getMessage() {
        // Returns null for the no-argument constructor, since only the two-argument form sets the
        // schema name.
        return schemaName;
    }
}
