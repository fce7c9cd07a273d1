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

class MakerForTable extends AbstractSquareViewMaker {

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

    private int measurePositionIndex;

        /**
         * Maps each output row to the column combo and measure it shows, as {comboIdxOf,
         * measureIdxOf}, both of length nCombo * nMeasure. pos is where the measure block sits
         * among the nRow row dimensions. For example, with 2 combos and 2 measures, pos == nRow
         * gives (0,0),(0,1),(1,0),(1,1), and pos == 0 gives (0,0),(1,0),(0,1),(1,1).
         */
        private int[][] buildMeasureOnRowOldRowMapping(int nCombo, int nMeasure, int pos, int nRow, List<CompositeKey> rowCombos) {
            int rowCount = nCombo * nMeasure;
            int[] comboIdxOf = new int[rowCount];
            int[] measureIdxOf = new int[rowCount];

            // This branch is checked first, so when nRow == 0 the measure-innermost order is used
            // even though pos is also 0.
            if (pos == nRow) {
                int r = 0;
                for (int ci = 0; ci < nCombo; ci++) {
                    for (int m = 0; m < nMeasure; m++) {
                        comboIdxOf[r] = ci;
                        measureIdxOf[r++] = m;
                    }
                }
            } else if (pos == 0) {
                int r = 0;
                for (int m = 0; m < nMeasure; m++) {
                    for (int ci = 0; ci < nCombo; ci++) {
                        comboIdxOf[r] = ci;
                        measureIdxOf[r++] = m;
                    }
                }
            } else {
                // Each group is a half-open range [start, end) of combos that share their first
                // pos members. Within a group, every measure walks all of the group's combos
                // before the next measure starts.
                List<int[]> groups = splitCombosByPrefix(rowCombos, pos);

                int r = 0;
                for (int[] g : groups) {
                    int start = g[0];
                    int end = g[1];
                    for (int m = 0; m < nMeasure; m++) {
                        for (int ci = start; ci < end; ci++) {
                            comboIdxOf[r] = ci;
                            measureIdxOf[r++] = m;
                        }
                    }
                }
            }

            return new int[][]{comboIdxOf, measureIdxOf};
        }

