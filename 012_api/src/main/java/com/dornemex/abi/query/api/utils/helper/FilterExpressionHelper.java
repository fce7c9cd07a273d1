/*
 * Turns pushdown filter objects into formula expression strings, one string per filter, where a
 * null result means no condition is pushed down for that filter. Both public entry points go
 * through one type dispatcher. It sends combination filters to a per-field OR/AND builder,
 * continuous filters to a numeric, date-select or date-range builder, and discrete filters to a
 * wildcard or select builder. These builders share helpers that add isnull/notnull wrappers, split
 * long IN lists by the member limit from QueryEngineUtils, and format dim() fields and values.
 * Every member is static and no mutable state is shared.
 */
package com.dornemex.abi.query.api.utils.helper;

import com.dornemex.abi.datasource.meta.DSFieldKey;
import com.dornemex.abi.datasource.model.filter.DetailCombinationFilter;
import com.dornemex.abi.datasource.model.filter.IPushdownFilter;
import com.dornemex.abi.datasource.model.filter.PushdownWildcardSqlExpressions;
import com.dornemex.abi.datasource.model.filter.UnderDSContinuousFilter;
import com.dornemex.abi.datasource.model.filter.UnderDSDiscreteFilter;
import com.dornemex.abi.datasource.model.filter.UnderDSDiscreteFilter.PartValue;
import com.dornemex.abi.datasource.util.PushdownDateSelectTokenNormalizer;
import com.dornemex.abi.query.api.utils.ExpressionStringEscape;
import com.dornemex.abi.query.api.utils.QueryEngineUtils;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 下推过滤条件相关的表达式转换及公式生成工具类。 <br>
 * 该类将 IPushdownFilter 过滤对象及其子类（如 DetailCombinationFilter、UnderDSDiscreteFilter、UnderDSContinuousFilter）转换为
 * ABI 公式表达式。 <br>
 * 支持单个过滤器及批量过滤器的表达式生成。 <br>
 */
public class FilterExpressionHelper {

    /**
     * 将单个 IPushdownFilter 过滤对象转换为 ABI 公式表达式。 <br>
     *
     * @param filter 需要转换的过滤对象
     * @return 对应的 ABI 表达式字符串
     */
    public static String convertSinglePushdownToExpression(IPushdownFilter filter) {
        // Unsupported filter types and a null filter both come back as null from the dispatcher.
        return convertPushdownFilterToExpression(filter);
    }

    /**
     * 构建下推过滤条件的表达式集合。 <br>
     * 支持多个 IPushdownFilter 对象，将其转换为对应的 ABI 表达式字符串集合。 <br>
     *
     * @param filters 下推过滤条件集合
     * @return 对应的 ABI 表达式字符串集合
     */
    public static List<String> buildPushdownFilterExpression(Set<IPushdownFilter> filters) {
        // Null or empty input yields null rather than an empty list, so callers must null-check
        // the result.
        if (filters == null || filters.isEmpty()) {
            return null;
        }
        // Null and blank expressions are dropped, so a non-empty input made only of unsupported
        // types returns an empty list. Result order follows the Set's iteration order.
        return filters.stream()
                .map(FilterExpressionHelper::convertPushdownFilterToExpression)
                .filter(expr -> expr != null && !expr.trim().isEmpty())
                .collect(Collectors.toList());
    }

    /**
     * 将 IPushdownFilter 过滤对象转换为 ABI 公式表达式。 <br>
     * <br>
     * 根据不同的过滤对象类型，调用相应的转换方法。 <br>
     *
     * @param filter 需要转换的过滤对象
     * @return 对应的 ABI 表达式字符串
     */
    private static String convertPushdownFilterToExpression(IPushdownFilter filter) {
        // A null filter fails every instanceof test and falls through to the null return.
        if (filter instanceof DetailCombinationFilter) {
            DetailCombinationFilter detailFilter = (DetailCombinationFilter) filter;
            return convertDetailCombinationFilterToExpression(detailFilter);
        } else if (filter instanceof UnderDSDiscreteFilter) {
            UnderDSDiscreteFilter discreteFilter = (UnderDSDiscreteFilter) filter;
            return convertUnderDSDiscreteFilterToExpression(discreteFilter);
        } else if (filter instanceof UnderDSContinuousFilter) {
            UnderDSContinuousFilter continuousFilter = (UnderDSContinuousFilter) filter;
            return convertUnderDsContinuousFilterToExpression(continuousFilter);
        }
        return null; // 其他类型过滤器暂不处理
    }

