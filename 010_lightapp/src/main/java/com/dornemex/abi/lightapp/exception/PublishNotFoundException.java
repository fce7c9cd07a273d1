/*
 * Signals a missing publish record with code PUBLISH_NOT_FOUND (5050008). Its message is localized
 * under the key notFindPublishInfo when the exception is built.
 */
package com.dornemex.abi.lightapp.exception;

import com.dornemex.abi.lightapp.context.ContextManager;
import com.dornemex.abi.lightapp.i18n.Messages;

public class PublishNotFoundException extends QingLappException {

  public PublishNotFoundException() {
    super(ErrorCode.PUBLISH_NOT_FOUND, Messages.getMLS(ContextManager.getIi18nContext(), "notFindPublishInfo", "找不到发布信息"));
  }
}
