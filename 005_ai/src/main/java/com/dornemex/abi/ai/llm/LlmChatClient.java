/*
 * Builds a chat-completions HTTP client from the tenant's embedded OpenCode JSON config, then
 * sends one system and one user message per call and returns the first choice's message content.
 * The factory resolves model reference, request model name, base URL and key once into final
 * fields. Every public chat variant goes through doChat and differs only in the response_format it
 * passes. chatStructured calls doChat up to twice: first with a strict json_schema built from the
 * target class, then, after any failure, with json_object plus the schema appended to the user
 * prompt. Timeouts are looked up again on each call.
 */
package com.dornemex.abi.ai.llm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dornemex.abi.ai.harness.constant.OpenCodeProperties;
import com.dornemex.abi.ai.harness.opencode.embedded.EmbeddedOpenCodeExtractor;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;
import com.dornemex.abi.util.SystemPropertyUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 调用LLM Chat Completions接口的轻量客户端。
 *
 * <p><b>设计约束</b>：
 * 复用OpenCode的LLM配置，从同一份配置源读取模型、baseURL和apiKey。</p>
 */
public class LlmChatClient {
    /**
     * Property key for the connect timeout; the default is 30 000 ms, and a negative configured
     * value falls back to it in resolveTimeoutMs.
     */
    private static final String CONFIG_CONNECT_TIMEOUT = "abi.ai.llm.connect.timeout.ms";
    private static final int DEFAULT_CONNECT_TIMEOUT_MS = 30 * 1000;

    /**
     * 单次LLM请求的读超时配置项，可通过配置调整，缺省为3分钟；配置为负数时回退默认值。
     */
    private static final String CONFIG_READ_TIMEOUT = "abi.ai.llm.read.timeout.ms";
    /**
     * 3 * 60 * 1000 = 180 000 ms.
     */
    private static final int DEFAULT_READ_TIMEOUT_MS = 3 * 60 * 1000;

    /**
     * Full "<providerId>/<modelId>" reference from the config; only written to log lines, never
     * sent.
     */
    private final String model;
    /**
     * Name actually sent as the request body's model, and also the name used to look up thinking
     * support in LlmModel.
     */
    private final String requestModel;
    /**
     * Stored without trailing slashes so that appending "/chat/completions" yields exactly one
     * slash.
     */
    private final String baseUrl;
    private final String apiKey;

    private LlmChatClient(String model, String requestModel, String baseUrl, String apiKey) {
        this.model = model;
        this.requestModel = requestModel;
        this.baseUrl = baseUrl;
        this.apiKey = apiKey;
    }

