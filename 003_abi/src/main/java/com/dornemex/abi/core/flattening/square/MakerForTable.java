package com.dornemex.abi.core.flattening.square;
import com.dornemex.abi.core.condition.ConditionalStyleCard;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.engine.IEngineOutput;
import com.dornemex.abi.core.engine.conditional.CompiledTarget;
import com.dornemex.abi.core.engine.conditional.ConditionalStyleCompiler;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.flattening.square.sort.CategoryAxisMemberCompareContext;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.Order;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.Table;
import com.dornemex.abi.core.model.analysis.square.chart.property.TableChartProperty;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractChartModel;
import com.dornemex.abi.core.model.exhibition.square.table.Cell;
import com.dornemex.abi.core.model.exhibition.square.table.HeaderDef;
import com.dornemex.abi.core.model.exhibition.square.table.TableChartModel;
import com.dornemex.abi.core.model.meta.MetaField;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 明细表（table）制图
 */
class MakerForTable extends AbstractSquareViewMaker {

    /**
     * Records a column subtotal at a given column level, with its first column index and group
     * prefix key. The column subtotal step fills these, and row subtotal and grand-total steps
     * read them.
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

    /**
     * 度量绑定信息：度量字段 + cuboid 粒度下的度量索引。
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

    /** 度量组深度（0 表示无组层级） */
    private int groupDepth;

    /** 度量组路径，O(1) 查找。measureGroupPaths[measureIndex][groupLevel] = groupName
     *  - measureIndex: 度量绑定顺序
     *  - groupLevel: 组层级 0=第一层 ... depth-1=离度量最近的组
     *  - null: 该度量在此层无组 */
    private String[][] measureGroupPaths;

    /** 度量是否放到行维度 */
    private boolean measureOnRow;

    /** 是否允许隐藏“度量名称”表头（单度量单层级场景） */
    private boolean suppressMeasureHeader;

    /** 度量在行/列维度中的位置索引（0 到 dimCount，0=最靠左，dimCount=最靠右） */
    private int measurePositionIndex;

    private Table getDesignChartModel() {
        // The design model must be a Table; any other chart model throws ClassCastException here.
        return (Table) getModel().getChartModel();
    }

