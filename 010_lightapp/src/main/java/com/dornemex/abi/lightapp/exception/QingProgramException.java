/*
 * Generic program failure under PROGRAM_EXCEPTION (5050001), built either from a message or by
 * wrapping a cause.
 */
package com.dornemex.abi.lightapp.exception;

public class QingProgramException extends QingLappException {

  private static final long serialVersionUID = 1674728962104550248L;

  public QingProgramException(String errorMessage) {
    super(ErrorCode.PROGRAM_EXCEPTION, errorMessage);
  }

  public QingProgramException(Throwable cause) {
    super(ErrorCode.PROGRAM_EXCEPTION, cause);
  }
}