    /**
     * 从OpenCode的嵌入式配置（租户属性）构建客户端。
     * 读取 {@code abi.ai.opencode.embedded.config} 的JSON或base64内容，解析provider/model/baseURL/apiKey四个关键字段。
     */
    public static LlmChatClient fromOpenCodeEmbeddedConfig() {
        String content = (String) OpenCodeProperties.EMBEDDED_CONFIG.getTenantProperty();
        // A blank property stops construction immediately, before any parsing is attempted.
        if (StringUtils.isBlank(content)) {
            throw new IllegalStateException("LLM配置缺失: abi.ai.opencode.embedded.config");
        }
        JSONObject root;
        try {
            // Any parse failure, whether from plain JSON or base64 input, is rethrown as
            // IllegalStateException with the original exception as its cause.
            root = EmbeddedOpenCodeExtractor.parseJsonOrBase64(content);
        } catch (Exception e) {
            throw new IllegalStateException("LLM配置不是合法JSON", e);
        }

        // OpenCode的model字段格式是 "<providerId>/<modelId>"
        String modelRef = root.getString("model");
        // Without a slash the provider id cannot be split off, so the reference is rejected rather
        // than guessed.
        if (StringUtils.isBlank(modelRef) || !modelRef.contains("/")) {
            throw new IllegalStateException("LLM配置缺少有效model");
        }
        // Splits on the first slash only, so "p1/m/x" gives providerId "p1" and modelId "m/x".
        String providerId = modelRef.substring(0, modelRef.indexOf('/'));
        String modelId = modelRef.substring(modelRef.indexOf('/') + 1);

        JSONObject providerNode = root.getJSONObject("provider");
        // Looks up provider.<providerId>; a missing "provider" node and a missing entry both end
        // in the same error.
        JSONObject provider = providerNode == null ? null : providerNode.getJSONObject(providerId);
        if (provider == null) {
            throw new IllegalStateException("LLM配置缺少provider: " + providerId);
        }
        JSONObject options = provider.getJSONObject("options");
        // Both baseURL and apiKey are read only from provider.<providerId>.options, and each must
        // be non-blank.
        String baseUrl = options == null ? null : options.getString("baseURL");
        String apiKey = options == null ? null : options.getString("apiKey");
        if (StringUtils.isBlank(baseUrl)) {
            throw new IllegalStateException("LLM配置缺少baseURL");
        }
        if (StringUtils.isBlank(apiKey)) {
            throw new IllegalStateException("LLM配置缺少apiKey");
        }

        // requestModel优先取provider.models.<modelId>.name，拿不到则退化为modelId
        String requestModel = modelId;
        JSONObject modelsNode = provider.getJSONObject("models");
        JSONObject modelNode = modelsNode == null ? null : modelsNode.getJSONObject(modelId);
        // An optional provider.models.<modelId>.name overrides the id sent to the endpoint; for
        // example, model "p1/fast" with models.fast.name "fast-v2" sends "fast-v2".
        if (modelNode != null && !StringUtils.isBlank(modelNode.getString("name"))) {
            requestModel = modelNode.getString("name");
        }

        return new LlmChatClient(modelRef, requestModel, trimTrailingSlash(baseUrl), apiKey);
    }

    public String chat(String systemPrompt, String userPrompt, String scene) {
        return chat(systemPrompt, userPrompt, scene, false);
    }

    public String chat(String systemPrompt, String userPrompt, String scene, boolean enableThinking) {
        // Plain text mode: no response_format is set, so the system prompt is left unchanged.
        return doChat(systemPrompt, userPrompt, null, readTimeoutMs(), enableThinking, scene);
    }

    public String chatJson(String systemPrompt, String userPrompt, String scene) {
        return chatJson(systemPrompt, userPrompt, scene, false);
    }

    public String chatJson(String systemPrompt, String userPrompt, String scene, boolean enableThinking) {
        // Passing true keeps insertion order in the serialized JSON.
        JSONObject responseFormat = new JSONObject(true);
        responseFormat.put("type", "json_object");
        return doChat(systemPrompt, userPrompt, responseFormat, readTimeoutMs(), enableThinking, scene);
    }

    public <T> T chatStructured(String systemPrompt, String userPrompt, Class<T> outputType, String scene) {
        return chatStructured(systemPrompt, userPrompt, outputType, scene, false);
    }

