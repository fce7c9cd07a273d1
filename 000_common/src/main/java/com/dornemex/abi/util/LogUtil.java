/*
 * Provides static logging calls that find their caller on the stack and log through the SLF4J
 * logger of that class, so callers need no logger field of their own.
 */
package com.dornemex.abi.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static logging entry of the server. Each message goes to the logger of the class that logs it.
 */
public class LogUtil {

    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private LogUtil() {
    }

    private static Logger logger() {
        // Walks the current thread's stack from the top, skipping frames of this class, so the
        // first other class is the one that called the public method; if none is found, LogUtil's
        // own logger is used. The walk runs on every call, including isDebugEnabled.
        Class<?> caller = WALKER.walk(frames -> frames
                .map(StackWalker.StackFrame::getDeclaringClass)
                .filter(c -> c != LogUtil.class)
                .findFirst()
                .orElse(LogUtil.class));
        return LoggerFactory.getLogger(caller);
    }

    public static boolean isDebugEnabled() {
        return logger().isDebugEnabled();
    }

    public static void debug(String message) {
        logger().debug(message);
    }

    public static void debug(String message, Throwable t) {
        logger().debug(message, t);
    }

    public static void info(String message) {
        logger().info(message);
    }

    public static void info(String message, Throwable t) {
        logger().info(message, t);
    }

    public static void warn(String message) {
        logger().warn(message);
    }

    public static void warn(String message, Throwable t) {
        logger().warn(message, t);
    }

    public static void error(String message) {
        logger().error(message);
    }

    public static void error(Throwable t) {
        // A null throwable logs a null message with no stack trace instead of failing here.
        logger().error(t == null ? null : t.getMessage(), t);
    }

    public static void error(String message, Throwable t) {
        logger().error(message, t);
    }
}