    /**
     * 将 UnderDsContinuousFilter 转换为 ABI 公式表达式。
     * <p>
     * 支持以下场景：
     * <ul>
     *     <li>日期字段：按日期模式（SELECT / RANGE / START_FROM / END_AT）生成表达式；
     *         未设置日期模式但上下限为 Calendar 时按 RANGE 处理。</li>
     *     <li>纯数值连续过滤：按 floor / ceiling 及边界包含规则生成比较表达式。</li>
     * </ul>
     * </p>
     *
     * @param continuousFilter 连续值下推过滤器
     * @return 生成的 ABI 表达式字符串，若无法生成返回 null
     */
    private static String convertUnderDsContinuousFilterToExpression(UnderDSContinuousFilter continuousFilter) {
        // Two field forms are built here: the numeric path uses the plain bracketed name, while
        // the date paths use the dim()-wrapped form when a date part is set.
        String fieldCode = "[" + continuousFilter.getField().toFullName() + "]";
        String field = buildDimFieldExpression(fieldCode, continuousFilter.getDateDimPartValue());

        String effectiveDateMode = continuousFilter.getEffectiveDateMode();
        // A filter counts as a date filter when a date mode is set or when either bound is a
        // Calendar.
        boolean isDateField = effectiveDateMode != null
                || continuousFilter.getFloor() instanceof Calendar
                || continuousFilter.getCeiling() instanceof Calendar;

        if (!isDateField && effectiveDateMode == null) {
            return buildNumericContinuousExpression(continuousFilter, fieldCode);
        }

        // With no mode but Calendar bounds, RANGE is assumed. For example, a Calendar floor with a
        // null ceiling goes to RANGE, and the range builder then returns null because a bound is
        // missing.
        String dateMode = isDateField && effectiveDateMode == null ? "RANGE" : effectiveDateMode;

        // SELECT applies its own null and exclude handling in postProcessContinuousDateSelect, so
        // it returns before the containNull wrap below.
        if ("SELECT".equals(dateMode)) {
            return buildContinuousDateSelectExpression(continuousFilter, field);
        }

        String expr = buildContinuousDateRangeExpression(continuousFilter, field, dateMode);
        // Null means a required bound is missing or the mode is not one of
        // RANGE/START_FROM/END_AT, and the filter is skipped.
        if (expr == null) {
            return null;
        }
        // 区间模式下 containNull=true 时用 isnull 包裹
        if (continuousFilter.isContainNull()) {
            return wrapContainNull(expr, field);
        }
        return expr;
    }

    /**
     * 若维度字段带时间维度，写成 {@code dim([字段], 'DATE_DAY')} 形式。
     */
    private static String buildDimFieldExpression(String fieldCode, PartValue dateDimPartValue) {
        // For example, "[t.d]" with DATE_DAY becomes "dim([t.d], 'DATE_DAY')".
        if (dateDimPartValue == null) {
            return fieldCode;
        }
        return String.format("dim(%s, '%s')", fieldCode, dateDimPartValue.name());
    }

