package com.dornemex.abi.core.flattening.square;

import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.model.analysis.common.Aggregation;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.Table;
import com.dornemex.abi.core.model.analysis.square.chart.property.TableChartProperty;
import com.dornemex.abi.core.model.exhibition.square.table.Cell;
import com.dornemex.abi.core.model.exhibition.square.table.HeaderDef;
import com.dornemex.abi.core.model.exhibition.square.table.TableChartModel;
import com.dornemex.abi.core.model.meta.MetaField;
import com.dornemex.abi.util.LogUtil;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

class MakerForTable extends AbstractSquareViewMaker {

	private int groupDepth;
	
	private String[][] measureGroupPaths;
	
	/**
	 * 为 true 时总计行不输出度量表头单元格，只填充空的行维度单元格。
	 */
	private boolean suppressMeasureHeader;

	/**
	 * measureOnRow 模式下度量单元格在行表头中的位置索引。
	 */
	private int measurePositionIndex;
	
	/**
	 * 列子总计列位置，用于注入子总计值到行数据
	 */
	private static class ColSubtotalPosition {
		/** 列层级 c（0-based），c <= colLevel 的列维度保留原值 */
		final int colLevel;
		/** 列子总计列在 newColumns 中的起始 0-based 索引 */
		final int startColIndex;
		/** 该子总计的分组前缀 key（列维度各层值，[0..level]） */
		final CompositeKey groupPrefix;
		
		ColSubtotalPosition(int colLevel, int startColIndex, CompositeKey groupPrefix) {
			this.colLevel = colLevel;
			this.startColIndex = startColIndex;
			this.groupPrefix = groupPrefix;
		}
	}

	/**
	 * Module 3: 在列层级 level 追加一个列子总计列（度量在行方向模式）。
	 *
	 * <p>追加一个列子总计列头，并为每一行追加一个子总计值。</p>
	 *
	 * @param rowValueBuffer 每行一个值列表，本方法给每行各追加一个值
	 * @param newColumns 新构建的列表头列表，本方法在尾部追加列头
	 *
	 * @param colSubtotalPositions 收集列子总计位置信息
	 */
	private void appendColumnSubtotalColumnMeasureOnRow(
		List<HeaderDef> newColumns,
		List<List<Object>> rowValueBuffer,
		Cuboid subCuboid,
		CompositeKey groupCombo,
		List<CompositeKey> rowCombos,
		FieldSet columnFieldSet,
		List<MeasureBinding> measureBindings,
		int nCol, int nRow,
		int level,
		String subtotalName,
		int[] comboIdxOf,
		int[] measureIdxOf,
		List<ColSubtotalPosition> colSubtotalPositions) {

		// 记录此子总计列的位置信息
		CompositeKey prefix = new CompositeKey();
		for (int c = 0; c <= level; c++) {
			prefix.addMember(groupCombo.getMember(c));
		}
		// The size is read before the header is added, so it equals the index of the new column.
		colSubtotalPositions.add(new ColSubtotalPosition(level, newColumns.size(), prefix));

		// 添加列子总计列头
		HeaderDef hd = new HeaderDef();
		hd.setSubtotal(true);
		for (int c = 0; c < nCol; c++) {
			hd.addCell(buildSubtotalDimCell(c, level, groupCombo, columnFieldSet, subtotalName));
		}
		newColumns.add(hd);

		// 按 comboIdxOf/measureIdxOf 映射逐行读取子总计值
		int rowCount = comboIdxOf.length;
		for (int r = 0; r < rowCount; r++) {
			CompositeKey rowCombo = rowCombos.get(comboIdxOf[r]);
			MeasureBinding binding = measureBindings.get(measureIdxOf[r]);
			CompositeKey key = new CompositeKey();
			for (int rd = 0; rd < nRow; rd++) {
				key.addMember(rowCombo.getMember(rd));
			}
			for (int c = 0; c < nCol; c++) {
				// Column levels deeper than level are rolled up with the All marker. With nCol=3
				// and level=0 the key is [row dims..., g0, All, All].
				key.addMember(c <= level ? groupCombo.getMember(c) : "com.dornemex.abi.All");
			}
			Aggregator[] aggs = subCuboid.getNullableCellAggregators(key);
			rowValueBuffer.get(r).add(toRuntimeMeasureValue(aggs, binding));
		}
	}

