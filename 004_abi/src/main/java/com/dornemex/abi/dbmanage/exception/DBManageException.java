/*
 * Base exception for database-management errors, forwarding message keys, causes and numeric codes
 * to AbstractException. The public constructors that take only a cause or only a message fall back
 * to the generic DBINFO code. Subclasses choose specific codes through the protected and int
 * constructors.
 */
package com.dornemex.abi.dbmanage.exception;

import com.dornemex.abi.common.exception.AbstractException;

public class DBManageException extends AbstractException {

  private static final long serialVersionUID = 368708169270614927L;

  protected DBManageException(String msgKey, Throwable e, int errorCode) {
    super(msgKey, e, errorCode);
  }

  protected DBManageException(Throwable e, int errorCode) {
    super(e, errorCode);
  }

  protected DBManageException(String msgKey, int errorCode) {
    super(msgKey, errorCode);
  }

  public DBManageException(int errorCode) {
    super(errorCode);
  }

  public DBManageException(Throwable e) {
    super(e, ErrorCode.DBINFO);
  }

  public DBManageException(String message) {
    super(message, ErrorCode.DBINFO);
  }
}
