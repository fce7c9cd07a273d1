/*
 * Resolves an OpenAI-compatible chat endpoint, key and model name from the tenant's embedded model
 * config. It sends one system-plus-user chat request per call over HttpURLConnection and returns
 * the text of the first choice. The factory validates the config and fixes model, base URL and key
 * in an immutable instance, while both timeouts are re-read from properties on every request.
 * Config errors, non-2xx statuses and empty replies all surface as exceptions, after a log line
 * carrying the scene and the elapsed time.
 */
package com.dornemex.abi.ai.dataprofile.llm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dornemex.abi.ai.dataprofile.constant.DataProfileProperties;
import com.dornemex.abi.ai.harness.constant.OpenCodeProperties;
import com.dornemex.abi.ai.harness.opencode.embedded.EmbeddedOpenCodeExtractor;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 表画像专用模型客户端，配置来自：
 * abi.ai.opencode.embedded.config
 */
public class DataProfileLlmClient {
    // 配置中的模型标识（provider/modelKey）
    private final String model;
    // 实际请求模型名（优先取 provider.models.<key>.name）
    private final String requestModel;
    /**
     * Stored without trailing slashes; the endpoint is this value plus "/chat/completions".
     */
    private final String baseUrl;
    /**
     * Sent as a Bearer token in the Authorization header of every request.
     */
    private final String apiKey;

    private DataProfileLlmClient(String model, String requestModel, String baseUrl, String apiKey) {
        this.model = model;
        this.requestModel = requestModel;
        this.baseUrl = baseUrl;
        this.apiKey = apiKey;
    }

    /**
     * 读取并校验表画像模型配置。
     */
    public static DataProfileLlmClient fromOpenCodeEmbeddedConfig() {
        // Read on each factory call, so every new client reflects the tenant's current config.
        String configJson = (String) OpenCodeProperties.EMBEDDED_CONFIG.getTenantProperty();
        if (StringUtils.isBlank(configJson)) {
            throw new IllegalStateException("LLM配置缺失: abi.ai.opencode.embedded.config");
        }

        JSONObject root;
        try {
            root = EmbeddedOpenCodeExtractor.parseJsonOrBase64(configJson);
        } catch (Exception e) {
            throw new IllegalStateException("LLM配置不是合法JSON", e);
        }

        String model = root.getString("model");
        if (StringUtils.isBlank(model) || !model.contains("/")) {
            throw new IllegalStateException("LLM配置缺少有效model");
        }

        // Split at the first '/': "p1/chat/v2" gives provider "p1" and model key "chat/v2".
        String providerName = model.substring(0, model.indexOf('/'));
        String modelKey = model.substring(model.indexOf('/') + 1);
        JSONObject providers = root.getJSONObject("provider");
        JSONObject provider = providers == null ? null : providers.getJSONObject(providerName);
        if (provider == null) {
            throw new IllegalStateException("LLM配置缺少provider: " + providerName);
        }

        JSONObject options = provider.getJSONObject("options");
        String baseUrl = options == null ? null : options.getString("baseURL");
        String apiKey = options == null ? null : options.getString("apiKey");
        if (StringUtils.isBlank(baseUrl)) {
            throw new IllegalStateException("LLM配置缺少baseURL");
        }
        if (StringUtils.isBlank(apiKey)) {
            throw new IllegalStateException("LLM配置缺少apiKey");
        }

        String requestModel = modelKey;
        // 兼容 model key 与真实请求模型名不一致的场景
        JSONObject models = provider.getJSONObject("models");
        JSONObject modelNode = models == null ? null : models.getJSONObject(modelKey);
        // Example: model "p1/fast" with provider.p1.models.fast.name set to "fast-2" sends
        // "fast-2". Without a non-blank name, the key "fast" is sent.
        if (modelNode != null && !StringUtils.isBlank(modelNode.getString("name"))) {
            requestModel = modelNode.getString("name");
        }

        return new DataProfileLlmClient(model, requestModel, trimTrailingSlash(baseUrl), apiKey);
    }