        /**
         * 为开启小计的列维度层级，在对应等值分组之前或之后插入小计列。
         * <p>
         * 返回 int[2]，分别为"各列成员的起始列索引"和"各列成员度量块相邻列步长"；{@code null}表示无需小计。
         */
        private int[][] insertColumnSubtotalColumns(TableChartModel model, int nCol, int nRow, int nMeasure,
                                                           FieldSet colFieldSet,
                                                           List<CompositeKey> colCombos, List<CompositeKey> rowCombos,
                                                           List<MeasureBinding> measureBindings,
                                                           TableChartProperty prop,
                                                           List<ColSubtotalPosition> colSubtotalPositions,
                                                           int[] newColComboFirstColIdx,
                                                           int[] newColComboRowStride) {
            // 选取开启小计的维度层级
            List<Integer> subtotalLevels = new ArrayList<>();
            // 最后一级维度不展示小计
            for (int i = 0; i < nCol - 1; i++) {
                if (colFieldSet.getField(i).isShowSubtotal()) {
                    subtotalLevels.add(i);
                }
            }
            if (subtotalLevels.isEmpty()) {
                return null;
            }


            // 预取每个层级的小计 cuboid
            Map<Integer, Cuboid> levelCuboids = new LinkedHashMap<>();
            for (int lvl : subtotalLevels) {
                Set<Integer> dims = new HashSet<>();
                // 保留行维度 0..nRow-1
                for (int r = 0; r < nRow; r++) {
                    dims.add(r);
                }
                // 保留列维度 nRow+0..nRow+lvl
                for (int c = 0; c <= lvl; c++) {
                    dims.add(nRow + c);
                }
                Cuboid sub = getSubTotalCuboid(dims);
                if (sub != null) {
                    levelCuboids.put(lvl, sub);
                }
            }
            // If every chosen level lacks a cuboid, the model is left untouched and null is
            // returned, the same as when no level is enabled.
            if (levelCuboids.isEmpty()) {
                return null;
            }

            // 提取旧列头和旧数据
            List<HeaderDef> oldCols = model.getColumns();
            Object[][] oldValues = model.getValues();
            // Rows come from the old values, but subtotal cells are filled per entry of rowCombos.
            // Both must have the same length, or rows end up with different widths.
            int userRowCount = oldValues.length;

            // Only the exact value "left" puts subtotals first. Any other value, including null,
            // puts them after the group.
            boolean subtotalBefore = "left".equals(prop.getRowTotalConfig().getPosition()); // 非 left 置后（右侧）
            String subtotalName = getSubtotalName(prop.getRowTotalConfig());

            // 构建新列头和新数据buffer
            List<HeaderDef> newCols = new ArrayList<>();
            List<List<Object>> rowValuesBuffer = new ArrayList<>(userRowCount);
            for (int r = 0; r < userRowCount; r++) rowValuesBuffer.add(new ArrayList<>());

            // 记录每个列成员在新列中的起始列索引
            int[] localStartIdx = new int[colCombos.size()];

            // The new layout depends on this index. A value of nCol or more means the measures
            // follow all column dimensions, so each member keeps its measures in adjacent columns.
            int pos = measurePositionIndex;
            if (pos >= nCol) {
                // 度量在列维度之后：成员结构为 [C0,C1,...,M0..M(nm-1)]
                for (int ci = 0; ci < colCombos.size(); ci++) {
                    CompositeKey combo = colCombos.get(ci);

                    // —— 前置小计（左侧）——
                    if (subtotalBefore) {
                        // Levels are walked from outer to inner, so an outer group's subtotal
                        // comes before the subtotal of the inner group that opens at the same
                        // member.
                        for (int li = 0; li < subtotalLevels.size(); li++) {
                            int lvl = subtotalLevels.get(li);
                            if (!levelCuboids.containsKey(lvl)) continue;
                            if (isColumnGroupStart(colCombos, ci, lvl)) {
                                CompositeKey grp = new CompositeKey();
                                for (int c = 0; c <= lvl; c++) grp.addMember(combo.getMember(c));
                                // startColIndex is taken before appending, so it points at the
                                // first column of this subtotal group.
                                colSubtotalPositions.add(new ColSubtotalPosition(lvl, newCols.size(), grp));

                                appendColumnSubtotalGroup(newCols, rowValuesBuffer,
                                        levelCuboids.get(lvl), combo, rowCombos, colFieldSet,
                                        measureBindings, nCol, nRow, lvl, subtotalName);
                            }
                        }
                    }

                    // —— 当前成员原始列 ——
                    // 成员分组起始列索引
                    localStartIdx[ci] = newCols.size();
                    // The incoming arrays describe the old column layout. Measure m of member ci
                    // was at oldBase + m * oldStride.
                    int oldBase = newColComboFirstColIdx[ci];
                    int oldStride = newColComboRowStride[ci];
                    for (int m = 0; m < nMeasure; m++) {
                        HeaderDef oldH = oldCols.get(oldBase + m * oldStride);
                        newCols.add(oldH);
                    }
                    for (int r = 0; r < userRowCount; r++) {
                        List<Object> rbuf = rowValuesBuffer.get(r);
                        for (int m = 0; m < nMeasure; m++) {
                            rbuf.add(oldValues[r][oldBase + m * oldStride]);
                        }
                    }

                    // —— 后置小计（非 left）——
                    if (!subtotalBefore) {
                        // Levels are walked from inner to outer, so an inner group's subtotal
                        // closes before the enclosing group's subtotal.
                        for (int li = subtotalLevels.size() - 1; li >= 0; li--) {
                            int lvl = subtotalLevels.get(li);
                            if (!levelCuboids.containsKey(lvl)) continue;
                            if (isColumnGroupEnd(colCombos, ci, lvl)) {
                                CompositeKey grp = new CompositeKey();
                                for (int c = 0; c <= lvl; c++) grp.addMember(combo.getMember(c));
                                colSubtotalPositions.add(new ColSubtotalPosition(lvl, newCols.size(), grp));

                                appendColumnSubtotalGroup(newCols, rowValuesBuffer,
                                        levelCuboids.get(lvl), combo, rowCombos, colFieldSet,
                                        measureBindings, nCol, nRow, lvl, subtotalName);
                            }
                        }
                    }
                }
            } else {
                // 度量在列维度中间：成员结构为 [C0..C(pos-1),M0..M(nm-1),C(pos)..C(nCol-1)]
                List<int[]> prefixGroups = splitCombosByPrefix(colCombos, pos);
                for (int[] pg : prefixGroups) {
                    // All members of a prefix group share members 0..pos-1, so the first combo can
                    // stand in for the group when building subtotals of levels below pos.
                    CompositeKey parentCombo = colCombos.get(pg[0]);
                    for (int m = 0; m < nMeasure; m++) {

                        // —— 前置小计（左侧）——
                        if (subtotalBefore) {
                            for (int li = 0; li < subtotalLevels.size(); li++) {
                                int lvl = subtotalLevels.get(li);
                                if (lvl >= pos) continue; // 前侧小计层级 < pos
                                if (!levelCuboids.containsKey(lvl)) continue;

                                // Each measure gets its own subtotal column, but the group
                                // position is recorded only once, at the measure-0 column.
                                if (m == 0) {
                                    CompositeKey grp = new CompositeKey();
                                    for (int c = 0; c <= lvl; c++) grp.addMember(parentCombo.getMember(c));
                                    colSubtotalPositions.add(new ColSubtotalPosition(lvl, newCols.size(), grp));
                                }
                                appendSingleMeasureSubtotalColumn(newCols, rowValuesBuffer,
                                        levelCuboids.get(lvl), parentCombo, rowCombos, colFieldSet,
                                        measureBindings, m, nCol, nRow, lvl, subtotalName);
                            }
                        }

                        // —— 当前父成员的所有原始列 ——
                        for (int ci = pg[0]; ci < pg[1]; ci++) {
                            CompositeKey combo = colCombos.get(ci);

                            // —— 前置小计（左侧）——
                            if (subtotalBefore) {
                                for (int li = 0; li < subtotalLevels.size(); li++) {
                                    int lvl = subtotalLevels.get(li);
                                    if (lvl < pos) continue; // 后侧小计层级 >= pos
                                    if (!levelCuboids.containsKey(lvl)) continue;
                                    if (isColumnGroupStart(colCombos, ci, lvl)) {
                                        if (m == 0) {
                                            CompositeKey grp = new CompositeKey();
                                            for (int c = 0; c <= lvl; c++) grp.addMember(combo.getMember(c));
                                            colSubtotalPositions.add(new ColSubtotalPosition(lvl, newCols.size(), grp));
                                        }
                                        appendSingleMeasureSubtotalColumn(newCols, rowValuesBuffer,
                                                levelCuboids.get(lvl), combo, rowCombos, colFieldSet,
                                                measureBindings, m, nCol, nRow, lvl, subtotalName);
                                    }
                                }
                            }

                            // 当前原始列
                            if (m == 0) {
                                // 成员分组起始列索引
                                localStartIdx[ci] = newCols.size();
                            }
                            int oldBase = newColComboFirstColIdx[ci];
                            int oldStride = newColComboRowStride[ci];
                            // Each pass of the outer loop adds one column per member, so this code
                            // reads the old column of measure m only.
                            int oldLocal = oldBase + m * oldStride;
                            HeaderDef oldH = oldCols.get(oldLocal);
                            newCols.add(oldH);
                            for (int r = 0; r < userRowCount; r++) {
                                rowValuesBuffer.get(r).add(oldValues[r][oldLocal]);
                            }

                            // —— 后置小计（非 left）——
                            if (!subtotalBefore) {
                                for (int li = subtotalLevels.size() - 1; li >= 0; li--) {
                                    int lvl = subtotalLevels.get(li);
                                    if (lvl < pos) continue; // 后侧小计层级 >= pos
                                    if (!levelCuboids.containsKey(lvl)) continue;
                                    if (isColumnGroupEnd(colCombos, ci, lvl)) {
                                        if (m == 0) {
                                            CompositeKey grp = new CompositeKey();
                                            for (int c = 0; c <= lvl; c++) grp.addMember(combo.getMember(c));
                                            colSubtotalPositions.add(new ColSubtotalPosition(lvl, newCols.size(), grp));
                                        }
                                        appendSingleMeasureSubtotalColumn(newCols, rowValuesBuffer,
                                                levelCuboids.get(lvl), combo, rowCombos, colFieldSet,
                                                measureBindings, m, nCol, nRow, lvl, subtotalName);
                                    }
                                }
                            }
                        }


                        // —— 后置小计（非 left）——
                        if (!subtotalBefore) {
                            for (int li = subtotalLevels.size() - 1; li >= 0; li--) {
                                int lvl = subtotalLevels.get(li);
                                if (lvl >= pos) continue; // 前侧小计层级 < pos
                                if (!levelCuboids.containsKey(lvl)) continue;

                                if (m == 0) {
                                    CompositeKey grp = new CompositeKey();
                                    for (int c = 0; c <= lvl; c++) grp.addMember(parentCombo.getMember(c));
                                    colSubtotalPositions.add(new ColSubtotalPosition(lvl, newCols.size(), grp));
                                }
                                appendSingleMeasureSubtotalColumn(newCols, rowValuesBuffer,
                                        levelCuboids.get(lvl), parentCombo, rowCombos, colFieldSet,
                                        measureBindings, m, nCol, nRow, lvl, subtotalName);
                            }
                        }
                    }
                }
            }

            // 转为二维数组
            Object[][] newValues = new Object[userRowCount][newCols.size()];
            for (int r = 0; r < userRowCount; r++) {
                List<Object> rbuf = rowValuesBuffer.get(r);
                for (int c = 0; c < rbuf.size(); c++) {
                    newValues[r][c] = rbuf.get(c);
                }
            }

            // 回写结果
            model.setColumns(newCols);
            model.setValues(newValues);

            // 重算每个成员的度量步长（相邻列间距）
            int[] newStrides = new int[colCombos.size()];
            // This must match the emit order above. When measures follow the column dimensions, a
            // member's measures are adjacent, so the stride is 1.
            if (pos >= nCol) {
                for (int i = 0; i < newStrides.length; i++) {
                    newStrides[i] = 1;
                }
            } else {
                List<int[]> prefixGroups = splitCombosByPrefix(colCombos, pos);
                // 前置维度层级小计，每度量排列1次
                int frontSubtotalPerMeasure = 0;
                for (int lvl : subtotalLevels) {
                    if (lvl < pos && levelCuboids.containsKey(lvl)) {
                        frontSubtotalPerMeasure++;
                    }
                }
                for (int[] pg : prefixGroups) {
                    int groupSize = pg[1] - pg[0];
                    // 统计该分组内所有成员在后侧层级（>= pos）的小计列总数
                    int backSubtotalPerMeasure = 0;
                    for (int ci = pg[0]; ci < pg[1]; ci++) {
                        for (int lvl : subtotalLevels) {
                            if (lvl < pos) continue;
                            if (!levelCuboids.containsKey(lvl)) continue;
                            boolean add = subtotalBefore
                                    ? isColumnGroupStart(colCombos, ci, lvl)
                                    : isColumnGroupEnd(colCombos, ci, lvl);
                            if (add) backSubtotalPerMeasure++;
                        }
                    }
                    // 步长 = 分组大小 + 小计列总数 + 前置小计列总数
                    int stride = groupSize + backSubtotalPerMeasure + frontSubtotalPerMeasure;
                    for (int ci = pg[0]; ci < pg[1]; ci++) {
                        newStrides[ci] = stride;
                    }
                }
            }

            // These are fresh arrays in the new layout. The caller's old-layout arrays are only
            // read.
            return new int[][]{localStartIdx, newStrides};
        }

