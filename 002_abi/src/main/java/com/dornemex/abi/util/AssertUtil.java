/*
 * Throws a new exception of the caller's chosen class when a condition is false.
 */
package com.dornemex.abi.util;

/**
 * 条件断言：条件不成立时抛出指定类型的异常
 */
public class AssertUtil {

    private AssertUtil() {
    }

    /**
     * condition 为 false 时抛出 exceptionClass 的实例（用其无参构造器创建）
     */
    public static void check(boolean condition, Class<? extends Exception> exceptionClass) throws Exception {
        if (!condition) {
            // The exception has no message. Without a no-argument constructor, a reflection
            // exception is thrown instead.
            throw exceptionClass.getDeclaredConstructor().newInstance();
        }
    }
}