    @Override
    protected AbstractChartModel makeChart() throws AnalysisException {
        Table table = getDesignChartModel();
        Cuboid cuboid = getCuboid();

        FieldSet columnFieldSet = table.getColumn();
        FieldSet rowFieldSet = table.getRow();

        // field set
        int nCol = columnFieldSet.getFieldCount();
        int nRow = rowFieldSet.getFieldCount();
        List<MeasureBinding> measureBindings = resolveVisibleMeasureBindings(table, cuboid);
        int nMeasure = measureBindings.size();

        // 度量放置位置："row" 表示度量放在行维度，否则放在列维度
        // 允许度量在行维度中指定位置：如 [r1,m,r2]（r1 一个 group，r2 多个 group）
        String placement = table.getMeasurePlacement();
        // Any placement other than the exact string "row", including null, puts measures on the
        // column axis.
        measureOnRow = "row".equals(placement);

        // 度量组数据：按 groupLayout 重排度量绑定，解析出 groupDepth 与度量分组路径
        groupDepth = 0;
        measureGroupPaths = null;
        if (nMeasure > 0) {
            List measureGroupsRaw = table.getMeasureGroups();
            List measureGroupLayoutRaw = table.getMeasureGroupLayout();
            // Grouping applies only when both the group tree and the layout are non-empty.
            // Otherwise groupDepth stays 0 and measureGroupPaths stays null.
            if (measureGroupsRaw != null && !measureGroupsRaw.isEmpty() && measureGroupLayoutRaw != null
                    && !measureGroupLayoutRaw.isEmpty()) {
                // Reordering comes before the id map and the group paths are built. That way, map
                // values and measureGroupPaths row indexes both follow the reordered binding
                // order. nMeasure is read again because the reordered list's size is what the rest
                // of the method relies on.
                measureBindings = reorderMeasureBindingsByGroupLayout(measureBindings, measureGroupLayoutRaw,
                        measureGroupsRaw);
                nMeasure = measureBindings.size();
                Map<String, Integer> measureIdMap = buildMeasureIdMap(measureBindings);

                // 有效深度 = getEffectiveGroupDepth 计算值
                groupDepth = computeGroupDepth(measureGroupsRaw, measureGroupLayoutRaw, measureIdMap);

                // 分组路径
                if (groupDepth > 0) {
                    measureGroupPaths = resolveMeasureGroupPaths(measureGroupsRaw, measureGroupLayoutRaw,
                            nMeasure, groupDepth, measureIdMap);
                }
            }
        }
        // The measure-name header is suppressed only with exactly one measure and no group levels.
        // In that case the measure position is forced to the end of its axis, and no measure-name
        // or group cells are emitted.
        suppressMeasureHeader = (nMeasure == 1 && groupDepth == 0);

        // 度量位置索引：优先用户自定义，越界时默认放到度量维度最后一个位置
        int measureAxisN = measureOnRow ? nRow : nCol;
        int rawPos = table.getMeasurePositionIndex();
        // Clamping example with nRow=2: rawPos 0, 1 or 2 is kept, while rawPos -1 or 5 becomes 2,
        // the rightmost slot. A position equal to the axis size means after all dimensions.
        if (nMeasure == 0 || suppressMeasureHeader) {
            measurePositionIndex = measureAxisN;
        } else if (rawPos < 0 || rawPos > measureAxisN) {
            measurePositionIndex = measureAxisN;
        } else {
            measurePositionIndex = rawPos;
        }

        // 收集行列 CompositeKey
        List<CompositeKey> colCombos = new ArrayList<>();
        List<CompositeKey> rowCombos = new ArrayList<>();
        collectCombos(cuboid, nRow, colCombos, rowCombos);

        // 获取专属配置
        TableChartProperty prop = (TableChartProperty) table.getChartProperty();
        TableChartProperty.HeaderFilterConfig headerFilterConfig = null;
        if (prop != null) {
            headerFilterConfig = prop.getHeaderFilterConfig();
        }

        // 保存过滤前的全量 CompositeKey 和 label（过滤前获取）
        List<CompositeKey> unfilteredRowCombos = new ArrayList<>(rowCombos);
        List<CompositeKey> unfilteredColCombos = new ArrayList<>(colCombos);
        List<String[]> unfilteredRowLabels = new ArrayList<>();
        for (CompositeKey rowCombo : unfilteredRowCombos) {
            String[] labels = new String[nRow];
            for (int r = 0; r < nRow; r++) {
                Object dv = toDisplayValue(rowCombo.getMember(r), rowFieldSet.getField(r));
                // A member with no display value keeps a null label rather than the text "null".
                labels[r] = dv != null ? dv.toString() : null;
            }
            unfilteredRowLabels.add(labels);
        }
        List<String[]> unfilteredColLabels = new ArrayList<>();
        for (CompositeKey colCombo : unfilteredColCombos) {
            String[] labels = new String[nCol];
            for (int c = 0; c < nCol; c++) {
                Object dv = toDisplayValue(colCombo.getMember(c), columnFieldSet.getField(c));
                labels[c] = dv != null ? dv.toString() : null;
            }
            unfilteredColLabels.add(labels);
        }

        // The snapshot is keyed from the unfiltered combos and built before filtering. Rows or
        // columns removed by the header filter still have values, and the filter itself reads this
        // snapshot.
        Map<CompositeKey, BigDecimal[]> measureSnapshot = buildMeasureValueSnapshot(cuboid, unfilteredRowCombos, unfilteredColCombos, nRow, nCol, measureBindings);
        Map<CompositeKey, String[]> formattedMeasureSnapshot = buildFormattedMeasureSnapshot(measureSnapshot, measureBindings);

        // 筛选 CompositeKey 列表
        if (headerFilterConfig != null && !headerFilterConfig.isEmpty()) {
            applyHeaderFilters(headerFilterConfig, rowCombos, colCombos,
                    rowFieldSet, columnFieldSet, nRow, nCol, measureBindings, measureSnapshot);
        }

        // 获取维度排序配置
        Map<String, Order> headerDimSorts = null;
        if (prop != null && prop.getHeaderSortConfig() != null) {
            headerDimSorts = prop.getHeaderSortConfig().getDimSorts();
        }

        // 排序
        IEngineOutput engine = getEngineOutputer();
        if (axisNeedsMemberSort(columnFieldSet, nCol, headerDimSorts, true)) {
            CategoryAxisMemberCompareContext colCtx = buildAxisCompareContext(
                    columnFieldSet, nCol, engine, cuboid, true, nRow, nCol);
            sortAxisCombos(colCombos, columnFieldSet, nCol, colCtx, true, nRow, nCol, headerDimSorts);
        } else {
            sortNaturalCompositeKeys(colCombos);
        }
        if (axisNeedsMemberSort(rowFieldSet, nRow, headerDimSorts, false)) {
            CategoryAxisMemberCompareContext rowCtx = buildAxisCompareContext(
                    rowFieldSet, nRow, engine, cuboid, false, nRow, nCol);
            sortAxisCombos(rowCombos, rowFieldSet, nRow, rowCtx, false, nRow, nCol, headerDimSorts);
        } else {
            sortNaturalCompositeKeys(rowCombos);
        }

        // 度量列排序：对列 CompositeKey 按行头某行指定度量值排序
        if (prop != null && prop.getHeaderSortConfig() != null
                && prop.getHeaderSortConfig().getMeasureSort() != null && nRow > 0 && nMeasure > 0) {
            applyMeasureColumnSort(rowCombos, colCombos, cuboid,
                    prop.getHeaderSortConfig().getMeasureSort(), nRow, nCol, measureBindings, columnFieldSet);
        }

        // 根据排过序的 CompositeKey 构建 HeaderDef，并直接对矩阵取值预填到 values
        List<HeaderDef> rows = buildRows(rowCombos, rowFieldSet, measureBindings);
        List<HeaderDef> columns = buildColumns(colCombos, columnFieldSet, measureBindings);
        Object[][] values = buildValues(rowCombos, colCombos, cuboid, nCol, nRow, measureBindings);
        applyConditionalStylesToBaseTable(rows, columns, values, table, cuboid,
                rowCombos, colCombos, rowFieldSet, columnFieldSet, measureBindings, nCol, nRow);

        TableChartModel tableModel = new TableChartModel();
        tableModel.setRows(rows);
        tableModel.setColumns(columns);
        tableModel.setValues(values);

        // 保存原始行列组合 key 和度量值快照，筛选被移除的行/列时已有数据可用
        tableModel.setUnfilteredRowCombos(unfilteredRowCombos);
        tableModel.setUnfilteredColCombos(unfilteredColCombos);
        tableModel.setMeasureValueSnapshot(measureSnapshot);
        tableModel.setFormattedMeasureSnapshot(formattedMeasureSnapshot);
        tableModel.setUnfilteredRowLabels(unfilteredRowLabels);
        tableModel.setUnfilteredColLabels(unfilteredColLabels);
        if (headerFilterConfig != null) {
            tableModel.setHeaderFilterConfig(headerFilterConfig);
        }

        // 行维度名称
        // 度量在行时存在“度量名称”占一列，并与组列一起插入到 pos 位置。
        List<String> rowDimNames = new ArrayList<>();
        // Row dimension names must line up with the cells built in buildRows. For example, nRow=3,
        // pos=1 and groupDepth=2 give [r0, "", "", "度量名称", r1, r2].
        if (measureOnRow && nMeasure > 0 && !suppressMeasureHeader) {
            int pos = measurePositionIndex;
            // pos 前的维度
            for (int r = 0; r < pos; r++) {
                rowDimNames.add(rowFieldSet.getField(r).getTitle(getI18nContext()));
            }
            // pos 位置插入 g 个组列 + 1 个度量名称列（度量名称紧贴组列右侧，代表度量名称）
            for (int g = 0; g < groupDepth; g++) {
                rowDimNames.add("");
            }
            rowDimNames.add("度量名称");
            // pos 后的维度
            for (int r = pos; r < nRow; r++) {
                rowDimNames.add(rowFieldSet.getField(r).getTitle(getI18nContext()));
            }
        } else {
            for (int r = 0; r < nRow; r++) {
                AnalyticalField rowField = rowFieldSet.getField(r);
                if (!isInvalidDimensionField(rowField)) {
                    rowDimNames.add(rowField.getTitle(getI18nContext()));
                }
            }
        }
        tableModel.setRowDimNames(rowDimNames);

        // 列维度名称：过滤无效维度
        List<String> colDimNames = new ArrayList<>();
        for (int c = 0; c < nCol; c++) {
            AnalyticalField colField = columnFieldSet.getField(c);
            if (!isInvalidDimensionField(colField)) {
                colDimNames.add(colField.getTitle(getI18nContext()));
            }
        }
        tableModel.setColDimNames(colDimNames);

        // With measures on rows, group cells live in the row headers, so the model reports no
        // column group depth.
        tableModel.setGroupDepth(measureOnRow ? 0 : groupDepth);
        // 度量单元格在 pos 位置插入 groupDepth 个组列后，最终位置为 pos + groupDepth
        if (nMeasure > 0 && !suppressMeasureHeader) {
            // The measure cell lands after the groupDepth group columns inserted at pos. For
            // example, pos=1 and groupDepth=2 give index 3.
            tableModel.setMeasureCellIndex(measurePositionIndex + groupDepth);
        }
        // 度量在行时，标识度量放置位置
        if (measureOnRow) {
            tableModel.setMeasurePlacement("row");
        }

        // 是否已追加行合计列
        boolean hasRowGrandTotal = false;
        // 维护列方向索引，各小计/总计方法原地更新
        // colComboStartIndices: 每个原始组合的起始列索引
        // colComboMeasureStrides: 每个原始组合的度量列步长
        int[] colComboStartIndices = null;
        int[] colComboMeasureStrides = null;
        List<ColSubtotalPosition> colSubtotalPositions = new ArrayList<>();
        // 度量在行时合计/小计共用的 Cuboid 缓存
        Map<Set<Integer>, Cuboid> mrCuboidCache = measureOnRow ? new LinkedHashMap<Set<Integer>, Cuboid>() : null;

        // Order matters here. Column subtotals run first and register colSubtotalPositions and
        // updated start indices. Row grand-total columns come next, and their result flag is
        // passed on. Row subtotals and the column grand-total row then read all three.
        if (!measureOnRow) {
            // 原生索引模式：构建索引映射，方法内原地更新
            if (nMeasure > 0) {
                // indexInfo[0] holds each column combo's starting column and indexInfo[1] its
                // measure-column stride.
                int[][] indexInfo = buildColComboStartIndices(colCombos, nMeasure);
                colComboStartIndices = indexInfo[0];
                colComboMeasureStrides = indexInfo[1];
            }
            // 列方向内容增加：列小计
            if (nCol > 1 && nMeasure > 0 && prop.getRowTotalConfig().isSubtotal()) {
                int[][] subtotalResult = insertColumnSubtotalColumns(tableModel,
                    nCol, nRow, nMeasure, columnFieldSet, colCombos, rowCombos, measureBindings,
                    prop, colSubtotalPositions, colComboStartIndices, colComboMeasureStrides);
                // A null result leaves the previous start indices and strides in use.
                if (subtotalResult != null) {
                    colComboStartIndices = subtotalResult[0];
                    colComboMeasureStrides = subtotalResult[1];
                }
            }
            // 列方向内容增加：行合计（总计模式）
            hasRowGrandTotal = nCol > 0 && nMeasure > 0 && prop.getRowTotalConfig().isGrandTotal();
            if (hasRowGrandTotal) {
                // The flag is replaced by what the append reports, so later steps only account for
                // grand-total columns that were actually added.
                hasRowGrandTotal = appendRowGrandTotalColumns(tableModel, nCol, nRow, nMeasure, measureBindings, rowCombos, prop.getRowTotalConfig(), columnFieldSet);
            }
            // 行方向内容增加：行小计
            if (nRow > 1 && nMeasure > 0 && prop.getColumnTotalConfig().isSubtotal()) {
                insertRowSubtotalRows(tableModel, nCol, nRow, nMeasure, rowFieldSet, rowCombos, colCombos, measureBindings, hasRowGrandTotal,
                    colComboStartIndices, colComboMeasureStrides, colSubtotalPositions, prop, mrCuboidCache);
            }
            // 行方向内容增加：列合计（汇总行）
            if (nRow > 0 && nMeasure > 0 && prop.getColumnTotalConfig().isGrandTotal()) {
                insertColumnGrandTotalRow(tableModel, nCol, nRow, nMeasure, colCombos, measureBindings, hasRowGrandTotal,
                    colComboStartIndices, colComboMeasureStrides, colSubtotalPositions, prop.getColumnTotalConfig(), rowFieldSet);
            }
        } else {
            // 度量在行：列方向初始为原生一一映射
            if (nCol > 0 && nMeasure > 0) {
                // With measures on rows, each column combo is exactly one column, so the initial
                // mapping is identity (combo i starts at column i).
                colComboStartIndices = new int[colCombos.size()];
                for (int i = 0; i < colCombos.size(); i++) {
                    colComboStartIndices[i] = i;
                }
            }
            // 列方向内容增加：列小计（注册到 colSubtotalPositions 供行小计/列合计使用）
            if (nCol > 1 && nMeasure > 0 && prop.getRowTotalConfig().isSubtotal()) {
                int[] updated = insertColumnSubtotalColumnsMeasureOnRow(tableModel,
                    nCol, nRow, columnFieldSet, colCombos, rowCombos, measureBindings,
                    prop, colSubtotalPositions, mrCuboidCache);
                if (updated != null) {
                    colComboStartIndices = updated;
                }
            }
            // 列方向内容增加：行合计（总计模式）
            hasRowGrandTotal = nCol > 0 && nMeasure > 0 && prop.getRowTotalConfig().isGrandTotal();
            if (hasRowGrandTotal) {
                hasRowGrandTotal = appendRowGrandTotalColumnsMeasureOnRow(tableModel, nCol, nRow, rowCombos, measureBindings, prop.getRowTotalConfig(), mrCuboidCache);
            }
            // 行方向内容增加：行小计
            if (nRow > 1 && nMeasure > 0 && prop.getColumnTotalConfig().isSubtotal()) {
                insertRowSubtotalRowsMeasureOnRow(tableModel, nCol, nRow, nMeasure, rowFieldSet, rowCombos, colCombos,
                    measureBindings, hasRowGrandTotal, colComboStartIndices, colSubtotalPositions, prop, mrCuboidCache);
            }
            // 行方向内容增加：列合计（汇总行）
            if (nRow > 0 && nMeasure > 0 && prop.getColumnTotalConfig().isGrandTotal()) {
                insertColumnGrandTotalRowMeasureOnRow(tableModel, nCol, nRow, nMeasure, rowFieldSet, colCombos,
                    measureBindings, hasRowGrandTotal, colComboStartIndices, colSubtotalPositions, prop, mrCuboidCache);
            }
        }

        applyConditionalStylesToFinalColumnHeaders(tableModel, table, rowCombos, rowFieldSet, columnFieldSet,
                measureBindings, nCol, nRow);
        applyConditionalStylesToFinalValues(tableModel, table, cuboid, rowFieldSet, columnFieldSet, measureBindings,
                nCol, nRow);

        // Group row numbers and merge blocks are only computed when there are row dimensions.
        if (nRow > 0) {
            assignGroupRowNumbers(tableModel);
        }

        if (nRow > 0) {
            tableModel.setRowDimMergeBlocks(computeRowDimMergeBlocks(tableModel.getRows(), nRow));
        }

        return tableModel;
    }

