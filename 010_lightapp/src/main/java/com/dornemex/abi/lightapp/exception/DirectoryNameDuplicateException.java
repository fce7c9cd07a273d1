/*
 * Signals a duplicate directory name with code DIRECTORY_NAME_EXIST (5050004). Its message is
 * resolved when the exception is built, through Messages.getMLS with the current i18n context, the
 * key duplicateDirectoryName and a Chinese text.
 */
package com.dornemex.abi.lightapp.exception;

import com.dornemex.abi.lightapp.context.ContextManager;
import com.dornemex.abi.lightapp.i18n.Messages;

public class DirectoryNameDuplicateException extends QingLappException {

  private static final long serialVersionUID = -7814745442982082224L;

  public DirectoryNameDuplicateException() {
    super(ErrorCode.DIRECTORY_NAME_EXIST, Messages.getMLS(ContextManager.getIi18nContext(), "duplicateDirectoryName", "目录名称重复"));
  }
}
