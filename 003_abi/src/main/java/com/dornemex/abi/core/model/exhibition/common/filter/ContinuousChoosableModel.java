/*
 * Prepared value for a numeric filter: the available range min to max and the chosen range
 * selectedMin to selectedMax. It is tagged continuous, so JsonDecoder maps it back to this class.
 */
package com.dornemex.abi.core.model.exhibition.common.filter;

import java.math.BigDecimal;

/**
 * 连续数值的可选范围及选中范围
 */
public class ContinuousChoosableModel extends AbstractPreparedValue {

    private BigDecimal min;
    private BigDecimal max;
    /**
     * Nothing ties the selected bounds to min and max, and any of the four may stay null.
     */
    private BigDecimal selectedMin;
    private BigDecimal selectedMax;

    public ContinuousChoosableModel() {
        super(TYPE_CONTINUOUS);
    }

    public BigDecimal getMin() {
        return min;
    }

    public void setMin(BigDecimal min) {
        this.min = min;
    }

    public BigDecimal getMax() {
        return max;
    }

    public void setMax(BigDecimal max) {
        this.max = max;
    }

    public BigDecimal getSelectedMin() {
        return selectedMin;
    }

    public void setSelectedMin(BigDecimal selectedMin) {
        this.selectedMin = selectedMin;
    }

    public BigDecimal getSelectedMax() {
        return selectedMax;
    }

    public void setSelectedMax(BigDecimal selectedMax) {
        this.selectedMax = selectedMax;
    }
}