	/**
	 * Module 3: 构建行总计列（measureOnRow 模式）。
	 *
	 * <p>对每个 (rowCombo, measure) 独立读取其在总计 cuboid 中的聚合值，
	 * 放置在新列的对应单元格中。新列按配置位置插入到 left 或末尾。
	 *
	 * @return true 表示成功添加行总计列，false 表示总计 cuboid 不存在
	 */
	private boolean appendRowGrandTotalColumnsMeasureOnRow(
		TableChartModel tableModel,
		int nCol, int nRow,
		List<CompositeKey> rowCombos,
		List<MeasureBinding> measureBindings,
		TableChartProperty.TotalConfig config,
		Map<Set<Integer>, Cuboid> mrCuboidCache
	) {
		// 行总计 cuboid 是全部行维度保留的子总计 cuboid；无行维度时使用全局总计 cuboid
		Set<Integer> keepRowDims = new HashSet<>();
		for (int i = 0; i < nRow; i++) {
			keepRowDims.add(i);
		}
		// With no row dimensions, the grand total cuboid holds the single total per measure.
		Cuboid totalCuboid = nRow > 0
			? getOrLoadCuboid(mrCuboidCache, keepRowDims)
			: getGrandTotalCuboid();
		if (totalCuboid == null) {
			return false;
		}

		int nMeasure = measureBindings.size();
		int pos = measurePositionIndex;
		// There is one table row per (combo, measure): 3 combos with 2 measures give 6 rows. The
		// existing value rows must be at least this many and at least as wide as the column list,
		// or arraycopy fails.
		int rowCount = rowCombos.size() * nMeasure;
		int[][] mapping = buildMeasureOnRowOldRowMapping(rowCombos.size(), nMeasure, pos, nRow, rowCombos);
		int[] comboIdxOf = mapping[0];
		int[] measureIdxOf = mapping[1];
		Object[] totalColValues = new Object[rowCount];
		for (int r = 0; r < rowCount; r++) {
			CompositeKey rowCombo = rowCombos.get(comboIdxOf[r]);
			MeasureBinding binding = measureBindings.get(measureIdxOf[r]);
			CompositeKey fullKey = new CompositeKey();
			for (int rd = 0; rd < nRow; rd++) {
				fullKey.addMember(rowCombo.getMember(rd));
			}
			for (int c = 0; c < nCol; c++) {
				fullKey.addMember("com.dornemex.abi.All");
			}
			Aggregator[] aggs = totalCuboid.getNullableCellAggregators(fullKey);
			totalColValues[r] = toRuntimeMeasureValue(aggs, binding);
		}

		// 构建列头：仅第一个单元格为总计名，其余列维度单元格留空
		HeaderDef hd = new HeaderDef();
		hd.setTotal(true);
		String totalName = getGrandTotalName(config);
		// Even with no column dimensions the header keeps one cell for the total name.
		int headerLen = Math.max(nCol, 1); // 至少为 1 个列维度单元格
		for (int c = 0; c < headerLen; c++) {
			hd.addCell(c == 0 ? new Cell(totalName, "string", null) : null);
		}

		// 插入列：把总计值放入每一行的新列位置
		Object[][] oldValues = tableModel.getValues();
		int existingColCount = tableModel.getColumns().size();
		Object[][] newValues = new Object[rowCount][existingColCount + 1];
		// Any position other than "left" appends the column at the end.
		boolean isLeft = "left".equals(config.getPosition());

		if (isLeft) {
			for (int r = 0; r < rowCount; r++) {
				newValues[r][0] = totalColValues[r];
				System.arraycopy(oldValues[r], 0, newValues[r], 1, existingColCount);
			}
			tableModel.getColumns().add(0, hd);
		} else {
			for (int r = 0; r < rowCount; r++) {
				System.arraycopy(oldValues[r], 0, newValues[r], 0, existingColCount);
				newValues[r][existingColCount] = totalColValues[r];
			}
			tableModel.getColumns().add(hd);
		}

		tableModel.setValues(newValues);

		return true;
	}

