/*
 * Turns raw model text that should hold an ECharts option into a JSON object, or into an error
 * result. normalizeEchartsOption runs four private steps in a fixed order. cleanAndParse strips a
 * code fence, an assignment prefix and a trailing semicolon, then parses the text. unwrap then
 * descends through wrapper keys, repairEchartsOption rewrites common shape slips, and
 * validateEchartsOption checks that the result serializes. Any exception along the way is caught
 * once at the top and becomes a failed NormalizationResult whose code comes from resolveErrorCode.
 */
package com.dornemex.abi.ai.recall.domain;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dornemex.abi.util.LogUtil;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * AI 输出规整领域：解析并标准化大模型输出的 ECharts option JSON。
 *
 * 成功返回 {@link NormalizationResult#success}，
 * 失败统一返回 { code, message }（输入问题 code=400，内部异常 code=500）。
 */
public class AiOutputNormalizationDomain {

    /**
     * unwrap checks these keys in this order, so when several are present the first one listed
     * wins.
     */
    private static final String[] ECHARTS_WRAPPER_KEYS = {
        "option", "echart", "echarts", "config"
    };

    /**
     * Substrings that mark a failure message as an input error (400). Every message this class
     * throws contains option, so all of them map to 400.
     */
    private static final List<String> INPUT_ERROR_HINTS = Arrays.asList(
        "必须", "JSON", "序列化", "对象类型", "option"
    );

    /**
     * Only the first matching prefix is removed, and its spacing must match exactly, so option=
     * without a space is not stripped.
     */
    private static final String[] ASSIGNMENT_PREFIXES = {
        "option =", "const option =", "let option =", "var option ="
    };

    /**
     * 解析并标准化 option（完整流程：解析 → 解包 → 修复 → 校验）。
     */
    public NormalizationResult normalizeEchartsOption(String raw) {
        // Logs only the input length (zero for null), never the text itself.
        LogUtil.info("ABI-AI-NORMALIZE normalizeEchartsOption start, inputLength="
                + (raw == null ? 0 : raw.length()));
        try {
            // The order matters: unwrap needs the parsed tree, and repair needs the unwrapped
            // object.
            Object parsed = cleanAndParse(raw);
            JSONObject unwrapped = unwrap(parsed, ECHARTS_WRAPPER_KEYS);
            JSONObject repaired = repairEchartsOption(unwrapped);
            validateEchartsOption(repaired);
            LogUtil.info("ABI-AI-NORMALIZE normalizeEchartsOption success");
            return NormalizationResult.success(repaired, "图表已成功生成");
        } catch (Exception e) {
            // A null message falls back to the exception's string form, so a bare
            // NullPointerException still gets a message and is classified as 500.
            String message = e.getMessage() != null ? e.getMessage() : String.valueOf(e);
            int code = resolveErrorCode(message);
            LogUtil.error("ABI-AI-NORMALIZE normalizeEchartsOption failed, code="
                    + code + ", message=" + message, e);
            return NormalizationResult.fail(code, message);
        }
    }

    // ==================== 清洗与解析 ====================

    private Object cleanAndParse(String raw) {
        // Null or blank input fails at once, with the same input-error message used for every
        // parse failure.
        if (raw == null || raw.trim().isEmpty()) {
            throw new IllegalArgumentException(
                "option 必须是合法的 ECharts option 对象，或可解析为该对象的 JSON / 包裹对象。");
        }
        String text = raw.trim();

        // 去除 Markdown 代码块
        if (text.startsWith("```")) {
            String[] lines = text.split("\\r?\\n");
            // A fence is stripped only when the text has at least three lines, the first starts
            // with ``` (a tag such as ```json is allowed) and the last is exactly ```. For
            // example, the three lines ```json, {...} and ``` leave just {...}, while a one-line
            // fenced string is left as is.
            if (lines.length >= 3
                    && lines[0].startsWith("```")
                    && lines[lines.length - 1].equals("```")) {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i < lines.length - 1; i++) {
                    if (i > 1) {
                        sb.append("\n");
                    }
                    sb.append(lines[i]);
                }
                text = sb.toString().trim();
                LogUtil.info("ABI-AI-NORMALIZE cleanAndParse stripped code fence");
            }
        }

        // 去除赋值前缀（如 const option = / var option =）
        for (String prefix : ASSIGNMENT_PREFIXES) {
            if (text.startsWith(prefix)) {
                text = text.substring(prefix.length()).trim();
                LogUtil.info("ABI-AI-NORMALIZE cleanAndParse stripped assignment prefix: "
                        + prefix);
                break;
            }
        }

        // 去除末尾分号
        if (text.endsWith(";")) {
            text = text.substring(0, text.length() - 1).trim();
            LogUtil.info("ABI-AI-NORMALIZE cleanAndParse stripped trailing semicolon");
        }

        // Any parser error is replaced by the generic input message, so the parser's own detail
        // does not reach the result.
        try {
            Object parsed = JSON.parse(text);
            return parseJsonLikeRecursive(parsed);
        } catch (Exception e) {
            throw new IllegalArgumentException(
                "option 必须是合法的 ECharts option 对象，或可解析为该对象的 JSON / 包裹对象。");
        }
    }

    /**
     * Handles double-encoded output: a value that is itself a string is parsed again, repeatedly,
     * until it is no longer a string or stops parsing. For example, a JSON string literal holding
     * {"series":[]} becomes that object. Blank or unparsable strings come back unchanged, and
     * non-strings pass straight through.
     */
    private Object parseJsonLikeRecursive(Object value) {
        if (value instanceof String) {
            String str = ((String) value).trim();
            if (!str.isEmpty()) {
                try {
                    Object inner = JSON.parse(str);
                    return parseJsonLikeRecursive(inner);
                } catch (Exception ignore) {
                    return value;
                }
            }
        }
        return value;
    }

    // ==================== 解包 ====================

    private JSONObject unwrap(Object parsed, String[] wrapperKeys) {
        // Rejects arrays, numbers, plain strings and null, including a wrapper key whose value is
        // not an object.
        if (!(parsed instanceof JSONObject)) {
            throw new IllegalArgumentException(
                "option 必须是合法的 ECharts option 对象，或可解析为该对象的 JSON / 包裹对象。");
        }
        JSONObject obj = (JSONObject) parsed;
        for (String key : wrapperKeys) {
            // The value under the first wrapper key found is decoded again, since it may be a JSON
            // string, and unwrapped recursively. So {option:{config:{...}}} is peeled twice.
            if (obj.containsKey(key)) {
                Object inner = obj.get(key);
                return unwrap(parseJsonLikeRecursive(inner), wrapperKeys);
            }
        }
        if (looksLikeEchartsOption(obj)) {
            return obj;
        }
        throw new IllegalArgumentException(
            "option 必须是合法的 ECharts option 对象，或可解析为该对象的 JSON / 包裹对象。");
    }

    /**
     * Returns true as soon as one of the wrapper keys is missing from the object, and false only
     * when all four are present.
     */
    private boolean looksLikeEchartsOption(JSONObject obj) {
        for (String key : ECHARTS_WRAPPER_KEYS) {
            if (!obj.containsKey(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 400 if the message contains any hint substring and 500 otherwise. The match is
     * case-sensitive.
     */
    private int resolveErrorCode(String message) {
        if (message == null) {
            return 500;
        }
        for (String hint : INPUT_ERROR_HINTS) {
            if (message.contains(hint)) {
                return 400;
            }
        }
        return 500;
    }

    // ==================== 格式修复 ====================

    /**
     * 修复 AI 输出的常见格式问题：
     * 1. title 字符串 → { text: ... }
     * 2. legend 字符串/数组 → { data: [...] }
     * 3. tooltip.trigger 缺失 → 默认 axis
     * 4. series 为对象 → 包裹为 [series]
     */
    @SuppressWarnings("unchecked")
    private JSONObject repairEchartsOption(JSONObject option) {
        // Top-level replacements are put on this new object rather than on the argument.
        JSONObject repaired = new JSONObject(option);

        // 1. title 修复
        Object title = repaired.get("title");
        // A blank title string is left untouched rather than turned into an empty object.
        if (title instanceof String && !((String) title).trim().isEmpty()) {
            JSONObject titleObj = new JSONObject();
            titleObj.put("text", ((String) title).trim());
            repaired.put("title", titleObj);
        }

        // 2. legend 修复
        Object legend = repaired.get("legend");
        if (legend instanceof String && !((String) legend).trim().isEmpty()) {
            JSONObject legendObj = new JSONObject();
            com.alibaba.fastjson.JSONArray data = new com.alibaba.fastjson.JSONArray();
            data.add(((String) legend).trim());
            legendObj.put("data", data);
            repaired.put("legend", legendObj);
        } else if (legend instanceof com.alibaba.fastjson.JSONArray) {
            com.alibaba.fastjson.JSONArray legendArr = (com.alibaba.fastjson.JSONArray) legend;
            com.alibaba.fastjson.JSONArray data = new com.alibaba.fastjson.JSONArray();
            for (int i = 0; i < legendArr.size(); i++) {
                Object item = legendArr.get(i);
                if (item != null) {
                    String str = String.valueOf(item);
                    if (!str.isEmpty()) {
                        data.add(str);
                    }
                }
            }
            JSONObject legendObj = new JSONObject();
            legendObj.put("data", data);
            repaired.put("legend", legendObj);
        }

        // 3. tooltip trigger 修复
        Object tooltip = repaired.get("tooltip");
        // Only an object tooltip without a trigger key gets the axis default. A missing or
        // non-object tooltip is not created.
        if (tooltip instanceof JSONObject) {
            JSONObject tooltipObj = (JSONObject) tooltip;
            if (!tooltipObj.containsKey("trigger")) {
                tooltipObj.put("trigger", "axis");
                repaired.put("tooltip", tooltipObj);
            }
        }

        // 4. series 为对象 → 包裹为数组
        Object series = repaired.get("series");
        // A single series object becomes a one-element array, while arrays and other types pass
        // through.
        if (series instanceof JSONObject) {
            com.alibaba.fastjson.JSONArray seriesArr =
                new com.alibaba.fastjson.JSONArray();
            seriesArr.add(series);
            repaired.put("series", seriesArr);
        }

        return repaired;
    }

    // ==================== 校验 ====================

    private void validateEchartsOption(JSONObject option) {
        if (option == null) {
            throw new IllegalArgumentException("option 必须是对象类型的 ECharts option。");
        }
        try {
            // The serialized string is discarded; the call only proves the option can be written
            // as JSON. A failure counts as an input error because its message contains JSON.
            JSON.toJSONString(option);
        } catch (Exception e) {
            throw new IllegalArgumentException(
                "option 无法序列化为标准 JSON："
                + (e.getMessage() != null ? e.getMessage() : String.valueOf(e)));
        }
    }

    // ==================== 结果模型 ====================

    /**
     * 规整结果：success=true 时携带修复后的 option；
     * success=false 时携带统一错误码与信息。
     */
    public static class NormalizationResult implements Serializable {
        private final boolean success;
        private final int code;
        private final String message;
        private final JSONObject data;

        /**
         * Private, so results come only from the success and fail factories.
         */
        private NormalizationResult(boolean success, int code, String message, JSONObject data) {
            this.success = success;
            this.code = code;
            this.message = message;
            this.data = data;
        }

        public static NormalizationResult success(JSONObject data, String message) {
            // Every success carries code 200 along with the repaired option.
            return new NormalizationResult(true, 200, message, data);
        }

        public static NormalizationResult fail(int code, String message) {
            // Failed results always have null data, so callers should check isSuccess before using
            // getData.
            return new NormalizationResult(false, code, message, null);
        }

        public boolean isSuccess() {
            return success;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public JSONObject getData() {
            return data;
        }
    }
}