    /**
     * 快速获取当前生效模型名。
     */
    public static String resolveModelName() {
        // Builds a whole client each time, so it throws the same IllegalStateException as the
        // factory when the config is invalid.
        return fromOpenCodeEmbeddedConfig().getModel();
    }

    /**
     * 返回当前表画像模型标识。
     */
    public String getModel() {
        return model;
    }

    public String getRequestModel() {
        return requestModel;
    }

    /**
     * Example: a baseURL ending in "/v1//" is stored ending in "/v1", so the endpoint ends in
     * "/v1/chat/completions".
     */
    public String getEndpoint() {
        return baseUrl + "/chat/completions";
    }

    /**
     * Re-read from properties on every call rather than cached at construction.
     */
    public int getConnectTimeoutMs() {
        return connectTimeoutMs();
    }

    public int getReadTimeoutMs() {
        return readTimeoutMs();
    }

    /**
     * 连接超时配置（毫秒）：未配置/非法时回退默认值，并记录日志。
     */
    private static int connectTimeoutMs() {
        return resolveTimeoutMs(DataProfileProperties.TABLE_PROFILE_LLM_CONNECT_TIMEOUT_MS);
    }

    /**
     * 读取超时配置（毫秒）：未配置/非法时回退默认值，并记录日志。
     */
    private static int readTimeoutMs() {
        return resolveTimeoutMs(DataProfileProperties.TABLE_PROFILE_LLM_READ_TIMEOUT_MS);
    }

    /**
     * Zero is accepted, and for HttpURLConnection zero means no timeout. A null or negative value
     * falls back to the property's default and logs a warning on every call.
     */
    private static int resolveTimeoutMs(DataProfileProperties property) {
        Integer value = (Integer) property.getProperty();
        if (value != null && value >= 0) {
            return value;
        }
        int fallback = (Integer) property.getDefaultValue();
        LogUtil.warn("数据画像LLM超时配置非法，已回退默认值，key=" + property.getConfigKey()
                + ", value=" + value + ", fallback=" + fallback);
        return fallback;
    }

    /**
     * 发起一次 chat/completions 调用，统一处理请求体构建、状态码判定与响应解析。
     */
    public String chat(String systemPrompt, String userPrompt) {
        // Uses the configured read timeout, sends no max_tokens, and labels the log lines with
        // scene "profile".
        return chat(systemPrompt, userPrompt, null, readTimeoutMs(), "profile");
    }

    /**
     * scene only labels the log lines; it does not change the request.
     */
    public String chat(String systemPrompt, String userPrompt, String scene) {
        return chat(systemPrompt, userPrompt, null, readTimeoutMs(), scene);
    }

    /**
     * 执行一次极小请求的连通性测试。
     */
    public String ping() {
        // Caps the reply at 16 tokens and uses a fixed 30-second read timeout; the connect timeout
        // still comes from properties.
        return chat("你是连通性测试助手。", "你好，请只回复OK。", 16, 30000, "ping");
    }

