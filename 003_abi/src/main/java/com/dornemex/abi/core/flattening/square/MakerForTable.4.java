package com.dornemex.abi.core.flattening.square;
import com.dornemex.abi.core.condition.ConditionalStyleCard;
import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.engine.IEngineOutput;
import com.dornemex.abi.core.engine.SortableByMeasure;
import com.dornemex.abi.core.engine.SubCuboidKey;
import com.dornemex.abi.core.engine.conditional.ConditionalStyleCompiler;
import com.dornemex.abi.core.engine.conditional.ConditionalStyleCuboidRefBindings;
import com.dornemex.abi.core.flattening.common.sort.PieDimensionSortGate;
import com.dornemex.abi.core.flattening.square.sort.CategoryAxisMemberCompareContext;
import com.dornemex.abi.core.model.analysis.common.Aggregation;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.Order;
import com.dornemex.abi.core.model.analysis.common.SortConfig;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.Table;
import com.dornemex.abi.core.model.exhibition.square.table.Cell;
import com.dornemex.abi.core.model.exhibition.square.table.HeaderDef;
import com.dornemex.abi.core.model.meta.MetaField;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class MakerForTable extends AbstractSquareViewMaker {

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
            Object member = c <= keepColThrough ? resolveHeaderDimensionMember(columnHeader, c) : null;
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
        if (!columnHeader.isSubtotal() || stLevel == null) {
            appendHeaderMembersToKey(key, keepDims, columnHeader, dimRowOffset, nCol);
            return;
        }
        for (int c = 0; c < nCol; c++) {
            if (c > stLevel.intValue()) {
                key.addMember("com.dornemex.abi.All");
            } else {
                Object member = resolveHeaderDimensionMember(columnHeader, c);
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
     * The measure cell is read at position nCol, directly after the column dimension cells.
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
     * Pairs the cuboid that was chosen with the aggregators read from it for one key. aggs comes
     * from getNullableCellAggregators.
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

    /**
     * cuboidMeasureIndex indexes the aggregator array of the cuboid, not the visible measure
     * order.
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
}
