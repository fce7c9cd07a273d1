/*
 * Supplies the measure sort structure for a category field's index on the axis.
 */
package com.dornemex.abi.core.flattening.square.sort;

import com.dornemex.abi.core.engine.SortableByMeasure;

/**
 * 按分类轴字段下标取得度量排序结构。
 */
@FunctionalInterface
public interface CategoryAxisMeasureSortLookup {

	SortableByMeasure getOrCreate(int categoryFieldIndex);
}
