/*
 * Keeps one process-wide catalog of SQL function descriptors, each with a name, category,
 * description, parameter list, return type and usage example, and answers lookup, search,
 * statistics and validation queries over it. The static initializer fills two shared static maps
 * by calling one initializer per category, and each of those feeds its descriptors through
 * registerFunction, the only method here that adds to both maps. Lookups and validation upper-case
 * the requested name before reading the name map, so callers may pass any letter case.
 * validateFunctionUsage chains getFunction with the descriptor's own context and parameter-count
 * checks, and turns each failed check into a TransformException with its own error code.
 */
package com.dornemex.abi.etl.batch.functions;

import com.dornemex.abi.etl.batch.api.ErrorCode;
import com.dornemex.abi.etl.batch.exception.TransformException;
import com.dornemex.abi.etl.batch.functions.DuckDBFunction.FunctionParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * DuckDB 函数注册表
 * <p>
 * 管理 DuckDB 支持的所有函数，提供函数查找、验证、上下文检查等功能
 */
public class DuckDBFunctionRegistry {
    
    // 函数注册表：函数名 -> 函数定义
    private static final Map<String, DuckDBFunction> FUNCTIONS = new HashMap<>();
    
    // 按类型分组的函数
    private static final Map<FunctionType, List<DuckDBFunction>> FUNCTIONS_BY_TYPE = new HashMap<>();
    
    static {
        // 初始化所有函数
        initializeMathFunctions();
        // The static block runs once, when the class is initialized and before any outside call to
        // a static method here can proceed, so callers always see the full catalog built by these
        // calls.
        initializeStringFunctions();
        initializeDateFunctions();
        initializeAggregateFunctions();
        initializeConditionalFunctions();
        initializeWindowFunctions();
        initializeTypeConversionFunctions();
        initializeJsonFunctions();
        // The array initializer registers ARRAY_AGG under AGGREGATE rather than ARRAY, so that
        // descriptor joins the aggregate group built by the previous call.
        initializeArrayFunctions();
        initializeBitwiseFunctions();
        initializeUtilityFunctions();
        initializeStatisticalFunctions();
        initializeTextSearchFunctions();
        initializeUrlFunctions();
        // Regular expression functions are registered before the ABI aliases even though their
        // method appears later in the source; order of these calls, not order of declaration,
        // decides what hasFunction sees.
        initializeRegexpFunctions();
        // Runs last so that the hasFunction guards inside it can see every name registered by all
        // the earlier initializers.
        initializeAbiFormulaFunctions();
    }
    
    /**
     * 注册函数
     * 
     * @param function 函数定义
     */
    public static void registerFunction(DuckDBFunction function) {
        // The key is whatever getName returns, with no case folding, while getFunction and
        // hasFunction upper-case their argument; a descriptor whose name held lower-case letters
        // would be stored but never found by those lookups. A later descriptor with an equal name
        // replaces the earlier one in this map.
        FUNCTIONS.put(function.getName(), function);
        // The per-type list is created the first time a type is seen and is only ever appended to,
        // so registering a name twice leaves both descriptors in that type's list while the name
        // map keeps only the newer one.
        FUNCTIONS_BY_TYPE.computeIfAbsent(function.getType(), k -> new ArrayList<>()).add(function);
    }
    
    /**
     * 获取函数
     * 
     * @param name 函数名
     * @return 函数定义，如果找不到返回null
     */
    public static DuckDBFunction getFunction(String name) {
        // Upper-cases with the JVM default locale, so getFunction("abs") reads the key "ABS"; an
        // unknown name returns null, and a null name throws NullPointerException from toUpperCase
        // before any lookup.
        return FUNCTIONS.get(name.toUpperCase());
    }
    
    /**
     * 检查函数是否存在
     * 
     * @param name 函数名
     * @return 如果函数存在返回true
     */
    public static boolean hasFunction(String name) {
        // Uses the same case folding as getFunction; the alias initializer relies on it to keep an
        // already registered name from being replaced.
        return FUNCTIONS.containsKey(name.toUpperCase());
    }
    
    /**
     * 获取所有函数
     * 
     * @return 函数集合
     */
    public static Collection<DuckDBFunction> getAllFunctions() {
        // Returns the live values view of the name map, not a copy: later registrations show up in
        // it, iteration follows HashMap order rather than registration order, and a removal
        // through the view would drop an entry from the name map while the per-type list still
        // held it.
        return FUNCTIONS.values();
    }
    
    /**
     * 按类型获取函数
     * 
     * @param type 函数类型
     * @return 函数列表
     */
    public static List<DuckDBFunction> getFunctionsByType(FunctionType type) {
        // For a type with at least one registration this hands back the internal ArrayList itself,
        // so additions by a caller go straight into the index; for a type with none it returns the
        // shared immutable empty list, where additions throw.
        return FUNCTIONS_BY_TYPE.getOrDefault(type, Collections.emptyList());
    }
    
    /**
     * 按上下文获取函数
     * 
     * @param context SQL上下文
     * @return 函数列表
     */
    public static List<DuckDBFunction> getFunctionsByContext(SqlContext context) {
        // Builds a new list on every call by asking each descriptor's isAllowedInContext, so cost
        // grows with catalog size and the order follows HashMap iteration.
        return FUNCTIONS.values().stream()
            .filter(func -> func.isAllowedInContext(context))
            .collect(Collectors.toList());
    }
    
    /**
     * 验证函数使用
     * 
     * @param functionName 函数名
     * @param context SQL上下文
     * @param paramCount 参数数量
     * @throws TransformException 如果验证失败
     */
    public static void validateFunctionUsage(String functionName, SqlContext context, int paramCount) 
            throws TransformException {
        // Lookup goes through getFunction and so ignores letter case, while the messages below
        // quote functionName exactly as the caller spelled it.
        DuckDBFunction function = getFunction(functionName);
        
        // An unknown name stops validation at once with FUNCTION_NOT_FOUND; the later checks need
        // a descriptor and are never reached.
        if (function == null) {
            throw new TransformException(
                ErrorCode.FUNCTION_NOT_FOUND,
                "函数 '" + functionName + "' 不存在"
            );
        }
        
        // Context is checked before arity, so a call that is both in the wrong context and given
        // the wrong number of arguments reports FUNCTION_CONTEXT_INVALID; the message embeds the
        // context's string form.
        if (!function.isAllowedInContext(context)) {
            throw new TransformException(
                ErrorCode.FUNCTION_CONTEXT_INVALID,
                "函数 '" + functionName + "' 不能在 " + context + " 上下文中使用"
            );
        }
        
        // How optional and variadic parameters widen the accepted count is decided by the
        // descriptor's isValidParameterCount; this method only maps a false result to
        // FUNCTION_PARAMETER_COUNT_INVALID and returns normally once all three checks pass.
        if (!function.isValidParameterCount(paramCount)) {
            throw new TransformException(
                ErrorCode.FUNCTION_PARAMETER_COUNT_INVALID,
                "函数 '" + functionName + "' 的参数数量无效"
            );
        }
    }
    
    /**
     * 搜索函数
     * 
     * @param query 搜索关键词（支持函数名、描述搜索）
     * @return 匹配的函数列表
     */
    public static List<DuckDBFunction> searchFunctions(String query) {
        // The query is lowered once and each name and description is lowered before a substring
        // test, which makes the match ignore case; an empty query is contained in every string and
        // returns the whole catalog, and a null query throws here.
        String lowerQuery = query.toLowerCase();
        // A hit in either the name or the description is enough: "rank" matches RANK and
        // DENSE_RANK by name, and "regexp" matches every name containing REGEXP across the UTILITY
        // and REGEXP groups. Results come back in HashMap order.
        return FUNCTIONS.values().stream()
            .filter(func -> 
                func.getName().toLowerCase().contains(lowerQuery) ||
                func.getDescription().toLowerCase().contains(lowerQuery)
            )
            .collect(Collectors.toList());
    }
    
    /**
     * 获取函数统计信息
     * 
     * @return 各类型函数数量统计
     */
    public static Map<FunctionType, Integer> getFunctionStatistics() {
        // Counts come from the name map rather than the per-type lists, so a name registered twice
        // is counted once; a type with no functions is absent from the result rather than mapped
        // to zero.
        Map<FunctionType, Integer> stats = new HashMap<>();
        for (DuckDBFunction function : FUNCTIONS.values()) {
            // merge stores 1 on a type's first occurrence and otherwise adds 1 to the running
            // value, so three MATHEMATICAL descriptors go 1, 2, 3.
            stats.merge(function.getType(), 1, Integer::sum);
        }
        // The map is a new HashMap built per call, so a caller changing it does not touch the
        // registry.
        return stats;
    }
    
    // ========== 函数初始化方法 ==========
    
