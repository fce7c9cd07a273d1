/*
 * Sends texts to a configurable HTTP embedding endpoint and turns the reply into vectors,
 * replacing the base class's request step with its own. Each embeds call builds a JSON body and
 * adds credentials either to a fresh header map or to the URL, depending on authType. It then
 * posts the body, logs the elapsed time and passes the reply to the base class's standard parser.
 * The parser uses the dimension given at construction. All settings are final and set once by the
 * constructor.
 */
package com.dornemex.abi.ai.vector.embedding.service.chatbi;

import com.alibaba.fastjson.JSONObject;
import com.dornemex.abi.ai.vector.embedding.EmbeddingException;
import com.dornemex.abi.ai.vector.embedding.KDAIEmbeddingService;
import com.dornemex.abi.ai.vector.entity.EmbeddingVector;
import com.dornemex.abi.util.HttpUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * ChatBI embedding service implementation
 * Supports integration with configurable third-party embedding services
 */
public class ChatBIEmbeddingService extends KDAIEmbeddingService {

    public static final String MODEL_TYPE = "CHATBI_EMBEDDING";

    /**
     * Caller-chosen vector size, returned by dimension() and handed to the parser for every
     * response.
     */
    private final int dimension;
    private final String url;
    private final String model;
    private final String authType;
    /**
     * Credential text. For authType "1" or "2" it must be a JSON object. Otherwise it is the raw
     * Authorization header value.
     */
    private final String auth;

    public ChatBIEmbeddingService(int dimension, String url, String model, String authType, String auth) {
        super();
        this.dimension = dimension;
        this.url = url;
        this.model = model;
        this.authType = authType;
        this.auth = auth;
    }

    @Override
    protected List<EmbeddingVector> embeds(List<String> texts) throws EmbeddingException {
        JSONObject param = buildRequestParam(texts);

        // Prepare headers and URL based on auth type
        Map<String, String> headers = new HashMap<>(8);
        // applyAuth fills this per-call map in place and returns the URL, so headers from one
        // request do not carry over to the next.
        String requestUrl = applyAuth(headers);

        // Only the HTTP post is timed. Building the body and parsing the reply fall outside the
        // measured span.
        long startTime = System.currentTimeMillis();
        String response = HttpUtil.post(requestUrl, headers, param.toJSONString());
        long duration = System.currentTimeMillis() - startTime;
        LogUtil.info("Embedding completed using CHATBI_EMBEDDING in " + duration + "ms");

        if (StringUtils.isNotEmpty(response)) {
            try {
                return parseResponse(response);
            } catch (Exception e) {
                // Any failure while parsing, not only an EmbeddingException, is rewrapped with the
                // raw response in the message and code -1.
                throw new EmbeddingException(String.format("Embedding service error: %s", response), e, -1);
            }
        }
        // A null or empty response yields null rather than an empty list.
        return null;
    }

    /**
     * Build request parameters
     */
    private JSONObject buildRequestParam(List<String> texts) {
        JSONObject param = new JSONObject();
        param.put("input", texts);
        param.put("model", model);
        // Requests float encoding for the returned vectors.
        param.put("encoding_format", "float");
        return param;
    }

    /**
     * Apply authentication based on auth type
     * @return The final URL to use (for param type, might include query params)
     */
    private String applyAuth(Map<String, String> headers) {
        String requestUrl = url;

        // Any value other than "1" or "2", including null, falls through to the
        // Authorization-header branch.
        if ("1".equals(authType)) {
            // Query param type: append query parameters to URL
            if (StringUtils.isNotEmpty(auth)) {
                JSONObject authObj = JSONObject.parseObject(auth);
                String authParam = authObj.entrySet().stream()
                        .map(queryEntry -> queryEntry.getKey() + "=" + queryEntry.getValue())
                        .collect(Collectors.joining("&"));
                if (StringUtils.isNotEmpty(authParam)) {
                    // For url /embed and auth {"k":"v"} this gives /embed?k=v. For url /embed?a=1
                    // it gives /embed?a=1&k=v. Pairs are joined in the JSON object's iteration
                    // order.
                    requestUrl += (requestUrl.contains("?") ? "&" : "?") + authParam;
                }
            }
        } else if ("2".equals(authType)) {
            // Headers type: add headers from auth JSON
            if (StringUtils.isNotEmpty(auth)) {
                JSONObject authObj = JSONObject.parseObject(auth);
                // Each JSON entry becomes a header, with its value turned into text. For example,
                // {"X-Key":"abc"} adds X-Key: abc, and a number 5 becomes "5".
                authObj.forEach((k, v) -> headers.put(k, String.valueOf(v)));
            }
        } else {
            // Default type: auth value is sent as the Authorization header
            if (StringUtils.isNotEmpty(auth)) {
                // Surrounding whitespace is trimmed, so " Bearer t " is sent as "Bearer t". An
                // empty auth adds no header.
                headers.put("Authorization", auth.trim());
            }
        }

        return requestUrl;
    }

    @Override
    protected List<EmbeddingVector> parseResponse(String response) throws EmbeddingException {
        // Uses the configured dimension and a false flag, unlike the fixed-size services in this
        // package.
        return parseStandardResponse(response, MODEL_TYPE, dimension, false);
    }

    @Override
    public String getModelType() {
        return MODEL_TYPE;
    }

    @Override
    public int dimension() {
        return dimension;
    }

    @Override
    public boolean supportBatch() {
        return true;
    }
}
