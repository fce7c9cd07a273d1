/*
 * Turns one function call written as text into a QueryDSL string-template expression that renders
 * DuckDB SQL. processFunction is the entry point. Text containing CASE WHEN is passed through
 * after its whitespace is collapsed. Other text is split by FUNCTION_PATTERN into a name and an
 * argument string, which parseArguments cuts at top-level commas. The call is then checked and
 * looked up through DuckDBFunctionRegistry. generateFunctionExpression picks a per-category
 * builder from the registry function's type, and each builder wraps every argument text in its own
 * template and fills a fixed SQL template, or a generic NAME({0}, ...) call for names it does not
 * list. Everything is static with no shared state besides the compiled pattern;
 * containsFunctionCall and extractFunctionCalls let callers test or scan text with the same
 * pattern.
 */
package com.dornemex.abi.etl.batch.functions;

import com.dornemex.abi.etl.batch.api.ErrorCode;
import com.dornemex.abi.etl.batch.exception.TransformException;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.dsl.Expressions;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * DuckDB 函数处理器
 * 将函数表达式解析并转换为 QueryDSL Expression
 */
public class DuckDBFunctionProcessor {
    
    // 函数调用的正则表达式模式
    private static final Pattern FUNCTION_PATTERN = Pattern.compile(
        "([A-Z_][A-Z0-9_]*)\\s*\\((.*)\\)", Pattern.CASE_INSENSITIVE);
    
    /**
     * 处理函数表达式
     */
    public static Expression<?> processFunction(String functionExpression, SqlContext context) 
            throws TransformException {
        // 首先检查是否是 CASE WHEN 表达式
        if (functionExpression.trim().toUpperCase().contains("CASE WHEN")) {
            // Any text containing CASE WHEN anywhere, in any letter case, takes this branch before
            // parsing. So a call such as COALESCE(CASE WHEN a THEN 1 END, 0) is returned as raw
            // text and never reaches the registry validation or lookup below.
            return processCaseWhenExpression(functionExpression);
        }
        
        // 提取函数名和参数
        FunctionCall functionCall = parseFunctionCall(functionExpression);
        
        // 验证函数使用
        DuckDBFunctionRegistry.validateFunctionUsage(
            functionCall.functionName, context, functionCall.arguments.size());
        
        // 获取函数定义
        DuckDBFunction function = DuckDBFunctionRegistry.getFunction(functionCall.functionName);
        // The order matters: validateFunctionUsage runs with the parsed name, context and argument
        // count before the lookup. A null from getFunction is the only not-found signal handled
        // here.
        if (function == null) {
            // Reached only when validation returned normally but the registry has no definition
            // for the parsed name.
            throw new TransformException(ErrorCode.FUNCTION_NOT_FOUND, 
                "函数 '" + functionCall.functionName + "' 不存在");
        }
        
        // 生成函数表达式
        return generateFunctionExpression(function, functionCall.arguments, context);
    }
    
    /**
     * 解析函数调用
     */
    private static FunctionCall parseFunctionCall(String expression) throws TransformException {
        // The input is trimmed first because matches() must cover the whole string.
        // FUNCTION_PATTERN accepts a name that starts with a letter or underscore in either case,
        // optional spaces, an opening parenthesis, and then everything up to the last closing
        // parenthesis as group 2.
        Matcher matcher = FUNCTION_PATTERN.matcher(expression.trim());
        
        // Rejects text that is not a single name(...) form, for example a bare column such as a,
        // or text that does not end with ')' such as ABS(x) + 1.
        if (!matcher.matches()) {
            throw new TransformException(ErrorCode.FUNCTION_SYNTAX_ERROR, 
                "无效的函数语法: " + expression);
        }
        
        // Group 1 keeps the letter case the user typed. The builders later switch on the name
        // returned by the registry, not on this text.
        String functionName = matcher.group(1);
        // Example: for ROUND( price , 2) group 2 is ' price , 2', which parseArguments splits and
        // trims into [price, 2].
        String argumentsStr = matcher.group(2);
        
        // 解析参数
        List<String> arguments = parseArguments(argumentsStr);
        
        // The argument list is stored as built, so its size is the count later sent to
        // validateFunctionUsage.
        return new FunctionCall(functionName, arguments);
    }
    
    /**
     * 解析函数参数
     */
    private static List<String> parseArguments(String argumentsStr) {
        List<String> arguments = new ArrayList<>();
        
        // Null or blank argument text yields an empty list. This is how zero-argument calls such
        // as NOW() or PI() reach the builders, with a size of 0.
        if (argumentsStr == null || argumentsStr.trim().isEmpty()) {
            return arguments;
        }
        
        // 处理嵌套函数和字符串中的逗号
        StringBuilder current = new StringBuilder();
        // Counts unmatched '(' seen outside quotes. A comma separates arguments only at depth 0,
        // so commas inside nested calls stay in the current argument.
        int parenthesesLevel = 0;
        // Tracks whether the scan is inside a string literal. While it is true, commas and
        // parentheses are copied as plain characters.
        boolean inQuotes = false;
        // Remembers which quote opened the literal, so a double quote inside a single-quoted
        // string, or the reverse, does not close it.
        char quoteChar = '\0';
        
        // Trace for a, 'x,y', f(b, c). The comma after a is at depth 0 and splits. The comma
        // inside 'x,y' is skipped because inQuotes is true. The comma inside f(...) is skipped
        // because the depth is 1. The result is [a, 'x,y', f(b, c)].
        for (int i = 0; i < argumentsStr.length(); i++) {
            char c = argumentsStr.charAt(i);
            
            // Quote characters are kept in the argument text, so literals reach the SQL template
            // with their quotes intact.
            if (!inQuotes && (c == '\'' || c == '"')) {
                inQuotes = true;
                quoteChar = c;
                current.append(c);
            } else if (inQuotes && c == quoteChar) {
                inQuotes = false;
                current.append(c);
            } else if (!inQuotes && c == '(') {
                parenthesesLevel++;
                current.append(c);
            } else if (!inQuotes && c == ')') {
                // The depth is not clamped. An unmatched ')' drives it below zero, and after that
                // point no comma counts as a separator.
                parenthesesLevel--;
                current.append(c);
            } else if (!inQuotes && parenthesesLevel == 0 && c == ',') {
                // Each separator flushes the trimmed buffer. An empty slot, such as the first one
                // in ,a, therefore becomes an empty-string argument.
                arguments.add(current.toString().trim());
                current = new StringBuilder();
            } else {
                current.append(c);
            }
        }
        
        // The last argument has no trailing comma and is flushed here. If the text ends in a bare
        // comma the buffer is empty and nothing is added, so "a," gives [a]. A trailing comma
        // followed by a space gives [a, empty string], because the buffer holds the space.
        if (current.length() > 0) {
            arguments.add(current.toString().trim());
        }
        
        return arguments;
    }
    
