/*
 * Raised with code DB_DUPLICATE_NAME; it carries no message key or cause.
 */
package com.dornemex.abi.dbmanage.exception;

public class DBDuplicateNameException extends DBManageException {

  private static final long serialVersionUID = -4314432150250685689L;

  public DBDuplicateNameException() {
    super(ErrorCode.DB_DUPLICATE_NAME);
  }
}
