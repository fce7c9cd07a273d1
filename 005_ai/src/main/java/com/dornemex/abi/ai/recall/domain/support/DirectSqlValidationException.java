/*
 * Unchecked exception that carries only a message; query throws it when no engine factory is
 * registered.
 */
package com.dornemex.abi.ai.recall.domain.support;

/**
 * 直接查询请求参数或配置不满足要求时抛出。
 */
public class DirectSqlValidationException extends RuntimeException {

    public DirectSqlValidationException(String message) {
        super(message);
    }
}
