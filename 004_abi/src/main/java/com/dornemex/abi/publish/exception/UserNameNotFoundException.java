/*
 * Code-only error USER_NAME_NOT_FOUND (2301019), with neither message nor cause.
 */
package com.dornemex.abi.publish.exception;

/**
 * description:用户名为空异常类
 */
public class UserNameNotFoundException extends PublishException {

    private static final long serialVersionUID = -1696658753807802891L;

    public UserNameNotFoundException() {
        super(ErrorCode.USER_NAME_NOT_FOUND);
    }
}
