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
import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.engine.conditional.ConditionalStyleExecuteContext;
import java.util.HashSet;
import java.util.Objects;
import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.core.engine.conditional.CompiledHit;
import com.dornemex.abi.core.engine.conditional.CompiledStyleChain;
import com.dornemex.abi.core.engine.conditional.ConditionalStyleCuboidRefBindings;
import com.dornemex.abi.datasource.meta.DSMeta;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.core.engine.SortableByMeasure;
import com.dornemex.abi.core.engine.SubCuboidKey;
import com.dornemex.abi.core.flattening.common.sort.PieDimensionSortGate;
import com.dornemex.abi.core.model.analysis.common.Aggregation;
import com.dornemex.abi.core.model.analysis.common.SortConfig;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import com.dornemex.abi.core.engine.SortableCompositeMember;
import com.dornemex.abi.core.flattening.square.sort.MemberSortComparisonService;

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


    /**
     * Counts only groups that contain, directly or nested, a measure present in measureIdToIndex.
     * Example: group A holding group B holding a mapped measure gives 2. A group with no mapped
     * measure gives 0 and adds no level to its parent.
     */
    private int getEffectiveGroupDepth(Map<String, Map> groupMap, String groupId,
                                              Map<String, Integer> measureIdToIndex) {
        Map g = groupMap.get(groupId);
        if (g == null) return 0;
        List ch = (List) g.get("children");
        if (ch == null || ch.isEmpty()) return 0;
        boolean anyEffective = false;
        int maxChildDepth = 0;
        for (Object co : ch) {
            Map c = (Map) co;
            if ("measure".equals(c.get("type"))) {
                String mid = (String) c.get("measureId");
                if (mid != null && measureIdToIndex.containsKey(mid)) anyEffective = true;
            } else if ("group".equals(c.get("type"))) {
                int d = getEffectiveGroupDepth(groupMap, (String) c.get("groupId"), measureIdToIndex);
                if (d > 0) {
                    anyEffective = true;
                    maxChildDepth = Math.max(maxChildDepth, d);
                }
            }
        }
        return anyEffective ? 1 + maxChildDepth : 0;
    }


    private String[][] resolveMeasureGroupPaths(List measureGroups, List measureGroupLayout,
                                                       int nMeasure, int groupDepth, Map<String, Integer> measureIdToIndex) {
        // paths[i] holds group names, outermost first, for the measure at index i. Measures
        // outside any group keep an all-null row. Only groups listed at the top level of the
        // layout start a walk.
        String[][] paths = new String[nMeasure][groupDepth];
        Map<String, Map> gm = buildGroupMap(measureGroups);
        for (Object o : measureGroupLayout) {
            Map n = (Map) o;
            if ("group".equals(n.get("type")))
                fillGroupPaths(gm, (String) n.get("groupId"), new String[groupDepth], 0, paths, measureIdToIndex, groupDepth);
        }
        return paths;
    }


    private void fillGroupPaths(Map<String, Map> gm, String gid, String[] cp,
                                       int depth, String[][] result, Map<String, Integer> measureIdToIndex, int maxDepth) {
        Map g = gm.get(gid);
        // Levels at or beyond maxDepth are cut off, so every path fits its groupDepth-wide row.
        if (g == null || depth >= maxDepth) return;
        cp[depth] = (String) g.get("name");
        List ch = (List) g.get("children");
        if (ch != null) {
            for (Object co : ch) {
                Map c = (Map) co;
                if ("measure".equals(c.get("type"))) {
                    String mid = (String) c.get("measureId");
                    Integer idx = mid != null ? measureIdToIndex.get(mid) : null;
                    if (idx != null && idx >= 0 && idx < result.length)
                        System.arraycopy(cp, 0, result[idx], 0, depth + 1);
                } else if ("group".equals(c.get("type")))
                    fillGroupPaths(gm, (String) c.get("groupId"), cp, depth + 1, result, measureIdToIndex, maxDepth);
            }
        }
        // cp is one scratch array shared by the whole walk. Clearing this slot on the way out
        // keeps a sibling branch from inheriting this group's name.
        cp[depth] = null;
    }


    private Map<String, Map> buildGroupMap(List measureGroups) {
        Map<String, Map> map = new LinkedHashMap<>();
        for (Object o : measureGroups) {
            // Groups are keyed by "id"; if an id repeats, the last group wins.
            Map g = (Map) o; map.put((String) g.get("id"), g);
        }
        return map;
    }


    private List<MeasureBinding> reorderMeasureBindingsByGroupLayout(
            List<MeasureBinding> originalBindings, List measureGroupLayout, List measureGroups) {
        // Without a layout, or with no bindings, the input list itself is returned.
        if (measureGroupLayout == null || measureGroupLayout.isEmpty() || originalBindings.isEmpty()) {
            return originalBindings;
        }
        Map<String, MeasureBinding> idMap = new LinkedHashMap<>();
        for (MeasureBinding b : originalBindings) {
            AnalyticalField f = b.getMeasureField();
            if (f != null && f.getId() != null) {
                idMap.put(f.getId(), b);
            }
        }
        Map<String, Map> gm = buildGroupMap(measureGroups);
        List<String> orderedIds = new ArrayList<>();
        dfsCollectMeasureIds(measureGroupLayout, gm, orderedIds);
        List<MeasureBinding> reordered = new ArrayList<>();
        Set<String> added = new HashSet<>();
        for (String id : orderedIds) {
            MeasureBinding b = idMap.get(id);
            // A measure listed more than once in the layout keeps only its first position.
            if (b != null && !added.contains(id)) {
                reordered.add(b);
                added.add(id);
            }
        }
        // Measures the layout does not mention are appended after the laid-out ones, in their
        // original relative order. Once a layout is applied, bindings whose field or id is null
        // are left out.
        for (MeasureBinding b : originalBindings) {
            String id = b.getMeasureField() != null ? b.getMeasureField().getId() : null;
            if (id != null && !added.contains(id)) {
                reordered.add(b);
                added.add(id);
            }
        }
        return reordered;
    }


    private void dfsCollectMeasureIds(List nodes, Map<String, Map> groupMap, List<String> result) {
        for (Object no : nodes) {
            Map node = (Map) no;
            if ("measure".equals(node.get("type"))) {
                String mid = (String) node.get("measureId");
                if (mid != null) result.add(mid);
            } else if ("group".equals(node.get("type"))) {
                String gid = (String) node.get("groupId");
                // Group ids with no matching group are skipped.
                Map g = groupMap.get(gid);
                if (g != null) {
                    List ch = (List) g.get("children");
                    if (ch != null) dfsCollectMeasureIds(ch, groupMap, result);
                }
            }
        }
    }


    private List<HeaderDef> buildColumns(List<CompositeKey> colCombos, FieldSet columnFieldSet, List<MeasureBinding> measureBindings) {
        List<HeaderDef> columns = new ArrayList<>();
        int nCol = columnFieldSet.getFieldCount();
        // The measure header is built when there are measures, they sit on columns, and they are
        // not suppressed. Suppression only counts when column fields exist, because with none the
        // measure cells would be the only columns.
        if (!measureBindings.isEmpty() && !measureOnRow && !(suppressMeasureHeader && nCol > 0)) {
            int pos = measurePositionIndex;
            // A position equal to the column field count puts measures last: each column
            // combination is followed by one column per measure.
            if (pos == nCol) {
                for (CompositeKey colCombo : colCombos) {
                    for (int mi = 0; mi < measureBindings.size(); mi++) {
                        MeasureBinding binding = measureBindings.get(mi);
                        AnalyticalField measure = binding.getMeasureField();
                        HeaderDef hd = new HeaderDef();
                        for (int c = 0; c < nCol; c++) {
                            AnalyticalField f = columnFieldSet.getField(c);
                            if (isInvalidDimensionField(f)) {
                                continue;
                            }
                            hd.addCell(createDimensionCell(colCombo.getMember(c), f));
                        }
                        // applyConditionalStylesToColumnHeaders expects the measure cell at index
                        // measurePositionIndex + groupDepth, so the cells added before it here
                        // must number exactly that many.
                        addGroupCells(hd, mi);
                        hd.addCell(new Cell(measure.getTitle(getI18nContext()), "number", measure.getId()));
                        columns.add(hd);
                    }
                }
            } else {
                // Measures are inserted after the first pos column members. Column combinations
                // are split into runs sharing that prefix, and within a run they are laid out
                // measure by measure. Example: pos 1, combos (A,x),(A,y),(B,x) and measures m1,m2
                // give A-m1-x, A-m1-y, A-m2-x, A-m2-y, B-m1-x, B-m2-x. buildValues must fill
                // values in this same order.
                List<int[]> groups = splitCombosByPrefix(colCombos, pos);
                for (int[] g : groups) {
                    int start = g[0], end = g[1];
                    for (int mi = 0; mi < measureBindings.size(); mi++) {
                        MeasureBinding binding = measureBindings.get(mi);
                        AnalyticalField measure = binding.getMeasureField();
                        for (int ci = start; ci < end; ci++) {
                            CompositeKey colCombo = colCombos.get(ci);
                            HeaderDef hd = new HeaderDef();
                            for (int c = 0; c < pos; c++) {
                                AnalyticalField f = columnFieldSet.getField(c);
                                if (isInvalidDimensionField(f)) {
                                    continue;
                                }
                                hd.addCell(createDimensionCell(colCombo.getMember(c), f));
                            }
                            addGroupCells(hd, mi);
                            hd.addCell(new Cell(measure.getTitle(getI18nContext()), "number", measure.getId()));
                            for (int c = pos; c < nCol; c++) {
                                AnalyticalField f = columnFieldSet.getField(c);
                                if (isInvalidDimensionField(f)) {
                                    continue;
                                }
                                hd.addCell(createDimensionCell(colCombo.getMember(c), f));
                            }
                            columns.add(hd);
                        }
                    }
                }
            }
        } else if (nCol > 0) {
            for (CompositeKey colCombo : colCombos) {
                HeaderDef hd = new HeaderDef();
                for (int c = 0; c < nCol; c++) {
                    AnalyticalField f = columnFieldSet.getField(c);
                    if (isInvalidDimensionField(f)) {
                        continue;
                    }
                    hd.addCell(createDimensionCell(colCombo.getMember(c), f));
                }
                columns.add(hd);
            }
        } else if (measureOnRow && !measureBindings.isEmpty()) {
            columns.add(new HeaderDef());
        }
        return columns;
    }


    private Object[][] buildValues(List<CompositeKey> rowCombos, List<CompositeKey> colCombos, Cuboid cuboid, int nCol, int nRow, List<MeasureBinding> measureBindings) {
        int nMeasure = measureBindings.size();

        if (measureOnRow && nMeasure > 0) {
            int pos = measurePositionIndex;
            // Each row combination is repeated once per measure.
            int rowCount = rowCombos.size() * nMeasure;
            int colCount = colCombos.size();
            Object[][] values = new Object[rowCount][colCount];

            if (pos == nRow) {
                int rowIdx = 0;
                for (CompositeKey rowCombo : rowCombos) {
                    for (int m = 0; m < nMeasure; m++) {
                        int colIdx = 0;
                        for (CompositeKey colCombo : colCombos) {
                            CompositeKey fullKey = buildFullKey(colCombo, rowCombo, nCol, nRow);
                            Aggregator[] aggs = cuboid.getNullableCellAggregators(fullKey);
                            values[rowIdx][colIdx++] = toDisplayMeasureValue(aggs, measureBindings.get(m));
                        }
                        rowIdx++;
                    }
                }
            } else {
                // Rows follow the same run-then-measure order that buildColumns uses for columns,
                // with measures inserted after the first pos row members.
                List<int[]> groups = splitCombosByPrefix(rowCombos, pos);
                int rowIdx = 0;
                for (int[] g : groups) {
                    int start = g[0], end = g[1];
                    for (int m = 0; m < nMeasure; m++) {
                        for (int ri = start; ri < end; ri++) {
                            CompositeKey rowCombo = rowCombos.get(ri);
                            int colIdx = 0;
                            for (CompositeKey colCombo : colCombos) {
                                CompositeKey fullKey = buildFullKey(colCombo, rowCombo, nCol, nRow);
                                Aggregator[] aggs = cuboid.getNullableCellAggregators(fullKey);
                                values[rowIdx][colIdx++] = toDisplayMeasureValue(aggs, measureBindings.get(m));
                            }
                            rowIdx++;
                        }
                    }
                }
            }
            return values;
        }

        int rowCount = rowCombos.size();
        // With measures, each column combination yields one column per measure. With no measures
        // and no column fields there are no value columns.
        int colCount = nMeasure > 0 ? colCombos.size() * nMeasure : (nCol > 0 ? colCombos.size() : 0);
        Object[][] values = new Object[rowCount][colCount];

        if (nMeasure > 0) {
            int pos = measurePositionIndex;
            if (pos == nCol) {
                for (int i = 0; i < rowCount; i++) {
                    CompositeKey rowCombo = rowCombos.get(i);
                    int colIdx = 0;
                    for (CompositeKey colCombo : colCombos) {
                        CompositeKey fullKey = buildFullKey(colCombo, rowCombo, nCol, nRow);
                        Aggregator[] aggs = cuboid.getNullableCellAggregators(fullKey);
                        for (int m = 0; m < nMeasure; m++) {
                            values[i][colIdx++] = toDisplayMeasureValue(aggs, measureBindings.get(m));
                        }
                    }
                }
            } else {
                // Same run-then-measure order as buildColumns, so each value lines up with its
                // header column.
                List<int[]> groups = splitCombosByPrefix(colCombos, pos);
                for (int i = 0; i < rowCount; i++) {
                    CompositeKey rowCombo = rowCombos.get(i);
                    int colIdx = 0;
                    for (int[] g : groups) {
                        int start = g[0], end = g[1];
                        for (int m = 0; m < nMeasure; m++) {
                            for (int ci = start; ci < end; ci++) {
                                CompositeKey colCombo = colCombos.get(ci);
                                CompositeKey fullKey = buildFullKey(colCombo, rowCombo, nCol, nRow);
                                Aggregator[] aggs = cuboid.getNullableCellAggregators(fullKey);
                                values[i][colIdx++] = toDisplayMeasureValue(aggs, measureBindings.get(m));
                            }
                        }
                    }
                }
            }
        }

        return values;
    }


    private List<int[]> splitCombosByPrefix(List<CompositeKey> combos, int pos) {
        List<int[]> groups = new ArrayList<>();
        if (combos.isEmpty()) return groups;
        int start = 0;
        // Only consecutive combos are grouped, so equal prefixes must be adjacent; a prefix that
        // reappears later starts a new run. Runs are half-open [start, end). With pos 0 every
        // combo shares the empty prefix, so one run covers all.
        for (int i = 1; i < combos.size(); i++) {
            if (!samePrefix(combos.get(start), combos.get(i), pos)) {
                groups.add(new int[]{start, i});
                start = i;
            }
        }
        groups.add(new int[]{start, combos.size()});
        return groups;
    }


    private boolean samePrefix(CompositeKey a, CompositeKey b, int pos) {
        for (int i = 0; i < pos; i++) {
            // Objects.equals lets null members match each other.
            if (!Objects.equals(a.getMember(i), b.getMember(i))) return false;
        }
        return true;
    }


    /**
     * Row members come first, then column members; every cuboid lookup in this class builds its
     * key in this order.
     */
    private CompositeKey buildFullKey(CompositeKey colCombo, CompositeKey rowCombo, int nCol, int nRow) {
        CompositeKey fullKey = new CompositeKey();
        for (int r = 0; r < nRow; r++) fullKey.addMember(rowCombo.getMember(r));
        for (int c = 0; c < nCol; c++) fullKey.addMember(colCombo.getMember(c));
        return fullKey;
    }


    private void applyConditionalStylesToBaseTable(
            List<HeaderDef> rows,
            List<HeaderDef> columns,
            Object[][] values,
            Table table,
            Cuboid cuboid,
            List<CompositeKey> rowCombos,
            List<CompositeKey> colCombos,
            FieldSet rowFieldSet,
            FieldSet columnFieldSet,
            List<MeasureBinding> measureBindings,
            int nCol,
            int nRow) {
        List<ConditionalStyleCard> cards = table.getConditionalStyleCards();
        if (cards == null || cards.isEmpty()) {
            return;
        }
        // Nothing is applied when there are no cards or nothing compiles to a target.
        Map<String, CompiledTarget> targets = ConditionalStyleCompiler.compile(cards, table);
        if (targets.isEmpty()) {
            return;
        }

        applyConditionalStylesToRowHeaders(
                rows, table, cuboid, targets, rowCombos, colCombos,
                rowFieldSet, columnFieldSet, measureBindings, nCol, nRow);

        // Column header conditions are evaluated against the first row combination, or an all-null
        // key when there are none.
        applyConditionalStylesToColumnHeaders(
                columns, table, targets, pickRowComboForConditionalHeaderContext(rowCombos, nRow),
                rowFieldSet, columnFieldSet, measureBindings, nCol, nRow);

        // Value cells are styled only when there are measures.
        if (measureBindings != null && !measureBindings.isEmpty()) {
            applyConditionalStylesToBaseValues(
                    values, table, cuboid, targets, rowCombos, colCombos,
                    rowFieldSet, columnFieldSet, measureBindings, nCol, nRow);
        }
    }


    private void applyConditionalStylesToRowHeaders(
            List<HeaderDef> rows,
            Table table,
            Cuboid cuboid,
            Map<String, CompiledTarget> targets,
            List<CompositeKey> rowCombos,
            List<CompositeKey> colCombos,
            FieldSet rowFieldSet,
            FieldSet columnFieldSet,
            List<MeasureBinding> measureBindings,
            int nCol,
            int nRow) {
        if (rows == null || rows.isEmpty() || nRow <= 0) {
            return;
        }
        // Row header conditions are evaluated against the first column combination, or an all-null
        // key when there are none.
        CompositeKey colRep = pickColComboForConditionalHeaderContext(colCombos, nCol);
        int rowCount = rowCombos.size();
        for (int i = 0; i < rowCount; i++) {
            CompositeKey rowCombo = rowCombos.get(i);
            HeaderDef hd = rows.get(i);
            List<Cell> cells = hd.getCells();
            // Only the leading nRow cells are row dimension cells; the size bound also covers
            // headers with fewer cells.
            for (int r = 0; r < nRow && r < cells.size(); r++) {
                AnalyticalField anchor = rowFieldSet.getField(r);
                CompiledTarget ct = ConditionalStyleCompiler.resolveCompiledTargetForMeasure(anchor, targets);
                if (ct == null) {
                    continue;
                }
                Map<String, Object> refBindings = buildRowHeaderConditionalStyleRefBindings(
                        table, hd, colRep, r, rowFieldSet, columnFieldSet, measureBindings, nCol, nRow);
                ConditionalStyleExecuteContext ctx = new ConditionalStyleExecuteContext();
                ctx.setRefBindings(refBindings);
                ctx.setParamSourceModel(getModel());
                Map<String, String> attrs = runConditionalStyleMatch(ct, ctx);
                if (attrs != null && !attrs.isEmpty()) {
                    mergeConditionalAttrsIntoCell(cells.get(r), attrs);
                }
            }
        }
    }


    private void applyConditionalStylesToColumnHeaders(
            List<HeaderDef> columns,
            Table table,
            Map<String, CompiledTarget> targets,
            CompositeKey rowRep,
            FieldSet rowFieldSet,
            FieldSet columnFieldSet,
            List<MeasureBinding> measureBindings,
            int nCol,
            int nRow) {
        if (columns == null || columns.isEmpty()) {
            return;
        }
        int nm = measureBindings == null ? 0 : measureBindings.size();
        int pos = measurePositionIndex;
        int D = groupDepth;
        // Header cells run in this order: measurePositionIndex dimension cells, then groupDepth
        // group cells, then the measure cell, then the remaining dimensions. That puts the measure
        // cell at pos + D. Example: pos 1 and D 2 give [dim0, g0, g1, measure, dim1], with the
        // measure at index 3.
        int iMcIdx = pos + D;
        for (int j = 0; j < columns.size(); j++) {
            HeaderDef hd = columns.get(j);
            List<Cell> cells = hd.getCells();
            int nCells = cells.size();
            for (int c = 0; c < nCells; c++) {
                // Indices pos to pos + D hold group and measure cells, not column dimensions, so
                // they are handled by the measure step below.
                if (c >= pos && c <= iMcIdx) {
                    continue;
                }
                Cell dimCell = cells.get(c);
                if (dimCell == null) {
                    continue;
                }
                // Cells after the measure are shifted by the D group cells plus the measure cell.
                // In the example above, cell 4 maps back to column field 1.
                int dimIdx = c < pos ? c : c - D - 1;
                if (dimIdx < 0 || dimIdx >= nCol) {
                    continue;
                }
                CompiledTarget ct = ConditionalStyleCompiler.resolveCompiledTargetForMeasure(
                        columnFieldSet.getField(dimIdx), targets);
                if (ct == null) {
                    continue;
                }
                Map<String, Object> refBindings = buildColumnHeaderConditionalStyleRefBindings(
                        table, rowRep, hd, dimIdx, rowFieldSet, columnFieldSet, measureBindings, nCol, nRow);
                ConditionalStyleExecuteContext ctx = new ConditionalStyleExecuteContext();
                ctx.setRefBindings(refBindings);
                ctx.setParamSourceModel(getModel());
                Map<String, String> attrs = runConditionalStyleMatch(ct, ctx);
                if (attrs != null && !attrs.isEmpty()) {
                    mergeConditionalAttrsIntoCell(dimCell, attrs);
                }
            }

            if (nm > 0 && iMcIdx < nCells) {
                Cell measCell = cells.get(iMcIdx);
                if (measCell == null) {
                    continue;
                }
                // The measure header cell carries the measure id, which is used to find the
                // measure field and its style target.
                String measureId = measCell.getFieldId();
                AnalyticalField mark = findMarkFieldById(table, measureId);
                CompiledTarget ct = ConditionalStyleCompiler.resolveCompiledTargetForMeasure(mark, targets);
                if (ct == null) {
                    continue;
                }
                Map<String, Object> refBindings = buildColumnHeaderConditionalStyleRefBindings(
                        table, rowRep, hd, pos, rowFieldSet, columnFieldSet, measureBindings, nCol, nRow);
                ConditionalStyleExecuteContext ctx = new ConditionalStyleExecuteContext();
                ctx.setRefBindings(refBindings);
                ctx.setParamSourceModel(getModel());
                Map<String, String> attrs = runConditionalStyleMatch(ct, ctx);
                if (attrs != null && !attrs.isEmpty()) {
                    mergeConditionalAttrsIntoCell(measCell, attrs);
                }
            }
        }
    }


    private static CompositeKey pickRowComboForConditionalHeaderContext(List<CompositeKey> rowCombos, int nRow) {
        if (rowCombos != null && !rowCombos.isEmpty()) {
            return rowCombos.get(0);
        }
        // An all-null key of length nRow keeps member positions valid for index lookups.
        CompositeKey k = new CompositeKey();
        for (int r = 0; r < nRow; r++) {
            k.addMember(null);
        }
        return k;
    }


    private static CompositeKey pickColComboForConditionalHeaderContext(List<CompositeKey> colCombos, int nCol) {
        if (colCombos != null && !colCombos.isEmpty()) {
            return colCombos.get(0);
        }
        CompositeKey k = new CompositeKey();
        for (int c = 0; c < nCol; c++) {
            k.addMember(null);
        }
        return k;
    }


    private static CompositeKey resolveColComboForColumnIndex(int columnIndex, List<CompositeKey> colCombos, int nMeasure) {
        if (colCombos == null || colCombos.isEmpty()) {
            return new CompositeKey();
        }
        // Dividing by nMeasure matches the layout where every column combination is followed by
        // all its measures. Example: with 3 measures, column 7 maps to combination 2. Out-of-range
        // indices fall back to the first combination.
        int idx = nMeasure > 0 ? (columnIndex / nMeasure) : columnIndex;
        if (idx >= 0 && idx < colCombos.size()) {
            return colCombos.get(idx);
        }
        return colCombos.get(0);
    }


    /**
     * 最终值计算上下文：聚合值来源 Cuboid 及其聚合器。
     */
    private static final class FinalValueAggContext {

        /**
         * 聚合值来源 Cuboid。
         */
        private final Cuboid cuboid;

        /**
         * 对应单元格的聚合器。
         */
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


    /**
     * 度量字段在 {@link Table#getMarks()} 中按 id 查找。
     *
     * @param table 方表数据源模型
     * @param measureFieldId 度量字段 id
     * @return 找到与 id 完全一致的字段；否则 {@code null}
     */
    private static AnalyticalField findMarkFieldById(Table table, String measureFieldId) {
        // A null or empty id matches nothing. Only an exact match on the id is accepted.
        if (table == null || measureFieldId == null || measureFieldId.isEmpty()) {
            return null;
        }
        FieldSet marks = table.getMarks();
        if (marks == null) {
            return null;
        }
        for (int i = 0; i < marks.getFieldCount(); i++) {
            AnalyticalField f = marks.getField(i);
            if (f != null && measureFieldId.equals(f.getId())) {
                return f;
            }
        }
        return null;
    }


    /**
     * 构建“行表头单元格条件样式”专用 refBindings：
     * 维度别名取自当前行表头与列组轴值，度量别名取自行表头对应的聚合值。
     */
    private Map<String, Object> buildRowHeaderConditionalStyleRefBindings(Table table, HeaderDef rowHeader, CompositeKey colRep,
            int targetCellIndex, FieldSet rowFieldSet, FieldSet columnFieldSet, List<MeasureBinding> measureBindings, int nCol,
            int nRow) {
        // Dimension aliases are bound first, so measure and basis aliases put afterwards can
        // replace an entry with the same key.
        Map<String, Object> refBindings = buildRowHeaderDimensionRefBindings(rowHeader, colRep, rowFieldSet, columnFieldSet, nCol,
                nRow);
        FinalValueAggContext aggContext = resolveRowHeaderAggContext(getCuboid(), rowHeader, targetCellIndex, nRow, nCol);
        // Measure aliases are bound only when an aggregator array is found for the header cell.
        // Otherwise the map holds dimension aliases alone.
        if (aggContext != null && aggContext.getAggs() != null) {
            Set<String> dimMetaFns = ConditionalStyleCuboidRefBindings.newDimensionMetaFullNameSetFromTableAxes(rowFieldSet,
                    columnFieldSet, nRow, nCol);
            putMeasureRefBindings(refBindings, measureBindings, aggContext.getAggs(), dimMetaFns);
            augmentConditionalBasisMeasureRefs(table, aggContext.getCuboid(), aggContext.getAggs(), refBindings);
        }
        return refBindings;
    }


    /**
     * 构建“行表头单元格条件样式”的维度 ref，数据源为当前表头与当前列组轴值。
     */
    private Map<String, Object> buildRowHeaderDimensionRefBindings(HeaderDef rowHeader, CompositeKey colRep, FieldSet rowFieldSet,
            FieldSet columnFieldSet, int nCol, int nRow) {
        Map<String, Object> ref = new LinkedHashMap<>();
        if (rowHeader != null && rowHeader.getCells() != null) {
            List<Cell> cells = rowHeader.getCells();
            // The loop is bounded by both nRow and the header's cell count. A short header binds
            // only the dims it has, and null cells are skipped.
            for (int r = 0; r < nRow && r < cells.size(); r++) {
                Cell cell = cells.get(r);
                AnalyticalField rf = rowFieldSet.getField(r);
                if (cell == null || rf == null) {
                    continue;
                }
                ConditionalStyleCuboidRefBindings.putAnalyticalFieldRefAliases(rf, extractCellRuntimeValue(cell), ref);
            }
        }
        // With no column representative, no column dimensions are bound.
        if (colRep != null) {
            for (int c = 0; c < nCol; c++) {
                AnalyticalField cf = columnFieldSet.getField(c);
                if (cf == null) {
                    continue;
                }
                ConditionalStyleCuboidRefBindings.putAnalyticalFieldRefAliases(cf, unwrap(colRep.getMember(c)), ref);
            }
        }
        return ref;
    }


    /**
     * 构建“列表头单元格条件样式”专用 refBindings：
     * 维度别名取自当前列表头与行组轴值，度量别名取自列表头对应的聚合值。
     */
    private Map<String, Object> buildColumnHeaderConditionalStyleRefBindings(Table table, CompositeKey rowRep, HeaderDef columnHeader,
            int targetCellIndex, FieldSet rowFieldSet, FieldSet columnFieldSet, List<MeasureBinding> measureBindings, int nCol,
            int nRow) {
        Map<String, Object> refBindings = buildColumnHeaderDimensionRefBindings(rowRep, columnHeader, rowFieldSet, columnFieldSet,
                nCol, nRow);
        FinalValueAggContext aggContext = resolveColumnHeaderAggContext(getCuboid(), rowRep, columnHeader, targetCellIndex, nRow,
                nCol);
        if (aggContext != null && aggContext.getAggs() != null) {
            Set<String> dimMetaFns = ConditionalStyleCuboidRefBindings.newDimensionMetaFullNameSetFromTableAxes(rowFieldSet,
                    columnFieldSet, nRow, nCol);
            putMeasureRefBindings(refBindings, measureBindings, aggContext.getAggs(), dimMetaFns);
            augmentConditionalBasisMeasureRefs(table, aggContext.getCuboid(), aggContext.getAggs(), refBindings);
        }
        return refBindings;
    }


    /**
     * 构建“列表头单元格条件样式”的维度 ref，数据源为当前列表头与当前行组轴值。
     */
    private Map<String, Object> buildColumnHeaderDimensionRefBindings(CompositeKey rowRep, HeaderDef columnHeader,
            FieldSet rowFieldSet, FieldSet columnFieldSet, int nCol, int nRow) {
        Map<String, Object> ref = new LinkedHashMap<>();
        // With no row representative, no row dimensions are bound.
        if (rowRep != null) {
            for (int r = 0; r < nRow; r++) {
                AnalyticalField rf = rowFieldSet.getField(r);
                if (rf == null) {
                    continue;
                }
                ConditionalStyleCuboidRefBindings.putAnalyticalFieldRefAliases(rf, unwrap(rowRep.getMember(r)), ref);
            }
        }
        if (columnHeader != null && columnHeader.getCells() != null) {
            List<Cell> cells = columnHeader.getCells();
            for (int c = 0; c < nCol && columnHeaderCellIndex(c) < cells.size(); c++) {
                Cell cell = cells.get(columnHeaderCellIndex(c));
                AnalyticalField cf = columnFieldSet.getField(c);
                if (cell == null || cf == null) {
                    continue;
                }
                ConditionalStyleCuboidRefBindings.putAnalyticalFieldRefAliases(cf, extractCellRuntimeValue(cell), ref);
            }
        }
        return ref;
    }


    /**
     * 把基础表值按单元格执行条件样式匹配并写入属性。
     */
    private void applyConditionalStylesToBaseValues(Object[][] values, Table table, Cuboid cuboid, Map<String, CompiledTarget> targets,
            List<CompositeKey> rowCombos, List<CompositeKey> colCombos, FieldSet rowFieldSet, FieldSet columnFieldSet,
            List<MeasureBinding> measureBindings, int nCol, int nRow) {
        if (values == null || measureBindings == null || measureBindings.isEmpty()) {
            return;
        }
        int rowCount = rowCombos.size();
        // Measures sit inside the column axis here. Within each prefix group the columns run
        // measure-major: with combos A and B and measures m1 and m2, the order is m1A, m1B, m2A,
        // m2B. colIdx must follow that same order.
        if (!measureOnRow && measurePositionIndex < nCol) {
            // Each int[] is a half-open range [start, end) of colCombos that share the first
            // measurePositionIndex members.
            List<int[]> groups = splitCombosByPrefix(colCombos, measurePositionIndex);
            for (int i = 0; i < rowCount; i++) {
                CompositeKey rowCombo = rowCombos.get(i);
                int colIdx = 0;
                for (int[] g : groups) {
                    int start = g[0];
                    int end = g[1];
                    int nm = measureBindings.size();
                    for (int m = 0; m < nm; m++) {
                        MeasureBinding mb = measureBindings.get(m);
                        String measureId = mb.getMeasureField().getId();
                        CompiledTarget ct = ConditionalStyleCompiler.resolveCompiledTargetForMeasure(mb.getMeasureField(), targets);
                        // Bindings are rebuilt for every (measure, combo) pair in this branch. In
                        // the other branch they are built once per combo and shared by all its
                        // measures.
                        for (int ci = start; ci < end; ci++) {
                            CompositeKey colCombo = colCombos.get(ci);
                            CompositeKey fullKey = buildFullKey(colCombo, rowCombo, nCol, nRow);
                            // The aggregators may be null. The measures are then bound to null,
                            // and the raw value comes from a null array.
                            Aggregator[] aggs = cuboid.getNullableCellAggregators(fullKey);
                            Map<String, Object> refBindings = buildConditionalStyleRefBindings(table, cuboid, rowCombo, colCombo,
                                    rowFieldSet, columnFieldSet, measureBindings, aggs, nCol, nRow);
                            if (ct != null) {
                                ConditionalStyleExecuteContext ctx = new ConditionalStyleExecuteContext();
                                ctx.setRefBindings(refBindings);
                                ctx.setParamSourceModel(getModel());
                                Map<String, String> attrs = runConditionalStyleMatch(ct, ctx);
                                if (attrs != null && !attrs.isEmpty()) {
                                    // values is read as [row combo][flattened column]. It must
                                    // have one column per measure and combo pair in the order
                                    // colIdx walks.
                                    Object disp = values[i][colIdx];
                                    Object rawValue = getMeasureRawValue(aggs, mb);
                                    if (disp instanceof Cell) {
                                        Cell cell = (Cell) disp;
                                        // A raw value the cell already holds is kept. The
                                        // aggregator value only fills the gap.
                                        if (cell.getRawValue() == null) {
                                            cell.setRawValue(rawValue);
                                        }
                                        mergeConditionalAttrsIntoCell(cell, attrs);
                                    } else {
                                        // A plain display value is wrapped in a Cell typed
                                        // "number" so the style attrs have somewhere to live.
                                        values[i][colIdx] = new Cell(disp, rawValue, "number", measureId, attrs);
                                    }
                                }
                            }
                            // colIdx advances even when no target or no hit exists, so later
                            // columns stay aligned with values.
                            colIdx++;
                        }
                    }
                }
            }
            return;
        }
        if (measureOnRow) {
            // Value rows follow the measure-on-row layout: each row holds one measure across all
            // column combos.
            int[][] mapping = buildMeasureOnRowOldRowMapping(rowCount, measureBindings.size(), measurePositionIndex,
                    nRow, rowCombos);
            for (int r = 0; r < mapping[0].length; r++) {
                CompositeKey rowCombo = rowCombos.get(mapping[0][r]);
                MeasureBinding mb = measureBindings.get(mapping[1][r]);
                CompiledTarget ct = ConditionalStyleCompiler.resolveCompiledTargetForMeasure(mb.getMeasureField(), targets);
                if (ct == null) {
                    continue;
                }
                for (int j = 0; j < colCombos.size(); j++) {
                    CompositeKey colCombo = colCombos.get(j);
                    Aggregator[] aggs = cuboid.getNullableCellAggregators(buildFullKey(colCombo, rowCombo, nCol, nRow));
                    ConditionalStyleExecuteContext ctx = new ConditionalStyleExecuteContext();
                    ctx.setRefBindings(buildConditionalStyleRefBindings(table, cuboid, rowCombo, colCombo, rowFieldSet,
                            columnFieldSet, measureBindings, aggs, nCol, nRow));
                    ctx.setParamSourceModel(getModel());
                    Map<String, String> attrs = runConditionalStyleMatch(ct, ctx);
                    values[r][j] = mergeValueCellWithAttrs(values[r][j], getMeasureRawValue(aggs, mb),
                            mb.getMeasureField().getId(), attrs);
                }
            }
            return;
        }
        // A prefix at least nCol long. Every column combo then
        // expands into all measures in binding order: combo-major, measure-minor.
        for (int i = 0; i < rowCount; i++) {
            CompositeKey rowCombo = rowCombos.get(i);
            int colIdx = 0;
            for (CompositeKey colCombo : colCombos) {
                CompositeKey fullKey = buildFullKey(colCombo, rowCombo, nCol, nRow);
                Aggregator[] aggs = cuboid.getNullableCellAggregators(fullKey);
                Map<String, Object> refBindings = buildConditionalStyleRefBindings(table, cuboid, rowCombo, colCombo, rowFieldSet,
                        columnFieldSet, measureBindings, aggs, nCol, nRow);
                int nm = measureBindings.size();
                for (int m = 0; m < nm; m++) {
                    MeasureBinding mb = measureBindings.get(m);
                    String measureId = mb.getMeasureField().getId();
                    CompiledTarget ct = ConditionalStyleCompiler.resolveCompiledTargetForMeasure(mb.getMeasureField(), targets);
                    if (ct != null) {
                        ConditionalStyleExecuteContext ctx = new ConditionalStyleExecuteContext();
                        ctx.setRefBindings(refBindings);
                        ctx.setParamSourceModel(getModel());
                        Map<String, String> attrs = runConditionalStyleMatch(ct, ctx);
                        if (attrs != null && !attrs.isEmpty()) {
                            Object disp = values[i][colIdx];
                            Object rawValue = getMeasureRawValue(aggs, mb);
                            if (disp instanceof Cell) {
                                Cell cell = (Cell) disp;
                                if (cell.getRawValue() == null) {
                                    cell.setRawValue(rawValue);
                                }
                                mergeConditionalAttrsIntoCell(cell, attrs);
                            } else {
                                values[i][colIdx] = new Cell(disp, rawValue, "number", measureId, attrs);
                            }
                        }
                    }
                    // colIdx advances for every measure, whether it was styled or not, to keep the
                    // flattened column position.
                    colIdx++;
                }
            }
        }
    }


    /**
     * 构建基础值单元格的 refBindings。
     */
    private Map<String, Object> buildConditionalStyleRefBindings(Table table, Cuboid cuboid, CompositeKey rowCombo,
            CompositeKey colCombo, FieldSet rowFieldSet, FieldSet columnFieldSet, List<MeasureBinding> measureBindings,
            Aggregator[] aggs, int nCol, int nRow) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int r = 0; r < nRow; r++) {
            AnalyticalField rf = rowFieldSet.getField(r);
            if (rf != null) {
                ConditionalStyleCuboidRefBindings.putAnalyticalFieldRefAliases(rf, unwrap(rowCombo.getMember(r)), m);
            }
        }
        for (int c = 0; c < nCol; c++) {
            AnalyticalField cf = columnFieldSet.getField(c);
            if (cf != null) {
                ConditionalStyleCuboidRefBindings.putAnalyticalFieldRefAliases(cf, unwrap(colCombo.getMember(c)), m);
            }
        }
        Set<String> dimMetaFns = ConditionalStyleCuboidRefBindings.newDimensionMetaFullNameSetFromTableAxes(rowFieldSet,
                columnFieldSet, nRow, nCol);
        if (measureBindings != null) {
            for (int i = 0; i < measureBindings.size(); i++) {
                MeasureBinding mb = measureBindings.get(i);
                AnalyticalField mfield = mb.getMeasureField();
                if (mfield == null) {
                    continue;
                }
                Object mval;
                // A null aggregator array or an out-of-range index yields a null measure value,
                // not an exception.
                if (aggs != null && mb.getCuboidMeasureIndex() >= 0 && mb.getCuboidMeasureIndex() < aggs.length) {
                    mval = aggs[mb.getCuboidMeasureIndex()].getValue();
                } else {
                    mval = null;
                }
                ConditionalStyleCuboidRefBindings.putAnalyticalFieldRefAliasesForMeasure(mfield, mval, m, dimMetaFns);
            }
        }
        DSMeta dsm = null;
        if (getAddendumDataVisitor() != null && getAddendumDataVisitor().getDataSourceVisitor() != null) {
            dsm = getAddendumDataVisitor().getDataSourceVisitor().getMeta();
        }
        // This runs after the dimension and measure aliases are in place, so basis refs see the
        // full binding map.
        ConditionalStyleCuboidRefBindings.augmentBasisMeasureRefs(table, cuboid, aggs, m, getModel().getMeta(), getModel(), dsm);
        return m;
    }


    /**
     * 将高亮/图标命中结果合并进单元格 {@link Cell#getAttrs()}。
     */
    private static void mergeConditionalAttrsIntoCell(Cell cell, Map<String, String> attrs) {
        if (cell == null || attrs == null || attrs.isEmpty()) {
            return;
        }
        // A fresh map is built, so the cell's old attrs map is never mutated. New keys overwrite
        // old ones of the same name, and the old insertion order is kept.
        Map<String, String> merged = new LinkedHashMap<>();
        Map<String, String> old = cell.getAttrs();
        if (old != null && !old.isEmpty()) {
            merged.putAll(old);
        }
        merged.putAll(attrs);
        cell.setAttrs(merged);
    }


    /**
     * 用条件样式 {@link CompiledTarget} 的高亮链与图标链执行匹配。
     *
     * @return 命中时返回要与已有 attrs 合并的增量；未命中或匹配失败时 {@code null}
     */
    private Map<String, String> runConditionalStyleMatch(CompiledTarget ct, ConditionalStyleExecuteContext ctx) {
        // Each chain stops at its first hit. At most one highlight and one icon attr are produced.
        try {
            Map<String, String> attrs = null;
            CompiledStyleChain hl = ct.getHighlightChain();
            if (hl != null) {
                CompiledHit h = hl.firstMatch(ctx);
                if (h != null) {
                    attrs = new LinkedHashMap<>();
                    // The value is "<cardId>.<ruleId>". Card "c1" with rule "r2" gives "c1.r2".
                    attrs.put("highlightRuleId", h.getCardId() + "." + h.getRuleId());
                }
            }
            CompiledStyleChain ic = ct.getIconChain();
            if (ic != null) {
                CompiledHit h = ic.firstMatch(ctx);
                if (h != null) {
                    if (attrs == null) {
                        attrs = new LinkedHashMap<>();
                    }
                    attrs.put("iconRuleId", h.getCardId() + "." + h.getRuleId());
                }
            }
            return attrs;
        } catch (ExecuteException ex) {
            LogUtil.error("conditional style firstMatch failed", ex);
            return null;
        }
    }


    /**
     * 对最终值矩阵按单元格应用条件样式。
     */
    private void applyConditionalStylesToFinalValues(TableChartModel tableModel, Table table, Cuboid cuboid, FieldSet rowFieldSet,
            FieldSet columnFieldSet, List<MeasureBinding> measureBindings, int nCol, int nRow) {
        if (tableModel == null || table == null) {
            return;
        }
        Object[][] values = tableModel.getValues();
        List<HeaderDef> rows = tableModel.getRows();
        List<HeaderDef> columns = tableModel.getColumns();
        // An empty value matrix or no column headers leaves nothing to style. An empty rows list
        // is not checked here; the loop bound handles it.
        if (values == null || rows == null || columns == null || values.length == 0 || columns.isEmpty()) {
            return;
        }
        List<ConditionalStyleCard> cards = table.getConditionalStyleCards();
        if (cards == null || cards.isEmpty()) {
            return;
        }
        Map<String, CompiledTarget> targets = ConditionalStyleCompiler.compile(cards, table);
        // Cards that compile to no target mean no cell can match, so the matrix is left untouched.
        if (targets.isEmpty()) {
            return;
        }
        Map<String, MeasureBinding> measureBindingById = buildMeasureBindingMap(measureBindings);
        Map<String, AnalyticalField> visibleMeasureFields = buildVisibleMeasureFieldMap(measureBindings);
        Set<String> finalPassDimMetaFns = ConditionalStyleCuboidRefBindings.newDimensionMetaFullNameSetFromTableAxes(rowFieldSet,
                columnFieldSet, nRow, nCol);
        // Both the matrix and the header lists bound the loops. Cells beyond either are not
        // styled.
        for (int i = 0; i < values.length && i < rows.size(); i++) {
            for (int j = 0; j < values[i].length && j < columns.size(); j++) {
                // The measure is read from the column header. Columns without a measure id, such
                // as pure dimension columns, are skipped.
                String measureId = resolveMeasureIdFromColumn(columns.get(j),
                        measureOnRow ? nCol : measurePositionIndex + groupDepth);
                if (measureId == null || measureId.isEmpty()) {
                    continue;
                }
                AnalyticalField measureField = visibleMeasureFields.get(measureId);
                CompiledTarget ct = ConditionalStyleCompiler.resolveCompiledTargetForMeasure(measureField, targets);
                if (ct == null) {
                    continue;
                }
                Map<String, Object> refBindings = buildFinalValueRefBindings(rows.get(i), columns.get(j), rowFieldSet, columnFieldSet,
                        nRow, nCol);
                FinalValueAggContext aggContext = resolveFinalValueAggContext(cuboid, rows.get(i), columns.get(j), nRow, nCol);
                // Without an aggregator context, only the dimension aliases and the cell's own
                // value are bound.
                if (aggContext != null && aggContext.getAggs() != null) {
                    putMeasureRefBindings(refBindings, measureBindings, aggContext.getAggs(), finalPassDimMetaFns);
                    augmentConditionalBasisMeasureRefs(table, aggContext.getCuboid(), aggContext.getAggs(), refBindings);
                }
                if (measureField != null) {
                    // This comes after the aggregator bindings, so the value shown in the cell
                    // overrides the alias bound from the aggregator for this measure. A null shown
                    // value leaves the aggregator binding in place.
                    Object currentMeasureValue = extractValueObject(values[i][j]);
                    if (currentMeasureValue != null) {
                        ConditionalStyleCuboidRefBindings.putAnalyticalFieldRefAliasesForMeasure(measureField, currentMeasureValue,
                                refBindings, finalPassDimMetaFns);
                    }
                }
                ConditionalStyleExecuteContext ctx = new ConditionalStyleExecuteContext();
                ctx.setRefBindings(refBindings);
                ctx.setParamSourceModel(getModel());
                Map<String, String> attrs = runConditionalStyleMatch(ct, ctx);
                if (attrs == null || attrs.isEmpty()) {
                    continue;
                }
                MeasureBinding measureBinding = measureBindingById.get(measureId);
                // rawValue is null when no aggregator context was found.
                Object rawValue = aggContext == null ? null : getMeasureRawValue(aggContext.getAggs(), measureBinding);
                values[i][j] = mergeValueCellWithAttrs(values[i][j], rawValue, measureId, attrs);
            }
        }
    }


    /**
     * 构建最终值格的 refBindings。
     */
    private Map<String, Object> buildFinalValueRefBindings(HeaderDef rowHeader, HeaderDef columnHeader,
            FieldSet rowFieldSet, FieldSet columnFieldSet, int nRow, int nCol) {
        Map<String, Object> ref = new LinkedHashMap<>();
        if (rowHeader != null && rowHeader.getCells() != null) {
            List<Cell> cells = rowHeader.getCells();
            for (int r = 0; r < nRow && r < cells.size(); r++) {
                Cell cell = cells.get(r);
                AnalyticalField rf = rowFieldSet.getField(r);
                if (cell == null || rf == null) {
                    continue;
                }
                ConditionalStyleCuboidRefBindings.putAnalyticalFieldRefAliases(rf, extractCellRuntimeValue(cell), ref);
            }
        }
        if (columnHeader != null && columnHeader.getCells() != null) {
            List<Cell> cells = columnHeader.getCells();
            for (int c = 0; c < nCol && columnHeaderCellIndex(c) < cells.size(); c++) {
                Cell cell = cells.get(columnHeaderCellIndex(c));
                AnalyticalField cf = columnFieldSet.getField(c);
                if (cell == null || cf == null) {
                    continue;
                }
                ConditionalStyleCuboidRefBindings.putAnalyticalFieldRefAliases(cf, extractCellRuntimeValue(cell), ref);
            }
        }
        return ref;
    }


    /**
     * Implicit basis refs are added first, then the shared augmentation runs with the data source
     * meta when the visitor chain provides one, or null otherwise.
     */
    private void augmentConditionalBasisMeasureRefs(Table table, Cuboid cuboid, Aggregator[] aggs, Map<String, Object> refBindings) {
        putImplicitBasisMeasureRefs(table, cuboid, aggs, refBindings);
        DSMeta dsm = null;
        if (getAddendumDataVisitor() != null && getAddendumDataVisitor().getDataSourceVisitor() != null) {
            dsm = getAddendumDataVisitor().getDataSourceVisitor().getMeta();
        }
        ConditionalStyleCuboidRefBindings.augmentBasisMeasureRefs(table, cuboid, aggs, refBindings, getModel().getMeta(), getModel(),
                dsm);
    }


    /**
     * Binds each conditional-style card's explicit basis field to the value of a cuboid measure
     * with the same aggregation and meta field. Any null argument, no cards, or no measures makes
     * this a no-op.
     */
    private static void putImplicitBasisMeasureRefs(Table table,
                                                    Cuboid cuboid,
                                                    Aggregator[] aggs,
                                                    Map<String, Object> refBindings) {
        if (table == null || cuboid == null || aggs == null || refBindings == null) {
            return;
        }
        List<ConditionalStyleCard> cards = table.getConditionalStyleCards();
        List<AnalyticalField> cuboidMeasures = cuboid.getMeasureFields();
        if (cards == null || cards.isEmpty() || cuboidMeasures == null || cuboidMeasures.isEmpty()) {
            return;
        }
        for (ConditionalStyleCard card : cards) {
            if (card == null || card.getBasisField() == null || card.getBasisField().trim().isEmpty()) {
                continue;
            }
            String basisField = card.getBasisField().trim();
            // Implicit basis fields are resolved elsewhere and are not bound here.
            if (ConditionalStyleCompiler.isImplicitBasisField(table, basisField)) {
                continue;
            }
            // An existing non-null binding wins. A key that is mapped to null is treated as absent
            // and may be overwritten.
            Object existing = refBindings.get(basisField);
            if (existing != null) {
                continue;
            }
            Aggregation aggregation = parseConditionalAggregation(card.getAggregation());
            if (aggregation == null) {
                continue;
            }
            // Bounded by both lengths because aggs[i] is assumed to line up with
            // cuboidMeasures.get(i).
            for (int i = 0; i < cuboidMeasures.size() && i < aggs.length; i++) {
                AnalyticalField measureField = cuboidMeasures.get(i);
                if (measureField == null || measureField.getAggregation() != aggregation) {
                    continue;
                }
                if (!matchesBasisField(basisField, measureField)) {
                    continue;
                }
                // Only the first matching measure binds. A missing aggregator still puts the key,
                // with a null value.
                refBindings.put(basisField, aggs[i] == null ? null : aggs[i].getValue());
                break;
            }
        }
    }


    private static Aggregation parseConditionalAggregation(String aggregation) {
        // "NONE", blank, or null means the card has no aggregation, so no measure can match.
        if (aggregation == null || aggregation.trim().isEmpty() || "NONE".equalsIgnoreCase(aggregation.trim())) {
            return null;
        }
        try {
            // Locale.ROOT keeps upper-casing independent of the default locale. Unknown names give
            // null instead of throwing.
            return Aggregation.valueOf(aggregation.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }


    private static boolean matchesBasisField(String basisField, AnalyticalField field) {
        if (basisField == null || field == null) {
            return false;
        }
        MetaField metaField = field.getMetaField();
        // The match is an exact, case-sensitive comparison with the full name. Invalid meta fields
        // never match.
        return metaField != null && !metaField.isInvalid() && basisField.equals(metaField.getFullName());
    }


    private FinalValueAggContext resolveFinalValueAggContext(Cuboid baseCuboid,
                                                             HeaderDef rowHeader,
                                                             HeaderDef columnHeader,
                                                             int nRow,
                                                             int nCol) {
        if (baseCuboid == null) {
            return null;
        }
        Set<Integer> keepDims = new LinkedHashSet<>();
        CompositeKey key = new CompositeKey();
        int dimOffset = 0;
        // Row dimensions fill the key first and column dimensions follow, offset by nRow. With
        // nRow = 2 and nCol = 3, column index 1 is key dimension 3.
        appendHeaderMembersToKey(key, keepDims, rowHeader, dimOffset, nRow);
        dimOffset += nRow;
        appendColumnMembersToKeyForConditionalStyle(key, keepDims, columnHeader, dimOffset, nCol);
        // The key always holds nRow + nCol members, but the cuboid is picked by how many
        // dimensions are kept: all kept uses the base cuboid, none kept uses the grand total, and
        // anything else uses the subtotal cuboid over exactly keepDims.
        Cuboid evalCuboid = keepDims.size() == nRow + nCol
                ? baseCuboid
                : keepDims.isEmpty()
                ? getGrandTotalCuboid()
                : getSubTotalCuboid(keepDims);
        return evalCuboid == null ? null : new FinalValueAggContext(
                evalCuboid,
                evalCuboid.getNullableCellAggregators(key));
    }


    private FinalValueAggContext resolveRowHeaderAggContext(Cuboid baseCuboid,
                                                            HeaderDef rowHeader,
                                                            int targetCellIndex,
                                                            int nRow,
                                                            int nCol) {
        if (baseCuboid == null || targetCellIndex < 0) {
            return null;
        }
        Set<Integer> keepDims = new LinkedHashSet<>();
        CompositeKey key = new CompositeKey();
        // Row dimensions after keepRowThrough are forced to All even when their cell holds a
        // member. A result of -1 rolls up every row dimension.
        int keepRowThrough = resolveRowHeaderCellKeepLevel(rowHeader, targetCellIndex, nRow);
        for (int r = 0; r < nRow; r++) {
            Object member = r <= keepRowThrough ? resolveHeaderDimensionMember(rowHeader, r) : null;
            if (member == null) {
                key.addMember("com.dornemex.abi.All");
            } else {
                key.addMember(member);
                keepDims.add(r);
            }
        }
        // Column dimensions are all rolled up, so a row header is evaluated across all columns.
        appendAllMembers(key, nCol);
        Cuboid evalCuboid = keepDims.size() == nRow + nCol
                ? baseCuboid
                : keepDims.isEmpty()
                ? getGrandTotalCuboid()
                : getSubTotalCuboid(keepDims);
        return evalCuboid == null ? null : new FinalValueAggContext(
                evalCuboid,
                evalCuboid.getNullableCellAggregators(key));
    }


    private FinalValueAggContext resolveColumnHeaderAggContext(Cuboid baseCuboid,
                                                               CompositeKey rowRep,
                                                               HeaderDef columnHeader,
                                                               int targetCellIndex,
                                                               int nRow,
                                                               int nCol) {
        if (baseCuboid == null || targetCellIndex < 0) {
            return null;
        }
        Set<Integer> keepDims = new LinkedHashSet<>();
        CompositeKey key = new CompositeKey();
        // Row dimensions are all rolled up, so a column header is evaluated across all rows.
        appendAllMembers(key, nRow);
        // An index at or past nCol is the measure cell, which sits after the nCol dimension cells,
        // so it keeps the whole column path rather than a single level.
        int keepColThrough = targetCellIndex >= nCol
                ? resolveColumnHeaderMeasureKeepLevel(columnHeader, nCol)
                : resolveColumnHeaderCellKeepLevel(columnHeader, targetCellIndex, nCol);
        for (int c = 0; c < nCol; c++) {
            Object member = c <= keepColThrough ? resolveHeaderDimensionMember(columnHeader, columnHeaderCellIndex(c)) : null;
            if (member == null) {
                key.addMember("com.dornemex.abi.All");
            } else {
                key.addMember(member);
                keepDims.add(nRow + c);
            }
        }
        Cuboid evalCuboid = keepDims.size() == nRow + nCol
                ? baseCuboid
                : keepDims.isEmpty()
                ? getGrandTotalCuboid()
                : getSubTotalCuboid(keepDims);
        return evalCuboid == null ? null : new FinalValueAggContext(
                evalCuboid,
                evalCuboid.getNullableCellAggregators(key));
    }


    private static void appendAllMembers(CompositeKey key, int count) {
        for (int i = 0; i < count; i++) {
            key.addMember("com.dornemex.abi.All");
        }
    }


    private static int resolveColumnHeaderCellKeepLevel(HeaderDef header, int cellIndex, int nCol) {
        if (header == null || cellIndex < 0 || cellIndex >= nCol || header.isTotal()) {
            return -1;
        }
        if (!header.isSubtotal()) {
            return cellIndex;
        }
        int subtotalLabelIndex = findLastNonNullColumnDimensionIndex(header, nCol);
        if (subtotalLabelIndex < 0) {
            return -1;
        }
        // In a subtotal header the last non-null cell is the subtotal label, so that level and
        // everything after it roll up. With the label at index 2, cell 1 keeps through 1, and cell
        // 3 also keeps only through 1.
        return cellIndex < subtotalLabelIndex ? cellIndex : subtotalLabelIndex - 1;
    }


    private static int resolveRowHeaderCellKeepLevel(HeaderDef header, int cellIndex, int nRow) {
        if (header == null || cellIndex < 0 || cellIndex >= nRow || header.isTotal()) {
            return -1;
        }
        if (!header.isSubtotal()) {
            return cellIndex;
        }
        int subtotalLabelIndex = findLastNonNullRowDimensionIndex(header, nRow);
        if (subtotalLabelIndex < 0) {
            return -1;
        }
        return cellIndex < subtotalLabelIndex ? cellIndex : subtotalLabelIndex - 1;
    }


    private static int resolveColumnHeaderMeasureKeepLevel(HeaderDef header, int nCol) {
        if (header == null || header.isTotal()) {
            return -1;
        }
        if (!header.isSubtotal()) {
            return nCol - 1;
        }
        // If no cell is found this gives -2. That still keeps no column dimension, because c <= -2
        // never holds.
        return findLastNonNullColumnDimensionIndex(header, nCol) - 1;
    }


    private static int findLastNonNullColumnDimensionIndex(HeaderDef header, int nCol) {
        if (header == null || header.getCells() == null) {
            return -1;
        }
        List<Cell> cells = header.getCells();
        for (int c = Math.min(nCol, cells.size()) - 1; c >= 0; c--) {
            if (cells.get(c) != null) {
                return c;
            }
        }
        return -1;
    }


    private static int findLastNonNullRowDimensionIndex(HeaderDef header, int nRow) {
        if (header == null || header.getCells() == null) {
            return -1;
        }
        List<Cell> cells = header.getCells();
        for (int r = Math.min(nRow, cells.size()) - 1; r >= 0; r--) {
            if (cells.get(r) != null) {
                return r;
            }
        }
        return -1;
    }


    /**
     * A missing cell or runtime value becomes All, and that dimension is left out of keepDims.
     */
    private void appendHeaderMembersToKey(CompositeKey key,
                                          Set<Integer> keepDims,
                                          HeaderDef header,
                                          int dimOffset,
                                          int dimCount) {
        for (int i = 0; i < dimCount; i++) {
            Object member = resolveHeaderDimensionMember(header, i);
            if (member == null) {
                key.addMember("com.dornemex.abi.All");
            } else {
                key.addMember(member);
                keepDims.add(dimOffset + i);
            }
        }
    }


    private void appendColumnMembersToKeyForConditionalStyle(CompositeKey key,
                                                             Set<Integer> keepDims,
                                                             HeaderDef columnHeader,
                                                             int dimRowOffset,
                                                             int nCol) {
        if (columnHeader == null || nCol <= 0) {
            return;
        }
        // stLevel is the index just before the cell holding the subtotal label. Columns after it
        // become All. A label at index 0 gives -1, so every column rolls up.
        Integer stLevel = resolveColumnSubtotalLevel(columnHeader, null);
        boolean subtotal = columnHeader.isSubtotal() && stLevel != null;
        // Column dimension c sits at columnHeaderCellIndex(c), past any group and measure cells.
        for (int c = 0; c < nCol; c++) {
            if (subtotal && columnHeaderCellIndex(c) > stLevel.intValue()) {
                key.addMember("com.dornemex.abi.All");
            } else {
                Object member = resolveHeaderDimensionMember(columnHeader, columnHeaderCellIndex(c));
                if (member == null) {
                    key.addMember("com.dornemex.abi.All");
                } else {
                    key.addMember(member);
                    keepDims.add(dimRowOffset + c);
                }
            }
        }
    }


    /**
     * Returns null for any index outside the cell list, which callers turn into All.
     */
    private Object resolveHeaderDimensionMember(HeaderDef header, int index) {
        if (header == null || header.getCells() == null || index < 0 || index >= header.getCells().size()) {
            return null;
        }
        Cell cell = header.getCells().get(index);
        Object rawValue = extractCellRuntimeValue(cell);
        return rawValue == null ? null : unwrap(rawValue);
    }


    private static Integer resolveColumnSubtotalLevel(HeaderDef columnHeader, String subtotalName) {
        if (columnHeader == null || !columnHeader.isSubtotal() || columnHeader.getCells() == null) {
            return null;
        }
        // When no name is given, the built-in subtotal label is the match target. Cells are
        // compared with equals, so the match is exact.
        String target = subtotalName == null || subtotalName.isEmpty() ? "小计" : subtotalName;
        List<Cell> cells = columnHeader.getCells();
        for (int c = 0; c < cells.size(); c++) {
            Cell cell = cells.get(c);
            if (cell == null) {
                continue;
            }
            if (target.equals(cell.getValue())) {
                // Returns c - 1 because the label replaces the member of the level being
                // subtotalled.
                return c - 1;
            }
        }
        return null;
    }


    /**
     * Position in a column header of column dimension c, past any group and measure cells placed
     * before it.
     */
    private int columnHeaderCellIndex(int c) {
        return !measureOnRow && c >= measurePositionIndex ? c + groupDepth + 1 : c;
    }


    /**
     * Distance between the columns of one column subtotal for successive measures: the stride of
     * the combos sharing the subtotal's measure block, or 1 when measures are adjacent.
     */
    private static int resolveColSubtotalMeasureStride(int startColIndex, int[] starts, int[] strides) {
        if (starts != null && strides != null) {
            for (int i = 0; i < starts.length && i < strides.length; i++) {
                if (Math.abs(startColIndex - starts[i]) < strides[i]) {
                    return strides[i];
                }
            }
        }
        return 1;
    }


    /**
     * The measure cell is read at the given position, where the column layout places it.
     */
    private static String resolveMeasureIdFromColumn(HeaderDef header, int nCol) {
        if (header == null || header.getCells() == null) {
            return null;
        }
        List<Cell> cells = header.getCells();
        if (nCol < 0 || nCol >= cells.size()) {
            return null;
        }
        Cell measureCell = cells.get(nCol);
        return measureCell == null ? null : measureCell.getFieldId();
    }


    /**
     * When ids repeat, a later binding replaces the earlier value but keeps the first insertion
     * position. Bindings without a field id are dropped.
     */
    private static Map<String, MeasureBinding> buildMeasureBindingMap(List<MeasureBinding> measureBindings) {
        Map<String, MeasureBinding> out = new LinkedHashMap<>();
        if (measureBindings == null) {
            return out;
        }
        for (MeasureBinding measureBinding : measureBindings) {
            AnalyticalField measureField = measureBinding == null ? null : measureBinding.getMeasureField();
            if (measureField != null && measureField.getId() != null) {
                out.put(measureField.getId(), measureBinding);
            }
        }
        return out;
    }


    /**
     * Uses the same id rules as buildMeasureBindingMap, but maps to the field itself.
     */
    private static Map<String, AnalyticalField> buildVisibleMeasureFieldMap(List<MeasureBinding> measureBindings) {
        Map<String, AnalyticalField> out = new LinkedHashMap<>();
        if (measureBindings == null) {
            return out;
        }
        for (MeasureBinding measureBinding : measureBindings) {
            AnalyticalField measureField = measureBinding == null ? null : measureBinding.getMeasureField();
            if (measureField != null && measureField.getId() != null) {
                out.put(measureField.getId(), measureField);
            }
        }
        return out;
    }


    private static void putMeasureRefBindings(Map<String, Object> refBindings,
                                              List<MeasureBinding> measureBindings,
                                              Aggregator[] aggs,
                                              Set<String> axisDimensionMetaFullNames) {
        if (refBindings == null || measureBindings == null) {
            return;
        }
        for (MeasureBinding measureBinding : measureBindings) {
            AnalyticalField measureField = measureBinding == null ? null : measureBinding.getMeasureField();
            if (measureField == null) {
                continue;
            }
            ConditionalStyleCuboidRefBindings.putAnalyticalFieldRefAliasesForMeasure(
                    measureField,
                    getMeasureRawValue(aggs, measureBinding),
                    refBindings,
                    axisDimensionMetaFullNames);
        }
    }


    private static Object mergeValueCellWithAttrs(Object valueObj,
                                                   Object rawValue,
                                                   String measureId,
                                                   Map<String, String> attrs) {
        if (attrs == null || attrs.isEmpty()) {
            return valueObj;
        }
        if (valueObj instanceof Cell) {
            Cell old = (Cell) valueObj;
            // Keeps a raw value the cell already has and only fills in one that is missing. The
            // cell is changed in place.
            if (old.getRawValue() == null) {
                old.setRawValue(rawValue);
            }
            mergeConditionalAttrsIntoCell(old, attrs);
            return old;
        }
        // Non-Cell values are wrapped as a new cell typed "number" that carries the attributes.
        return new Cell(valueObj, rawValue, "number", measureId, attrs);
    }


    /**
     * Numeric strings become BigDecimal. Blank strings and strings that do not parse are returned
     * unchanged.
     */
    private static Object extractValueObject(Object valueObj) {
        Object raw = valueObj instanceof Cell ? extractCellRuntimeValue((Cell) valueObj) : valueObj;
        if (raw instanceof Number) {
            return raw;
        }
        if (raw instanceof String) {
            String s = ((String) raw).trim();
            if (!s.isEmpty()) {
                try {
                    return new BigDecimal(s);
                } catch (NumberFormatException ignored) {
                    return raw;
                }
            }
        }
        return raw;
    }


    private static Object getMeasureRawValue(Aggregator[] aggs, MeasureBinding measureBinding) {
        if (aggs == null || measureBinding == null) {
            return null;
        }
        int measureIndex = measureBinding.getCuboidMeasureIndex();
        // An out-of-range index or a missing aggregator gives null rather than throwing.
        if (measureIndex < 0 || measureIndex >= aggs.length || aggs[measureIndex] == null) {
            return null;
        }
        return aggs[measureIndex].getValue();
    }


    private void collectCombos(Cuboid cuboid,
                               int nRow,
                               List<CompositeKey> colCombos,
                               List<CompositeKey> rowCombos) {
        Map<CompositeKey, Boolean> colSet = new LinkedHashMap<>();
        Map<CompositeKey, Boolean> rowSet = new LinkedHashMap<>();

        Iterator<CompositeKey> it = cuboid.createDimensionKeyIterator();
        while (it.hasNext()) {
            CompositeKey k = it.next();
            // Members before nRow form the row part and the rest form the column part. A null
            // column part becomes an empty key, so a table with no column dimensions still yields
            // one column combo.
            CompositeKey[] parts = k.split(nRow);
            CompositeKey rowPart = parts[0];
            CompositeKey colPart = parts[1] != null ? parts[1] : new CompositeKey();
            // putIfAbsent removes duplicates and keeps the order in which each combo is first
            // seen.
            rowSet.putIfAbsent(rowPart, Boolean.TRUE);
            colSet.putIfAbsent(colPart, Boolean.TRUE);
        }

        colCombos.addAll(colSet.keySet());
        rowCombos.addAll(rowSet.keySet());
    }


    /**
     * 判断某轴是否需要成员级比较器：orders 中已有 row_/col_ 项，或轴字段内任一维度字段带明确的维度排序。
     */
    private boolean axisNeedsMemberSort(FieldSet axisFieldSet, int axisDimCount,
                                          Map<String, Order> headerDimSorts, boolean columnAxis) {
        // Explicit header sorts are keyed "row_i" or "col_i" and are checked first, so they apply
        // even when axisFieldSet is null.
        if (headerDimSorts != null) {
            String prefix = columnAxis ? "col_" : "row_";
            for (int i = 0; i < axisDimCount; i++) {
                if (headerDimSorts.containsKey(prefix + i)) {
                    return true;
                }
            }
        }
        if (axisFieldSet == null || axisDimCount <= 0) {
            return false;
        }
        for (int i = 0; i < axisDimCount; i++) {
            if (PieDimensionSortGate.hasExplicitDimensionSort(axisFieldSet.getField(i))) {
                return true;
            }
        }
        return false;
    }


    /**
     * 构造透视表多轴叶子比较的度量排序上下文；按各轴 FieldSet 字段的 {@link SortConfig} 与现有 cuboid 子空间填充。
     */
    private CategoryAxisMemberCompareContext buildAxisCompareContext(FieldSet axisFieldSet,
                                                                      int axisDimCount,
                                                                      IEngineOutput engine,
                                                                      Cuboid mainCuboid,
                                                                      boolean columnAxis,
                                                                      int nRow,
                                                                      int nCol) {
        // Entries stay null when engine or mainCuboid is missing, which means no measure sort for
        // that dimension.
        SortableByMeasure[] measureSortByDim = new SortableByMeasure[axisDimCount];
        if (engine != null && mainCuboid != null) {
            for (int d = 0; d < axisDimCount; d++) {
                AnalyticalField field = axisFieldSet.getField(d);
                measureSortByDim[d] = extractTableAxisMeasureSort(
                        engine, mainCuboid, columnAxis, d, nRow, nCol, field);
            }
        }
        Locale locale = getI18nContext().getLanManager().getLocale();
        return new CategoryAxisMemberCompareContext(
                locale,
                axisDimCount,
                this::formatValue,
                dimIdx -> dimIdx >= 0 && dimIdx < measureSortByDim.length
                        ? measureSortByDim[dimIdx] : null);
    }


    /**
     * 从 engine 中定位透视表单轴某维度对应的 cuboid 子空间，并抽取度量排序值。
     */
    private static SortableByMeasure extractTableAxisMeasureSort(IEngineOutput engine,
                                                                  Cuboid mainCuboid,
                                                                  boolean columnAxis,
                                                                  int dimIdxOnAxis,
                                                                  int nRow,
                                                                  int nCol,
                                                                  AnalyticalField field) {
        if (field == null || mainCuboid == null) {
            return null;
        }
        SortConfig sc = field.getSortConfig();
        if (sc == null || !sc.isMeasureSort()) {
            return null;
        }
        int measureIdx = CategoryAxisSortSupport.findMeasureFieldIndexInMeasureList(sc, mainCuboid.getMeasureFields());
        if (measureIdx < 0) {
            return null;
        }

        Cuboid sub = findTableAxisSortSubcuboid(engine, columnAxis, dimIdxOnAxis, nRow, nCol);
        if (sub == null) {
            return null;
        }
        Order dir = sc.getDirectionOrDefaultAsc();
        // Column dimensions follow the nRow row dimensions in cuboid keys, so their offset is
        // nRow. Row dimensions start at 0.
        if (columnAxis) {
            return SortableByMeasure.extractMeasureValues(
                    sub, measureIdx, dir, dimIdxOnAxis, nRow, false, measureIdx);
        }
        return SortableByMeasure.extractMeasureValues(
                sub, measureIdx, dir, dimIdxOnAxis, 0, true, measureIdx);
    }


    /**
     * 遍历 engine sub-cuboid tags，找到匹配该轴该维度的 cuboid；匹配严格限定在"要排序的该轴维度被选择"。
     */
    private static Cuboid findTableAxisSortSubcuboid(IEngineOutput engine,
                                                      boolean columnAxis,
                                                      int dimIdxOnAxis,
                                                      int nRow,
                                                      int nCol) {
        if (engine == null || engine.getSubCuboidTags() == null) {
            return null;
        }
        int axisDimCount = columnAxis ? nCol : nRow;
        if (dimIdxOnAxis < 0 || dimIdxOnAxis >= axisDimCount) {
            return null;
        }
        int totalDimCount = nCol + nRow;
        for (SubCuboidKey tag : engine.getSubCuboidTags()) {
            boolean[] dimTag = tag.getDimTag();
            // Tags whose length differs from nRow + nCol cannot describe this table and are
            // skipped.
            if (dimTag == null || dimTag.length != totalDimCount) continue;
            if (columnAxis) {
                if (matchesColumnAxisMeasureSortCuboidForTable(dimTag, dimIdxOnAxis, nCol, nRow)) {
                    return engine.getSubCuboid(tag);
                }
            } else {
                if (matchesRowAxisMeasureSortCuboidForTable(dimTag, dimIdxOnAxis, nCol, nRow)) {
                    return engine.getSubCuboid(tag);
                }
            }
        }
        // With no column dimensions, the last row dimension is covered by the main cuboid itself,
        // so no tag is needed.
        if (!columnAxis && dimIdxOnAxis == nRow - 1 && nCol == 0) {
            return engine.getCuboid();
        }
        // The same fallback applies to the last column dimension when there are no row dimensions.
        if (columnAxis && dimIdxOnAxis == nCol - 1 && nRow == 0) {
            return engine.getCuboid();
        }
        return null;
    }


    /**
     * 判断维度标记是否符合列轴度量排序所需的 Cuboid：行维标记全为 false，
     * 列维前 colDimIdx+1 个标记为 true，其余为 false（最后一个列维时列维全为 true）。
     */
    private static boolean matchesColumnAxisMeasureSortCuboidForTable(boolean[] dimTag, int colDimIdx, int nCol,
            int nRow) {
        for (int r = 0; r < nRow; r++) {
            if (dimTag[r]) {
                return false;
            }
        }
        int base = nRow;
        if (colDimIdx < nCol - 1) {
            for (int c = 0; c <= colDimIdx; c++) {
                if (!dimTag[base + c]) {
                    return false;
                }
            }
            if (colDimIdx + 1 < nCol && dimTag[base + colDimIdx + 1]) {
                return false;
            }
            for (int c = colDimIdx + 2; c < nCol; c++) {
                if (dimTag[base + c]) {
                    return false;
                }
            }
        } else {
            for (int c = 0; c < nCol; c++) {
                if (!dimTag[base + c]) {
                    return false;
                }
            }
        }
        return true;
    }


    private static boolean matchesRowAxisMeasureSortCuboidForTable(boolean[] dimTag, int rowDimIdx, int nCol, int nRow) {
        for (int c = 0; c < nCol; c++) {
            if (dimTag[nRow + c]) {
                return false;
            }
        }
        if (rowDimIdx < nRow - 1) {
            for (int r = 0; r <= rowDimIdx; r++) {
                if (!dimTag[r]) {
                    return false;
                }
            }
            if (rowDimIdx + 1 < nRow && dimTag[rowDimIdx + 1]) {
                return false;
            }
            for (int r = rowDimIdx + 2; r < nRow; r++) {
                if (dimTag[r]) {
                    return false;
                }
            }
        } else {
            for (int r = 0; r < nRow; r++) {
                if (!dimTag[r]) {
                    return false;
                }
            }
        }
        return true;
    }


    // ==================== 排序 ====================

    /**
     * 与图表类目轴相同的成员比较（{@link MemberSortComparisonService#compareMembersLikeChartCategoryAxis}），
     * 基于当前 {@link FieldSet}。
     */
    private void sortAxisCombos(List<CompositeKey> combos, FieldSet axisFieldSet, int axisDimCount,
            CategoryAxisMemberCompareContext ctx, boolean columnAxis, int nRow, int nCol,
            Map<String, Order> headerDimSorts) {
        combos.sort((a, b) -> compareAxisComboKeys(a, b, axisFieldSet, axisDimCount, ctx, columnAxis, nRow, nCol,
                headerDimSorts));
    }


    private int compareAxisComboKeys(CompositeKey a, CompositeKey b, FieldSet axisFieldSet, int axisDimCount,
            CategoryAxisMemberCompareContext ctx, boolean columnAxis, int nRow, int nCol,
            Map<String, Order> headerDimSorts) {
        CompositeKey fullKey1 = buildAxisSortFullKey(a, columnAxis, nRow, nCol);
        CompositeKey fullKey2 = buildAxisSortFullKey(b, columnAxis, nRow, nCol);
        int rowDimCountForMapKey = columnAxis ? nRow : 0;
        boolean measureMapRowAxis = !columnAxis;
        String axisPrefix = columnAxis ? "col_" : "row_";

        int n = Math.min(Math.min(a.getMemberCount(), b.getMemberCount()), axisDimCount);
        for (int i = 0; i < n; i++) {
            AnalyticalField field = axisFieldSet.getField(i);
            Object m1 = unwrap(a.getMember(i));
            Object m2 = unwrap(b.getMember(i));
            if (Objects.equals(m1, m2)) {
                continue;
            }
            // Header dimension sort: applies to this axis if key matches
            Order headerOrder = headerDimSorts != null ? headerDimSorts.get(axisPrefix + i) : null;
            if (headerOrder != null) {
                int cmp = MemberSortComparisonService.compareCategoryMemberValues(ctx.getLocale(), m1, m2);
                if (cmp != 0) {
                    return headerOrder == Order.DESC ? -cmp : cmp;
                }
                continue;
            }

            // Config-level sort fallback
            if (PieDimensionSortGate.hasExplicitDimensionSort(field)) {
                int cmp = MemberSortComparisonService.compareMembersLikeChartCategoryAxis(ctx, i,
                        rowDimCountForMapKey, measureMapRowAxis, field, m1, m2, fullKey1, fullKey2);
                if (cmp != 0) {
                    return cmp;
                }
            } else {
                int cmp = MemberSortComparisonService.compareCategoryMemberValues(ctx.getLocale(), m1, m2);
                if (cmp != 0) {
                    return cmp;
                }
            }
            // cmp == 0 → continue to next dimension
        }
        return a.getMemberCount() - b.getMemberCount();
    }


    private static CompositeKey buildAxisSortFullKey(CompositeKey axisCombo, boolean columnAxis, int nRow, int nCol) {
        CompositeKey full = new CompositeKey();
        if (columnAxis) {
            for (int r = 0; r < nRow; r++) {
                full.addMember("com.dornemex.abi.All");
            }
            int colCount = axisCombo.getMemberCount();
            for (int c = 0; c < colCount; c++) {
                full.addMember(axisCombo.getMember(c));
            }
            return full;
        }
        int rowCount = axisCombo.getMemberCount();
        for (int r = 0; r < rowCount; r++) {
            full.addMember(axisCombo.getMember(r));
        }
        for (int c = 0; c < nCol; c++) {
            full.addMember("com.dornemex.abi.All");
        }
        return full;
    }


    private void sortNaturalCompositeKeys(List<CompositeKey> combos) {
        combos.sort(this::compareComboKeysNatural);
    }


    private int compareComboKeysNatural(CompositeKey a, CompositeKey b) {
        int n = Math.min(a.getMemberCount(), b.getMemberCount());
        for (int i = 0; i < n; i++) {
            int cmp = compareValues(unwrap(a.getMember(i)), unwrap(b.getMember(i)));
            if (cmp != 0) {
                return cmp;
            }
        }
        return a.getMemberCount() - b.getMemberCount();
    }


    private int compareValues(Object a, Object b) {
        if (a == null && b == null) {
            return 0;
        }
        if (a == null) {
            return 1;
        }
        if (b == null) {
            return -1;
        }
        if (a instanceof Comparable) {
            try {
                return ((Comparable<Object>) a).compareTo(b);
            } catch (ClassCastException e) {
                // 类型不同时降级为字符串比较
                return a.toString().compareTo(b.toString());
            }
        }
        return a.toString().compareTo(b.toString());
    }


    /**
     * 按指定度量列对组合行排序（升序/降序）。
     *
     * @param rowCombos 行组合列表（原地修改）
     * @param colCombos 列组合列表（用于找到参考列）
     * @param cuboid 立方体
     * @param measureSort 度量排序配置
     * @param nRow 行维数量
     * @param nCol 列维数量
     * @param measureBindings 度量绑定（用于定位 cuboid 中的度量索引）
     * @param columnFieldSet 列字段集（用于比较列维成员）
     */
    private void applyMeasureColumnSort(List<CompositeKey> rowCombos, List<CompositeKey> colCombos,
            Cuboid cuboid, TableChartProperty.MeasureSortLane measureSort,
            int nRow, int nCol, List<MeasureBinding> measureBindings, FieldSet columnFieldSet) {
        String[] colPath = measureSort.getColPath();
        int visibleMeasureIdx = measureSort.getMeasureIndex();
        Order order = measureSort.getOrder();
        if (order == null || visibleMeasureIdx < 0 || visibleMeasureIdx >= measureBindings.size()) return;

        CompositeKey targetColCombo = findMatchingColCombo(colCombos, colPath, nCol, columnFieldSet);
        if (targetColCombo == null) return;
        int cuboidMeasureIdx = measureBindings.get(visibleMeasureIdx).getCuboidMeasureIndex();

        Map<CompositeKey, BigDecimal> measureValueMap = new LinkedHashMap<>();
        for (CompositeKey rowCombo : rowCombos) {
            CompositeKey fullKey = buildFullKey(targetColCombo, rowCombo, nCol, nRow);
            Aggregator[] aggs = cuboid.getNullableCellAggregators(fullKey);
            BigDecimal val = null;
            if (aggs != null && aggs.length > cuboidMeasureIdx && aggs[cuboidMeasureIdx] != null) {
                val = aggs[cuboidMeasureIdx].getNumberValue();
            }
            measureValueMap.put(rowCombo, val);
        }

        if (nRow <= 1) {
            // 行维仅一层时无需分组，整体排序
            rowCombos.sort((a, b) -> {
                BigDecimal va = measureValueMap.get(a);
                BigDecimal vb = measureValueMap.get(b);
                int cmp = compareSortBigDecimals(va, vb);
                return order == Order.DESC ? -cmp : cmp;
            });
            return;
        }

        // 按行维前缀分组（仅对同前缀分组内排序）
        LinkedHashMap<String, List<CompositeKey>> groups = new LinkedHashMap<>();
        for (CompositeKey row : rowCombos) {
            String prefix = buildRowGroupPrefix(row, nRow - 1);
            groups.computeIfAbsent(prefix, k -> new ArrayList<>()).add(row);
        }
        for (List<CompositeKey> group : groups.values()) {
            group.sort((a, b) -> {
                BigDecimal va = measureValueMap.get(a);
                BigDecimal vb = measureValueMap.get(b);
                int cmp = compareSortBigDecimals(va, vb);
                return order == Order.DESC ? -cmp : cmp;
            });
        }
        rowCombos.clear();
        for (List<CompositeKey> group : groups.values()) {
            rowCombos.addAll(group);
        }
    }


    /**
     * 根据列维路径匹配列组合，列维成员按展示值比较。
     */
    private CompositeKey findMatchingColCombo(List<CompositeKey> colCombos, String[] colPath,
                                               int nCol, FieldSet columnFieldSet) {
        String[] path = colPath;
        if (path == null) {
            path = new String[0];
        }
        if (path.length != nCol) {
            return null;
        }
        if (nCol == 0 && !colCombos.isEmpty()) {
            return colCombos.get(0);
        }
        for (CompositeKey combo : colCombos) {
            boolean match = true;
            for (int c = 0; c < nCol; c++) {
                AnalyticalField field = columnFieldSet.getField(c);
                Object displayValue = toDisplayValue(combo.getMember(c), field);
                String memberStr = displayValue != null ? displayValue.toString() : "";
                if (!path[c].equals(memberStr)) {
                    match = false;
                    break;
                }
            }
            if (match) {
                return combo;
            }
        }
        return null;
    }


    /**
     * 构建度量值快照。
     *
     * @param cuboid 立方体
     * @param rowCombos 行组合列表
     * @param colCombos 列组合列表
     * @param nRow 行维数量
     * @param nCol 列维数量
     * @param measureBindings 度量绑定
     * @return 快照映射 (fullKey → BigDecimal[])
     */
    private Map<CompositeKey, BigDecimal[]> buildMeasureValueSnapshot(Cuboid cuboid,
            List<CompositeKey> rowCombos, List<CompositeKey> colCombos,
            int nRow, int nCol, List<MeasureBinding> measureBindings) {
        int nMeasure = measureBindings.size();
        Map<CompositeKey, BigDecimal[]> snapshot = new LinkedHashMap<>();
        for (CompositeKey rowCombo : rowCombos) {
            for (CompositeKey colCombo : colCombos) {
                CompositeKey fullKey = buildFullKey(colCombo, rowCombo, nCol, nRow);
                Aggregator[] aggs = cuboid.getNullableCellAggregators(fullKey);
                BigDecimal[] vals = new BigDecimal[nMeasure];
                if (aggs != null) {
                    for (int m = 0; m < nMeasure; m++) {
                        int cuboidIdx = measureBindings.get(m).getCuboidMeasureIndex();
                        if (cuboidIdx < aggs.length && aggs[cuboidIdx] != null) {
                            vals[m] = aggs[cuboidIdx].getNumberValue();
                        }
                    }
                }
                snapshot.put(fullKey, vals);
            }
        }
        return snapshot;
    }


    /**
     * 构建格式化后的度量值快照。
     */
    private Map<CompositeKey, String[]> buildFormattedMeasureSnapshot(
            Map<CompositeKey, BigDecimal[]> snapshot, List<MeasureBinding> measureBindings) {
        Map<CompositeKey, String[]> formatted = new LinkedHashMap<>();
        for (Map.Entry<CompositeKey, BigDecimal[]> e : snapshot.entrySet()) {
            BigDecimal[] vals = e.getValue();
            String[] strs = new String[vals.length];
            for (int m = 0; m < vals.length; m++) {
                if (vals[m] == null) {
                    strs[m] = null;
                } else {
                    strs[m] = formatNumber(vals[m], measureBindings.get(m).getMeasureField());
                }
            }
            formatted.put(e.getKey(), strs);
        }
        return formatted;
    }


    // ==================== 筛选 ====================

    /**
     * 应用表头筛选条件，移除不匹配的组合。
     */
    private void applyHeaderFilters(TableChartProperty.HeaderFilterConfig filterConfig,
            List<CompositeKey> rowCombos, List<CompositeKey> colCombos,
            FieldSet rowFieldSet, FieldSet columnFieldSet,
            int nRow, int nCol,
            List<MeasureBinding> measureBindings,
            Map<CompositeKey, BigDecimal[]> measureSnapshot) {
        List<TableChartProperty.HeaderFilterEntry> filters = filterConfig.getFilters();
        if (filters == null) return;

        for (TableChartProperty.HeaderFilterEntry entry : filters) {
            String type = entry.getType();
            if ("rowDim".equals(type)) {
                applyDimensionFilter(entry, rowCombos, rowFieldSet, nRow);
            } else if ("colDim".equals(type)) {
                applyDimensionFilter(entry, colCombos, columnFieldSet, nCol);
            } else if ("measure".equals(type)) {
                applyMeasureValueFilter(entry, rowCombos, colCombos, columnFieldSet, nRow, nCol, measureBindings, measureSnapshot);
            }
        }
    }


    /**
     * 应用维度筛选（rowDim_X / colDim_X），放行列表内成员。
     */
    private void applyDimensionFilter(TableChartProperty.HeaderFilterEntry entry,
            List<CompositeKey> combos, FieldSet fieldSet, int fieldCount) {
        String key = entry.getKey();
        List<String> allowedValues = entry.getValues();
        if (key == null || allowedValues == null) return;

        int dimIndex = parseDimIndex(key);
        if (dimIndex < 0 || dimIndex >= fieldCount) return;

        Set<String> allowedSet = new HashSet<>(allowedValues);
        AnalyticalField field = fieldSet.getField(dimIndex);
        combos.removeIf(combo -> {
            Object displayValue = toDisplayValue(combo.getMember(dimIndex), field);
            String valueStr = displayValue != null ? displayValue.toString() : "__null__";
            return !allowedSet.contains(valueStr);
        });
    }


    /**
     * 应用度量值筛选：匹配 colPath 定位列，再对每行值格式化比较。
     */
    private void applyMeasureValueFilter(TableChartProperty.HeaderFilterEntry entry,
            List<CompositeKey> rowCombos, List<CompositeKey> colCombos,
            FieldSet columnFieldSet,
            int nRow, int nCol,
            List<MeasureBinding> measureBindings,
            Map<CompositeKey, BigDecimal[]> measureSnapshot) {
        String[] colPath = entry.getColPath();
        int measureIndex = entry.getMeasureIndex();
        List<String> allowedValues = entry.getValues();
        if (allowedValues == null || measureIndex < 0 || measureIndex >= measureBindings.size()) return;

        CompositeKey targetColCombo = findMatchingColCombo(colCombos, colPath, nCol, columnFieldSet);
        if (targetColCombo == null) return;

        Set<String> allowedSet = new HashSet<>(allowedValues);
        MeasureBinding binding = measureBindings.get(measureIndex);

        rowCombos.removeIf(rowCombo -> {
            CompositeKey fullKey = buildFullKey(targetColCombo, rowCombo, nCol, nRow);
            BigDecimal[] vals = measureSnapshot.get(fullKey);
            BigDecimal rawValue = (vals != null && measureIndex < vals.length) ? vals[measureIndex] : null;
            String formatted;
            if (rawValue == null) {
                formatted = "__null__";
            } else {
                formatted = formatNumber(rawValue, binding.getMeasureField());
            }
            return !allowedSet.contains(formatted);
        });
    }


    /**
     * 解析维度索引 (rowDim_0 → 0, colDim_2 → 2)。
     */
    private int parseDimIndex(String key) {
        int underscoreIdx = key.lastIndexOf('_');
        if (underscoreIdx < 0) return -1;
        try {
            return Integer.parseInt(key.substring(underscoreIdx + 1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }


    // ==================== 辅助方法 ====================

    /**
     * 构建行分组前缀（前 dimCount 个维度拼接），用于分组排序。
     */
    private String buildRowGroupPrefix(CompositeKey rowCombo, int dimCount) {
        StringBuilder sb = new StringBuilder();
        for (int d = 0; d < dimCount; d++) {
            if (d > 0) sb.append('\u0001');
            Object member = unwrap(rowCombo.getMember(d));
            sb.append(member != null ? member.toString() : "");
        }
        return sb.toString();
    }


    /**
     * 比较两个 BigDecimal（升序），null 排末尾。
     */
    private static int compareSortBigDecimals(BigDecimal v1, BigDecimal v2) {
        if (v1 == null && v2 == null) return 0;
        if (v1 == null) return 1;
        if (v2 == null) return -1;
        return v1.compareTo(v2);
    }


    private Object unwrap(Object member) {
        if (member instanceof SortableCompositeMember) {
            return ((SortableCompositeMember) member).getValue();
        }
        return member;
    }


    private Object toDisplayValue(Object member, AnalyticalField field) {
        Object value = unwrap(member);
        return value == null ? null : formatValue(value, field);
    }


    private Cell createDimensionCell(Object member, AnalyticalField field) {
        Object rawValue = unwrap(member);
        Object displayValue = rawValue == null ? null : formatValue(rawValue, field);
        return new Cell(displayValue, rawValue, "string", field.getId());
    }


    private static Object extractCellRuntimeValue(Cell cell) {
        if (cell == null) {
            return null;
        }
        Object raw = cell.getRawValue();
        return raw != null ? raw : cell.getValue();
    }


    /**
     * 读取度量的展示值：数值按度量字段格式化，其他值转为字符串。
     */
    private Object toDisplayMeasureValue(Aggregator[] aggs, MeasureBinding measureBinding) {
        if (measureBinding == null) {
            return null;
        }

        int cuboidMeasureIndex = measureBinding.getCuboidMeasureIndex();
        AnalyticalField displayMeasureField = measureBinding.getMeasureField();
        if (aggs == null || cuboidMeasureIndex < 0 || cuboidMeasureIndex >= aggs.length || displayMeasureField == null) {
            return null;
        }

        Object value = aggs[cuboidMeasureIndex].getValue();
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return formatNumber((BigDecimal) value, displayMeasureField);
        }
        return value.toString();
    }


    private Object toRuntimeMeasureValue(Aggregator[] aggs, MeasureBinding measureBinding) {
        Object displayValue = toDisplayMeasureValue(aggs, measureBinding);
        Object rawValue = getMeasureRawValue(aggs, measureBinding);
        if (displayValue == null && rawValue == null) {
            return null;
        }
        return new Cell(displayValue, rawValue, "number", measureBinding.getMeasureField().getId());
    }


    /**
     * 计算每个列组合的起始列索引与步长：
     * - 度量位于列维之后或在行上：第 i 个组合起始于 i * nMeasure，步长 1。
     * - 度量位于列维第 pos 位：按前 pos 个成员分组，组内先排完第一个度量再排下一个度量，步长为组大小。
     */
    private int[][] buildColComboStartIndices(List<CompositeKey> colCombos, int nMeasure) {
        int pos = measurePositionIndex;
        int nCol = measureOnRow ? 0 : (colCombos.isEmpty() ? 0 : colCombos.get(0).getMemberCount());
        int[] indices = new int[colCombos.size()];
        int[] strides = new int[colCombos.size()];
        if (pos < nCol && nMeasure > 0) {
            List<int[]> groups = splitCombosByPrefix(colCombos, pos);
            int colIdx = 0;
            for (int[] g : groups) {
                int groupSize = g[1] - g[0];
                for (int m = 0; m < nMeasure; m++) {
                    for (int ci = g[0]; ci < g[1]; ci++) {
                        if (m == 0) {
                            indices[ci] = colIdx;
                            strides[ci] = groupSize;
                        }
                        colIdx++;
                    }
                }
            }
            return new int[][] { indices, strides };
        }
        for (int i = 0; i < colCombos.size(); i++) {
            indices[i] = i * nMeasure;
            strides[i] = 1;
        }
        return new int[][] { indices, strides };
    }


    private String getGrandTotalName(TableChartProperty.TotalConfig config) {
        String name = config.getGrandTotalName();
        if (name != null && !name.isEmpty()) {
            return name;
        }
        return "合计";
    }


    private String getSubtotalName(TableChartProperty.TotalConfig config) {
        String name = config.getSubtotalName();
        if (name != null && !name.isEmpty()) {
            return name;
        }
        return "小计";
    }


    /**
     * 按保留维度获取（并缓存）小计立方体；无保留维度时返回总计立方体。
     */
    private Cuboid getOrLoadCuboid(Map<Set<Integer>, Cuboid> cache, Set<Integer> keepDims) {
        if (keepDims == null || keepDims.isEmpty()) {
            return getGrandTotalCuboid();
        }
        if (cache != null && cache.containsKey(keepDims)) {
            return cache.get(keepDims);
        }
        Cuboid sub = getSubTotalCuboid(keepDims);
        if (cache != null) {
            cache.put(new HashSet<>(keepDims), sub);
        }
        return sub;
    }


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
            // startColIndex is relative to the first combo column, like the combo start indices,
            // so it is shifted by basicColStartGT.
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
                int subStride = resolveColSubtotalMeasureStride(pos.startColIndex, colComboStartIndices,
                        colComboMeasureStrides);
                for (int m = 0; m < nMeasure; m++) {
                    totalRowValues[basicColStartGT + pos.startColIndex + m * subStride] = toRuntimeMeasureValue(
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
                    int subStride = resolveColSubtotalMeasureStride(pos.startColIndex, colComboStartIndices,
                            colComboMeasureStrides);
                    for (int m = 0; m < nMeasureCount; m++) {
                        subtotalValues[basicColStart + pos.startColIndex + m * subStride] = toRuntimeMeasureValue(aggs,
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
        // A row total column at index 0 shifts every detail and subtotal column right by one.
        int shift = rowGrandTotalColIdx == 0 ? 1 : 0;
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
                int colIdx = (colComboStartIndices != null ? colComboStartIndices[i] : i) + shift;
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
                values[cp.startColIndex + shift] = toRuntimeMeasureValue(aggs, binding);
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
}
