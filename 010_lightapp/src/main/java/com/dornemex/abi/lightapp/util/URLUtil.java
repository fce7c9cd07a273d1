/*
 * Thin wrappers over the shared URL parameter helper, adding a variant that extends a StringBuffer
 * in place.
 */
package com.dornemex.abi.lightapp.util;

/**
 * URL参数工具（由公共的 URL 参数工具完成）
 */
public class URLUtil {

    /**
     * 在url后追加参数（值做URL编码）
     */
    public static StringBuffer appendParamToUrl(StringBuffer url, String name, String value) {
        // The helper works on strings, so the buffer is rendered and passed in, and only the
        // characters past the old length are appended back. For example, "a?x=1" becoming
        // "a?x=1&y=2" appends "&y=2".
        String appended = com.dornemex.abi.util.URLUtil.appendParamToUrl(url.toString(), name, value);
        return url.append(appended, url.length(), appended.length());
    }

    public static String appendParamToUrl(String url, String name, String value) {
        return com.dornemex.abi.util.URLUtil.appendParamToUrl(url, name, value);
    }

    /**
     * 取url中参数的值（URL解码），没有时为null
     */
    public static String getUrlParamValue(String url, String name) {
        return com.dornemex.abi.util.URLUtil.getUrlParam(url, name);
    }
}
