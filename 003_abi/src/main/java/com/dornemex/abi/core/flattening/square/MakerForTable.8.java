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
import com.dornemex.abi.util.LogUtil;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Table maker. The measureOnRow helpers here insert subtotal rows and columns by rebuilding the
 * model's header lists and value matrix, then setting them back on the model.
 */
class MakerForTable extends AbstractSquareViewMaker {

    /** 度量 group 标题的层数 */
    private int groupDepth;
    /** 多度量交叉时每个度量的 group 路径标题，二维 [measureIdx][groupLevel] */
    private String[][] measureGroupPaths;
    /** 是否不展示度量名称列 */
    private boolean suppressMeasureHeader;
    /** measureOnRow 时度量轴在行维中的位置索引（行字段被拆分的插入点） */
    private int measurePositionIndex;

    // ==================== measureOnRow 相关 ====================

    /**
     * 行轴小计插入：为 showSubtotal 的行维层级（最底层除外）插入小计行
     * 行小计是纯行维分组（不含度量字段），每个度量各一行
     *
     * @param tableModel 二维表格表模型（已含明细行）
     * @param mrCuboidCache measureOnRow 多维 Cuboid 缓存
     */
    private void insertRowSubtotalRowsMeasureOnRow(TableChartModel tableModel, int nCol, int nRow,
                                                    int nMeasure, FieldSet rowFieldSet,
                                                    List<CompositeKey> rowCombos,
                                                    List<CompositeKey> colCombos,
                                                    List<MeasureBinding> measureBindings,
                                                    boolean hasRowGrandTotal,
                                                    int[] colComboStartIndices,
                                                    List<ColSubtotalPosition> colSubtotalPositions,
                                                    TableChartProperty prop,
                                                    Map<Set<Integer>, Cuboid> mrCuboidCache) {
        // 行总计列索引
        int rowGrandTotalColIdx = -1;
        if (hasRowGrandTotal) {
            int totalCols = tableModel.getColumns().size();
            // This expects the grand total column to be in the model already: index 0 for "left",
            // otherwise the last column.
            rowGrandTotalColIdx = "left".equals(prop.getRowTotalConfig().getPosition()) ? 0 : totalCols - 1;
        }
        // 找出所有 showSubtotal=true 的行轴字段
        List<Integer> subtotalLevels = new ArrayList<>();
        // The innermost row field is never subtotalled, because a subtotal at that level would
        // repeat the detail row.
        for (int r = 0; r < nRow - 1; r++) {
            if (rowFieldSet.getField(r).isShowSubtotal()) {
                subtotalLevels.add(r);
            }
        }
        if (subtotalLevels.isEmpty()) {
            return;
        }

        // pos 表示度量轴在新行维中的位置索引
        // 第 pos 个字段之后出现度量轴，意味着 level < pos - 1 的小计会跨度量轴（即跨 frontGroup 边界），暂不支持
        int pos = measurePositionIndex;
        // 仅在"外层 frontGroup 内"的小计可支持；prefix(pos) 不变否则越过外层
        List<Integer> effectiveLevels = new ArrayList<>();
        for (int level : subtotalLevels) {
            // Level pos-1 groups by fields 0..pos-1, which is exactly the front-group prefix, so
            // its subtotal stays inside one front group. Any lower level would span several front
            // groups, whose rows are not adjacent in this layout, so those levels are skipped with
            // a warning.
            if (pos > 0 && pos < nRow && level < pos - 1) {
                LogUtil.warn("measureOnRow pos=" + pos + " 下 level=" + level
                        + " 小计暂未支持（跨 frontGroup 外层小计），已跳过");
                continue;
            }
            effectiveLevels.add(level);
        }
        if (effectiveLevels.isEmpty()) {
            return;
        }
        // 每个 level 的小计维度集 = 行字段 0..level + 全部列字段
        Map<Integer, Cuboid> levelCuboids = new LinkedHashMap<>();
        for (int level : effectiveLevels) {
            Set<Integer> keepDims = new HashSet<>();
            for (int d = 0; d <= level; d++) {
                keepDims.add(d);
            }
            for (int d = 0; d < nCol; d++) {
                // Cuboid dimension indices place the row fields at 0..nRow-1 and the column fields
                // at nRow..nRow+nCol-1.
                keepDims.add(nRow + d);
            }
            Cuboid sub = getSubTotalCuboid(keepDims);
            // A level with no cuboid gets no subtotal entries, because buildPureRowEntries skips
            // any level missing from levelCuboids.
            if (sub != null) {
                levelCuboids.put(level, sub);
            }
        }
        if (levelCuboids.isEmpty()) {
            return;
        }

        // 小计位置配置
        String subtotalName = getSubtotalName(prop.getColumnTotalConfig());
        // Both the subtotal name and the top/bottom placement of row subtotals come from the
        // column-total config.
        boolean placeBeforeGroup = "top".equals(prop.getColumnTotalConfig().getPosition());

        // 遍历 rowCombos，每个 combo 处按规则插入明细行 / 小计行
        List<PureRowEntry> pureEntries = buildPureRowEntries(rowCombos, effectiveLevels, levelCuboids, placeBeforeGroup);

        List<HeaderDef> oldRows = tableModel.getRows();
        Object[][] oldValues = tableModel.getValues();

        // The width is read from the model, so subtotal columns must already be inserted.
        // colComboStartIndices and colSubtotalPositions describe that wider layout.
        int totalColCount = tableModel.getColumns().size();
        List<HeaderDef> newRows = new ArrayList<>();
        List<Object[]> newValuesList = new ArrayList<>();

        // Each branch walks the old rows in the order the detail layout for this pos put them, and
        // interleaves subtotal rows per measure.
        if (pos == nRow) {
            // 度量列在末端：每个 combo × 每个 measure 一行
            // 旧行索引: oldIdx = comboIdx * nMeasure + m
            for (PureRowEntry entry : pureEntries) {
                for (int m = 0; m < nMeasure; m++) {
                    MeasureBinding binding = measureBindings.get(m);
                    if (entry.type == PureRowEntry.Type.DETAIL) {
                        // Old rows are combo-major when the measure axis is last. With nMeasure=3,
                        // combo 2 and measure 1 the old row is 2*3+1=7.
                        int oldRowIdx = entry.rowComboIdx * nMeasure + m;
                        newRows.add(oldRows.get(oldRowIdx));
                        newValuesList.add(oldValues[oldRowIdx]);
                    } else {
                        HeaderDef subtotalRow = buildMeasureOnRowSubtotalHeaderDef(
                                entry.rowCombo, entry.level, pos, nRow, m, binding, rowFieldSet, subtotalName);
                        Object[] subtotalValues = fillMeasureOnRowSubtotalValues(
                                entry.rowCombo, entry.level, binding, colCombos, levelCuboids, nCol, nRow,
                                totalColCount, colComboStartIndices, colSubtotalPositions, rowGrandTotalColIdx,
                                mrCuboidCache);
                        newRows.add(subtotalRow);
                        newValuesList.add(subtotalValues);
                    }
                }
            }
        } else if (pos == 0) {
            // 度量轴在最前：按 measure 分块，每块内按 entries 输出明细行与小计行
            // 旧行索引: oldIdx = measureIdx * nCombo + comboIdx
            int nCombo = rowCombos.size();
            for (int m = 0; m < nMeasure; m++) {
                MeasureBinding binding = measureBindings.get(m);
                for (PureRowEntry entry : pureEntries) {
                    if (entry.type == PureRowEntry.Type.DETAIL) {
                        // Old rows are measure-major when the measure axis is first. With
                        // nCombo=4, measure 1 and combo 2 the old row is 1*4+2=6.
                        int oldRowIdx = m * nCombo + entry.rowComboIdx;
                        newRows.add(oldRows.get(oldRowIdx));
                        newValuesList.add(oldValues[oldRowIdx]);
                    } else {
                        HeaderDef subtotalRow = buildMeasureOnRowSubtotalHeaderDef(
                                entry.rowCombo, entry.level, pos, nRow, m, binding, rowFieldSet, subtotalName);
                        Object[] subtotalValues = fillMeasureOnRowSubtotalValues(
                                entry.rowCombo, entry.level, binding, colCombos, levelCuboids, nCol, nRow,
                                totalColCount, colComboStartIndices, colSubtotalPositions, rowGrandTotalColIdx,
                                mrCuboidCache);
                        newRows.add(subtotalRow);
                        newValuesList.add(subtotalValues);
                    }
                }
            }
        } else {
            // 度量轴在中间：按 frontGroup 分块，每块内按 measure 分块输出
            // 旧行索引: oldIdx = groupStart * nMeasure + m * groupSize + (comboIdx - groupStart)
            List<int[]> frontGroups = splitCombosByPrefix(rowCombos, pos);
            for (int[] fg : frontGroups) {
                int fgStart = fg[0];
                int fgEnd = fg[1];
                int fgSize = fgEnd - fgStart;
                List<PureRowEntry> fgEntries = new ArrayList<>();
                for (PureRowEntry e : pureEntries) {
                    // A subtotal entry carries the index of the combo at its group boundary, and
                    // the group never crosses a front group, so it lands in the right block.
                    if (e.rowComboIdx >= fgStart && e.rowComboIdx < fgEnd) {
                        fgEntries.add(e);
                    }
                }
                for (int m = 0; m < nMeasure; m++) {
                    MeasureBinding binding = measureBindings.get(m);
                    for (PureRowEntry entry : fgEntries) {
                        if (entry.type == PureRowEntry.Type.DETAIL) {
                            // Every earlier front group holds fgSize*nMeasure rows, so
                            // fgStart*nMeasure rows come before this group. With fgStart=4,
                            // fgSize=3, nMeasure=2, measure 1 and combo 5 the old row is 8+3+1=12.
                            int oldRowIdx = fgStart * nMeasure + m * fgSize + (entry.rowComboIdx - fgStart);
                            newRows.add(oldRows.get(oldRowIdx));
                            newValuesList.add(oldValues[oldRowIdx]);
                        } else {
                            HeaderDef subtotalRow = buildMeasureOnRowSubtotalHeaderDef(
                                    entry.rowCombo, entry.level, pos, nRow, m, binding, rowFieldSet, subtotalName);
                            Object[] subtotalValues = fillMeasureOnRowSubtotalValues(
                                    entry.rowCombo, entry.level, binding, colCombos, levelCuboids, nCol, nRow,
                                    totalColCount, colComboStartIndices, colSubtotalPositions, rowGrandTotalColIdx,
                                    mrCuboidCache);
                            newRows.add(subtotalRow);
                            newValuesList.add(subtotalValues);
                        }
                    }
                }
            }
        }

        // Only rows and values are replaced; columns are unchanged.
        tableModel.setRows(newRows);
        tableModel.setValues(newValuesList.toArray(new Object[0][]));
    }