    /**
     * 初始化数学函数
     */
    private static void initializeMathFunctions() {
        // 基本数学函数
        registerFunction(new DuckDBFunction(
            "ABS", 
            FunctionType.MATHEMATICAL,
            "返回数字的绝对值",
            Arrays.asList(
                FunctionParameter.required("number", "NUMERIC", "要计算绝对值的数字")
            ),
            "NUMERIC",
            "ABS(-5) → 5"
        ));
        
        // Declares INTEGER where ABS declares NUMERIC; 3.14 rounds up to 4, and a negative input
        // such as -3.14 rounds up to -3.
        registerFunction(new DuckDBFunction(
            "CEIL",
            FunctionType.MATHEMATICAL,
            "返回不小于给定数字的最小整数",
            Arrays.asList(
                FunctionParameter.required("number", "NUMERIC", "要向上取整的数字")
            ),
            "INTEGER",
            "CEIL(3.14) → 4"
        ));
        
        // Rounds toward negative infinity, so 3.14 gives 3 and -3.14 gives -4.
        registerFunction(new DuckDBFunction(
            "FLOOR",
            FunctionType.MATHEMATICAL,
            "返回不大于给定数字的最大整数",
            Arrays.asList(
                FunctionParameter.required("number", "NUMERIC", "要向下取整的数字")
            ),
            "INTEGER",
            "FLOOR(3.14) → 3"
        ));
        
        // The parameter list has one required and one optional entry; in the example two decimal
        // places are kept, and 3.14159 becomes 3.14 because the next digit, 1, rounds down.
        registerFunction(new DuckDBFunction(
            "ROUND",
            FunctionType.MATHEMATICAL,
            "四舍五入到指定的小数位数",
            Arrays.asList(
                FunctionParameter.required("number", "NUMERIC", "要四舍五入的数字"),
                FunctionParameter.optional("decimal_places", "INTEGER", "小数位数，默认为0")
            ),
            "NUMERIC",
            "ROUND(3.14159, 2) → 3.14"
        ));
        
        // Declares DOUBLE even for a perfect square, so 16 yields 4.0 rather than 4.
        registerFunction(new DuckDBFunction(
            "SQRT",
            FunctionType.MATHEMATICAL,
            "返回平方根",
            Arrays.asList(
                FunctionParameter.required("number", "NUMERIC", "要计算平方根的数字")
            ),
            "DOUBLE",
            "SQRT(16) → 4.0"
        ));
        
        // Base comes before exponent: 2 to the power 3 is 8, while swapping the arguments would
        // give 3 squared, 9.
        registerFunction(new DuckDBFunction(
            "POWER",
            FunctionType.MATHEMATICAL,
            "返回数字的幂",
            Arrays.asList(
                FunctionParameter.required("base", "NUMERIC", "底数"),
                FunctionParameter.required("exponent", "NUMERIC", "指数")
            ),
            "NUMERIC",
            "POWER(2, 3) → 8"
        ));
        
        // Dividend comes first: 10 = 3 × 3 + 1, leaving remainder 1.
        registerFunction(new DuckDBFunction(
            "MOD",
            FunctionType.MATHEMATICAL,
            "返回模运算结果",
            Arrays.asList(
                FunctionParameter.required("dividend", "NUMERIC", "被除数"),
                FunctionParameter.required("divisor", "NUMERIC", "除数")
            ),
            "NUMERIC",
            "MOD(10, 3) → 1"
        ));
        
        // 2.718 is only an approximation of e, so the example's 1.0 is approximate too.
        registerFunction(new DuckDBFunction(
            "LN",
            FunctionType.MATHEMATICAL,
            "返回自然对数",
            Arrays.asList(
                FunctionParameter.required("number", "NUMERIC", "要计算对数的数字")
            ),
            "DOUBLE",
            "LN(2.718) → 1.0"
        ));
        
        // 100 is 10 squared, giving 2.0; the LOG alias later declares the same base-10 description
        // and signature.
        registerFunction(new DuckDBFunction(
            "LOG10",
            FunctionType.MATHEMATICAL,
            "返回以10为底的对数",
            Arrays.asList(
                FunctionParameter.required("number", "NUMERIC", "要计算对数的数字")
            ),
            "DOUBLE",
            "LOG10(100) → 2.0"
        ));
        
        // e raised to 1 is e itself, about 2.718, matching the LN example in reverse.
        registerFunction(new DuckDBFunction(
            "EXP",
            FunctionType.MATHEMATICAL,
            "返回e的指定次幂",
            Arrays.asList(
                FunctionParameter.required("number", "NUMERIC", "指数")
            ),
            "DOUBLE",
            "EXP(1) → 2.718"
        ));
        
        // 三角函数
        registerFunction(new DuckDBFunction(
            "SIN",
            FunctionType.MATHEMATICAL,
            "返回正弦值",
            Arrays.asList(
                FunctionParameter.required("number", "NUMERIC", "弧度值")
            ),
            "DOUBLE",
            "SIN(0) → 0.0"
        ));
        
        // Takes radians like SIN and TAN; the cosine of 0 radians is 1.
        registerFunction(new DuckDBFunction(
            "COS",
            FunctionType.MATHEMATICAL,
            "返回余弦值",
            Arrays.asList(
                FunctionParameter.required("number", "NUMERIC", "弧度值")
            ),
            "DOUBLE",
            "COS(0) → 1.0"
        ));
        
        // tan 0 = sin 0 / cos 0 = 0 / 1 = 0.
        registerFunction(new DuckDBFunction(
            "TAN",
            FunctionType.MATHEMATICAL,
            "返回正切值",
            Arrays.asList(
                FunctionParameter.required("number", "NUMERIC", "弧度值")
            ),
            "DOUBLE",
            "TAN(0) → 0.0"
        ));
    }
    
    /**
     * 初始化字符串函数
     */
    private static void initializeStringFunctions() {
        // 'hello' has five characters; LEN in the alias initializer repeats this exact parameter
        // and return shape under a second name.
        registerFunction(new DuckDBFunction(
            "LENGTH",
            FunctionType.STRING,
            "返回字符串长度",
            Arrays.asList(
                FunctionParameter.required("string", "VARCHAR", "要计算长度的字符串")
            ),
            "INTEGER",
            "LENGTH('hello') → 5"
        ));
        
        registerFunction(new DuckDBFunction(
            "UPPER",
            FunctionType.STRING,
            "将字符串转换为大写",
            Arrays.asList(
                FunctionParameter.required("string", "VARCHAR", "要转换的字符串")
            ),
            "VARCHAR",
            "UPPER('hello') → 'HELLO'"
        ));
        
        registerFunction(new DuckDBFunction(
            "LOWER",
            FunctionType.STRING,
            "将字符串转换为小写",
            Arrays.asList(
                FunctionParameter.required("string", "VARCHAR", "要转换的字符串")
            ),
            "VARCHAR",
            "LOWER('HELLO') → 'hello'"
        ));
        
        // Removes both the two leading and the two trailing spaces; LTRIM and RTRIM below each
        // remove only one side, as their examples show.
        registerFunction(new DuckDBFunction(
            "TRIM",
            FunctionType.STRING,
            "去除字符串两端的空格",
            Arrays.asList(
                FunctionParameter.required("string", "VARCHAR", "要处理的字符串")
            ),
            "VARCHAR",
            "TRIM('  hello  ') → 'hello'"
        ));
        
        registerFunction(new DuckDBFunction(
            "LTRIM",
            FunctionType.STRING,
            "去除字符串左端的空格",
            Arrays.asList(
                FunctionParameter.required("string", "VARCHAR", "要处理的字符串")
            ),
            "VARCHAR",
            "LTRIM('  hello  ') → 'hello  '"
        ));
        
        registerFunction(new DuckDBFunction(
            "RTRIM",
            FunctionType.STRING,
            "去除字符串右端的空格",
            Arrays.asList(
                FunctionParameter.required("string", "VARCHAR", "要处理的字符串")
            ),
            "VARCHAR",
            "RTRIM('  hello  ') → '  hello'"
        ));
        
        // Start is 1-based, so start 2 with length 3 takes characters 2 to 4 of 'hello', giving
        // 'ell'; length is optional here, while the MID alias declares it required.
        registerFunction(new DuckDBFunction(
            "SUBSTRING",
            FunctionType.STRING,
            "提取子字符串",
            Arrays.asList(
                FunctionParameter.required("string", "VARCHAR", "原字符串"),
                FunctionParameter.required("start", "INTEGER", "起始位置（从1开始）"),
                FunctionParameter.optional("length", "INTEGER", "子字符串长度")
            ),
            "VARCHAR",
            "SUBSTRING('hello', 2, 3) → 'ell'"
        ));
        
        // One varArgs parameter stands for any number of strings; CONCATENATE in the alias
        // initializer reuses the same shape.
        registerFunction(new DuckDBFunction(
            "CONCAT",
            FunctionType.STRING,
            "连接字符串",
            Arrays.asList(
                FunctionParameter.varArgs("strings", "VARCHAR", "要连接的字符串")
            ),
            "VARCHAR",
            "CONCAT('a', 'b', 'c') → 'abc'"
        ));
        
        // Argument order is source, old text, new text; SUBSTITUTE keeps that order.
        registerFunction(new DuckDBFunction(
            "REPLACE",
            FunctionType.STRING,
            "替换字符串中的子串",
            Arrays.asList(
                FunctionParameter.required("string", "VARCHAR", "原字符串"),
                FunctionParameter.required("old_substring", "VARCHAR", "要替换的子串"),
                FunctionParameter.required("new_substring", "VARCHAR", "替换为的子串")
            ),
            "VARCHAR",
            "REPLACE('hello world', 'world', 'DuckDB') → 'hello DuckDB'"
        ));
        
        // The substring comes first here, the reverse of FIND and SEARCH; 'world' starts at
        // 1-based position 7 because 'hello' and the space fill positions 1 to 6.
        registerFunction(new DuckDBFunction(
            "POSITION",
            FunctionType.STRING,
            "查找子字符串位置",
            Arrays.asList(
                FunctionParameter.required("substring", "VARCHAR", "要查找的子串"),
                FunctionParameter.required("string", "VARCHAR", "原字符串")
            ),
            "INTEGER",
            "POSITION('world' IN 'hello world') → 7"
        ));
        
        // Registered as a two-parameter function although the example uses infix syntax;
        // validateFunctionUsage sees only the name, context and argument count. In the pattern, %
        // stands for the 'ell' between h and o.
        registerFunction(new DuckDBFunction(
            "LIKE",
            FunctionType.STRING,
            "字符串模式匹配",
            Arrays.asList(
                FunctionParameter.required("string", "VARCHAR", "要匹配的字符串"),
                FunctionParameter.required("pattern", "VARCHAR", "匹配模式")
            ),
            "BOOLEAN",
            "'hello' LIKE 'h%o' → true"
        ));
    }
    
