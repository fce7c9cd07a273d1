/*
 * Reports an invalid meta field through three static factories, each pairing a fixed message with
 * 401200 plus a sub key: 0 for a filter field, 1 when a linkage foreign key does not exist, and 2
 * when no field of the linkage target is used.
 */
package com.dornemex.abi.core.exception;

public class InvalidMetaFieldException extends AnalysisException {
    private static final int FILTER = 0;
    private static final int LINKAGE_NONEXISTENT = 1;
    private static final int LINKAGE_UNUSED = 2;

    private InvalidMetaFieldException(String message, int errorCode) {
        super(message, errorCode);
    }

    public static InvalidMetaFieldException createForFilterField() {
        return new InvalidMetaFieldException("Invalid calculating field.",
                ErrorCode.INVALID_META_FIELD_ + FILTER);
    }

    public static InvalidMetaFieldException
            createForLinkageForeignKeyNotExist() {
        return new InvalidMetaFieldException("ForeignKey not exist.",
                ErrorCode.INVALID_META_FIELD_ + LINKAGE_NONEXISTENT);
    }

    public static InvalidMetaFieldException
            createForLinkageForeignKeyUnused() {
        return new InvalidMetaFieldException("Any field in linkage target unused.",
                ErrorCode.INVALID_META_FIELD_ + LINKAGE_UNUSED);
    }
}
