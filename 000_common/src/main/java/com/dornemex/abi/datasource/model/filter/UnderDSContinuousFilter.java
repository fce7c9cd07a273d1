/*
 * Holds the bounds, null handling and mode of a range filter on one field, all set through setters
 * after construction. Bounds are typed BigDecimal or Calendar and are read back as Object, and
 * inclusiveness defaults to true when unset. The effective-mode getters give callers one mode to
 * act on: an explicit numeric mode wins, a date mode suppresses the derived numeric mode, and
 * otherwise the bounds present choose it.
 */
package com.dornemex.abi.datasource.model.filter;

import com.dornemex.abi.datasource.meta.DSFieldKey;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;

/**
 * Keeps the rows whose value lies between the floor and the ceiling (numbers or dates). A date
 * filter has a date mode (RANGE, START_FROM, END_AT, SELECT: the selected dates, or all other
 * dates with exclude); a number filter has a numeric mode (RANGE, AT_LEAST, AT_MOST).
 */
public class UnderDSContinuousFilter extends AbstractUnderDSFilter {

    /**
     * Null counts as no bound when the numeric mode is derived.
     */
    private Object floor;
    private Object ceiling;
    /**
     * Null means not set and reads as inclusive.
     */
    private Boolean floorInclusive;
    private Boolean ceilingInclusive;
    private boolean containNull;
    private boolean fullValue;
    private String dateFilterMode;
    private String numericFilterMode;
    private UnderDSDiscreteFilter.PartValue dateDimPartValue;
    private List<String> selectedDates;
    /**
     * In SELECT mode, true keeps the dates that aren't in selectedDates.
     */
    private boolean dateSelectExclude;

    public UnderDSContinuousFilter(DSFieldKey field) {
        super(field);
    }

    /**
     * The range covers all values and the nulls are kept.
     */
    @Override
    public boolean isAllAccepted() {
        // Both flags are needed: with fullValue set but containNull false, nulls are still
        // dropped, so the filter restricts.
        return fullValue && containNull;
    }

    /** a BigDecimal, a Calendar or null */
    public Object getFloor() {
        return floor;
    }

    /**
     * The overloads limit bounds to BigDecimal or Calendar; a bare null argument is ambiguous at
     * compile time and needs a cast.
     */
    public void setFloor(BigDecimal floor) {
        this.floor = floor;
    }

    public void setFloor(Calendar floor) {
        this.floor = floor;
    }

    /** a BigDecimal, a Calendar or null */
    public Object getCeiling() {
        return ceiling;
    }

    public void setCeiling(BigDecimal ceiling) {
        this.ceiling = ceiling;
    }

    public void setCeiling(Calendar ceiling) {
        this.ceiling = ceiling;
    }

    public void setFloorInclusive(Boolean floorInclusive) {
        this.floorInclusive = floorInclusive;
    }

    public void setCeilingInclusive(Boolean ceilingInclusive) {
        this.ceilingInclusive = ceilingInclusive;
    }

    /**
     * Whether the floor itself is kept; bounds are inclusive unless set otherwise.
     */
    public boolean isFloorInclusiveEffective() {
        // Null or true give true; only an explicit false excludes the floor.
        return floorInclusive == null || floorInclusive;
    }

    public boolean isCeilingInclusiveEffective() {
        return ceilingInclusive == null || ceilingInclusive;
    }

    public boolean isContainNull() {
        return containNull;
    }

    public void setContainNull(boolean containNull) {
        this.containNull = containNull;
    }

    public boolean isFullValue() {
        return fullValue;
    }

    public void setFullValue(boolean fullValue) {
        this.fullValue = fullValue;
    }

    public void setDateFilterMode(String dateFilterMode) {
        this.dateFilterMode = dateFilterMode;
    }

    /**
     * The date mode, or null for a filter that isn't a date filter with a mode.
     */
    public String getEffectiveDateMode() {
        // Returns the stored mode as it is, without checking the bounds.
        return dateFilterMode;
    }

    public void setNumericFilterMode(String numericFilterMode) {
        this.numericFilterMode = numericFilterMode;
    }

    /**
     * The numeric mode; when none is set, the bounds present decide (both: RANGE, floor only:
     * AT_LEAST, ceiling only: AT_MOST). Null for a date filter or a filter without bounds.
     */
    public String getEffectiveNumericMode() {
        // An explicit numeric mode wins even when a date mode is also set.
        if (numericFilterMode != null) {
            return numericFilterMode;
        }
        if (dateFilterMode != null) {
            return null;
        }
        // Example: floor 10, no ceiling and no modes set give "AT_LEAST".
        if (floor != null && ceiling != null) {
            return "RANGE";
        }
        if (floor != null) {
            return "AT_LEAST";
        }
        if (ceiling != null) {
            return "AT_MOST";
        }
        return null;
    }

    public UnderDSDiscreteFilter.PartValue getDateDimPartValue() {
        return dateDimPartValue;
    }

    public void setDateDimPartValue(UnderDSDiscreteFilter.PartValue dateDimPartValue) {
        this.dateDimPartValue = dateDimPartValue;
    }

    public List<String> getSelectedDates() {
        return selectedDates;
    }

    public void setSelectedDates(List<String> selectedDates) {
        this.selectedDates = selectedDates;
    }

    public boolean isDateSelectExclude() {
        return dateSelectExclude;
    }

    public void setDateSelectExclude(boolean dateSelectExclude) {
        this.dateSelectExclude = dateSelectExclude;
    }
}
