/*
 * Converts pushdown-layer discrete and continuous filters into lists of design-time FilterItem
 * conditions on a single model property. Discrete filters go through mapDiscrete, which either
 * builds one wildcard condition via mapWildcardCondition or turns a member selection into
 * IN/NOT_IN over a JSON-encoded value set. Continuous filters go through mapContinuous, which
 * dispatches to the date-select, date-range or numeric branch. Every item is created by
 * newAppointedConst, and null handling adds an extra NULL or NOT_NULL item, linked through the
 * logicOp set on the item before it. The class holds no state, and several branches return an
 * empty list when a required bound or value is missing.
 */
package com.dornemex.abi.data.util.direct;

import com.dornemex.abi.data.model.designtime.CompareType;
import com.dornemex.abi.data.model.designtime.FilterItem;
import com.dornemex.abi.data.model.designtime.ValueMode;
import com.dornemex.abi.datasource.model.filter.UnderDSContinuousFilter;
import com.dornemex.abi.datasource.model.filter.UnderDSDiscreteFilter;
import com.dornemex.abi.datasource.util.PushdownDateSelectTokenNormalizer;
import com.dornemex.abi.util.JsonUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 将下推层（Pushdown filter）的筛选条件映射为数据模型设计态的 {@link FilterItem} 列表。
 */
public final class PushdownToMdFilterItemMapper {

    /**
     * Private constructor, since the class only exposes static methods and is never instantiated.
     */
    private PushdownToMdFilterItemMapper() {
    }

    /**
     * 通配符条件名到 compareOp 的映射；空或未知条件按 INCLUDE 处理。
     */
    public static FilterItem.CompareOp mapWildcardCondition(String wildcardCondition) {
        // The guard is needed because a Java switch on a null String throws NullPointerException;
        // empty input falls back to INCLUDE, the same as any unrecognized name such as "Contains"
        // in the default branch.
        if (wildcardCondition == null || wildcardCondition.isEmpty()) {
            return FilterItem.CompareOp.INCLUDE;
        }
        switch (wildcardCondition) {
            case "Include":
                return FilterItem.CompareOp.INCLUDE;
            case "Exclude":
                return FilterItem.CompareOp.NOT_INCLUDE;
            case "Equal":
                return FilterItem.CompareOp.EQUAL;
            case "NotEqual":
                return FilterItem.CompareOp.NOT_EQUAL;
            case "StartWith":
                return FilterItem.CompareOp.START_WITH;
            case "NotStartWith":
                return FilterItem.CompareOp.NOT_START_WITH;
            case "EndWith":
                return FilterItem.CompareOp.END_WITH;
            case "NotEndWith":
                return FilterItem.CompareOp.NOT_END_WITH;
            case "IsNull":
                return FilterItem.CompareOp.NULL;
            case "IsNotNull":
                return FilterItem.CompareOp.NOT_NULL;
            default:
                return FilterItem.CompareOp.INCLUDE;
        }
    }

