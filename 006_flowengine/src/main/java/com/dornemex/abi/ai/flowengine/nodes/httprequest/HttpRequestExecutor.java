/*
 * Builds one outgoing HTTP call from node settings and runs it with Apache HttpClient, returning a
 * size-checked Response. The constructor renders every template through the VariablePool and
 * parses the params, headers and body text at once, so bad input fails when the object is built.
 * execute later assembles auth and Content-Type headers, creates a client, attaches a body when
 * the method can carry one, and sends the request. toLog rebuilds the same request as raw HTTP/1.1
 * text, with the auth header value masked.
 */
package com.dornemex.abi.ai.flowengine.nodes.httprequest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dornemex.abi.ai.flowengine.exception.FlowEngineException;
import com.dornemex.abi.ai.flowengine.variable.VariablePool;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpRequestExecutor {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Size limit for text-like responses (text, JSON, XML): 1,048,576 bytes.
     */
    private static final int MAX_TEXT_SIZE = 1024 * 1024; // 1MB

    /**
     * Size limit for responses classed as files: 10,485,760 bytes.
     */
    private static final int MAX_BINARY_SIZE = 10 * 1024 * 1024; // 10MB

    /**
     * Passed to the client's retry handler as the retry count for I/O failures.
     */
    private static final int DEFAULT_MAX_RETRIES = 3;

    /**
     * HTTP 请求方法，例如 "GET", "POST"
     */
    private String method;

    /**
     * 请求的 URL 地址
     */
    private String url;

    /**
     * 解析后的请求参数列表，每个元素是一个键值对
     */
    private List<Map.Entry<String, String>> params;

    /**
     * 解析后的请求头，键值对形式存储
     */
    private Map<String, String> headers;

    /**
     * 授权信息，包含授权类型及其配置
     */
    private Authorization authorization;

    /**
     * 超时配置，分别定义连接超时和读取超时时间
     */
    private HttpRequestNodeTimeout timeout;

    /**
     * 是否启用 SSL 验证
     */
    private boolean sslVerify;

    /**
     * 请求体配置，定义类型和具体数据
     */
    private RequestBody body;

    /**
     * 原始的参数字符串，用于构建请求参数
     */
    private final String paramsString;

    /**
     * 原始的请求头字符串，用于构建请求头
     */
    private String headersString;

    /**
     * 变量池，存储模板变量，用于替换 URL、参数和请求体中的占位符
     */
    private VariablePool variablePool;

    /**
     * 最大重试次数，默认为 DEFAULT_MAX_RETRIES
     */
    private int maxRetries = DEFAULT_MAX_RETRIES;

    /**
     * 请求内容，适用于 raw-text 或其他非表单数据
     */
    private String content;

    /**
     * 表单数据，适用于 form-data 或 x-www-form-urlencoded 格式
     */
    private Map<String, String> formData;

    /**
     * JSON 数据，适用于 application/json 格式的请求体
     */
    private Map<String, Object> jsonData;

    /**
     * The collections are created before initialize runs, because the init methods add entries to
     * them.
     */
    public HttpRequestExecutor(
        String method,
        String url,
        Authorization authorization,
        HttpRequestNodeTimeout timeout,
        boolean sslVerify,
        RequestBody body,
        String paramsString,
        String headersString,
        VariablePool variablePool) {
        this.method = method;
        this.url = url;
        this.authorization = authorization;
        this.timeout = timeout;
        this.sslVerify = sslVerify;
        this.body = body;
        this.paramsString = paramsString;
        this.headersString = headersString;
        this.variablePool = variablePool;
        this.params = new ArrayList<>();
        this.headers = new HashMap<>();
        this.formData = new HashMap<>();

        initialize();
    }

    /**
     * Each step reads only its own raw input, so a missing URL, a wrong body item count or bad
     * JSON makes the constructor throw before any request exists.
     */
    private void initialize() {
        initParams();
        initUrl();
        initHeaders();
        initBody();
    }

    private void initUrl() {
        url = variablePool.convertTemplate(url);
        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("URL is required");
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            throw new IllegalArgumentException("URL should start with http:// or https://");
        }
    }

    /**
     * Each non-blank line is split at its first colon and both halves are rendered separately. For
     * example "q: a:b" gives key q and value "a:b", and "flag" gives value "". Order and duplicate
     * keys are kept in the list.
     */
    private void initParams() {
        if (paramsString == null) {
            return;
        }

        for (String line : paramsString.split("\n")) {
            line = line.trim();
            if (!line.isEmpty()) {
                String[] parts = line.split(":", 2);
                String key = parts[0].trim();
                String value = (parts.length > 1) ? parts[1].trim() : "";
                key = variablePool.convertTemplate(key);
                value = variablePool.convertTemplate(value);
                params.add(new AbstractMap.SimpleEntry<>(key, value));
            }
        }
    }

    private void initHeaders() {
        if (headersString == null) {
            return;
        }

        // Unlike params, the whole header text is rendered before it is split, so whatever the
        // template produces, including any newlines or colons, decides the header lines.
        headersString = variablePool.convertTemplate(headersString);
        for (String line : headersString.split("\n")) {
            line = line.trim();
            if (!line.isEmpty()) {
                String[] parts = line.split(":", 2);
                String key = parts[0].trim();
                String value = (parts.length > 1) ? parts[1].trim() : "";
                // A repeated header name keeps only its last value.
                headers.put(key, value);
            }
        }
    }

    private void initBody() {
        if (body == null) {
            return;
        }

        // Exactly one of content, formData or jsonData gets filled, depending on the type. "none"
        // sets content to an empty string, which still counts as a body later. Unknown types fill
        // nothing.
        switch (body.getType()) {
            case "none":
                content = "";
                break;
            case "raw-text":
                if (body.getData().size() != 1) {
                    throw new RuntimeException("Raw-text body type should have exactly one item");
                }
                content = variablePool.convertTemplate(body.getData().get(0).getValue());
                break;
            case "json":
                if (body.getData().size() != 1) {
                    throw new RuntimeException("JSON body type should have exactly one item");
                }
                String jsonString = variablePool.convertTemplate(body.getData().get(0).getValue());
                try {
                    // Parsing into a Map means the JSON must be an object. A top-level array or a
                    // scalar fails in Jackson and is wrapped in a RuntimeException.
                    jsonData = OBJECT_MAPPER.readValue(jsonString, Map.class);
                } catch (JsonProcessingException e) {
                    throw new RuntimeException("Failed to parse JSON: " + jsonString, e);
                }
                break;
            case "x-www-form-urlencoded":
                for (BodyData item : body.getData()) {
                    String key = variablePool.convertTemplate(item.getKey());
                    String value = variablePool.convertTemplate(item.getValue());
                    formData.put(key, value);
                }
                break;
            case "form-data":
                for (BodyData item : body.getData()) {
                    // Only items of type "text" are kept. Other items are ignored here.
                    if (item.getType().equals("text")) {
                        String key = variablePool.convertTemplate(item.getKey());
                        String value = variablePool.convertTemplate(item.getValue());
                        formData.put(key, value);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Works on a copy, so the parsed headers stay unchanged and can be assembled again by toLog.
     */
    private Map<String, String> assembleHeaders() {
        Map<String, String> headers = new HashMap<>(this.headers);

        // Authorization 处理
        if (authorization != null && authorization.getType().equalsIgnoreCase("api-key")) {
            AuthorizationConfig config = authorization.getConfig();
            if (config == null) {
                throw new RuntimeException("Authorization config is required");
            }
            String authHeader;
            switch (config.getType()) {
                case "basic":
                    // basic 认证：apiKey 含 ":" 时整体做 base64 编码，否则直接拼接在 "Basic " 之后
                    String credentials = config.getApiKey();
                    // For example the key user:pw is Base64-encoded before "Basic " is added. A
                    // key with no colon is appended unchanged.
                    if (credentials.contains(":")) {
                        authHeader = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
                    } else {
                        authHeader = "Basic " + credentials;
                    }
                    break;
                case "bearer":
                    authHeader = "Bearer " + config.getApiKey();
                    break;
                case "custom":
                    authHeader = (config.getApiKey() != null) ? config.getApiKey() : "";
                    break;
                default:
                    throw new RuntimeException("Unsupported auth type: " + config.getType());
            }
            // The header name comes from the config, and put replaces any user header with exactly
            // the same name.
            headers.put(config.getHeader(), authHeader);
        }

        // 自动添加 Content-Type
        if (!headers.containsKey("Content-Type") && body != null) {
            switch (body.getType()) {
                case "json":
                    headers.put("Content-Type", "application/json");
                    break;
                case "x-www-form-urlencoded":
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    break;
                case "form-data":
                    headers.put("Content-Type", "multipart/form-data");
                    break;
                case "raw-text":
                    headers.put("Content-Type", "text/plain");
                    break;
                default:
                    break;
            }
        }

        return headers;
    }

    /**
     * For example, a 2,097,152-byte JSON reply counts as text, goes over 1 MB and throws "Text
     * size is too large, max size is 1.00 MB, but current size is 2.00 MB." The body has already
     * been read fully into memory by then.
     */
    private Response validateResponse(Response response) {
        int thresholdSize = response.isFile() ? MAX_BINARY_SIZE : MAX_TEXT_SIZE;
        if (response.getSize() > thresholdSize) {
            throw new RuntimeException(
                    String.format("%s size is too large, max size is %.2f MB, but current size is %s.",
                            response.isFile() ? "File" : "Text",
                            thresholdSize / 1024.0 / 1024.0,
                            response.getReadableSize()));
        }
        return response;
    }

    /**
     * URIBuilder appends the parsed params after any query already in the URL, in list order and
     * with duplicates kept, and encodes them.
     */
    private HttpRequestBase createRequest(String urlString, Map<String, String> headers) {
        URI url = null;
        try {
            URIBuilder builder = new URIBuilder(urlString);
            for (Map.Entry<String, String> param : params) {
                builder.addParameter(param.getKey(), param.getValue());
            }
            url = builder.build();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }

        HttpRequestBase request;
        // The method is matched case-insensitively. Anything outside these seven throws before the
        // request is sent.
        switch (method.toUpperCase()) {
            case "GET":
                request = new HttpGet(url);
                break;
            case "POST":
                request = new HttpPost(url);
                break;
            case "PUT":
                request = new HttpPut(url);
                break;
            case "DELETE":
                request = new HttpDelete(url);
                break;
            case "HEAD":
                request = new HttpHead(url);
                break;
            case "OPTIONS":
                request = new HttpOptions(url);
                break;
            case "PATCH":
                request = new HttpPatch(url);
                break;
            default:
                throw new IllegalArgumentException("Unsupported HTTP method: " + method);
        }

        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.addHeader(header.getKey(), header.getValue());
        }

        return request;
    }

    /**
     * Precedence is content, then formData, then jsonData. Because "none" sets content to "", that
     * type produces an empty entity and not null.
     */
    private HttpEntity createRequestBody() throws IOException {
        if (content != null) {
            return new StringEntity(content, StandardCharsets.UTF_8);
        } else if (!formData.isEmpty()) {
            if (body.getType().equals("x-www-form-urlencoded")) {
                List<NameValuePair> params = new ArrayList<>(8);
                for (Map.Entry<String, String> entry : formData.entrySet()) {
                    params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                }
                return new UrlEncodedFormEntity(params, StandardCharsets.UTF_8);
            } else if (body.getType().equals("form-data")) {
                throw new RuntimeException("not support form-data");
            }
        } else if (jsonData != null) {
            // JSON is written back compactly from the parsed map, so the formatting of the
            // template text is not kept.
            return new StringEntity(OBJECT_MAPPER.writeValueAsString(jsonData), StandardCharsets.UTF_8);
        }
        return null;
    }

    /**
     * The timeout values are multiplied by 1000 and used as milliseconds, so connect 10 becomes
     * 10000 ms. The true flag lets the retry handler repeat requests that were already sent.
     */
    private CloseableHttpClient createHttpClient() {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(this.timeout.getConnect() * 1000)
                .setSocketTimeout(this.timeout.getRead() * 1000)
                .build();

        HttpClientBuilder builder = HttpClientBuilder.create()
                .setDefaultRequestConfig(config)
                .setRetryHandler(new DefaultHttpRequestRetryHandler(maxRetries, true));

        // With verification off, every server certificate is accepted and host names are not
        // checked.
        if (!sslVerify) {
            try {
                builder.setSSLContext(SSLContexts.custom().loadTrustMaterial(null, TrustAllStrategy.INSTANCE).build());
            } catch (GeneralSecurityException e) {
                throw new RuntimeException(e);
            }
            builder.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
        }

        return builder.build();
    }

    /**
     * Headers are assembled before the client is built, so an auth config error throws before any
     * connection is made. Both the client and the response are closed by try-with-resources, after
     * Response has copied the status, headers and the whole body.
     */
    public Response execute() throws Exception {
        Map<String, String> headers = assembleHeaders();
    
        try (CloseableHttpClient httpClient = createHttpClient()) {
            HttpRequestBase request = createRequest(url, headers);
    
            // 添加请求体（如果是 POST、PUT 等方法）
            if (request instanceof HttpEntityEnclosingRequestBase &&
                    (content != null || !formData.isEmpty() || jsonData != null)) {
                HttpEntity entity = createRequestBody();
                ((HttpEntityEnclosingRequestBase) request).setEntity(entity);
            }
            
            // 发送请求并获取响应
            try (CloseableHttpResponse httpResponse = httpClient.execute(request)) {
                Response response = new Response(httpResponse);
                return validateResponse(response);
            }
        }
    }

    /**
     * Gives a readable picture of the request and sends nothing. The URL must parse as a URI or a
     * RuntimeException is thrown.
     */
    public String toLog() {
        URI uri = null;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }

        String path = uri.getPath() != null ? uri.getPath() : "/";

        // Parsed params replace any query already in the URL. They pass through a HashMap, so a
        // repeated key shows only once and the order is not kept.
        if (!params.isEmpty()) {
            path += "?" + buildFormUrlEncoded(new HashMap<String, String>() {
                {
                    for (Map.Entry<String, String> param : params) {
                        put(param.getKey(), param.getValue());
                    }
                }
            });
        } else if (uri.getQuery() != null) {
            path += "?" + uri.getQuery();
        }

        StringBuilder raw = new StringBuilder();
        raw.append(this.method).append(" ").append(path).append(" HTTP/1.1\r\n");
        // Only the host name is written, with no port.
        raw.append("Host: ").append(uri.getHost()).append("\r\n");

        Map<String, String> headers = assembleHeaders();

        String boundary = "----WebKitFormBoundary" + generateRandomString(16);
        if (this.body != null && !headers.containsKey("Content-Type")) {
            switch (this.body.getType()) {
                case "json":
                    headers.put("Content-Type", "application/json");
                    break;
                case "x-www-form-urlencoded":
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    break;
                case "form-data":
                    headers.put("Content-Type", "multipart/form-data; boundary=" + boundary);
                    break;
                case "raw-text":
                    headers.put("Content-Type", "text/plain");
                    break;
                default:
                    break;
            }
        }

        // The auth header is matched case-insensitively, and its value is replaced by the same
        // number of asterisks, so "Bearer abc" becomes ten asterisks.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // 处理 Authorization
            if (this.authorization != null && this.authorization.getType().equalsIgnoreCase("api-key")) {
                String authHeader = this.authorization.getConfig().getHeader();
                if (header.getKey().equalsIgnoreCase(authHeader)) {
                    raw.append(header.getKey()).append(": ").append(repeat("*", header.getValue().length())).append("\r\n");
                    continue;
                }
            }
            raw.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }

        // form-data parts are laid out with the random boundary made above, one part per text
        // field, and the body ends with the closing boundary line.
        String bodyString = "";
        if (this.body != null) {
            switch (this.body.getType()) {
                case "raw-text":
                    if (this.content != null) {
                        bodyString = this.content;
                    } else {
                        if (this.body.getData().size() == 1) {
                            bodyString = this.body.getData().get(0).getValue();
                        }
                    }
                    break;
                case "x-www-form-urlencoded":
                    bodyString = buildFormUrlEncoded(formData);
                    break;
                case "form-data":
                    StringBuilder bodyBuilder = new StringBuilder();
                    for (Map.Entry<String, String> entry : formData.entrySet()) {
                        bodyBuilder.append("--").append(boundary).append("\r\n");
                        bodyBuilder.append("Content-Disposition: form-data; name=\"")
                                .append(entry.getKey()).append("\"\r\n\r\n");
                        bodyBuilder.append(entry.getValue()).append("\r\n");
                    }
                    bodyBuilder.append("--").append(boundary).append("--\r\n");
                    bodyString = bodyBuilder.toString();
                    break;
                case "json":
                    if (this.jsonData != null) {
                        try {
                            bodyString = OBJECT_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(this.jsonData);
                        } catch (JsonProcessingException e) {
                            throw new FlowEngineException("parse body json error:" + e.getMessage(), e);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // The length is the number of Java characters in bodyString, and the header is left out
        // when the body is empty.
        if (!bodyString.isEmpty()) {
            raw.append("Content-Length: ").append(bodyString.length()).append("\r\n");
        }
        raw.append("\r\n").append(bodyString);

        return raw.toString();
    }

    /**
     * Entries are joined with "&" in map order. URLEncoder turns spaces into "+", so {"a b":
     * "x&y"} becomes "a+b=x%26y".
     */
    private String buildFormUrlEncoded(Map<String, String> data) {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (result.length() > 0) {
                result.append("&");
            }
            try {
                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append("=")
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        return result.toString();
    }

    // 辅助方法
    public List<Map.Entry<String, String>> getParams() {
        return params;
    }

    public String getContent() {
        return content;
    }

    public Map<String, String> getFormData() {
        return formData;
    }

    public Map<String, Object> getJsonData() {
        return jsonData;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getUrl() {
        return url;
    }

    // 生成随机字符串的工具方法
    private String generateRandomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append((char) (new SecureRandom().nextInt(26) + 'a')); // 简单生成字母
        }
        return sb.toString();
    }


    // 将字符串重复 count 次
    private static String repeat(String str, int count) {
        if (str == null) {
            return null;
        }
        if (count <= 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder(str.length() * count);
        for (int i = 0; i < count; i++) {
            sb.append(str);
        }
        return sb.toString();
    }

    // 响应处理类
    public static class Response {
        private final int statusCode;
        private final String statusMessage;
        private final Map<String, String> headers;
        private final byte[] content;
        private final boolean isFile;

        public Response(CloseableHttpResponse httpResponse) throws IOException {
            this.statusCode = httpResponse.getStatusLine().getStatusCode();
            this.statusMessage = httpResponse.getStatusLine().getReasonPhrase();
            this.headers = new HashMap<>(8);
            // A header name that is sent more than once keeps only its last value.
            for (Header header : httpResponse.getAllHeaders()) {
                this.headers.put(header.getName(), header.getValue());
            }

            HttpEntity entity = httpResponse.getEntity();
            if (entity != null) {
                content = EntityUtils.toByteArray(entity);
                String contentType = entity.getContentType() != null ?
                        entity.getContentType().getValue() : "";
                // A missing Content-Type becomes "", which counts as a file. "application/json;
                // charset=utf-8" counts as text and "application/octet-stream" counts as a file.
                isFile = !contentType.startsWith("text/") &&
                        !contentType.contains("json") &&
                        !contentType.contains("xml");
            } else {
                content = new byte[0];
                isFile = false;
            }
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getStatusMessage() {
            return statusMessage;
        }

        public Map<String, String> getHeaders() {
            return headers;
        }

        public String getHeader(String name) {
            return headers.get(name);
        }

        public byte[] getContent() {
            return content;
        }

        public String getContentAsString() {
            // The bytes are always decoded as UTF-8, whatever charset the reply declares.
            return new String(content, StandardCharsets.UTF_8);
        }

        public boolean isFile() {
            return isFile;
        }

        public int getSize() {
            return content != null ? content.length : 0;
        }

        /**
         * Uses 1024-based units: 500 gives "500 bytes" and 1536 gives "1.50 KB".
         */
        public String getReadableSize() {
            int size = getSize();
            if (size < 1024) {
                return size + " bytes";
            } else if (size < 1024 * 1024) {
                return String.format("%.2f KB", size / 1024.0);
            } else {
                return String.format("%.2f MB", size / 1024.0 / 1024.0);
            }
        }

        /**
         * Only codes 200 through 299 count as success. Redirects and errors are still returned as
         * Response objects and are not thrown.
         */
        public boolean isSuccess() {
            return this.statusCode >= 200 && this.statusCode <= 299;
        }
    }

}
