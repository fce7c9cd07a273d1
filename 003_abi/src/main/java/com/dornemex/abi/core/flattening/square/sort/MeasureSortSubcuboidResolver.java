/*
 * Finds the sub-cuboid that holds measure-sort values for one row or column dimension level. It
 * scans the engine's sub-cuboid tags for a boolean dimension mask of the expected shape. Each
 * public finder first checks its inputs, then skips tags whose mask is null or of the wrong
 * length, and returns the first matching sub-cuboid or null. The package-level matchers read
 * indexes up to R+C-1 without checking bounds, so they rely on the finders having already checked
 * the mask length.
 */
package com.dornemex.abi.core.flattening.square.sort;

import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.engine.IEngineOutput;
import com.dornemex.abi.core.engine.SubCuboidKey;

/**
 * 在带 SubCuboidKey 标签的 Cuboid 中定位「度量排序」维度组合对应的独立 Cuboid。
 * R = 行轴维度个数，C = 列轴维度个数，布尔数组下标 [0, R) 为行轴、[R, R+C) 为列轴。
 */
public final class MeasureSortSubcuboidResolver {

	private MeasureSortSubcuboidResolver() {
	}

	/**
	 * 行轴度量排序：前 rowDimIdx+1 维为 true，后接一维 false，其余行轴 false；全部列轴 false。
	 */
	public static Cuboid findRowAxisSortSubcuboid(IEngineOutput engine, int rowDimIdx, int rowDimCount,
			int colDimCount) {
		if (engine == null || engine.getSubCuboidTags() == null)
			return null;
		if (rowDimCount <= 0 || rowDimIdx < 0 || rowDimIdx >= rowDimCount)
			return null;
		int totalDimCount = rowDimCount + colDimCount;
		for (SubCuboidKey tag : engine.getSubCuboidTags()) {
			boolean[] dimTag = tag.getDimTag();
			if (dimTag == null || dimTag.length != totalDimCount)
				continue;
			// For example, with R=3, C=1 and rowDimIdx=0, the mask [true,false,false,false]
			// matches: the first row level is kept and the rest are rolled up.
			if (matchesRowMeasureSortCuboid(dimTag, rowDimIdx, rowDimCount, colDimCount))
				return engine.getSubCuboid(tag);
		}
		// 最末行维度且无列轴维度时，使用主立方体
		if (rowDimIdx == rowDimCount - 1 && colDimCount == 0) {
			return engine.getCuboid();
		}
		return null;
	}

	/**
	 * 列轴度量排序：行轴全 false；列轴前 colDimIdx+1 维 true，后接一维 false，其余列轴 false。
	 */
	public static Cuboid findColumnAxisSortSubcuboid(IEngineOutput engine, int colDimIdx, int rowDimCount,
			int colDimCount) {
		if (engine == null || engine.getSubCuboidTags() == null)
			return null;
		if (colDimCount <= 0 || colDimIdx < 0 || colDimIdx >= colDimCount)
			return null;
		int totalDimCount = rowDimCount + colDimCount;
		for (SubCuboidKey tag : engine.getSubCuboidTags()) {
			boolean[] dimTag = tag.getDimTag();
			if (dimTag == null || dimTag.length != totalDimCount)
				continue;
			if (matchesColumnMeasureSortCuboid(dimTag, colDimIdx, rowDimCount, colDimCount))
				return engine.getSubCuboid(tag);
		}
		// Unlike the row finder, there is no fallback to the main cuboid here, even for the last
		// column level.
		return null;
	}

	static boolean matchesRowMeasureSortCuboid(boolean[] dimTag, int rowDimIdx, int R, int C) {
		// For the last level (rowDimIdx equals R-1), every row bit must be true, because no
		// following level exists to roll up.
		if (rowDimIdx < R - 1) {
			for (int i = 0; i <= rowDimIdx; i++) {
				if (!dimTag[i])
					return false;
			}
			if (rowDimIdx + 1 < R && dimTag[rowDimIdx + 1])
				return false;
			for (int i = rowDimIdx + 2; i < R; i++) {
				if (dimTag[i])
					return false;
			}
		} else {
			for (int i = 0; i < R; i++) {
				if (!dimTag[i])
					return false;
			}
		}
		// Any true column bit rejects the mask for a row-axis sort.
		for (int i = R; i < R + C; i++) {
			if (dimTag[i])
				return false;
		}
		return true;
	}

	static boolean matchesColumnMeasureSortCuboid(boolean[] dimTag, int colDimIdx, int R, int C) {
		// A column-axis sort needs all row dimensions rolled up, so any true row bit rejects the
		// mask.
		for (int i = 0; i < R; i++) {
			if (dimTag[i])
				return false;
		}
		// For example, with R=1, C=2 and colDimIdx=0, only [false,true,false] matches; for
		// colDimIdx=1, only [false,true,true] matches.
		if (colDimIdx < C - 1) {
			for (int j = 0; j <= colDimIdx; j++) {
				if (!dimTag[R + j])
					return false;
			}
			if (colDimIdx + 1 < C && dimTag[R + colDimIdx + 1])
				return false;
			for (int j = colDimIdx + 2; j < C; j++) {
				if (dimTag[R + j])
					return false;
			}
		} else {
			for (int j = 0; j < C; j++) {
				if (!dimTag[R + j])
					return false;
			}
		}
		return true;
	}
}
