/*
 * Turns a SimpleDateFormat-style pattern into a StarRocks date_format call. The static block fills
 * an ordered map from Java date letters to StarRocks specifiers and compiles one alternation regex
 * from its keys. convertFormat runs that regex over the pattern, and convertByPattern swaps each
 * match for its mapped specifier, leaving other text as it is. The expression-based toSql formats
 * the first two sub-expressions, and the string-based one quotes the converted pattern.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.starrocks.conversion;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.query.api.common.exp.format.ExpressionFormatter;
import com.dornemex.abi.query.sql.context.dialect.exp.annotation.SqlFunctionBinding;
import com.dornemex.abi.query.sql.context.dialect.exp.impl.all.AbstractStringDialectFunction;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SqlFunctionBinding(name = "format", dialects = "starrocks")
public class FormatDialectFunctionStarrocks extends AbstractStringDialectFunction {

    private static final Pattern DATE_TOKEN_PATTERN;

    private static final Pattern NUMBER_TOKEN_PATTERN;

    private static final Map<String, String> NUMBER_TOKEN_MAP;

    /**
     * Insertion order matters: longer tokens of a letter come first, so the alternation tries yyyy
     * before yy and MMMM before MMM.
     */
    private static final Map<String, String> DATE_TOKEN_MAP;

    private static Pattern getTokenPattern(Map<String, String> tokenMap) {
        StringBuilder regexBuilder = new StringBuilder();
        tokenMap.forEach((key, value) -> {
            if (regexBuilder.length() > 0) {
                regexBuilder.append("|");
            }
            regexBuilder.append(Pattern.quote(key));
        });
        // Pattern.quote keeps each token literal, and the lookbehind and lookahead skip any token
        // that touches a backslash, so a letter written as \d is left unreplaced.
        return Pattern.compile("(?<!\\\\)(" + regexBuilder + ")(?!\\\\)");
    }

    /**
     * For each regex hit, group(1) is exactly one map key, so its value is spliced in. E.g. yyMMdd
     * E becomes %y%m%d %a, and the space stays.
     */
    private static String convertByPattern(Matcher matcher, Map<String, String> map) {
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String javaToken = matcher.group(1);
            // appendReplacement treats $ and backslash in the replacement specially; the date
            // specifiers hold only % and letters, so they are copied as they are.
            matcher.appendReplacement(result, map.get(javaToken));
        }
        matcher.appendTail(result);

        return result.toString();
    }

    /**
     * Parses one sample date, then prints each Java-formatted rendering as a -- line followed by
     * the select statement generated for the same pattern.
     */
    public static void main(String[] args) throws ParseException {
        String[] patterns = new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd hh:mm:ss a", "dd-MMM-yyyy", "yyyy年MM月dd日 HH时mm分", "M/d/yyyy h:mm a", "yyyyMMdd", "yyMMMMdd", "yyMMdd E"};
        FormatDialectFunctionStarrocks func = new FormatDialectFunctionStarrocks();
        // Locale.ENGLISH lets the weekday text Mon parse; the later formatting uses the default
        // locale.
        DateFormat df = new SimpleDateFormat("yyMMdd E", Locale.ENGLISH);
        String str = "251124 Mon";
        Date date = df.parse(str);
        System.out.println("-- " + new SimpleDateFormat("yyMMdd E").format(date));
        for (String p : patterns) {
            System.out.println("-- " + new SimpleDateFormat(p).format(date));
            System.out.printf("select %s;\n", func.toSql("cast('20251124' as date)", p));
        }
    }

    static {
        // H, h, m and s map to the same specifiers as their doubled forms, so single-letter hours,
        // minutes and seconds come out zero-padded, while M and d map to the unpadded %c and %e.
        NUMBER_TOKEN_MAP = new LinkedHashMap<>();
        DATE_TOKEN_MAP = new LinkedHashMap<>();

        DATE_TOKEN_MAP.put("yyyy", "%Y");
        DATE_TOKEN_MAP.put("yy", "%y");
        DATE_TOKEN_MAP.put("MMMM", "%M");
        DATE_TOKEN_MAP.put("MMM", "%b");
        DATE_TOKEN_MAP.put("MM", "%m");
        DATE_TOKEN_MAP.put("M", "%c");
        DATE_TOKEN_MAP.put("dd", "%d");
        DATE_TOKEN_MAP.put("d", "%e");
        DATE_TOKEN_MAP.put("HH", "%H");
        DATE_TOKEN_MAP.put("H", "%H");
        DATE_TOKEN_MAP.put("hh", "%h");
        DATE_TOKEN_MAP.put("h", "%h");
        DATE_TOKEN_MAP.put("mm", "%i");
        DATE_TOKEN_MAP.put("m", "%i");
        DATE_TOKEN_MAP.put("ss", "%s");
        DATE_TOKEN_MAP.put("s", "%s");
        DATE_TOKEN_MAP.put("a", "%p");
        DATE_TOKEN_MAP.put("EEEE", "%W");
        DATE_TOKEN_MAP.put("E", "%a");

        // Compiled only after the maps are filled, because the regex is built from the keys
        // present at that moment.
        DATE_TOKEN_PATTERN = getTokenPattern(DATE_TOKEN_MAP);
        NUMBER_TOKEN_PATTERN = getTokenPattern(NUMBER_TOKEN_MAP);
    }
    @Override
    public String toSql(AbstractFunctionExpr expr, ExpressionFormatter<String> formatter) throws ExecuteException {
        IExpr[] subExprs = expr.getSubExprs();
        if (subExprs == null || subExprs.length == 0) {
            return toSql();
        }
        // Only the first two sub-expressions are used; the second, the pattern, is formatted with
        // the function expression passed along.
        return toSql(formatter.format(subExprs[0]), formatter.format(subExprs[1], expr));
    }

    @Override
    public String toSql(String ... args) {
        // The converted pattern goes inside single quotes, and its % signs are not re-read by
        // String.format. E.g. args[1] yyyy-MM-dd gives date_format(x, '%Y-%m-%d').
        return String.format("date_format(%1$s, '%2$s')", args[0], convertFormat(args[1]));
    }

    protected String convertFormat(String javaPattern) {
        // A null or empty pattern converts to an empty specifier string.
        if (javaPattern == null || javaPattern.isEmpty()) {
            return "";
        }

        Matcher matcher = DATE_TOKEN_PATTERN.matcher(javaPattern);
        // matches() is true only when the whole pattern is a single token. reset() is needed
        // because matches() moved the matcher, and find() must start again from the first
        // character.
        if (!matcher.matches() || DATE_TOKEN_MAP.containsKey(javaPattern)) {
            return convertByPattern(matcher.reset(), DATE_TOKEN_MAP);
        }
        matcher = NUMBER_TOKEN_PATTERN.matcher(javaPattern);
        return convertByPattern(matcher, NUMBER_TOKEN_MAP);
    }

}
