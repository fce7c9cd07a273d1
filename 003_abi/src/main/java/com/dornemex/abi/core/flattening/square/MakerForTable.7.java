package com.dornemex.abi.core.flattening.square;

import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.property.TableChartProperty;
import com.dornemex.abi.core.model.exhibition.square.table.Cell;
import com.dornemex.abi.core.model.exhibition.square.table.HeaderDef;
import com.dornemex.abi.core.model.exhibition.square.table.TableChartModel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Builds table views. The total and subtotal helpers change the given tableModel in place instead
 * of building a new one.
 */
class MakerForTable extends AbstractSquareViewMaker {

    /** 度量列在列头单元格中的位置索引 */
    private int measurePositionIndex;

    // ======================== 内部类 ========================

    private static class ColSubtotalPosition {
        /**
         * colLevel is the deepest column level the group covers. Only groupPrefix members
         * 0..colLevel are read.
         */
        final int colLevel;
        final int startColIndex;
        final CompositeKey groupPrefix;

        ColSubtotalPosition(int colLevel, int startColIndex, CompositeKey groupPrefix) {
            this.colLevel = colLevel;
            this.startColIndex = startColIndex;
            this.groupPrefix = groupPrefix;
        }
    }

    /**
     * 度量字段与其在 cuboid 中的度量索引的绑定。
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

    // ======================== 表格总计后处理方法（始终原地修改 tableModel） ========================

    /**
     * 处理行总计列：为每行追加总计值，并更新表头。
     * <p>
     * 仅修改 HeaderDef 列表和依赖列数的值数组，不重新生成整个 TableChartModel。
     */
    private boolean appendRowGrandTotalColumns(TableChartModel tableModel,
                                                int nCol, int nRow, int nMeasure,
                                                List<MeasureBinding> measureBindings,
                                                List<CompositeKey> rowCombos,
                                                TableChartProperty.TotalConfig config,
                                                FieldSet columnFieldSet) {
        // Dimension indices 0..nRow-1 are row dimensions and nRow..nRow+nCol-1 are column
        // dimensions. Keeping every row dimension aggregates across all column dimensions.
        Set<Integer> keepRowDims = new HashSet<>();
        for (int i = 0; i < nRow; i++) {
            keepRowDims.add(i);
        }

        // 如果没有行维度，则使用总计 cuboid
        Cuboid totalCuboid = nRow > 0 ? getSubTotalCuboid(keepRowDims) :
                getGrandTotalCuboid();

        // With no cuboid available, the table is left untouched and false is returned.
        if (totalCuboid == null) {
            return false;
        }

        // ---- 构建行总计列的 HeaderDef ----
        int pos = measurePositionIndex;

        // 在 measurePositionIndex 位置插入度量列，前面留 null（对应度量列上方的维度区域）
        List<HeaderDef> totalCols = new ArrayList<>();
        // One header column per measure binding, while the value rows use nMeasure. The two counts
        // must agree or headers and values drift apart.
        for (int mi = 0; mi < measureBindings.size(); mi++) {
            MeasureBinding binding = measureBindings.get(mi);
            final AnalyticalField measure = binding.getMeasureField();
            HeaderDef hd = new HeaderDef();
            hd.setTotal(true);
            // 度量列上方的前 pos 个位置（对应 X 轴维度字段）— 跳过无效维度，其余填充 null
            for (int c = 0; c < pos; c++) {
                // An invalid dimension field gets no cell at all, not even null, so the header has
                // fewer leading cells than pos.
                if (!isInvalidDimensionField(columnFieldSet.getField(c))) {
                    hd.addCell(null);
                }
            }
            // 分组单元格
            addGroupCells(hd, mi);
            // 度量列自身
            hd.addCell(new Cell(measure.getTitle(getI18nContext()), "number", measure.getId()));
            // 度量列之后（pos 到 nCol）— 全部填充 null
            for (int c = pos; c < nCol; c++) {
                hd.addCell(null);
            }
            totalCols.add(hd);
        }

        // 为每个值数组行追加总计值
        int existingColCount = tableModel.getColumns().size();
        Object[][] oldValues = tableModel.getValues();
        int rowCount = oldValues.length;
        // Each row grows by nMeasure. For example, with 6 existing columns and 2 measures, a row
        // becomes 8 wide: left puts the totals at 0..1 and the old values at 2..7, while right
        // puts the old values at 0..5 and the totals at 6..7.
        Object[][] newValues = new Object[rowCount][existingColCount + nMeasure];
        boolean isLeft = "left".equals(config.getPosition());

        // Value row i is matched to rowCombos.get(i). This holds only while the values contain
        // detail rows alone, so it must run before any subtotal or total rows are inserted.
        for (int i = 0; i < rowCount; i++) {
            CompositeKey rowCombo = rowCombos.get(i);
            // Key members follow the cuboid dimension order: row members first, then the ALL
            // marker for each column dimension.
            CompositeKey fullKey = new CompositeKey();
            for (int r = 0; r < nRow; r++) {
                fullKey.addMember(rowCombo.getMember(r));
            }
            for (int c = 0; c < nCol; c++) {
                fullKey.addMember("com.dornemex.abi.All");
            }
            Aggregator[] aggs = totalCuboid.getNullableCellAggregators(fullKey);
            Object[] totalVals = new Object[nMeasure];
            for (int m = 0; m < nMeasure; m++) {
                totalVals[m] = toRuntimeMeasureValue(aggs, measureBindings.get(m));
            }

            if (isLeft) {
                // left：行总计在度量列左侧（前面）
                System.arraycopy(totalVals, 0, newValues[i], 0, nMeasure);
                System.arraycopy(oldValues[i], 0, newValues[i], nMeasure, existingColCount);
            } else {
                // right：行总计在度量列右侧（后面）
                System.arraycopy(oldValues[i], 0, newValues[i], 0, existingColCount);
                System.arraycopy(totalVals, 0, newValues[i], existingColCount, nMeasure);
            }
        }

        // 将总计列插入到原始列列表的前面（left）或后面（right），不重新生成整个 tableModel
        if (isLeft) {
            // Header columns go on the same side as the values, so column list index i stays the
            // value index i.
            tableModel.getColumns().addAll(0, totalCols);
        } else {
            tableModel.getColumns().addAll(totalCols);
        }
        tableModel.setValues(newValues);
        return true;
    }

