/*
 * Supplies DuckDB SQL templates on top of the inherited PostgreSQL ones and converts Java-style
 * format patterns into DuckDB strftime or printf strings. A static token map is built once,
 * compiled into one alternation regex, and reused by every instance. convertFormat picks one of
 * two paths. The date path rewrites tokens in place through that regex. The number path splits the
 * pattern into a literal prefix, a digit block and a literal suffix. The parent constructor runs
 * first, and the later registrations here for the same operators replace the inherited PostgreSQL
 * ones.
 */
package com.dornemex.abi.query.dsl.custom.templates;

import com.dornemex.abi.query.dsl.custom.CustomOps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DuckDbExtendTemplates extends PostgreSQLExtendTemplates implements IExtendTemplates {

    /**
     * Shared instance with backslash escape and unquoted identifiers.
     */
    public static final DuckDbExtendTemplates DEFAULT = new DuckDbExtendTemplates();

    /**
     * Matches any Java date token that has no backslash directly next to it; it is shared by all
     * instances.
     */
    private static final Pattern DATE_TOKEN_PATTERN;

    /**
     * Insertion order is the regex alternation order, so each longer token sits before its shorter
     * prefix: with "MM" listed before "M", "MM" yields "%m" instead of "%-m%-m".
     */
    private static final Map<String, String> DATE_TOKEN_MAP = new LinkedHashMap<>();

    static {
        // Year
        DATE_TOKEN_MAP.put("yyyy", "%Y");
        DATE_TOKEN_MAP.put("yy",   "%y");

        // Month
        DATE_TOKEN_MAP.put("MMMM", "%B");
        DATE_TOKEN_MAP.put("MMM",  "%b");
        DATE_TOKEN_MAP.put("MM",   "%m");
        // The %- forms print without zero padding, matching the single-letter Java widths.
        DATE_TOKEN_MAP.put("M",    "%-m");

        // Day
        DATE_TOKEN_MAP.put("dd", "%d");
        DATE_TOKEN_MAP.put("d",  "%-d");

        // 24-hour
        DATE_TOKEN_MAP.put("HH", "%H");
        DATE_TOKEN_MAP.put("H",  "%-H");

        // 12-hour
        DATE_TOKEN_MAP.put("hh", "%I");
        DATE_TOKEN_MAP.put("h",  "%-I");

        // Minute
        DATE_TOKEN_MAP.put("mm", "%M");
        DATE_TOKEN_MAP.put("m",  "%-M");

        // Second
        DATE_TOKEN_MAP.put("ss", "%S");
        DATE_TOKEN_MAP.put("s",  "%-S");

        // AM/PM
        DATE_TOKEN_MAP.put("a", "%p");

        // Weekday
        DATE_TOKEN_MAP.put("EEEE", "%A");
        DATE_TOKEN_MAP.put("E",    "%a");

        // Must run after every put, or the compiled pattern would miss later tokens.
        DATE_TOKEN_PATTERN = getTokenPattern();
    }

    public DuckDbExtendTemplates() {
        this('\\', false);
    }

    public DuckDbExtendTemplates(boolean quote) {
        this('\\', quote);
    }

    public DuckDbExtendTemplates(char escape, boolean quote) {
        super(escape, quote);
        // Replaces the {3}-th occurrence of delimiter {1} in {0} with {2}. For example, 'a-b-c'
        // split on '-' gives three parts, so with {3} = 2 the first two parts rejoin as 'a-b',
        // then {2} follows, then 'c'. With fewer than {3} + 1 parts the string comes back
        // unchanged.
        add(CustomOps.SUBSTITUTE, "case when array_length(split({0}, {1})) < {3} + 1 THEN {0} else (array_to_string(split({0}, {1})[1:{3}],{1})|| {2} || array_to_string(split({0}, {1})[{3}+1:],{1})) end");
        add(CustomOps.FORMAT, "strftime({0}, {1})");
        // printf takes the format first, so the two template arguments appear swapped. Its %f
        // refuses integers, so the value goes in as DOUBLE, as printf takes decimals anyway.
        add(CustomOps.FORMAT_NUMBER, "printf({1}, CAST({0} AS DOUBLE))");
        add(CustomOps.CHAR_LENGTH, "length({0})");
        add(CustomOps.PROPERTIES_AGG,"list(distinct({0}))");
        // Keeps the text before 1-based position {1}, inserts {3}, and resumes after {2}
        // characters: 'abcdef' with 2, 3, 'X' gives 'a' || 'X' || 'ef'.
        add(CustomOps.OVERLAY, "(substr({0}, 1, ({1}) - 1) || {3} || substr({0}, ({1}) + ({2})))");
        // try_strptime tries each listed layout and yields NULL when none fits, instead of raising
        // an error.
        add(CustomOps.PARSE_DATETIME, "try_strptime({0}, ['%Y-%m-%d %H:%M:%S', '%Y/%m/%d %H:%M:%S', '%Y-%m-%d', '%Y/%m/%d'])");
        // {0} is a day count, with fraction, from the base timestamp: 1.5 becomes 129600 seconds,
        // a day and a half later.
        add(CustomOps.NUMBER_TO_DATETIME, "(TIMESTAMP '1899-12-30 00:00:00' + INTERVAL ({0} * 86400) SECOND)");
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
     * Rewrites each match through DATE_TOKEN_MAP and copies the text between matches unchanged. It
     * resumes from the matcher's current position, so the caller must reset it first.
     * appendReplacement treats '$' and '\' in the replacement specially, and none of the mapped
     * values contains them.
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

    /**
     * Literal text is folded into the printf string, so no pattern needs splitting.
     */
    @Override
    public boolean needSplitNumberFormat(String pattern) {
        return false;
    }

    @Override
    public String convertFormat(String javaPattern) {
        // Null or empty input maps to an empty format string.
        if (javaPattern == null || javaPattern.isEmpty()) {
            return "";
        }

        // 检查模式中是否包含日期格式（按之前所有字母交为分界线），如果匹配模式，则表示是日期格式，处理Java DateTimeFormatter语法的转换
        Matcher matcher = DATE_TOKEN_PATTERN.matcher(javaPattern);
        // A digit placeholder '#' or '0' marks a number format, whose literal prefix and suffix
        // may hold letters such as 'd' or 's'; those are not date tokens. So a date format with a
        // literal '0' takes the number path.
        if (matcher.find() && !javaPattern.matches(".*[#0].*")) {
            // find() moved the matcher past the first token; without reset that token would stay
            // unconverted. For example, "yyyy-MM-dd HH:mm" becomes "%Y-%m-%d %H:%M".
            matcher.reset();
            return convertByPattern(matcher);
        } else {
            // 数字格式转换为printf风格的格式字符串
            return convertNumberFormatWithLiteral(javaPattern);
        }
    }

    /**
     * 处理包含字面量的数字格式
     * 支持字面量，如：\"格式化为#,###.##\", \"0.00%\", \"¥#,###.00\" 等
     * 字面量前缀和后缀中的%会被转义为%%
     *
     * @param pattern 数字格式模式，可能包含字面量（如 \"格式化为#,###.##\", \"0.00%\"）
     * @return DuckDB printf格式字符串
     */
    private String convertNumberFormatWithLiteral(String pattern) {
        // 如果模式是纯小数位数（如"2"），直接转换
        if (pattern.matches("\\d+")) {
            // A bare digit count such as "2" becomes "%.2f"; a digit string beyond int range makes
            // parseInt throw NumberFormatException.
            int decimalPlaces = Integer.parseInt(pattern);
            return "%." + decimalPlaces + "f";
        }

        // 提取字面量前缀（在第一个数字格式字符之前的所有字符）
        StringBuilder prefix = new StringBuilder();
        StringBuilder formatPart = new StringBuilder();
        StringBuilder suffix = new StringBuilder();
        
        // Three passes share index i: the literal prefix up to the first of # 0 . , then the
        // contiguous run of those characters, then everything left as suffix. "¥#,###.00" splits
        // into "¥", "#,###.00" and "", giving "¥%,.2f", while "0.00%" gives "%.2f%%". "xyz" has no
        // format character, so it all stays in the prefix and ends as "xyz%.0f".
        int i = 0;
        int len = pattern.length();
        
        // 第一阶段：提取前缀（在第一个format字符之前的所有字符）
        while (i < len && !isFormatChar(pattern.charAt(i))) {
            prefix.append(pattern.charAt(i));
            i++;
        }

        // 第二阶段：提取格式部分（所有format字符）
        while (i < len && isFormatChar(pattern.charAt(i))) {
            formatPart.append(pattern.charAt(i));
            i++;
        }

        // 第三阶段：提取后缀（剩余的所有字符）
        while (i < len) {
            suffix.append(pattern.charAt(i));
            i++;
        }

        // 转换格式部分
        String printfFormat = convertNumberFormatCore(formatPart.toString());

        // 返回结果：前缀 + printf格式 + 后缀
        return escapePercent(prefix.toString()) + printfFormat + escapePercent(suffix.toString());

    }

    /**
     * 判断是否是格式字符（#, 0, ., ,）
     */
    private boolean isFormatChar(char c) {
        return c == '#' || c == '0' || c == '.' || c == ',';
    }

   /**
    * 转义printf格式中的%字符
    * 如果不转义，printf会将%解释为格式说明符的开始
    */
    private String escapePercent(String str) {
        if (str == null || str.isEmpty()) {
            return "";
        }
        // A literal "%" becomes "%%" so printf prints it instead of reading a specifier.
        return str.replace("%", "%%");
    }

    /**
     * 转换数字格式核心部分
     * 规则：
     * 1. COBOL语法（#, 0, .）转换为printf格式（%.{d}f）
     *    - 以 . 分割，. 后 # 或 0 的数量为小数位需要保留的位数
     * 2. 包含 , 时使用千分符 %,
     *
     * @param formatPart 格式部分（不包含字面量前缀和后缀）
     * @return DuckDB printf格式字符串
     */
    private String convertNumberFormatCore(String formatPart) {
        // 如果格式部分为空，返回默认格式（无小数位）
        if (formatPart == null || formatPart.isEmpty()) {
            return "%.0f";
        }

        // 检查模式中是否包含千分符 ,
        boolean hasComma = formatPart.contains(",");

        // 找到最后一个 . 的位置，确定小数部分
        int decimalPlaces = 0;
        // Only # and 0 after the last dot count: "#,###.##" gives 2 places and "%,.2f". A trailing
        // dot or no dot gives 0.
        int decimalIndex = formatPart.lastIndexOf('.');

        // 提取 . 后的格式字符，计算小数位数
        // 非 . 后的格式字符都会被忽略
        if (decimalIndex >= 0 && decimalIndex < formatPart.length() - 1) {
            String decimalPart = formatPart.substring(decimalIndex + 1);
            // 统计 0 和 # 的数量作为小数位数
            for (char ch : decimalPart.toCharArray()) {
                if (ch == '0' || ch == '#') {
                    decimalPlaces++;
                }
            }
        }

        // 构建printf格式
        StringBuilder printfPattern = new StringBuilder();
        if (hasComma) {
            printfPattern.append("%,");
        } else {
            printfPattern.append("%");
        }

        printfPattern.append(".").append(decimalPlaces).append("f");

        return printfPattern.toString();
    }

}