    @Override
    protected AbstractChartModel makeEmptyChart() {
        return new TableChartModel();
    }

    private void applyConditionalStylesToFinalColumnHeaders(TableChartModel tableModel,
                                                            Table table,
                                                            List<CompositeKey> rowCombos,
                                                            FieldSet rowFieldSet,
                                                            FieldSet columnFieldSet,
                                                            List<MeasureBinding> measureBindings,
                                                            int nCol,
                                                            int nRow) {
        if (tableModel == null || table == null || tableModel.getColumns() == null || tableModel.getColumns().isEmpty()) {
            return;
        }
        List<ConditionalStyleCard> cards = table.getConditionalStyleCards();
        if (cards == null || cards.isEmpty()) {
            return;
        }
        // Compilation can yield no targets for the given cards, so an empty result ends the
        // method.
        Map<String, CompiledTarget> targets = ConditionalStyleCompiler.compile(cards, table);
        if (targets.isEmpty()) {
            return;
        }
        // Header styles are evaluated against one row combo picked as context, since column
        // headers span all rows.
        applyConditionalStylesToColumnHeaders(tableModel.getColumns(), table, targets,
                pickRowComboForConditionalHeaderContext(rowCombos, nRow),
                rowFieldSet, columnFieldSet, measureBindings, nCol, nRow);
    }