    /**
     * 插入列总计/分组总计行：在明细行的某端插入一行总计/分组总计。
     * <p>
     * 仅修改 HeaderDef 列表和值数组，不重新生成整个 TableChartModel。
     */
    private void insertColumnGrandTotalRow(TableChartModel tableModel,
                                           int nCol, int nRow, int nMeasure,
                                           List<CompositeKey> colCombos,
                                           List<MeasureBinding> measureBindings,
                                           boolean hasRowGrandTotal, int[] colComboStartIndices,
                                           int[] colComboMeasureStrides,
                                           List<ColSubtotalPosition> colSubtotalPositions,
                                           TableChartProperty.TotalConfig config,
                                           FieldSet rowFieldSet) {
        // Only column dimensions are kept, so the values are aggregated over all rows.
        Set<Integer> keepColDims = new HashSet<>();
        for (int i = 0; i < nCol; i++) {
            keepColDims.add(nRow + i);
        }

        // 如果没有列维度，则使用总计 cuboid
        Cuboid totalCuboid = nCol > 0 ? getSubTotalCuboid(keepColDims) :
                getGrandTotalCuboid();
        if (totalCuboid == null) {
            return;
        }

        // ---- 构建列总计/分组总计的 HeaderDef ----
        HeaderDef totalRow = new HeaderDef();
        totalRow.setTotal(true);
        // 行维度区域：跳过无效维度，其余留空
        for (int r = 0; r < nRow; r++) {
            if (!isInvalidDimensionField(rowFieldSet.getField(r))) {
                totalRow.addCell(null);
            }
        }
        // 度量列填充
        int totalColCount = tableModel.getColumns().size();
        // Sized to the current column count, so any cell not written below stays null.
        Object[] totalRowValues = new Object[totalColCount];

        // 行总计度量列是否位于最左侧
        TableChartProperty prop = (TableChartProperty) getDesignChartModel().getChartProperty();
        // Row total placement is read from the design chart property's row total config. The
        // config parameter here only decides top or bottom for this row.
        boolean rowTotalLeft = hasRowGrandTotal && "left".equals(prop.getRowTotalConfig().getPosition());

        // rowTotalLeft 列值
        if (rowTotalLeft) {
            int colIdx = 0;
            Cuboid grandTotalCuboid = getGrandTotalCuboid();
            if (grandTotalCuboid != null) {
                CompositeKey fullKey = new CompositeKey();
                for (int d = 0; d < nCol + nRow; d++) {
                    fullKey.addMember("com.dornemex.abi.All");
                }
                Aggregator[] aggs = grandTotalCuboid.getNullableCellAggregators(fullKey);
                for (int m = 0; m < nMeasure; m++) {
                    totalRowValues[colIdx++] = toRuntimeMeasureValue(aggs, measureBindings.get(m));
                }
            }
        }

        // When row totals sit on the left, every combo column is shifted right by nMeasure.
        int basicColStartGT = rowTotalLeft && hasRowGrandTotal ? nMeasure : 0;

        // 列维度组合列值
        for (int i = 0; i < colCombos.size(); i++) {
            CompositeKey colCombo = colCombos.get(i);
            // Column combo start indices are relative to the first combo column, and measures of
            // one combo are spread by stride. For example, with start 4, stride 3 and 2 measures,
            // the values go to columns 4 and 7, plus basicColStartGT.
            int colIdx = basicColStartGT + colComboStartIndices[i];
            CompositeKey fullKey = new CompositeKey();
            for (int r = 0; r < nRow; r++) {
                fullKey.addMember("com.dornemex.abi.All");
            }
            for (int c = 0; c < nCol; c++) {
                fullKey.addMember(colCombo.getMember(c));
            }
            Aggregator[] aggs = totalCuboid.getNullableCellAggregators(fullKey);
            int stride = colComboMeasureStrides[i];
            for (int m = 0; m < nMeasure; m++) {
                totalRowValues[colIdx + m * stride] = toRuntimeMeasureValue(aggs, measureBindings.get(m));
            }
        }

        // 否则最右侧
        if (hasRowGrandTotal && !rowTotalLeft) {
            // The right-side row totals are taken to be the last nMeasure columns. That holds only
            // if appendRowGrandTotalColumns has already widened the table, so that totalColCount
            // includes them.
            int colIdx = totalColCount - nMeasure;
            Cuboid grandTotalCuboid = getGrandTotalCuboid();
            if (grandTotalCuboid != null) {
                CompositeKey fullKey = new CompositeKey();
                for (int d = 0; d < nCol + nRow; d++) {
                    fullKey.addMember("com.dornemex.abi.All");
                }
                Aggregator[] aggs = grandTotalCuboid.getNullableCellAggregators(fullKey);
                for (int m = 0; m < nMeasure; m++) {
                    totalRowValues[colIdx++] = toRuntimeMeasureValue(aggs, measureBindings.get(m));
                }
            }
        }

        // 列分组总计值，列值 — 使用多层级 ALL cuboid
        if (!colSubtotalPositions.isEmpty()) {
            // startColIndex is used as is, without the basicColStartGT shift, so it must already
            // be an absolute column index.
            for (ColSubtotalPosition pos : colSubtotalPositions) {
                // ALL cuboid：R_all × {colLevel 0..pos.colLevel}
                Set<Integer> keepDims = new HashSet<>();
                // Keeps column levels 0..colLevel. Deeper column dimensions and all row dimensions
                // are aggregated away.
                for (int d = 0; d <= pos.colLevel; d++) {
                    keepDims.add(nRow + d);
                }
                Cuboid crossCuboid = getSubTotalCuboid(keepDims);
                if (crossCuboid == null) {
                    continue;
                }
                CompositeKey key = new CompositeKey();
                for (int r = 0; r < nRow; r++) {
                    key.addMember("com.dornemex.abi.All");
                }
                for (int c = 0; c < nCol; c++) {
                    // groupPrefix needs at least colLevel + 1 members. Deeper column positions use
                    // the ALL marker.
                    key.addMember(c <= pos.colLevel ? pos.groupPrefix.getMember(c) : "com.dornemex.abi.All");
                }
                Aggregator[] aggs = crossCuboid.getNullableCellAggregators(key);
                for (int m = 0; m < nMeasure; m++) {
                    totalRowValues[pos.startColIndex + m] = toRuntimeMeasureValue(
                            aggs, measureBindings.get(m));
                }
            }
        }

        // ---- 将总计行插入到值数组并更新行列表 ----
        Object[][] oldValues = tableModel.getValues();
        int oldRowCount = oldValues.length;
        boolean isTop = "top".equals(config.getPosition());

        // Only the outer array is new; the existing row arrays are carried over into it.
        Object[][] newValues = new Object[oldRowCount + 1][];
        if (isTop) {
            // The header row and value row are inserted at the same position so they stay aligned.
            newValues[0] = totalRowValues;
            System.arraycopy(oldValues, 0, newValues, 1, oldRowCount);
            tableModel.getRows().add(0, totalRow);
        } else {
            System.arraycopy(oldValues, 0, newValues, 0, oldRowCount);
            newValues[oldRowCount] = totalRowValues;
            tableModel.getRows().add(totalRow);
        }
        tableModel.setValues(newValues);
    }

