/*
 * Wraps the cause of a failed file read, so callers can catch it as a
 * SubjectResourceManagementException and still reach the original error.
 */
package com.dornemex.abi.resource.exception;

/**
 * A file could not be read for download; reported as a resource program error.
 */
public class DownloadFileException extends SubjectResourceManagementException {
	private static final long serialVersionUID = -2961478350136614820L;

	public DownloadFileException(Throwable e) {
		super(e);
	}
}