    /**
     * 初始化日期函数
     */
    private static void initializeDateFunctions() {
        registerFunction(new DuckDBFunction(
            "NOW",
            FunctionType.DATETIME,
            "返回当前时间戳",
            Collections.emptyList(),
            "TIMESTAMP",
            "NOW() → 2024-01-01 12:00:00"
        ));
        
        // TODAY in the alias initializer declares the same empty parameter list and DATE return
        // type.
        registerFunction(new DuckDBFunction(
            "CURRENT_DATE",
            FunctionType.DATETIME,
            "返回当前日期",
            Collections.emptyList(),
            "DATE",
            "CURRENT_DATE() → 2024-01-01"
        ));
        
        registerFunction(new DuckDBFunction(
            "CURRENT_TIME",
            FunctionType.DATETIME,
            "返回当前时间",
            Collections.emptyList(),
            "TIME",
            "CURRENT_TIME() → 12:00:00"
        ));
        
        // The unit is modelled as a VARCHAR parameter that lists the accepted fields in its
        // description, while the example uses the keyword form FIELD FROM value.
        registerFunction(new DuckDBFunction(
            "EXTRACT",
            FunctionType.DATETIME,
            "提取日期时间的部分",
            Arrays.asList(
                FunctionParameter.required("field", "VARCHAR", "提取字段：YEAR, MONTH, DAY, HOUR, MINUTE, SECOND"),
                FunctionParameter.required("datetime", "TIMESTAMP", "日期时间值")
            ),
            "INTEGER",
            "EXTRACT(YEAR FROM NOW()) → 2024"
        ));
        
        // Same two parameters in the same order as EXTRACT, unit before value, but the example
        // passes the unit as a lower-case string literal.
        registerFunction(new DuckDBFunction(
            "DATE_PART",
            FunctionType.DATETIME,
            "提取日期时间的部分（同EXTRACT）",
            Arrays.asList(
                FunctionParameter.required("field", "VARCHAR", "提取字段"),
                FunctionParameter.required("datetime", "TIMESTAMP", "日期时间值")
            ),
            "INTEGER",
            "DATE_PART('year', NOW()) → 2024"
        ));
        
        // This and the five extractors after it each take one TIMESTAMP and declare INTEGER,
        // differing only in the unit they pull out.
        registerFunction(new DuckDBFunction(
            "YEAR",
            FunctionType.DATETIME,
            "提取年份",
            Arrays.asList(
                FunctionParameter.required("datetime", "TIMESTAMP", "日期时间值")
            ),
            "INTEGER",
            "YEAR(NOW()) → 2024"
        ));
        
        registerFunction(new DuckDBFunction(
            "MONTH",
            FunctionType.DATETIME,
            "提取月份",
            Arrays.asList(
                FunctionParameter.required("datetime", "TIMESTAMP", "日期时间值")
            ),
            "INTEGER",
            "MONTH(NOW()) → 1"
        ));
        
        registerFunction(new DuckDBFunction(
            "DAY",
            FunctionType.DATETIME,
            "提取日期",
            Arrays.asList(
                FunctionParameter.required("datetime", "TIMESTAMP", "日期时间值")
            ),
            "INTEGER",
            "DAY(NOW()) → 1"
        ));
        
        registerFunction(new DuckDBFunction(
            "HOUR",
            FunctionType.DATETIME,
            "提取小时",
            Arrays.asList(
                FunctionParameter.required("datetime", "TIMESTAMP", "日期时间值")
            ),
            "INTEGER",
            "HOUR(NOW()) → 12"
        ));
        
        registerFunction(new DuckDBFunction(
            "MINUTE",
            FunctionType.DATETIME,
            "提取分钟",
            Arrays.asList(
                FunctionParameter.required("datetime", "TIMESTAMP", "日期时间值")
            ),
            "INTEGER",
            "MINUTE(NOW()) → 0"
        ));
        
        registerFunction(new DuckDBFunction(
            "SECOND",
            FunctionType.DATETIME,
            "提取秒数",
            Arrays.asList(
                FunctionParameter.required("datetime", "TIMESTAMP", "日期时间值")
            ),
            "INTEGER",
            "SECOND(NOW()) → 0"
        ));
    }
    
    /**
     * 初始化聚合函数
     */
    private static void initializeAggregateFunctions() {
        // The single parameter is optional and typed ANY, with * described as counting every row.
        registerFunction(new DuckDBFunction(
            "COUNT",
            FunctionType.AGGREGATE,
            "计算行数",
            Arrays.asList(
                FunctionParameter.optional("expression", "ANY", "要计算的表达式，*表示所有行")
            ),
            "BIGINT",
            "COUNT(*) → 总行数"
        ));
        
        registerFunction(new DuckDBFunction(
            "SUM",
            FunctionType.AGGREGATE,
            "计算总和",
            Arrays.asList(
                FunctionParameter.required("expression", "NUMERIC", "要求和的表达式")
            ),
            "NUMERIC",
            "SUM(salary) → 总薪资"
        ));
        
        // Declares DOUBLE while SUM declares NUMERIC, so an average of integers is described as
        // fractional: the average of 1 and 2 is 1.5.
        registerFunction(new DuckDBFunction(
            "AVG",
            FunctionType.AGGREGATE,
            "计算平均值",
            Arrays.asList(
                FunctionParameter.required("expression", "NUMERIC", "要计算平均值的表达式")
            ),
            "DOUBLE",
            "AVG(salary) → 平均薪资"
        ));
        
        // MIN and MAX take and return ANY, so they are described for any comparable column, not
        // only numbers.
        registerFunction(new DuckDBFunction(
            "MIN",
            FunctionType.AGGREGATE,
            "返回最小值",
            Arrays.asList(
                FunctionParameter.required("expression", "ANY", "要查找最小值的表达式")
            ),
            "ANY",
            "MIN(salary) → 最低薪资"
        ));
        
        registerFunction(new DuckDBFunction(
            "MAX",
            FunctionType.AGGREGATE,
            "返回最大值",
            Arrays.asList(
                FunctionParameter.required("expression", "ANY", "要查找最大值的表达式")
            ),
            "ANY",
            "MAX(salary) → 最高薪资"
        ));
        
        // Standard deviation is the square root of the variance registered next, so a variance of
        // 4 corresponds to a deviation of 2.
        registerFunction(new DuckDBFunction(
            "STDDEV",
            FunctionType.AGGREGATE,
            "计算标准差",
            Arrays.asList(
                FunctionParameter.required("expression", "NUMERIC", "要计算标准差的表达式")
            ),
            "DOUBLE",
            "STDDEV(salary) → 薪资标准差"
        ));
        
        registerFunction(new DuckDBFunction(
            "VARIANCE",
            FunctionType.AGGREGATE,
            "计算方差",
            Arrays.asList(
                FunctionParameter.required("expression", "NUMERIC", "要计算方差的表达式")
            ),
            "DOUBLE",
            "VARIANCE(salary) → 薪资方差"
        ));
        
        registerFunction(new DuckDBFunction(
            "MEDIAN",
            FunctionType.AGGREGATE,
            "计算中位数",
            Arrays.asList(
                FunctionParameter.required("expression", "NUMERIC", "要计算中位数的表达式")
            ),
            "NUMERIC",
            "MEDIAN(salary) → 薪资中位数"
        ));
        
        // Takes and returns ANY, the value that occurs most often, such as the department with the
        // most people in the example.
        registerFunction(new DuckDBFunction(
            "MODE",
            FunctionType.AGGREGATE,
            "返回众数",
            Arrays.asList(
                FunctionParameter.required("expression", "ANY", "要查找众数的表达式")
            ),
            "ANY",
            "MODE(department) → 人数最多的部门"
        ));
    }
    
    /**
     * 初始化条件函数
     */
    private static void initializeConditionalFunctions() {
        // Values are checked left to right; in the example the first two are null, so the third,
        // 'default', is returned.
        registerFunction(new DuckDBFunction(
            "COALESCE",
            FunctionType.CONDITIONAL,
            "返回第一个非空值",
            Arrays.asList(
                FunctionParameter.varArgs("values", "ANY", "要检查的值列表")
            ),
            "ANY",
            "COALESCE(null, null, 'default') → 'default'"
        ));
        
        // Equal arguments give NULL and unequal ones give the first argument, as 1 versus 2
        // returning 1 shows.
        registerFunction(new DuckDBFunction(
            "NULLIF",
            FunctionType.CONDITIONAL,
            "如果两个值相等则返回NULL，否则返回第一个值",
            Arrays.asList(
                FunctionParameter.required("value1", "ANY", "第一个值"),
                FunctionParameter.required("value2", "ANY", "第二个值")
            ),
            "ANY",
            "NULLIF(1, 1) → NULL, NULLIF(1, 2) → 1"
        ));
        
        // IF(condition, true_val, false_val) should be translated to IIF(condition, true_val, false_val)
        registerFunction(new DuckDBFunction(
            "IF",
            FunctionType.CONDITIONAL,
            "Conditional expression: IF(condition, true_value, false_value), translated to DuckDB IIF",
            Arrays.asList(
                FunctionParameter.required("condition", "BOOLEAN", "Condition expression"),
                FunctionParameter.required("true_value", "ANY", "Value when condition is true"),
                FunctionParameter.required("false_value", "ANY", "Value when condition is false")
            ),
            "ANY",
            "IF(x > 0, x, 0) → IIF(x > 0, x, 0)"
        ));
        
        // DuckDB Native IIF Function
        registerFunction(new DuckDBFunction(
            "IIF",
            FunctionType.CONDITIONAL,
            "DuckDB native conditional expression: IIF(condition, true_value, false_value)",
            Arrays.asList(
                FunctionParameter.required("condition", "BOOLEAN", "Condition expression"),
                FunctionParameter.required("true_value", "ANY", "Value when condition is true"),
                FunctionParameter.required("false_value", "ANY", "Value when condition is false")
            ),
            "ANY",
            "IIF(x > 0, x, 0)"
        ));
        
        // Declares BOOLEAN rather than a substitute value, unlike ZN, which turns NULL into 0.
        registerFunction(new DuckDBFunction(
            "ISNULL",
            FunctionType.CONDITIONAL,
            "检查值是否为NULL",
            Arrays.asList(
                FunctionParameter.required("value", "ANY", "要检查的值")
            ),
            "BOOLEAN",
            "ISNULL(NULL) → true"
        ));
        
        // Takes a varArgs list, so any number of values is described; MAXIMUM in the alias
        // initializer declares exactly two instead.
        registerFunction(new DuckDBFunction(
            "GREATEST",
            FunctionType.CONDITIONAL,
            "返回最大值",
            Arrays.asList(
                FunctionParameter.varArgs("values", "ANY", "要比较的值列表")
            ),
            "ANY",
            "GREATEST(1, 5, 3) → 5"
        ));
        
        // Mirrors GREATEST: of 1, 5 and 3 the smallest, 1, is returned.
        registerFunction(new DuckDBFunction(
            "LEAST",
            FunctionType.CONDITIONAL,
            "返回最小值",
            Arrays.asList(
                FunctionParameter.varArgs("values", "ANY", "要比较的值列表")
            ),
            "ANY",
            "LEAST(1, 5, 3) → 1"
        ));
    }
    
