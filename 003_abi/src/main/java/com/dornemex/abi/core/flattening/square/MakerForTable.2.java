package com.dornemex.abi.core.flattening.square;
import com.dornemex.abi.core.condition.ConditionalStyleCard;
import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.engine.conditional.CompiledTarget;
import com.dornemex.abi.core.engine.conditional.ConditionalStyleCompiler;
import com.dornemex.abi.core.engine.conditional.ConditionalStyleExecuteContext;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.Table;
import com.dornemex.abi.core.model.exhibition.square.table.Cell;
import com.dornemex.abi.core.model.exhibition.square.table.HeaderDef;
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

    private boolean measureOnRow;

    private boolean suppressMeasureHeader;

    /**
     * Number of leading dimension members placed before the measure cells. A value equal to the
     * field count means measures come last.
     */
    private int measurePositionIndex;

    /**
     * Number of group levels inserted before each measure header cell.
     */
    private int groupDepth;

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
}