    /**
     * 根据排过序的 CompositeKey 列表构建行头。
     */
    private List<HeaderDef> buildRows(List<CompositeKey> rowCombos, FieldSet rowFieldSet,
                                       List<MeasureBinding> measureBindings) {
        List<HeaderDef> rows = new ArrayList<>();
        int nRow = rowFieldSet.getFieldCount();

        if (measureOnRow && !measureBindings.isEmpty() && !suppressMeasureHeader) {
            int pos = measurePositionIndex;
            // pos equals nRow when the measure is placed after every row dimension.
            if (pos == nRow) {
                // 度量在最后：按 rowCombo 分组，每组 measureIdx 展开
                for (CompositeKey rowCombo : rowCombos) {
                    for (int mi = 0; mi < measureBindings.size(); mi++) {
                        MeasureBinding binding = measureBindings.get(mi);
                        AnalyticalField measure = binding.getMeasureField();
                        HeaderDef hd = new HeaderDef();
                        for (int r = 0; r < nRow; r++) {
                            AnalyticalField field = rowFieldSet.getField(r);
                            hd.addCell(createDimensionCell(rowCombo.getMember(r), field));
                        }
                        addGroupCells(hd, mi);
                        hd.addCell(new Cell(measure.getTitle(getI18nContext()), "number", measure.getId()));
                        rows.add(hd);
                    }
                }
            } else {
                // pos < nRow：前缀分组。每个前缀组内 measureIdx 外层，rowCombo 内层（树结构）
                List<int[]> groups = splitCombosByPrefix(rowCombos, pos);
                for (int[] g : groups) {
                    int start = g[0];
                    int end = g[1];
                    for (int mi = 0; mi < measureBindings.size(); mi++) {
                        MeasureBinding binding = measureBindings.get(mi);
                        AnalyticalField measure = binding.getMeasureField();
                        for (int ri = start; ri < end; ri++) {
                            CompositeKey rowCombo = rowCombos.get(ri);
                            HeaderDef hd = new HeaderDef();
                            // pos 前的维度列
                            for (int r = 0; r < pos; r++) {
                                AnalyticalField field = rowFieldSet.getField(r);
                                if (!isInvalidDimensionField(field)) {
                                    hd.addCell(createDimensionCell(rowCombo.getMember(r), field));
                                }
                            }
                            // 组列
                            addGroupCells(hd, mi);
                            // 度量名称
                            hd.addCell(new Cell(measure.getTitle(getI18nContext()), "number", measure.getId()));
                            // pos 后的维度列
                            for (int r = pos; r < nRow; r++) {
                                AnalyticalField field = rowFieldSet.getField(r);
                                if (!isInvalidDimensionField(field)) {
                                    hd.addCell(createDimensionCell(rowCombo.getMember(r), field));
                                }
                            }
                            rows.add(hd);
                        }
                    }
                }
            }
        } else {
            for (CompositeKey rowCombo : rowCombos) {
                HeaderDef hd = new HeaderDef();
                for (int r = 0; r < nRow; r++) {
                    AnalyticalField field = rowFieldSet.getField(r);
                    if (!isInvalidDimensionField(field)) {
                        hd.addCell(createDimensionCell(rowCombo.getMember(r), field));
                    }
                }
                rows.add(hd);
            }
        }
        return rows;
    }