        /**
         * The first combo always opens a group. This relies on colCombos being ordered so that
         * equal prefixes are adjacent.
         */
        private static boolean isColumnGroupStart(List<CompositeKey> colCombos, int idx, int lvl) {
            if (idx == 0) return true;
            return !isSamePrefix(colCombos.get(idx - 1), colCombos.get(idx), lvl);
        }

        /**
         * The last combo always closes a group.
         */
        private static boolean isColumnGroupEnd(List<CompositeKey> colCombos, int idx, int lvl) {
            if (idx == colCombos.size() - 1) return true;
            return !isSamePrefix(colCombos.get(idx), colCombos.get(idx + 1), lvl);
        }

        /**
         * Compares members 0..lvl with null-safe equality, so null members that match count as the
         * same prefix.
         */
        private static boolean isSamePrefix(CompositeKey left, CompositeKey right, int lvl) {
            for (int c = 0; c <= lvl; c++) {
                if (!Objects.equals(left.getMember(c), right.getMember(c))) return false;
            }
            return true;
        }

        /**
         * Header cell for column dimension c in a subtotal column. Levels up to lvl show the group
         * member, the next level shows the subtotal label, and deeper levels get null. For
         * example, lvl=0 with 3 dimensions gives [member0, label, null].
         */
        private Cell buildSubtotalDimCell(int c, int lvl, CompositeKey grp, FieldSet colFieldSet, String subtotalName) {
            AnalyticalField dimF = colFieldSet.getField(c);
            if (c <= lvl) {
                return createDimensionCell(grp.getMember(c), dimF);
            } else if (c == lvl + 1) {
                return new Cell(subtotalName, "string", dimF.getId());
            }
            return null;
        }

