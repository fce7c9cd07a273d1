package com.dornemex.abi.core.flattening.square;
import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.engine.SortableCompositeMember;
import com.dornemex.abi.core.flattening.common.sort.PieDimensionSortGate;
import com.dornemex.abi.core.flattening.square.sort.CategoryAxisMemberCompareContext;
import com.dornemex.abi.core.flattening.square.sort.MemberSortComparisonService;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.Order;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.property.TableChartProperty;
import com.dornemex.abi.core.model.exhibition.square.table.Cell;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

class MakerForTable extends AbstractSquareViewMaker {
    private boolean measureOnRow;
    private int measurePositionIndex;

    /**
     * 可见度量字段与其在 Cuboid 聚合器数组中的索引。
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
        int cuboidIdx = binding.getCuboidMeasureIndex();

        rowCombos.removeIf(rowCombo -> {
            CompositeKey fullKey = buildFullKey(targetColCombo, rowCombo, nCol, nRow);
            BigDecimal[] vals = measureSnapshot.get(fullKey);
            BigDecimal rawValue = (vals != null && cuboidIdx < vals.length) ? vals[cuboidIdx] : null;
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
     * 列方向小计位置记录。
     */
    private static class ColSubtotalPosition {
        /** 小计所在的列维度层级。*/
        final int colLevel;
        /** 该组的起始列索引。*/
        final int startColIndex;
        /** 该组的列前缀。*/
        final CompositeKey groupPrefix;

        ColSubtotalPosition(int colLevel, int startColIndex, CompositeKey groupPrefix) {
            this.colLevel = colLevel;
            this.startColIndex = startColIndex;
            this.groupPrefix = groupPrefix;
        }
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
}
