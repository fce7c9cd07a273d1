/*
 * Passes the given sub code to the business-source band, so 800 becomes 2040800.
 */
package com.dornemex.abi.data.exception.file;

import com.dornemex.abi.data.exception.AbstractBizSourceException;

public class FileSourceBizSourceException extends AbstractBizSourceException {

	public FileSourceBizSourceException(int subErrorCode) {
		super(subErrorCode);
	}

}
