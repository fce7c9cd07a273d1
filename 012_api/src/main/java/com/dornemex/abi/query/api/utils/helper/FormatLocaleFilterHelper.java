/*
 * Rewrites a FORMAT call whose pattern holds locale-dependent text (month names, weekday names,
 * AM/PM) into a numeric pattern the database can render, and maps database results back to locale
 * text. analyzeFormatLocale finds the first FORMAT call, reads its pattern and builds a
 * FormatLocaleInfo with the ordered segments, each segment's fixed result width and the downgraded
 * pattern. That info is the shared state for the other entry points. downgradeExpressionString
 * swaps the pattern inside an encoded expression, createResultValueTransformer turns numeric
 * results back into names, and convertSingleValue turns names into the numeric form. All of them
 * work only while the segment widths agree with what the database actually returns.
 */
package com.dornemex.abi.query.api.utils.helper;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.util.LogUtil;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * FORMAT locale含混格式的分析、转换与表达式降级Helper。
 *
 * <p>
 * 职责：<br>
 * 1. 分析FORMAT locale--检测、分段、建模   <br>
 * 2. 表达式降级(encoded string降级)  <br>
 * 3. 数据库返回值精确转换（无需区分数据库类型，完全基于格式模型切分）  <br>
 * </p>
 *
 * <p>
 * 核心设计原则：格式串结构决定转换，与结果值来自哪个数据库无关。   <br>
 * 格式模型中的locale token(MMMM/MMM/EEEE/E/a)降级为(MM/MM/EEEE/E/HH)，   <br>
 * 使SQL按标准规则返回数字，transformer按格式模型精确反查映射。  <br>
 * </p>
 */
public class FormatLocaleFilterHelper {

    /** locale token列表 --语言环境含混模式中需处理的格式符。（MMMM/MMM/EEEE/E/a） */
    private static final String[] LOCALE_TOKENS = {"MMMM", "MMM", "EEEE", "E", "a"};

    // ======================== 分析 ========================

    /**
     * 从表达式树中分析FORMAT locale信息。
     * <p>--检测是否包含FORMAT函数+locale敏感token，若有则返回分析结果，否则返回null。</p>
     *@param rootExpr 表达式的根节点（如过滤条件、参数表达式等）
     *@return FormatLocaleInfo包含segments定义/格式串/locale等模式信息，若未检测到locale敏感的FORMAT函数则返回null
     */
    public static FormatLocaleInfo analyzeFormatLocale(IExpr rootExpr) {
        // Only the first FORMAT call found in a pre-order walk is examined; any other FORMAT calls
        // in the tree are ignored.
        AbstractFunctionExpr formatFunc = findFormatFunction(rootExpr);
        if (formatFunc == null) return null;
        try {
            IExpr[] subExprs = formatFunc.getSubExprs();
            if (subExprs.length < 2) return null;
            // 提取格式串常量如 "yMMMM"、"MMMdyyyy"
            String originalFormat = subExprs[1].execute(null).toString();
            // Patterns with none of the five tokens return null; otherwise the info is built with
            // the locale from UserContext.getCurrent(), which is dereferenced directly, so a
            // current user context must exist.
            if (!containsLocaleToken(originalFormat)) return null;
            // 构建格式模型
            return buildFormatLocaleInfo(originalFormat, UserContext.getCurrent().getIi18nContext());
        } catch (ExecuteException e) {
            LogUtil.error("分析FORMAT locale格式失败", e);
            return null;
        }
    }


    // ======================== 表达式降级 ========================

    /**
     * 将表达式串中所有带引号的原始格式串替换为降级格式串。
     * <p>如果原始格式 == 降级格式，直接返回原字符串。</p>
     */
    public static String downgradeExpressionString(String encodedExp, FormatLocaleInfo info) {
        // Equal patterns occur when the only locale tokens are E or EEEE, which downgrade to
        // themselves, e.g. "EEEE" stays "EEEE"; info must be non-null here.
        if (info.originalFormat.equals(info.downgradedFormat)) {
            return encodedExp;
        }
        // Only occurrences wrapped in double quotes are replaced, and every such occurrence is,
        // e.g. a quoted yMMMM becomes a quoted yMM; unquoted or single-quoted copies stay as they
        // are.
        return encodedExp.replace(
                "\"" + info.originalFormat + "\"",
                "\"" + info.downgradedFormat + "\"");
    }