    /**
     * 判断维度字段是否应从表头单元格中过滤（跳过）。
     * <p>
     * 以下情况返回 true（过滤掉）：
     * <ul>
     *   <li>AnalyticalField 为 null</li>
     *   <li>{@link AnalyticalField#isDimension()} 为 true 且底层 MetaField 为 null、已丢失（lost）或无效</li>
     * </ul>
     * 度量字段不受影响（isDimension()==false），始终返回 false。
     */
    private static boolean isInvalidDimensionField(AnalyticalField field) {
        if (field == null) {
            return true;
        }
        if (!field.isDimension()) {
            return false;
        }
        MetaField mf = field.getMetaField();
        if (mf == null) {
            return true;
        }
        return mf.isLost() || mf.isInvalid();
    }

    /**
     * 添加组列单元格。
     *
     * @param hd 单元格 HeaderDef
     * @param measureIndex 度量绑定索引
     */
    private void addGroupCells(HeaderDef hd, int measureIndex) {
        for (int g = 0; g < groupDepth; g++) {
            // A null cell is added where a measure has no group at that level. Every header row
            // then gets exactly groupDepth group slots, which keeps the columns aligned. Indexes
            // beyond the path table are treated as ungrouped.
            String name = measureGroupPaths != null && measureIndex < measureGroupPaths.length
                ? measureGroupPaths[measureIndex][g] : null;
            hd.addCell(name != null ? new Cell(name, "group", null) : null);
        }
    }