    /**
     * 生成函数表达式
     */
    private static Expression<?> generateFunctionExpression(DuckDBFunction function, 
                                                          List<String> arguments, 
                                                          SqlContext context) 
            throws TransformException {
        
        // The registry's name for the function, not the parsed text, selects the case in every
        // builder below.
        String functionName = function.getName();
        
        // 根据函数类型生成不同的 SQL 表达式
        switch (function.getType()) {
            // Each category builder falls back to generateGenericFunctionExpression for names it
            // does not handle itself. Any type not listed in this switch goes straight to the
            // generic path.
            case MATHEMATICAL:
                return generateMathFunctionExpression(functionName, arguments);
            case STRING:
                return generateStringFunctionExpression(functionName, arguments);
            case DATETIME:
                return generateDateTimeFunctionExpression(functionName, arguments);
            case CONDITIONAL:
                return generateConditionalFunctionExpression(functionName, arguments);
            case TYPE_CONVERSION:
                return generateTypeConversionExpression(functionName, arguments);
            // Only the aggregate, window, analytic and statistical builders receive the context,
            // because only they reject some clauses. All other builders emit the same SQL wherever
            // the call appears.
            case AGGREGATE:
                return generateAggregateFunctionExpression(functionName, arguments, context);
            case WINDOW:
                return generateWindowFunctionExpression(functionName, arguments, context);
            case ANALYTIC:
                return generateAnalyticFunctionExpression(functionName, arguments, context);
            case JSON:
                return generateJsonFunctionExpression(functionName, arguments);
            case ARRAY:
                return generateArrayFunctionExpression(functionName, arguments);
            case BITWISE:
                return generateBitwiseFunctionExpression(functionName, arguments);
            case UTILITY:
                return generateUtilityFunctionExpression(functionName, arguments);
            case STATISTICAL:
                return generateStatisticalFunctionExpression(functionName, arguments, context);
            case TEXT_SEARCH:
                return generateTextSearchFunctionExpression(functionName, arguments);
            case URL:
                return generateUrlFunctionExpression(functionName, arguments);
            case REGEXP:
                return generateRegexpFunctionExpression(functionName, arguments);
            default:
                return generateGenericFunctionExpression(functionName, arguments);
        }
    }
    
    /**
     * 生成数学函数表达式
     */
    private static Expression<?> generateMathFunctionExpression(String functionName, List<String> arguments) {
        // Every builder indexes the argument list directly. If the list is shorter than a template
        // needs, get throws IndexOutOfBoundsException, so argument counts must already agree with
        // these templates. Each argument string is wrapped as its own template expression and
        // rendered in the matching {n} slot.
        switch (functionName) {
            case "ABS":
                // ABS(x) renders ABS(x). Any arguments after the first are ignored here, as in
                // every single-argument case below.
                return Expressions.stringTemplate("ABS({0})", Expressions.stringTemplate(arguments.get(0)));
            case "CEIL":
            case "CEILING":
                // CEIL and CEILING share one template, so both render as CEIL.
                return Expressions.stringTemplate("CEIL({0})", Expressions.stringTemplate(arguments.get(0)));
            case "FLOOR":
                return Expressions.stringTemplate("FLOOR({0})", Expressions.stringTemplate(arguments.get(0)));
            case "ROUND":
                // Uses the one-argument form only for exactly one argument. Two or more arguments
                // give ROUND(x, digits), and any extra arguments are dropped.
                if (arguments.size() == 1) {
                    return Expressions.stringTemplate("ROUND({0})", Expressions.stringTemplate(arguments.get(0)));
                } else {
                    return Expressions.stringTemplate("ROUND({0}, {1})", Expressions.stringTemplate(arguments.get(0)), Expressions.stringTemplate(arguments.get(1)));
                }
            case "SQRT":
                return Expressions.stringTemplate("SQRT({0})", Expressions.stringTemplate(arguments.get(0)));
            case "POWER":
                // POWER and MOD keep the caller's order: POWER(2, 3) renders POWER(2, 3), with the
                // base first.
                return Expressions.stringTemplate("POWER({0}, {1})", Expressions.stringTemplate(arguments.get(0)), Expressions.stringTemplate(arguments.get(1)));
            case "MOD":
                return Expressions.stringTemplate("MOD({0}, {1})", Expressions.stringTemplate(arguments.get(0)), Expressions.stringTemplate(arguments.get(1)));
            case "LN":
                return Expressions.stringTemplate("LN({0})", Expressions.stringTemplate(arguments.get(0)));
            case "LOG10":
                return Expressions.stringTemplate("LOG10({0})", Expressions.stringTemplate(arguments.get(0)));
            case "EXP":
                return Expressions.stringTemplate("EXP({0})", Expressions.stringTemplate(arguments.get(0)));
            case "SIN":
                return Expressions.stringTemplate("SIN({0})", Expressions.stringTemplate(arguments.get(0)));
            case "COS":
                return Expressions.stringTemplate("COS({0})", Expressions.stringTemplate(arguments.get(0)));
            case "TAN":
                return Expressions.stringTemplate("TAN({0})", Expressions.stringTemplate(arguments.get(0)));
            case "SIGN":
                // SIGN and LOG emit lowercase names. SQL treats unquoted function names without
                // regard to case, so only the rendered text differs from the uppercase cases.
                return Expressions.stringTemplate("sign({0})", Expressions.stringTemplate(arguments.get(0)));
            case "LOG":
                return Expressions.stringTemplate("log({0})", Expressions.stringTemplate(arguments.get(0)));
            // PI ignores any arguments it is given and emits a fixed call with none.
            case "PI":
                return Expressions.stringTemplate("pi()");
            default:
                // Names registered as MATHEMATICAL but not listed above still render, as
                // NAME(arg0, arg1, ...).
                return generateGenericFunctionExpression(functionName, arguments);
        }
    }
    
