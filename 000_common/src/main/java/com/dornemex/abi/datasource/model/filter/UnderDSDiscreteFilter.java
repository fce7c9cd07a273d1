/*
 * Holds the settings of a discrete filter on one field, filled through setters and read back
 * through getters. The select mode uses the selected values, the part value and the fiscal year
 * start, while the wildcard mode uses only the condition and its value. The two checks read these
 * settings together: isAllAccepted tells whether the filter lets every row through, and
 * isWildcardNoEffectiveCondition tells whether a wildcard filter is missing the value it compares
 * with. getSelectedBigDecimal turns the selected strings into numbers again on every call.
 */
package com.dornemex.abi.datasource.model.filter;

import com.dornemex.abi.datasource.meta.DSFieldKey;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps (or, with exclude, drops) the rows whose value is one of the selected values; in wildcard
 * mode it compares the value with the wildcard value by the wildcard condition instead. For a date
 * field the part value says which part of the date the selected values name.
 */
public class UnderDSDiscreteFilter extends AbstractUnderDSFilter {

    /**
     * The part of a date that the selected values are encoded by;
     * PushdownDateSelectTokenNormalizer turns each part into its text form, and both DATE_EXACT
     * and a null part give yyyy-MM-dd.
     */
    public enum PartValue {
        DATE_YEAR, DATE_QUARTER, DATE_MONTH, DATE_DAY, DATE_YQ, DATE_YM, DATE_YMD, DATE_EXACT
    }

    /**
     * The mode value compared with filterMode; any other value, null included, counts as select
     * mode in both checks below.
     */
    private static final String WILDCARD = "WILDCARD";

    private PartValue partValue;
    private boolean fullValue;
    private int fiscalYearStart;
    private boolean exclude;
    private List<String> selected;
    private String filterMode;
    private String wildcardCondition;
    private String wildcardValue;

    public UnderDSDiscreteFilter(DSFieldKey field) {
        super(field);
    }

    /**
     * All values are selected and none excluded.
     */
    @Override
    public boolean isAllAccepted() {
        // Wildcard mode always gives false, even when fullValue is set, because in that mode the
        // condition alone decides which rows pass.
        return !WILDCARD.equals(filterMode) && fullValue && !exclude;
    }

    public PartValue getPartValue() {
        return partValue;
    }

    public void setPartValue(PartValue partValue) {
        this.partValue = partValue;
    }

    /** the selected values are all values of the field */
    public boolean isFullValue() {
        return fullValue;
    }

    public void setFullValue(boolean fullValue) {
        this.fullValue = fullValue;
    }

    /** the first month of the fiscal year, 0 or less for the calendar year */
    public int getFiscalYearStart() {
        return fiscalYearStart;
    }

    public void setFiscalYearStart(int fiscalYearStart) {
        this.fiscalYearStart = fiscalYearStart;
    }

    public boolean isExclude() {
        return exclude;
    }

    public void setExclude(boolean exclude) {
        this.exclude = exclude;
    }

    public List<String> getSelected() {
        return selected;
    }

    public void setSelected(List<String> selected) {
        this.selected = selected;
    }

    /**
     * The selected values as numbers; a null or non-numeric value gives null.
     */
    public List<BigDecimal> getSelectedBigDecimal() {
        if (selected == null) {
            return null;
        }
        // One entry per selected value at the same index, so a null marks a value that did not
        // parse; for example ["1", " 2.5 ", "x", null] gives [1, 2.5, null, null].
        List<BigDecimal> result = new ArrayList<BigDecimal>(selected.size());
        for (String value : selected) {
            BigDecimal number = null;
            if (value != null) {
                try {
                    // The trim lets padded values parse, because the BigDecimal constructor
                    // rejects surrounding whitespace.
                    number = new BigDecimal(value.trim());
                } catch (NumberFormatException e) {
                    number = null;
                }
            }
            result.add(number);
        }
        return result;
    }

    /** "SELECT" or "WILDCARD" */
    public String getFilterMode() {
        return filterMode;
    }

    public void setFilterMode(String filterMode) {
        this.filterMode = filterMode;
    }

    public String getWildcardCondition() {
        return wildcardCondition;
    }

    public void setWildcardCondition(String wildcardCondition) {
        this.wildcardCondition = wildcardCondition;
    }

    public String getWildcardValue() {
        return wildcardValue;
    }

    public void setWildcardValue(String wildcardValue) {
        this.wildcardValue = wildcardValue;
    }

    /**
     * In wildcard mode, whether the condition lacks the value that it compares with (every
     * condition but IsNull and IsNotNull needs one).
     */
    public boolean isWildcardNoEffectiveCondition() {
        if (!WILDCARD.equals(filterMode)) {
            return false;
        }
        // These two conditions test only whether the value is null, so an empty wildcard value
        // still leaves them effective.
        if ("IsNull".equals(wildcardCondition) || "IsNotNull".equals(wildcardCondition)) {
            return false;
        }
        // For any other condition, a null or "" value returns true.
        return wildcardValue == null || wildcardValue.isEmpty();
    }
}