	/**
	 * Module 4: 插入列总计行（measureOnRow 模式）。
	 *
	 * <p>每个度量一行，按列总计配置的位置插入到顶部或底部。</p>
	 */
	private void insertColumnGrandTotalRowMeasureOnRow(
		TableChartModel tableModel,
		int nCol, int nRow, int nMeasure,
		FieldSet rowFieldSet,
		List<CompositeKey> colCombos,
		List<MeasureBinding> measureBindings,
		boolean hasRowGrandTotal,
		int[] colComboStartIndices,
		List<ColSubtotalPosition> colSubtotalPositions,
		TableChartProperty prop,
		Map<Set<Integer>, Cuboid> mrCuboidCache
	) {
		TableChartProperty.TotalConfig config = prop.getColumnTotalConfig();
		int totalColCount = tableModel.getColumns().size();

		// The row total column is at index 0 or at the last index, depending on the side it was
		// inserted on. Its value rows must already be in tableModel before this runs.
		int rowGrandTotalColIdx = -1;
		if (hasRowGrandTotal) {
			rowGrandTotalColIdx = "left".equals(prop.getRowTotalConfig().getPosition())
				? 0 : totalColCount - 1;
		}

		CompositeKey emptyRow = new CompositeKey();

		List<HeaderDef> totalRows = new ArrayList<>();
		List<Object[]> totalValuesList = new ArrayList<>();

		int pos = measurePositionIndex;

		for (int m = 0; m < nMeasure; m++) {
			MeasureBinding binding = measureBindings.get(m);

			HeaderDef hd = new HeaderDef();
			// The row is marked subtotal, not total, and assignGroupRowNumbers skips only total
			// rows.
			hd.setSubtotal(true);
			// When suppressed, only nRow empty cells are written and no measure cell.
			if (suppressMeasureHeader) {
				for (int r = 0; r < nRow; r++) {
					hd.addCell(null);
				}
			} else {
				// The cells are row-dimension slots, then group levels, then the measure, placed
				// at pos + groupDepth, so pos must not exceed nRow. With nRow=2, groupDepth=1 and
				// pos=2 the cells are [total name, null, group, measure].
				int cellLength = nRow + groupDepth + 1;
				Cell[] cells = new Cell[cellLength];
				// The total label goes in cell 0 only when cell 0 is not used by a group or the
				// measure cell.
				if (pos > 0) {
					cells[0] = new Cell(getGrandTotalName(config), null, null);
				}
				for (int g = 0; g < groupDepth; g++) {
					// A measure without a group path leaves its group cells empty. A present path
					// needs at least groupDepth entries.
					String name = (measureGroupPaths != null && m < measureGroupPaths.length)
						? measureGroupPaths[m][g] : null;
					cells[pos + g] = (name != null) ? new Cell(name, "group", null) : null;
				}
				AnalyticalField measure = binding.getMeasureField();
				cells[pos + groupDepth] = new Cell(
					measure.getTitle(getI18nContext()), "number", measure.getId());
				for (Cell c : cells) {
					hd.addCell(c);
				}
			}
			totalRows.add(hd);

			Object[] values = fillMeasureOnRowSubtotalValues(emptyRow, -1, binding,
				colCombos, null, nCol, nRow, totalColCount,
				colComboStartIndices, colSubtotalPositions, rowGrandTotalColIdx, mrCuboidCache);
			totalValuesList.add(values);
		}

		List<HeaderDef> oldRows = tableModel.getRows();
		Object[][] oldValues = tableModel.getValues();
		int oldRowCount = oldValues.length;
		int newRowCount = oldRowCount + nMeasure;
		// Any position other than "top" appends the rows at the bottom.
		boolean isTop = "top".equals(config.getPosition());

		Object[][] newValues = new Object[newRowCount][];

		if (isTop) {
			for (int m = 0; m < nMeasure; m++) {
				newValues[m] = totalValuesList.get(m);
			}
			System.arraycopy(oldValues, 0, newValues, nMeasure, oldRowCount);
			// Inserting in reverse at index 0 leaves measure 0 first at the top.
			for (int m = nMeasure - 1; m >= 0; m--) {
				oldRows.add(0, totalRows.get(m));
			}
		} else {
			System.arraycopy(oldValues, 0, newValues, 0, oldRowCount);
			for (int m = 0; m < nMeasure; m++) {
				newValues[oldRowCount + m] = totalValuesList.get(m);
				oldRows.add(totalRows.get(m));
			}
		}
		tableModel.setValues(newValues);
	}