    /**
     * 生成字符串函数表达式
     */
    private static Expression<?> generateStringFunctionExpression(String functionName, List<String> arguments) {
        switch (functionName) {
            case "LENGTH":
                // The single-argument string functions keep their name and take only the first
                // argument.
                return Expressions.stringTemplate("LENGTH({0})", Expressions.stringTemplate(arguments.get(0)));
            case "UPPER":
                return Expressions.stringTemplate("UPPER({0})", Expressions.stringTemplate(arguments.get(0)));
            case "LOWER":
                return Expressions.stringTemplate("LOWER({0})", Expressions.stringTemplate(arguments.get(0)));
            case "TRIM":
                return Expressions.stringTemplate("TRIM({0})", Expressions.stringTemplate(arguments.get(0)));
            case "LTRIM":
                return Expressions.stringTemplate("LTRIM({0})", Expressions.stringTemplate(arguments.get(0)));
            case "RTRIM":
                return Expressions.stringTemplate("RTRIM({0})", Expressions.stringTemplate(arguments.get(0)));
            // Exactly two arguments give the start-only form. Any other count takes three, so a
            // one-argument SUBSTRING throws at get(2) when the else branch runs.
            case "SUBSTRING":
                if (arguments.size() == 2) {
                    return Expressions.stringTemplate("SUBSTRING({0}, {1})", Expressions.stringTemplate(arguments.get(0)), Expressions.stringTemplate(arguments.get(1)));
                } else {
                    return Expressions.stringTemplate("SUBSTRING({0}, {1}, {2})", Expressions.stringTemplate(arguments.get(0)), Expressions.stringTemplate(arguments.get(1)), Expressions.stringTemplate(arguments.get(2)));
                }
            // CONCAT accepts any number of arguments. For three it builds the template CONCAT({0},
            // {1}, {2}) from indexedPlaceholders and passes the wrapped arguments in the same
            // order, so the placeholder count always equals the argument count.
            case "CONCAT":
                // 为每个参数创建表达式
                List<Expression<?>> concatArgs = new ArrayList<>();
                for (String arg : arguments) {
                    concatArgs.add(Expressions.stringTemplate(arg));
                }
                return Expressions.stringTemplate("CONCAT(" + String.join(", ", 
                    indexedPlaceholders(arguments.size())) + ")", 
                    concatArgs.toArray(new Expression[0]));
            case "REPLACE":
                return Expressions.stringTemplate("REPLACE({0}, {1}, {2})", Expressions.stringTemplate(arguments.get(0)), Expressions.stringTemplate(arguments.get(1)), Expressions.stringTemplate(arguments.get(2)));
            case "POSITION":
                // The first argument is the text searched for and the second the text searched in,
                // giving POSITION(x IN s).
                return Expressions.stringTemplate("POSITION({0} IN {1})", Expressions.stringTemplate(arguments.get(0)), Expressions.stringTemplate(arguments.get(1)));
            case "SPLIT":
                // SPLIT maps to split_part(text, delimiter, index) and keeps the caller's argument
                // order.
                return Expressions.stringTemplate("split_part({0}, {1}, {2})", Expressions.stringTemplate(arguments.get(0)), Expressions.stringTemplate(arguments.get(1)), Expressions.stringTemplate(arguments.get(2)));
            case "LEN":
                // LEN, MID, LEFT, RIGHT, FIND, REPT and SUBSTITUTE map spreadsheet-style names
                // onto DuckDB functions and pass their arguments in the same order.
                return Expressions.stringTemplate("length({0})", Expressions.stringTemplate(arguments.get(0)));
            case "MID":
                return Expressions.stringTemplate("substring({0}, {1}, {2})", Expressions.stringTemplate(arguments.get(0)), Expressions.stringTemplate(arguments.get(1)), Expressions.stringTemplate(arguments.get(2)));
            case "LEFT":
                return Expressions.stringTemplate("left({0}, {1})", Expressions.stringTemplate(arguments.get(0)), Expressions.stringTemplate(arguments.get(1)));
            case "RIGHT":
                return Expressions.stringTemplate("right({0}, {1})", Expressions.stringTemplate(arguments.get(0)), Expressions.stringTemplate(arguments.get(1)));
            case "FIND":
                return Expressions.stringTemplate("instr({0}, {1})", Expressions.stringTemplate(arguments.get(0)), Expressions.stringTemplate(arguments.get(1)));
            case "REPT":
                return Expressions.stringTemplate("repeat({0}, {1})", Expressions.stringTemplate(arguments.get(0)), Expressions.stringTemplate(arguments.get(1)));
            case "SUBSTITUTE":
                return Expressions.stringTemplate("replace({0}, {1}, {2})", Expressions.stringTemplate(arguments.get(0)), Expressions.stringTemplate(arguments.get(1)), Expressions.stringTemplate(arguments.get(2)));
            case "SEARCH":
                // Both sides are lowercased before strpos, so letter case is ignored:
                // SEARCH('xAbc', 'AB') becomes strpos('xabc', 'ab').
                return Expressions.stringTemplate("strpos(lower({0}), lower({1}))", Expressions.stringTemplate(arguments.get(0)), Expressions.stringTemplate(arguments.get(1)));
            case "CONCATENATE":
                // 为每个参数创建表达式
                List<Expression<?>> concatenateArgs = new ArrayList<>();
                for (String arg : arguments) {
                    concatenateArgs.add(Expressions.stringTemplate(arg));
                }
                // CONCATENATE builds the same variadic shape as CONCAT above, but with a lowercase
                // concat name.
                return Expressions.stringTemplate("concat(" + String.join(", ", 
                    indexedPlaceholders(arguments.size())) + ")", 
                    concatenateArgs.toArray(new Expression[0]));
            case "EXACT":
                // EXACT becomes a parenthesized equality, so the result is a boolean that can sit
                // inside larger expressions.
                return Expressions.stringTemplate("({0} = {1})", Expressions.stringTemplate(arguments.get(0)), Expressions.stringTemplate(arguments.get(1)));
            default:
                return generateGenericFunctionExpression(functionName, arguments);
        }
    }
    
    /**
     * 生成日期时间函数表达式
     */
    private static Expression<?> generateDateTimeFunctionExpression(String functionName, List<String> arguments) {
        switch (functionName) {
            case "NOW":
                // NOW, CURRENT_DATE and CURRENT_TIME ignore any arguments and emit fixed calls.
                return Expressions.stringTemplate("NOW()");
            case "CURRENT_DATE":
                return Expressions.stringTemplate("CURRENT_DATE()");
            case "CURRENT_TIME":
                return Expressions.stringTemplate("CURRENT_TIME()");
            case "EXTRACT":
                // The date part comes first and the source value second, producing EXTRACT(part
                // FROM value).
                return Expressions.stringTemplate("EXTRACT({0} FROM {1})", Expressions.stringTemplate(arguments.get(0)), Expressions.stringTemplate(arguments.get(1)));
            case "DATE_PART":
                return Expressions.stringTemplate("DATE_PART({0}, {1})", Expressions.stringTemplate(arguments.get(0)), Expressions.stringTemplate(arguments.get(1)));
            case "YEAR":
                // YEAR through SECOND are one-argument calls that keep their names.
                return Expressions.stringTemplate("YEAR({0})", Expressions.stringTemplate(arguments.get(0)));
            case "MONTH":
                return Expressions.stringTemplate("MONTH({0})", Expressions.stringTemplate(arguments.get(0)));
            case "DAY":
                return Expressions.stringTemplate("DAY({0})", Expressions.stringTemplate(arguments.get(0)));
            case "HOUR":
                return Expressions.stringTemplate("HOUR({0})", Expressions.stringTemplate(arguments.get(0)));
            case "MINUTE":
                return Expressions.stringTemplate("MINUTE({0})", Expressions.stringTemplate(arguments.get(0)));
            case "SECOND":
                return Expressions.stringTemplate("SECOND({0})", Expressions.stringTemplate(arguments.get(0)));
            case "DATEDIF":
                // 始终使用 datediff("unit", start, end) 形式
                return Expressions.stringTemplate("datediff({0}, {1}, {2})", Expressions.stringTemplate(arguments.get(0)), Expressions.stringTemplate(arguments.get(1)), Expressions.stringTemplate(arguments.get(2)));
            case "FIRSTDAY":
                // The first argument becomes the truncation unit: FIRSTDAY('month', d) renders
                // date_trunc('month', d).
                return Expressions.stringTemplate("date_trunc({0}, {1})", Expressions.stringTemplate(arguments.get(0)), Expressions.stringTemplate(arguments.get(1)));
            case "LASTDAY":
                // LASTDAY and WEEKDAY are one-argument renames to last_day and dayofweek.
                return Expressions.stringTemplate("last_day({0})", Expressions.stringTemplate(arguments.get(0)));
            case "WEEKDAY":
                return Expressions.stringTemplate("dayofweek({0})", Expressions.stringTemplate(arguments.get(0)));
            case "TODAY":
                // Emits current_date without parentheses, unlike the CURRENT_DATE case above, and
                // ignores any arguments.
                return Expressions.stringTemplate("current_date");
            case "FORMAT":
                // The order is swapped. FORMAT(d, '%Y') renders strftime('%Y', d), because {1},
                // the format, is placed first.
                return Expressions.stringTemplate("strftime({1}, {0})", Expressions.stringTemplate(arguments.get(0)), Expressions.stringTemplate(arguments.get(1)));
            default:
                return generateGenericFunctionExpression(functionName, arguments);
        }
    }
    
