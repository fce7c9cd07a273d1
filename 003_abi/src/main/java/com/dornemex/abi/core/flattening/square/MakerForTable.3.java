package com.dornemex.abi.core.flattening.square;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.core.condition.ConditionalStyleCard;
import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.engine.conditional.CompiledHit;
import com.dornemex.abi.core.engine.conditional.CompiledStyleChain;
import com.dornemex.abi.core.engine.conditional.CompiledTarget;
import com.dornemex.abi.core.engine.conditional.ConditionalStyleCompiler;
import com.dornemex.abi.core.engine.conditional.ConditionalStyleCuboidRefBindings;
import com.dornemex.abi.core.engine.conditional.ConditionalStyleExecuteContext;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.Table;
import com.dornemex.abi.core.model.exhibition.square.table.Cell;
import com.dornemex.abi.core.model.exhibition.square.table.HeaderDef;
import com.dornemex.abi.core.model.exhibition.square.table.TableChartModel;
import com.dornemex.abi.datasource.meta.DSMeta;
import com.dornemex.abi.util.LogUtil;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the table view and applies conditional styles to value cells and header cells.
 * measureOnRow and measurePositionIndex decide how measures are laid out among the value columns.
 */
class MakerForTable extends AbstractSquareViewMaker {

    private boolean measureOnRow;

    /**
     * Used as a prefix length on column combos. It is compared with nCol to tell whether measures
     * sit inside the column axis.
     */
    private int measurePositionIndex;

    /**
     * 度量字段与其在 cuboid 聚合器数组中的下标的绑定。
     */
    private static final class MeasureBinding {

        private final AnalyticalField measureField;

        /**
         * Index into the cell's Aggregator array. Readers check it against the array length, so an
         * out-of-range index binds the measure to null instead of throwing.
         */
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
            for (int c = 0; c < nCol && c < cells.size(); c++) {
                Cell cell = cells.get(c);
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
        // Measures on the row axis, or a prefix at least nCol long. Every column combo then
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
                String measureId = resolveMeasureIdFromColumn(columns.get(j), nCol);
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
    private static Map<String, Object> buildFinalValueRefBindings(HeaderDef rowHeader, HeaderDef columnHeader,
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
            for (int c = 0; c < nCol && c < cells.size(); c++) {
                Cell cell = cells.get(c);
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
}