    // ======================== ResultSet查询精确转换 ========================

    /**
     * 创建基于格式模型segments的结果值transformer。
     * <p>完全由格式模型驱动，与数据库类型无关——SQL返回什么本质数字，
     * 就按格式模型位置逐段做locale映射反查还原locale文字。</p>
     */
    public static Function<Object, Object> createResultValueTransformer(FormatLocaleInfo info) {
        // The transformer keeps a reference to this info and loads the locale's date symbols once,
        // when it is created.
        return new FormatLocaleTransformer(info);
    }


    // ======================== 各个辅助方法 ========================

    /**
     * 递归遍历表达式树，查找FORMAT函数表达式。
     *
     * @param expr 表达式树节点，可能为null
     * @return 找到的第一个FORMAT函数表达式，否则返回null
     * 递归规则：
     *   不是AbstractFunctionExpr--返回null；是FORMAT函数（name=="FORMAT"，忽略大小写）--直接返回
     *  其他情况递归遍历该表达式的所有子表达式(通过getSubExprs获取)，任一子路径找到FORMAT则向上返回
     */
    private static AbstractFunctionExpr findFormatFunction(IExpr expr) {
        // Null and any node that is not a function expression end this branch, so a FORMAT under a
        // non-function operator is not found.
        if (!(expr instanceof AbstractFunctionExpr)) return null;
        AbstractFunctionExpr funcExpr = (AbstractFunctionExpr) expr;
        // The name test ignores case, so "format" also matches; the first hit returns at once
        // without looking at its arguments.
        if ("FORMAT".equalsIgnoreCase(funcExpr.getName())) return funcExpr;
        IExpr[] subExprs = funcExpr.getSubExprs();
        if (subExprs != null) {
            for (IExpr sub : subExprs) {
                AbstractFunctionExpr found = findFormatFunction(sub);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** 根据原始格式串和当前语言环境构建完整的FormatLocaleInfo，包含分段模型和降级格式。
     * originalFormat 原始含混格式串如"yMMMM"
     * i18nCtx 国际化上下文，退化到Locale.getDefault()
     */
    private static FormatLocaleInfo buildFormatLocaleInfo(String originalFormat, II18nContext i18nCtx) {
        FormatLocaleInfo info = new FormatLocaleInfo();
        info.originalFormat = originalFormat;
        // Falls back to the JVM default locale when there is no context or language manager; this
        // locale drives every later name lookup.
        info.locale = (i18nCtx != null && i18nCtx.getLanManager() != null)
                ? i18nCtx.getLanManager().getLocale()
                : Locale.getDefault();

        // 按token切分格式串为segment序列
        List<String> formatSegments = splitByTokens(originalFormat, LOCALE_TOKENS);
        // Example: "yMMMM" splits into ["y", "MMMM"], giving widths 2 and 2, a total of 4, and the
        // downgraded pattern "yMM".
        info.segments = new ArrayList<>();
        StringBuilder downgradedBuilder = new StringBuilder();

        for (String segment : formatSegments) {
            SegmentDef def = new SegmentDef();
            def.token = segment;
            switch (segment) {
                case "MMMM":
                case "MMM":
                    def.isLocale = true;
                    // Width 2 is the two-digit month that MM renders, which the transformer later
                    // slices out and turns back into a month name.
                    def.sqlWidth = 2;
                    // 降级：MMMM/MMM -> MM（数字月份）
                    downgradedBuilder.append("MM");
                    break;
                case "EEEE":
                case "E":
                    def.isLocale = true;
                    // Width 1 expects the database to render the weekday as a single digit, read
                    // later as 1=Sunday through 7=Saturday.
                    def.sqlWidth = 1;
                    // 降级：EEEE/E -> 原样保留
                    downgradedBuilder.append(segment);
                    break;
                case "a":
                    def.isLocale = true;
                    // The AM/PM marker becomes a two-digit 24-hour hour; on the way back, hours
                    // below 12 give the first AM/PM string and the rest give the second.
                    def.sqlWidth = 2;
                    // 降级：a -> HH（小时）
                    downgradedBuilder.append("HH");
                    break;
                default:
                    def.isLocale = false;
                    // Other parts keep their text and get a computed width, e.g. "-dd" gives 1 + 2
                    // = 3.
                    def.sqlWidth = computeFormatWidth(segment);
                    downgradedBuilder.append(segment);
                    break;
            }
            info.segments.add(def);
        }
        info.downgradedFormat = downgradedBuilder.toString();
        return info;
    }

    /**
     * 将单个含locale文字的值按格式模型转换为降级格式对应的数字形式。
     * <p>任一locale segment匹配失败或出现异常时返回原值。</p>
     */
    public static String convertSingleValue(String value, FormatLocaleInfo info) {
        try {
            DateFormatSymbols symbols = DateFormatSymbols.getInstance(info.locale);
            StringBuilder result = new StringBuilder();
            // Example with English symbols and pattern "yMMMM": "24January" yields "24" from the y
            // segment and "01" for January, so the result is "2401".
            int pos = 0;
            for (SegmentDef seg : info.segments) {
                // Stops when the input runs out, so later segments with no text left are dropped
                // and the result is shorter rather than an error.
                if (pos >= value.length()) break;
                if (!seg.isLocale) {
                    // 非locale敏感segment：按SQL默认宽度截取保留原样
                    int end = Math.min(pos + seg.sqlWidth, value.length());
                    result.append(value, pos, end);
                    pos = end;
                    continue;
                }
                // locale敏感segment：反查文字→数字
                MatchResult mapped = matchAndReplace(value, pos, seg.token, symbols);
                // One unmatched name aborts the whole conversion and returns the input unchanged,
                // never a partial result.
                if (mapped == null) {
                    return value;
                }
                result.append(mapped.numericValue);
                pos += mapped.matchedLength;
            }
            return result.toString();
        } catch (Exception e) {
            // Any runtime error, e.g. a null value, also returns the input as it came.
            return value;
        }
    }

    /**
     * 从当前位置开始，匹配locale文字并返回对应的降级数字字符串。
     * <p>不同token使用不同的匹配策略,均统一返回降级格式对应的数字字符串。</p>
     *
     * @param value     含locale文字的原始值
     * @param pos       当前匹配位置
     * @param token     locale token（MMMM/MMM/EEEE/E/a）
     * @param symbols   当前Locale的日期符号集
     * @return 匹配成功返回MatchResult(消耗长度, 数字字符串)，失败返回null
     */
    private static MatchResult matchAndReplace(String value, int pos, String token, DateFormatSymbols symbols) {
        // Names are matched as prefixes of the remaining text, so whatever follows the name is
        // left for the next segments.
        String remaining = value.substring(pos);
        LinkedHashMap<String, String> reverseMap = new LinkedHashMap<>();
        // 根据token类型选择匹配策略
        switch (token) {
            case "MMMM": {
                String[] months = symbols.getMonths();
                // Only the first 12 entries are read; the month number is zero-padded to match MM,
                // e.g. index 2 (March) gives "03".
                for (int m = 0; m < 12; m++) {
                    String numericValue = String.format("%02d", m + 1);
                    reverseMap.put(months[m], numericValue);
                }
                break;
            }
            case "MMM": {
                // Same mapping as MMMM but against the abbreviated names, so "Mar" gives "03".
                String[] shortMonths = symbols.getShortMonths();
                for (int m = 0; m < 12; m++) {
                    String numericValue = String.format("%02d", m + 1);
                    reverseMap.put(shortMonths[m], numericValue);
                }
                break;
            }
            case "EEEE": {
                // DateFormatSymbols weekday索引：1=Sunday, 7=Saturday
                String[] weekdays = symbols.getWeekdays();
                // Starts at 1 because weekday arrays follow Calendar numbering, 1=Sunday to
                // 7=Saturday; the single digit matches the width-1 segment.
                for (int d = 1; d <= 7; d++) {
                    reverseMap.put(weekdays[d], String.valueOf(d));
                }
                break;
            }
            case "E": {
                String[] shortWeekdays = symbols.getShortWeekdays();
                for (int d = 1; d <= 7; d++) {
                    reverseMap.put(shortWeekdays[d], String.valueOf(d));
                }
                break;
            }
            case "a": {
                // AM/PM特殊处理，降级后单独识别
                String[] amPm = symbols.getAmPmStrings();
                // AM maps to hour "00" and PM to "12", two-digit hours that fit the a-to-HH
                // downgrade; AM is tested first.
                if (remaining.startsWith(amPm[0])) {
                    return new MatchResult(amPm[0].length(), "00");
                }
                if (remaining.startsWith(amPm[1])) {
                    return new MatchResult(amPm[1].length(), "12");
                }
                return null;
            }
            default:
                return null;
        }
        // 通用map匹配逻辑，按插入顺序返回第一个前缀命中的条目
        for (Map.Entry<String, String> entry : reverseMap.entrySet()) {
            if (remaining.startsWith(entry.getKey())) {
                return new MatchResult(entry.getKey().length(), entry.getValue());
            }
        }
        return null;
    }


    // ======================== 内部类 ========================

    /** FORMAT locale含混模式的完整分析信息，封装原始格式串、降级格式串和分段模型。 */
    public static class FormatLocaleInfo {
        String originalFormat;       // 原始格式串，如 "yMMMM"
        String downgradedFormat;     // 降级格式串，如 "yMM"
        /**
         * Segments are in pattern order, left to right; the sum of their sqlWidth values is the
         * exact length a database result must have to be transformed.
         */
        List<SegmentDef> segments;   // 格式分段定义序列
        Locale locale;               // 当前用户语言环境的Locale，如zh_CN
    }

    /** format string中的单个segment定义，如分段逻辑中的一个token（年/月/周等）。 */
    static class SegmentDef {
        String token;       // 原始格式符，如 "MMMM"、"EEEE"
        boolean isLocale;  // 是否为语言环境敏感字段，true表示是locale token（locale token，如月份/周几等）
        int sqlWidth;        // SQL默认格式的字符宽度
    }

    /** locale文字反查数字字符串的匹配结果，封装消耗长度和降级数字值。 */
    private static class MatchResult {
        final int matchedLength;     // 消耗的原始字符数
        final String numericValue;   // 对应的降级数字字符串

        MatchResult(int matchedLength, String numericValue) {
            this.matchedLength = matchedLength;
            this.numericValue = numericValue;
        }
    }

    // ======================== 内部实现类 ========================

    /** 基于格式模型segments的共享transformer，只依赖FormatLocaleInfo（含Locale）。 */
    private static class FormatLocaleTransformer implements Function<Object, Object> {
        private final FormatLocaleInfo info;
        /**
         * Loaded once from info.locale at construction, so a later change to info.locale does not
         * reach this transformer.
         */
        private final DateFormatSymbols symbols;

        FormatLocaleTransformer(FormatLocaleInfo info) {
            this.info = info;
            this.symbols = DateFormatSymbols.getInstance(info.locale);
        }

        @Override
        public Object apply(Object value) {
            if (!(value instanceof String)) return value;
            String str = (String) value;

            // 按info中的segments sqlWidth做精确切分
            int totalExpectedWidth = info.segments.stream().mapToInt(s -> s.sqlWidth).sum();
            // Example: for "yMMMM" the widths sum to 4, so "2401" is transformed while "202401" or
            // any other length passes through unchanged.
            if (str.length() != totalExpectedWidth) {
                return value;
            }

            StringBuilder result = new StringBuilder();
            int pos = 0;

            for (SegmentDef seg : info.segments) {
                // The length check above guarantees that every slice stays within the string.
                String part = str.substring(pos, pos + seg.sqlWidth);
                pos += seg.sqlWidth;

                if (!seg.isLocale) {
                    result.append(part);
                    continue;
                }
                // A slice that does not parse as a number keeps its digits while the other
                // segments are still converted; e.g. "2401" becomes "24January".
                try {
                    result.append(transformLocaleSegment(seg.token, part));
                } catch (NumberFormatException e) {
                    result.append(part);
                }
            }
            return result.toString();
        }
        /** 将数字字符串精确转换为locale文字部分。*/
        private String transformLocaleSegment(String token, String inputPart) {
            String[] months = symbols.getMonths();
            String[] shortMonths = symbols.getShortMonths();
            String[] weekdays = symbols.getWeekdays();         // 索引1~7: Sunday~Saturday
            String[] shortWeekdays = symbols.getShortWeekdays();
            String[] amPm = symbols.getAmPmStrings();          // [0]=AM, [1]=PM
            switch (token) {
                case "MMMM": {
                    int month = Integer.parseInt(inputPart.trim());
                    // Months are 1-based in the result, hence month - 1; "01" gives months[0],
                    // January in English.
                    return months[month - 1];
                }
                case "MMM": {
                    int shortMonth = Integer.parseInt(inputPart.trim());
                    return shortMonths[shortMonth - 1];
                }
                case "EEEE": {
                    // No offset here: the digit is already the Calendar index, e.g. "2" gives
                    // weekdays[2], Monday.
                    int dayNum = Integer.parseInt(inputPart.trim());
                    // DateFormatSymbols weekday: 1=Sunday, 2=Monday, ..., 7=Saturday
                    return weekdays[dayNum];
                }
                case "E": {
                    int abbrDayNum = Integer.parseInt(inputPart.trim());
                    return shortWeekdays[abbrDayNum];
                }
                case "a": {
                    int hour = Integer.parseInt(inputPart.trim());
                    // Hours 0 to 11 give the AM string and 12 to 23 the PM string, e.g. "13" gives
                    // PM.
                    return hour < 12 ? amPm[0] : amPm[1];
                }
                default:
                    return inputPart;
            }
        }
    }

    // ======================== 辅助方法 ========================

    /** 检查格式串是否包含任意locale敏感token。 */
    private static boolean containsLocaleToken(String format) {
        // A plain substring test over all five tokens, so "MM" alone does not count but any "a" or
        // "E" does.
        for (String token : LOCALE_TOKENS) {
            if (format.contains(token)) return true;
        }
        return false;
    }

    /**
     * 按tokens顺序匹配将格式串切分为token和非token部分的列表。 <br>
     * 非token部分（如"-", "/", " "）作为独立segment保留。   <br>
     * 例: "yMMMMd" -→ ["y", "MMMM", "d"]   <br>
     * 例: "EEEE,MMMMd" -→ ["EEEE", ",", "MMMM", "d"]
     */
    public static List<String> splitByTokens(String input, String[] tokens) {
        List<String> result = new ArrayList<>();
        int i = 0;
        while (i < input.length()) {
            String matched = null;
            for (String token : tokens) {
                // Tokens are tried in array order, so MMMM wins over MMM and EEEE over E; "EEE"
                // becomes three E segments.
                if (input.startsWith(token, i)) {
                    matched = token;
                    break;
                }
            }
            // An empty input returns an empty list.
            if (matched != null) {
                result.add(matched);
                i += matched.length();
            } else {
                // Characters are gathered until the next token start, so "yyyy-MMM-dd" gives
                // ["yyyy-", "MMM", "-dd"].
                int start = i;
                while (i < input.length()) {
                    boolean hit = false;
                    for (String token : tokens) {
                        if (input.startsWith(token, i)) {
                            hit = true;
                            break;
                        }
                    }
                    if (hit) break;
                    i++;
                }
                result.add(input.substring(start, i));
            }
        }
        return result;
    }

    /** 计算SQL DATE_FORMAT返回的字符宽度（处理'文字'转义），返回segment在结果串中的字符宽度。 */
    private static int computeFormatWidth(String segment) {
        int width = 0;
        int i = 0;
        while (i < segment.length()) {
            char c = segment.charAt(i);
            // 处理单引号转义文字：如 'T' → 1char
            if (c == '\'') {
                int end = segment.indexOf('\'', i + 1);
                if (end == -1) {
                    width += segment.length() - i - 1;
                    break;
                }
                width += end - i - 1;
                i = end + 1;
                continue;
            }
            // A run of the same letter is one field, e.g. "d" gives 2, "SSS" gives 3 and "HH"
            // gives 2.
            if (Character.isLetter(c)) {
                int start = i;
                while (i < segment.length() && segment.charAt(i) == c) i++;
                int tokenLen = i - start;
                switch (c) {
                    case 'y':
                        // y/yy=2位年，3个及以上=4位年
                        width += (tokenLen <= 2) ? 2 : 4;
                        break;
                    case 'S':
                        // 连续S的数量即为字符宽度：S=1位, SS=2位, SSS=3位
                        width += tokenLen;
                        break;
                    default:
                        // 其他：N个字母→max(N,2)宽度
                        width += Math.max(tokenLen, 2);
                        break;
                }
            } else {
                // Each non-letter outside quotes, such as '-' or ':', counts as one, e.g. "yyyy-"
                // gives 4 + 1 = 5.
                width++;
                i++;
            }
        }
        return width;
    }
}