	private List<MeasureBinding> resolveVisibleMeasureBindings(Table table, Cuboid cuboid) {
		List<MeasureBinding> bindings = new ArrayList<>();
		if (table == null || cuboid == null) {
			return bindings;
		}

		FieldSet marks = table.getMarks();
		if (marks == null || marks.getFieldCount() <= 0) {
			return bindings;
		}

		List<AnalyticalField> cuboidMeasureFields = cuboid.getMeasureFields();
		if (cuboidMeasureFields == null || cuboidMeasureFields.isEmpty()) {
			return bindings;
		}

		// 构建去重映射：Name + Aggregation 相同的度量映射到首次出现的索引
		int[] dedupIndexMap = buildMeasureDedupIndexMap(cuboidMeasureFields);

		for (int i = 0; i < marks.getFieldCount(); i++) {
			AnalyticalField markMeasure = marks.getField(i);
			int cuboidMeasureIndex = indexOfMeasureInCuboid(markMeasure, cuboidMeasureFields);
			// Unmatched marks are dropped, so bindings can be shorter than the mark count. Callers
			// index bindings, not marks.
			if (cuboidMeasureIndex < 0) {
				LogUtil.warn("Table mark measure is not found in cuboid measures, skip. measureId="
					+ (markMeasure == null ? null : markMeasure.getId())
					+ ", measureName=" + (markMeasure == null ? null : markMeasure.getName()));
				continue;
			}
			// 将原始索引映射到去重后的索引
			cuboidMeasureIndex = dedupIndexMap[cuboidMeasureIndex];
			bindings.add(new MeasureBinding(markMeasure, cuboidMeasureIndex));
		}

		return bindings;
	}

	/**
	 * 构建一个将 cuboidMeasureFields 原始索引映射到去重后索引的数组。
	 *
	 * <p>原始索引 i 的度量字段如果与之前的度量相同（Name + Aggregation 相同），
	 * 则映射到那个之前度量的索引；否则映射到自身。计算字段不做去重。</p>
	 *
	 * @param cuboidMeasureFields cuboid 的度量字段列表（可含重复项）
	 * @return 映射数组，dedupIndexMap[i] = 去重后的索引
	 */
	private static int[] buildMeasureDedupIndexMap(List<AnalyticalField> cuboidMeasureFields) {
		int size = cuboidMeasureFields.size();
		int[] map = new int[size];
		for (int i = 0; i < size; i++) {
			map[i] = i;
			AnalyticalField current = cuboidMeasureFields.get(i);
			if (current == null) continue;
			MetaField currentMeta = current.getMetaField();
			// 计算字段不做去重
			if (currentMeta != null && currentMeta.isValidCalculation()) continue;
			String currentName = current.getName();
			Aggregation currentAgg = current.getAggregation();
			for (int j = 0; j < i; j++) {
				AnalyticalField prev = cuboidMeasureFields.get(j);
				if (prev == null) continue;
				if (isSameMeasureIdentity(currentName, currentAgg, prev)) {
					// Copying map[j] rather than j keeps every duplicate pointing at the first
					// occurrence. Fields [x/SUM, y, x/SUM] map to [0, 1, 0].
					map[i] = map[j];
					break;
				}
			}
		}
		return map;
	}

	/**
	 * 判断两个度量是否为同一度量（Name + Aggregation 相同）。
	 */
	private static boolean isSameMeasureIdentity(String name, Aggregation agg, AnalyticalField other) {
		// A null or empty name never matches, so such measures keep their own index.
		if (name == null || name.isEmpty() || other == null) {
			return false;
		}
		if (!name.equals(other.getName())) {
			return false;
		}
		// 两边都是 null 或相同 Aggregation 枚举值才算相同
		return agg == other.getAggregation();
	}

