/*
 * Entry point that compares two category-axis members at one level by passing them to the shared
 * comparison service.
 */
package com.dornemex.abi.core.flattening.square.sort;

import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;

/**
 * 按分类轴规则比较某一层级上的维度成员。
 */
public final class AxisSortKernel {

	private AxisSortKernel() {
	}

	/**
	 * @param fieldIndexOnAxis 当前比较字段在分类轴上的下标
	 */
	public static int compareAxisMembersAtLevel(CategoryAxisMemberCompareContext ctx,
			int fieldIndexOnAxis, AnalyticalField field, Object m1, Object m2,
			CompositeKey fullKey1, CompositeKey fullKey2) {
		// Passes the context's axis dimension count as the cuboid row dimension count, and builds
		// measure map keys along the row axis.
		return MemberSortComparisonService.compareMembersLikeChartCategoryAxis(ctx,
				fieldIndexOnAxis, ctx.getCAxisDimCount(), true, field, m1, m2, fullKey1,
				fullKey2);
	}
}
