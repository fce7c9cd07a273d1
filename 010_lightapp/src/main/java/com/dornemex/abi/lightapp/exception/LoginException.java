/*
 * Login failure exception: the public constructors fix the code to LOGIN_ERROR (5010001), while
 * the protected one lets subclasses supply another code.
 */
package com.dornemex.abi.lightapp.exception;

public class LoginException extends QingLappException {

  private static final long serialVersionUID = 2553557786620699103L;

  public LoginException(String message) {
    super(ErrorCode.LOGIN_ERROR, message);
  }

  public LoginException(Throwable e) {
    super(ErrorCode.LOGIN_ERROR, e);
  }

  protected LoginException(int errorCode) {
    super(errorCode);
  }
}
