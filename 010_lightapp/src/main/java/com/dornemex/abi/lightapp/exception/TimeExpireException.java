/*
 * Signals an expired time check with code TIME_EXPIRE (5050009) and a fixed message.
 */
package com.dornemex.abi.lightapp.exception;

public class TimeExpireException extends QingLappException {
  
  private static final long serialVersionUID = 8344410657725832948L;

  public TimeExpireException() {
    super(ErrorCode.TIME_EXPIRE, "Time expires！");
  }
}