    /**
     * 数值型连续字段：按模式（RANGE / AT_MOST / AT_LEAST）生成比较表达式；containNull 时再用 isnull 包一层。
     */
    private static String buildNumericContinuousExpression(UnderDSContinuousFilter f, String field) {
        String mode = f.getEffectiveNumericMode();
        boolean floorInclusive = f.isFloorInclusiveEffective();
        boolean ceilingInclusive = f.isCeilingInclusiveEffective();
        Object floorObj = f.getFloor();
        Object ceilObj = f.getCeiling();
        // A bound that is not a BigDecimal is treated as absent, and the modes below then return
        // null when they need it.
        BigDecimal floor = floorObj instanceof BigDecimal ? (BigDecimal) floorObj : null;
        BigDecimal ceiling = ceilObj instanceof BigDecimal ? (BigDecimal) ceilObj : null;

        String core;
        if ("RANGE".equals(mode)) {
            if (floor == null || ceiling == null) {
                return null;
            }
            String op1 = floorInclusive ? " >= " : " > ";
            String op2 = ceilingInclusive ? " <= " : " < ";
            // Example: field [a], floor 10 inclusive, ceiling 20 exclusive gives "AND([a] >= 10,
            // [a] < 20)". Numbers are written with BigDecimal.toString.
            core = "AND(" + field + op1 + floor + ", " + field + op2 + ceiling + ")";
        } else if ("AT_MOST".equals(mode)) {
            if (ceiling == null) {
                return null;
            }
            String op2 = ceilingInclusive ? " <= " : " < ";
            core = field + op2 + ceiling;
        } else if ("AT_LEAST".equals(mode)) {
            if (floor == null) {
                return null;
            }
            String op1 = floorInclusive ? " >= " : " > ";
            core = field + op1 + floor;
        } else {
            // An unknown or null numeric mode produces no expression.
            return null;
        }
        if (core == null) {
            return null;
        }
        // Example: "[a] >= 10" with containNull becomes "OR([a] >= 10, isnull([a]))", so null rows
        // also pass.
        if (f.isContainNull()) {
            return wrapContainNull(core, field);
        }
        return core;
    }

    /**
     * 日期连续字段按可配置模式生成范围过滤表达式（数字字段不参与此方法）。
     */
    private static String buildContinuousDateRangeExpression(UnderDSContinuousFilter cf, String field,
                                                             String dateMode) {
        PartValue pv = cf.getDateDimPartValue();
        // The part name, or null, tells QueryEngineUtils how to turn each bound's epoch millis
        // into an int comparable with the field.
        String dimPart = pv == null ? null : pv.name();
        Calendar floor = cf.getFloor() instanceof Calendar ? (Calendar) cf.getFloor() : null;
        Calendar ceiling = cf.getCeiling() instanceof Calendar ? (Calendar) cf.getCeiling() : null;

        if ("RANGE".equals(dateMode)) {
            if (floor == null || ceiling == null) {
                return null;
            }
            int lower = QueryEngineUtils.formatMillisAsDimComparableInt(dimPart, floor.getTimeInMillis());
            int upper = QueryEngineUtils.formatMillisAsDimComparableInt(dimPart, ceiling.getTimeInMillis());
            // Date bounds are always inclusive here. The inclusive flags that the numeric path
            // uses are not consulted.
            return "AND(" + field + " >= " + lower + ", " + field + " <= " + upper + ")";
        }
        if ("START_FROM".equals(dateMode)) {
            if (floor == null) {
                return null;
            }
            int lower = QueryEngineUtils.formatMillisAsDimComparableInt(dimPart, floor.getTimeInMillis());
            return field + " >= " + lower;
        }
        if ("END_AT".equals(dateMode)) {
            if (ceiling == null) {
                return null;
            }
            int upper = QueryEngineUtils.formatMillisAsDimComparableInt(dimPart, ceiling.getTimeInMillis());
            return field + " <= " + upper;
        }
        return null;
    }

    /**
     * dateSelect 空 selectedDates 时：排除模式 / 全选 → {@code null}（跳过下推）；仅包含模式 → {@code 1<>1}
     */
    private static String selectEmptyDatesExpression(UnderDSContinuousFilter cf) {
        // Excluding nothing, or selecting everything, needs no condition. Including nothing must
        // match no row, hence the always-false "1<>1".
        if (cf.isDateSelectExclude() || cf.isFullValue()) {
            return null;
        }
        return "1<>1";
    }

