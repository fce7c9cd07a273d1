/*
 * Decides the order of two category-axis members under a field's sort configuration. The main
 * compare method checks measure sort first, then custom order, then sort by value with a
 * direction, and finally the field's plain sort order. Each path falls back to
 * compareCategoryMemberValues when nothing else separates the two members. Measure sort looks up
 * each member's sort value through a map key built from its composite key. Custom sort ranks
 * members through a resolved list of order keys. Null values sort last in both value comparisons
 * before any descending negation.
 */
package com.dornemex.abi.core.flattening.square.sort;

import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.SortableByMeasure;
import com.dornemex.abi.core.engine.sort.CommonComparator;
import com.dornemex.abi.core.flattening.square.CategoryAxisSortSupport;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.Order;
import com.dornemex.abi.core.model.analysis.common.SortBy;
import com.dornemex.abi.core.model.analysis.common.SortConfig;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

/**
 * 按「分类轴」规则比较维度成员 A/B 的排序先后。
 */
public final class MemberSortComparisonService {

	private MemberSortComparisonService() {
	}

	/**
	 * @param fieldIndexOnAxis  维度在分类轴上的下标
	 * @param cuboidRowDimCount 立方体行维度个数
	 * @param measureMapRowAxis 构造度量表键时是否按行轴
	 */
	public static int compareMembersLikeChartCategoryAxis(CategoryAxisMemberCompareContext ctx,
			int fieldIndexOnAxis, int cuboidRowDimCount, boolean measureMapRowAxis,
			AnalyticalField field, Object m1, Object m2, CompositeKey fullKey1, CompositeKey fullKey2) {
		// Passes no override, so the measure sort structure always comes from the context lookup.
		return compareMembersLikeChartCategoryAxis(ctx, fieldIndexOnAxis, cuboidRowDimCount,
				measureMapRowAxis, field, m1, m2, fullKey1, fullKey2, null);
	}

	/**
	 * @param measureSortOverride
	 *            非空时始终用其替代 {@link CategoryAxisMemberCompareContext#lookupMeasureSort(int)}。
	 */
	public static int compareMembersLikeChartCategoryAxis(CategoryAxisMemberCompareContext ctx,
			int fieldIndexOnAxis, int cuboidRowDimCount, boolean measureMapRowAxis,
			AnalyticalField field, Object m1, Object m2, CompositeKey fullKey1, CompositeKey fullKey2,
			SortableByMeasure measureSortOverride) {
		SortConfig sortConfig = field.getSortConfig();
		// Measure sort is checked first, so it takes precedence over custom and value sorts when
		// several flags are set.
		if (sortConfig != null && sortConfig.isMeasureSort()) {
			SortableByMeasure sortable;
			if (measureSortOverride != null) {
				sortable = measureSortOverride;
			} else {
				sortable = ctx.lookupMeasureSort(fieldIndexOnAxis);
			}
			if (sortable != null) {
				// 无全组合 CompositeKey 时只用该成员构造一维键
				CompositeKey fk1 = fullKey1 != null ? fullKey1 : singleMemberCompositeKey(m1);
				CompositeKey fk2 = fullKey2 != null ? fullKey2 : singleMemberCompositeKey(m2);
				// 传入覆盖排序结构时，度量表键按下标 0、行维度数 0 构造
				int sortDimIdxForMapKey = fieldIndexOnAxis;
				int rowDimCountForMapKey = cuboidRowDimCount;
				if (measureSortOverride != null) {
					sortDimIdxForMapKey = 0;
					rowDimCountForMapKey = 0;
				}
				String mapKey1 = SortableByMeasure.buildCuboidMapKey(fk1, sortDimIdxForMapKey, rowDimCountForMapKey,
						measureMapRowAxis);
				String mapKey2 = SortableByMeasure.buildCuboidMapKey(fk2, sortDimIdxForMapKey, rowDimCountForMapKey,
						measureMapRowAxis);
				// A member whose key cannot be built gets a null value. That value sorts after
				// valued members in ascending order and before them in descending order.
				BigDecimal val1 = (mapKey1 != null) ? sortable.getSortValue(mapKey1) : null;
				BigDecimal val2 = (mapKey2 != null) ? sortable.getSortValue(mapKey2) : null;
				int measureCompared = compareNullableBigDecimals(val1, val2);
				if (measureCompared != 0) {
					// 降序时取反
					return sortable.isAscending() ? measureCompared : -measureCompared;
				}
			}
			// 无度量排序结构或度量值相等时，按成员值比较
			return compareCategoryMemberValues(ctx.getLocale(), m1, m2);
		}

		boolean custom = (sortConfig != null && sortConfig.isCustomSort());
		if (custom) {
			// 自定义顺序优先于 SortBy.VALUE
			List<String> keys = CategoryAxisSortSupport.resolveCustomOrderKeys(sortConfig, field);
			return compareByCustomOrderKeys(ctx, keys, field, m1, m2);
		}

		// The direction defaults to ascending; DESC negates the member comparison.
		if (sortConfig != null && sortConfig.getSortBy() == SortBy.VALUE) {
			Order valueDir = sortConfig.getDirectionOrDefaultAsc();
			int compared = compareCategoryMemberValues(ctx.getLocale(), m1, m2);
			return valueDir == Order.DESC ? -compared : compared;
		}

		// This applies with no sort config, or with one that selects none of the earlier sorts;
		// any order other than DESC compares ascending.
		if (field.getSort() == Order.DESC) {
			return -compareCategoryMemberValues(ctx.getLocale(), m1, m2);
		}
		return compareCategoryMemberValues(ctx.getLocale(), m1, m2);
	}

