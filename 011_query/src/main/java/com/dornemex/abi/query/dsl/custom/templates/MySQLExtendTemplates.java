/*
 * Extends QueryDSL's MySQL templates with custom operators. It also converts Java-style format
 * patterns either to MySQL date_format specifiers or to a decimal-place count. A static
 * LinkedHashMap is compiled once into an alternation regex, and its matches are replaced in place.
 * Any date token in the pattern selects the date path; otherwise only the digits after the last
 * dot matter. needSplitNumberFormat tells callers whether a pattern holds characters beyond # 0 .
 * , which the decimal count alone drops.
 */
package com.dornemex.abi.query.dsl.custom.templates;

import com.dornemex.abi.query.dsl.custom.CustomOps;
import com.querydsl.sql.MySQLTemplates;
import com.querydsl.sql.SQLTemplates;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MySQLExtendTemplates extends MySQLTemplates implements IExtendTemplates {

    public static final MySQLExtendTemplates DEFAULT = new MySQLExtendTemplates();

    /**
     * Built from DATE_TOKEN_MAP's keys in the static block, after every put.
     */
    private static final Pattern DATE_TOKEN_PATTERN;

    /**
     * Insertion order is the alternation order, so longer tokens must precede their prefixes.
     * Several Java widths share one specifier: "H"/"HH", "m"/"mm" and "s"/"ss" print alike.
     */
    private static final Map<String, String> DATE_TOKEN_MAP = new LinkedHashMap<>();

    static {
        // Year
        DATE_TOKEN_MAP.put("yyyy", "%Y");
        DATE_TOKEN_MAP.put("yy",   "%y");

        // Month
        DATE_TOKEN_MAP.put("MMMM", "%M");
        DATE_TOKEN_MAP.put("MMM",  "%b");
        DATE_TOKEN_MAP.put("MM",   "%m");
        DATE_TOKEN_MAP.put("M",    "%c");

        // Day
        DATE_TOKEN_MAP.put("dd", "%d");
        DATE_TOKEN_MAP.put("d",  "%e");

        // 24-hour
        DATE_TOKEN_MAP.put("HH", "%H");
        DATE_TOKEN_MAP.put("H",  "%H");

        // 12-hour
        DATE_TOKEN_MAP.put("hh", "%h");
        DATE_TOKEN_MAP.put("h",  "%h");

        // Minute
        DATE_TOKEN_MAP.put("mm", "%i");
        DATE_TOKEN_MAP.put("m",  "%i");

        // Second
        DATE_TOKEN_MAP.put("ss", "%s");
        DATE_TOKEN_MAP.put("s",  "%s");

        // AM/PM
        DATE_TOKEN_MAP.put("a", "%p");

        // Weekday
        DATE_TOKEN_MAP.put("EEEE", "%W");
        DATE_TOKEN_MAP.put("E",    "%a");

        DATE_TOKEN_PATTERN = getTokenPattern();
    }

    public MySQLExtendTemplates() {
        this('\\', false);
    }

    public MySQLExtendTemplates(boolean quote) {
        this('\\', quote);
    }

 /**
     * Create a new MySQLExtendTemplates instance
     *
     * @param escape escape character
     * @param quote  quote identifiers
     */
    public MySQLExtendTemplates(char escape, boolean quote) {
        super(escape, quote);
        add(CustomOps.MEDIAN, "PERCENTILE_CONT({0}, 0.5)");
        add(CustomOps.FORMAT, "date_format({0}, {1})");
        add(CustomOps.FORMAT_NUMBER, "format_number({0}, {1})");
        // Epoch 0 gives 2208988800 / 86400 + 1 = 25568.
        add(CustomOps.DATE_LONG, "((UNIX_TIMESTAMP({0}) + 2208988800) / 86400 + 1)");
        add(CustomOps.GREATEST, "greatest({0})");
        add(CustomOps.LEAST, "least({0})");
        add(CustomOps.REPLACE, "replace({0}, {1}, {2})");
        // The occurrence argument {3} is not used here; every occurrence of {1} is replaced.
        add(CustomOps.SUBSTITUTE, "replace({0}, {1}, {2})");
        // INSERT replaces {2} characters of {0}, starting at 1-based position {1}, with {3}.
        add(CustomOps.OVERLAY, "INSERT({0}, {1}, {2}, {3})");
        add(CustomOps.CHAR_LENGTH, "char_length({0})");
        add(CustomOps.PROPERTIES_AGG,"json_arrayagg({0})");
        add(CustomOps.NULLSAFEEQ,"{0} <=> {1}");
        add(CustomOps.PARSE_DATETIME, "COALESCE(STR_TO_DATE({0}, '%Y-%m-%d %H:%i:%s'), STR_TO_DATE({0}, '%Y/%m/%d %H:%i:%s'), STR_TO_DATE({0}, '%Y-%m-%d'), STR_TO_DATE({0}, '%Y/%m/%d'))");
        // {0} = 25569 maps to Unix time 0, and each whole unit adds 86400 seconds.
        add(CustomOps.NUMBER_TO_DATETIME, "FROM_UNIXTIME(({0} - 25569) * 86400)");
        // Month and day are left-padded to two digits so STR_TO_DATE sees a fixed layout: year Y,
        // month 3, day 7 become 'Y-03-07'.
        add(CustomOps.MAKE_DATE, "STR_TO_DATE(CONCAT({0}, '-', LPAD({1}, 2, '0'), '-', LPAD({2}, 2, '0')), '%Y-%m-%d')");
    }

    /**
     * Lets QueryDSL's builder create this class, passing the builder's escape and quote choices to
     * the three-argument constructor.
     */
    public static SQLTemplates.Builder builder() {
        return new SQLTemplates.Builder() {
            @Override
            protected SQLTemplates build(char escape, boolean quote) {
                return new MySQLExtendTemplates(escape, quote);
            }
        };
    }

    private static Pattern getTokenPattern() {
        StringBuilder regexBuilder = new StringBuilder();
        DATE_TOKEN_MAP.forEach((key, value) -> {
            if (regexBuilder.length() > 0) {
                regexBuilder.append("|");
            }
            regexBuilder.append(Pattern.quote(key));  // 关键：使用 Pattern.quote() 转义特殊字符
        });
        // A token with a backslash directly before or after it is not matched and stays as
        // written.
        return Pattern.compile("(?<!\\\\)(" + regexBuilder + ")(?!\\\\)");
    }

    /**
     * Copies the text between matches and swaps each token for its MySQL specifier; the caller
     * resets the matcher first so the first token is not skipped.
     */
    private static String convertByPattern(Matcher matcher) {
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String javaToken = matcher.group(1);
            matcher.appendReplacement(result, DATE_TOKEN_MAP.get(javaToken));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    @Override
    public String convertFormat(String javaPattern) {
        if (javaPattern == null || javaPattern.isEmpty()) {
            return "";
        }

        // 检查模式中是否包含日期格式（按之前所有字母交为分界线），如果匹配模式，则表示是日期格式，处理Java DateTimeFormatter语法的转换
        Matcher matcher = DATE_TOKEN_PATTERN.matcher(javaPattern);
        // Any date token wins, even in a pattern that also holds # or 0, so "#,##0 d" goes down
        // the date path and becomes "#,##0 %e".
        if (matcher.find()) {
            matcher.reset();
            return convertByPattern(matcher);
        } else {
            return convertNumberFormat(javaPattern);
        }
    }

     /**
     * 处理数字格式转换
     * @param pattern 数字格式模式，如 "#,##0.###"
     * @return format_number函数的第二个参数（小数位数）
     */
    private String convertNumberFormat(String pattern) {
        // format_number函数的第二个参数是小数位数
        
        // COBOL格式处理：
        // - # 和 0 都表示数字占位符
        // - 点号表示小数点
        // - 逗号表示千分位分隔符
        
        // 计算小数位数
        int decimalPlaces = 0;
        // "#,##0.###" gives "3": only # and 0 after the last dot count, and grouping commas are
        // ignored. No dot, or a trailing dot, gives "0".
        int decimalIndex = pattern.lastIndexOf('.');
        if (decimalIndex != -1 && decimalIndex < pattern.length() - 1) {
            // 有小数点，计算小数位数
            String decimalPart = pattern.substring(decimalIndex + 1);
            // 统计小数部分的 # 和 0 数量
            for (char c : decimalPart.toCharArray()) {
                if (c == '#' || c == '0') {
                    decimalPlaces++;
                }
            }
        }
        
        return String.valueOf(decimalPlaces);
    }

    @Override
    public boolean needSplitNumberFormat(String pattern) {
        if (pattern == null || pattern.isEmpty()) {
            return false;
        }

        // Any character outside # 0 . , returns true at once: "0.00%" is true and "#,##0.00" is
        // false. Null and empty are false.
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (!isNumberFormatChar(c)) {
                return true;
            }
        }

        return false;
    }

    private boolean isNumberFormatChar(char c) {
        return c == '#' || c == '0' || c == '.' || c == ',';
    }
}
