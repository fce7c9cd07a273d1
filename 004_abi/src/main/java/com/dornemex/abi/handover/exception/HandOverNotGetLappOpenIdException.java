/*
 * Raised when the mobile-side logged-in employee id cannot be obtained. It carries only the
 * NOT_GET_LAPP_OPEND_ID code and no message.
 */
package com.dornemex.abi.handover.exception;

/**
 * 无法获取移动端登录员工 id 异常
 *
 * @title HandOverNotGetLappOpenIdException
 * @see com.dornemex.abi.handover.exception
 */
public class HandOverNotGetLappOpenIdException extends HandOverException {

    private static final long serialVersionUID = 1337320789541066828L;

    public HandOverNotGetLappOpenIdException() {
        super(ErrorCode.NOT_GET_LAPP_OPEND_ID);
    }
}