    /**
     * 初始化窗口函数
     */
    private static void initializeWindowFunctions() {
        // The ranking functions here take no arguments and declare BIGINT; ordering comes from the
        // OVER clause in the example, which the parameter list does not model.
        registerFunction(new DuckDBFunction(
            "ROW_NUMBER",
            FunctionType.WINDOW,
            "返回行号",
            Collections.emptyList(),
            "BIGINT",
            "ROW_NUMBER() OVER (ORDER BY id) → 行号"
        ));
        
        registerFunction(new DuckDBFunction(
            "RANK",
            FunctionType.WINDOW,
            "返回排名",
            Collections.emptyList(),
            "BIGINT",
            "RANK() OVER (ORDER BY score) → 排名"
        ));
        
        // With scores 10, 10, 20, RANK yields 1, 1, 3 because the tie uses up two places, while
        // DENSE_RANK yields 1, 1, 2.
        registerFunction(new DuckDBFunction(
            "DENSE_RANK",
            FunctionType.WINDOW,
            "返回密集排名",
            Collections.emptyList(),
            "BIGINT",
            "DENSE_RANK() OVER (ORDER BY score) → 密集排名"
        ));
        
        // One required and two optional parameters; offset defaults to 1 per its description, and
        // the default value fills rows that have no predecessor, as 0 does in the example.
        registerFunction(new DuckDBFunction(
            "LAG",
            FunctionType.WINDOW,
            "返回前一行的值",
            Arrays.asList(
                FunctionParameter.required("expression", "ANY", "要获取的表达式"),
                FunctionParameter.optional("offset", "INTEGER", "偏移量，默认为1"),
                FunctionParameter.optional("default", "ANY", "默认值")
            ),
            "ANY",
            "LAG(value, 1, 0) OVER (ORDER BY id) → 前一行的值"
        ));
        
        // Same three parameters as LAG but looking forward, so the last rows of the window fall
        // back to the default.
        registerFunction(new DuckDBFunction(
            "LEAD",
            FunctionType.WINDOW,
            "返回后一行的值",
            Arrays.asList(
                FunctionParameter.required("expression", "ANY", "要获取的表达式"),
                FunctionParameter.optional("offset", "INTEGER", "偏移量，默认为1"),
                FunctionParameter.optional("default", "ANY", "默认值")
            ),
            "ANY",
            "LEAD(value, 1, 0) OVER (ORDER BY id) → 后一行的值"
        ));
        
        // FIRST_VALUE and LAST_VALUE take one expression of any type and return that same type
        // from the window's first or last row.
        registerFunction(new DuckDBFunction(
            "FIRST_VALUE",
            FunctionType.WINDOW,
            "返回窗口中第一行的值",
            Arrays.asList(
                FunctionParameter.required("expression", "ANY", "要获取的表达式")
            ),
            "ANY",
            "FIRST_VALUE(value) OVER (ORDER BY id) → 第一行的值"
        ));
        
        registerFunction(new DuckDBFunction(
            "LAST_VALUE",
            FunctionType.WINDOW,
            "返回窗口中最后一行的值",
            Arrays.asList(
                FunctionParameter.required("expression", "ANY", "要获取的表达式")
            ),
            "ANY",
            "LAST_VALUE(value) OVER (ORDER BY id) → 最后一行的值"
        ));
    }
    
    /**
     * 初始化类型转换函数
     */
    private static void initializeTypeConversionFunctions() {
        // The target type is modelled as a VARCHAR second parameter although the example writes it
        // with AS; the return type is ANY because it depends on that target.
        registerFunction(new DuckDBFunction(
            "CAST",
            FunctionType.TYPE_CONVERSION,
            "类型转换",
            Arrays.asList(
                FunctionParameter.required("value", "ANY", "要转换的值"),
                FunctionParameter.required("type", "VARCHAR", "目标类型")
            ),
            "ANY",
            "CAST('123' AS INTEGER) → 123"
        ));
        
        // The format is optional, so both a bare conversion and a formatted one share this
        // descriptor.
        registerFunction(new DuckDBFunction(
            "TO_CHAR",
            FunctionType.TYPE_CONVERSION,
            "转换为字符串",
            Arrays.asList(
                FunctionParameter.required("value", "ANY", "要转换的值"),
                FunctionParameter.optional("format", "VARCHAR", "格式化字符串")
            ),
            "VARCHAR",
            "TO_CHAR(123, '999') → '123'"
        ));
        
        // The format string is optional; the example uses a year-month-day pattern.
        registerFunction(new DuckDBFunction(
            "TO_DATE",
            FunctionType.TYPE_CONVERSION,
            "转换为日期",
            Arrays.asList(
                FunctionParameter.required("string", "VARCHAR", "日期字符串"),
                FunctionParameter.optional("format", "VARCHAR", "日期格式")
            ),
            "DATE",
            "TO_DATE('2024-01-01', 'YYYY-MM-DD') → 2024-01-01"
        ));
        
        // Like TO_DATE, the format is optional, and the example omits it.
        registerFunction(new DuckDBFunction(
            "TO_TIMESTAMP",
            FunctionType.TYPE_CONVERSION,
            "转换为时间戳",
            Arrays.asList(
                FunctionParameter.required("string", "VARCHAR", "时间戳字符串"),
                FunctionParameter.optional("format", "VARCHAR", "时间戳格式")
            ),
            "TIMESTAMP",
            "TO_TIMESTAMP('2024-01-01 12:00:00') → 时间戳"
        ));
        
        // Same two parameters as CAST; per its description a failed conversion yields NULL instead
        // of an error, as 'abc' to INTEGER shows.
        registerFunction(new DuckDBFunction(
            "TRY_CAST",
            FunctionType.TYPE_CONVERSION,
            "安全的类型转换（失败返回NULL）",
            Arrays.asList(
                FunctionParameter.required("value", "ANY", "要转换的值"),
                FunctionParameter.required("type", "VARCHAR", "目标类型")
            ),
            "ANY",
            "TRY_CAST('abc' AS INTEGER) → NULL"
        ));
    }
    
    /**
     * 初始化 JSON 函数
     */
    private static void initializeJsonFunctions() {
        // The path '$.a' addresses key a of the root object, giving 1.
        registerFunction(new DuckDBFunction(
            "JSON_EXTRACT",
            FunctionType.JSON,
            "从 JSON 中提取值",
            Arrays.asList(
                FunctionParameter.required("json_string", "VARCHAR", "JSON 字符串"),
                FunctionParameter.required("path", "VARCHAR", "JSON 路径")
            ),
            "VARCHAR",
            "JSON_EXTRACT('{\"a\": 1}', '$.a') → 1"
        ));
        
        // '[1,2,3]' has three elements, so the result is 3.
        registerFunction(new DuckDBFunction(
            "JSON_ARRAY_LENGTH",
            FunctionType.JSON,
            "获取 JSON 数组长度",
            Arrays.asList(
                FunctionParameter.required("json_array", "VARCHAR", "JSON 数组字符串")
            ),
            "INTEGER",
            "JSON_ARRAY_LENGTH('[1,2,3]') → 3"
        ));
        
        // The return type is the array type text VARCHAR[], one entry per key, 'a' and 'b' in the
        // example.
        registerFunction(new DuckDBFunction(
            "JSON_KEYS",
            FunctionType.JSON,
            "获取 JSON 对象的所有键",
            Arrays.asList(
                FunctionParameter.required("json_object", "VARCHAR", "JSON 对象字符串")
            ),
            "VARCHAR[]",
            "JSON_KEYS('{\"a\": 1, \"b\": 2}') → ['a', 'b']"
        ));
        
        registerFunction(new DuckDBFunction(
            "JSON_TYPE",
            FunctionType.JSON,
            "获取 JSON 值的类型",
            Arrays.asList(
                FunctionParameter.required("json_string", "VARCHAR", "JSON 字符串")
            ),
            "VARCHAR",
            "JSON_TYPE('\"hello\"') → string"
        ));
        
        // Grouped under JSON with a varArgs list that alternates keys and values; the example
        // pairs 'a' with 1 and 'b' with 'test'.
        registerFunction(new DuckDBFunction(
            "STRUCT_PACK",
            FunctionType.JSON,
            "创建 JSON 对象",
            Arrays.asList(
                FunctionParameter.varArgs("key_value_pairs", "ANY", "键值对")
            ),
            "JSON",
            "STRUCT_PACK('a', 1, 'b', 'test') → {\"a\": 1, \"b\": \"test\"}"
        ));
        
        // The return type is the JSON type text, not VARCHAR, so the array in the example stays
        // structured.
        registerFunction(new DuckDBFunction(
            "TO_JSON",
            FunctionType.JSON,
            "将值转换为 JSON",
            Arrays.asList(
                FunctionParameter.required("value", "ANY", "要转换的值")
            ),
            "JSON",
            "TO_JSON(ARRAY[1,2,3]) → [1,2,3]"
        ));
    }
    