    /**
     * 日期选择（dateSelect）：按 selectedDates 生成等值 / IN 表达式；空值成员用 isnull / notnull 处理。
     */
    private static String buildContinuousDateSelectExpression(UnderDSContinuousFilter cf, String field) {
        List<String> dates = cf.getSelectedDates();
        if (dates == null || dates.isEmpty()) {
            return selectEmptyDatesExpression(cf);
        }
        PartValue pv = cf.getDateDimPartValue();
        boolean containsDateNull = false;
        List<String> sqlValues = new ArrayList<>(dates.size());
        for (String d : dates) {
            // An empty date token stands for the null member and is not turned into a value.
            if (StringUtils.isEmpty(d)) {
                containsDateNull = true;
                continue;
            }
            String norm = PushdownDateSelectTokenNormalizer.normalizeContinuousDateSelectToken(pv, d);
            // A token that the normalizer reduces to empty is also counted as the null member.
            if (StringUtils.isEmpty(norm)) {
                containsDateNull = true;
                continue;
            }
            sqlValues.add(norm);
        }

        if (sqlValues.isEmpty()) {
            if (!containsDateNull) {
                return selectEmptyDatesExpression(cf);
            }
            // Only the null member was selected: include mode keeps null rows and exclude mode
            // keeps non-null rows, and the result is still post-processed.
            String onlyNull = cf.isDateSelectExclude() ? "notnull(" + field + ")" : "isnull(" + field + ")";
            return postProcessContinuousDateSelect(onlyNull, field, cf);
        }

        String inEqInclude;
        // One value uses equality. Two or more go through the batched IN builder, which needs at
        // least one value.
        if (sqlValues.size() == 1) {
            inEqInclude = field + " = " + sqlValues.get(0);
        } else {
            int limit = QueryEngineUtils.getInMemberLimit();
            inEqInclude = buildInExpressionSplit(field, sqlValues, limit);
        }

        // When the null member is selected, null rows are added to the include match with OR
        // isnull.
        String includeExpr = containsDateNull ? "OR(" + inEqInclude + ", isnull(" + field + "))" : inEqInclude;

        boolean exclude = cf.isDateSelectExclude();
        String result;
        if (!exclude) {
            result = includeExpr;
        } else {
            // Exclude without a null member negates the plain match. For example, values a and b
            // give "NOT(IN(f, a, b))", and a single value a gives "f <> a".
            if (!containsDateNull) {
                if (sqlValues.size() == 1) {
                    result = field + " <> " + sqlValues.get(0);
                } else {
                    result = "NOT(" + inEqInclude + ")";
                }
            } else {
                // Exclude with a null member negates the whole include expression, including its
                // isnull part.
                result = "NOT(" + includeExpr + ")";
            }
        }
        // Null-row handling is layered on last and depends on the exclude and containNull flags.
        return postProcessContinuousDateSelect(result, field, cf);
    }

    /**
     * dateSelect 最终处理：排除且含空值时追加 isnull；排除时追加 notnull；含空值时追加 isnull。
     */
    private static String postProcessContinuousDateSelect(String result, String field, UnderDSContinuousFilter cf) {
        if (result == null) {
            return null;
        }
        // Exclusion combined with containNull keeps the null rows.
        if (cf.isDateSelectExclude() && cf.isContainNull()) {
            // NOT(...) cannot match rows where the field is null, so the OR isnull wrapper puts
            // them back.
            return wrapContainNull(result, field);
        }
        if (cf.isDateSelectExclude()) {
            // Exclude without containNull adds an explicit notnull, so null rows are removed.
            return wrapExclude(result, field);
        }
        if (cf.isContainNull()) {
            return wrapContainNull(result, field);
        }
        return result;
    }

    private static String wrapExclude(String expr, String field) {
        return "AND(" + expr + ", notnull(" + field + "))";
    }

    private static String wrapContainNull(String expr, String field) {
        return "OR(" + expr + ", isnull(" + field + "))";
    }

    /**
     * 将 sqlValues 分批，每批生成一个 IN 子句，多批用 OR 连接。
     */
    private static String buildInExpressionSplit(String field, List<String> sqlValues, int limit) {
        int totalSize = sqlValues.size();
        // A limit of zero or less puts all values into one IN clause.
        int actualLimit = limit <= 0 ? totalSize : limit;
        List<String> inClauses = new ArrayList<>();
        // Example: 5 values with limit 2 give batches [0,2), [2,4) and [4,5), producing "OR(IN(f,
        // v1, v2), IN(f, v3, v4), IN(f, v5))".
        for (int i = 0; i < totalSize; i += actualLimit) {
            int end = Math.min(i + actualLimit, totalSize);
            List<String> batch = sqlValues.subList(i, end);
            String joined = String.join(", ", batch);
            inClauses.add("IN(" + field + ", " + joined + ")");
        }
        if (inClauses.size() > 1) {
            return "OR(" + String.join(", ", inClauses) + ")";
        }
        // With an empty list, inClauses stays empty and get(0) throws. Both callers pass at least
        // two values.
        return inClauses.get(0);
    }