    /**
     * 构建分组语义下纯行维条目：
     *   placeBeforeGroup=true：小计在自身组的头部，外层小计先于内层
     *   placeBeforeGroup=false：小计在自身组的尾部，内层小计先于外层
     */
    private List<PureRowEntry> buildPureRowEntries(List<CompositeKey> rowCombos, List<Integer> effectiveLevels,
                                                   Map<Integer, Cuboid> levelCuboids, boolean placeBeforeGroup) {
        List<PureRowEntry> result = new ArrayList<>();
        for (int i = 0; i < rowCombos.size(); i++) {
            // Leading subtotals go out in ascending level order, so the outer group's row comes
            // first.
            if (placeBeforeGroup) {
                for (int level : effectiveLevels) {
                    if (!levelCuboids.containsKey(level)) {
                        continue;
                    }
                    if (isPureRowGroupStart(rowCombos, i, level)) {
                        // Only the prefix 0..level of the stored combo is used later to identify
                        // the group.
                        result.add(PureRowEntry.subtotal(level, i, rowCombos.get(i)));
                    }
                }
            }
            result.add(PureRowEntry.detail(i, rowCombos.get(i)));
            if (!placeBeforeGroup) {
                // 后置语义：按 effectiveLevels 从大到小处理，内层小计先于外层输出
                for (int li = effectiveLevels.size() - 1; li >= 0; li--) {
                    int level = effectiveLevels.get(li);
                    if (!levelCuboids.containsKey(level)) {
                        continue;
                    }
                    if (isPureRowGroupEnd(rowCombos, i, level)) {
                        result.add(PureRowEntry.subtotal(level, i, rowCombos.get(i)));
                    }
                }
            }
        }
        return result;
    }

