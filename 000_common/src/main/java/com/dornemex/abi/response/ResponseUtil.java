/*
 * Encodes an answer wrapper to JSON, with the default JsonUtil or a given parser, and returns the
 * text as UTF-8 bytes.
 */
package com.dornemex.abi.response;

import com.dornemex.abi.util.JsonUtil;

import java.nio.charset.StandardCharsets;

/**
 * Turns a service's answer into the JSON bytes that the server sends back.
 */
public class ResponseUtil {

    public static byte[] output(IResponseWrap wrap) {
        return JsonUtil.encodeToString(wrap).getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] output(JsonUtil.CustomJsonParser parser, IResponseWrap wrap) {
        return parser.encodeToString(wrap).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Sends JSON the caller has already encoded.
     */
    public static byte[] output(String json) {
        return json.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Goes through ResponseErrorWrap, so the error is also logged and may carry a stack trace.
     */
    public static byte[] output(Throwable e) {
        return output(new ResponseErrorWrap(e));
    }
}
