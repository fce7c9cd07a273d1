/*
 * Base checked exception for the app. Each instance pairs the message and/or cause kept by
 * Exception with an integer ErrorCode value, which getErrorCode returns.
 */
package com.dornemex.abi.lightapp.exception;

public class QingLappException extends Exception {

  private static final long serialVersionUID = 914535944741391159L;

  private int _errorCode;

  /**
   * The code-only form leaves both message and cause null.
   */
  public QingLappException(int errorCode) {
    this._errorCode = errorCode;
  }

  public QingLappException(int errorCode, String message, Throwable cause) {
    super(message, cause);
    this._errorCode = errorCode;
  }

  public QingLappException(int errorCode, String message) {
    super(message);
    this._errorCode = errorCode;
  }

  public QingLappException(int errorCode, Throwable cause) {
    super(cause);
    this._errorCode = errorCode;
  }

  public int getErrorCode() {
    return _errorCode;
  }

}