    /**
     * 插入行小计行：在行组的边界位置插入小计行。
     * <p>
     * 仅修改 HeaderDef 列表和值数组，不重新生成整个 TableChartModel。
     */
    private void insertRowSubtotalRows(TableChartModel tableModel,
                                        int nCol, int nRow, int nMeasure,
                                        FieldSet rowFieldSet,
                                        List<CompositeKey> rowCombos, List<CompositeKey> colCombos,
                                        List<MeasureBinding> measureBindings,
                                        boolean hasRowGrandTotal, int[] colComboStartIndices,
                                        int[] colComboMeasureStrides,
                                        List<ColSubtotalPosition> colSubtotalPositions,
                                        TableChartProperty prop,
                                        Map<Set<Integer>, Cuboid> mrCuboidCache) {
        // 找出需要插入行小计的层级（排除最内层维度）
        List<Integer> subtotalLevels = new ArrayList<>();
        // The innermost row level is never a subtotal level, because a group over every row
        // dimension is a single detail row.
        for (int r = 0; r < nRow - 1; r++) {
            if (rowFieldSet.getField(r).isShowSubtotal()) {
                subtotalLevels.add(r);
            }
        }
        if (subtotalLevels.isEmpty()) {
            return;
        }

        // ---- 按层级加载行 cuboid ----
        Map<Integer, Cuboid> levelCuboids = new LinkedHashMap<>();
        // Each level's cuboid keeps row dimensions 0..level plus every column dimension.
        for (int level : subtotalLevels) {
            Set<Integer> keepDims = new HashSet<>();
            for (int d = 0; d <= level; d++) {
                keepDims.add(d);
            }
            for (int d = 0; d < nCol; d++) {
                keepDims.add(nRow + d);
            }
            Cuboid sub = getSubTotalCuboid(keepDims);
            if (sub != null) {
                levelCuboids.put(level, sub);
            }
        }
        // If no level has a cuboid, rows and values are left as they were.
        if (levelCuboids.isEmpty()) {
            return;
        }

        // ---- 按层级加载行总计交叉 cuboid（按层级特化 ALL 前缀维度）---
        Map<Integer, Cuboid> grandTotalCrossCuboids = new LinkedHashMap<>();
        // For the row total columns, only row dimensions 0..level are kept, so all column
        // dimensions collapse to ALL.
        if (hasRowGrandTotal) {
            for (int level : levelCuboids.keySet()) {
                // R_all^level × {rLevel 0..level}:  ALL 集包含 cols + row[level+1..nRow-1]
                Set<Integer> keepDims = new HashSet<>();
                for (int d = 0; d <= level; d++) {
                    keepDims.add(d);
                }
                Cuboid sub = getSubTotalCuboid(keepDims);
                if (sub != null) {
                    grandTotalCrossCuboids.put(level, sub);
                }
            }
        }

        // ---- 按层级加载小计列交叉 cuboid ----
        Map<Integer, Map<Integer, Cuboid>> colSubtotalCrossCuboids = new LinkedHashMap<>();
        // Column levels are collected into a set so that each (colLevel, rowLevel) cuboid is
        // loaded once. Missing pairs are simply left out of the map.
        if (!colSubtotalPositions.isEmpty()) {
            // 收集所有小计列位置的 colLevel
            Set<Integer> colLevels = new HashSet<>();
            for (ColSubtotalPosition pos : colSubtotalPositions) {
                colLevels.add(pos.colLevel);
            }
            for (int colLevel : colLevels) {
                Map<Integer, Cuboid> rowLevelMap = new LinkedHashMap<>();
                for (int rowLevel : levelCuboids.keySet()) {
                    Set<Integer> keepDims = new HashSet<>();
                    for (int d = 0; d <= rowLevel; d++) {
                        keepDims.add(d);
                    }
                    for (int d = 0; d <= colLevel; d++) {
                        keepDims.add(nRow + d);
                    }
                    Cuboid sub = getSubTotalCuboid(keepDims);
                    if (sub != null) {
                        rowLevelMap.put(rowLevel, sub);
                    }
                }
                if (!rowLevelMap.isEmpty()) {
                    colSubtotalCrossCuboids.put(colLevel, rowLevelMap);
                }
            }
        }

        // ---- 计算列偏移索引 ----
        int totalColCount = tableModel.getColumns().size();

        // 现有行和值
        List<HeaderDef> oldRows = tableModel.getRows();
        Object[][] oldValues = tableModel.getValues();
        // For example, with 10 columns, 2 measures and totals on the right, grandTotalColStart is
        // 8 and basicColStart is 0. On the left, basicColStart is 2 and grandTotalColStart is 0.
        int nGrandTotalCols = hasRowGrandTotal ? nMeasure : 0;
        boolean grandTotalLeft = hasRowGrandTotal && "left".equals(prop.getRowTotalConfig().getPosition());
        int basicColStart = grandTotalLeft ? nGrandTotalCols : 0;
        int grandTotalColStart = grandTotalLeft ? 0 : (totalColCount - nGrandTotalCols);

        // ---- 构建新的行和值数组 ----
        String subtotalName = getSubtotalName(prop.getColumnTotalConfig());
        // Both the subtotal label and before/after placement come from the column total config.
        boolean placeBeforeGroup = "top".equals(prop.getColumnTotalConfig().getPosition());
        List<HeaderDef> newRows = new ArrayList<>();
        List<Object[]> newValuesList = new ArrayList<>();

        // Rows are walked in order, and a group boundary is found only by comparing neighbours. So
        // rowCombos must keep equal prefixes contiguous, and oldRows/oldValues must still match
        // rowCombos one-to-one. If the column total row had already been inserted, every index
        // would be off by one.
        for (int i = 0; i < rowCombos.size(); i++) {
            // placeBeforeGroup: 在边界位置先插入小计（行在明细前面）
            if (placeBeforeGroup) {
                // When placed before a group, outer levels come first, so the level-0 subtotal
                // sits above the level-1 subtotal, which sits above the detail row.
                for (int li = 0; li < subtotalLevels.size(); li++) {
                    int level = subtotalLevels.get(li);
                    if (levelCuboids.containsKey(level)) {
                        // A row starts a group at this level if it is the first row, or if any
                        // member 0..level differs from the previous row.
                        boolean isGroupStart = (i == 0);
                        if (!isGroupStart) {
                            for (int r = 0; r <= level; r++) {
                                if (!Objects.equals(rowCombos.get(i).getMember(r),
                                        rowCombos.get(i - 1).getMember(r))) {
                                    isGroupStart = true;
                                    break;
                                }
                            }
                        }
                        if (isGroupStart) {
                            appendRowSubtotalRow(newRows, newValuesList, level,
                                    rowCombos.get(i), rowFieldSet, nRow, nCol, nMeasure,
                                    colCombos, measureBindings, levelCuboids,
                                    grandTotalCrossCuboids, colSubtotalCrossCuboids,
                                    colSubtotalPositions, hasRowGrandTotal, basicColStart,
                                    grandTotalColStart, totalColCount,
                                    colComboStartIndices, colComboMeasureStrides,
                                    subtotalName);
                        }
                    }
                }
            }

            // 添加明细行
            newRows.add(oldRows.get(i));
            newValuesList.add(oldValues[i]);

            // placeBeforeGroup=false: 在边界位置后插入小计（行在明细后面）
            if (!placeBeforeGroup) {
                // When placed after a group, levels are visited innermost first, so inner
                // subtotals come before outer ones. For example, with levels [0,1] and a row
                // closing both groups, the level-1 subtotal is added, then the level-0 one.
                for (int li = subtotalLevels.size() - 1; li >= 0; li--) {
                    int level = subtotalLevels.get(li);
                    if (levelCuboids.containsKey(level)) {
                        // A row ends a group at this level if it is the last row, or if any member
                        // 0..level differs from the next row.
                        boolean isGroupEnd = (i == rowCombos.size() - 1);
                        if (!isGroupEnd) {
                            for (int r = 0; r <= level; r++) {
                                if (!Objects.equals(rowCombos.get(i).getMember(r),
                                        rowCombos.get(i + 1).getMember(r))) {
                                    isGroupEnd = true;
                                    break;
                                }
                            }
                        }
                        if (isGroupEnd) {
                            appendRowSubtotalRow(newRows, newValuesList, level,
                                    rowCombos.get(i), rowFieldSet, nRow, nCol, nMeasure,
                                    colCombos, measureBindings, levelCuboids,
                                    grandTotalCrossCuboids, colSubtotalCrossCuboids,
                                    colSubtotalPositions, hasRowGrandTotal, basicColStart,
                                    grandTotalColStart, totalColCount,
                                    colComboStartIndices, colComboMeasureStrides,
                                    subtotalName);
                        }
                    }
                }
            }
        }

        tableModel.setRows(newRows);
        tableModel.setValues(newValuesList.toArray(new Object[0][]));
    }

