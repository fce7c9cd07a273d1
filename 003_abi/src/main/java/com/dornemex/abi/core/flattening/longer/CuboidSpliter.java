/*
 * Splits each cuboid key at rowColDimensionCount. The leading members form the row/column key and
 * the rest form the key inside a cell, and every key's aggregators go into a PartCuboid for its
 * row/column key. Results are stored per SubCuboidKey and read back with getStandardizedCube. If
 * openInsideSubtotal was called before standardizingCuboid, each part also gets a SUM row under a
 * private subtotal key, which isSubtotalKey and getInsideSubtotal recognise. An optional handler
 * sees every in-cell key and measure aggregator during the split.
 */
package com.dornemex.abi.core.flattening.longer;

import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.engine.SubCuboidKey;
import com.dornemex.abi.core.model.analysis.common.Aggregation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 把Cuboid按行列维度切分：行列维度成员组成的Key对应一个只含单元格内维度的小Cuboid，
 * 供一个单元格内绘制完整图表使用。可选地在每个小Cuboid内做度量小计。
 */
public class CuboidSpliter {

	/**
	 * 切分时对每个单元格内维度Key和度量的附加处理
	 */
	public static abstract class AbstractDoMoreHandler {
		public void forDimension(CompositeKey dimKeyInCell) {
		}

		public void forMeasure(int measureIndex, Aggregator aggregator) {
		}

		/**
		 * 参与单元格内小计之前对度量值的转换，返回null表示不参与
		 */
		public Object measureToSubtotal(Object value) {
			// By default the value takes part in the subtotal unchanged.
			return value;
		}
	}

	/**
	 * A private anonymous instance that is equal only to itself under Object.equals, so it never
	 * matches a data member.
	 */
	private static final Object SUBTOTAL_MEMBER = new Object() {
		@Override
		public String toString() {
			return "InsideSubtotal";
		}
	};

	private static final CompositeKey SUBTOTAL_KEY = new CompositeKey();
	static {
		SUBTOTAL_KEY.addMember(SUBTOTAL_MEMBER);
	}

	private final int _rowColDimensionCount;
	/**
	 * A value of -1 means the subtotal is off; only _subtotalFrom is checked.
	 */
	private int _subtotalFrom = -1;
	private int _subtotalTo = -1;
	private Map<SubCuboidKey, Map<CompositeKey, Cuboid>> _standardizedCubes = new HashMap<SubCuboidKey, Map<CompositeKey, Cuboid>>();

	CuboidSpliter(int rowColDimensionCount) {
		_rowColDimensionCount = rowColDimensionCount;
	}

	/**
	 * 开启单元格内小计，对索引在[fromMeasureIndex, toMeasureIndex]的度量求和
	 */
	public void openInsideSubtotal(int fromMeasureIndex, int toMeasureIndex) {
		_subtotalFrom = fromMeasureIndex;
		_subtotalTo = toMeasureIndex;
	}

