/*
 * Static helpers for the query engine. They map date-part names to SimpleDateFormat patterns, turn
 * timestamps into comparable integers per date part, and hand out formatters from one synchronized
 * LRU cache. They also read simple settings and run a query plan. calc and calcTotalCount load the
 * DSL engine class by name on each call and give it the data source provider (and, for calc, the
 * result processor). Any failure is logged and then rethrown as QueryException.
 */
package com.dornemex.abi.query.api.utils;

import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.datasource.spec.direct.IDirectDataSourceProvider;
import com.dornemex.abi.query.api.AbstractDirectQueryEngine;
import com.dornemex.abi.query.api.common.query.AbstractQueryField;
import com.dornemex.abi.query.api.common.query.QueryPlan;
import com.dornemex.abi.query.api.context.QueryContext;
import com.dornemex.abi.query.api.exception.QueryException;
import com.dornemex.abi.query.api.result.QueryResult;
import com.dornemex.abi.query.api.result.ResultProcessor;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class QueryEngineUtils {
    /**
     * Keyed by pattern string and capped at 1000 entries. Cached formatters act only as
     * prototypes; callers always receive a clone.
     */
    private static final LRUCache<String, DateFormat> DATE_FORMAT_CACHE = new LRUCache<>(1000);

    /**
     * 获取日期格式
     *
     * @param partValue 日期部分
     * @return 日期格式字符串
     */
    public static String getDimDateFormat(String partValue) {
        if (partValue == null) {
            return null;
        }

        String format = null;
        // Any part name not listed, including DATE_YMD, falls through to the yyyyMMdd pattern.
        switch (partValue) {
            case "DATE_YEAR":
                format = "yyyy";
                break;

            case "DATE_QUARTER":
                // formatMillisAsDimComparableInt computes quarter values itself, so it never
                // formats with the two quarter patterns returned here.
                format = "Q";
                break;

            case "DATE_MONTH":
                format = "MM";
                break;

            case "DATE_DAY":
                format = "dd";
                break;

            case "DATE_YQ":
                format = "yyyyQ";
                break;

            case "DATE_YM":
                format = "yyyyMM";
                break;

            case "DATE_YMD":

            default:
                format = "yyyyMMdd";
        }

        return format;
    }

    /**
     * 检查是否是直连模式.
     *
     * @return {@code true} 如果是直连模式, 否则{@code false}
     */
    public static boolean isDirectMode() {
        // Only the exact system property value "true" enables direct mode; absent or any other
        // value gives false.
        return "true".equals(System.getProperty("isDirectMode"));
    }

    /**
     * in成员个数限制
     *
     * @return in成员个数限制
     */
    public static int getInMemberLimit() {
        return 500;
    }

    /**
     * 将数字字符串转为int
     *
     * @param value        待转换字符串
     * @param defaultValue 默认值
     * @return 转换后的值
     */
    public static int str2int(String value, int defaultValue) {
        // Null, non-numeric or out-of-int-range text returns the default: "12" gives 12, while
        // "12a" or "9999999999" give defaultValue.
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            //ignore
        }
        return defaultValue;
    }

    /**
     * 获取字段表达式
     *
     * @param field        查询字段
     * @param queryContext 查询上下文
     * @return 字段表达式
     */
    public static IExpr getFieldExp(AbstractQueryField field, QueryContext queryContext) {
        // Non-calculated fields yield null. An expression already built on the field is reused;
        // otherwise it is built against the given context and then read back.
        if (!field.isCalculatedField()) {
            return null;
        }
        if (field.getExpression() != null) {
            return field.getExpression();
        }
        field.buildExpr(queryContext);
        return field.getExpression();
    }

    /**
     * 获取format对象
     *
     * @param format 格式字符串
     * @return DateFormat对象
     */
    public static DateFormat getCachedDateFormat(String format) {
        // The first request for a pattern creates the formatter. Every caller with that pattern
        // gets its own copy of the cached instance.
        synchronized (DATE_FORMAT_CACHE) {
            // The lookup, insert and clone all run under the cache lock. The clone is needed
            // because SimpleDateFormat holds mutable state between calls.
            if (!DATE_FORMAT_CACHE.containsKey(format)) {
                DATE_FORMAT_CACHE.put(format, new SimpleDateFormat(format));
            }
            return (DateFormat) DATE_FORMAT_CACHE.get(format).clone();
        }
    }

    /**
     * 将时间戳转换成日期维上的整数值用于比较等操作
     *
     * @param partValue   日期枚举值
     * @param timestampMs 毫秒数
     * @return 日期维度对应的整数值
     */
    public static int formatMillisAsDimComparableInt(String partValue, long timestampMs) {
        if (partValue == null) {
            // With no date part the full day is used: a timestamp on 5 Jan 2018 formats as
            // "20180105" and parses to 20180105, in the JVM default time zone.
            String formatted = getCachedDateFormat(QueryEngineConstants.DATE_FORMAT).format(timestampMs);
            return Integer.parseInt(formatted);
        }

        //特殊处理年度季度，按照维度成员单调递增的性质，无需补充0
        switch (partValue) {
            case "DATE_QUARTER":
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(timestampMs);
                // Calendar.MONTH is zero-based, so months 0 to 2 give quarter 1; August (7) gives
                // 7/3+1 = 3.
                return (c.get(Calendar.MONTH)) / 3 + 1;

            case "DATE_YQ":
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(timestampMs);
                int y = cal.get(Calendar.YEAR);
                int q = (cal.get(Calendar.MONTH)) / 3 + 1;
                // Year times ten plus quarter, so 2018 Q3 becomes 20183, and the values keep
                // increasing with time without padding.
                return y * 10 + q;

            default:
                //其余日期部分使用统一方式
                String formatString = getDimDateFormat(partValue);
                // For example, DATE_YM for March 2018 gives "201803" and so 201803; DATE_MONTH
                // gives "03" and so 3.
                String formatted = getCachedDateFormat(formatString).format(timestampMs);
                return Integer.parseInt(formatted);
        }
    }

    /**
     * 将一种格式的日期字符串转换成date对象
     *
     * @param source     日期字符串
     * @param dateFormat 日期格式
     * @return date对象
     * @throws ParseException 格式解析异常
     */
    public static Date formatDate(String source, String dateFormat) throws ParseException {
        DateFormat f = getCachedDateFormat(dateFormat);
        // Parses with a copy of the cached formatter. Throws ParseException when the source does not
        // match the format.
        return f.parse(source);
    }

    /**
     * 对查询计划进行计算操作
     *
     * @param query                  查询计划
     * @param dataSourceInfoProvider 直连数据源提供者
     * @param processor              结果处理器
     * @return 查询结果
     * @throws QueryException 查询异常
     */
    public static QueryResult calc(QueryPlan query, IDirectDataSourceProvider dataSourceInfoProvider, ResultProcessor processor) throws QueryException {
        try {
            // A plan with neither dimensions nor measures returns null without loading the engine.
            if (query.getDimensionTotalCount() == 0 && query.getMeasureCount() == 0) {
                // 维度跟度量均为0时直接返回
                return null;
            }
            // The engine is resolved by its fully qualified name at run time; if it is not on the
            // classpath, the result is a ClassNotFoundException wrapped in QueryException.
            Class<?> clazz = Class.forName("com.dornemex.abi.query.dsl.DslDirectQueryEngine");
            Object obj = clazz.newInstance();
            // An instance of the wrong type yields null rather than an error.
            if (!(obj instanceof AbstractDirectQueryEngine)) {
                return null;
            }
            AbstractDirectQueryEngine<?> engine = (AbstractDirectQueryEngine<?>) obj;
            // Both the provider and the processor are set before calc is invoked on the fresh
            // engine instance.
            engine.setDataSourceInfoProvider(dataSourceInfoProvider);
            engine.setResultProcessor(processor);
            return engine.calc(query);
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            LogUtils.error("Failed to create DslDirectQueryEngine instance", e);
            throw new QueryException(new RuntimeException("Failed to create DslDirectQueryEngine instance", e));
        } catch (Throwable e) {
            LogUtils.error("Failed to execute query", e);
            throw new QueryException(e);
        }
    }

    /**
     * Follows the same steps as calc, but returns 0 for empty plans or a wrong engine type and
     * sets no result processor.
     */
    public static long calcTotalCount(QueryPlan query, IDirectDataSourceProvider dataSourceInfoProvider) throws QueryException {
        try {
            if (query.getDimensionTotalCount() == 0 && query.getMeasureCount() == 0) {
                // 维度跟度量均为0时直接返回
                return 0;
            }
            Class<?> clazz = Class.forName("com.dornemex.abi.query.dsl.DslDirectQueryEngine");
            Object obj = clazz.newInstance();
            if (!(obj instanceof AbstractDirectQueryEngine)) {
                return 0;
            }
            AbstractDirectQueryEngine<?> engine = (AbstractDirectQueryEngine<?>) obj;
            engine.setDataSourceInfoProvider(dataSourceInfoProvider);
            return engine.calcTotalCount(query);
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            LogUtils.error("Failed to create DslDirectQueryEngine instance", e);
            throw new QueryException(new RuntimeException("Failed to create DslDirectQueryEngine instance", e));
        } catch (Throwable e) {
            LogUtils.error("Failed to execute query", e);
            throw new QueryException(e);
        }
    }
}
