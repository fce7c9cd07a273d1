/*
 * Sends one request per call through a fresh HttpClient built with the timeouts below and the
 * JVM's system properties, such as proxy settings, and closes client and response before
 * returning. post, postByForm and postFile differ only in the body they attach; all go through
 * execute, which adds headers and reads the whole body as text. downloadFile has its own path so
 * it can check the status and stream the body instead.
 */
package com.dornemex.abi.util;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * HTTP 调用工具。请求失败（连接、读写出错）时记日志并返回 null，不抛出受检异常；
 * 服务端返回的内容（含错误状态的内容）原样交给调用方解析。
 */
public class HttpUtil {

    /**
     * Milliseconds: 30 s to connect, and 60 s without data while reading before a socket timeout.
     */
    private static final int CONNECT_TIMEOUT = 30000;
    private static final int SOCKET_TIMEOUT = 60000;

    private HttpUtil() {
    }

    /**
     * POST 一段 json，返回响应内容
     */
    public static String post(String url, Map<String, String> headers, String bodyJson) {
        HttpPost post = new HttpPost(url);
        // A null body sends the POST with no entity at all.
        if (bodyJson != null) {
            post.setEntity(new StringEntity(bodyJson, ContentType.APPLICATION_JSON));
        }
        return execute(post, headers);
    }

    /**
     * 以 application/x-www-form-urlencoded 表单 POST，返回响应内容
     */
    public static String postByForm(String url, Map<String, String> headers, Map<String, String> formParams) {
        HttpPost post = new HttpPost(url);
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        if (formParams != null) {
            for (Map.Entry<String, String> entry : formParams.entrySet()) {
                pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
        }
        // A null map still sends a form, just an empty one; names and values are encoded as UTF-8.
        post.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
        return execute(post, headers);
    }

    /**
     * 以 multipart 表单上传一个文件（字段名 file），返回响应内容；输入流不关闭
     */
    public static String postFile(String url, Map<String, String> headers, InputStream inputStream, String fileName) {
        HttpPost post = new HttpPost(url);
        // The stream is read only when execute sends the request; the part is labelled
        // application/octet-stream.
        HttpEntity entity = MultipartEntityBuilder.create()
                .setCharset(StandardCharsets.UTF_8)
                .addBinaryBody("file", inputStream, ContentType.DEFAULT_BINARY, fileName)
                .build();
        post.setEntity(entity);
        return execute(post, headers);
    }

    /**
     * GET 下载，成功（2xx）时把内容写入 out；out 不关闭。失败时 out 中不写入任何内容。
     */
    public static void downloadFile(String url, Map<String, String> headers, OutputStream out) {
        HttpGet get = new HttpGet(url);
        addHeaders(get, headers);
        try (CloseableHttpClient client = createClient();
             CloseableHttpResponse response = client.execute(get)) {
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            // A 404 or 500 both fail here; the body is consumed so the connection's resources are
            // released, and nothing goes to out.
            if (status < 200 || status >= 300) {
                LogUtil.error("download failed, status " + status + ": " + stripQuery(url));
                EntityUtils.consumeQuietly(entity);
                return;
            }
            if (entity != null) {
                // Copied straight into out; if the copy fails partway, the IOException is logged
                // below and bytes already written stay in out.
                entity.writeTo(out);
            }
        } catch (IOException e) {
            LogUtil.error("download failed: " + stripQuery(url), e);
        }
    }

    private static String execute(HttpRequestBase request, Map<String, String> headers) {
        addHeaders(request, headers);
        try (CloseableHttpClient client = createClient();
             CloseableHttpResponse response = client.execute(request)) {
            HttpEntity entity = response.getEntity();
            // The body is returned for any status, error pages included; the response's own
            // charset wins and UTF-8 applies only when it names none. null means either no body or
            // a failed request.
            return entity == null ? null : EntityUtils.toString(entity, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtil.error("http request failed: " + stripQuery(request.getURI().toString()), e);
            return null;
        }
    }

    private static void addHeaders(HttpRequestBase request, Map<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // setHeader replaces rather than adds, so each name is sent once, with the map's
                // value.
                request.setHeader(entry.getKey(), entry.getValue());
            }
        }
    }

    private static CloseableHttpClient createClient() {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(CONNECT_TIMEOUT)
                .setSocketTimeout(SOCKET_TIMEOUT)
                .build();
        // Built anew for every call, so no connection is kept between requests.
        return HttpClients.custom().setDefaultRequestConfig(config).useSystemProperties().build();
    }

    /** 查询串可能带令牌，日志中不输出 */
    private static String stripQuery(String url) {
        int idx = url.indexOf('?');
        // Example: /files/a?sig=1 is logged as /files/a; a url with no '?' is logged whole.
        return idx < 0 ? url : url.substring(0, idx);
    }
}