    /**
     * 初始化数组函数
     */
    private static void initializeArrayFunctions() {
        // Typed AGGREGATE, so getFunctionsByType(ARRAY) omits it and getFunctionsByType(AGGREGATE)
        // includes it.
        registerFunction(new DuckDBFunction(
            "ARRAY_AGG",
            FunctionType.AGGREGATE,
            "将值聚合成数组",
            Arrays.asList(
                FunctionParameter.required("expression", "ANY", "要聚合的表达式")
            ),
            "ARRAY",
            "ARRAY_AGG(column ORDER BY id) → 排序后的数组"
        ));
        
        registerFunction(new DuckDBFunction(
            "ARRAY_LENGTH",
            FunctionType.ARRAY,
            "获取数组长度",
            Arrays.asList(
                FunctionParameter.required("array", "ARRAY", "数组")
            ),
            "INTEGER",
            "ARRAY_LENGTH([1,2,3]) → 3"
        ));
        
        // The index is described as 0-based, so position 1 of [1,2,3] is the second element, 2,
        // unlike SUBSTRING and SPLIT, whose positions start at 1.
        registerFunction(new DuckDBFunction(
            "ARRAY_EXTRACT",
            FunctionType.ARRAY,
            "从数组中提取元素",
            Arrays.asList(
                FunctionParameter.required("array", "ARRAY", "数组"),
                FunctionParameter.required("index", "INTEGER", "索引（从0开始）")
            ),
            "ANY",
            "ARRAY_EXTRACT([1,2,3], 1) → 2"
        ));
        
        // Start 1 and length 2 over [1,2,3,4] take the elements at 0-based positions 1 and 2,
        // giving [2,3].
        registerFunction(new DuckDBFunction(
            "ARRAY_SLICE",
            FunctionType.ARRAY,
            "数组切片",
            Arrays.asList(
                FunctionParameter.required("array", "ARRAY", "数组"),
                FunctionParameter.required("start", "INTEGER", "起始位置"),
                FunctionParameter.required("length", "INTEGER", "长度")
            ),
            "ARRAY",
            "ARRAY_SLICE([1,2,3,4], 1, 2) → [2,3]"
        ));
        
        // A single varArgs parameter covers two or more arrays, joined in argument order.
        registerFunction(new DuckDBFunction(
            "ARRAY_CONCAT",
            FunctionType.ARRAY,
            "连接数组",
            Arrays.asList(
                FunctionParameter.varArgs("arrays", "ARRAY", "要连接的数组")
            ),
            "ARRAY",
            "ARRAY_CONCAT([1,2], [3,4]) → [1,2,3,4]"
        ));
        
        // The array comes before the element; 2 is present in [1,2,3], so the result is true.
        registerFunction(new DuckDBFunction(
            "ARRAY_CONTAINS",
            FunctionType.ARRAY,
            "检查数组是否包含元素",
            Arrays.asList(
                FunctionParameter.required("array", "ARRAY", "数组"),
                FunctionParameter.required("element", "ANY", "要查找的元素")
            ),
            "BOOLEAN",
            "ARRAY_CONTAINS([1,2,3], 2) → true"
        ));
        
        // Declares TABLE: one input array becomes one row per element, three rows for [1,2,3].
        registerFunction(new DuckDBFunction(
            "UNNEST",
            FunctionType.ARRAY,
            "展开数组为多行",
            Arrays.asList(
                FunctionParameter.required("array", "ARRAY", "要展开的数组")
            ),
            "TABLE",
            "UNNEST([1,2,3]) → 三行数据"
        ));
    }
    
    /**
     * 初始化位运算函数
     */
    private static void initializeBitwiseFunctions() {
        // 5 is binary 101 and 3 is 011; only the lowest bit is set in both, giving 001, which is
        // 1.
        registerFunction(new DuckDBFunction(
            "BITAND",
            FunctionType.BITWISE,
            "按位与运算",
            Arrays.asList(
                FunctionParameter.required("value1", "INTEGER", "第一个值"),
                FunctionParameter.required("value2", "INTEGER", "第二个值")
            ),
            "INTEGER",
            "BITAND(5, 3) → 1"
        ));
        
        // 101 OR 011 sets all three low bits, 111, which is 7.
        registerFunction(new DuckDBFunction(
            "BITOR",
            FunctionType.BITWISE,
            "按位或运算",
            Arrays.asList(
                FunctionParameter.required("value1", "INTEGER", "第一个值"),
                FunctionParameter.required("value2", "INTEGER", "第二个值")
            ),
            "INTEGER",
            "BITOR(5, 3) → 7"
        ));
        
        // 101 XOR 011 keeps the bits that differ, 110, which is 6.
        registerFunction(new DuckDBFunction(
            "BITXOR",
            FunctionType.BITWISE,
            "按位异或运算",
            Arrays.asList(
                FunctionParameter.required("value1", "INTEGER", "第一个值"),
                FunctionParameter.required("value2", "INTEGER", "第二个值")
            ),
            "INTEGER",
            "BITXOR(5, 3) → 6"
        ));
        
        // In two's complement, inverting every bit of n gives -(n + 1), so 5 becomes -6.
        registerFunction(new DuckDBFunction(
            "BIT_NOT",
            FunctionType.BITWISE,
            "按位取反运算",
            Arrays.asList(
                FunctionParameter.required("value", "INTEGER", "要取反的值")
            ),
            "INTEGER",
            "BIT_NOT(5) → -6"
        ));
        
        // 5 is binary 101, which has two set bits.
        registerFunction(new DuckDBFunction(
            "BIT_COUNT",
            FunctionType.BITWISE,
            "计算位中1的个数",
            Arrays.asList(
                FunctionParameter.required("value", "INTEGER", "要计数的值")
            ),
            "INTEGER",
            "BIT_COUNT(5) → 2"
        ));
        
        // Shifting 1 left by 2 multiplies it by 2 squared, giving 4.
        registerFunction(new DuckDBFunction(
            "BIT_SHIFT_LEFT",
            FunctionType.BITWISE,
            "左移位",
            Arrays.asList(
                FunctionParameter.required("value", "INTEGER", "要移位的值"),
                FunctionParameter.required("shift", "INTEGER", "移位数")
            ),
            "INTEGER",
            "BIT_SHIFT_LEFT(1, 2) → 4"
        ));
        
        // Shifting 4 (binary 100) right by 2 leaves 1.
        registerFunction(new DuckDBFunction(
            "BIT_SHIFT_RIGHT",
            FunctionType.BITWISE,
            "右移位",
            Arrays.asList(
                FunctionParameter.required("value", "INTEGER", "要移位的值"),
                FunctionParameter.required("shift", "INTEGER", "移位数")
            ),
            "INTEGER",
            "BIT_SHIFT_RIGHT(4, 2) → 1"
        ));
    }
    
    /**
     * 初始化工具函数
     */
    private static void initializeUtilityFunctions() {
        // Takes no arguments and declares the UUID type, a new value on each call.
        registerFunction(new DuckDBFunction(
            "GEN_RANDOM_UUID",
            FunctionType.UTILITY,
            "生成随机UUID",
            Collections.emptyList(),
            "UUID",
            "GEN_RANDOM_UUID() → 随机UUID"
        ));
        
        // The digest comes back as VARCHAR text; an MD5 digest is 128 bits, written as 32
        // hexadecimal characters.
        registerFunction(new DuckDBFunction(
            "MD5",
            FunctionType.UTILITY,
            "计算 MD5 哈希",
            Arrays.asList(
                FunctionParameter.required("value", "VARCHAR", "要计算哈希的字符串")
            ),
            "VARCHAR",
            "MD5('hello') → 5d41402abc4b2a76b9719d911017c592"
        ));
        
        // Same single VARCHAR input and VARCHAR output as MD5.
        registerFunction(new DuckDBFunction(
            "SHA256",
            FunctionType.UTILITY,
            "计算 SHA256 哈希",
            Arrays.asList(
                FunctionParameter.required("value", "VARCHAR", "要计算哈希的字符串")
            ),
            "VARCHAR",
            "SHA256('hello') → SHA256哈希值"
        ));
        
        // * matches any run of characters, so 'test.txt' fits '*.txt'.
        registerFunction(new DuckDBFunction(
            "GLOB",
            FunctionType.UTILITY,
            "全局模式匹配",
            Arrays.asList(
                FunctionParameter.required("string", "VARCHAR", "要匹配的字符串"),
                FunctionParameter.required("pattern", "VARCHAR", "全局模式")
            ),
            "BOOLEAN",
            "GLOB('test.txt', '*.txt') → true"
        ));
        
        // Grouped as UTILITY, as are REGEXP_EXTRACT and REGEXP_REPLACE, so the REGEXP group built
        // here holds only the four functions registered by initializeRegexpFunctions.
        registerFunction(new DuckDBFunction(
            "REGEXP_MATCHES",
            FunctionType.UTILITY,
            "正则表达式匹配",
            Arrays.asList(
                FunctionParameter.required("string", "VARCHAR", "要匹配的字符串"),
                FunctionParameter.required("pattern", "VARCHAR", "正则表达式")
            ),
            "BOOLEAN",
            "REGEXP_MATCHES('hello', 'h.*o') → true"
        ));
        
        // The example lists the whole match 'hello123' and then the two capture groups 'hello' and
        // '123'; the doubled backslash in the Java literal is a single backslash in the pattern
        // text.
        registerFunction(new DuckDBFunction(
            "REGEXP_EXTRACT",
            FunctionType.UTILITY,
            "提取匹配的字符串",
            Arrays.asList(
                FunctionParameter.required("string", "VARCHAR", "要提取的字符串"),
                FunctionParameter.required("pattern", "VARCHAR", "正则表达式")
            ),
            "VARCHAR",
            "REGEXP_EXTRACT('hello123', '([a-z]+)(\\d+)') → ['hello123', 'hello', '123']"
        ));
        
        // The literal '\\d+' is the pattern \d+, which matches the digit run 123, replaced by '#'
        // to give 'abc#'.
        registerFunction(new DuckDBFunction(
            "REGEXP_REPLACE",
            FunctionType.UTILITY,
            "正则表达式替换",
            Arrays.asList(
                FunctionParameter.required("string", "VARCHAR", "原字符串"),
                FunctionParameter.required("pattern", "VARCHAR", "正则表达式"),
                FunctionParameter.required("replacement", "VARCHAR", "替换字符串")
            ),
            "VARCHAR",
            "REGEXP_REPLACE('abc123', '\\d+', '#') → 'abc#'"
        ));
    }
    