        /**
         * 为列维度层级的等值分组生成一组小计列，每个度量一列。
         */
        private void appendColumnSubtotalGroup(List<HeaderDef> newCols, List<List<Object>> rowValuesBuffer,
                                               Cuboid subCuboid, CompositeKey grp,
                                               List<CompositeKey> rowCombos, FieldSet colFieldSet,
                                               List<MeasureBinding> activeMeasures,
                                               int nCol, int nRow, int lvl, String subtotalName) {

            // Header cells run in this order: dimensions before pos, group cells, the measure,
            // then dimensions from pos on. This must match the header layout of the regular
            // columns.
            int pos = measurePositionIndex;
            for (int mi = 0; mi < activeMeasures.size(); mi++) {
                MeasureBinding measureBinding = activeMeasures.get(mi);
                AnalyticalField measureField = measureBinding.getMeasureField();
                HeaderDef colH = new HeaderDef();
                colH.setSubtotal(true);

                // 1) 度量之前的列维度
                for (int c = 0; c < pos; c++) {
                    AnalyticalField dimF = colFieldSet.getField(c);
                    // Invalid dimension fields add no header cell here.
                    // appendSingleMeasureSubtotalColumn adds a cell for every dimension.
                    if (isInvalidDimensionField(dimF)) {
                        continue;
                    }
                    if (c <= lvl) {
                        colH.addCell(createDimensionCell(grp.getMember(c), dimF));
                    } else if (c == lvl + 1) {
                        colH.addCell(new Cell(subtotalName, "string", dimF.getId()));
                    } else {
                        colH.addCell(null);
                    }
                }
                this.addGroupCells(colH,mi);
                colH.addCell(new Cell(measureField.getTitle(getI18nContext()), "number", measureField.getId()));

                for (int c = pos; c < nCol; c++) {
                    AnalyticalField dimF = colFieldSet.getField(c);
                    if (isInvalidDimensionField(dimF)) {
                        continue;
                    }
                    if (c <= lvl) {
                        colH.addCell(createDimensionCell(grp.getMember(c), dimF));
                    } else if (c == lvl + 1) {
                        colH.addCell(new Cell(subtotalName, "string", dimF.getId()));
                    } else {
                        colH.addCell(null);
                    }
                }

                newCols.add(colH);
            }

            // 填充旧行（用户行）
            for (int r = 0; r < rowCombos.size(); r++) {
                CompositeKey rowCombo = rowCombos.get(r);
                CompositeKey key = new CompositeKey();
                for (int rr = 0; rr < nRow; rr++) key.addMember(rowCombo.getMember(rr));
                // Levels deeper than lvl are rolled up to "com.dornemex.abi.All". This matches the
                // subtotal cuboid, which keeps only column dimensions 0..lvl. The key holds nRow +
                // nCol members.
                for (int c = 0; c < nCol; c++) key.addMember(c <= lvl ? grp.getMember(c) : "com.dornemex.abi.All");

                Aggregator[] aggs = subCuboid.getNullableCellAggregators(key);
                List<Object> rbuf = rowValuesBuffer.get(r);
                // One value per measure, in the same order as the headers appended above.
                for (int mi = 0; mi < activeMeasures.size(); mi++) {
                    rbuf.add(toRuntimeMeasureValue(aggs, activeMeasures.get(mi)));
                }
            }
        }