    /**
     * 成员筛选（明细 SELECT / 通配 WILDCARD）→ {@link FilterItem}；空串成员作为空值条件单独追加。
     */
    public static List<FilterItem> mapDiscrete(UnderDSDiscreteFilter discreteFilter, String dmPropertyName) {
        // A missing mode defaults to SELECT, and any mode other than WILDCARD, including unknown
        // ones, takes the member-selection path below.
        String mode = discreteFilter.getFilterMode();
        if (mode == null || mode.isEmpty()) {
            mode = "SELECT";
        }
        if ("WILDCARD".equals(mode)) {
            // A wildcard filter without an effective condition yields no items at all, not an
            // INCLUDE item with an empty value.
            if (discreteFilter.isWildcardNoEffectiveCondition()) {
                return Collections.emptyList();
            }
            FilterItem.CompareOp op = mapWildcardCondition(discreteFilter.getWildcardCondition());
            FilterItem filterItem = newAppointedConst(dmPropertyName);
            filterItem.setCompareOp(op);
            // The wildcard value is only copied when the chosen op needs a compared value, so
            // value-less ops leave the value unset.
            if (!op.isComparedValueNeedless()) {
                filterItem.setValue(discreteFilter.getWildcardValue());
            }
            return Collections.singletonList(filterItem);
        }
        List<String> selectedValues = discreteFilter.getSelected();
        // A null selection is treated as empty, which still produces a single IN or NOT_IN item
        // whose value is an empty JSON array.
        if (selectedValues == null) {
            selectedValues = Collections.emptyList();
        }
        List<FilterItem> newSubFilterItems = new ArrayList<>();
        FilterItem filterItem = newAppointedConst(dmPropertyName);
        if (discreteFilter.isExclude()) {
            filterItem.setCompareOp(FilterItem.CompareOp.NOT_IN);
        }
        else {
            filterItem.setCompareOp(FilterItem.CompareOp.IN);
        }
        boolean hasNullValue = false;
        // LinkedHashSet drops duplicates but keeps first-seen order, and empty-string members only
        // raise the null flag; e.g. ["a","","b","a"] gives the value ["a","b"] with hasNullValue
        // true.
        Set<String> selectedFilterItemValues = new LinkedHashSet<>();
        for (String selectedValue : selectedValues) {
            if ("".equals(selectedValue)) {
                hasNullValue = true;
                continue;
            }
            selectedFilterItemValues.add(selectedValue);
        }
        filterItem.setValue(JsonUtil.encodeToString(selectedFilterItemValues));
        newSubFilterItems.add(filterItem);
        // The logicOp on the first item joins it to the following null item. Include ["a",""]
        // gives IN ["a"] OR NULL; exclude ["a",""] gives NOT_IN ["a"] AND NOT_NULL.
        if (hasNullValue) {
            FilterItem nullValueFilterItem = newAppointedConst(dmPropertyName);
            if (discreteFilter.isExclude()) {
                filterItem.setLogicOp(FilterItem.LogicOp.AND);
                nullValueFilterItem.setCompareOp(FilterItem.CompareOp.NOT_NULL);
            }
            else {
                filterItem.setLogicOp(FilterItem.LogicOp.OR);
                nullValueFilterItem.setCompareOp(FilterItem.CompareOp.NULL);
            }
            newSubFilterItems.add(nullValueFilterItem);
        }
        return newSubFilterItems;
    }

    /**
     * 数值或日期连续筛选（UnderDSContinuousFilter）→ {@link FilterItem} 列表。
     */
    public static List<FilterItem> mapContinuous(UnderDSContinuousFilter continuousFilter,
                                                 String dmPropertyName) {
        // When the filter accepts everything, no condition is emitted.
        if (continuousFilter.isAllAccepted()) {
            return Collections.emptyList();
        }
        String effectiveDateMode = continuousFilter.getEffectiveDateMode();
        // With no date mode set, a Calendar floor or ceiling still marks the filter as a date
        // range and is handled as RANGE; non-Calendar bounds with no date mode go to the numeric
        // branch.
        boolean legacyDateRange = effectiveDateMode == null
                && (continuousFilter.getFloor() instanceof Calendar || continuousFilter.getCeiling() instanceof Calendar);
        if (effectiveDateMode != null || legacyDateRange) {
            String dateMode = legacyDateRange ? "RANGE" : effectiveDateMode;
            if ("SELECT".equals(dateMode)) {
                return mapContinuousDateSelect(continuousFilter, dmPropertyName);
            }
            List<FilterItem> rangeItems = mapContinuousDateRange(continuousFilter, dmPropertyName, dateMode);
            // An empty range result is returned as is, so containNull never produces a lone NULL
            // condition when the range had no usable bounds.
            if (rangeItems.isEmpty()) {
                return rangeItems;
            }
            if (continuousFilter.isContainNull()) {
                List<FilterItem> nullOnly = Collections.singletonList(newNullFilterItem(dmPropertyName));
                return FilterItem.appendFilterItem(rangeItems, nullOnly, FilterItem.LogicOp.OR);
            }
            return rangeItems;
        }
        return mapNumericContinuous(continuousFilter, dmPropertyName);
    }