    /**
     * 初始化统计函数
     */
    private static void initializeStatisticalFunctions() {
        // The statistical functions here pair two numeric expressions and each declares DOUBLE.
        registerFunction(new DuckDBFunction(
            "CORR",
            FunctionType.STATISTICAL,
            "计算相关系数",
            Arrays.asList(
                FunctionParameter.required("expression1", "NUMERIC", "第一个表达式"),
                FunctionParameter.required("expression2", "NUMERIC", "第二个表达式")
            ),
            "DOUBLE",
            "CORR(x, y) → x和y的相关系数"
        ));
        
        // Population covariance divides by n: for x = y = 1, 2, 3 the squared deviations sum to 2,
        // giving 2/3.
        registerFunction(new DuckDBFunction(
            "COVAR_POP",
            FunctionType.STATISTICAL,
            "计算总体协方差",
            Arrays.asList(
                FunctionParameter.required("expression1", "NUMERIC", "第一个表达式"),
                FunctionParameter.required("expression2", "NUMERIC", "第二个表达式")
            ),
            "DOUBLE",
            "COVAR_POP(x, y) → x和y的总体协方差"
        ));
        
        // Sample covariance divides by n - 1, so the same 1, 2, 3 data gives 2/2 = 1.
        registerFunction(new DuckDBFunction(
            "COVAR_SAMP",
            FunctionType.STATISTICAL,
            "计算样本协方差",
            Arrays.asList(
                FunctionParameter.required("expression1", "NUMERIC", "第一个表达式"),
                FunctionParameter.required("expression2", "NUMERIC", "第二个表达式")
            ),
            "DOUBLE",
            "COVAR_SAMP(x, y) → x和y的样本协方差"
        ));
        
        // y comes before x; for the points (1,2), (2,4), (3,6) the slope is 2.
        registerFunction(new DuckDBFunction(
            "REGR_SLOPE",
            FunctionType.STATISTICAL,
            "线性回归斜率",
            Arrays.asList(
                FunctionParameter.required("y_expression", "NUMERIC", "Y表达式"),
                FunctionParameter.required("x_expression", "NUMERIC", "X表达式")
            ),
            "DOUBLE",
            "REGR_SLOPE(y, x) → y对x的回归斜率"
        ));
        
        // Same argument order as REGR_SLOPE; the line through (1,2), (2,4), (3,6) crosses the y
        // axis at 0.
        registerFunction(new DuckDBFunction(
            "REGR_INTERCEPT",
            FunctionType.STATISTICAL,
            "线性回归截距",
            Arrays.asList(
                FunctionParameter.required("y_expression", "NUMERIC", "Y表达式"),
                FunctionParameter.required("x_expression", "NUMERIC", "X表达式")
            ),
            "DOUBLE",
            "REGR_INTERCEPT(y, x) → y对x的回归截距"
        ));
        
        // A perfect linear fit such as those three points gives 1, and weaker fits approach 0.
        registerFunction(new DuckDBFunction(
            "REGR_R2",
            FunctionType.STATISTICAL,
            "线性回归R平方",
            Arrays.asList(
                FunctionParameter.required("y_expression", "NUMERIC", "Y表达式"),
                FunctionParameter.required("x_expression", "NUMERIC", "X表达式")
            ),
            "DOUBLE",
            "REGR_R2(y, x) → 回归的R平方值"
        ));
        
        // The first argument is a fraction from 0 to 1; 0.5 over 1, 2, 3, 4 interpolates between 2
        // and 3 to give 2.5.
        registerFunction(new DuckDBFunction(
            "PERCENTILE_CONT",
            FunctionType.STATISTICAL,
            "连续百分位数",
            Arrays.asList(
                FunctionParameter.required("percentile", "DOUBLE", "百分位数（0-1）"),
                FunctionParameter.required("expression", "NUMERIC", "表达式")
            ),
            "NUMERIC",
            "PERCENTILE_CONT(0.5) WITHIN GROUP (ORDER BY value) → 中位数"
        ));
        
        // Picks an actual value instead of interpolating, so 0.5 over 1, 2, 3, 4 gives 2, the
        // first value whose cumulative share reaches one half.
        registerFunction(new DuckDBFunction(
            "PERCENTILE_DISC",
            FunctionType.STATISTICAL,
            "离散百分位数",
            Arrays.asList(
                FunctionParameter.required("percentile", "DOUBLE", "百分位数（0-1）"),
                FunctionParameter.required("expression", "NUMERIC", "表达式")
            ),
            "NUMERIC",
            "PERCENTILE_DISC(0.5) WITHIN GROUP (ORDER BY value) → 离散中位数"
        ));
    }
    
    /**
     * 初始化全文搜索函数
     */
    private static void initializeTextSearchFunctions() {
        // Text comes before the query and the result is BOOLEAN, matched or not.
        registerFunction(new DuckDBFunction(
            "FTS_MATCH",
            FunctionType.TEXT_SEARCH,
            "全文搜索匹配",
            Arrays.asList(
                FunctionParameter.required("text", "VARCHAR", "要搜索的文本"),
                FunctionParameter.required("query", "VARCHAR", "搜索查询")
            ),
            "BOOLEAN",
            "FTS_MATCH(content, 'search term') → 是否匹配"
        ));
        
        // Takes one text value and declares BIGINT.
        registerFunction(new DuckDBFunction(
            "FTS_MAIN",
            FunctionType.TEXT_SEARCH,
            "全文搜索主索引",
            Arrays.asList(
                FunctionParameter.required("text", "VARCHAR", "要索引的文本")
            ),
            "BIGINT",
            "FTS_MAIN(content) → 主索引值"
        ));
        
        // The query comes first, followed by a varArgs list of fields, so the two-field example
        // passes three arguments in total.
        registerFunction(new DuckDBFunction(
            "FTS_BM25",
            FunctionType.TEXT_SEARCH,
            "BM25相关性评分",
            Arrays.asList(
                FunctionParameter.required("query", "VARCHAR", "搜索查询"),
                FunctionParameter.varArgs("document_fields", "VARCHAR", "文档字段")
            ),
            "DOUBLE",
            "FTS_BM25(query, title, content) → BM25评分"
        ));
    }
    
    /**
     * 初始化URL函数
     */
    private static void initializeUrlFunctions() {
        // Every URL helper takes the URL first; only URL_EXTRACT_QUERY adds an optional second
        // argument.
        registerFunction(new DuckDBFunction(
            "URL_EXTRACT_PROTOCOL",
            FunctionType.URL,
            "提取 URL 协议",
            Arrays.asList(
                FunctionParameter.required("url", "VARCHAR", "URL 字符串")
            ),
            "VARCHAR",
            "URL_EXTRACT_PROTOCOL('https://example.com') → 'https'"
        ));
        
        // The host is the part between '://' and the next '/', 'example.com' in the example.
        registerFunction(new DuckDBFunction(
            "URL_EXTRACT_HOST",
            FunctionType.URL,
            "提取 URL 主机",
            Arrays.asList(
                FunctionParameter.required("url", "VARCHAR", "URL 字符串")
            ),
            "VARCHAR",
            "URL_EXTRACT_HOST('https://example.com/path') → 'example.com'"
        ));
        
        // The path starts at the first '/' after the host, '/path' here.
        registerFunction(new DuckDBFunction(
            "URL_EXTRACT_PATH",
            FunctionType.URL,
            "提取 URL 路径",
            Arrays.asList(
                FunctionParameter.required("url", "VARCHAR", "URL 字符串")
            ),
            "VARCHAR",
            "URL_EXTRACT_PATH('https://example.com/path') → '/path'"
        ));
        
        // With the optional parameter name 'param', the text after 'param=' is returned, 'value'.
        registerFunction(new DuckDBFunction(
            "URL_EXTRACT_QUERY",
            FunctionType.URL,
            "提取 URL 查询参数",
            Arrays.asList(
                FunctionParameter.required("url", "VARCHAR", "URL 字符串"),
                FunctionParameter.optional("parameter", "VARCHAR", "要提取的参数名")
            ),
            "VARCHAR",
            "URL_EXTRACT_QUERY('https://example.com?param=value', 'param') → 'value'"
        ));
        
        // The fragment is the text after '#', 'section' here.
        registerFunction(new DuckDBFunction(
            "URL_EXTRACT_FRAGMENT",
            FunctionType.URL,
            "提取 URL 片段",
            Arrays.asList(
                FunctionParameter.required("url", "VARCHAR", "URL 字符串")
            ),
            "VARCHAR",
            "URL_EXTRACT_FRAGMENT('https://example.com#section') → 'section'"
        ));
        
        // Declares INTEGER; 8080 is the number after the colon that follows the host.
        registerFunction(new DuckDBFunction(
            "URL_EXTRACT_PORT",
            FunctionType.URL,
            "提取 URL 端口",
            Arrays.asList(
                FunctionParameter.required("url", "VARCHAR", "URL 字符串")
            ),
            "INTEGER",
            "URL_EXTRACT_PORT('https://example.com:8080') → 8080"
        ));
    }
    
