/*
 * Signals a directory name that is too long, with code DIRECTORY_NAME_TO_LONG (5050012). The
 * message is resolved when the exception is built, under the key directoryNameToLong, and its
 * Chinese text states a 50-character limit.
 */
package com.dornemex.abi.lightapp.exception;

import com.dornemex.abi.lightapp.context.ContextManager;
import com.dornemex.abi.lightapp.i18n.Messages;

public class DirectoryNameToLongException extends QingLappException {

  public DirectoryNameToLongException() {
    super(ErrorCode.DIRECTORY_NAME_TO_LONG, Messages.getMLS(ContextManager.getIi18nContext(), "directoryNameToLong", "目录名称不能超过50个字符"));
  }
}
