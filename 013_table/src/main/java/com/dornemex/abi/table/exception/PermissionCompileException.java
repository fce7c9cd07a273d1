/*
 * Unchecked exception thrown by PermissionExprCompiler when a rule cannot be compiled: an
 * unsupported value source, or a system variable whose name is empty, unknown or has no value.
 */
package com.dornemex.abi.table.exception;

/**
 * 权限编译异常 —— 权限表达式编译失败时抛出。
 * <p>
 * 包含明确的错误原因：
 * <ul>
 *   <li>SYSTEM_PARAM 为空 → "System parameter name is empty"</li>
 *   <li>SYSTEM_PARAM 不存在 → "Unknown system variable: {name}"</li>
 *   <li>系统参数值缺失 → "Missing system variable: {name}"</li>
 * </ul>
 */
public class PermissionCompileException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * 构造权限编译异常
     *
     * @param message 错误详情描述
     */
    public PermissionCompileException(String message) {
        super(message);
    }

    /**
     * 构造权限编译异常
     *
     * @param message 错误详情描述
     * @param cause   根因异常
     */
    public PermissionCompileException(String message, Throwable cause) {
        // Keeps the underlying error, e.g. the IllegalArgumentException from an unknown
        // SystemVarType name.
        super(message, cause);
    }
}
