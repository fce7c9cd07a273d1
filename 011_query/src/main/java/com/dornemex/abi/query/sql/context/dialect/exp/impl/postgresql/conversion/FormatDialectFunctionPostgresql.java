/*
 * Translates a Java date pattern or number pattern into a PostgreSQL TO_CHAR template. The static
 * block turns two ordered token maps into regexes once. convertFormat tries the date regex first
 * and applies the number regex only if no date token appears. TO_CHAR then wraps the value with
 * the converted pattern in single quotes.
 */
package com.dornemex.abi.query.sql.context.dialect.exp.impl.postgresql.conversion;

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

/**
 * POSTGRESQL数据库FORMAT方法方言支持。
 */
@SqlFunctionBinding(name = "format", dialects = { "postgresql" })
public class FormatDialectFunctionPostgresql extends AbstractStringDialectFunction {

    private static final Pattern DATE_TOKEN_PATTERN;

    private static final Pattern NUMBER_TOKEN_PATTERN;

    private static final Map<String, String> NUMBER_TOKEN_MAP = new LinkedHashMap<>();

    // Insertion order matters: the keys become regex alternatives in this order, so longer tokens
    // such as 'yyyy' before 'yy' or 'MM' before 'M' must be put first, or the shorter one would
    // match first.
    private static final Map<String, String> DATE_TOKEN_MAP = new LinkedHashMap<>();

    static {
        // 数值 format
        NUMBER_TOKEN_MAP.put("$", "L");
        NUMBER_TOKEN_MAP.put("#", "9");
        NUMBER_TOKEN_MAP.put(",", "G");
        NUMBER_TOKEN_MAP.put(".", "D");
        // Characters such as '0' that are not mapped stay as written, so '$#,##0.00' becomes
        // 'L9G990D00'.
        NUMBER_TOKEN_MAP.put("%", "FM9%");

        // 日期 format
        DATE_TOKEN_MAP.put("yyyy", "YYYY");
        DATE_TOKEN_MAP.put("yy", "YY");
        DATE_TOKEN_MAP.put("MMMM", "FMMONTH");
        DATE_TOKEN_MAP.put("MMM", "MON");
        DATE_TOKEN_MAP.put("MM", "MM");
        DATE_TOKEN_MAP.put("M", "FMMM");
        DATE_TOKEN_MAP.put("dd", "DD");
        DATE_TOKEN_MAP.put("d", "FMDD");
        DATE_TOKEN_MAP.put("a", "AM");
        DATE_TOKEN_MAP.put("EEEE", "FMDay"); // 完整星期
        DATE_TOKEN_MAP.put("E", "FMDy");     // 缩写星期

        DATE_TOKEN_MAP.put("HH", "HH24");
        DATE_TOKEN_MAP.put("H", "FMHH24");
        DATE_TOKEN_MAP.put("hh", "HH12");
        DATE_TOKEN_MAP.put("h", "FMHH12");
        DATE_TOKEN_MAP.put("mm", "MI");
        DATE_TOKEN_MAP.put("m", "FMMI");
        DATE_TOKEN_MAP.put("ss", "SS");
        DATE_TOKEN_MAP.put("s", "FMSS");
        // Both patterns are built after every put above, because each regex captures only the keys
        // present at this point.
        DATE_TOKEN_PATTERN = getTokenPattern(DATE_TOKEN_MAP);
        NUMBER_TOKEN_PATTERN = getTokenPattern(NUMBER_TOKEN_MAP);
    }

    private static Pattern getTokenPattern(Map<String, String> map) {
        StringBuilder regexBuilder = new StringBuilder();
        map.forEach((key, value) -> {
            if (regexBuilder.length() > 0) {
                regexBuilder.append("|");
            }
            // Pattern.quote keeps tokens such as '$', '.' and '%' as literal text rather than
            // regex operators.
            regexBuilder.append(Pattern.quote(key));
        });
        // 关键：这里的 \\ 只是为了在 Java 字符串中表示一个反斜杠
        // 该正则用于识别未被转义的 Token (不以反斜杠开头，不以反斜杠结尾)
        return Pattern.compile("(?<!\\\\)(" + regexBuilder + ")(?!\\\\)");
    }

