/*
 * Exception under SQ_MISS_TABLE_EXCEPTION that wraps a cause and may also keep a schema name,
 * which getSchemaName returns to callers.
 */
package com.dornemex.abi.data.exception.superquery;

import com.dornemex.abi.data.exception.AbstractSourceException;

/**
 * 数据中心元数据话对象不存在异常
 *
 */
public class SuperQueryTableNotFoundException extends AbstractSourceException {

    /**
     * schema名称
     */
    private String schemaName;

    private static final long serialVersionUID = 8515660817909283224L;

    /**
     * With this constructor, schemaName is never set, so callers must handle a null from
     * getSchemaName.
     */
    public SuperQueryTableNotFoundException(Throwable cause) {
        super(cause,ErrorCode.SQ_MISS_TABLE_EXCEPTION);
    }

    public SuperQueryTableNotFoundException(Throwable cause, String schemaName) {
        super(cause,ErrorCode.SQ_MISS_TABLE_EXCEPTION);
        this.schemaName = schemaName;
    }

    public String getSchemaName() {
        return schemaName;
    }
}