        /**
         * 度量穿插场景下：仅为当前度量 mi 追加一列小计列（单度量）。
         * 按组维度值 + All 从小计 cuboid 读取。
         */
        private void appendSingleMeasureSubtotalColumn(List<HeaderDef> newCols, List<List<Object>> rowValuesBuffer,
                                                       Cuboid subCuboid, CompositeKey grp,
                                                       List<CompositeKey> rowCombos, FieldSet colFieldSet,
                                                       List<MeasureBinding> activeMeasures,
                                                       int mi,
                                                       int nCol, int nRow, int lvl, String subtotalName) {
            // Adds exactly one header column and one value per row, for measure mi only. The
            // callers rely on this to keep the stride arithmetic right.
            int pos = measurePositionIndex;
            MeasureBinding measureBinding = activeMeasures.get(mi);
            AnalyticalField measureField = measureBinding.getMeasureField();

            HeaderDef colH = new HeaderDef();
            colH.setSubtotal(true);
            // 维度表头：c<=lvl 填充维度值，c==lvl+1 填 subtotalName，其余留空
            for (int c = 0; c < pos; c++) {
                colH.addCell(this.buildSubtotalDimCell(c, lvl, grp, colFieldSet, subtotalName));
            }
            this.addGroupCells(colH, mi);
            colH.addCell(new Cell(measureField.getTitle(getI18nContext()), "number", measureField.getId()));

            for (int c = pos; c < nCol; c++) {
                colH.addCell(this.buildSubtotalDimCell(c, lvl, grp, colFieldSet, subtotalName));
            }

            newCols.add(colH);

            // 填充每行对应值（针对当前度量）
            for (int r = 0; r < rowCombos.size(); r++) {
                CompositeKey rowCombo = rowCombos.get(r);
                CompositeKey key = new CompositeKey();
                for (int rr = 0; rr < nRow; rr++) key.addMember(rowCombo.getMember(rr));
                // Builds the same rolled-up key as appendColumnSubtotalGroup. Only members 0..lvl
                // of grp are read, so a full member combo can be passed.
                for (int c = 0; c < nCol; c++) key.addMember(c <= lvl ? grp.getMember(c) : "com.dornemex.abi.All");

                Aggregator[] aggs = subCuboid.getNullableCellAggregators(key);
                List<Object> rbuf = rowValuesBuffer.get(r);
                rbuf.add(toRuntimeMeasureValue(aggs, measureBinding));
            }
        }

    /**
     * Marks a column subtotal group: its level, the index of its first column in the new column
     * list, and the group's members 0..colLevel.
     */
    private static class ColSubtotalPosition {
        final int colLevel;
        final int startColIndex;
        final CompositeKey groupPrefix;

        ColSubtotalPosition(int colLevel, int startColIndex, CompositeKey groupPrefix) {
            this.colLevel = colLevel;
            this.startColIndex = startColIndex;
            this.groupPrefix = groupPrefix;
        }
    }

}
