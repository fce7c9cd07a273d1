/*
 * Renders a throwable's full printed stack trace as text, for places that need a string rather
 * than a stream.
 */
package com.dornemex.abi.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常堆栈工具
 */
public class StackTraceUtil {

    private StackTraceUtil() {
    }

    /**
     * 异常的完整堆栈文本（含 cause），与 printStackTrace 的输出相同
     */
    public static String getStackTrace(Throwable t) {
        // A null throwable gives an empty string, so callers can pass a missing cause as is.
        if (t == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}
