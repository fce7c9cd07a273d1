/*
 * Static helpers for the pie color dimension. One tells whether the field carries its own sort
 * setting; the other builds the measure column used to sort members by a measure. Both only read
 * the field's sort settings and return false or null when nothing applies.
 */
package com.dornemex.abi.core.flattening.common.sort;

import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.engine.SortableByMeasure;
import com.dornemex.abi.core.flattening.square.CategoryAxisSortSupport;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.Order;
import com.dornemex.abi.core.model.analysis.common.SortConfig;
import com.dornemex.abi.core.model.analysis.square.FieldSet;

/**
 * 饼图「系列(颜色)维度」排序意图判定；
 * 以及在饼图流程里构造「度量排序键」SortableByMeasure。
 */
public final class PieDimensionSortGate {

    private PieDimensionSortGate() {
    }

    /**
     * 是否存在「对饼图色系维度字段」的显式排序配置（本函数只读字段）。
     */
    public static boolean hasExplicitDimensionSort(AnalyticalField colorDimField) {
        if (colorDimField == null) {
            return false;
        }
        SortConfig sc = colorDimField.getSortConfig();
        // A SortConfig, when present, decides alone. The plain sort order is read only when there
        // is none, and then only DESC counts as explicit, so ASC gives false.
        if (sc != null) {
            return !sc.isNoneSort();
        }
        return colorDimField.getSort() == Order.DESC;
    }

    /**
     * 当且仅当 color 维已配置为「按度量(+方向)」排序时，根据 cuboid 的度量列构造排序用数值列。
     * 否则返回 null。
     *
     * @param colorField 色系所属维度
     * @param angleFieldSet 角度/度量 FieldSet
     * @param cuboid 查询结果立方体
     */
    public static SortableByMeasure buildMeasureSortForPie(
            AnalyticalField colorField,
            FieldSet angleFieldSet,
            Cuboid cuboid) {
        if (colorField == null || cuboid == null) {
            return null;
        }
        SortConfig sc = colorField.getSortConfig();
        // Null is returned for a missing field or cuboid, a sort that is not by measure, or a sort
        // measure absent from the cuboid's measure list (index below 0).
        if (sc == null || !sc.isMeasureSort()) {
            return null;
        }
        int mIdx = CategoryAxisSortSupport.findMeasureFieldIndexInMeasureList(
                sc, cuboid.getMeasureFields());
        if (mIdx < 0) {
            return null;
        }
        Order dir = sc.getDirectionOrDefaultAsc();
        // The row dimension count is the cuboid's dimension field count, falling back to 1 when
        // that list is null.
        int cuboidRowDimCount = cuboid.getDimensionFields() != null ? cuboid.getDimensionFields().size() : 1;
        return SortableByMeasure.extractMeasureValues(
                cuboid,
                mIdx,
                dir,
                0,
                cuboidRowDimCount,
                true,
                mIdx);
    }
}
