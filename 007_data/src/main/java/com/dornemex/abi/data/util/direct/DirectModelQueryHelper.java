/*
 * Turns a designer entity's filter items into one nested filter-expression string and turns
 * pushdown filters into a flat AND expression. It also maps design-time data types to numeric
 * codes and finds entities by table name. buildNestedFilterExpression renders each item through
 * convertFilterItemToBaseExpression. For relative date ranges, that method calls
 * calculateRelativeDateRange, which picks per-period start and end helpers that work on clones of
 * one base Calendar and format with formatDate. The static lookups require dsMeta.getEntities()
 * and the entities list to be parallel, so index i in both describes the same table.
 */
package com.dornemex.abi.data.util.direct;

import com.dornemex.abi.common.daterange.RelativeDateRange;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.DesigningDataType;
import com.dornemex.abi.data.model.designtime.FilterItem;
import com.dornemex.abi.data.model.designtime.ValueMode;
import com.dornemex.abi.datasource.meta.DSMeta;
import com.dornemex.abi.datasource.meta.DSMetaEntity;
import com.dornemex.abi.datasource.model.filter.IPushdownFilter;
import com.dornemex.abi.query.api.utils.LogUtils;
import com.dornemex.abi.query.api.utils.QueryEngineUtils;
import com.dornemex.abi.query.api.utils.helper.FilterExpressionHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 直接查询模式辅助工具类
 * 提供直接查询模式所需的通用转换和查找方法
 */
public class DirectModelQueryHelper {

    /**
     * 构建过滤条件表达式（将 FilterItem 列表转换为嵌套的表达式字符串）
     * 嵌套形式：logic(logic(a, b), c)
     */
    public String buildNestedFilterExpression(AbstractEntity dmEntity) {
        List<FilterItem> filters = dmEntity.getFilters();
        // A null or empty filter list yields an empty string, so callers get no condition at all
        // rather than an empty function call.
        if (filters == null || filters.isEmpty()) {
            return "";
        }

        String tableName = dmEntity.getName();
        List<String> expressions = new ArrayList<>();

        // 转换所有过滤项为基础表达式（忽略逻辑操作符）
        for (FilterItem filter : filters) {
            // Each expression is added at the same index as its filter, and the loop below relies
            // on this to read the logic op of filter i for expression i.
            expressions.add(convertFilterItemToBaseExpression(filter, tableName));
        }

        // 将过滤项组织成嵌套结构：logic(logic(a, b), c)
        StringBuilder result = new StringBuilder(expressions.get(0));

        // 从第二个元素开始，构建嵌套结构
        for (int i = 1; i < expressions.size(); i++) {
            // The first item's logic op is never read; each later item's op wraps everything built
            // so far. Example: items a, b(OR), c(null) give OR(a, b), then AND(OR(a, b), c), so
            // grouping is strictly left to right.
            FilterItem.LogicOp logicOp = filters.get(i).getLogicOp();

            // A missing logic op is treated as AND; both branches append the new operand the same
            // way and differ only in the prefix.
            if (logicOp != null) {
                // 有明确的逻辑操作符，插入到开头
                result.insert(0, logicOp.toPersistance() + "(");
                result.append(", ").append(expressions.get(i)).append(")");
            } else {
                // 逻辑操作符为null，默认使用 AND 逻辑
                result.insert(0, "AND(");
                result.append(", ").append(expressions.get(i)).append(")");
            }
        }

        return result.toString();
    }

