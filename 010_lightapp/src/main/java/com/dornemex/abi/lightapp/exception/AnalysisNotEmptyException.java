/*
 * Signals a non-empty analysis with code ANALYSIS_NOT_EMPTY (5050011) and no message.
 */
package com.dornemex.abi.lightapp.exception;

public class AnalysisNotEmptyException extends QingLappException {

  public AnalysisNotEmptyException() {
    super(ErrorCode.ANALYSIS_NOT_EMPTY);
  }
}
