/*
 * Two-argument action whose accept may throw the checked exception E.
 */
package com.dornemex.abi.common.function;

/**
 * 可抛出受检异常的 BiConsumer
 */
@FunctionalInterface
public interface BiConsumerWithException<T, U, E extends Exception> {

    void accept(T t, U u) throws E;
}
