/*
 * Wraps a failure while running SQL, keeping the cause and tagging it with EXECUTE_SQL_ERROR
 * (4300101).
 */
package com.dornemex.abi.publish.target.lapp.exception;

public class ExecuteSqlException extends LappException{

	private static final long serialVersionUID = -2478181775778434218L;

	public ExecuteSqlException(String msg, Throwable cause) {
		super(msg, cause, ErrorCode.EXECUTE_SQL_ERROR);
	}

}
