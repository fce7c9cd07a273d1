/*
 * Appends URL-encoded query parameters to a URL and reads a parameter back from its query string,
 * always using UTF-8.
 */
package com.dornemex.abi.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

/**
 * URL 参数工具
 */
public class URLUtil {

    private URLUtil() {
    }

    /**
     * 在 url 后追加一个参数（值做 URL 编码，null 值为空串）
     */
    public static String appendParamToUrl(String url, String name, String value) {
        StringBuilder sb = new StringBuilder(url);
        // The first parameter starts the query with '?' and later ones add '&'; "/a?x=1" with y
        // and "b c" gives "/a?x=1&y=b+c". url must not be null, and the name is written unencoded.
        sb.append(url.indexOf('?') >= 0 ? '&' : '?');
        sb.append(name).append('=').append(encode(value));
        return sb.toString();
    }

    /**
     * 按 map 顺序追加多个参数；map 为空时原样返回
     */
    public static String appendMultipleParamsToUrl(String url, Map<String, String> params) {
        if (params == null) {
            return url;
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Each entry goes through appendParamToUrl, so parameters keep the map's iteration
            // order.
            url = appendParamToUrl(url, entry.getKey(), entry.getValue());
        }
        return url;
    }

    /**
     * 取 url 查询串中参数的值（URL 解码），没有时为 null
     */
    public static String getUrlParam(String url, String name) {
        if (url == null || name == null) {
            return null;
        }
        int start = url.indexOf('?');
        if (start < 0) {
            return null;
        }
        String query = url.substring(start + 1);
        // A fragment ends the query, so "?a=1#b=2" never yields b.
        int hash = query.indexOf('#');
        if (hash >= 0) {
            query = query.substring(0, hash);
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            // The first matching pair wins, and keys are compared without decoding. A bare name
            // such as "?flag" gives an empty string.
            if (name.equals(key)) {
                return eq < 0 ? "" : decode(pair.substring(eq + 1));
            }
        }
        return null;
    }

    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this is not expected to be thrown.
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