    /**
     * 将 UnderDsDiscreteFilter 转换为 ABI 公式表达式。 <br>
     * <br>
     * 该过滤器用于指定字段在离散值集合上的过滤条件。 <br>
     *
     * @param discreteFilter 离散值过滤对象
     * @return 对应的 ABI 表达式字符串
     */

    private static String convertUnderDSDiscreteFilterToExpression(UnderDSDiscreteFilter discreteFilter) {
        // filterMode 为空时回退为 SELECT
        String discreteMode = discreteFilter.getFilterMode();
        // A null or empty mode is treated as SELECT.
        if (discreteMode == null || discreteMode.isEmpty()) {
            discreteMode = "SELECT";
        }

        // 通配符模式：优先依据 filterMode 处理
        if ("WILDCARD".equals(discreteMode)) {
            // 无有效通配条件时不下推
            if (discreteFilter.isWildcardNoEffectiveCondition()) {
                return null;
            }
            String field = "[" + discreteFilter.getField().toFullName() + "]";
            PartValue wpv = discreteFilter.getPartValue();
            // The wildcard field is dim()-wrapped only when a date part is set. The condition and
            // value are handed to PushdownWildcardSqlExpressions unchanged.
            if (wpv != null) {
                field = buildDimFieldExpression(field, wpv);
            }
            return PushdownWildcardSqlExpressions.build(field, discreteFilter.getWildcardCondition(), discreteFilter.getWildcardValue());
        }

        List<String> selected = discreteFilter.getSelected();
        // A null selection is treated as empty, so the rules below still apply.
        if (selected == null) {
            selected = new ArrayList<>();
        }

        // ① 全选 + 排除：恒假 1 = 0
        if (discreteFilter.isFullValue() && discreteFilter.isExclude()) {
            // This check runs before the empty-selection check, so full value plus exclude always
            // gives "1 = 0", even with an empty selection.
            return "1 = 0";
        }
        // ② 排除 + 无选项：无需额外条件
        if (selected.isEmpty() && discreteFilter.isExclude()) {
            return null;
        }
        // ③ 包含 + 无选项：恒假 1<>1
        if (selected.isEmpty()) {
            // Include with nothing selected must match no row.
            return "1<>1";
        }
        // ④ 包含 + 全选：无需过滤
        if (discreteFilter.isFullValue()) {
            // Include with everything selected needs no condition.
            return null;
        }

        // 数据部分 Part + 字段拼装
        PartValue partValue = discreteFilter.getPartValue();
        String field = "[" + discreteFilter.getField().toFullName() + "]";
        // The field is compared as dim([field], 'PART') when a part value is set, so values must
        // be in that part's form.
        String formatField = formatDataPart(field, partValue);

        // 区分空值成员与非空成员，非空成员按数据片段格式化
        boolean containsNullMember = false;
        List<String> nonNullFormatted = new ArrayList<>();
        // Without a part value, the string selection is used: an empty string marks the null
        // member, and every other value is quoted and escaped by formatValue.
        if (partValue == null) {
            for (String s : selected) {
                if (StringUtils.isEmpty(s)) {
                    containsNullMember = true;
                    continue;
                }
                nonNullFormatted.add(formatValue(s, partValue));
            }
        } else {
            // With a part value, only the BigDecimal selection is read. A null element marks the
            // null member, and a null list leaves both the values and the null flag empty.
            List<BigDecimal> bds = discreteFilter.getSelectedBigDecimal();
            if (bds != null) {
                for (BigDecimal bd : bds) {
                    if (bd == null) {
                        containsNullMember = true;
                        continue;
                    }
                    nonNullFormatted.add(formatValue(bd, partValue));
                }
            }
        }

        // If no value remains and no null member was seen, include gives "1<>1" and exclude gives
        // "1 = 0".
        if (nonNullFormatted.isEmpty()) {
            if (containsNullMember) {
                return discreteFilter.isExclude() ? "notnull(" + formatField + ")" : "isnull(" + formatField + ")";
            }
            return discreteFilter.isExclude() ? "1 = 0" : "1<>1";
        }

        // ⑤ 包含 + 单个值 / 排除 + 单个值
        if (nonNullFormatted.size() == 1) {
            String v = nonNullFormatted.get(0);
            String matchNonNull = formatField + " = " + v;
            String includeExpr = containsNullMember ? "OR(" + matchNonNull + ", isnull(" + formatField + "))" : matchNonNull;
            if (!discreteFilter.isExclude()) {
                return includeExpr;
            }
            if (!containsNullMember) {
                return formatField + " <> " + v;
            }
            return "NOT(" + includeExpr + ")";
        }

        // ⑥ 包含 + 多个值 / 排除 + 多个值
        int limit = QueryEngineUtils.getInMemberLimit();
        String matchNonNull = buildInExpressionSplit(formatField, nonNullFormatted, limit);
        String includeExpr = containsNullMember ? "OR(" + matchNonNull + ", isnull(" + formatField + "))" : matchNonNull;
        if (!discreteFilter.isExclude()) {
            return includeExpr;
        }
        if (!containsNullMember) {
            // Without a null member, exclude negates only the IN match. With one, the isnull part
            // is negated too, which keeps null rows out.
            return "NOT(" + matchNonNull + ")";
        }
        return "NOT(" + includeExpr + ")";
    }

