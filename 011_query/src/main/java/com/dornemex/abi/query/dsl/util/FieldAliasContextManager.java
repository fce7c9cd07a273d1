/*
 * Keeps a per-thread stack of alias prefixes so nested query-building code can qualify field names
 * with the innermost alias in effect. Callers pair enterContext with exitContext around each
 * scope, and getAliasedFieldName reads only the top of the stack through buildAlias. The stack
 * lives in a ThreadLocal, so each thread sees only its own scopes.
 */
package com.dornemex.abi.query.dsl.util;

import java.util.ArrayDeque;
import java.util.Deque;

public class FieldAliasContextManager {

    /**
     * Created lazily by enterContext on a thread's first push; absent again after clearContext.
     */
    private static final ThreadLocal<Deque<String>> ALIAS_CONTEXT_STACK = new ThreadLocal<>();
    private static final String ALIAS_SEPARATOR = "_";

    /**
     * 进入一个新的别名作用域，将别名压入栈顶。
     * @param alias 要压入堆栈的别名
     */
    public static void enterContext(String alias) {
        Deque<String> contextStack = ALIAS_CONTEXT_STACK.get();
        if (contextStack == null) {
            contextStack = new ArrayDeque<>();
            ALIAS_CONTEXT_STACK.set(contextStack);
        }

        // A null alias keeps the enclosing alias, so the matching exitContext pops only this scope.
        if (alias == null) {
            // With an empty stack the pushed value is the empty string, which buildAlias treats as
            // no prefix, so field names pass through unchanged.
            alias = contextStack.isEmpty() ? "" : contextStack.peek();
        }
        contextStack.push(alias);
    }

    /**
     * 退出当前的别名作用域，从栈顶弹出一个别名。
     * 如果堆栈为null或为空，则清理ThreadLocal。
     */
    public static void exitContext() {
        Deque<String> contextStack = ALIAS_CONTEXT_STACK.get();

        // Popping the last element leaves an empty deque bound to the thread; only an exit on an
        // already empty or absent stack removes it.
        if (contextStack != null && !contextStack.isEmpty()) {
            // 移除栈顶元素，从而退出当前作用域
            contextStack.pop();
        } else {
            // 当调用exitContext时，若堆栈为null或为空，就调用clear
            clearContext();
        }
    }

    /**
     * 使用当前作用域内的栈顶别名为字段生成完整的别名。
     * 如果当前无别名作用域，则返回原始字段名。
     * @param fieldName 原始字段名。
     * @return 经过别名处理的完整字段名，或者原始字段名。
     */
    public static String getAliasedFieldName(String fieldName) {
        Deque<String> contextStack = ALIAS_CONTEXT_STACK.get();
        if (contextStack != null && !contextStack.isEmpty()) {
            // 获取栈顶元素
            String currentAlias = contextStack.peek();

            // 拼接并返回
            return buildAlias(currentAlias, fieldName);
        }
        return fieldName;
    }

    public static String buildAlias(String alias, String fieldName) {
        if (alias == null || alias.isEmpty()) {
            return fieldName;
        }

        // For example, alias t1 and field name give t1_name.
        return alias + ALIAS_SEPARATOR + fieldName;
    }

    /**
     * 清理当前线程的ThreadLocal变量，防止内存泄漏。
     * 这应该在线程工作完成时调用，例如在请求结束时。
     */
    public static void clearContext() {
        ALIAS_CONTEXT_STACK.remove();
    }
}
