/*
 * Carries ErrorCode.APPID_VALIDATE_EXCEPTION (5020011) plus a message supplied by the caller that
 * describes the appId failure.
 */
package com.dornemex.abi.lightapp.exception;

public class AppIdValidateException extends QingLappException {
  private static final long serialVersionUID = 8688945346276216134L;

  public AppIdValidateException(String message) {
    super(ErrorCode.APPID_VALIDATE_EXCEPTION, message);
  }
}