	private static int indexOfMeasureInCuboid(AnalyticalField measureField, List<AnalyticalField> cuboidMeasureFields) {
		if (measureField == null || cuboidMeasureFields == null || cuboidMeasureFields.isEmpty()) {
			return -1;
		}
		String id = measureField.getId();
		String name = measureField.getName();
		MetaField meta = measureField.getMetaField();
		// Names from invalid metadata are ignored in every pass.
		String fullName = (meta != null && !meta.isInvalid()) ? meta.getFullName() : null;
		String pureName = (meta != null && !meta.isInvalid()) ? meta.getPureName() : null;
		// Each pass scans the whole list before the next criterion is tried. An id match anywhere
		// wins over a name match at a lower index.
		if (id != null && !id.isEmpty()) {
			for (int i = 0; i < cuboidMeasureFields.size(); i++) {
				AnalyticalField cm = cuboidMeasureFields.get(i);
				if (cm == null) {
					continue;
				}
				if (id.equals(cm.getId())) {
					return i;
				}
			}
		}
		if (name != null && !name.isEmpty()) {
			for (int i = 0; i < cuboidMeasureFields.size(); i++) {
				AnalyticalField cm = cuboidMeasureFields.get(i);
				if (cm == null) {
					continue;
				}
				if (name.equals(cm.getName())) {
					return i;
				}
			}
		}
		if (fullName != null && !fullName.isEmpty()) {
			for (int i = 0; i < cuboidMeasureFields.size(); i++) {
				AnalyticalField cm = cuboidMeasureFields.get(i);
				if (cm == null) {
					continue;
				}
				MetaField cmMeta = cm.getMetaField();
				if (cmMeta == null || cmMeta.isInvalid()) {
					continue;
				}
				if (fullName.equals(cmMeta.getFullName())) {
					return i;
				}
			}
		}
		if (pureName != null && !pureName.isEmpty()) {
			for (int i = 0; i < cuboidMeasureFields.size(); i++) {
				AnalyticalField cm = cuboidMeasureFields.get(i);
				if (cm == null) {
					continue;
				}
				MetaField cmMeta = cm.getMetaField();
				if (cmMeta == null || cmMeta.isInvalid()) {
					continue;
				}
				if (pureName.equals(cmMeta.getPureName())) {
					return i;
				}
			}
		}
		// The last pass cross-matches each identity against every attribute of the target. For
		// example, the mark's name can equal a cuboid field's id.
		for (int i = 0; i < cuboidMeasureFields.size(); i++) {
			AnalyticalField cuboidMeasure = cuboidMeasureFields.get(i);
			if (cuboidMeasure == null) {
				continue;
			}
			if (matchesMeasureIdentity(id, cuboidMeasure)
				|| matchesMeasureIdentity(name, cuboidMeasure)
				|| matchesMeasureIdentity(fullName, cuboidMeasure)
				|| matchesMeasureIdentity(pureName, cuboidMeasure)) {
				return i;
			}
		}
		return -1;
	}

	private static boolean matchesMeasureIdentity(String identity, AnalyticalField targetMeasure) {
		if (identity == null || identity.isEmpty() || targetMeasure == null) {
			return false;
		}
		if (identity.equals(targetMeasure.getId()) || identity.equals(targetMeasure.getName())) {
			return true;
		}
		MetaField meta = targetMeasure.getMetaField();
		return meta != null && !meta.isInvalid()
			&& (identity.equals(meta.getFullName()) || identity.equals(meta.getPureName()));
	}
	
	/**
	 * 为非 total 行分配递增的组序号 GroupRowNum。
	 * 第一个维度单元格的值变化时组序号递增。
	 */
	private void assignGroupRowNumbers(TableChartModel tableModel) {
		List<HeaderDef> rows = tableModel.getRows();
		
		int groupNum = 0;
		// The fresh Object is a sentinel that equals no cell value, not even null, so the first
		// non-total row always opens group 1, even when its first value is null.
		Object lastGroupValue = new Object();
		for (HeaderDef row : rows) {
			if (row.isTotal()) continue;
			
			Cell firstCell = row.getCells().isEmpty() ? null : row.getCells().get(0);
			Object firstDimValue = firstCell != null ? firstCell.getValue() : null;
			// Objects.equals keeps consecutive null first values in one group. A value that
			// reappears later starts a new group number.
			if (!Objects.equals(firstDimValue, lastGroupValue)) {
				groupNum++;
				lastGroupValue = firstDimValue;
			}
			row.setGroupRowNum(groupNum);
		}
	}