    /**
     * 将 DetailCombinationFilter 转换为 ABI 公式表达式。 <br>
     * <br>
     * 该过滤器用于多字段组合过滤条件。 <br>
     *
     * @param detailFilter 多字段组合过滤对象
     * @return 对应的 ABI 表达式字符串
     */
    private static String convertDetailCombinationFilterToExpression(DetailCombinationFilter detailFilter) {
        // The i-th item visited in the Set is paired with fields.get(i), so there must be no more
        // items than fields or get throws. The pairing follows the Set's iteration order.
        List<DSFieldKey> fields = detailFilter.getFields();
        Set<List<String>> items = detailFilter.getItems();
        int index = 0;
        // Example: fields A and B with items ["x","y"] and ["z"] give "AND(OR([A] = 'x', [A] =
        // 'y'), OR([B] = 'z'))". An empty item set gives "AND()".
        StringBuilder expression = new StringBuilder("AND(");
        for (List<String> item : items) {
            if (index > 0) {
                expression.append(", ");
            }
            DSFieldKey fieldKey = fields.get(index++);
            if (!item.isEmpty()) {
                expression.append("OR(");
                for (int j = 0; j < item.size(); j++) {
                    if (j > 0) {
                        expression.append(", ");
                    }
                    expression.append("[").append(fieldKey.toFullName()).append("]");
                    String cell = item.get(j);
                    // Each cell is compared as an escaped string literal, whatever the field's
                    // type.
                    expression.append(" = '")
                            .append(ExpressionStringEscape.escapeStringLiteralForExpression(cell))
                            .append("'");
                }
                expression.append(")");
            } else {
                // An item with no values makes its term false, and with it the whole AND.
                expression.append("1 = 0");
            }
        }
        return expression.append(")").toString();
    }

