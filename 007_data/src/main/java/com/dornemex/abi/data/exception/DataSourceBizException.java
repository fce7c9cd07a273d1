package com.dornemex.abi.data.exception;

/**
 * Every constructor passes the full code 2011004 straight to AbstractSourceException, with no band
 * offset added, so the code is the same whichever message or cause is given.
 */
public class DataSourceBizException extends AbstractSourceException {

	private static final long serialVersionUID = -5374967314213986270L;

	public DataSourceBizException() {
		super(2011004);
	}

	public DataSourceBizException(String message) {
		super(message, 2011004);
	}

	public DataSourceBizException(Throwable e) {
		super(e, 2011004);
	}

	public DataSourceBizException(String message, Throwable e) {
		super(message, e, 2011004);
	}
}