	/**
	 * 自定义成员排序比较。
	 * <p>
	 * 成员先解包并格式化为标签，再按 {@code keys} 顺序取 rank 比较；keys 为空时按成员值比较。
	 */
	public static int compareByCustomOrderKeys(CategoryAxisMemberCompareContext ctx, List<String> keys,
			AnalyticalField field, Object m1, Object m2) {
		if (keys == null || keys.isEmpty()) {
			return compareCategoryMemberValues(ctx.getLocale(), m1, m2);
		}
		Object raw1 = CategoryAxisSortSupport.unwrapMemberForCustomRank(m1);
		Object raw2 = CategoryAxisSortSupport.unwrapMemberForCustomRank(m2);
		String label1 = ctx.formatMember(raw1, field);
		String label2 = ctx.formatMember(raw2, field);
		// Each rank is taken from both the raw member and its formatted label, so a key can match
		// either one.
		int rank1 = CategoryAxisSortSupport.rankInCustomOrder(keys, raw1, label1);
		int rank2 = CategoryAxisSortSupport.rankInCustomOrder(keys, raw2, label2);
		int compared = Integer.compare(rank1, rank2);
		if (compared != 0) {
			return compared;
		}
		// rank 相同时退化为成员值比较
		return compareCategoryMemberValues(ctx.getLocale(), m1, m2);
	}

	/** 维度成员值比较：null 排在最后，Comparable 用通用比较器，否则按字符串。 */
	public static int compareCategoryMemberValues(Locale locale, Object v1, Object v2) {
		if (v1 == null && v2 == null) {
			return 0;
		}
		if (v1 == null) {
			return 1;
		}
		if (v2 == null) {
			return -1;
		}
		// A new locale-aware CommonComparator is built on every call. Mixed or non-Comparable
		// values are compared by their String.valueOf text.
		if (v1 instanceof Comparable && v2 instanceof Comparable) {
			CommonComparator comparer = new CommonComparator(locale);
			int c = comparer.compare((Comparable) v1, (Comparable) v2);
			return c;
		}
		return String.valueOf(v1).compareTo(String.valueOf(v2));
	}

	/**
	 * Builds a one-member key, used when the caller passed no full composite key.
	 */
	private static CompositeKey singleMemberCompositeKey(Object member) {
		CompositeKey key = new CompositeKey();
		key.addMember(member);
		return key;
	}

	/**
	 * Uses the same null-last rule as member values: for example, (null, 5) gives 1, so the null
	 * sorts after 5 before any descending negation.
	 */
	private static int compareNullableBigDecimals(BigDecimal v1, BigDecimal v2) {
		if (v1 == null && v2 == null) {
			return 0;
		}
		if (v1 == null) {
			return 1;
		}
		if (v2 == null) {
			return -1;
		}
		return v1.compareTo(v2);
	}
}
