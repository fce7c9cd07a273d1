/*
 * Orders row maps by the value stored under one field's full name and leaves the actual comparison
 * to JoinUtil.compareTwoFieldValue. The single changeToString flag is passed for both sides, so
 * the two values are always treated alike.
 */
package com.dornemex.abi.datasource.join.util;

import com.dornemex.abi.datasource.meta.DSFieldKey;

import java.util.Comparator;
import java.util.Map;

/**
 * 按某个字段的值比较两行数据，空值排在最后；需要时先把值转为字符串再比较。
 */
public class RowValueComparator implements Comparator<Map<String, Object>> {

    /** 参与比较的字段。 **/
    private final DSFieldKey comparisonField;
    /** 是否把字段值转为字符串后比较。 **/
    private final boolean changeToString;

    public RowValueComparator(DSFieldKey comparisonField, boolean changeToString) {
        this.comparisonField = comparisonField;
        this.changeToString = changeToString;
    }

    public DSFieldKey getComparisonField() {
        return comparisonField;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public int compare(Map<String, Object> leftRow, Map<String, Object> rightRow) {
        String fieldName = comparisonField.toFullName();
        // A stored value that is not Comparable fails here with ClassCastException. A missing key
        // gives null, which is passed on as it is.
        Comparable left = (Comparable) leftRow.get(fieldName);
        Comparable right = (Comparable) rightRow.get(fieldName);
        return JoinUtil.compareTwoFieldValue(left, right, changeToString, changeToString);
    }
}