    /**
     * 日期成员枚举（SELECT）→ {@link FilterItem} 列表。
     */
    private static List<FilterItem> mapContinuousDateSelect(UnderDSContinuousFilter cf, String dmPropertyName) {
        // With no selected dates, a selection that is neither full nor exclude becomes an explicit
        // IN with an empty JSON set; full or exclude selections produce no items.
        List<String> dates = cf.getSelectedDates();
        if (dates == null || dates.isEmpty()) {
            if ((!cf.isFullValue()) && (!cf.isDateSelectExclude())) {
                FilterItem emptyIn = newAppointedConst(dmPropertyName);
                emptyIn.setCompareOp(FilterItem.CompareOp.IN);
                emptyIn.setValue(JsonUtil.encodeToString(Collections.<String>emptySet()));
                return Collections.singletonList(emptyIn);
            }
            return Collections.emptyList();
        }
        UnderDSDiscreteFilter.PartValue pv = cf.getDateDimPartValue();
        Set<String> normalized = new LinkedHashSet<>();
        for (String d : dates) {
            // Each raw token is normalized against the date dimension part value, and the set
            // collapses tokens that normalize to the same string.
            normalized.add(PushdownDateSelectTokenNormalizer.normalizeContinuousDateSelectToken(pv, d));
        }
        FilterItem main = newAppointedConst(dmPropertyName);
        main.setValue(JsonUtil.encodeToString(normalized));
        // An exclude selection also excludes nulls: NOT_IN is ANDed with NOT_NULL. When null is
        // accepted, NOT_IN is ORed with NULL instead.
        if (cf.isDateSelectExclude()) {
            main.setCompareOp(FilterItem.CompareOp.NOT_IN);
            // When null is accepted, no NOT_NULL item is added; the result is NOT_IN joined with
            // NULL by OR.
            if (cf.isContainNull()) {
                List<FilterItem> excludeCore = new ArrayList<>(1);
                excludeCore.add(main);
                return FilterItem.appendFilterItem(excludeCore,
                        Collections.singletonList(newNullFilterItem(dmPropertyName)), FilterItem.LogicOp.OR);
            }
            FilterItem notNullItem = newAppointedConst(dmPropertyName);
            notNullItem.setCompareOp(FilterItem.CompareOp.NOT_NULL);
            main.setLogicOp(FilterItem.LogicOp.AND);
            List<FilterItem> pair = new ArrayList<>(2);
            pair.add(main);
            pair.add(notNullItem);
            return pair;
        }
        // Include selection: IN over the normalized tokens, ORed with NULL only when containNull
        // is set.
        main.setCompareOp(FilterItem.CompareOp.IN);
        List<FilterItem> core = new ArrayList<>(1);
        core.add(main);
        if (cf.isContainNull()) {
            return FilterItem.appendFilterItem(core, Collections.singletonList(newNullFilterItem(dmPropertyName)),
                    FilterItem.LogicOp.OR);
        }
        return core;
    }

    /**
     * RANGE / START_FROM / END_AT 日期连续条件，以毫秒时间戳作为比较值。
     */
    private static List<FilterItem> mapContinuousDateRange(UnderDSContinuousFilter cf,
                                                           String dmPropertyName,
                                                           String dateMode) {
        // Bounds that are not Calendar instances are treated as absent, which sends the matching
        // mode to its empty-list return.
        Calendar floorCal = cf.getFloor() instanceof Calendar ? (Calendar) cf.getFloor() : null;
        Calendar ceilCal = cf.getCeiling() instanceof Calendar ? (Calendar) cf.getCeiling() : null;
        List<FilterItem> items = new ArrayList<>(2);
        if ("RANGE".equals(dateMode)) {
            // RANGE requires both ends; a one-sided range yields an empty list rather than a
            // half-open condition.
            if (floorCal == null || ceilCal == null) {
                return Collections.emptyList();
            }
            // Compared values are epoch milliseconds from getTimeInMillis as decimal strings; a
            // Calendar one second after the epoch gives "1000".
            appendCalendarCeilingThenFloor(items, dmPropertyName, ceilCal, floorCal);
            return items;
        }
        if ("START_FROM".equals(dateMode)) {
            if (floorCal == null) {
                return Collections.emptyList();
            }
            FilterItem floorItem = newAppointedConst(dmPropertyName);
            floorItem.setCompareOp(FilterItem.CompareOp.GREATER_EQUAL);
            floorItem.setValue(String.valueOf(floorCal.getTimeInMillis()));
            items.add(floorItem);
            return items;
        }
        if ("END_AT".equals(dateMode)) {
            if (ceilCal == null) {
                return Collections.emptyList();
            }
            FilterItem ceilItem = newAppointedConst(dmPropertyName);
            ceilItem.setCompareOp(FilterItem.CompareOp.LESS_EQUAL);
            ceilItem.setValue(String.valueOf(ceilCal.getTimeInMillis()));
            items.add(ceilItem);
            return items;
        }
        // An unrecognized date mode produces no items.
        return Collections.emptyList();
    }

