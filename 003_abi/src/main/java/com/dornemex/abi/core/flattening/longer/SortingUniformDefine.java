/*
 * Holds one sort rule for a flat table, in one of two modes: by dimension member order, optionally
 * on a sub-dimension level, or by body cell values described by a SortingLane. getOrder returns
 * whichever order the chosen constructor supplied. The lane-only getters read the lane, which the
 * member constructor leaves null. Callers attach the top-head key and the left-head group later
 * through setters.
 */
package com.dornemex.abi.core.flattening.longer;

import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.model.analysis.common.ExecutableValue;
import com.dornemex.abi.core.model.analysis.common.Order;
import com.dornemex.abi.core.model.analysis.longer.SortingLane;

/**
 * With sorting parts, sorting flat table
 */
class SortingUniformDefine {
    private Order _orderForDimensionMember;

    /**
     * Zero means no sub-dimension; positive offsets count from 1.
     */
    private int _bySubDimensionOffset;

    private SortingLane _accordingBodyCellValue;

    /**
     * Transient, so Java serialization skips it along with the left-head group; only its setter
     * fills it.
     */
    private transient CompositeKey _topHeadCompositeKey;

    private transient AbstractFlatBuilder.Group _leftHeadGroup;

    /**
     * According dimension member of perpendicular direction.
     * @param subLevelOffset 0 will be ignored, Greater than zero is starting from 1.
     */
    public SortingUniformDefine(Order orderForDimensionMember, int subLevelOffset) {
        _orderForDimensionMember = orderForDimensionMember;
        _bySubDimensionOffset = subLevelOffset;
    }

    /**
     * According body cell value of parallel direction.
     */
    public SortingUniformDefine(SortingLane accordingBodyCellValue) {
        _accordingBodyCellValue = accordingBodyCellValue;
    }

    public boolean isAccordingDimensionMember() {
        return _orderForDimensionMember != null;
    }

    public boolean isAccordingSubDimension() {
        return _bySubDimensionOffset > 0;
    }

    /**
     * @return Greater than zero is starting from 1.
     */
    public int getAccordingSubDimensionOffset() {
        return _bySubDimensionOffset;
    }

    public Order getOrder() {
        if (_orderForDimensionMember != null) {
            return _orderForDimensionMember;
        } else {
            return _accordingBodyCellValue.getOrder();
        }
    }

    /**
     * Only valid for lane-based instances, because the member constructor leaves the lane null;
     * the same holds for getHeadValue.
     */
    public int getMeasureIndex() {
        return _accordingBodyCellValue.getMeasureIndex();
    }

    public ExecutableValue[] getHeadValue() {
            return _accordingBodyCellValue.getHeadValue();
    }

    public CompositeKey getTopHeadCompositeKey() {
        return _topHeadCompositeKey;
    }

    public void setTopHeadCompositeKey(CompositeKey compositeKey) {
        _topHeadCompositeKey = compositeKey;
    }

    public AbstractFlatBuilder.Group getLeftHeadGroup() {
        return _leftHeadGroup;
    }

    public void setLeftHeadGroup(AbstractFlatBuilder.Group group) {
        _leftHeadGroup = group;
    }
}