    /**
     * 转换过滤项为基础表达式（不包含逻辑操作符）
     */
    private String convertFilterItemToBaseExpression(FilterItem filter, String tableName) {

        StringBuilder expression = new StringBuilder();

        // 处理左括号
        for (int i = 0; i < filter.getLeftBracketCount(); i++) {
            // Bracket counts come straight from the item and wrap the whole rendered condition,
            // including function calls, so balancing them across items is left to the stored data.
            expression.append("(");
        }

        // 处理属性名
        String field = String.format("[%s.%s]", tableName, filter.getProprety());

        // 处理比较操作符
        FilterItem.CompareOp compareOp = filter.getCompareOp();

        // 根据比较操作符构建表达式
        switch (compareOp) {
            // Switching on a null compare op throws NullPointerException, so every item must carry
            // one.
            case NULL:
                expression.append("ISNULL(").append(field).append(")");
                break;
            case NOT_NULL:
                expression.append("NOTNULL(").append(field).append(")");
                break;
            case INCLUDE:
                // INCLUDE puts % on both sides, and quotes in the value are doubled first.
                // Example: O'Neil on table t, property name gives LIKE([t.name], '%O''Neil%').
                expression.append("LIKE(").append(field).append(", '%").append(escapeQuote(getFilterValue(filter))).append("%')");
                break;
            case NOT_INCLUDE:
                expression.append("NOTLIKE(").append(field).append(", '%").append(escapeQuote(getFilterValue(filter))).append("%')");
                break;
            case START_WITH:
                // The prefix forms put % only after the value and the suffix forms only before it;
                // the NOT variants mirror these with NOTLIKE.
                expression.append("LIKE(").append(field).append(", '").append(escapeQuote(getFilterValue(filter))).append("%')");
                break;
            case END_WITH:
                expression.append("LIKE(").append(field).append(", '%").append(escapeQuote(getFilterValue(filter))).append("')");
                break;
            case NOT_START_WITH:
                expression.append("NOTLIKE(").append(field).append(", '").append(escapeQuote(getFilterValue(filter))).append("%')");
                break;
            case NOT_END_WITH:
                expression.append("NOTLIKE(").append(field).append(", '%").append(escapeQuote(getFilterValue(filter))).append("')");
                break;
            case RELATIVE_DATE_RANGE:
                // 处理相对日期范围
                RelativeDateRange relativeDateRange = filter.getRelativeDateRange();
                // With no range object nothing is written for the condition, and only the item's
                // brackets remain.
                if (relativeDateRange != null) {
                    String[] dateRange = calculateRelativeDateRange(relativeDateRange);
                    // calculateRelativeDateRange always returns exactly two elements, so this
                    // check passes whenever a range is present.
                    if (dateRange.length == 2) {
                        // Both bounds are inclusive and are compared as quoted yyyy-MM-dd strings
                        // produced by formatDate.
                        expression.append("AND(").append(field).append(" >= '").append(dateRange[0]).append("'")
                                .append(", ").append(field).append(" <= '").append(dateRange[1]).append("')");
                    }
                }
                break;
            default:
                // Remaining ops use an infix symbol, and the value is appended as stored, without
                // the quoting or escaping the LIKE branches apply.
                expression.append(field).append(" ").append(getOperatorSymbol(compareOp)).append(" ").append(getFilterValue(filter));
                break;
        }

        // 处理右括号
        for (int i = 0; i < filter.getRightBracketCount(); i++) {
            expression.append(")");
        }

        return expression.toString();
    }

    /**
     * 获取过滤器的值
     */
    private String getFilterValue(FilterItem filter) {
        ValueMode valueMode = filter.getValueMode();

        // SystemVar and MacroVar values are only logged, and the stored value is still returned
        // and used as a literal.
        if (valueMode == ValueMode.SystemVar || valueMode == ValueMode.MacroVar) {
            // 系统变量和宏变量类型不支持，仅记录错误
            LogUtils.error("Unsupported value type: " + valueMode);
        }
        // 直接使用值
        return filter.getValue();
    }

