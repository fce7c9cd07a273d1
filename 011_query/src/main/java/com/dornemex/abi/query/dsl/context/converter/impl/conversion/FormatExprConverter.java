/*
 * Translates the query language's format function into a Querydsl expression for SQL. Numeric
 * values become a formatNumber call. That call may be split into a literal prefix, the formatted
 * number and a literal suffix, joined by CONCAT. Date values become a format call. When the
 * pattern holds an 'E', they instead become a CONCAT chain that renders weekday segments as the
 * numeric day of week. Patterns are rewritten through IExtendTemplates.convertFormat only when the
 * converter's SQLTemplates implements IExtendTemplates; otherwise the pattern is passed on as
 * written. Values of any other type come back as converted, without formatting.
 */
package com.dornemex.abi.query.dsl.context.converter.impl.conversion;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.query.api.utils.helper.FormatLocaleFilterHelper;
import com.dornemex.abi.query.dsl.context.converter.DslExprConverter;
import com.dornemex.abi.query.dsl.context.converter.ExprVisitorUtil;
import com.dornemex.abi.query.dsl.converter.exp.DslFieldExprVisitor;
import com.dornemex.abi.query.dsl.converter.exp.ExprConverter;
import com.dornemex.abi.query.dsl.custom.CustomExpressions;
import com.dornemex.abi.query.dsl.custom.templates.IExtendTemplates;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Ops;
import com.querydsl.core.types.dsl.DateTimeExpression;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.NumberExpression;
import com.querydsl.sql.SQLTemplates;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FormatExprConverter implements DslExprConverter {

    /**
     * 与语言区域相关的星期格式模式
     * EEEE - 完整星期名称，如 "星期一"/"Monday"
     * E    - 缩写星期名称，如 "周一"/"Mon"
     */
    private static final String[] LOCALE_SENSITIVE_TOKENS = {"EEEE", "E"};
    /**
     * List view of the tokens, so a segment is tested by exact equality with "EEEE" or "E"; a
     * segment such as "EE" equals neither entry.
     */
    private static final List<String> LOCALE_SENSITIVE_TOKENS_LIST = Arrays.asList(LOCALE_SENSITIVE_TOKENS);

    @Override
    public String getFunctionName(){
        return "format";
    }

    @Override
    public Expression<?> convert(AbstractFunctionExpr functionExpr, ExprConverter converter) throws ExecuteException {
        // Sub-expression 0 is the value to format and sub-expression 1 the pattern; both the
        // numeric and date branches read exps[1], so they need two sub-expressions.
        IExpr exps[] = functionExpr.getSubExprs();
        DslFieldExprVisitor visitor = converter.getDslFieldExprVisitor();
        Expression<?> dslExp0 = exps[0].accept(visitor, converter);
        // 数值类型
        if(exps[0].getReturnDataType()==2){
            return convertNumberFormat((NumberExpression<?>)dslExp0, exps[1], converter);
        }else if(ExprVisitorUtil.isDateType(exps[0].getReturnDataType())){
            //时间的转换
            String format =  exps[1].execute(null).toString();
            SQLTemplates sqlTemplates = converter.getSqlTemplates();
            
            // 检测是否包含星期相关格式
            boolean hasLanguageSensitiveFormat = format.contains("EEEE") || format.contains("E");
            
            // The weekday split and the pattern conversion both need IExtendTemplates; with other
            // templates the pattern goes to CustomExpressions.format unchanged, weekday letters
            // included.
            if(sqlTemplates instanceof  IExtendTemplates){
                IExtendTemplates iExtendTemplates = (IExtendTemplates) sqlTemplates;
                // 如果包含星期相关格式，走分段拼接路径
                if(hasLanguageSensitiveFormat){
                    return convertFormatWithWeekdayNumber((DateTimeExpression) dslExp0, format, iExtendTemplates);
                }
                // 否则走固定映射的转换路径
                format = iExtendTemplates.convertFormat(format);
            }
            return CustomExpressions.format((DateTimeExpression) dslExp0, format);
        }
        // Values that are neither numeric nor date come back as the visited expression, and the
        // pattern argument is not used.
        return dslExp0;
    }

    /**
     * 处理包含星期词汇的日期格式化（分段处理模式）
     * 策略：将格式字符串按星期格式拆分为多个段，分别转换后链式拼接
     * - EEEE/E 段：转成 dayOfWeek() 表达式（1=周日...7=周六），再转为字符串
     * - 其他段：经 convertFormat 转换后使用 CustomExpressions.format；转换结果为空时作为字符常量
     */
    private Expression<?> convertFormatWithWeekdayNumber(
            DateTimeExpression<?> dateExpr,
            String javaFormat,
            IExtendTemplates iExtendTemplates) {
        
        // The loop below sorts the segments into exact weekday tokens, other non-empty text, and
        // empty strings, which are dropped.
        List<String> segments = FormatLocaleFilterHelper.splitByTokens(javaFormat, LOCALE_SENSITIVE_TOKENS);
        List<Expression<?>> parts = new ArrayList<>();
        
        for(String segment : segments){
            // A weekday token yields the day-of-week number cast to text, so the output shows a
            // digit, not a day name. If "yyyy-MM-dd E" splits into "yyyy-MM-dd " and "E", the
            // parts are format(d, converted "yyyy-MM-dd ") and cast(dayOfWeek(d)).
            if(LOCALE_SENSITIVE_TOKENS_LIST.contains(segment)){
                // EEEE/E 段 -> dayOfWeek 函数表达式 (1=周日, 2=周一..., 7=周六)
                NumberExpression<Integer> dow = dateExpr.dayOfWeek();
                // 转为字符串拼接
                parts.add(Expressions.stringOperation(Ops.STRING_CAST, dow));
            }else if(!segment.isEmpty()){
                // 其他格式段 -> CustomExpressions.format + convertFormat
                String dbFormat = iExtendTemplates.convertFormat(segment);
                // A null or empty conversion result means the templates mapped nothing in this
                // segment, so its text is emitted verbatim as a string constant.
                if(dbFormat != null && !dbFormat.isEmpty()){
                    parts.add(CustomExpressions.format(dateExpr, dbFormat));
                }else{
                    // 转换为空视为字符常量
                    parts.add(Expressions.constant(segment));
                }
            }
            // 跳过空字符串段
        }
        
        // No parts remain only when every segment was empty, which gives an empty-string constant.
        if(parts.isEmpty()){
            return Expressions.constant("");
        }
        if(parts.size() == 1){
            return parts.get(0);
        }
        // 链式拼接所有段
        Expression<?> result = parts.get(0);
        // Parts are joined left-nested: three parts p0, p1 and p2 give CONCAT(CONCAT(p0, p1), p2).
        for(int i = 1; i < parts.size(); i++){
            result = Expressions.stringOperation(Ops.CONCAT, result, parts.get(i));
        }
        return result;
    }

    /**
     * 处理数字格式化，需要考虑前缀/后缀字符
     */
    private Expression<?> convertNumberFormat(NumberExpression<?> numberExpr, IExpr formatExpr, ExprConverter converter) throws ExecuteException {
        // As with dates, the pattern is evaluated once with a null argument and fixed into the
        // SQL.
        String formatPattern = formatExpr.execute(null).toString();
        SQLTemplates sqlTemplates = converter.getSqlTemplates();
        
        if(sqlTemplates instanceof IExtendTemplates){
            IExtendTemplates iExtendTemplates = (IExtendTemplates) sqlTemplates;
            
            // 检查是否需要拆分格式化
            if(iExtendTemplates.needSplitNumberFormat(formatPattern)){
                return convertNumberFormatWithLiteral(numberExpr, formatPattern, iExtendTemplates);
            }
            
            // 标准转换
            String dbFormat = iExtendTemplates.convertFormat(formatPattern);
            return CustomExpressions.formatNumber(numberExpr, dbFormat);
        }
        
        // 非扩展模版，直接使用原格式
        return CustomExpressions.formatNumber(numberExpr, formatPattern);
    }

    /**
     * 处理包含前缀/后缀的数字格式
     * 策略：将格式字符串拆分为前缀、格式部分、后缀，分别处理后拼接
     * 
     * 例如：
     * - "万#,##0.00" -> 前缀="万", 格式="#,##0.00", 后缀=""
     * - "RMB #,##0" -> 前缀="RMB ", 格式="#,##0", 后缀=""
     */
    private Expression<?> convertNumberFormatWithLiteral(NumberExpression<?> numberExpr, String formatPattern, IExtendTemplates iExtendTemplates) {
        // 拆分格式字符串
        String[] parts = extractNumberFormatParts(formatPattern);
        // extractNumberFormatParts returns three strings, none of them null: index 0 is the
        // prefix, 1 the numeric run and 2 the suffix.
        String prefix = parts[0];
        String formatPart = parts[1];
        String suffix = parts[2];
        
        // 构建表达式列表
        List<Expression<?>> expressions = new ArrayList<>();
        
        // 添加前缀常量（如果有）
        if(prefix != null && !prefix.isEmpty()){
            // Prefix and suffix go into the SQL as string constants and never pass through
            // convertFormat, so their letters are not read as pattern codes.
            expressions.add(Expressions.constant(prefix));
        }
        
        // 添加格式化后的数字
        if(formatPart != null && !formatPart.isEmpty()){
            // 对格式部分进行数据库适配转换
            String dbFormat = iExtendTemplates.convertFormat(formatPart);
            // Only the contiguous run of #, 0, . and , is converted and formatted; for "RMB #,##0"
            // this is formatNumber(n, convertFormat("#,##0")).
            expressions.add(CustomExpressions.formatNumber(numberExpr, dbFormat));
        }
        
        // 添加后缀常量（如果有）
        if(suffix != null && !suffix.isEmpty()){
            expressions.add(Expressions.constant(suffix));
        }
        
        // 根据表达式数量构建结果
        if(expressions.isEmpty()){
            // Reached only for an empty pattern, since any non-empty pattern yields a non-empty
            // prefix or format part.
            return Expressions.constant("");
        }
        
        if(expressions.size() == 1){
            // A pattern with no #, 0, . or , becomes its prefix alone, so the result is that
            // literal text and the number itself does not appear.
            return expressions.get(0);
        }
        
        // 链式拼接所有表达式
        Expression<?> result = expressions.get(0);
        for(int i = 1; i < expressions.size(); i++){
            // Joined left-nested as in the weekday path: prefix, number and suffix give
            // CONCAT(CONCAT(prefix, number), suffix).
            result = Expressions.stringOperation(Ops.CONCAT, result, expressions.get(i));
        }
        
        return result;
    }

    /**
     * 从格式字符串中提取前缀、格式部分、后缀
     * 返回数组: [prefix, formatPart, suffix]
     * 
     * 规则：
     * - 格式部分由连续的 #、0、.、, 字符构成
     * - 前缀是格式部分之前的所有字符
     * - 后缀是格式部分之后的所有字符
     */
    private String[] extractNumberFormatParts(String formatPattern) {
        // Empty strings are the defaults, so every missing part comes back as "" rather than null.
        String[] result = new String[]{"", "", ""};
        if(formatPattern == null || formatPattern.isEmpty()){
            return result;
        }
        
        int start = 0;
        int end = formatPattern.length();
        
        // 找到第一个数字格式字符的位置
        int firstFormatChar = -1;
        // Finds the first #, 0, . or , from the left. A literal dot counts too, so "No.#" gives
        // prefix "No" and format ".#".
        for(int i = 0; i < end; i++){
            if(isNumberFormatChar(formatPattern.charAt(i))){
                firstFormatChar = i;
                break;
            }
        }
        
        if(firstFormatChar == -1){
            // 没有数字格式字符，整个都是前缀
            result[0] = formatPattern;
            return result;
        }
        
        // 找到最后一个数字格式字符的位置
        int lastFormatChar = firstFormatChar;
        // The run extends only while the characters stay format characters, and later ones fall
        // into the suffix, so "a0b0" gives "a", "0" and "b0".
        for(int i = firstFormatChar; i < end; i++){
            if(isNumberFormatChar(formatPattern.charAt(i))){
                lastFormatChar = i;
            }else{
                break;
            }
        }
        
        // 提取各部分
        result[0] = formatPattern.substring(start, firstFormatChar);
        // Worked example: in "RMB #,##0.00 per" the first format character is at index 4 and the
        // last at 11, giving "RMB ", "#,##0.00" and " per".
        result[1] = formatPattern.substring(firstFormatChar, lastFormatChar + 1);
        if(lastFormatChar + 1 < end){
            result[2] = formatPattern.substring(lastFormatChar + 1);
        }
        
        return result;
    }

    /**
     * 判断字符是否为数字格式字符（#, 0, ., ,）
     */
    private boolean isNumberFormatChar(char c) {
        // Only these four characters count; letters, spaces and the digits 1 to 9 are treated as
        // literal text.
        return c == '#' || c == '0' || c == '.' || c == ',';
    }
}
