/*
 * Holds the error-code strings for lookup-field failures and joins a code with its parameters into
 * one "::"-delimited string, so a failure and its details travel as a single message value.
 */
package com.dornemex.abi.table.analysis;

/**
 * 分析表错误码常量定义
 * <p>
 * 用途：统一定义分析表相关异常的错误代码前缀。
 * 标准格式：ERROR_CODE::param1::param2::...
 */
public final class AnalysisErrorCodes {
    private AnalysisErrorCodes() {}

    // ============ 查找表字段模型错误码 ==========
    public static final String LOOKUP_SOURCE_EMPTY = "LOOKUP_SOURCE_EMPTY";
    public static final String LOOKUP_MODEL_INCOMPLETE = "LOOKUP_MODEL_INCOMPLETE";
    public static final String LOOKUP_ENTITY_UNSUPPORTED = "LOOKUP_ENTITY_UNSUPPORTED";
    public static final String LOOKUP_LOAD_FAILED = "LOOKUP_LOAD_FAILED";
    public static final String LOOKUP_DATA_TRUNCATED = "LOOKUP_DATA_TRUNCATED";

    public static final String PARAM_SEPARATOR = "::";
    public static final String LINE_SEPARATOR = "\n";

    /**
     * 拼装错误码与扩展参数
     * 格式：ERROR_CODE::param1::param2::...
     *
     * @param code 错误码标识符
     * @param params 扩展参数数组（null 参数按空串拼接）
     * @return 拼装后的完整错误码字符串
     */
    public static String build(String code, String... params) {
        // Starts from the bare code, so build(LOOKUP_LOAD_FAILED, "t1", null) yields
        // "LOOKUP_LOAD_FAILED::t1::" and a call with no parameters yields just the code.
        StringBuilder sb = new StringBuilder(code);
        for (String param : params) {
            sb.append(PARAM_SEPARATOR).append(param != null ? param : "");
        }
        return sb.toString();
    }
}