    /**
     * 生成一行行小计数据并追加到结果列表。
     */
    private void appendRowSubtotalRow(List<HeaderDef> newRows, List<Object[]> newValuesList,
                                       int level, CompositeKey rowCombo,
                                       FieldSet rowFieldSet,
                                       int nRow, int nCol, int nMeasure,
                                       List<CompositeKey> colCombos,
                                       List<MeasureBinding> measureBindings,
                                       Map<Integer, Cuboid> levelCuboids,
                                       Map<Integer, Cuboid> grandTotalCrossCuboids,
                                       Map<Integer, Map<Integer, Cuboid>> colSubtotalCrossCuboids,
                                       List<ColSubtotalPosition> colSubtotalPositions,
                                       boolean hasRowGrandTotal, int basicColStart,
                                       int grandTotalColStart, int totalColCount,
                                       int[] colComboStartIndices,
                                       int[] colComboMeasureStrides,
                                       String subtotalName) {
        // ---- 构建小计 HeaderDef ----
        HeaderDef subtotalRow = new HeaderDef();
        // Members 0..level are shown, level + 1 carries the subtotal label, and deeper levels are
        // null. Since level < nRow - 1, level + 1 is always a row dimension.
        subtotalRow.setSubtotal(true);
        for (int r = 0; r < nRow; r++) {
            AnalyticalField field = rowFieldSet.getField(r);
            if (!isInvalidDimensionField(field)) {
                if (r <= level) {
                    subtotalRow.addCell(createDimensionCell(rowCombo.getMember(r), field));
                } else if (r == level + 1) {
                    subtotalRow.addCell(new Cell(subtotalName, "string", field.getId()));
                } else {
                    subtotalRow.addCell(null);
                }
            }
        }

        // ---- 填充度量值 ----
        Object[] subtotalValues = new Object[totalColCount];
        // Not null here, because callers only pass levels present in levelCuboids.
        Cuboid subCuboid = levelCuboids.get(level);

        // 列维度组合小计值
        for (int i = 0; i < colCombos.size(); i++) {
            CompositeKey colCombo = colCombos.get(i);
            int colIdx = basicColStart + colComboStartIndices[i];
            CompositeKey key = new CompositeKey();
            for (int r = 0; r < nRow; r++) {
                // Row members past the subtotal level are replaced by the ALL marker, so the key
                // addresses the group total.
                key.addMember(r <= level ? rowCombo.getMember(r) : "com.dornemex.abi.All");
            }
            for (int c = 0; c < nCol; c++) {
                key.addMember(colCombo.getMember(c));
            }
            Aggregator[] aggs = subCuboid.getNullableCellAggregators(key);
            int stride = colComboMeasureStrides[i];
            for (int m = 0; m < nMeasure; m++) {
                subtotalValues[colIdx + m * stride] = toRuntimeMeasureValue(aggs, measureBindings.get(m));
            }
        }

        // 行总计值 — 使用按层级特化的 ALL cuboid
        if (hasRowGrandTotal && grandTotalCrossCuboids.containsKey(level)) {
            Cuboid gtCuboid = grandTotalCrossCuboids.get(level);
            CompositeKey key = new CompositeKey();
            for (int r = 0; r < nRow; r++) {
                key.addMember(r <= level ? rowCombo.getMember(r) : "com.dornemex.abi.All");
            }
            for (int c = 0; c < nCol; c++) {
                key.addMember("com.dornemex.abi.All");
            }
            Aggregator[] aggs = gtCuboid.getNullableCellAggregators(key);
            int gtIdx = grandTotalColStart;
            for (int m = 0; m < nMeasure; m++) {
                subtotalValues[gtIdx++] = toRuntimeMeasureValue(aggs, measureBindings.get(m));
            }
        }

        // 小计列分组总计值
        if (!colSubtotalPositions.isEmpty()) {
            for (ColSubtotalPosition pos : colSubtotalPositions) {
                Map<Integer, Cuboid> rowLevelMap = colSubtotalCrossCuboids.get(pos.colLevel);
                if (rowLevelMap != null && rowLevelMap.containsKey(level)) {
                    Cuboid crossCuboid = rowLevelMap.get(level);
                    CompositeKey key = new CompositeKey();
                    for (int r = 0; r < nRow; r++) {
                        key.addMember(r <= level ? rowCombo.getMember(r) : "com.dornemex.abi.All");
                    }
                    for (int c = 0; c < nCol; c++) {
                        key.addMember(c <= pos.colLevel ? pos.groupPrefix.getMember(c) : "com.dornemex.abi.All");
                    }
                    Aggregator[] aggs = crossCuboid.getNullableCellAggregators(key);
                    int nMeasureCount = measureBindings.size();
                    for (int m = 0; m < nMeasureCount; m++) {
                        subtotalValues[pos.startColIndex + m] = toRuntimeMeasureValue(aggs,
                                measureBindings.get(m));
                    }
                }
            }
        }

        newRows.add(subtotalRow);
        newValuesList.add(subtotalValues);
    }

