/*
 * Signals a failure to parse a persistent model, always under code MODEL_PARSE (5050006).
 */
package com.dornemex.abi.lightapp.exception;

public class PersistentModelParseException extends QingLappException {

  private static final long serialVersionUID = -1318495579890424080L;

  public PersistentModelParseException() {
    // The no-argument form delegates to the message constructor with a generic text.
    this("Parse persistent model error");
  }

  public PersistentModelParseException(String message) {
    super(ErrorCode.MODEL_PARSE, message);
  }

  public PersistentModelParseException(Throwable cause) {
    super(ErrorCode.MODEL_PARSE, cause);
  }
}
