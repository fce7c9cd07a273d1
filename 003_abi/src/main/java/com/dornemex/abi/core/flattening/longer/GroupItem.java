/*
 * An immutable record of the sub-cuboid, dimension key and measure index a cell is drawn from. Its
 * constructor is package-private, so only this package creates items, and builders read them back
 * to fetch aggregators.
 */
package com.dornemex.abi.core.flattening.longer;

import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.SubCuboidKey;

/**
 * 一个待绘制单元格的来源：所在子Cuboid、维度Key（行列部分）和度量索引（-1表示单元格包含所有度量）。
 */
public class GroupItem {

	private final CompositeKey _dimensionKey;
	private final SubCuboidKey _subCuboidTag;
	private final int _measureIndex;

	GroupItem(CompositeKey dimensionKey, SubCuboidKey subCuboidTag, int measureIndex) {
		_dimensionKey = dimensionKey;
		_subCuboidTag = subCuboidTag;
		_measureIndex = measureIndex;
	}

	public CompositeKey getDimensionKey() {
		return _dimensionKey;
	}

	public SubCuboidKey getSubCuboidTag() {
		return _subCuboidTag;
	}

	public int getMeasureIndex() {
		return _measureIndex;
	}
}