	/**
	 * 计算行维度（rows 区域）连续相同值的合并区块。
	 * <p>返回的 int[] 每项为 [startRow, endRow, startCol, endCol]（均为 0-based）：</p>
	 * <ul>
	 *   <li>startRow/endRow — 行索引</li>
	 *   <li>startCol/endCol — 维度列索引</li>
	 * </ul>
	 * 仅当连续相同行数 > 1 时才产生合并块。
	 * 第 d 列只有在 0..d 列的值都相同且非空时才视为相同。
	 *
	 * @param rows      所有行
	 * @param nDimCols  行维度列数
	 * @return 合并区块列表，每项为 int[]{startRow, endRow, startCol, endCol}（0-based）
	 */
	static List<int[]> computeRowDimMergeBlocks(List<HeaderDef> rows, int nDimCols) {
		List<int[]> blocks = new ArrayList<>();
		if (rows == null || rows.isEmpty() || nDimCols <= 0) {
			return blocks;
		}
		int nRows = rows.size();
		for (int d = 0; d < nDimCols; d++) {
			int spanStart = 0; // 从第 0 行起算
			// r runs one past the last row so the final span is flushed. At r == nRows, same stays
			// false and the open span is closed.
			for (int r = 1; r <= nRows; r++) {
				boolean same = false;
				if (r < nRows) {
					// Each row is compared with the row that opened the span, over columns 0..d.
					// Column 0 values A,A,B yield the block {0,1,0,0}, and column 1 merges only
					// inside an equal column 0 prefix.
					same = arePrefixCellsEqual(rows.get(spanStart), rows.get(r), d);
				}
				if (!same) {
					if (r - spanStart > 1) {
						blocks.add(new int[]{spanStart, r - 1, d, d});
					}
					spanStart = r;
				}
			}
		}
		return blocks;
	}

	private static boolean arePrefixCellsEqual(HeaderDef row1, HeaderDef row2, int dimCol) {
		List<Cell> cells1 = row1.getCells();
		List<Cell> cells2 = row2.getCells();
		if (cells1 == null || cells2 == null) {
			return false;
		}
		for (int i = 0; i <= dimCol; i++) {
			if (i >= cells1.size() || i >= cells2.size()) {
				return false;
			}
			Cell c1 = cells1.get(i);
			Cell c2 = cells2.get(i);
			Object v1 = c1 != null ? c1.getValue() : null;
			Object v2 = c2 != null ? c2.getValue() : null;
			// Null values never count as equal, so empty dimension cells are never merged.
			if (v1 == null || v2 == null) {
				return false;
			}
			if (!v1.equals(v2)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Pairs a mark measure with its deduplicated aggregator index in the cuboid.
	 */
	private static final class MeasureBinding {

		private final AnalyticalField measureField;

		private final int cuboidMeasureIndex;

		private MeasureBinding(AnalyticalField measureField, int cuboidMeasureIndex) {
			this.measureField = measureField;
			this.cuboidMeasureIndex = cuboidMeasureIndex;
		}

		private AnalyticalField getMeasureField() {
			return measureField;
		}

		private int getCuboidMeasureIndex() {
			return cuboidMeasureIndex;
		}

	}

	/**
	 * Keeps a cuboid together with aggregators read from it.
	 */
	private static final class FinalValueAggContext {

		private final Cuboid cuboid;

		private final Aggregator[] aggs;

		private FinalValueAggContext(Cuboid cuboid, Aggregator[] aggs) {
			this.cuboid = cuboid;
			this.aggs = aggs;
		}

		private Cuboid getCuboid() {
			return cuboid;
		}

		private Aggregator[] getAggs() {
			return aggs;
		}

	}

}
