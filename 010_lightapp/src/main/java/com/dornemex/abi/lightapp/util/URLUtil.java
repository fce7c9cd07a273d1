package com.dornemex.abi.lightapp.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * URL参数工具
 */
public class URLUtil {

    /**
     * 在url后追加参数（值做URL编码）
     */
    public static StringBuffer appendParamToUrl(StringBuffer url, String name, String value) {
        url.append(url.indexOf("?") >= 0 ? '&' : '?');
        url.append(name).append('=').append(encode(value));
        return url;
    }

    public static String appendParamToUrl(String url, String name, String value) {
        return appendParamToUrl(new StringBuffer(url), name, value).toString();
    }

    /**
     * 取url中参数的值（URL解码），没有时为null
     */
    public static String getUrlParamValue(String url, String name) {
        if (url == null || name == null) {
            return null;
        }
        int start = url.indexOf('?');
        if (start < 0) {
            return null;
        }
        String query = url.substring(start + 1);
        int hash = query.indexOf('#');
        if (hash >= 0) {
            query = query.substring(0, hash);
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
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
            throw new RuntimeException(e);
        }
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
