/*
 * Signals access without permission, with code ILLEGAL_PERMISSION (5050010) and a fixed English
 * message.
 */
package com.dornemex.abi.lightapp.exception;

public class IllegalPermissionException extends QingLappException {
  
  private static final long serialVersionUID = 6026856367897120137L;

  public IllegalPermissionException() {
    super(ErrorCode.ILLEGAL_PERMISSION, "Illegal permission access！");
  }
}
