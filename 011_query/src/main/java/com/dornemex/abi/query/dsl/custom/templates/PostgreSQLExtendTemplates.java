/*
 * Extends QueryDSL's PostgreSQL templates with date arithmetic, string and aggregate operators,
 * and converts Java-style format patterns into TO_CHAR templates. Two static LinkedHashMaps, one
 * for date tokens and one for number symbols, are each compiled once into an alternation regex by
 * getTokenPattern. convertFormat tries the date regex first and falls back to rewriting number
 * symbols. Both paths share convertByPattern, which swaps matches for the mapped text in place.
 */
package com.dornemex.abi.query.dsl.custom.templates;

import com.dornemex.abi.query.dsl.custom.CustomOps;
import com.querydsl.core.types.Ops;
import com.querydsl.sql.PostgreSQLTemplates;
import com.querydsl.sql.SQLTemplates;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PostgreSQLExtendTemplates extends PostgreSQLTemplates implements IExtendTemplates {
    public static final PostgreSQLExtendTemplates DEFAULT = new PostgreSQLExtendTemplates();

    private static final Pattern DATE_TOKEN_PATTERN;

    private static final Pattern NUMBER_TOKEN_PATTERN;

    /**
     * Java number symbols mapped to TO_CHAR equivalents; '0' is absent, so it passes through
     * unchanged as TO_CHAR's own zero-padded digit.
     */
    private static final Map<String, String> NUMBER_TOKEN_MAP = new LinkedHashMap<>();

    /**
     * Longer tokens precede their prefixes, since alternation takes the first key that matches at
     * a position; the FM prefix drops padding for the single-letter Java widths.
     */
    private static final Map<String, String> DATE_TOKEN_MAP = new LinkedHashMap<>();
    static {
        // Number tokens
        NUMBER_TOKEN_MAP.put("$","L");
        NUMBER_TOKEN_MAP.put("#","9");
        NUMBER_TOKEN_MAP.put(",","G");
        NUMBER_TOKEN_MAP.put(".","D");
        NUMBER_TOKEN_MAP.put("%","FM9%");

        // Year
        DATE_TOKEN_MAP.put("yyyy", "YYYY");
        DATE_TOKEN_MAP.put("yy",   "YY");

        // Month
        DATE_TOKEN_MAP.put("MMMM", "FMMONTH");
        DATE_TOKEN_MAP.put("MMM",  "MON");
        DATE_TOKEN_MAP.put("MM",   "MM");
        DATE_TOKEN_MAP.put("M",    "FMMM");

        // Day
        DATE_TOKEN_MAP.put("dd", "DD");
        DATE_TOKEN_MAP.put("d",  "FMDD");
        DATE_TOKEN_MAP.put("a",  "AM");

        // Weekday
        DATE_TOKEN_MAP.put("EEEE", "FMDay");
        DATE_TOKEN_MAP.put("E",    "FMDy");

        // 24-hour
        DATE_TOKEN_MAP.put("HH", "HH24");
        DATE_TOKEN_MAP.put("H",  "FMHH24");

        // 12-hour
        DATE_TOKEN_MAP.put("hh", "HH12");
        DATE_TOKEN_MAP.put("h",  "FMHH12");

        // Minute
        DATE_TOKEN_MAP.put("mm", "MI");
        DATE_TOKEN_MAP.put("m",  "FMMI");

        // Second
        DATE_TOKEN_MAP.put("ss", "SS");
        DATE_TOKEN_MAP.put("s",  "FMSS");

        // Both patterns are built only after their maps are complete.
        DATE_TOKEN_PATTERN = getTokenPattern(DATE_TOKEN_MAP);
        NUMBER_TOKEN_PATTERN = getTokenPattern(NUMBER_TOKEN_MAP);
    }

    public PostgreSQLExtendTemplates() {
        this('\\', false);
    }

    public PostgreSQLExtendTemplates(boolean quote) {
        this('\\', quote);
    }

    public PostgreSQLExtendTemplates(char escape, boolean quote) {
        super(escape, quote);
        // Builds interval text such as '3 years' from the amount and casts it to interval.
        add(Ops.DateTimeOps.ADD_YEARS, "{0} +  ({1s} ||' years')::interval");
        add(Ops.DateTimeOps.ADD_MONTHS, "{0} +  ({1s} ||' months')::interval");
        add(Ops.DateTimeOps.ADD_WEEKS, "{0} +  ({1s} ||' weeks')::interval");
        add(Ops.DateTimeOps.ADD_DAYS, "{0} +  ({1s} ||' days')::interval");
        add(Ops.DateTimeOps.ADD_HOURS, "{0} +  ({1s} ||' hours')::interval");
        add(Ops.DateTimeOps.ADD_MINUTES, "{0} +  ({1s} ||' minutes')::interval");
        add(Ops.DateTimeOps.ADD_SECONDS, "{0} +  ({1s} ||' seconds')::interval");
        // Searches from 0-based offset {2} and returns a 0-based index: 'abcabc', 'c', 3 searches
        // 'abc', strpos gives 3, and 3 + 3 - 1 = 5.
        add(Ops.INDEX_OF_2ARGS, "strpos(substring({0}, {2} + 1), {1}) + {2} - 1", 40);
        add(CustomOps.MEDIAN, "PERCENTILE_CONT(0.5) WITHIN GROUP (ORDER BY {0})");
        add(CustomOps.FORMAT, "TO_CHAR({0}, {1})");
        add(CustomOps.FORMAT_NUMBER, "TO_CHAR({0}, {1})");
        // Epoch 0 gives 2208988800 / 86400 + 1 = 25568, the same day number as the MySQL template.
        add(CustomOps.DATE_LONG, "((EXTRACT(EPOCH FROM {0}) + 2208988800) / 86400 + 1)");
        add(CustomOps.GREATEST, "greatest({0})");
        add(CustomOps.LEAST, "least({0})");
        add(CustomOps.REPLACE, "replace({0}, {1}, {2})");
        // Replaces only the {3}-th match, and {1} is read as a regular expression, not plain text.
        add(CustomOps.SUBSTITUTE, "regexp_replace({0}, {1}, {2}, 1, {3})");
        add(CustomOps.OVERLAY, "OVERLAY({0} PLACING {3} FROM ({1}) FOR ({2}))");
        add(CustomOps.CHAR_LENGTH, "char_length({0})");
        add(CustomOps.PROPERTIES_AGG,"array_agg(distinct({0}))");
        add(CustomOps.NULLSAFEEQ,"{0} IS NOT DISTINCT FROM {1}");
        // COALESCE keeps the first layout that yields a non-null timestamp.
        add(CustomOps.PARSE_DATETIME, "COALESCE(TO_TIMESTAMP({0}, 'YYYY-MM-DD HH24:MI:SS'), TO_TIMESTAMP({0}, 'YYYY/MM/DD HH24:MI:SS'), TO_TIMESTAMP({0}, 'YYYY-MM-DD'), TO_TIMESTAMP({0}, 'YYYY/MM/DD'))");
        // {0} = 1.5 adds 129600 seconds to the base timestamp.
        add(CustomOps.NUMBER_TO_DATETIME, "(timestamp '1899-12-30' + ({0} * interval '1 second' * 86400))");
        add(CustomOps.MAKE_DATE, "make_date({0}, {1}, {2})");
    }

    /**
     * Lets QueryDSL's builder create this class with the builder's escape and quote choices.
     */
    public static SQLTemplates.Builder builder() {
        return new SQLTemplates.Builder() {
            @Override
            protected SQLTemplates build(char escape, boolean quote) {
                return new PostgreSQLExtendTemplates(escape, quote);
            }
        };
    }

    private static Pattern getTokenPattern(Map<String, String> tokenMap) {
        StringBuilder regexBuilder = new StringBuilder();
        tokenMap.forEach((key, value) -> {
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
     * The map argument picks date or number replacements; none of the mapped values holds '$' or
     * '\', which appendReplacement would treat specially.
     */
    private static String convertByPattern(Matcher matcher, Map<String, String> map) {
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String javaToken = matcher.group(1);
            matcher.appendReplacement(result, map.get(javaToken));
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
        // Date tokens win, even alongside # or 0: "yyyy-MM-dd HH:mm" becomes "YYYY-MM-DD HH:MI"
        // with HH24 for HH. Without any date token the number map applies, so "#,##0.00" becomes
        // "9G990D00" and "$#.##" becomes "L9D99". The reset undoes the probing find().
        if (matcher.find()) {
            matcher.reset();
            return convertByPattern(matcher, DATE_TOKEN_MAP);
        }
        else{
            matcher = NUMBER_TOKEN_PATTERN.matcher(javaPattern);
            return convertByPattern(matcher,NUMBER_TOKEN_MAP);
        }
    }


    /**
     * Number literals stay inside the TO_CHAR template, so no pattern is split.
     */
    @Override
    public boolean needSplitNumberFormat(String pattern) {
        return false;
    }
}
