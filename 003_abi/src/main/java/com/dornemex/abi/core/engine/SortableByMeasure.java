package com.dornemex.abi.core.engine;

import com.dornemex.abi.core.model.analysis.common.Order;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 度量取值
 * 
 */
public class SortableByMeasure {

	/**
	 * Placed between members when a multi-member key is joined into one string.
	 */
	private static final char MEASURE_SORT_KEY_SEP = '\1';

	private final Map<String, BigDecimal> measureValues;
	private final Order direction;
	/** 用于拼接 Cuboid 维键的维下标 */
	private final int sortDimensionIndex;
	/** true：{@link #getSortValue(String)} 使用表头子 Cuboid 维键（前 {@link #sortDimensionIndex}+1 项） */
	private final boolean rowAxisSort;
	/** body Cuboid 内待比较度量列下标 */
	private final int measureFieldIndex;

	/**
	 * Defaults to dimension index 0, row-axis keys and measure field index -1.
	 */
	public SortableByMeasure(Map<String, BigDecimal> measureValues, Order direction) {
		this(measureValues, direction, 0, true, -1);
	}

	private SortableByMeasure(Map<String, BigDecimal> measureValues, Order direction, int sortDimensionIndex,
			boolean rowAxisSort, int measureFieldIndex) {
		this.measureValues = measureValues;
		this.direction = direction;
		this.sortDimensionIndex = sortDimensionIndex;
		this.rowAxisSort = rowAxisSort;
		this.measureFieldIndex = measureFieldIndex;
	}

	/**
	 * 从子 Cuboid 中提取维度值与度量值映射，供排序使用。
	 * 使用 {@code sortDimIdx=0,rowAxisSort=true}。
	 *
	 * @param subtotalCuboid 子Cuboid
	 * @param measureIndex 要排序的度量下标
	 * @param direction 排序方向
	 * @return 可按当前维值查询度量值的排序器；无数据时返回 null
	 */
	public static SortableByMeasure extractMeasureValues(Cuboid subtotalCuboid, int measureIndex, Order direction) {
		return extractMeasureValues(subtotalCuboid, measureIndex, direction, 0, 0, true, -1);
	}

	/**
	 * @param sortDimIdx rowAxisSort 时：表头子 Cuboid 内 SelectedDimensions 下标；否则 body：Y 轴内分组偏移
	 * @param rowDimCount body Cuboid 中 X 维个数（非 subtotal 表头路径可传 0）
	 */
	public static SortableByMeasure extractMeasureValues(Cuboid subtotalCuboid, int measureIndex, Order direction,
			int sortDimIdx, int rowDimCount, boolean rowAxisSort, int measureFieldIndex) {
		// Returns null for a null cuboid, an empty cuboid, or when no cell yields a value.
		if (subtotalCuboid == null || subtotalCuboid.getCellCount() == 0) {
			return null;
		}

		Map<String, BigDecimal> measureValueMap = new HashMap<String, BigDecimal>();
		Iterator<CompositeKey> it = subtotalCuboid.createDimensionKeyIterator();
		while (it.hasNext()) {
			CompositeKey key = it.next();
			String memberKey = buildCuboidMapKey(key, sortDimIdx, rowDimCount, rowAxisSort);
			// Keys with too few members for the requested slice are skipped.
			if (memberKey == null) {
				continue;
			}
			Aggregator[] aggregators = subtotalCuboid.getNullableCellAggregators(key);
			// Cells with no aggregator array, too few aggregators or a null value are left out, so
			// getSortValue returns null for them.
			if (aggregators != null && aggregators.length > measureIndex && aggregators[measureIndex] != null) {
				BigDecimal value = aggregators[measureIndex].getNumberValue();
				if (value != null) {
					measureValueMap.put(memberKey, value);
				}
			}
		}

		if (measureValueMap.isEmpty()) {
			return null;
		}

		return new SortableByMeasure(measureValueMap, direction, sortDimIdx, rowAxisSort, measureFieldIndex);
	}

	/**
	 * 与子 Cuboid 维顺序一致：rowAxisSort 时取键的前 {@code sortDimIdx+1} 维；否则取 [rowDimCount, rowDimCount+sortDimIdx]。
	 *
	 * @param key Cuboid 维键
	 * @param sortDimIdx rowAxisSort 时为 SelectedDimensions 下标；否则为 Y 轴内分组偏移
	 * @param rowDimCount X 维个数
	 * @param rowAxisSort true=表头 Y 轴键前缀；false=body Y 轴分段键
	 * @return 可比较的映射键；结构不足时返回 null
	 */
	public static String buildCuboidMapKey(CompositeKey key, int sortDimIdx, int rowDimCount, boolean rowAxisSort) {
		// With rowAxisSort, sortDimIdx 1 and key [A, B, C], the result is A and B joined by the
		// separator. In body mode, rowDimCount 2 and sortDimIdx 1 on key [x1, x2, y1, y2] give y1
		// and y2.
		if (key == null || sortDimIdx < 0) {
			return null;
		}
		if (rowAxisSort) {
			if (key.getMemberCount() <= sortDimIdx) {
				return null;
			}
			return joinKeyMembers(key, 0, sortDimIdx);
		}
		int base = rowDimCount;
		if (key.getMemberCount() < base + sortDimIdx + 1) {
			return null;
		}
		return joinKeyMembers(key, base, base + sortDimIdx);
	}

	private static String joinKeyMembers(CompositeKey key, int fromInclusive, int toInclusive) {
		StringBuilder sb = new StringBuilder();
		for (int i = fromInclusive; i <= toInclusive; ++i) {
			if (i > fromInclusive) {
				sb.append(MEASURE_SORT_KEY_SEP);
			}
			Object member = key.getMember(i);
			sb.append(stableMemberKey(member));
		}
		return sb.toString();
	}

	/**
	 * A Calendar keys by epoch millis, so equal instants map to the same key. A null member and an
	 * empty-string member map to the same key.
	 */
	private static String stableMemberKey(Object member) {
		if (member == null) {
			return "";
		}
		if (member instanceof Calendar) {
			return String.valueOf(((Calendar) member).getTimeInMillis());
		}
		return member.toString();
	}

	public BigDecimal getSortValue(String dimensionMember) {
		// Tolerates a null map and returns null for members that have no value.
		return measureValues != null ? measureValues.get(dimensionMember) : null;
	}

	public Order getDirection() {
		return direction;
	}

	public boolean isAscending() {
		return direction == Order.ASC;
	}

	public Map<String, BigDecimal> getMeasureValues() {
		return measureValues;
	}

	public int getSortDimensionIndex() {
		return sortDimensionIndex;
	}

	/**
	 * @return true：{@link #getSortValue(String)} 的键来自表头子 Cuboid（{@link #buildCuboidMapKey(CompositeKey, int, int, boolean)} 的 rowAxis）；否则为 body Y 轴分段键
	 */
	public boolean isRowAxisSort() {
		return rowAxisSort;
	}

	public int getMeasureFieldIndex() {
		return measureFieldIndex;
	}
}