    private static String convertByPattern(Matcher matcher, Map<String, String> mapper) {
        StringBuffer sb = new StringBuffer();

        while (matcher.find()) {
            // group(1) 是捕获组，代表匹配到的实际 Token (如 "yyyy" 或 "HH")
            String javaToken = matcher.group(1);

            // 按映射表替换为方言 Token
            String dialectToken = mapper.get(javaToken);

            // Mapped values contain no '$' or backslash, which appendReplacement would read as
            // group references or escapes; keep it that way when adding tokens.
            matcher.appendReplacement(sb, dialectToken);
        }
        // 将剩余的字符串拼装到结果中
        matcher.appendTail(sb);
        return sb.toString();
    }

    // Prints, for each sample pattern, the Java-formatted text of one parsed date next to the
    // matching TO_CHAR select, so the two can be compared by eye.
    public static void main(String[] args) throws ParseException {

        String[] dataPtnList = {
            "yyyy-MM-dd HH:mm:ss",
            "yyyy/MM/dd hh:mm:ss a",
            "dd-MMM-yyyy",
            "yyyy年MM月dd日 HH时mm分",
            "M/d/yyyy h:mm a",
            "yyyyMMdd",
            "yyMMMMdd",
            "yyMMdd E",
        };

        FormatDialectFunctionPostgresql instance = new FormatDialectFunctionPostgresql();
        DateFormat sdf1 = new SimpleDateFormat("yyMMdd E", Locale.ENGLISH);
        String dateTestStr = "251124 Mon";
        Date date = sdf1.parse(dateTestStr);
        System.out.println("-- " + new SimpleDateFormat("yyMMdd E").format(date));
        for (var ptn : dataPtnList) {
            // 对比 Java 和 SQL 结果
            String javaResult = new SimpleDateFormat(ptn).format(date);
            System.out.println("-- " + javaResult);
            System.out.printf("select TO_CHAR('20251124'::date, '%s');\n", instance.convertFormat(ptn));
        }
    }

    @Override
    public String toSql(AbstractFunctionExpr funcExpr, ExpressionFormatter<String> formatter)
            throws ExecuteException {
        IExpr[] params = funcExpr.getSubExprs();
        if (params == null || params.length == 0) {
            return toSql();
        }

        // The second sub-expression is formatted with the function as context and then becomes the
        // pattern text that convertFormat reads.
        return toSql(formatter.format(params[0]), formatter.format(params[1], funcExpr));
    }

    @Override
    public String toSql(String... params) {

        // The converted pattern sits inside single quotes as a literal, so params[1] is taken as
        // the pattern text itself.
        return String.format("TO_CHAR(%1$s, '%2$s')", params[0], convertFormat(params[1]));
    }

    protected String convertFormat(String pg_format) {
        // A null or empty pattern yields an empty template, TO_CHAR(x, '').
        if (pg_format == null || pg_format.isEmpty()) {
            return "";
        }
        Matcher matcher = DATE_TOKEN_PATTERN.matcher(pg_format);
        if (matcher.find()) {
            // reset is needed because find already moved past the first date token, and
            // convertByPattern would otherwise skip it. Example: 'M/d/yyyy h:mm a' becomes
            // 'FMMM/FMDD/YYYY FMHH12:MI AM'.
            matcher.reset();
            return convertByPattern(matcher, DATE_TOKEN_MAP);
        }
        // Reached only when no date token occurs, so any pattern containing a letter such as 'a'
        // or 'E' is handled as a date.
        matcher = NUMBER_TOKEN_PATTERN.matcher(pg_format);
        return convertByPattern(matcher, NUMBER_TOKEN_MAP);
    }
}
