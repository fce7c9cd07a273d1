/*
 * A TokenException for a rejected access token, using TOKEN_INVALID (5020002) and a fixed message.
 */
package com.dornemex.abi.lightapp.exception;

public class InvalidTokenException extends TokenException {

  private static final long serialVersionUID = -5354759358377736927L;

  public InvalidTokenException() {
    super(ErrorCode.TOKEN_INVALID, "Invalid accessToken");
  }
}
