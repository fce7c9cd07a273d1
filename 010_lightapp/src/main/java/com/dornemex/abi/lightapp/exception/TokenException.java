/*
 * Base for token failures. The constructors that take a code let callers and subclasses such as
 * InvalidTokenException pick any ErrorCode value. The forms that take only a message or a cause
 * fall back to TOKEN_UNKNOWN (5020010).
 */
package com.dornemex.abi.lightapp.exception;

public class TokenException extends QingLappException {

  private static final long serialVersionUID = 1712690840972325794L;

  /**
   * Protected, so only subclasses can combine a code, a message and a cause.
   */
  protected TokenException(int errorCode, String message, Throwable e) {
    super(errorCode, message, e);
  }

  protected TokenException(int errorCode, Throwable e) {
    super(errorCode, e);
  }

  public TokenException(int errorCode, String message) {
    super(errorCode, message);
  }

  public TokenException(int errorCode) {
    super(errorCode);
  }

  public TokenException(Throwable e) {
    super(ErrorCode.TOKEN_UNKNOWN, e);
  }

  public TokenException(String message) {
    super(ErrorCode.TOKEN_UNKNOWN, message);
  }

}