    /**
     * 根据数据片段（PartValue）格式化字段值。 <br>
     * <br>
     * 支持日期、年份、季度、月份等格式化场景。 <br>
     *
     * @param select   待格式化的值对象
     * @param dataPart 数据片段类型
     * @return 格式化后的字符串表达式
     */
    private static String formatValue(Object select, PartValue dataPart) {
        if (dataPart != null && (select instanceof BigDecimal)) {
            // A BigDecimal of at most 8 characters is taken as an already-formatted part value,
            // for example 202405 for DATE_YM. Longer values are read as epoch millis.
            if (select.toString().length() <= 8) {
                return formatDataValue(select.toString(), dataPart);
            }
            BigDecimal value = (BigDecimal) select;
            // Calendar.getInstance uses the JVM's default time zone and locale, so the extracted
            // parts depend on them.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(value.longValue());

            // 根据dataPart格式化
            switch (dataPart) {
                case DATE_YEAR:
                    return String.valueOf(calendar.get(Calendar.YEAR));
                case DATE_QUARTER:
                    int month = calendar.get(Calendar.MONTH);
                    // Calendar months are 0-based. For example, May gives 4, and 4/3+1 gives
                    // quarter 2.
                    return String.valueOf((month / 3) + 1);
                case DATE_MONTH:
                    return String.valueOf(calendar.get(Calendar.MONTH) + 1);
                case DATE_DAY:
                    return String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
                case DATE_YQ:
                    int year = calendar.get(Calendar.YEAR);
                    int quarter = calendar.get(Calendar.MONTH) / 3 + 1;
                    // Example: year 2024, quarter 2 gives "20242". The year is padded to four
                    // digits.
                    return String.format("%04d%d", year, quarter);
                case DATE_YM:
                    // Example: May 2024 gives "202405".
                    return String.format("%04d%02d",
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH) + 1);
                case DATE_YMD:
                    return String.format("%04d%02d%02d",
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH) + 1,
                            calendar.get(Calendar.DAY_OF_MONTH));
                default:
                    // Any other part gives an unquoted yyyy-MM-dd date string.
                    return formatDate(calendar.getTime());
            }
        } else if (select == null) {
            // A null value becomes an empty quoted literal.
            return "''";
        }
        // Anything else, including a BigDecimal with no part value, becomes a quoted, escaped
        // string literal.
        return "'" + ExpressionStringEscape.escapeStringLiteralForExpression(String.valueOf(select)) + "'";
    }

    /**
     * 根据数据片段规则格式化字符串日期。 <br>
     * <p>
     * 年季度、季度直接返回原值，其余按维度日期格式转换。 <br>
     *
     * @param selectString 待格式化的字符串
     * @param dataPart     日期片段类型
     * @return 格式化后的字符串
     */
    private static String formatDataValue(String selectString, PartValue dataPart) {
        // Quarter-style values are returned unchanged before any format lookup.
        if(dataPart == PartValue.DATE_YQ || dataPart == PartValue.DATE_QUARTER){
            return selectString;
        }

        // 月份处理：使用DateFormat格式化月份
        String javaFormat = QueryEngineUtils.getDimDateFormat(dataPart.name());
        // Only formats containing MM, dd or Q are re-rendered. All other values fall through to
        // the raw string.
        if (javaFormat != null && (javaFormat.contains("MM") || javaFormat.contains("dd") || javaFormat.contains("Q"))) {
            try {
                // 将Q替换为M，然后使用缓存的DateFormat进行格式转换
                String newFormat = javaFormat.replace("Q", "M");
                // The value is parsed with the derived pattern and then formatted again with the
                // cached formatter for that pattern.
                Date date = QueryEngineUtils.formatDate(selectString, newFormat);
                DateFormat cachedDateFormat = QueryEngineUtils.getCachedDateFormat(newFormat);
                return cachedDateFormat.format(date);
            } catch (ParseException e) {
                // On a parse failure the error is logged and the raw input is returned below.
                LogUtil.error("处理月份过滤条件失败", e);
            }
        }

        return selectString;
    }

    /**
     * 格式化数据片段表达式（如包含 dim 函数）。 <br>
     *
     * @param field    字段表达式
     * @param dataPart 数据片段类型
     * @return 格式化后的表达式
     */
    private static String formatDataPart(String field, PartValue dataPart) {
        // 日期型数据使用 dim 函数
        if (dataPart == null) {
            // Without a part value the bare bracketed field is used. Otherwise the output matches
            // buildDimFieldExpression.
            return field;
        }
        return String.format("dim(%s, '%s')", field, dataPart.name());
    }

    /**
     * 将 Date 格式化为 yyyy-MM-dd 字符串。 <br>
     *
     * @param date 需要格式化的时间对象
     * @return 格式化后的日期字符串
     */
    private static String formatDate(Date date) {
        // The formatter comes from QueryEngineUtils' cache, keyed by pattern.
        DateFormat sdf = QueryEngineUtils.getCachedDateFormat("yyyy-MM-dd");
        return sdf.format(date);
    }
}