    /**
     * 转义字符串字面量中的单引号
     */
    private String escapeQuote(String value) {
        // A null value stays null, so the LIKE branches then append the text null between the %
        // signs.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 获取比较操作符符号
     */
    private String getOperatorSymbol(FilterItem.CompareOp compareOp) {
        // Only these six ops have symbols; any other constant reaching here, such as one of the
        // LIKE-style ops, is written as its enum name.
        switch (compareOp) {
            case EQUAL:
                return "=";
            case NOT_EQUAL:
                return "<>";
            case GREATER:
                return ">";
            case GREATER_EQUAL:
                return ">=";
            case LESS:
                return "<";
            case LESS_EQUAL:
                return "<=";
            default:
                return compareOp.name();
        }
    }

    /**
     * 计算相对日期范围
     */
    private String[] calculateRelativeDateRange(RelativeDateRange relativeDateRange) {
        // 获取日期范围参数
        Integer whichPeriod = relativeDateRange.getWhichPeriod();
        Integer fromNowOn = relativeDateRange.getFromNowOn();
        boolean upToNow = relativeDateRange.isUpToNow();
        RelativeDateRange.RelativePeriodEnum period = relativeDateRange.getRelativePeriod();
        // An anchor in epoch milliseconds replaces the current time as the base for every bound
        // below.
        Long anchor = relativeDateRange.getAnchor();

        // 获取当前日期或锚点日期
        Calendar baseCalendar = Calendar.getInstance();
        if (anchor != null) {
            baseCalendar.setTimeInMillis(anchor);
        }

        String startDate;
        String endDate;

        // 根据日期范围类型计算起始日期和结束日期
        if (period != null) {
            // Week, Month and Year have their own helpers, while any other period value and a null
            // period both use the day helpers.
            switch (period) {
                case Week:
                    startDate = calculateWeekPeriodStartDate(baseCalendar, whichPeriod, fromNowOn);
                    endDate = calculateWeekPeriodEndDate(baseCalendar, whichPeriod, fromNowOn, upToNow);
                    break;
                case Month:
                    startDate = calculateMonthPeriodStartDate(baseCalendar, whichPeriod, fromNowOn);
                    endDate = calculateMonthPeriodEndDate(baseCalendar, whichPeriod, fromNowOn, upToNow);
                    break;
                case Year:
                    startDate = calculateYearPeriodStartDate(baseCalendar, whichPeriod, fromNowOn);
                    endDate = calculateYearPeriodEndDate(baseCalendar, whichPeriod, fromNowOn, upToNow);
                    break;
                default:
                    startDate = calculateDayPeriodStartDate(baseCalendar, whichPeriod, fromNowOn);
                    endDate = calculateDayPeriodEndDate(baseCalendar, whichPeriod, fromNowOn, upToNow);
                    break;
            }
        } else {
            // 默认按天计算
            startDate = calculateDayPeriodStartDate(baseCalendar, whichPeriod, fromNowOn);
            endDate = calculateDayPeriodEndDate(baseCalendar, whichPeriod, fromNowOn, upToNow);
        }

        // 返回起始日期和结束日期
        return new String[]{startDate, endDate};
    }

    /**
     * 计算天周期的开始日期
     */
    private String calculateDayPeriodStartDate(Calendar baseCalendar, Integer whichPeriod, Integer fromNowOn) {
        // Each helper clones the base so the start calculation cannot move the calendar that the
        // end calculation reads next.
        Calendar startCal = (Calendar) baseCalendar.clone();

        // whichPeriod wins and shifts start and end by the same amount, selecting one whole
        // period. A negative fromNowOn moves only the start back. Example: with base day D,
        // fromNowOn = -7 gives start D-7, and the end helper ignores the negative value, so the
        // end is D.
        if (whichPeriod != null) {
            // 使用 whichPeriod 计算
            startCal.add(Calendar.DAY_OF_YEAR, whichPeriod);
        } else if (fromNowOn != null && fromNowOn < 0){
            startCal.add(Calendar.DAY_OF_YEAR, fromNowOn);
        }

        return formatDate(startCal.getTime());
    }

    /**
     * 计算天周期的结束日期
     */
    private String calculateDayPeriodEndDate(Calendar baseCalendar, Integer whichPeriod, Integer fromNowOn, boolean upToNow) {
        Calendar endCal = (Calendar) baseCalendar.clone();

        // upToNow returns the unshifted base before whichPeriod or fromNowOn are applied, and in
        // the week, month and year helpers it also skips snapping to the period's end.
        if (upToNow) {
            // 截至当前，结束日期是基准日期
            return formatDate(endCal.getTime());
        } else if (whichPeriod != null) {
            // 使用 whichPeriod 计算
            endCal.add(Calendar.DAY_OF_YEAR, whichPeriod);
        } else if (fromNowOn != null && fromNowOn > 0){
            // Only a positive fromNowOn moves the end forward; example: fromNowOn = 3 from base D
            // gives end D+3 while the start stays D.
            endCal.add(Calendar.DAY_OF_YEAR, fromNowOn);
        }

        return formatDate(endCal.getTime());
    }

    /**
     * 计算周周期的开始日期
     */
    private String calculateWeekPeriodStartDate(Calendar baseCalendar, Integer whichPeriod, Integer fromNowOn) {
        Calendar startCal = (Calendar) baseCalendar.clone();
        // Monday is set as the first day so that setting DAY_OF_WEEK resolves inside a
        // Monday-to-Sunday week.
        startCal.setFirstDayOfWeek(Calendar.MONDAY);

        if (whichPeriod != null) {
            // 使用 whichPeriod 计算
            startCal.add(Calendar.WEEK_OF_YEAR, whichPeriod);
        } else if (fromNowOn != null && fromNowOn < 0){
            startCal.add(Calendar.WEEK_OF_YEAR, fromNowOn);
        }
        // Setting the day after the shift snaps the shifted date back to the Monday of its week.
        startCal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

        return formatDate(startCal.getTime());
    }

    /**
     * 计算周周期的结束日期
     */
    private String calculateWeekPeriodEndDate(Calendar baseCalendar, Integer whichPeriod, Integer fromNowOn, boolean upToNow) {
        Calendar endCal = (Calendar) baseCalendar.clone();
        endCal.setFirstDayOfWeek(Calendar.MONDAY);

        if (upToNow) {
            // 截至当前，结束日期是基准日期
            return formatDate(endCal.getTime());
        } else if (whichPeriod != null) {
            // 使用 whichPeriod 计算
            endCal.add(Calendar.WEEK_OF_YEAR, whichPeriod);
        } else if (fromNowOn != null && fromNowOn > 0){
            endCal.add(Calendar.WEEK_OF_YEAR, fromNowOn);
        }

        // With Monday (2) as first day this computes (2 + 5) % 7 + 1 = 1, which is
        // Calendar.SUNDAY, the last day of that Monday-based week.
        endCal.set(Calendar.DAY_OF_WEEK, (endCal.getFirstDayOfWeek() + 5) % 7 + 1);

        return formatDate(endCal.getTime());
    }

    /**
     * 计算月周期的开始日期
     */
    private String calculateMonthPeriodStartDate(Calendar baseCalendar, Integer whichPeriod, Integer fromNowOn) {
        Calendar startCal = (Calendar) baseCalendar.clone();

        if (whichPeriod != null) {
            // 使用 whichPeriod 计算
            startCal.add(Calendar.MONTH, whichPeriod);
        } else if (fromNowOn != null && fromNowOn < 0){
            startCal.add(Calendar.MONTH, fromNowOn);
        }
        // After the shift the start is snapped to day 1 of the resulting month.
        startCal.set(Calendar.DAY_OF_MONTH, 1);

        return formatDate(startCal.getTime());
    }

    /**
     * 计算月周期的结束日期
     */
    private String calculateMonthPeriodEndDate(Calendar baseCalendar, Integer whichPeriod, Integer fromNowOn, boolean upToNow) {
        Calendar endCal = (Calendar) baseCalendar.clone();

        if (upToNow) {
            // 截至当前，结束日期是基准日期
            return formatDate(endCal.getTime());
        } else if (whichPeriod != null) {
            // 使用 whichPeriod 计算
            endCal.add(Calendar.MONTH, whichPeriod);
        } else if (fromNowOn != null && fromNowOn > 0){
            endCal.add(Calendar.MONTH, fromNowOn);
        }

        // getActualMaximum gives the true month length, 28 to 31, for example 29 for February of a
        // leap year, so the end is the month's last day.
        endCal.set(Calendar.DAY_OF_MONTH, endCal.getActualMaximum(Calendar.DAY_OF_MONTH));

        return formatDate(endCal.getTime());
    }

    /**
     * 计算年周期的开始日期
     */
    private String calculateYearPeriodStartDate(Calendar baseCalendar, Integer whichPeriod, Integer fromNowOn) {
        Calendar startCal = (Calendar) baseCalendar.clone();

        if (whichPeriod != null) {
            // 使用 whichPeriod 计算
            startCal.add(Calendar.YEAR, whichPeriod);
        } else if (fromNowOn != null && fromNowOn < 0){
            startCal.add(Calendar.YEAR, fromNowOn);
        }
        // After the shift the start becomes the first day of the resulting year.
        startCal.set(Calendar.DAY_OF_YEAR, 1);

        return formatDate(startCal.getTime());
    }

    /**
     * 计算年周期的结束日期
     */
    private String calculateYearPeriodEndDate(Calendar baseCalendar, Integer whichPeriod, Integer fromNowOn, boolean upToNow) {
        Calendar endCal = (Calendar) baseCalendar.clone();

        if (upToNow) {
            // 截至当前，结束日期是基准日期
            return formatDate(endCal.getTime());
        } else if (whichPeriod != null) {
            // 使用 whichPeriod 计算
            endCal.add(Calendar.YEAR, whichPeriod);
        } else if (fromNowOn != null && fromNowOn > 0){
            endCal.add(Calendar.YEAR, fromNowOn);
        }

        // The last day of the year is 365 or 366 depending on leap years, again taken from
        // getActualMaximum.
        endCal.set(Calendar.DAY_OF_YEAR, endCal.getActualMaximum(Calendar.DAY_OF_YEAR));

        return formatDate(endCal.getTime());
    }

    /**
     * 格式化日期为字符串
     */
    private String formatDate(Date date) {
        // All bounds use the date-only pattern yyyy-MM-dd, so time of day is dropped from both
        // start and end.
        DateFormat sdf = QueryEngineUtils.getCachedDateFormat("yyyy-MM-dd");
        return sdf.format(date);
    }

    /**
     * 构建下推过滤条件表达式
     * 将 Set<IPushdownFilter> 转换为表达式字符串
     */
    public String buildPushdownFilterExpression(Set<IPushdownFilter> otherFilters) {
        // A null or empty set gives an empty string, matching the empty result of
        // buildNestedFilterExpression.
        if (otherFilters == null || otherFilters.isEmpty()) {
            return "";
        }

        List<String> expressions = new ArrayList<>();

        for (IPushdownFilter filter : otherFilters) {
            String expr = convertPushdownFilterToExpression(filter);
            // Null or blank conversions are skipped, so one unconvertible filter does not leave an
            // empty operand in the AND list.
            if (expr != null && !expr.trim().isEmpty()) {
                expressions.add(expr);
            }
        }

        // If every filter was skipped the result is empty instead of AND(). The set's iteration
        // order decides the order of operands.
        if (expressions.isEmpty()) {
            return "";
        }

        // 将所有过滤条件组合成 AND 逻辑
        return "AND(" + String.join(", ", expressions) + ")";
    }

    /**
     * 转换单个下推过滤条件为表达式字符串
     */
    private String convertPushdownFilterToExpression(IPushdownFilter filter) {
        // Conversion of each pushdown filter is done entirely by FilterExpressionHelper.
        return FilterExpressionHelper.convertSinglePushdownToExpression(filter);
    }

    /**
     * 将设计时数据类型转换为数值编码：字符串 1，数字 2，日期时间 3，其他 0
     */
    public static int getDataType(DesigningDataType dataType) {
        // A null data type throws NullPointerException at this switch; every unlisted type maps to
        // 0.
        switch (dataType) {
            case STRING:
                return 1;
            case NUMBER:
                return 2;
            case DATETIME:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * 根据表名查找对应的 AbstractEntity
     */
    public static AbstractEntity findEntityByName(DSMeta dsMeta, List<AbstractEntity> entities, String tableName) {
        List<DSMetaEntity> dsMetaEntities = dsMeta.getEntities();
        for (int i = 0; i < dsMetaEntities.size(); i++) {
            // The match is made on dsMeta's list, but the entity is taken from entities at the
            // same index, so both lists must share order and length. The first matching name wins.
            if (dsMetaEntities.get(i).getName().equals(tableName)) {
                return entities.get(i);
            }
        }
        // No match, including an empty metadata list, returns null.
        return null;
    }

    /**
     * Collects only the entities whose metadata name is in entityNames, keyed by that name, using
     * the same parallel-index rule as findEntityByName.
     */
    public static Map<String, AbstractEntity> buildUsedEntities(DSMeta dsMeta, List<AbstractEntity> entities, Set<String> entityNames) {
        List<DSMetaEntity> dsMetaEntities = dsMeta.getEntities();
        Map<String, AbstractEntity> usedEntities = new HashMap<>();
        for (int i = 0; i < dsMetaEntities.size(); i++) {
            if (entityNames.contains(dsMetaEntities.get(i).getName())) {
                // If two metadata entries share a name, the later index overwrites the earlier one
                // in the map.
                usedEntities.put(dsMetaEntities.get(i).getName(), entities.get(i));
            }
        }
        // Names with no matching metadata entry are simply absent, so the map can hold fewer keys
        // than entityNames.
        return usedEntities;
    }
}
