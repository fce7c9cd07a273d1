/*
 * Sends one HTTP request with Apache HttpClient and returns the response body as UTF-8 text. Each
 * call builds and closes its own client, so connections are not pooled between calls.
 */
package com.dornemex.abi.lightapp.util;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HTTP请求工具
 */
public class HttpClientUtils {

    /**
     * 发送请求并返回响应内容
     *
     * @param url 地址
     * @param body 请求体，可为null
     * @param method GET、POST等
     * @param headers 请求头，可为null
     * @return 响应内容
     */
    public static String request(String url, String body, String method, Map<String, String> headers) {
        // RequestBuilder.create takes the method name exactly as given, for example "POST".
        RequestBuilder builder = RequestBuilder.create(method).setUri(url);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // Headers with null values are skipped.
                if (header.getValue() != null) {
                    builder.addHeader(header.getKey(), header.getValue());
                }
            }
        }
        if (body != null) {
            // The body is encoded as UTF-8 text.
            builder.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
        }
        HttpUriRequest request = builder.build();
        // try-with-resources closes the response and then the client. The status code is not
        // checked, so an error response is returned as text like any other body, and IO failures
        // become a RuntimeException.
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(request)) {
            HttpEntity entity = response.getEntity();
            return entity == null ? null : EntityUtils.toString(entity, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