    /**
     * 生成条件函数表达式
     */
    private static Expression<?> generateConditionalFunctionExpression(String functionName, List<String> arguments) {
        switch (functionName) {
            case "COALESCE":
                // The text of each argument is spliced into a single template string instead of
                // using placeholders: COALESCE(a, b, 0) is built as the string COALESCE(a, b, 0)
                // with no parameters. An empty argument list yields COALESCE().
                StringBuilder coalesceTemplate = new StringBuilder("COALESCE(");
                for (int i = 0; i < arguments.size(); i++) {
                    if (i > 0) {
                        coalesceTemplate.append(", ");
                    }
                    coalesceTemplate.append(arguments.get(i));
                }
                coalesceTemplate.append(")");
                return Expressions.stringTemplate(coalesceTemplate.toString());
            case "NULLIF":
                // NULLIF keeps both arguments in order.
                return Expressions.stringTemplate("NULLIF({0}, {1})", Expressions.stringTemplate(arguments.get(0)), Expressions.stringTemplate(arguments.get(1)));
            case "IF":
            case "IIF":
                // IF and IIF share one IIF(condition, then, else) template. Arguments after the
                // third are dropped, and fewer than three throw at get.
                return Expressions.stringTemplate("IIF({0}, {1}, {2})", Expressions.stringTemplate(arguments.get(0)), Expressions.stringTemplate(arguments.get(1)), Expressions.stringTemplate(arguments.get(2)));
            case "ISNULL":
                // ISNULL renders a boolean test, not a replacement value.
                return Expressions.stringTemplate("({0} IS NULL)", Expressions.stringTemplate(arguments.get(0)));
            // GREATEST, LEAST, MAXIMUM and MINIMUM are variadic and build their placeholder list
            // from the argument count. For example, four arguments give {0}, {1}, {2}, {3}.
            case "GREATEST":
                // 为每个参数创建表达式
                List<Expression<?>> greatestArgs = new ArrayList<>();
                for (String arg : arguments) {
                    greatestArgs.add(Expressions.stringTemplate(arg));
                }
                return Expressions.stringTemplate("GREATEST(" + String.join(", ", 
                    indexedPlaceholders(arguments.size())) + ")", 
                    greatestArgs.toArray(new Expression[0]));
            case "LEAST":
                // 为每个参数创建表达式
                List<Expression<?>> leastArgs = new ArrayList<>();
                for (String arg : arguments) {
                    leastArgs.add(Expressions.stringTemplate(arg));
                }
                return Expressions.stringTemplate("LEAST(" + String.join(", ", 
                    indexedPlaceholders(arguments.size())) + ")", 
                    leastArgs.toArray(new Expression[0]));
            case "ZN":
                // ZN replaces NULL with the literal 0.
                return Expressions.stringTemplate("coalesce({0}, 0)", Expressions.stringTemplate(arguments.get(0)));
            case "IFERROR":
                // IFERROR renders COALESCE, so the second value is used when the first evaluates
                // to NULL.
                return Expressions.stringTemplate("COALESCE({0}, {1})", Expressions.stringTemplate(arguments.get(0)), Expressions.stringTemplate(arguments.get(1)));
            case "ISBLANK":
                // {0} appears twice in this template, and the same argument fills both slots. The
                // result is true for NULL, or for a value whose VARCHAR form is the empty string.
                return Expressions.stringTemplate("({0} IS NULL OR CAST({0} AS VARCHAR) = '')", Expressions.stringTemplate(arguments.get(0)));
            case "MAXIMUM":
                // 为每个参数创建表达式
                List<Expression<?>> maxArgs = new ArrayList<>();
                for (String arg : arguments) {
                    maxArgs.add(Expressions.stringTemplate(arg));
                }
                // MAXIMUM and MINIMUM render the same SQL as GREATEST and LEAST, with lowercase
                // names.
                return Expressions.stringTemplate("greatest(" + String.join(", ", 
                    indexedPlaceholders(arguments.size())) + ")", 
                    maxArgs.toArray(new Expression[0]));
            case "MINIMUM":
                // 为每个参数创建表达式
                List<Expression<?>> minArgs = new ArrayList<>();
                for (String arg : arguments) {
                    minArgs.add(Expressions.stringTemplate(arg));
                }
                return Expressions.stringTemplate("least(" + String.join(", ", 
                    indexedPlaceholders(arguments.size())) + ")", 
                    minArgs.toArray(new Expression[0]));
            default:
                return generateGenericFunctionExpression(functionName, arguments);
        }
    }
    