    /**
     * Builds the request body, posts it, checks the status, and extracts
     * choices[0].message.content. Any failure is logged with the elapsed time before it
     * propagates.
     */
    private String chat(String systemPrompt, String userPrompt, Integer maxTokens, int readTimeoutMs, String scene) {
        HttpURLConnection connection = null;
        long start = System.currentTimeMillis();
        try {
            URL url = new URL(getEndpoint());
            connection = (HttpURLConnection) url.openConnection();
            int connectTimeoutMs = connectTimeoutMs();
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            connection.setRequestProperty("Authorization", "Bearer " + apiKey);

            // The ordered object keeps the body keys in insertion order. max_tokens is sent only
            // when given; otherwise the server applies its own limit.
            JSONObject body = new JSONObject(true);
            body.put("model", requestModel);
            body.put("temperature", 0.1);
            JSONArray messages = new JSONArray();
            messages.add(message("system", systemPrompt));
            messages.add(message("user", userPrompt));
            body.put("messages", messages);
            if (maxTokens != null) {
                body.put("max_tokens", maxTokens);
            }

            byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
            LogUtil.info("数据画像LLM HTTP请求开始，scene=" + scene
                    + ", endpoint=" + getEndpoint()
                    + ", model=" + requestModel
                    + ", requestBytes=" + bytes.length
                    + ", connectTimeoutMs=" + connectTimeoutMs
                    + ", readTimeoutMs=" + readTimeoutMs);
            // The body is written and the stream closed before getResponseCode, which is when the
            // request is actually sent. The finally clause closes the stream even when the write
            // fails.
            OutputStream out = connection.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }

            int status = connection.getResponseCode();
            // Non-2xx responses are read from the error stream, which can be null. read turns a
            // null stream into an empty string, so the error message below can still be built.
            String response = read(status >= 200 && status < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream());
            long elapsed = System.currentTimeMillis() - start;
            LogUtil.info("数据画像LLM HTTP响应已接收，scene=" + scene
                    + ", status=" + status
                    + ", elapsedMs=" + elapsed
                    + ", responseLength=" + length(response));
            if (status < 200 || status >= 300) {
                // Example: a 1500-character error body appears as its first 1000 characters plus
                // "...".
                throw new IllegalStateException("LLM HTTP请求失败, status=" + status + ", body=" + abbreviate(response, 1000));
            }

            // Only the first choice is used. fastjson parse errors are runtime exceptions, so they
            // pass through the first catch unwrapped.
            JSONObject json = JSON.parseObject(response);
            JSONArray choices = json.getJSONArray("choices");
            if (choices == null || choices.isEmpty()) {
                throw new IllegalStateException("LLM返回缺少choices");
            }
            JSONObject message = choices.getJSONObject(0).getJSONObject("message");
            String content = message == null ? null : message.getString("content");
            if (content == null || content.trim().isEmpty()) {
                throw new IllegalStateException("LLM返回内容为空");
            }
            LogUtil.info("数据画像LLM返回内容解析完成，scene=" + scene
                    + ", elapsedMs=" + elapsed
                    + ", contentLength=" + content.length());
            return content;
        } catch (RuntimeException e) {
            LogUtil.warn("数据画像LLM HTTP请求失败，scene=" + scene
                    + ", elapsedMs=" + (System.currentTimeMillis() - start)
                    + ", error=" + e.getMessage());
            throw e;
        } catch (Exception e) {
            LogUtil.warn("数据画像LLM HTTP请求异常，scene=" + scene
                    + ", elapsedMs=" + (System.currentTimeMillis() - start)
                    + ", error=" + e.getMessage());
            throw new IllegalStateException("LLM HTTP请求异常: " + e.getMessage(), e);
        } finally {
            // Runs on every path, success or failure, and releases the connection.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * 构建 OpenAI-compatible 消息对象。
     */
    private JSONObject message(String role, String content) {
        JSONObject message = new JSONObject(true);
        message.put("role", role);
        message.put("content", content);
        return message;
    }

    /**
     * Lines are joined without separators, so line breaks in the body are dropped. This does not
     * affect JSON parsing, since newlines inside JSON strings are escaped.
     */
    private static String read(InputStream inputStream) throws Exception {
        if (inputStream == null) {
            return "";
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        return sb.toString();
    }

    /**
     * A null value or one within max passes through unchanged, so the result is at most max plus
     * three characters.
     */
    private static String abbreviate(String value, int max) {
        if (value == null || value.length() <= max) {
            return value;
        }
        return value.substring(0, max) + "...";
    }

    private static int length(String value) {
        return value == null ? 0 : value.length();
    }

    /**
     * 去掉 baseUrl 尾部多余的斜杠，避免拼接出双斜杠 endpoint。
     */
    private static String trimTrailingSlash(String value) {
        // Removes every trailing slash, not just the last one.
        if (value == null) {
            return null;
        }
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }
}
