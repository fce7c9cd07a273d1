/*
 * Builds and parses the quoted '$name' macro placeholders found in SQL text, checks macro uids
 * against a lowercase letters, digits and underscore rule, and adds or strips the shared prefix on
 * uids and display names. The three regular expressions are compiled once in the static block and
 * reused by every call.
 */
package com.dornemex.abi.macro.util;

import com.dornemex.abi.util.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MacroFormatHelper {

    /**
     * format("abc") gives '$abc' including the single quotes, which is the form that matcher and
     * getMacroUid look for.
     */
    private static final String FORMAT = "'$%s'";
    private static Pattern userSqlMacroPattern;
    private static Pattern macroUidPattern;
    private static Pattern macroUidDecodePattern;

    /**
     * Both prefixes hold the same text, so the uid helpers and the display-name helpers behave
     * alike.
     */
    private static final String SYS_SHARED_UID_PREFIX = "SHARED-";
    private static final String SYS_SHARED_DISPLAYNAME_PREFIX = "SHARED-";

    static {
        // The lookbehind and lookahead keep the quote and dollar sign out of the match, so in x =
        // '$user_id' the match is user_id; a name containing an uppercase letter or any other
        // character is not matched.
        final String userSqlRegex = "(?<=\\'\\$)[\\da-z_]+(?=\\')";
        userSqlMacroPattern = Pattern.compile(userSqlRegex);
        // Anchored at both ends: $abc_1 matches, while abc, $ABC or $a-b do not.
        final String macroUidRegex = "^\\$[\\da-z_]+$";
        macroUidPattern = Pattern.compile(macroUidRegex);
        // The group is greedy: in '$a' or '$b' it captures from after the first '$ up to the last
        // quote.
        final String macroUidDecodeRegex = "'\\$(.*)'";
        macroUidDecodePattern = Pattern.compile(macroUidDecodeRegex);
    }

    public static String format(String macroId) {
        return String.format(FORMAT, macroId);
    }

    public static Matcher matcher(String sql) {
        return userSqlMacroPattern.matcher(sql);
    }

    public static boolean isSysSharedUidFormat(String text) {
        return text.startsWith(SYS_SHARED_UID_PREFIX);
    }

    /**
     * Strips one prefix only, so SHARED-SHARED-x becomes SHARED-x.
     */
    public static String removeSharedUidPrefix(String text) {
        if (isSysSharedUidFormat(text)) {
            text = text.substring(SYS_SHARED_UID_PREFIX.length());
        }
        return text;
    }

    public static String addSharedUidPrefix(String text) {
        return SYS_SHARED_UID_PREFIX + text;
    }

    public static boolean isSysSharedDisplayNameFormat(String text) {
        return text.startsWith(SYS_SHARED_DISPLAYNAME_PREFIX);
    }

    public static String removeSharedDisplayNamePrefix(String text) {
        if (isSysSharedDisplayNameFormat(text)) {
            text = text.substring(SYS_SHARED_DISPLAYNAME_PREFIX.length());
        }
        return text;
    }

    public static String addSharedDisplayNamePrefix(String text) {
        return SYS_SHARED_DISPLAYNAME_PREFIX + text;
    }

    /**
     * 用户使用的宏只允许是小写字母数字下划线
     */
    public static boolean checkMacroUidFormat(String text) {
        // Empty input is rejected before any matching.
        if (StringUtils.isEmpty(text)) {
            return false;
        }
        final Matcher matcher = macroUidPattern.matcher(text);
        return matcher.matches();
    }

    /**
     * 获取宏参数
     * @param text 从'$xxxx'中获取出xxxx
     */
    public static String getMacroUid(String text) {
        final Matcher matcher  = macroUidDecodePattern.matcher(text);
        // Uses find rather than matches, so text around the quoted macro is allowed; text with no
        // quoted macro gives an empty string.
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return "";
        }
    }
}