    /**
     * 初始化 ABI Formula 特定函数
     */
    private static void initializeAbiFormulaFunctions() {
        // ABI 特定函数
        registerFunction(new DuckDBFunction(
            "SPLIT",
            FunctionType.STRING,
            "按分隔符拆分字符串并返回指定位置的部分",
            Arrays.asList(
                FunctionParameter.required("string", "VARCHAR", "要拆分的字符串"),
                FunctionParameter.required("delimiter", "VARCHAR", "分隔符"),
                FunctionParameter.required("index", "INTEGER", "返回的部分索引（从1开始）")
            ),
            "VARCHAR",
            "SPLIT('a-b-c', '-', 2) → 'b'"
        ));
        
        // ABI 支持的函数别名 - 字符串函数别名
        if (!hasFunction("LEN")) {
            // None of the names guarded in this method is registered by the earlier initializers,
            // so each guard passes during class initialization; if one ever were, the existing
            // descriptor would be kept rather than replaced. LEN repeats LENGTH's signature under
            // a second key.
            registerFunction(new DuckDBFunction(
                "LEN",
                FunctionType.STRING,
                "返回字符串长度（LENGTH 的别名）",
                Arrays.asList(
                    FunctionParameter.required("string", "VARCHAR", "要计算长度的字符串")
                ),
                "INTEGER",
                "LEN('hello') → 5"
            ));
        }
        
        if (!hasFunction("MID")) {
            // Unlike SUBSTRING, whose length is optional, MID declares all three parameters
            // required; starting at 1-based position 2 and taking 3 characters of 'hello' gives
            // 'ell'.
            registerFunction(new DuckDBFunction(
                "MID",
                FunctionType.STRING,
                "从字符串中提取子串（SUBSTRING 的别名）",
                Arrays.asList(
                    FunctionParameter.required("string", "VARCHAR", "原字符串"),
                    FunctionParameter.required("start", "INTEGER", "起始位置（从1开始）"),
                    FunctionParameter.required("length", "INTEGER", "子字符串长度")
                ),
                "VARCHAR",
                "MID('hello', 2, 3) → 'ell'"
            ));
        }
        
        if (!hasFunction("LEFT")) {
            // Taking 3 characters from the left of 'hello' gives 'hel'.
            registerFunction(new DuckDBFunction(
                "LEFT",
                FunctionType.STRING,
                "返回字符串左侧指定数量的字符",
                Arrays.asList(
                    FunctionParameter.required("string", "VARCHAR", "原字符串"),
                    FunctionParameter.required("count", "INTEGER", "字符数量")
                ),
                "VARCHAR",
                "LEFT('hello', 3) → 'hel'"
            ));
        }
        
        if (!hasFunction("RIGHT")) {
            // Taking 3 characters from the right of 'hello' gives 'llo'.
            registerFunction(new DuckDBFunction(
                "RIGHT",
                FunctionType.STRING,
                "返回字符串右侧指定数量的字符",
                Arrays.asList(
                    FunctionParameter.required("string", "VARCHAR", "原字符串"),
                    FunctionParameter.required("count", "INTEGER", "字符数量")
                ),
                "VARCHAR",
                "RIGHT('hello', 3) → 'llo'"
            ));
        }
        
        if (!hasFunction("FIND")) {
            // The source string comes before the substring, the reverse of POSITION; 'world'
            // starts at 1-based position 7 in 'hello world'.
            registerFunction(new DuckDBFunction(
                "FIND",
                FunctionType.STRING,
                "查找子字符串在字符串中的位置",
                Arrays.asList(
                    FunctionParameter.required("string", "VARCHAR", "原字符串"),
                    FunctionParameter.required("substring", "VARCHAR", "要查找的子串")
                ),
                "INTEGER",
                "FIND('hello world', 'world') → 7"
            ));
        }
        
        if (!hasFunction("REPT")) {
            // 'ab' repeated 3 times is 2 × 3 = 6 characters, 'ababab'.
            registerFunction(new DuckDBFunction(
                "REPT",
                FunctionType.STRING,
                "重复字符串指定次数",
                Arrays.asList(
                    FunctionParameter.required("string", "VARCHAR", "要重复的字符串"),
                    FunctionParameter.required("count", "INTEGER", "重复次数")
                ),
                "VARCHAR",
                "REPT('ab', 3) → 'ababab'"
            ));
        }
        
        if (!hasFunction("SUBSTITUTE")) {
            // Same three-parameter order as REPLACE: source, old text, new text.
            registerFunction(new DuckDBFunction(
                "SUBSTITUTE",
                FunctionType.STRING,
                "替换字符串中的指定文本（REPLACE 的别名）",
                Arrays.asList(
                    FunctionParameter.required("string", "VARCHAR", "原字符串"),
                    FunctionParameter.required("old_text", "VARCHAR", "要替换的文本"),
                    FunctionParameter.required("new_text", "VARCHAR", "替换为的文本")
                ),
                "VARCHAR",
                "SUBSTITUTE('hello world', 'world', 'DuckDB') → 'hello DuckDB'"
            ));
        }
        
        if (!hasFunction("SEARCH")) {
            // Described as ignoring case, so 'world' still matches 'World' at position 7.
            registerFunction(new DuckDBFunction(
                "SEARCH",
                FunctionType.STRING,
                "查找子字符串位置（大小写不敏感）",
                Arrays.asList(
                    FunctionParameter.required("string", "VARCHAR", "原字符串"),
                    FunctionParameter.required("substring", "VARCHAR", "要查找的子串")
                ),
                "INTEGER",
                "SEARCH('Hello World', 'world') → 7"
            ));
        }
        
        if (!hasFunction("CONCATENATE")) {
            // Same varArgs shape as CONCAT under a second name.
            registerFunction(new DuckDBFunction(
                "CONCATENATE",
                FunctionType.STRING,
                "连接多个字符串（CONCAT 的别名）",
                Arrays.asList(
                    FunctionParameter.varArgs("strings", "VARCHAR", "要连接的字符串")
                ),
                "VARCHAR",
                "CONCATENATE('a', 'b', 'c') → 'abc'"
            ));
        }
        
        if (!hasFunction("EXACT")) {
            // 'Hello' and 'hello' differ only in the case of the first letter, which is enough to
            // give false.
            registerFunction(new DuckDBFunction(
                "EXACT",
                FunctionType.STRING,
                "精确比较两个字符串是否相等（区分大小写）",
                Arrays.asList(
                    FunctionParameter.required("string1", "VARCHAR", "第一个字符串"),
                    FunctionParameter.required("string2", "VARCHAR", "第二个字符串")
                ),
                "BOOLEAN",
                "EXACT('Hello', 'hello') → false"
            ));
        }
        
        // ABI 支持的函数别名 - 日期时间函数别名
        if (!hasFunction("DATEDIF")) {
            // The unit comes first, then start and end; counting days from the 1st to the 31st of
            // one month gives 31 - 1 = 30.
            registerFunction(new DuckDBFunction(
                "DATEDIF",
                FunctionType.DATETIME,
                "计算两个日期之间的差值",
                Arrays.asList(
                    FunctionParameter.required("part", "VARCHAR", "日期部分（year/month/day）"),
                    FunctionParameter.required("start_date", "DATE", "起始日期"),
                    FunctionParameter.required("end_date", "DATE", "结束日期")
                ),
                "INTEGER",
                "DATEDIF('day', '2024-01-01', '2024-01-31') → 30"
            ));
        }
        
        if (!hasFunction("FIRSTDAY")) {
            // Takes a unit and a date; with 'month' the result is day 1 of that date's month.
            registerFunction(new DuckDBFunction(
                "FIRSTDAY",
                FunctionType.DATETIME,
                "返回指定日期部分的第一天",
                Arrays.asList(
                    FunctionParameter.required("part", "VARCHAR", "日期部分（month/quarter/year）"),
                    FunctionParameter.required("date", "DATE", "日期")
                ),
                "DATE",
                "FIRSTDAY('month', '2024-01-15') → '2024-01-01'"
            ));
        }
        
        if (!hasFunction("LASTDAY")) {
            // Takes only the date, unlike FIRSTDAY, and returns the last day of that date's month.
            registerFunction(new DuckDBFunction(
                "LASTDAY",
                FunctionType.DATETIME,
                "返回指定月份的最后一天",
                Arrays.asList(
                    FunctionParameter.required("date", "DATE", "日期")
                ),
                "DATE",
                "LASTDAY('2024-01-15') → '2024-01-31'"
            ));
        }
        
        if (!hasFunction("WEEKDAY")) {
            // Numbers days from 0 for Sunday to 6 for Saturday, so a Monday gives 1.
            registerFunction(new DuckDBFunction(
                "WEEKDAY",
                FunctionType.DATETIME,
                "返回日期的星期几（0=周日，6=周六）",
                Arrays.asList(
                    FunctionParameter.required("date", "DATE", "日期")
                ),
                "INTEGER",
                "WEEKDAY('2024-01-15') → 1"
            ));
        }
        
        if (!hasFunction("TODAY")) {
            // Empty parameter list and DATE return, matching CURRENT_DATE.
            registerFunction(new DuckDBFunction(
                "TODAY",
                FunctionType.DATETIME,
                "返回当前日期（CURRENT_DATE 的别名）",
                Collections.emptyList(),
                "DATE",
                "TODAY() → '2024-01-01'"
            ));
        }
        
        if (!hasFunction("FORMAT")) {
            // The format string comes before the date and uses percent codes such as %Y for the
            // year; it is grouped under DATETIME although it returns VARCHAR.
            registerFunction(new DuckDBFunction(
                "FORMAT",
                FunctionType.DATETIME,
                "将日期格式化为字符串",
                Arrays.asList(
                    FunctionParameter.required("format", "VARCHAR", "格式化字符串"),
                    FunctionParameter.required("date", "DATE", "日期")
                ),
                "VARCHAR",
                "FORMAT('%Y-%m-%d', '2024-01-01') → '2024-01-01'"
            ));
        }
        
        // ABI 支持的函数别名 - 类型转换函数别名
        if (!hasFunction("DATEVALUE")) {
            // DATEVALUE and TODATE below declare the same single ANY parameter and DATE return
            // type.
            registerFunction(new DuckDBFunction(
                "DATEVALUE",
                FunctionType.TYPE_CONVERSION,
                "将字符串转换为日期值",
                Arrays.asList(
                    FunctionParameter.required("value", "ANY", "要转换的值")
                ),
                "DATE",
                "DATEVALUE('2024-01-01') → 2024-01-01"
            ));
        }
        
        if (!hasFunction("TODATE")) {
            registerFunction(new DuckDBFunction(
                "TODATE",
                FunctionType.TYPE_CONVERSION,
                "将值转换为日期类型",
                Arrays.asList(
                    FunctionParameter.required("value", "ANY", "要转换的值")
                ),
                "DATE",
                "TODATE('2024-01-01') → 2024-01-01"
            ));
        }
        
        if (!hasFunction("TONUMBER")) {
            // Declares DOUBLE, so '123.45' keeps its fraction.
            registerFunction(new DuckDBFunction(
                "TONUMBER",
                FunctionType.TYPE_CONVERSION,
                "将值转换为数字类型",
                Arrays.asList(
                    FunctionParameter.required("value", "ANY", "要转换的值")
                ),
                "DOUBLE",
                "TONUMBER('123.45') → 123.45"
            ));
        }
        
        if (!hasFunction("TOSTRING")) {
            // Takes a value of any type and declares VARCHAR, so 123 becomes '123'.
            registerFunction(new DuckDBFunction(
                "TOSTRING",
                FunctionType.TYPE_CONVERSION,
                "将值转换为字符串类型",
                Arrays.asList(
                    FunctionParameter.required("value", "ANY", "要转换的值")
                ),
                "VARCHAR",
                "TOSTRING(123) → '123'"
            ));
        }
        
        if (!hasFunction("VALUE")) {
            // Same parameter and DOUBLE return as TONUMBER under another name.
            registerFunction(new DuckDBFunction(
                "VALUE",
                FunctionType.TYPE_CONVERSION,
                "将文本转换为数字（TONUMBER 的别名）",
                Arrays.asList(
                    FunctionParameter.required("value", "ANY", "要转换的值")
                ),
                "DOUBLE",
                "VALUE('123.45') → 123.45"
            ));
        }
        
        if (!hasFunction("INT")) {
            // In the example 3.7 becomes 3, dropping the fraction rather than rounding to 4.
            registerFunction(new DuckDBFunction(
                "INT",
                FunctionType.TYPE_CONVERSION,
                "将值转换为整数类型",
                Arrays.asList(
                    FunctionParameter.required("value", "ANY", "要转换的值")
                ),
                "INTEGER",
                "INT(3.7) → 3"
            ));
        }
        
        if (!hasFunction("TEXT")) {
            // Both parameters are required; the format '0.00' keeps two decimals, so 1234.5 is
            // padded to '1234.50'.
            registerFunction(new DuckDBFunction(
                "TEXT",
                FunctionType.TYPE_CONVERSION,
                "将值按指定格式转换为文本",
                Arrays.asList(
                    FunctionParameter.required("value", "ANY", "要转换的值"),
                    FunctionParameter.required("format", "VARCHAR", "格式化字符串")
                ),
                "VARCHAR",
                "TEXT(1234.5, '0.00') → '1234.50'"
            ));
        }
        
        // ABI 支持的函数别名 - 条件函数别名
        if (!hasFunction("ZN")) {
            // Returns 0 for NULL and, per its description, the value itself otherwise; the return
            // type stays ANY.
            registerFunction(new DuckDBFunction(
                "ZN",
                FunctionType.CONDITIONAL,
                "如果值为 NULL 则返回 0",
                Arrays.asList(
                    FunctionParameter.required("value", "ANY", "要检查的值")
                ),
                "ANY",
                "ZN(NULL) → 0"
            ));
        }
        
        if (!hasFunction("IFERROR")) {
            // 1/0 is the failing expression and 0 the fallback in the example.
            registerFunction(new DuckDBFunction(
                "IFERROR",
                FunctionType.CONDITIONAL,
                "如果表达式出错则返回备用值",
                Arrays.asList(
                    FunctionParameter.required("expression", "ANY", "要计算的表达式"),
                    FunctionParameter.required("fallback", "ANY", "出错时的备用值")
                ),
                "ANY",
                "IFERROR(1/0, 0) → 0"
            ));
        }
        
        if (!hasFunction("ISBLANK")) {
            // Both NULL and the empty string count as blank, so both examples give true.
            registerFunction(new DuckDBFunction(
                "ISBLANK",
                FunctionType.CONDITIONAL,
                "检查值是否为空白（NULL 或空字符串）",
                Arrays.asList(
                    FunctionParameter.required("value", "ANY", "要检查的值")
                ),
                "BOOLEAN",
                "ISBLANK('') → true, ISBLANK(NULL) → true"
            ));
        }
        
        if (!hasFunction("MAXIMUM")) {
            // Declares two required parameters rather than GREATEST's variable list; 5 is the
            // larger of 3 and 5.
            registerFunction(new DuckDBFunction(
                "MAXIMUM",
                FunctionType.CONDITIONAL,
                "返回多个值中的最大值（GREATEST 的别名）",
                Arrays.asList(
                    FunctionParameter.required("value1", "ANY", "第一个值"),
                    FunctionParameter.required("value2", "ANY", "第二个值")
                ),
                "ANY",
                "MAXIMUM(3, 5) → 5"
            ));
        }
        
        if (!hasFunction("MINIMUM")) {
            // Mirrors MAXIMUM with two required parameters; 3 is the smaller of 3 and 5.
            registerFunction(new DuckDBFunction(
                "MINIMUM",
                FunctionType.CONDITIONAL,
                "返回多个值中的最小值（LEAST 的别名）",
                Arrays.asList(
                    FunctionParameter.required("value1", "ANY", "第一个值"),
                    FunctionParameter.required("value2", "ANY", "第二个值")
                ),
                "ANY",
                "MINIMUM(3, 5) → 3"
            ));
        }
        
        // ABI 支持的函数别名 - 数学函数别名
        if (!hasFunction("SIGN")) {
            // Returns -1, 0 or 1 by sign, so -5 gives -1.
            registerFunction(new DuckDBFunction(
                "SIGN",
                FunctionType.MATHEMATICAL,
                "返回数字的符号（-1、0 或 1）",
                Arrays.asList(
                    FunctionParameter.required("number", "NUMERIC", "要判断符号的数字")
                ),
                "INTEGER",
                "SIGN(-5) → -1"
            ));
        }
        
        if (!hasFunction("LOG")) {
            // Same base-10 description and signature as LOG10; 100 is 10 squared, giving 2.0.
            registerFunction(new DuckDBFunction(
                "LOG",
                FunctionType.MATHEMATICAL,
                "返回以10为底的对数",
                Arrays.asList(
                    FunctionParameter.required("number", "NUMERIC", "要计算对数的数字")
                ),
                "DOUBLE",
                "LOG(100) → 2.0"
            ));
        }
        
        if (!hasFunction("PI")) {
            // Takes no arguments; the example shows π to 14 decimal places.
            registerFunction(new DuckDBFunction(
                "PI",
                FunctionType.MATHEMATICAL,
                "返回圆周率 π",
                Collections.emptyList(),
                "DOUBLE",
                "PI() → 3.14159265358979"
            ));
        }
    }
    
