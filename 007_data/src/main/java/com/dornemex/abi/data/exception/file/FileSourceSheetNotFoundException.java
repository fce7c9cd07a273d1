/*
 * Carries no message or cause, only sub code 700, full code 2030700.
 */
package com.dornemex.abi.data.exception.file;

import com.dornemex.abi.data.exception.AbstractFileSourceException;

public class FileSourceSheetNotFoundException extends AbstractFileSourceException {

	public FileSourceSheetNotFoundException() {
		super(ErrorCode.SHEET_NOT_FOUND);
	}
}
