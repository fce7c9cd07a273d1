/*
 * Signals a bad request parameter with code ILLEGAL_ARGUMENT (5050002). WebApiController sends it
 * for a blank publishId.
 */
package com.dornemex.abi.lightapp.exception;

public class LappIllegalArgumentException extends QingLappException {

  private static final long serialVersionUID = 2970643624386791317L;

  public LappIllegalArgumentException() {
    super(ErrorCode.ILLEGAL_ARGUMENT, "parameter error");
  }
}