    /** pureRow 该 level 组是否在 i 开始（rowCombos[i] 的 prefix(level+1) 与 i-1 不同，或 i=0） */
    private boolean isPureRowGroupStart(List<CompositeKey> rowCombos, int i, int level) {
        if (i == 0) {
            return true;
        }
        // A change in any outer field also starts a new group, even when the field at this level
        // repeats.
        for (int r = 0; r <= level; r++) {
            if (!Objects.equals(rowCombos.get(i).getMember(r), rowCombos.get(i - 1).getMember(r))) {
                return true;
            }
        }
        return false;
    }

    /** pureRow 该 level 组是否在 i 结束（rowCombos[i] 的 prefix(level+1) 与 i+1 不同，或 i=末尾） */
    private boolean isPureRowGroupEnd(List<CompositeKey> rowCombos, int i, int level) {
        if (i == rowCombos.size() - 1) {
            return true;
        }
        for (int r = 0; r <= level; r++) {
            if (!Objects.equals(rowCombos.get(i).getMember(r), rowCombos.get(i + 1).getMember(r))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 构建行小计 HeaderDef
     * 布局: [行维0..pos-1] [group 标题 × groupDepth] [measure] [行维pos..nRow-1]
     * 行维中 0..level 填真实值，level+1 填小计名，其余为 null
     */
    private HeaderDef buildMeasureOnRowSubtotalHeaderDef(CompositeKey rowCombo, int level, int pos,
                                                         int nRow, int measureIdx, MeasureBinding binding,
                                                         FieldSet rowFieldSet, String subtotalName) {
        HeaderDef hd = new HeaderDef();
        hd.setSubtotal(true);
        // Without the measure header the row has only nRow cells, with no group or measure cells.
        if (suppressMeasureHeader) {
            // 不展示度量列: [行维0..level] [小计名] [null...]
            for (int r = 0; r < nRow; r++) {
                if (r <= level) {
                    hd.addCell(createDimensionCell(rowCombo.getMember(r), rowFieldSet.getField(r)));
                } else if (r == level + 1) {
                    AnalyticalField field = rowFieldSet.getField(r);
                    hd.addCell(new Cell(subtotalName, "string", field.getId()));
                } else {
                    hd.addCell(null);
                }
            }
            return hd;
        }
        // The layout is [rows 0..pos-1][groupDepth group titles][measure][rows pos..nRow-1].
        int cellLength = nRow + groupDepth + 1;
        Cell[] cells = new Cell[cellLength];
        // 填充 prefix 维度: r <= level 填真实值，r == level+1 填 subtotalName，其他 null
        for (int r = 0; r <= level; r++) {
            // Fields at or after pos shift past the group and measure cells. With nRow=3, pos=1
            // and groupDepth=2, field 0 goes to cell 0, field 1 to cell 4 and field 2 to cell 5,
            // the groups take cells 1 and 2, and the measure takes cell 3.
            int extIdx = r < pos ? r : r + groupDepth + 1;
            cells[extIdx] = createDimensionCell(rowCombo.getMember(r), rowFieldSet.getField(r));
        }
        int totalR = level + 1;
        // Levels passed here are below nRow-1, so this holds for them.
        if (totalR < nRow) {
            int totalExtIdx = totalR < pos ? totalR : totalR + groupDepth + 1;
            AnalyticalField totalField = rowFieldSet.getField(totalR);
            cells[totalExtIdx] = new Cell(subtotalName, "string", totalField.getId());
        }
        // group 标题
        for (int g = 0; g < groupDepth; g++) {
            // A missing path table or measure gives null group cells. Each present path must have
            // at least groupDepth entries.
            String name = (measureGroupPaths != null && measureIdx < measureGroupPaths.length)
                    ? measureGroupPaths[measureIdx][g] : null;
            cells[pos + g] = name != null ? new Cell(name, "group", null) : null;
        }
        // 度量列标题
        AnalyticalField measure = binding.getMeasureField();
        cells[pos + groupDepth] = new Cell(measure.getTitle(getI18nContext()), "number", measure.getId());
        for (Cell c : cells) {
            hd.addCell(c);
        }
        return hd;
    }

    /**
     * measureOnRow 行小计数据：数组宽度 = totalColCount
     *   - 明细列 [colComboStartIndices[i]] 走 levelCuboids[level] 取值
     *   - 列小计 [colSubtotal.startColIndex] 走 (rowPrefix(level), colPrefix(colLevel)) 交叉
     *   - 行总计 [rowGrandTotalColIdx] 走 rowPrefix(level)（无列维度）
     */
    private Object[] fillMeasureOnRowSubtotalValues(CompositeKey rowCombo, int level,
                                                    MeasureBinding binding, List<CompositeKey> colCombos,
                                                    Map<Integer, Cuboid> levelCuboids, int nCol, int nRow,
                                                    int totalColCount,
                                                    int[] colComboStartIndices,
                                                    List<ColSubtotalPosition> colSubtotalPositions,
                                                    int rowGrandTotalColIdx,
                                                    Map<Set<Integer>, Cuboid> mrCuboidCache) {
        // Any cell that no cuboid fills stays null.
        Object[] values = new Object[totalColCount];
        // 1. 明细列: 走 levelCuboids[level]
        Cuboid mainCuboid = levelCuboids != null ? levelCuboids.get(level) : null;
        if (mainCuboid == null) {
            // levelCuboids 中没有该 level 时从缓存加载
            Set<Integer> keepDims = new HashSet<>();
            // A negative level keeps no row fields, so the whole row axis rolls up.
            if (level >= 0) {
                for (int d = 0; d <= level; d++) {
                    keepDims.add(d);
                }
            }
            for (int d = 0; d < nCol; d++) {
                keepDims.add(nRow + d);
            }
            mainCuboid = getOrLoadCuboid(mrCuboidCache, keepDims);
        }
        if (mainCuboid != null) {
            for (int i = 0; i < colCombos.size(); i++) {
                // A null index array means no subtotal columns were inserted, so detail column i
                // is at index i.
                int colIdx = colComboStartIndices != null ? colComboStartIndices[i] : i;
                CompositeKey key = new CompositeKey();
                for (int r = 0; r < nRow; r++) {
                    // The key always carries nRow+nCol members in dimension order, with each
                    // rolled-up position set to the All member, whatever dimensions the cuboid
                    // keeps.
                    key.addMember((level >= 0 && r <= level) ? rowCombo.getMember(r) : "com.dornemex.abi.All");
                }
                CompositeKey colCombo = colCombos.get(i);
                for (int c = 0; c < nCol; c++) {
                    key.addMember(colCombo.getMember(c));
                }
                Aggregator[] aggs = mainCuboid.getNullableCellAggregators(key);
                values[colIdx] = toRuntimeMeasureValue(aggs, binding);
            }
        }
        // 2. 列小计: 走 (rowPrefix(level), colPrefix(colLevel)) 交叉 cuboid
        if (colSubtotalPositions != null && !colSubtotalPositions.isEmpty()) {
            for (ColSubtotalPosition cp : colSubtotalPositions) {
                Set<Integer> keepDims = new HashSet<>();
                if (level >= 0) {
                    for (int d = 0; d <= level; d++) {
                        keepDims.add(d);
                    }
                }
                for (int d = 0; d <= cp.colLevel; d++) {
                    keepDims.add(nRow + d);
                }
                Cuboid crossCuboid = getOrLoadCuboid(mrCuboidCache, keepDims);
                if (crossCuboid == null) {
                    // If the cross cuboid cannot be loaded, that column-subtotal cell stays null.
                    continue;
                }
                CompositeKey key = new CompositeKey();
                for (int r = 0; r < nRow; r++) {
                    key.addMember((level >= 0 && r <= level) ? rowCombo.getMember(r) : "com.dornemex.abi.All");
                }
                for (int c = 0; c < nCol; c++) {
                    key.addMember(c <= cp.colLevel ? cp.groupPrefix.getMember(c) : "com.dornemex.abi.All");
                }
                Aggregator[] aggs = crossCuboid.getNullableCellAggregators(key);
                values[cp.startColIndex] = toRuntimeMeasureValue(aggs, binding);
            }
        }
        // 3. 行总计: 走 rowPrefix(level)（无列维度）
        if (rowGrandTotalColIdx >= 0) {
            Set<Integer> keepDims = new HashSet<>();
            if (level >= 0) {
                for (int d = 0; d <= level; d++) {
                    keepDims.add(d);
                }
            }
            // Only the row prefix is kept, so every column member in the key is All.
            Cuboid gtCuboid = getOrLoadCuboid(mrCuboidCache, keepDims);
            if (gtCuboid != null) {
                CompositeKey key = new CompositeKey();
                for (int r = 0; r < nRow; r++) {
                    key.addMember((level >= 0 && r <= level) ? rowCombo.getMember(r) : "com.dornemex.abi.All");
                }
                for (int c = 0; c < nCol; c++) {
                    key.addMember("com.dornemex.abi.All");
                }
                Aggregator[] aggs = gtCuboid.getNullableCellAggregators(key);
                values[rowGrandTotalColIdx] = toRuntimeMeasureValue(aggs, binding);
            }
        }
        return values;
    }

    /**
     * 列轴小计插入：为 showSubtotal 的列层级（最底层除外）插入小计列
     *
     * @param tableModel 二维表格表模型（已含明细列）
     * @return 每个列组合在新列中的索引；没有小计列时返回 null
     */
    private int[] insertColumnSubtotalColumnsMeasureOnRow(TableChartModel tableModel, int nCol, int nRow,
                                                           FieldSet columnFieldSet,
                                                           List<CompositeKey> colCombos,
                                                           List<CompositeKey> rowCombos,
                                                           List<MeasureBinding> measureBindings,
                                                           TableChartProperty prop,
                                                           List<ColSubtotalPosition> colSubtotalPositions,
                                                           Map<Set<Integer>, Cuboid> mrCuboidCache) {
        // 哪些列轴 level 需要插小计
        List<Integer> subtotalLevels = new ArrayList<>();
        // The innermost column field is never subtotalled.
        for (int level = 0; level < nCol - 1; level++) {
            if (columnFieldSet.getField(level).isShowSubtotal()) {
                subtotalLevels.add(level);
            }
        }
        if (subtotalLevels.isEmpty()) {
            return null;
        }
        int nMeasure = measureBindings.size();
        // 每个 level 的小计 Cuboid（维度集 = 全部行字段 + 列字段 0..level）
        Map<Integer, Cuboid> levelCuboids = new LinkedHashMap<>();
        for (int level : subtotalLevels) {
            Set<Integer> keepDims = new HashSet<>();
            for (int r = 0; r < nRow; r++) {
                keepDims.add(r);
            }
            for (int c = 0; c <= level; c++) {
                keepDims.add(nRow + c);
            }
            Cuboid sub = getOrLoadCuboid(mrCuboidCache, keepDims);
            if (sub != null) {
                levelCuboids.put(level, sub);
            }
        }
        if (levelCuboids.isEmpty()) {
            return null;
        }
        List<HeaderDef> oldColumns = tableModel.getColumns();
        Object[][] oldValues = tableModel.getValues();
        // Each row here is a measureOnRow detail row; the mapping below recovers its combo and
        // measure.
        int rowCount = oldValues.length;
        // 与行总计位置一致：left 时小计列在组前，否则在组后
        boolean placeBeforeGroup = "left".equals(prop.getRowTotalConfig().getPosition());
        String subtotalName = getSubtotalName(prop.getRowTotalConfig());
        // 旧行 → 行组合索引 / 度量索引 映射
        int pos = measurePositionIndex;
        int[][] mapping = buildMeasureOnRowOldRowMapping(rowCombos.size(), nMeasure, pos, nRow, rowCombos);
        int[] comboIdxOf = mapping[0];
        int[] measureIdxOf = mapping[1];
        List<HeaderDef> newColumns = new ArrayList<>();
        // 暂存每行新值，最后转为二维数组
        List<List<Object>> rowValueBuffer = new ArrayList<>(rowCount);
        for (int r = 0; r < rowCount; r++) {
            rowValueBuffer.add(new ArrayList<Object>());
        }
        int[] newColComboStartIndices = new int[colCombos.size()];
        for (int comboIdx = 0; comboIdx < colCombos.size(); comboIdx++) {
            CompositeKey combo = colCombos.get(comboIdx);
            if (placeBeforeGroup) {
                // 前置小计：该 level 组在当前成员处开始（按 level 升序处理）时立即插该组的小计列
                for (int li = 0; li < subtotalLevels.size(); li++) {
                    int level = subtotalLevels.get(li);
                    if (!levelCuboids.containsKey(level)) {
                        continue;
                    }
                    if (!isColumnGroupStart(colCombos, comboIdx, level)) {
                        continue;
                    }
                    appendColumnSubtotalColumnMeasureOnRow(newColumns, rowValueBuffer, levelCuboids.get(level),
                            combo, rowCombos, columnFieldSet, measureBindings, nCol, nRow, level, subtotalName,
                            comboIdxOf, measureIdxOf, colSubtotalPositions);
                }
            }
            // This records where each detail column lands after the insertions. The array is
            // returned for the row subtotal step.
            newColComboStartIndices[comboIdx] = newColumns.size();
            newColumns.add(oldColumns.get(comboIdx));
            // 明细列按旧值原样复制
            for (int r = 0; r < rowCount; r++) {
                // The old columns must be exactly one per column combo, in combo order, because
                // the old column index is used as the combo index.
                rowValueBuffer.get(r).add(oldValues[r][comboIdx]);
            }
            if (!placeBeforeGroup) {
                // 后置小计：该 level 组在当前成员处结束（按 level 降序处理以保证内层先于外层）时插小计列
                for (int li = subtotalLevels.size() - 1; li >= 0; li--) {
                    int level = subtotalLevels.get(li);
                    if (!levelCuboids.containsKey(level)) {
                        continue;
                    }
                    if (!isColumnGroupEnd(colCombos, comboIdx, level)) {
                        continue;
                    }
                    appendColumnSubtotalColumnMeasureOnRow(newColumns, rowValueBuffer, levelCuboids.get(level),
                            combo, rowCombos, columnFieldSet, measureBindings, nCol, nRow, level, subtotalName,
                            comboIdxOf, measureIdxOf, colSubtotalPositions);
                }
            }
        }
        // 缓冲转二维
        Object[][] newValues = new Object[rowCount][newColumns.size()];
        for (int r = 0; r < rowCount; r++) {
            List<Object> rowVals = rowValueBuffer.get(r);
            for (int c = 0; c < rowVals.size(); c++) {
                newValues[r][c] = rowVals.get(c);
            }
        }
        tableModel.setColumns(newColumns);
        tableModel.setValues(newValues);
        // A null return means no columns were inserted, and callers then use combo indices
        // unchanged.
        return newColComboStartIndices;
    }

    // ==================== measureOnRow 内部辅助 ====================

    /** measureOnRow 单度量绑定：度量字段及其在 cuboid 中的度量索引 */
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

    /** measureOnRow 列小计列的位置 */
    private static class ColSubtotalPosition {
        /** 小计所在的列轴层级 */
        final int colLevel;
        /** 该列小计 cell 在新列数组中的位置 */
        final int startColIndex;
        /** 该列小计代表的 colPrefix：第 0..colLevel 层取其真实 member */
        final CompositeKey groupPrefix;

        ColSubtotalPosition(int colLevel, int startColIndex, CompositeKey groupPrefix) {
            this.colLevel = colLevel;
            this.startColIndex = startColIndex;
            this.groupPrefix = groupPrefix;
        }
    }
}
