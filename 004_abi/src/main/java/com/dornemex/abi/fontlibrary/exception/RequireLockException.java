/*
 * Lock acquisition timed out; both forms use FAILED_REQUIRE_LOCK's message and code, and one also
 * keeps the cause.
 */
package com.dornemex.abi.fontlibrary.exception;

public class RequireLockException extends FontLibException {
    public RequireLockException(final Throwable e) {
        super(ErrorCode.FAILED_REQUIRE_LOCK.getMessage(), e, ErrorCode.FAILED_REQUIRE_LOCK.getCode());
    }

    public RequireLockException() {
        super(ErrorCode.FAILED_REQUIRE_LOCK.getMessage(), ErrorCode.FAILED_REQUIRE_LOCK.getCode());
    }
}
