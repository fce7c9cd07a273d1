/*
 * Base for multidimensional database service errors. Both constructors pass a message or a cause,
 * together with a sub error code, to AbstractMDDSourceException.
 */
package com.dornemex.abi.data.exception.mdd;

import com.dornemex.abi.data.exception.AbstractMDDSourceException;

/**
 * 多维数据库服务访问异常的基类
 */
public abstract class AbstractMDDException extends AbstractMDDSourceException {

	private static final long serialVersionUID = 1L;

	public AbstractMDDException(String message, int subErrorCode) {
		super(message, subErrorCode);
	}

	public AbstractMDDException(Throwable e, int subErrorCode) {
		super(e, subErrorCode);
	}
}
