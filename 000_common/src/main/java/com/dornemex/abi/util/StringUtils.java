/*
 * String helpers used across the server: null-tolerant emptiness and blank checks, joining and
 * splitting, UTF-8 conversion between text and bytes, and Base64 text encoding. Most methods
 * return null for null input instead of throwing. splitConcatInfos keeps empty fields while split
 * drops them, so the two are not interchangeable.
 */
package com.dornemex.abi.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

/**
 * String helpers of the server: blank checks, joining and splitting, UTF-8 bytes and Base64.
 */
public class StringUtils {

    /** Separator of the fields that the resource-usage queries concatenate into one column. */
    private static final char CONCAT_INFO_SEPARATOR = '/';

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence str) {
        return !isEmpty(str);
    }

    public static boolean isBlank(CharSequence str) {
        if (str == null) {
            return true;
        }
        // Blank means null, empty, or only characters that Character.isWhitespace accepts, such as
        // spaces, tabs and line breaks. A no-break space is not whitespace there, so it counts as
        // content.
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotBlank(CharSequence str) {
        return !isBlank(str);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String join(Object[] array, char separator) {
        return array == null ? null : join(Arrays.asList(array), String.valueOf(separator));
    }

    public static String join(Object[] array, String separator) {
        return array == null ? null : join(Arrays.asList(array), separator);
    }

    public static String join(Iterable<?> items, char separator) {
        return join(items, String.valueOf(separator));
    }

    /**
     * Joins the items with the separator; a null item is written as an empty string.
     */
    public static String join(Iterable<?> items, String separator) {
        if (items == null) {
            return null;
        }
        // A null separator joins the items with nothing between them.
        String sep = separator == null ? "" : separator;
        StringBuilder sb = new StringBuilder();
        Iterator<?> it = items.iterator();
        while (it.hasNext()) {
            Object item = it.next();
            // A null item still gets its separators, so [a, null, b] with ',' gives "a,,b". Other
            // items are written through their toString.
            if (item != null) {
                sb.append(item);
            }
            if (it.hasNext()) {
                sb.append(sep);
            }
        }
        return sb.toString();
    }

    /**
     * Splits on the separator; empty parts are dropped, so "/a//b/" gives [a, b].
     */
    public static String[] split(String str, char separator) {
        return split(str, String.valueOf(separator));
    }

    /**
     * Splits on any of the separator characters; empty parts are dropped. A null string gives null.
     */
    public static String[] split(String str, String separatorChars) {
        if (str == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // With null separatorChars, any whitespace separates, so " a  b " gives [a, b].
            boolean isSeparator = separatorChars == null ? Character.isWhitespace(c) : separatorChars.indexOf(c) >= 0;
            if (isSeparator) {
                if (current.length() > 0) {
                    parts.add(current.toString());
                    current.setLength(0);
                }
            } else {
                current.append(c);
            }
        }
        if (current.length() > 0) {
            parts.add(current.toString());
        }
        return parts.toArray(new String[0]);
    }

    /**
     * Splits a concatenated info column ("a/b/c") into its fields, keeping empty fields, so "//"
     * gives three empty strings. A null column gives no fields.
     */
    public static String[] splitConcatInfos(String concatInfo) {
        if (concatInfo == null) {
            return new String[0];
        }
        // String.split takes a regex, so the separator is quoted. The limit of -1 keeps trailing
        // empty fields, so "a/b/" gives [a, b, ""] and "" gives one empty field.
        return concatInfo.split(java.util.regex.Pattern.quote(String.valueOf(CONCAT_INFO_SEPARATOR)), -1);
    }

    public static byte[] getBytes(String str) {
        return str == null ? null : str.getBytes(StandardCharsets.UTF_8);
    }

    public static String decode(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public static String encodeToBase64String(String str) {
        return str == null ? null : Base64.getEncoder().encodeToString(str.getBytes(StandardCharsets.UTF_8));
    }

    public static String decodeBase64ToString(String base64) {
        // Surrounding whitespace is trimmed before decoding. Text that is not valid Base64 makes
        // the decoder throw IllegalArgumentException, and the decoded bytes are read as UTF-8.
        return base64 == null ? null : new String(Base64.getDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
    }
}