    /**
     * 构建度量 ID 到度量绑定索引的映射。
     * 用于 O(1) 查找度量在 measureBindings 中的位置。
     *
     * @param measureBindings 度量绑定列表
     * @return 映射：key=measureField.getId(), value=measureBindings 索引
     */
    private static Map<String, Integer> buildMeasureIdMap(List<MeasureBinding> measureBindings) {
        // Insertion order follows binding order. Bindings with a null field or id are skipped, and
        // with duplicate ids the later index overwrites the earlier one.
        Map<String, Integer> map = new LinkedHashMap<>();
        for (int i = 0; i < measureBindings.size(); i++) {
            AnalyticalField field = measureBindings.get(i).getMeasureField();
            if (field != null && field.getId() != null) {
                map.put(field.getId(), i);
            }
        }
        return map;
    }

    /**
     * 计算度量组深度：布局中各组节点有效深度的最大值。
     *
     * @param measureGroups 度量组树
     * @param measureGroupLayout 度量组布局
     * @param measureIdMap 度量 ID → 绑定索引映射
     * @return 组深度层数（0 表示无组层级）
     */
    private int computeGroupDepth(List measureGroups, List measureGroupLayout, Map<String, Integer> measureIdMap) {
        if (measureGroups == null || measureGroups.isEmpty() || measureGroupLayout == null || measureGroupLayout.isEmpty()) {
            return 0;
        }
        Map<String, Map> groupMap = buildGroupMap(measureGroups);
        int maxDepth = 0;
        for (Object obj : measureGroupLayout) {
            // Every layout entry is cast to Map. Only entries whose "type" is "group" count, and
            // the depth is the maximum over them, so a layout with no group entries yields 0.
            Map entry = (Map) obj;
            if ("group".equals(entry.get("type"))) {
                int d = getEffectiveGroupDepth(groupMap, (String) entry.get("groupId"), measureIdMap);
                if (d > maxDepth) {
                    maxDepth = d;
                }
            }
        }
        return maxDepth;
    }


}
