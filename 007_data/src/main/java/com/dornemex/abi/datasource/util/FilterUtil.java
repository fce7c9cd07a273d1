/*
 * Decides in memory whether one field value passes a discrete or continuous filter, choosing the
 * check by the filter's class. Discrete filters either match a wildcard condition on lowercased
 * text or look up the value's normalized text in the selected set. Continuous filters compare the
 * value with an optional floor and an optional ceiling. Both sides of every comparison are first
 * reduced to one encoding.
 */
package com.dornemex.abi.datasource.util;

import com.dornemex.abi.datasource.model.filter.AbstractUnderDSFilter;
import com.dornemex.abi.datasource.model.filter.UnderDSContinuousFilter;
import com.dornemex.abi.datasource.model.filter.UnderDSDiscreteFilter;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * 在内存中判断一个字段值是否满足不能下推到存储层的过滤条件
 */
public class FilterUtil {

    /**
     * Filter mode that switches a discrete filter from set lookup to wildcard matching.
     */
    private static final String WILDCARD = "WILDCARD";

    private FilterUtil() {
    }

    /**
     * A null or accept-all filter, or a filter of any other subclass, lets every value through.
     */
    public static boolean isMatchFilter(AbstractUnderDSFilter filter, Object value) {
        if (filter == null || filter.isAllAccepted()) {
            return true;
        }
        if (filter instanceof UnderDSDiscreteFilter) {
            return isMatchDiscrete((UnderDSDiscreteFilter) filter, value);
        }
        if (filter instanceof UnderDSContinuousFilter) {
            return isMatchContinuous((UnderDSContinuousFilter) filter, value);
        }
        return true;
    }

    private static boolean isMatchDiscrete(UnderDSDiscreteFilter filter, Object value) {
        if (WILDCARD.equals(filter.getFilterMode())) {
            if (filter.isWildcardNoEffectiveCondition()) {
                return true;
            }
            return isMatchWildcard(filter.getWildcardCondition(), filter.getWildcardValue(), value);
        }
        // Selected texts pass through toText with the same part value as the row value, so both
        // sides share one encoding.
        Set<String> selected = new HashSet<String>();
        if (filter.getSelected() != null) {
            for (String text : filter.getSelected()) {
                selected.add(toText(filter.getPartValue(), text));
            }
        }
        // XOR with the exclude flag: in include mode a hit passes, and in exclude mode only a miss
        // passes. A null value hits only if one of the selected entries was null.
        boolean hit = selected.contains(toText(filter.getPartValue(), value));
        return hit != filter.isExclude();
    }

    /**
     * 通配条件按不区分大小写比较，条件名未知时按包含处理
     */
    private static boolean isMatchWildcard(String condition, String wildcardValue, Object value) {
        // These two conditions come before the null guard because they are the only ones a null
        // value can satisfy.
        if ("IsNull".equals(condition)) {
            return value == null;
        }
        if ("IsNotNull".equals(condition)) {
            return value != null;
        }
        if (value == null) {
            return false;
        }
        // A fixed locale keeps case folding independent of the default locale; for example,
        // EastRegion with StartWith and pattern EAST passes.
        String text = toText(null, value).toLowerCase(Locale.ENGLISH);
        String pattern = wildcardValue.toLowerCase(Locale.ENGLISH);
        if ("Exclude".equals(condition)) {
            return !text.contains(pattern);
        } else if ("Equal".equals(condition)) {
            return text.equals(pattern);
        } else if ("NotEqual".equals(condition)) {
            return !text.equals(pattern);
        } else if ("StartWith".equals(condition)) {
            return text.startsWith(pattern);
        } else if ("NotStartWith".equals(condition)) {
            return !text.startsWith(pattern);
        } else if ("EndWith".equals(condition)) {
            return text.endsWith(pattern);
        } else if ("NotEndWith".equals(condition)) {
            return !text.endsWith(pattern);
        }
        return text.contains(pattern);
    }

    private static boolean isMatchContinuous(UnderDSContinuousFilter filter, Object value) {
        if (value == null) {
            return filter.isContainNull();
        }
        Integer lower = compare(value, filter.getFloor());
        // Fails below the floor, or on the floor when it is exclusive: with floor 10 exclusive,
        // value 10 compares as 0 and fails. A null comparison leaves this side open.
        if (lower != null && (lower < 0 || lower == 0 && !filter.isFloorInclusiveEffective())) {
            return false;
        }
        Integer upper = compare(value, filter.getCeiling());
        if (upper != null && (upper > 0 || upper == 0 && !filter.isCeilingInclusiveEffective())) {
            return false;
        }
        return true;
    }

    /**
     * 值与边界比较；没有边界或无法比较时返回null
     */
    private static Integer compare(Object value, Object bound) {
        if (bound == null) {
            return null;
        }
        if (bound instanceof Calendar) {
            // Against a date bound, a numeric value counts as epoch milliseconds; any other type
            // gives null, and the bound is skipped.
            Long millis = toMillis(value);
            return millis == null ? null : Long.compare(millis, ((Calendar) bound).getTimeInMillis());
        }
        if (bound instanceof BigDecimal) {
            try {
                // A value that is not a decimal is parsed from its trimmed text, so the text ' 12
                // ' compares as 12; unparseable text gives null.
                BigDecimal number = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
                return number.compareTo((BigDecimal) bound);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static Long toMillis(Object value) {
        if (value instanceof Calendar) {
            return ((Calendar) value).getTimeInMillis();
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return null;
    }

    /**
     * 值的文本形式：日期按过滤的日期部分编码，数字去掉末尾的0
     */
    private static String toText(UnderDSDiscreteFilter.PartValue partValue, Object value) {
        if (value == null) {
            return null;
        }
        // Dates are tested before the part-value check, so they are always normalized as
        // millisecond text, even with a null part value as in wildcard matching.
        Long millis = value instanceof Calendar || value instanceof Date ? toMillis(value) : null;
        if (millis != null) {
            return PushdownDateSelectTokenNormalizer.normalizeContinuousDateSelectToken(partValue, String.valueOf(millis));
        }
        if (partValue != null && value instanceof String) {
            return PushdownDateSelectTokenNormalizer.normalizeContinuousDateSelectToken(partValue, (String) value);
        }
        if (value instanceof BigDecimal) {
            // For example, 1.500 gives 1.5 and 1E+3 gives 1000, which matches selections written
            // without trailing zeros.
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value.toString();
    }
}
