/*
 * Static helpers for OpenAPI handling: Base64 encoding and decoding of strings as UTF-8, parsing
 * of date and date-time text through per-thread formatters, and a reflective check that reports
 * whether an object is null or has a null or empty field. Failures are rethrown as
 * OpenAPIException. Date and field errors carry a numeric code, and encoding errors carry the
 * stack trace text. The only state is the two thread-local formatters.
 */
package com.dornemex.abi.data.domain.source.api.utils;

import com.dornemex.abi.data.exception.api.OpenAPIException;
import com.dornemex.abi.util.StackTraceUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;

/**
 * OpenAPI 工具类
 **/
public class OpenAPIUtil {


    /**
     * base64解码
     *
     * @param url
     * @return
     */
    public static String decodeUrl(String url) throws OpenAPIException {
        try {
            // Turns the Base64 text back into bytes and reads those bytes as UTF-8 text.
            return new String(Base64.decodeBase64(url), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch only satisfies the checked
            // exception.
            throw new OpenAPIException(StackTraceUtil.getStackTrace(e.fillInStackTrace()));
        }
    }

    /**
     * base64编码
     *
     * @param url
     * @return
     */
    public static String encodeUrl(String url) throws OpenAPIException {
        try {
            // The string goes to UTF-8 bytes and then to Base64 text; for example "hi" is the
            // bytes 0x68 0x69, which encode to "aGk=". A null url fails at getBytes with a
            // NullPointerException, not an OpenAPIException.
            return new String(Base64.encodeBase64(url.getBytes("UTF-8")), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new OpenAPIException(StackTraceUtil.getStackTrace(e.fillInStackTrace()));
        }
    }


    /**
     * SimpleDateFormat keeps parse state inside the instance, so each thread gets its own
     * formatter created on first use instead of sharing one.
     */
    private static final ThreadLocal<DateFormat> dateFormat =
            new ThreadLocal<DateFormat>() {

                @Override
                protected DateFormat initialValue() {
                    return new SimpleDateFormat("yyyy-MM-dd");
                }
            };

    /**
     * Uses the same per-thread scheme for full timestamps, with second precision and a 24-hour
     * clock.
     */
    private static final ThreadLocal<DateFormat> dateTimeFormat =
            new ThreadLocal<DateFormat>() {

                @Override
                protected DateFormat initialValue() {
                    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                }
            };


    /**
     * 把String类型格式化为时间类型
     *
     * <p>(String to datatime)</p>
     *
     * @param strTime
     * @return
     */
    public static Date parseDateTime(String strTime) throws OpenAPIException {
        // Null, empty or whitespace-only text skips parsing, and the method returns null.
        if (StringUtils.isNotBlank(strTime)) {
            try {
                // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead
                // of failing, and parse may ignore trailing text after a match.
                return dateTimeFormat.get().parse(strTime);
            } catch (ParseException e) {
                // Code 2061102 is shared with parseDate for any text that cannot be parsed.
                throw new OpenAPIException(2061102, strTime + "parse Date error");
            }
        }
        return null;
    }

    /**
     * There is no blank check here, unlike parseDateTime, so empty text fails with code 2061102;
     * only the date part is read.
     */
    public static Date parseDate(String strTime) throws OpenAPIException {
        try {
            return dateFormat.get().parse(strTime);
        } catch (ParseException e) {
            throw new OpenAPIException(2061102, strTime + "parse Date error");
        }
    }

    /**
     * Returns true when the object is null, or when at least one field declared on its own class
     * is null or prints as an empty string. Inherited fields are not checked.
     */
    public static boolean checkPropertyValueIsNull(Object object) throws OpenAPIException {
        if (object != null) {
            Field[] fields = object.getClass().getDeclaredFields();
            if (checkFieldsValue(fields, object)) {
                return true;
            }
        } else {
            return true;
        }
        return false;

    }

    /**
     * Stops at the first empty field. A field whose toString is empty, such as an empty String,
     * counts as empty; a zero number does not.
     */
    private static boolean checkFieldsValue(Field[] fields, Object object) throws OpenAPIException {
        for (Field f : fields) {
            try {
                // Opens private fields so they can be read by reflection.
                f.setAccessible(true);
                if (f.get(object) == null || f.get(object).toString().isEmpty()) {
                    return true;
                }
                f.setAccessible(false);
            } catch (IllegalArgumentException ex) {
                // Both reflection failures map to code 2061202, with the stack trace as the
                // message.
                throw new OpenAPIException(2061202, StackTraceUtil.getStackTrace(ex.fillInStackTrace()));
            } catch (IllegalAccessException ex) {
                throw new OpenAPIException(2061202, StackTraceUtil.getStackTrace(ex.fillInStackTrace()));
            }
        }
        return false;
    }


}