    /**
     * 纯行布局中按排列顺序排列的行条目。
     * <p>
     * 明细行引用 {@code rowCombos} 中的索引；小计行是合成的。
     */
    private static final class PureRowEntry {
        enum Type { DETAIL, SUBTOTAL }

        final Type type;
        /**
         * For a subtotal, this is the detail row the subtotal is placed against.
         */
        final int rowComboIdx;   // DETAIL：rowCombos 中的索引；SUBTOTAL：锚定明细行
        final int level;         // SUBTOTAL 级别
        final CompositeKey rowCombo; // SUBTOTAL 小计逻辑行组合

        private PureRowEntry(Type type, int rowComboIdx, int level, CompositeKey rowCombo) {
            this.type = type;
            this.rowComboIdx = rowComboIdx;
            this.level = level;
            this.rowCombo = rowCombo;
        }

        static PureRowEntry detail(int rowComboIdx, CompositeKey rowCombo) {
            return new PureRowEntry(Type.DETAIL, rowComboIdx, -1, rowCombo);
        }

        static PureRowEntry subtotal(int level, int anchorRowComboIdx, CompositeKey rowCombo) {
            return new PureRowEntry(Type.SUBTOTAL, anchorRowComboIdx, level, rowCombo);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof PureRowEntry)) return false;
            PureRowEntry that = (PureRowEntry) o;
            // rowCombo is left out of equality, so entries are identified by type, index and level
            // only. Detail entries always have level -1.
            return rowComboIdx == that.rowComboIdx && level == that.level && type == that.type;
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, rowComboIdx, level);
        }

        @Override
        public String toString() {
            return type == Type.DETAIL
                ? "Detail(idx=" + rowComboIdx + ")"
                : "Subtotal(level=" + level + ",anchor=" + rowComboIdx + ")";
        }
    }
}
