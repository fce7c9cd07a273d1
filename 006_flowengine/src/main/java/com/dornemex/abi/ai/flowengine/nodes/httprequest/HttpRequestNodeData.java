/*
 * Jackson-bound settings of an HTTP request node. HttpRequestNode reads every field once per run
 * and passes them unchanged to HttpRequestExecutor, which resolves the placeholders against the
 * variable pool.
 */
package com.dornemex.abi.ai.flowengine.nodes.httprequest;

import com.dornemex.abi.ai.flowengine.nodes.base.BaseNodeData;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * HTTP request node settings. url, headers ("Key: value" lines), params (same form) and body
 * items may hold "{{#node.name#}}" placeholders.
 */
public class HttpRequestNodeData extends BaseNodeData {
    /**
     * Lowercase "get" is the default; any case conversion happens in the executor, not here.
     */
    private String method = "get";
    private String url;
    private Authorization authorization;
    /**
     * Empty strings, not null, so a node without headers or params still passes a non-null value
     * to the executor.
     */
    private String headers = "";
    private String params = "";
    /**
     * Null when the config has no body; the executor receives that null as is.
     */
    private RequestBody body;
    /**
     * Null or partly null values are completed by HttpRequestNode.getTimeout, never here.
     */
    private HttpRequestNodeTimeout timeout;
    @JsonProperty("ssl_verify")
    private boolean sslVerify = true;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Authorization getAuthorization() {
        return authorization;
    }

    public void setAuthorization(Authorization authorization) {
        this.authorization = authorization;
    }

    public String getHeaders() {
        return headers;
    }

    public void setHeaders(String headers) {
        this.headers = headers;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public RequestBody getBody() {
        return body;
    }

    public void setBody(RequestBody body) {
        this.body = body;
    }

    public HttpRequestNodeTimeout getTimeout() {
        return timeout;
    }

    public void setTimeout(HttpRequestNodeTimeout timeout) {
        this.timeout = timeout;
    }

    public boolean isSslVerify() {
        return sslVerify;
    }

    public void setSslVerify(boolean sslVerify) {
        this.sslVerify = sslVerify;
    }
}
