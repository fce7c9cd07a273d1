/*
 * Raised with code DB_DUPLICATE_HASHCODE, passing the database name as the message key.
 */
package com.dornemex.abi.dbmanage.exception;

public class DBDuplicateHashcodeException extends DBManageException {

  private static final long serialVersionUID = -6622845148576945638L;

  public DBDuplicateHashcodeException(String dbName) {
    super(dbName, ErrorCode.DB_DUPLICATE_HASHCODE);
  }

}