    /**
     * 使用json_schema模式进行结构化输出
     *
     * @param <T>           输出类型
     * @param systemPrompt  系统提示词
     * @param userPrompt    用户提示词
     * @param outputType    输出类型Class
     * @param scene         调用场景（用于日志）
     * @param enableThinking 是否启用深度思考模式
     * @return 解析后的对象
     */
    public <T> T chatStructured(String systemPrompt, String userPrompt,
                                 Class<T> outputType, String scene, boolean enableThinking) {
        // Generated once and reused by both the json_schema attempt and the prompt-based fallback.
        String schemaString = JsonSchemaUtil.generate(outputType);

        LogUtil.info("LLM Structured Output调用，scene=" + scene + ", model=" + this.model +
                    ", enableThinking=" + enableThinking + ", schema=" + schemaString);

        // 第一步：尝试json_schema模式
        int readTimeoutMs = readTimeoutMs();
        // Any failure here, including HTTP errors, a schema rejection, or JSON that does not parse
        // into outputType, leads to the second attempt instead of being thrown.
        try {
            JSONObject responseFormat = buildJsonSchemaFormat(outputType.getSimpleName(), schemaString);

            LogUtil.info("LLM Structured Output调用，scene=" + scene + ", model=" + this.model + ", json_schema=" + responseFormat.toJSONString());
            // 发送请求（在内部判断是否支持json_schema，不支持会抛LlmSchemaNotSupportedException）
            String content = doChat(systemPrompt, userPrompt, responseFormat, readTimeoutMs, enableThinking, scene);
            LogUtil.info("LLM Structured Output调用，scene=" + scene + ", model=" + this.model + ", response=" + content);
            // 解析返回的JSON
            String json = extractJson(content);
            return JSON.parseObject(json, outputType);
        } catch (LlmSchemaNotSupportedException e) {
            // 模型不支持json_schema模式，降级到第二步
            LogUtil.error("LLM不支持json_schema模式，降级为json_object，scene=" + scene + ", error=" + e);
        } catch (Exception e) {
            // 其他异常，记录日志并降级
            LogUtil.error("LLM json_schema调用失败，降级为json_object，scene=" + scene + ", error=" + e);
        }

        // 第二步：降级策略 - 使用json_object模式 + Prompt提示schema
        try {
            // The fallback cannot enforce the schema at the API level, so the schema text is
            // placed in the user prompt and json_object only asks for some JSON.
            String promptWithSchema = userPrompt + "\n\n请严格按照以下JSON Schema输出，不要输出任何其他内容：\n" + schemaString;
            JSONObject fallbackFormat = new JSONObject(true);
            fallbackFormat.put("type", "json_object");

            LogUtil.info("LLM Structured Output Json Object Prompt调用，scene=" + scene + ", model=" + this.model + ", prompt=" + promptWithSchema);
            String content = doChat(systemPrompt, promptWithSchema, fallbackFormat, readTimeoutMs, enableThinking, scene);
            String json = extractJson(content);
            return JSON.parseObject(json, outputType);
        } catch (Exception e) {
            // Only a failure of this second attempt reaches the caller; the first attempt's error
            // is only logged.
            LogUtil.error("LLM Structured Output调用失败, scene=" + scene, e);
            throw new IllegalStateException("LLM Structured Output调用失败, scene=" + scene, e);
        }
    }

