/*
 * Raised for an unsupported data source; its code is ErrorCode.UNSUPPORT_DATASOURCE (2050000),
 * which AbstractSourceException passes on without adding a base.
 */
package com.dornemex.abi.data.exception;

/**
 * <p>Title: UnSupportDataSourceException.java</p>
 * 
 * <p>Description: 不支持的数据源异常</p>
 *
 */
public class UnSupportDataSourceException extends AbstractSourceException {
    private static final long serialVersionUID = 4088680559865760448L;

    /**
     * @param message .
     */
    public UnSupportDataSourceException(String message) {
        super(message,ErrorCode.UNSUPPORT_DATASOURCE);
    }

}