    /**
     * 初始化正则表达式函数
     */
    private static void initializeRegexpFunctions() {
        // ^ and $ anchor the pattern to the whole string, and 'hello' starts with h and ends with
        // o, so the result is true.
        registerFunction(new DuckDBFunction(
            "REGEXP_LIKE",
            FunctionType.REGEXP,
            "正则表达式 LIKE 匹配",
            Arrays.asList(
                FunctionParameter.required("string", "VARCHAR", "要匹配的字符串"),
                FunctionParameter.required("pattern", "VARCHAR", "正则表达式")
            ),
            "BOOLEAN",
            "REGEXP_LIKE('hello', '^h.*o$') → true"
        ));
        
        // 'abc123abc' contains one digit run, 123, which becomes '#' to give 'abc#abc'.
        registerFunction(new DuckDBFunction(
            "REGEXP_REPLACE_ALL",
            FunctionType.REGEXP,
            "全局正则替换",
            Arrays.asList(
                FunctionParameter.required("string", "VARCHAR", "原字符串"),
                FunctionParameter.required("pattern", "VARCHAR", "正则表达式"),
                FunctionParameter.required("replacement", "VARCHAR", "替换字符串")
            ),
            "VARCHAR",
            "REGEXP_REPLACE_ALL('abc123abc', '\\d+', '#') → 'abc#abc'"
        ));
        
        // Splitting 'a,b,c' on ',' gives three pieces, returned as VARCHAR[] like JSON_KEYS.
        registerFunction(new DuckDBFunction(
            "REGEXP_SPLIT",
            FunctionType.REGEXP,
            "正则分割字符串",
            Arrays.asList(
                FunctionParameter.required("string", "VARCHAR", "要分割的字符串"),
                FunctionParameter.required("pattern", "VARCHAR", "正则表达式")
            ),
            "VARCHAR[]",
            "REGEXP_SPLIT('a,b,c', ',') → ['a', 'b', 'c']"
        ));
        
        // \d+ takes the longest run of digits, so the three adjacent digits in 'test123test' count
        // as a single match, giving 1.
        registerFunction(new DuckDBFunction(
            "REGEXP_COUNT",
            FunctionType.REGEXP,
            "计算匹配次数",
            Arrays.asList(
                FunctionParameter.required("string", "VARCHAR", "要搜索的字符串"),
                FunctionParameter.required("pattern", "VARCHAR", "正则表达式")
            ),
            "INTEGER",
            "REGEXP_COUNT('test123test', '\\d+') → 1"
        ));
    }
}
