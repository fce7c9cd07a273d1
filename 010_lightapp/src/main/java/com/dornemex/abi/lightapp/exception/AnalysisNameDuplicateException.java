/*
 * Signals a duplicate analysis name with ErrorCode.ANALYSIS_NAME_EXIST (5050003) and no message.
 */
package com.dornemex.abi.lightapp.exception;

public class AnalysisNameDuplicateException extends QingLappException {

  private static final long serialVersionUID = -7814745442982082224L;

  public AnalysisNameDuplicateException() {
    super(ErrorCode.ANALYSIS_NAME_EXIST);
  }
}