    /**
     * Performs one blocking POST and returns the first choice's message content. It throws
     * LlmSchemaNotSupportedException unchanged, passes other runtime errors through after logging,
     * and wraps checked exceptions (I/O errors, timeouts) in IllegalStateException.
     */
    private String doChat(String systemPrompt, String userPrompt, JSONObject responseFormat, int readTimeoutMs, boolean enableThinking, String scene) {
        HttpURLConnection connection = null;
        long startMs = System.currentTimeMillis();
        try {
            String endpoint = baseUrl + "/chat/completions";
            URL url = new URL(endpoint);
            connection = (HttpURLConnection) url.openConnection();
            int connectTimeoutMs = connectTimeoutMs();
            connection.setConnectTimeout(connectTimeoutMs);
            // 注意：读超时建议不要过小，LLM生成一般比普通REST接口更慢
            connection.setReadTimeout(readTimeoutMs);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            // The key is sent as a bearer token on every request.
            connection.setRequestProperty("Authorization", "Bearer " + apiKey);

            JSONObject body = new JSONObject(true);
            body.put("model", requestModel);
            body.put("temperature", 0.1);

            // The detected model decides whether a thinking field is added at all; unknown models
            // get none, even when enableThinking is true.
            LlmModel llmModel = LlmModel.fromModelName(this.requestModel);
            if (llmModel.supportsThinking()) {
                applyThinking(body, llmModel.getThinkingStyle(), enableThinking);
                LogUtil.info("LLM thinking模式设置，scene=" + scene + ", model=" + requestModel +
                            ", enableThinking=" + enableThinking + ", thinkingStyle=" + llmModel.getThinkingStyle());
            }

            JSONArray messages = new JSONArray();

            // 当设置response_format为json时，system_prompt必须包含"json"关键字
            String actualSystemPrompt = systemPrompt;
            // Appends a JSON hint only when a response format is requested and the system prompt
            // lacks "json" in any letter case. A null system prompt is left as null.
            if (responseFormat != null && systemPrompt != null && !systemPrompt.toLowerCase().contains("json")) {
                actualSystemPrompt = systemPrompt + "\n请以JSON格式返回。";
            }

            messages.add(buildMessage("system", actualSystemPrompt));
            messages.add(buildMessage("user", userPrompt));
            body.put("messages", messages);
            if (responseFormat != null) {
                body.put("response_format", responseFormat);
            }

            byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
            LogUtil.info("LLM HTTP请求开始，scene=" + scene + ", endpoint=" + endpoint
                    + ", model=" + requestModel + ", requestBytes=" + bytes.length
                    + ", connectTimeoutMs=" + connectTimeoutMs
                    + ", readTimeoutMs=" + readTimeoutMs);
            // The body must be fully written and the stream closed before getResponseCode, which
            // sends the request and waits for the reply.
            OutputStream outputStream = connection.getOutputStream();
            try {
                outputStream.write(bytes);
            } finally {
                outputStream.close();
            }

            int status = connection.getResponseCode();
            // For non-2xx statuses the error stream carries the body; it can be null, in which
            // case readStream yields "".
            InputStream stream = status >= 200 && status < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            String content = readStream(stream);
            long elapsedMs = System.currentTimeMillis() - startMs;
            LogUtil.info("LLM HTTP响应已接收，scene=" + scene + ", status=" + status
                    + ", elapsedMs=" + elapsedMs + ", responseLength=" + length(content));

            // A 400 or 422 in reply to a json_schema request is read as the model not supporting
            // schemas, which lets chatStructured fall back. The same statuses without json_schema
            // become a plain HTTP failure below.
            if ((status == 400 || status == 422) && responseFormat != null && "json_schema".equals(responseFormat.getString("type"))) {
                throw new LlmSchemaNotSupportedException("模型不支持json_schema, status=" + status + ", body=" + abbreviate(content, 500));
            }
            if (status < 200 || status >= 300) {
                throw new IllegalStateException("LLM HTTP请求失败, status=" + status + ", body=" + abbreviate(content, 1000));
            }

            // Parsing happens only for 2xx responses. Only choices[0].message.content is used;
            // further choices are ignored.
            JSONObject result = JSON.parseObject(content);
            JSONArray choices = result.getJSONArray("choices");
            if (choices == null || choices.isEmpty()) {
                throw new IllegalStateException("LLM返回缺少choices");
            }
            JSONObject choice = choices.getJSONObject(0);
            JSONObject message = choice.getJSONObject("message");
            String message_content = message == null ? null : message.getString("content");
            // Whitespace-only content is treated the same as a missing one.
            if (message_content == null || message_content.trim().isEmpty()) {
                throw new IllegalStateException("LLM返回内容为空");
            }
            LogUtil.info("LLM返回内容解析完成，scene=" + scene + ", elapsedMs=" + elapsedMs
                    + ", contentLength=" + message_content.length());
            return message_content;
        } catch (LlmSchemaNotSupportedException e) {
            throw e;
        } catch (RuntimeException e) {
            LogUtil.warn("LLM HTTP请求失败，scene=" + scene + ", elapsedMs="
                    + (System.currentTimeMillis() - startMs) + ", error=" + e.getMessage());
            throw e;
        } catch (Exception e) {
            LogUtil.warn("LLM HTTP请求异常，scene=" + scene + ", elapsedMs="
                    + (System.currentTimeMillis() - startMs) + ", error=" + e.getMessage());
            throw new IllegalStateException("LLM HTTP请求异常: " + e.getMessage(), e);
        } finally {
            // Runs on every path, including early throws, releasing the connection after each
            // single request.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * 构建json_schema响应格式
     */
    private static JSONObject buildJsonSchemaFormat(String name, String schemaJson) {
        // Produces {"type":"json_schema","json_schema":{"name":...,"strict":true,"schema":{...}}}.
        // The schema string is parsed back into an object so that it is nested in the body rather
        // than embedded as a quoted string.
        JSONObject responseFormat = new JSONObject(true);
        responseFormat.put("type", "json_schema");

        JSONObject jsonSchema = new JSONObject(true);
        jsonSchema.put("name", name);
        jsonSchema.put("strict", true);
        jsonSchema.put("schema", JSON.parseObject(schemaJson));

        responseFormat.put("json_schema", jsonSchema);
        return responseFormat;
    }

    private static JSONObject buildMessage(String role, String content) {
        JSONObject message = new JSONObject(true);
        message.put("role", role);
        message.put("content", content);
        return message;
    }

    /**
     * Only called for models with thinking support. A disabled flag is still sent explicitly
     * (false or "disabled") rather than omitted; NONE leaves the body unchanged.
     */
    private static void applyThinking(JSONObject body, ThinkingStyle style, boolean enableThinking) {
        switch (style) {
            case ENABLE_THINKING_FLAG:
                body.put("enable_thinking", enableThinking);
                break;
            case THINKING_OBJECT:
                JSONObject thinkingObj = new JSONObject(true);
                thinkingObj.put("type", enableThinking ? "enabled" : "disabled");
                body.put("thinking", thinkingObj);
                break;
            case NONE:
            default:
                break;
        }
    }

    private static int connectTimeoutMs() {
        return resolveTimeoutMs(CONFIG_CONNECT_TIMEOUT, DEFAULT_CONNECT_TIMEOUT_MS);
    }

    private static int readTimeoutMs() {
        return resolveTimeoutMs(CONFIG_READ_TIMEOUT, DEFAULT_READ_TIMEOUT_MS);
    }

    /**
     * Zero is accepted and, for HttpURLConnection, means no timeout; only negative values fall
     * back, so -5 with default 30000 returns 30000.
     */
    private static int resolveTimeoutMs(String key, int defaultValue) {
        int timeout = SystemPropertyUtil.getInt(key, defaultValue);
        if (timeout < 0) {
            LogUtil.warn("LLM超时配置非法，已回退默认值，key=" + key + ", value=" + timeout + ", fallback=" + defaultValue);
            return defaultValue;
        }
        return timeout;
    }

    /**
     * Strips a leading code fence and then cuts from the first "{" to the last "}". For example,
     * "```json\n{\"a\":1}\n```" returns {"a":1}. Text without a brace pair is returned trimmed,
     * and null becomes "".
     */
    static String extractJson(String content) {
        String text = content == null ? "" : content.trim();
        if (text.startsWith("```")) {
            int firstNewline = text.indexOf('\n');
            int lastFence = text.lastIndexOf("```");
            if (firstNewline >= 0 && lastFence > firstNewline) {
                text = text.substring(firstNewline + 1, lastFence).trim();
            }
        }
        int start = text.indexOf('{');
        int end = text.lastIndexOf('}');
        if (start >= 0 && end > start) {
            return text.substring(start, end + 1);
        }
        return text;
    }

    /**
     * Lines are appended without separators, so line breaks of the raw body do not appear in the
     * result; decoding is always UTF-8.
     */
    private static String readStream(InputStream stream) throws Exception {
        if (stream == null) {
            return "";
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        }
    }

    /**
     * Used to bound response bodies in exception messages; a 1200-character body with max 1000
     * keeps 1000 characters plus "...".
     */
    private static String abbreviate(String text, int max) {
        if (text == null || text.length() <= max) {
            return text;
        }
        return text.substring(0, max) + "...";
    }

    private static int length(String text) {
        return text == null ? 0 : text.length();
    }

    /**
     * Removes every trailing slash, so "/v1//" becomes "/v1".
     */
    private static String trimTrailingSlash(String value) {
        if (value == null) {
            return null;
        }
        String result = value;
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * 模型不支持json_schema异常
     */
    static class LlmSchemaNotSupportedException extends RuntimeException {
        /**
         * Unchecked, so it can pass out of doChat and be caught by type in chatStructured.
         */
        LlmSchemaNotSupportedException(String message) {
            super(message);
        }
    }
}