    /**
     * 按 end 在前、start 在后顺序追加，两端同时存在时以 AND 连接。
     */
    private static void appendCalendarCeilingThenFloor(List<FilterItem> items,
                                                       String dmPropertyName,
                                                       Calendar ceilCal,
                                                       Calendar floorCal) {
        // Each end is checked on its own, so a single bound would yield one item with no logicOp,
        // even though the RANGE caller always passes both.
        if (ceilCal != null) {
            FilterItem ceilItem = newAppointedConst(dmPropertyName);
            ceilItem.setCompareOp(FilterItem.CompareOp.LESS_EQUAL);
            ceilItem.setValue(String.valueOf(ceilCal.getTimeInMillis()));
            items.add(ceilItem);
        }
        if (floorCal != null) {
            FilterItem floorItem = newAppointedConst(dmPropertyName);
            floorItem.setCompareOp(FilterItem.CompareOp.GREATER_EQUAL);
            floorItem.setValue(String.valueOf(floorCal.getTimeInMillis()));
            if (!items.isEmpty()) {
                // AND is set on the item already in the list, the ceiling, so that both ends hold:
                // [LESS_EQUAL ceil AND, GREATER_EQUAL floor].
                items.get(items.size() - 1).setLogicOp(FilterItem.LogicOp.AND);
            }
            items.add(floorItem);
        }
    }

    /**
     * Builds numeric comparisons from the effective mode, using the inclusivity flags to choose
     * between strict and non-strict ops and toString for the values; e.g. RANGE with floor 10
     * exclusive and ceiling 20 inclusive gives [LESS_EQUAL "20" AND, GREATER "10"]. An unknown
     * mode or a missing required bound yields an empty list.
     */
    private static List<FilterItem> mapNumericContinuous(UnderDSContinuousFilter f, String dmPropertyName) {
        String mode = f.getEffectiveNumericMode();
        boolean floorIncl = f.isFloorInclusiveEffective();
        boolean ceilIncl = f.isCeilingInclusiveEffective();
        Object floorObj = f.getFloor();
        Object ceilObj = f.getCeiling();
        List<FilterItem> core = new ArrayList<>(2);
        if ("RANGE".equals(mode)) {
            // Both bounds are required for RANGE, mirroring the date RANGE branch.
            if (floorObj == null || ceilObj == null) {
                return Collections.emptyList();
            }
            FilterItem ceilItem = newAppointedConst(dmPropertyName);
            ceilItem.setCompareOp(ceilIncl ? FilterItem.CompareOp.LESS_EQUAL : FilterItem.CompareOp.LESS);
            ceilItem.setValue(ceilObj.toString());
            core.add(ceilItem);
            FilterItem floorItem = newAppointedConst(dmPropertyName);
            floorItem.setCompareOp(floorIncl ? FilterItem.CompareOp.GREATER_EQUAL : FilterItem.CompareOp.GREATER);
            floorItem.setValue(floorObj.toString());
            ceilItem.setLogicOp(FilterItem.LogicOp.AND);
            core.add(floorItem);
        }
        else if ("AT_MOST".equals(mode)) {
            // AT_MOST uses only the ceiling; a floor value, if present, is ignored.
            if (ceilObj == null) {
                return Collections.emptyList();
            }
            FilterItem ceilItem = newAppointedConst(dmPropertyName);
            ceilItem.setCompareOp(ceilIncl ? FilterItem.CompareOp.LESS_EQUAL : FilterItem.CompareOp.LESS);
            ceilItem.setValue(ceilObj.toString());
            core.add(ceilItem);
        }
        else if ("AT_LEAST".equals(mode)) {
            // AT_LEAST uses only the floor; a ceiling value, if present, is ignored.
            if (floorObj == null) {
                return Collections.emptyList();
            }
            FilterItem floorItem = newAppointedConst(dmPropertyName);
            floorItem.setCompareOp(floorIncl ? FilterItem.CompareOp.GREATER_EQUAL : FilterItem.CompareOp.GREATER);
            floorItem.setValue(floorObj.toString());
            core.add(floorItem);
        }
        else {
            return Collections.emptyList();
        }
        // This point is only reached with a non-empty core, because every failing branch returns
        // early, so NULL is never appended to an empty condition list.
        if (f.isContainNull()) {
            return FilterItem.appendFilterItem(core, Collections.singletonList(newNullFilterItem(dmPropertyName)),
                    FilterItem.LogicOp.OR);
        }
        return core;
    }

    /**
     * Shared factory that sets the property, APPOINTED compare type and Const value mode on every
     * item; callers set the compare op, value and logicOp themselves.
     */
    private static FilterItem newAppointedConst(String dmPropertyName) {
        FilterItem filterItem = new FilterItem();
        filterItem.setProperty(dmPropertyName);
        filterItem.setCompareType(CompareType.APPOINTED);
        filterItem.setValueMode(ValueMode.Const);
        return filterItem;
    }

    /**
     * NULL condition carrying no value, used wherever null is accepted alongside another
     * condition.
     */
    private static FilterItem newNullFilterItem(String dmPropertyName) {
        FilterItem filterItem = newAppointedConst(dmPropertyName);
        filterItem.setCompareOp(FilterItem.CompareOp.NULL);
        return filterItem;
    }
}