    /**
     * 生成类型转换函数表达式
     */
    private static Expression<?> generateTypeConversionExpression(String functionName, List<String> arguments) {
        switch (functionName) {
            case "CAST":
                // The target type is the second argument's text, emitted as-is, so CAST(x,
                // INTEGER) renders CAST(x AS INTEGER). TRY_CAST below follows the same shape.
                return Expressions.stringTemplate("CAST({0} AS {1})", Expressions.stringTemplate(arguments.get(0)), Expressions.stringTemplate(arguments.get(1)));
            case "TO_CHAR":
                // TO_CHAR, TO_DATE and TO_TIMESTAMP use a plain CAST for exactly one argument and
                // the two-argument function form otherwise.
                if (arguments.size() == 1) {
                    return Expressions.stringTemplate("CAST({0} AS VARCHAR)", Expressions.stringTemplate(arguments.get(0)));
                } else {
                    return Expressions.stringTemplate("TO_CHAR({0}, {1})", Expressions.stringTemplate(arguments.get(0)), Expressions.stringTemplate(arguments.get(1)));
                }
            case "TO_DATE":
                if (arguments.size() == 1) {
                    return Expressions.stringTemplate("CAST({0} AS DATE)", Expressions.stringTemplate(arguments.get(0)));
                } else {
                    return Expressions.stringTemplate("TO_DATE({0}, {1})", Expressions.stringTemplate(arguments.get(0)), Expressions.stringTemplate(arguments.get(1)));
                }
            case "TO_TIMESTAMP":
                if (arguments.size() == 1) {
                    return Expressions.stringTemplate("CAST({0} AS TIMESTAMP)", Expressions.stringTemplate(arguments.get(0)));
                } else {
                    return Expressions.stringTemplate("TO_TIMESTAMP({0}, {1})", Expressions.stringTemplate(arguments.get(0)), Expressions.stringTemplate(arguments.get(1)));
                }
            case "TRY_CAST":
                return Expressions.stringTemplate("TRY_CAST({0} AS {1})", Expressions.stringTemplate(arguments.get(0)), Expressions.stringTemplate(arguments.get(1)));
            case "TODATE":
            case "DATEVALUE":
                // TODATE, DATEVALUE, TONUMBER, VALUE, TOSTRING and INT are one-argument casts to a
                // fixed type, and extra arguments are ignored.
                return Expressions.stringTemplate("CAST({0} AS DATE)", Expressions.stringTemplate(arguments.get(0)));
            case "TONUMBER":
            case "VALUE":
                return Expressions.stringTemplate("CAST({0} AS DOUBLE)", Expressions.stringTemplate(arguments.get(0)));
            case "TOSTRING":
                return Expressions.stringTemplate("CAST({0} AS VARCHAR)", Expressions.stringTemplate(arguments.get(0)));
            case "INT":
                return Expressions.stringTemplate("CAST({0} AS INTEGER)", Expressions.stringTemplate(arguments.get(0)));
            case "TEXT":
                // The order is swapped. TEXT(x, '%.2f') renders printf('%.2f', x).
                return Expressions.stringTemplate("printf({1}, {0})", Expressions.stringTemplate(arguments.get(0)), Expressions.stringTemplate(arguments.get(1)));
            default:
                return generateGenericFunctionExpression(functionName, arguments);
        }
    }
    
    /**
     * 生成聚合函数表达式
     */
    private static Expression<?> generateAggregateFunctionExpression(String functionName, 
                                                                   List<String> arguments, 
                                                                   SqlContext context) 
            throws TransformException {
        
        // Only WHERE is rejected. Every other SqlContext, GROUP_BY included, has the call
        // rendered.
        if (context == SqlContext.WHERE) {
            throw new TransformException(ErrorCode.FUNCTION_CONTEXT_INVALID, 
                "聚合函数不能在 WHERE 子句中使用，请考虑使用 HAVING 子句");
        }
        
        // 为每个参数创建表达式
        List<Expression<?>> args = new ArrayList<>();
        // Each argument is wrapped in order, so {i} in the template below is filled by
        // arguments.get(i).
        for (String arg : arguments) {
            args.add(Expressions.stringTemplate(arg));
        }
        
        // The registry name becomes the SQL name. For a name such as SUM with one argument the
        // template is SUM({0}); with no arguments it is SUM().
        return Expressions.stringTemplate(functionName + "(" + String.join(", ", 
            indexedPlaceholders(arguments.size())) + ")", 
            args.toArray(new Expression[0]));
    }
    
    /**
     * 生成窗口函数表达式
     */
    private static Expression<?> generateWindowFunctionExpression(String functionName, 
                                                                List<String> arguments, 
                                                                SqlContext context) 
            throws TransformException {
        
        // Window calls are rejected in WHERE and GROUP_BY. SqlContext values other than these two
        // pass this check.
        if (context == SqlContext.WHERE || context == SqlContext.GROUP_BY) {
            throw new TransformException(ErrorCode.FUNCTION_CONTEXT_INVALID, 
                "窗口函数只能在 SELECT 或 ORDER BY 子句中使用");
        }
        
        // 为每个参数创建表达式
        List<Expression<?>> args = new ArrayList<>();
        for (String arg : arguments) {
            args.add(Expressions.stringTemplate(arg));
        }
        
        // Only the call itself is rendered. No OVER clause is added here, so any window
        // specification has to come from elsewhere.
        return Expressions.stringTemplate(functionName + "(" + String.join(", ", 
            indexedPlaceholders(arguments.size())) + ")", 
            args.toArray(new Expression[0]));
    }
    
    /**
     * 生成分析函数表达式
     */
    private static Expression<?> generateAnalyticFunctionExpression(String functionName, 
                                                                  List<String> arguments, 
                                                                  SqlContext context) 
            throws TransformException {
        
        // Same clause rule and the same output shape as the window builder above.
        if (context == SqlContext.WHERE || context == SqlContext.GROUP_BY) {
            throw new TransformException(ErrorCode.FUNCTION_CONTEXT_INVALID, 
                "分析函数只能在 SELECT 或 ORDER BY 子句中使用");
        }
        
        // 为每个参数创建表达式
        List<Expression<?>> args = new ArrayList<>();
        for (String arg : arguments) {
            args.add(Expressions.stringTemplate(arg));
        }
        
        // The analytic call is rendered as NAME({0}, ...) with one placeholder per argument, in
        // argument order.
        return Expressions.stringTemplate(functionName + "(" + String.join(", ", 
            indexedPlaceholders(arguments.size())) + ")", 
            args.toArray(new Expression[0]));
    }
    
    /**
     * 生成通用函数表达式
     */
    private static Expression<?> generateGenericFunctionExpression(String functionName, List<String> arguments) {
        // 为每个参数创建表达式
        List<Expression<?>> args = new ArrayList<>();
        // This is the fallback for every category. The name is used as given and each argument
        // fills one placeholder, so MY_FN(a, 'b') uses the template MY_FN({0}, {1}) and renders
        // MY_FN(a, 'b').
        for (String arg : arguments) {
            args.add(Expressions.stringTemplate(arg));
        }
        
        return Expressions.stringTemplate(functionName + "(" + String.join(", ", 
            indexedPlaceholders(arguments.size())) + ")", 
            args.toArray(new Expression[0]));
    }
    
