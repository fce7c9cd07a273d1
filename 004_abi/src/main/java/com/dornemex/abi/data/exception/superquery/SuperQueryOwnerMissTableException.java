/*
 * Exception under SQ_OWNER_MISS_TABLE_EXCEPTION that wraps a cause and may also record a schema
 * name, which callers read through getSchemaName.
 */
package com.dornemex.abi.data.exception.superquery;

import com.dornemex.abi.data.exception.AbstractSourceException;

/**
 * 主体数据中心表不存在异常
 *
 */
public class SuperQueryOwnerMissTableException extends AbstractSourceException {
    /**
     * schema名称
     */
    private String schemaName;

    private static final long serialVersionUID = -4892192208901374665L;

    /**
     * Leaves schemaName null, so getSchemaName returns null for exceptions built this way.
     */
    public SuperQueryOwnerMissTableException(Throwable cause) {
        super(cause,ErrorCode.SQ_OWNER_MISS_TABLE_EXCEPTION);
    }

    public SuperQueryOwnerMissTableException(Throwable cause, String schemaName) {
        super(cause,ErrorCode.SQ_OWNER_MISS_TABLE_EXCEPTION);
        this.schemaName = schemaName;
    }

    public String getSchemaName() {
        return schemaName;
    }
}
