/*
 * Signals that an imported map file could not be parsed; each of the four constructors applies the
 * parse error code and differs only in whether it keeps a message, a cause, both or neither.
 */
package com.dornemex.abi.map.imexport.exception;

public class ImportMapFileParseException extends ImExportException {

	private static final long serialVersionUID = -7684444568487932243L;

	public ImportMapFileParseException() {
		super(ErrorCode.IMPORT_MAP_FILE_PARSE);
	}

	public ImportMapFileParseException(String message, Throwable cause) {
		super(message, cause, ErrorCode.IMPORT_MAP_FILE_PARSE);
	}

	public ImportMapFileParseException(Throwable cause) {
		super(cause, ErrorCode.IMPORT_MAP_FILE_PARSE);
	}

	public ImportMapFileParseException(String message) {
		super(message, ErrorCode.IMPORT_MAP_FILE_PARSE);
	}

}