    /**
     * 生成带序号的模板占位符 {0}, {1}, ...
     */
    private static List<String> indexedPlaceholders(int count) {
        // Example: a count of 3 gives [{0}, {1}, {2}], which callers join with ", ". A count of 0
        // gives an empty list, so the call renders as NAME().
        List<String> placeholders = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            placeholders.add("{" + i + "}");
        }
        return placeholders;
    }
    
    /**
     * 检查表达式是否包含函数调用
     */
    public static boolean containsFunctionCall(String expression) {
        // Null or blank text reports that there is no call.
        if (expression == null || expression.trim().isEmpty()) {
            return false;
        }
        
        // 检查是否包含 CASE WHEN 表达式
        String trimmedExpr = expression.trim().toUpperCase();
        // CASE WHEN counts as a function call here, in line with processFunction, which sends such
        // text to its pass-through branch. Otherwise find() searches for a name followed by a
        // parenthesized part anywhere in the text. This differs from the whole-string matches()
        // used when parsing, so a + ABS(b) reports true even though processFunction rejects it.
        if (trimmedExpr.contains("CASE WHEN")) {
            return true;
        }
        
        // 检查是否包含函数调用
        return FUNCTION_PATTERN.matcher(expression).find();
    }
    
    /**
     * 提取表达式中的函数调用
     */
    public static List<String> extractFunctionCalls(String expression) {
        List<String> functionCalls = new ArrayList<>();
        // Unlike containsFunctionCall, there is no null guard, so a null expression throws when
        // the matcher is created.
        Matcher matcher = FUNCTION_PATTERN.matcher(expression);
        
        // Matches are found left to right without overlap, and group() adds the whole matched
        // text, name and parentheses included. Because the argument group is greedy, one match
        // runs to the last ')' after the name, so nested calls stay inside their outer call's
        // entry.
        while (matcher.find()) {
            functionCalls.add(matcher.group());
        }
        
        return functionCalls;
    }
    
    /**
     * 判断是否为复杂表达式（包含 CASE WHEN、嵌套函数等）
     */
    private static boolean isComplexExpression(String expression) {
        // The checks run in order: a full CASE WHEN with THEN, ELSE and END; any WHEN clause; a
        // '/' together with a '+' or '-'; and finally a character scan. The first check that
        // succeeds returns true.
        String trimmedExpr = expression.trim();
        String upperExpr = trimmedExpr.toUpperCase();
        
        // 检查是否包含 CASE WHEN 表达式
        if (upperExpr.contains("CASE WHEN") && upperExpr.contains("THEN") && 
            upperExpr.contains("ELSE") && upperExpr.contains("END")) {
            return true;
        }
        
        // 检查是否包含 WHEN 子句
        if (upperExpr.contains("WHEN ") || upperExpr.contains(" WHEN(")) {
            return true;
        }
        
        // 检查是否包含复杂的数学运算（除法、加减）
        if (upperExpr.contains("/") && (upperExpr.contains("+") || upperExpr.contains("-"))) {
            return true;
        }
        
        // 检查是否包含多个函数调用或嵌套函数
        int functionCount = 0;
        // The scan returns true as soon as more than one function start has been counted or the
        // depth goes above 2. Reaching the end of the text returns false.
        int parenthesesLevel = 0;
        boolean inQuotes = false;
        
        for (int i = 0; i < trimmedExpr.length(); i++) {
            char c = trimmedExpr.charAt(i);
            
            if (!inQuotes && (c == '\'' || c == '"')) {
                inQuotes = !inQuotes;
            } else if (!inQuotes && c == '(') {
                parenthesesLevel++;
            } else if (!inQuotes && c == ')') {
                parenthesesLevel--;
            } else if (FUNCTION_PATTERN.matcher(trimmedExpr.substring(i)).lookingAt()) {
                functionCount++;
            }
            
            // 如果发现多个函数调用或嵌套层级较深，认为是复杂表达式
            if (functionCount > 1 || parenthesesLevel > 2) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * 函数调用信息
     */
    private static class FunctionCall {
        /**
         * The name exactly as captured by group 1, with the user's letter case.
         */
        final String functionName;
        /**
         * The trimmed argument texts in call order. The list from parseArguments is stored as it
         * is.
         */
        final List<String> arguments;
        
        FunctionCall(String functionName, List<String> arguments) {
            this.functionName = functionName;
            this.arguments = arguments;
        }
    }
    
    /**
     * 处理 CASE WHEN 表达式
     * 直接返回原始表达式，不进行解析
     */
    private static Expression<?> processCaseWhenExpression(String caseExpression) {
        // 清理表达式，移除多余的空格和换行符
        String normalizedExpression = caseExpression.trim();
        // Every run of whitespace, newlines and tabs included, becomes one space, so a multi-line
        // CASE WHEN arrives as a single line. Beyond that, the text is neither parsed nor checked.
        normalizedExpression = normalizedExpression.replaceAll("\\s+", " ");
        return Expressions.stringTemplate(normalizedExpression);
    }
    
    
    /**
     * 生成 JSON 函数表达式
     */
    private static Expression<?> generateJsonFunctionExpression(String functionName, List<String> arguments) 
            throws TransformException {
        
        // Only STRUCT_PACK has its own builder, which checks the argument count. The other cases
        // map to templates with the same name.
        switch (functionName) {
            case "JSON_EXTRACT":
                return Expressions.stringTemplate("JSON_EXTRACT({0}, {1})", 
                    Expressions.stringTemplate(arguments.get(0)), 
                    Expressions.stringTemplate(arguments.get(1)));
            case "JSON_ARRAY_LENGTH":
                return Expressions.stringTemplate("JSON_ARRAY_LENGTH({0})", 
                    Expressions.stringTemplate(arguments.get(0)));
            case "JSON_KEYS":
                return Expressions.stringTemplate("JSON_KEYS({0})", 
                    Expressions.stringTemplate(arguments.get(0)));
            case "JSON_TYPE":
                return Expressions.stringTemplate("JSON_TYPE({0})", 
                    Expressions.stringTemplate(arguments.get(0)));
            case "STRUCT_PACK":
                // Throws when the argument count is odd, which is why this builder declares
                // TransformException.
                return generateStructPackExpression(arguments);
            case "TO_JSON":
                return Expressions.stringTemplate("TO_JSON({0})", 
                    Expressions.stringTemplate(arguments.get(0)));
            default:
                return generateGenericFunctionExpression(functionName, arguments);
        }
    }
    
    /**
     * 生成数组函数表达式
     */
    private static Expression<?> generateArrayFunctionExpression(String functionName, List<String> arguments) {
        switch (functionName) {
            case "ARRAY_LENGTH":
                return Expressions.stringTemplate("ARRAY_LENGTH({0})", 
                    Expressions.stringTemplate(arguments.get(0)));
            case "ARRAY_EXTRACT":
                // ARRAY_EXTRACT and ARRAY_SLICE pass the array first and then the index or bounds,
                // in the caller's order.
                return Expressions.stringTemplate("ARRAY_EXTRACT({0}, {1})", 
                    Expressions.stringTemplate(arguments.get(0)), 
                    Expressions.stringTemplate(arguments.get(1)));
            case "ARRAY_SLICE":
                return Expressions.stringTemplate("ARRAY_SLICE({0}, {1}, {2})", 
                    Expressions.stringTemplate(arguments.get(0)), 
                    Expressions.stringTemplate(arguments.get(1)), 
                    Expressions.stringTemplate(arguments.get(2)));
            // ARRAY_CONCAT is variadic like CONCAT, with one placeholder per argument.
            case "ARRAY_CONCAT":
                List<Expression<?>> concatArgs = new ArrayList<>();
                for (String arg : arguments) {
                    concatArgs.add(Expressions.stringTemplate(arg));
                }
                return Expressions.stringTemplate("ARRAY_CONCAT(" + String.join(", ", 
                    indexedPlaceholders(arguments.size())) + ")", 
                    concatArgs.toArray(new Expression[0]));
            case "ARRAY_CONTAINS":
                return Expressions.stringTemplate("ARRAY_CONTAINS({0}, {1})", 
                    Expressions.stringTemplate(arguments.get(0)), 
                    Expressions.stringTemplate(arguments.get(1)));
            // ARRAY_AGG is handled in this builder, which takes no context, so no clause check
            // applies to it here.
            case "ARRAY_AGG":
                return Expressions.stringTemplate("ARRAY_AGG({0})", 
                    Expressions.stringTemplate(arguments.get(0)));
            case "UNNEST":
                return Expressions.stringTemplate("UNNEST({0})", 
                    Expressions.stringTemplate(arguments.get(0)));
            default:
                return generateGenericFunctionExpression(functionName, arguments);
        }
    }
    
    /**
     * 生成位运算函数表达式
     */
    private static Expression<?> generateBitwiseFunctionExpression(String functionName, List<String> arguments) {
        // BITAND, BITOR and BITXOR keep their function form, while BIT_NOT and the two shifts
        // become operators. For example, BIT_SHIFT_LEFT(x, 2) renders (x << 2).
        switch (functionName) {
            case "BITAND":
                return Expressions.stringTemplate("BITAND({0}, {1})", 
                    Expressions.stringTemplate(arguments.get(0)), 
                    Expressions.stringTemplate(arguments.get(1)));
            case "BITOR":
                return Expressions.stringTemplate("BITOR({0}, {1})", 
                    Expressions.stringTemplate(arguments.get(0)), 
                    Expressions.stringTemplate(arguments.get(1)));
            case "BITXOR":
                return Expressions.stringTemplate("BITXOR({0}, {1})", 
                    Expressions.stringTemplate(arguments.get(0)), 
                    Expressions.stringTemplate(arguments.get(1)));
            case "BIT_NOT":
                // The operand is wrapped in parentheses so ~ applies to the whole argument:
                // BIT_NOT(a + b) renders ~(a + b).
                return Expressions.stringTemplate("~({0})", 
                    Expressions.stringTemplate(arguments.get(0)));
            case "BIT_COUNT":
                return Expressions.stringTemplate("BIT_COUNT({0})", 
                    Expressions.stringTemplate(arguments.get(0)));
            case "BIT_SHIFT_LEFT":
                // The outer parentheses keep the shift grouped when the result is embedded in a
                // larger expression.
                return Expressions.stringTemplate("({0} << {1})", 
                    Expressions.stringTemplate(arguments.get(0)), 
                    Expressions.stringTemplate(arguments.get(1)));
            case "BIT_SHIFT_RIGHT":
                return Expressions.stringTemplate("({0} >> {1})", 
                    Expressions.stringTemplate(arguments.get(0)), 
                    Expressions.stringTemplate(arguments.get(1)));
            default:
                return generateGenericFunctionExpression(functionName, arguments);
        }
    }
    
    /**
     * 生成工具函数表达式
     */
    private static Expression<?> generateUtilityFunctionExpression(String functionName, List<String> arguments) {
        switch (functionName) {
            case "GEN_RANDOM_UUID":
                // GEN_RANDOM_UUID takes no arguments and ignores any it is given.
                return Expressions.stringTemplate("GEN_RANDOM_UUID()");
            case "MD5":
                return Expressions.stringTemplate("MD5({0})", 
                    Expressions.stringTemplate(arguments.get(0)));
            case "SHA256":
                return Expressions.stringTemplate("SHA256({0})", 
                    Expressions.stringTemplate(arguments.get(0)));
            case "GLOB":
                // GLOB and the REGEXP cases pass the value first and the pattern second, as the
                // caller wrote them.
                return Expressions.stringTemplate("GLOB({0}, {1})", 
                    Expressions.stringTemplate(arguments.get(0)), 
                    Expressions.stringTemplate(arguments.get(1)));
            case "REGEXP_MATCHES":
                return Expressions.stringTemplate("REGEXP_MATCHES({0}, {1})", 
                    Expressions.stringTemplate(arguments.get(0)), 
                    Expressions.stringTemplate(arguments.get(1)));
            case "REGEXP_EXTRACT":
                return Expressions.stringTemplate("REGEXP_EXTRACT({0}, {1})", 
                    Expressions.stringTemplate(arguments.get(0)), 
                    Expressions.stringTemplate(arguments.get(1)));
            case "REGEXP_REPLACE":
                return Expressions.stringTemplate("REGEXP_REPLACE({0}, {1}, {2})", 
                    Expressions.stringTemplate(arguments.get(0)), 
                    Expressions.stringTemplate(arguments.get(1)), 
                    Expressions.stringTemplate(arguments.get(2)));
            default:
                return generateGenericFunctionExpression(functionName, arguments);
        }
    }
    
    /**
     * 生成统计函数表达式
     */
    private static Expression<?> generateStatisticalFunctionExpression(String functionName, 
                                                                     List<String> arguments, 
                                                                     SqlContext context) 
            throws TransformException {
        
        // Statistical calls are refused only in WHERE. Unlike window and analytic calls, they pass
        // in GROUP_BY.
        if (context == SqlContext.WHERE) {
            throw new TransformException(ErrorCode.FUNCTION_CONTEXT_INVALID, 
                "统计函数不能在 WHERE 子句中使用");
        }
        
        switch (functionName) {
            case "CORR":
                // The two-argument statistics keep the caller's order, so the first argument fills
                // the first SQL position.
                return Expressions.stringTemplate("CORR({0}, {1})", 
                    Expressions.stringTemplate(arguments.get(0)), 
                    Expressions.stringTemplate(arguments.get(1)));
            case "COVAR_POP":
                return Expressions.stringTemplate("COVAR_POP({0}, {1})", 
                    Expressions.stringTemplate(arguments.get(0)), 
                    Expressions.stringTemplate(arguments.get(1)));
            case "COVAR_SAMP":
                return Expressions.stringTemplate("COVAR_SAMP({0}, {1})", 
                    Expressions.stringTemplate(arguments.get(0)), 
                    Expressions.stringTemplate(arguments.get(1)));
            case "REGR_SLOPE":
                return Expressions.stringTemplate("REGR_SLOPE({0}, {1})", 
                    Expressions.stringTemplate(arguments.get(0)), 
                    Expressions.stringTemplate(arguments.get(1)));
            case "REGR_INTERCEPT":
                return Expressions.stringTemplate("REGR_INTERCEPT({0}, {1})", 
                    Expressions.stringTemplate(arguments.get(0)), 
                    Expressions.stringTemplate(arguments.get(1)));
            case "REGR_R2":
                return Expressions.stringTemplate("REGR_R2({0}, {1})", 
                    Expressions.stringTemplate(arguments.get(0)), 
                    Expressions.stringTemplate(arguments.get(1)));
            case "PERCENTILE_CONT":
                // The first argument is the fraction and the second the ordering expression.
                // PERCENTILE_CONT(0.5, price) renders PERCENTILE_CONT(0.5) WITHIN GROUP (ORDER BY
                // price).
                return Expressions.stringTemplate("PERCENTILE_CONT({0}) WITHIN GROUP (ORDER BY {1})", 
                    Expressions.stringTemplate(arguments.get(0)), 
                    Expressions.stringTemplate(arguments.get(1)));
            case "PERCENTILE_DISC":
                return Expressions.stringTemplate("PERCENTILE_DISC({0}) WITHIN GROUP (ORDER BY {1})", 
                    Expressions.stringTemplate(arguments.get(0)), 
                    Expressions.stringTemplate(arguments.get(1)));
            default:
                return generateGenericFunctionExpression(functionName, arguments);
        }
    }
    
    /**
     * 生成全文搜索函数表达式
     */
    private static Expression<?> generateTextSearchFunctionExpression(String functionName, List<String> arguments) {
        switch (functionName) {
            case "FTS_MATCH":
                return Expressions.stringTemplate("FTS_MATCH({0}, {1})", 
                    Expressions.stringTemplate(arguments.get(0)), 
                    Expressions.stringTemplate(arguments.get(1)));
            case "FTS_MAIN":
                return Expressions.stringTemplate("FTS_MAIN({0})", 
                    Expressions.stringTemplate(arguments.get(0)));
            case "FTS_BM25":
                // FTS_BM25 is variadic, with one placeholder per argument.
                List<Expression<?>> ftsArgs = new ArrayList<>();
                for (String arg : arguments) {
                    ftsArgs.add(Expressions.stringTemplate(arg));
                }
                return Expressions.stringTemplate("FTS_BM25(" + String.join(", ", 
                    indexedPlaceholders(arguments.size())) + ")", 
                    ftsArgs.toArray(new Expression[0]));
            default:
                return generateGenericFunctionExpression(functionName, arguments);
        }
    }
    
    /**
     * 生成 URL 处理函数表达式
     */
    private static Expression<?> generateUrlFunctionExpression(String functionName, List<String> arguments) {
        switch (functionName) {
            case "URL_EXTRACT_PROTOCOL":
                return Expressions.stringTemplate("URL_EXTRACT_PROTOCOL({0})", 
                    Expressions.stringTemplate(arguments.get(0)));
            case "URL_EXTRACT_HOST":
                return Expressions.stringTemplate("URL_EXTRACT_HOST({0})", 
                    Expressions.stringTemplate(arguments.get(0)));
            case "URL_EXTRACT_PATH":
                return Expressions.stringTemplate("URL_EXTRACT_PATH({0})", 
                    Expressions.stringTemplate(arguments.get(0)));
            case "URL_EXTRACT_QUERY":
                // Uses the one-argument form for exactly one argument; otherwise it takes the
                // first two and drops any more.
                if (arguments.size() == 1) {
                    return Expressions.stringTemplate("URL_EXTRACT_QUERY({0})", 
                        Expressions.stringTemplate(arguments.get(0)));
                } else {
                    return Expressions.stringTemplate("URL_EXTRACT_QUERY({0}, {1})", 
                        Expressions.stringTemplate(arguments.get(0)), 
                        Expressions.stringTemplate(arguments.get(1)));
                }
            case "URL_EXTRACT_FRAGMENT":
                return Expressions.stringTemplate("URL_EXTRACT_FRAGMENT({0})", 
                    Expressions.stringTemplate(arguments.get(0)));
            case "URL_EXTRACT_PORT":
                return Expressions.stringTemplate("URL_EXTRACT_PORT({0})", 
                    Expressions.stringTemplate(arguments.get(0)));
            default:
                return generateGenericFunctionExpression(functionName, arguments);
        }
    }
    
    /**
     * 生成正则表达式函数表达式
     */
    private static Expression<?> generateRegexpFunctionExpression(String functionName, List<String> arguments) {
        switch (functionName) {
            case "REGEXP_LIKE":
                // Each regular-expression case passes its arguments in order to the DuckDB
                // function of the same name.
                return Expressions.stringTemplate("REGEXP_LIKE({0}, {1})", 
                    Expressions.stringTemplate(arguments.get(0)), 
                    Expressions.stringTemplate(arguments.get(1)));
            case "REGEXP_REPLACE_ALL":
                return Expressions.stringTemplate("REGEXP_REPLACE_ALL({0}, {1}, {2})", 
                    Expressions.stringTemplate(arguments.get(0)), 
                    Expressions.stringTemplate(arguments.get(1)), 
                    Expressions.stringTemplate(arguments.get(2)));
            case "REGEXP_SPLIT":
                return Expressions.stringTemplate("REGEXP_SPLIT({0}, {1})", 
                    Expressions.stringTemplate(arguments.get(0)), 
                    Expressions.stringTemplate(arguments.get(1)));
            case "REGEXP_COUNT":
                return Expressions.stringTemplate("REGEXP_COUNT({0}, {1})", 
                    Expressions.stringTemplate(arguments.get(0)), 
                    Expressions.stringTemplate(arguments.get(1)));
            default:
                return generateGenericFunctionExpression(functionName, arguments);
        }
    }
    
    /**
     * 生成 STRUCT_PACK 函数表达式
     */
    private static Expression<?> generateStructPackExpression(List<String> arguments) 
            throws TransformException {
        
        // Zero arguments pass this even check and render STRUCT_PACK().
        if (arguments.size() % 2 != 0) {
            throw new TransformException(ErrorCode.FUNCTION_PARAMETER_COUNT_INVALID, 
                "STRUCT_PACK 需要偶数个参数（键值对）");
        }
        
        // The placeholders are built inline in the same shape as indexedPlaceholders. Four
        // arguments give STRUCT_PACK({0}, {1}, {2}, {3}), and the arguments fill the slots in
        // order.
        StringBuilder sb = new StringBuilder("STRUCT_PACK(");
        for (int i = 0; i < arguments.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append("{").append(i).append("}");
        }
        sb.append(")");
        
        // The wrapped arguments are built in the same order as the placeholders, so {i} is always
        // filled by arguments.get(i).
        List<Expression<?>> args = new ArrayList<>();
        for (String arg : arguments) {
            args.add(Expressions.stringTemplate(arg));
        }
        
        return Expressions.stringTemplate(sb.toString(), 
            args.toArray(new Expression[0]));
    }
}