	public void standardizingCuboid(Cuboid cuboid, SubCuboidKey subCuboidTag, AbstractDoMoreHandler handler) {
		List<com.dornemex.abi.core.model.analysis.common.AnalyticalField> dimFields = cuboid.getDimensionFields();
		int dimCount = dimFields == null ? 0 : dimFields.size();
		// With 3 dimensions and a count of 2, the key (A,B,C) becomes row/column key (A,B) and
		// in-cell key (C). If the count exceeds the dimensions, everything goes to the row/column
		// key.
		int splitAt = Math.min(_rowColDimensionCount, dimCount);
		List<com.dornemex.abi.core.model.analysis.common.AnalyticalField> cellDimFields = new ArrayList<>(dimCount - splitAt);
		for (int i = splitAt; i < dimCount; i++) {
			cellDimFields.add(dimFields.get(i));
		}
		int measureCount = cuboid.getMeasureFields() == null ? 0 : cuboid.getMeasureFields().size();

		Map<CompositeKey, Cuboid> standardized = new LinkedHashMap<CompositeKey, Cuboid>();
		Iterator<CompositeKey> it = cuboid.createDimensionKeyIterator();
		while (it.hasNext()) {
			CompositeKey key = it.next();
			CompositeKey[] parts = key.split(splitAt);
			CompositeKey rowColKey = parts[0];
			// An empty in-cell key stands in when no members follow the split point.
			CompositeKey keyInCell = parts[1] == null ? new CompositeKey() : parts[1];
			// With no row/column dimensions, all keys share one part under an empty key and keep
			// their whole key inside the cell.
			if (splitAt == 0) {
				rowColKey = new CompositeKey();
				keyInCell = key;
			}
			// The LinkedHashMap keeps the parts in the order in which their first key appears.
			PartCuboid part = (PartCuboid) standardized.get(rowColKey);
			if (part == null) {
				part = new PartCuboid();
				part.setDimensionFields(cellDimFields);
				part.setMeasureFields(cuboid.getMeasureFields());
				part.setAppointedAggregations(cuboid.getAppointedAggregations());
				standardized.put(rowColKey, part);
			}
			Aggregator[] aggregators = cuboid.getCellAggregators(key);
			// The source's aggregator array is handed over as returned by getCellAggregators.
			part.put(keyInCell, aggregators);
			if (handler != null) {
				handler.forDimension(keyInCell);
				for (int i = 0; i < measureCount; i++) {
					// This loop assumes the aggregator array has at least measureCount entries.
					handler.forMeasure(i, aggregators[i]);
				}
			}
		}

		// Subtotals run only after every key is placed, so each part's sum covers all of its
		// cells.
		if (_subtotalFrom >= 0) {
			for (Cuboid part : standardized.values()) {
				makeInsideSubtotal((PartCuboid) part, measureCount, handler);
			}
		}
		// Standardizing again with the same tag replaces the earlier result.
		_standardizedCubes.put(subCuboidTag, standardized);
	}

	private void makeInsideSubtotal(PartCuboid part, int measureCount, AbstractDoMoreHandler handler) {
		// Every measure gets a SUM aggregator, but only indexes inside the subtotal range receive
		// values.
		Aggregator[] subtotal = new Aggregator[measureCount];
		for (int i = 0; i < measureCount; i++) {
			subtotal[i] = Aggregator.create(Aggregation.SUM);
		}
		Iterator<CompositeKey> it = part.createDimensionKeyIterator();
		while (it.hasNext()) {
			Aggregator[] aggregators = part.getCellAggregators(it.next());
			// The range is inclusive and clipped to measureCount: with from 1, to 5 and 3
			// measures, only indexes 1 and 2 are summed.
			for (int i = _subtotalFrom; i <= _subtotalTo && i < measureCount; i++) {
				Object value = aggregators[i].getNumberValue();
				if (handler != null) {
					value = handler.measureToSubtotal(value);
				}
				// Null values, and values the handler maps to null, are skipped.
				if (value != null) {
					subtotal[i].append(value);
				}
			}
		}
		// The subtotal key is added last, so iteration yields it after all data keys.
		part.put(SUBTOTAL_KEY, subtotal);
	}

	public Map<CompositeKey, Cuboid> getStandardizedCube(SubCuboidKey subCuboidTag) {
		return _standardizedCubes.get(subCuboidTag);
	}

	public boolean isSubtotalKey(CompositeKey dimKey) {
		return SUBTOTAL_KEY.equals(dimKey);
	}

	/**
	 * @return 单元格内的度量小计，未开启小计或没有数据时为null
	 */
	public BigDecimal getInsideSubtotal(Cuboid cuboidInCell, int measureIndex) {
		Aggregator[] aggregators = cuboidInCell.getNullableCellAggregators(SUBTOTAL_KEY);
		// Returns null when the part has no subtotal row or the index is out of range.
		if (aggregators == null || measureIndex < 0 || measureIndex >= aggregators.length) {
			return null;
		}
		return aggregators[measureIndex].getNumberValue();
	}

	/**
	 * 单元格内的小Cuboid，直接接收原Cuboid的聚合器，维度Key保持加入的顺序
	 */
	private static class PartCuboid extends Cuboid {
		private List<CompositeKey> _keys = new ArrayList<CompositeKey>();

		void put(CompositeKey keyInCell, Aggregator[] aggregators) {
			// Only a new key is appended to the order list; a repeated key replaces its
			// aggregators without appearing twice.
			if (_cells.put(keyInCell, aggregators) == null) {
				_keys.add(keyInCell);
			}
		}

		@Override
		public Iterator<CompositeKey> createDimensionKeyIterator() {
			// Iteration follows insertion order instead of the Cuboid's own key order.
			return _keys.iterator();
		}
	}
}
