/*
 * Builds a grid-style chart model from the cuboid. makeChart first sorts the style-script
 * expressions into column, row and cell groups. It then lets the subclass build the columns, runs
 * the column scripts, sorts and limits the dimension keys, and builds each row through makeOneRow,
 * running that row's row and cell scripts right after it. Header, footer and postMake follow, and
 * finally the collected styles are attached. One shared ScriptExecuteContext, one StyleStorage and
 * the sort processor created in makeRows are the state the steps share, so makeChart's call order
 * matters.
 */
package com.dornemex.abi.core.flattening.square;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.AbstractOpExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.grammar.expr.VariantExpr;
import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.engine.SortableByMeasure;
import com.dornemex.abi.core.engine.sort.CommonComparator;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.flattening.common.ExecutableValueCoder;
import com.dornemex.abi.core.flattening.common.StyleStorage;
import com.dornemex.abi.core.flattening.common.func.AbstractAssistedExecutableFunction;
import com.dornemex.abi.core.flattening.common.func.AbstractConditionStyleExecuteContext;
import com.dornemex.abi.core.flattening.common.func.IGridConditionStyleExecuteContext;
import com.dornemex.abi.core.flattening.common.sort.AbstractSortProcessor;
import com.dornemex.abi.core.flattening.common.sort.PieDimensionSortGate;
import com.dornemex.abi.core.flattening.square.sort.CategoryAxisMemberCompareContext;
import com.dornemex.abi.core.flattening.square.sort.MemberSortComparisonService;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractListChartProperty;
import com.dornemex.abi.core.model.exhibition.common.Style;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractChartModel;
import com.dornemex.abi.core.model.exhibition.square.GridChartModel;
import com.dornemex.abi.util.LogUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * <p>
 * 描述：类似于列表类型的构造者的基类.
 * <p>
 * 要求可以使用GridChartModel的这一类的实现者继承本类。
 */


abstract class AbstractSimilarListMaker extends AbstractSquareViewMaker {

    /**
     * Row cap used when the data property gives no positive topN: topN 0 or -1 yields at most 999
     * rows, while topN 20 yields 20.
     */
    private static final int MAX_ROWS = 999;

    protected static final String ALIGN_RIGHT = "right";

    /**
     * Created lazily by getStyleStorage; it stays null if no code asks for styles, and then
     * makeChart leaves the chart's styles unset.
     */
    private StyleStorage _styleStorage;
    
    /**
     * Each list holds whole top-level style expressions, not the matched sub-call, and stays null
     * until divideStyleScripts puts something in it.
     */
    private List<IExpr> _exprsForColumn;
    private List<IExpr> _exprsForRow;
    private List<IExpr> _exprsForCell;

    /**
     * A single context reused for every script run; setContext is called before each column, row
     * or cell pass, so its fields always describe the item being processed.
     */
    private ScriptExecuteContext _scriptExecuteContext;
    /**
     * Assigned in makeRows and read by cutTooLargeChart, so that method depends on makeRows having
     * run.
     */
    private MySortProcessor _sortProcessor;

    @Override
    protected final AbstractChartModel makeChart() throws AnalysisException {
        // Must run before runColumnScript and makeRows, because both read the script lists this
        // fills.
        divideStyleScripts();

        GridChartModel chart = new GridChartModel();
        makeColumns(chart);
        // Runs after makeColumns so the columns exist, and before makeRows so row and cell scripts
        // see columns already changed by column scripts.
        runColumnScript(chart);
        makeRows(chart);
        makeHeaderFooter(chart);
        postMake(chart);
        
        // Styles are only attached when something created the storage through getStyleStorage.
        if (_styleStorage != null) {
            chart.setStyles(_styleStorage.access());
        }

        return chart;
    }

    @Override
    protected AbstractChartModel makeEmptyChart() {
        GridChartModel chart = new GridChartModel();
        return chart;
    }

    @Override
    protected boolean cutTooLargeChart(AbstractChartModel chart) {
        // True only when the sort processor abandoned data and no explicit topN was set; with topN
        // 10 the chart is kept even if abandoning occurred.
        return _sortProcessor.isAbandoning() && getDataProperty().getTopN() <= 0;
    }

    protected abstract FieldSet getFieldSet();

    /**
     * 需要调整列号偏移的数值.
     * @return 调整的偏移数值
     */
    
    protected abstract int getColumnNumberOffset();

    protected abstract IDataProperty getDataProperty();

    protected abstract List<IExpr> getStyleExprs();

    protected abstract void makeColumns(GridChartModel chart);

    protected abstract void makeOneRow(int rowNum, GridChartModel.Row row, CompositeKey dimKey);

    protected abstract void makeHeaderFooter(GridChartModel chart);

    /**
     * 在完全构造图像对象后执行的一些附加操作。特别是返回前的一些处理。
     * @param chart
     */
    
    protected abstract void postMake(GridChartModel chart);

    /**
     * Lazy creation; all style reads and writes, including those from scripts through the context,
     * go to this one instance.
     */
    protected final StyleStorage getStyleStorage() {
        if (_styleStorage == null) {
            _styleStorage = new StyleStorage();
        }

        return _styleStorage;
    }

    /**
     * Works copy-on-write: reads the style at styleIndex (or a new one), sets the key on the copy,
     * stores it and returns the index store gives for it, leaving the entry at styleIndex
     * unchanged.
     */
    protected final Integer mergeStoreStyle(Integer styleIndex, String key, Object value) {
        Style style = readStyle(styleIndex);
        style.set(key, value);
        return writeStyle(style);
    }

    /**
     * Same as the single-key version, but applies every map entry to one copy before storing it
     * once.
     */
    protected final Integer mergeStoreStyle(Integer styleIndex, Map<String, Object> kv) {
        Style style = readStyle(styleIndex);
        for (Map.Entry<String, Object> each : kv.entrySet()) {
            style.set(each.getKey(), each.getValue());
        }
        return writeStyle(style);
    }

    private Style readStyle(Integer styleIndex) {
        Style style = getStyleStorage().access(styleIndex);
        // Copying keeps the stored instance unchanged, so other cells that refer to the same index
        // keep their look after the merge.
        style = (style == null) ? new Style() : style.copy();
        return style;
    }

    private Integer writeStyle(Style style) {
        Integer idx = getStyleStorage().store(style);
        return idx;
    }

    /**
     * Uses the JSON form of member and label when the coder produces one, and the plain label when
     * it returns null.
     */
    protected final void addLinkageKeywordValueToRow(GridChartModel.Row row, Object member, String label) {
        String encoded = ExecutableValueCoder.dimemsionMemberToJsonString(member, label);
        row.addLinkageKeywordValue(encoded == null ? label : encoded);
    }

    /**
     * When the member can be encoded, value is the encoded form and text is the label; otherwise
     * value is the label and text is null.
     */
    protected final void setAffectionSrcToRow(GridChartModel.Row row, Object member, String label) {
        String encoded = ExecutableValueCoder.dimemsionMemberToJsonString(member, label);
        String value = encoded == null ? label : encoded;
        String text = encoded == null ? null : label;
        row.setAffectionSrc(value, text);
    }

    private void makeRows(GridChartModel chart) throws AnalysisException {
        // Example: topN 0 gives limit 999, and topN 5 gives limit 5.
        int itemCountLimit = getDataProperty().getTopN() <= 0 ? MAX_ROWS : getDataProperty().getTopN();

        _sortProcessor = new MySortProcessor();
        _sortProcessor.setTopN(itemCountLimit);
        // No merged "others" row is produced, which matches replaceMemberForOthers returning null
        // and mergeMeasureForOthers doing nothing.
        _sortProcessor.setOthersAsAnItem(false);
        _sortProcessor.setAscendent(getDataProperty().isAscendent());
        // Sorting calls back into preSort, sortSortableItems and collectCategory, which fill the
        // sorted map read below.
        _sortProcessor.sortAndTopN(getCuboid(), AbstractSortProcessor.CuboidShell.copyShellFrom(getCuboid()));

        List<GridChartModel.Column> columns = chart.getColumns();
        Map<Integer, CompositeKey> sortedMap = _sortProcessor.getSortedSearcher();

        // The loop reads keys 0 to size-1, so it relies on collectCategory having received
        // consecutive sort indices starting at zero.
        int c = sortedMap.size();
        for (int i = 0; i < c; i++) {
            CompositeKey dimKey = sortedMap.get(i);

            // Row numbers are one-based: the first sorted key (i = 0) becomes row 1, which is what
            // ROW_NUM returns in scripts.
            int rowNum = i + 1;
            GridChartModel.Row row = chart.addOneRow();
            makeOneRow(rowNum, row, dimKey);

            // Row scripts run before cell scripts, and both run only after makeOneRow has filled
            // the row's cells.
            runRowScript(rowNum, row, columns);
            runCellScript(rowNum, row, columns);
        }
    }

    /**
     * Each column is visited with no row (row number 0, no cells), so VALUE and setCell hosts
     * resolve to null during column scripts.
     */
    private void runColumnScript(GridChartModel chart) {
        if (_exprsForColumn != null) {
            List<GridChartModel.Column> columns = chart.getColumns();
            for (int colIdx = 0; colIdx < columns.size(); colIdx++) {
                getScriptExecuteContext().setContext(columns, colIdx);
                for (int i = 0; i < _exprsForColumn.size(); i++) {
                    IExpr expr = _exprsForColumn.get(i);
                    runExpr(expr);
                }
            }
        }
    }

    private void runRowScript(int rowNum, GridChartModel.Row row, List<GridChartModel.Column> columns) {
        if (_exprsForRow != null) {
            runRowScript(_exprsForRow, rowNum, row, columns);
        }
    }

    /**
     * Protected so subclasses can run their own expression lists, for example for header or footer
     * rows; the column index is set to 0 for the whole pass.
     */
    protected final void runRowScript(List<IExpr> exprs, int rowNum, GridChartModel.Row row,
            List<GridChartModel.Column> columns) {
        getScriptExecuteContext().setContext(rowNum, row, columns);
        for (int i = 0; i < exprs.size(); i++) {
            IExpr expr = exprs.get(i);
            runExpr(expr);
        }
    }

    private void runCellScript(int rowNum, GridChartModel.Row row, List<GridChartModel.Column> columns) {
        if (_exprsForCell != null) {
            runCellScript(_exprsForCell, rowNum, row, columns);
        }
    }

    /**
     * Iterates over the row's cell count, not the column count, and runs every expression once per
     * cell with the context pointing at that cell.
     */
    protected final void runCellScript(List<IExpr> exprs, int rowNum, GridChartModel.Row row,
            List<GridChartModel.Column> columns) {
        int c = row.getCells().size();
        for (int j = 0; j < c; j++) {
            getScriptExecuteContext().setContext(rowNum, row, columns, j);
            for (int i = 0; i < exprs.size(); i++) {
                IExpr expr = exprs.get(i);
                runExpr(expr);
            }
        }
    }

    /**
     * Script errors are logged at debug level and swallowed, so one failing expression does not
     * stop later expressions or the chart build.
     */
    private void runExpr(IExpr expr) {
        try {

            expr.execute(getScriptExecuteContext());

        } catch (ExecuteException ex) {
            LogUtil.debug("Execute style-script error.", ex);
        }
    }

    /**
     * Created on first use; the i18n context and parameter source are set only then and are kept
     * for later runs.
     */
    private ScriptExecuteContext getScriptExecuteContext() {
        if (_scriptExecuteContext == null) {
            _scriptExecuteContext = new ScriptExecuteContext();
            _scriptExecuteContext.setI18nContext(getI18nContext());
            _scriptExecuteContext.setParamSource(getModel());
        }
        return _scriptExecuteContext;
    }

    /**
     * For each top-level expression, a breadth-first walk over the expression tree looks for the
     * first setColumn, setRow or setCell call (case-insensitive), or a call that
     * customDivideStyleScripts accepts. The whole top-level expression goes to that group and the
     * walk stops; an expression with no such call is put in no group.
     */
    private void divideStyleScripts() {
        List<IExpr> exprs = getStyleExprs();
        if (exprs == null) {
            return;
        }

        for (int i = 0; i < exprs.size(); i++) {
            IExpr expr = exprs.get(i);
            List<IExpr> queue = new LinkedList<IExpr>();
            queue.add(expr);
            while (!queue.isEmpty()) {
                IExpr one = queue.remove(0);
                // The function check comes before child expansion, so the shallowest match wins: a
                // setRow call whose arguments contain a setCell call is filed only as a row
                // script.
                if (one instanceof AbstractFunctionExpr) {
                    String functionName = ((AbstractFunctionExpr) one).getName();
                    if ("setColumn".equalsIgnoreCase(functionName)) {
                        getExprsForColumn().add(expr);
                        break;
                    } else if ("setRow".equalsIgnoreCase(functionName)) {
                        getExprsForRow().add(expr);
                        break;
                    } else if ("setCell".equalsIgnoreCase(functionName)) {
                        getExprsForCell().add(expr);
                        break;
                    } else {
                        if (customDivideStyleScripts(functionName, expr)) {
                            break;
                        }
                    }
                }
                // Only AbstractOpExpr nodes have their sub-expressions queued; other nodes end
                // that branch of the walk.
                if (one instanceof AbstractOpExpr) {
                    IExpr[] subs = ((AbstractOpExpr) one).getSubExprs();
                    for (int k = 0; k < subs.length; k++) {
                        queue.add(subs[k]);
                    }
                }
            }
        }
    }

    /**
     * Hook for extra function names: returning true claims the expression and stops its walk, and
     * the subclass must keep it itself; the default false lets the walk go on.
     */
    protected boolean customDivideStyleScripts(String functionName, IExpr expr) {
        return false; // default
    }

    private List<IExpr> getExprsForColumn() {
        if (_exprsForColumn == null) {
            _exprsForColumn = new ArrayList<IExpr>();
        }
        return _exprsForColumn;
    }

    private List<IExpr> getExprsForRow() {
        if (_exprsForRow == null) {
            _exprsForRow = new ArrayList<IExpr>();
        }
        return _exprsForRow;
    }

    private List<IExpr> getExprsForCell() {
        if (_exprsForCell == null) {
            _exprsForCell = new ArrayList<IExpr>();
        }
        return _exprsForCell;
    }

    /**
     * getTopN at or below 0 means no explicit limit (MAX_ROWS applies), and a null getSortField
     * means sorting by dimension members.
     */
    protected interface IDataProperty {

        int getTopN();

        boolean isAscendent();

        AnalyticalField getSortField();
    }

    /**
     * Adapter that forwards each call to the list chart property it wraps.
     */
    protected static class ListChartDataProperty implements IDataProperty {

        private AbstractListChartProperty _property;

        public ListChartDataProperty(AbstractListChartProperty property) {
            _property = property;
        }

        @Override
        public int getTopN() {
            return _property.getTopN();
        }

        @Override
        public boolean isAscendent() {
            return _property.isAscendent();
        }

        @Override
        public AnalyticalField getSortField() {
            return _property.getSortField();
        }

    }

    /**
     * Sorts the cuboid's dimension keys and records them by sort position; it never merges
     * "others" and records when the base class abandons data.
     */
    private class MySortProcessor extends AbstractSortProcessor {

        /**
         * Filled by collectCategory as sort position to dimension key, then read by makeRows.
         */
        private Map<Integer, CompositeKey> _sortedMap = new HashMap<Integer, CompositeKey>();
        private CommonComparator _comparer;
        /**
         * Set by the whenAbandoning callback and read through isAbandoning by cutTooLargeChart.
         */
        private boolean _abandoning;
        private boolean _dimensionSortActive;
        private CategoryAxisMemberCompareContext _memberCompareCtx;

        public boolean isAbandoning() {
            return _abandoning;
        }

        public Map<Integer, CompositeKey> getSortedSearcher() {
            return _sortedMap;
        }

        /**
         * 找到以哪一个度量排序，并且确定是第几个度量。
         * @return 返回-1表示不根据度量排序，即根据维度排序
         */
        
        private int confirmMeasureIndex() {
            // The index counts measure fields only, and matches by identity. Example: fields
            // [dimA, m1, dimB, m2] with sort field m2 give 1, the position used in the aggregator
            // array.
            AnalyticalField sortField = getDataProperty().getSortField();
            if (sortField != null) {
                int idx = -1;
                for (int i = 0; i < getFieldSet().getFieldCount(); i++) {
                    AnalyticalField field = getFieldSet().getField(i);
                    if (field.isMeasure()) {
                        idx++;
                        if (field == sortField) {
                            return idx;
                        }
                    }
                }
            }
            return -1;
        }

        @SuppressWarnings("unchecked")
        
        @Override
        protected List<SortableItem> preSort(Cuboid cuboid, ICuboidShell insteadCuboid) {
            int measureIdx = confirmMeasureIndex();

            List<SortableItem> list = new ArrayList<SortableItem>();
            Iterator<CompositeKey> itDimKey = cuboid.createDimensionKeyIterator();
            while (itDimKey.hasNext()) {
                CompositeKey dimKey = itDimKey.next();
                Aggregator[] aggregators = cuboid.getCellAggregators(dimKey);

                MySortableItem item = new MySortableItem();
                item.setCategoryValue(dimKey);
                item.setAscendent(isAscendent());
                item.setLocale(getI18nContext().getLanManager().getLocale());
                list.add(item);

                // With a measure index the item sorts by that aggregator's number value; otherwise
                // it sorts by the full dimension key through MySortableItem.
                if (measureIdx >= 0) {
                    BigDecimal accordingValue = aggregators[measureIdx].getNumberValue();
                    item.addCuboidCell(dimKey, aggregators, accordingValue);
                } else {
                    item.setSortAccording(dimKey);
                }
            }

            return list;
        }

        @Override
        protected void collectCategory(Object categoryValue, int idxForSort) {
            // The cast holds because preSort sets every item's category value to a CompositeKey.
            _sortedMap.put(idxForSort, (CompositeKey) categoryValue);
        }

        @Override
        protected CompositeKey replaceMemberForOthers(CompositeKey dimKey, OthersMember others) {
            return null; // 列表不合并“其他”项
        }

        @Override
        protected void mergeMeasureForOthers(Cuboid cuboid, CompositeKey othersKey, Aggregator[] aggs) {
            // 列表不合并“其他”项
        }

        @Override
        protected void whenAbandoning() {
            _abandoning = true;
        }

        //
        // 存在显式维度排序时，逐维使用与坐标轴类别排序一致的比较。
        //
        @Override
        protected void sortSortableItems(SortableItem[] allItems) {
            // The context is rebuilt on each call; dimension-wise sorting is used only when some
            // dimension has an explicit sort, and the base sort is used otherwise.
            prepareListDimensionSortContext();
            if (_dimensionSortActive && _memberCompareCtx != null) {
                Arrays.sort(allItems, this::compareListItemsByRowDimensions);
            } else {
                super.sortSortableItems(allItems);
            }
        }

        private void prepareListDimensionSortContext() {
            // Reset first, so state from an earlier sort cannot carry over when the method returns
            // early.
            _dimensionSortActive = false;
            _memberCompareCtx = null;
            Cuboid cuboid = getCuboid();
            if (cuboid == null) {
                return;
            }
            List<AnalyticalField> dims = cuboid.getDimensionFields();
            if (dims == null || dims.isEmpty()) {
                return;
            }
            boolean any = false;
            for (AnalyticalField f : dims) {
                if (PieDimensionSortGate.hasExplicitDimensionSort(f)) {
                    any = true;
                    break;
                }
            }
            if (!any) {
                return;
            }
            _dimensionSortActive = true;
            int dimCount = dims.size();
            // Only dimensions whose sort config is a measure sort get a measure sorter; the rest
            // stay null.
            SortableByMeasure[] measureSortByDim = new SortableByMeasure[dimCount];
            for (int d = 0; d < dimCount; d++) {
                AnalyticalField f = dims.get(d);
                if (f.getSortConfig() != null && f.getSortConfig().isMeasureSort()) {
                    measureSortByDim[d] = buildSingleDimensionMeasureSort(f, d);
                }
            }
            // The lookup passed in returns null for indexes outside the array, so callers can ask
            // for any dimension index.
            _memberCompareCtx = new CategoryAxisMemberCompareContext(
                    getI18nContext().getLanManager().getLocale(), dimCount,
                    AbstractSimilarListMaker.this::formatValue,
                    dimIdx -> dimIdx >= 0 && dimIdx < measureSortByDim.length ? measureSortByDim[dimIdx] : null);
        }

        /**
         * Dimension order decides first; ties fall back to the item's own compareTo, which uses
         * the measure value or the member-wise key.
         */
        private int compareListItemsByRowDimensions(SortableItem a, SortableItem b) {
            CompositeKey k1 = (CompositeKey) a.getCategoryValue();
            CompositeKey k2 = (CompositeKey) b.getCategoryValue();
            int byDim = compareRowCompositeKeys(k1, k2);
            if (byDim != 0) {
                return byDim;
            }
            return a.compareTo(b);
        }

        private int compareRowCompositeKeys(CompositeKey k1, CompositeKey k2) {
            Cuboid cuboid = getCuboid();
            List<AnalyticalField> dims = cuboid.getDimensionFields();
            if (dims == null || dims.isEmpty()) {
                return 0;
            }
            Locale loc = _memberCompareCtx.getLocale();
            int dimCount = dims.size();
            int n1 = k1 == null ? 0 : k1.getMemberCount();
            int n2 = k2 == null ? 0 : k2.getMemberCount();
            // Covers the longer key and all dimensions, with missing members read as null.
            // Example: keys of 2 and 3 members with 3 dimensions give n = 3, and position 2
            // compares null with the second key's last member.
            int n = Math.max(Math.max(n1, n2), dimCount);
            for (int i = 0; i < n; i++) {
                Object m1 = i < n1 ? k1.getMember(i) : null;
                Object m2 = i < n2 ? k2.getMember(i) : null;
                // Equal members, including two nulls, do not decide the order, so comparison moves
                // to the next position.
                if (Objects.equals(m1, m2)) {
                    continue;
                }
                AnalyticalField field = i < dims.size() ? dims.get(i) : null;
                // Dimensions with an explicit sort use the chart-axis comparison with the key
                // prefixes up to this position; other dimensions use a plain locale-aware value
                // comparison.
                if (field != null && PieDimensionSortGate.hasExplicitDimensionSort(field)) {
                    CompositeKey fk1 = rowKeyPrefix(k1, i);
                    CompositeKey fk2 = rowKeyPrefix(k2, i);
                    int cmp = MemberSortComparisonService.compareMembersLikeChartCategoryAxis(
                            _memberCompareCtx, i, dimCount, true, field, m1, m2, fk1, fk2, null);
                    if (cmp != 0) {
                        return cmp;
                    }
                } else {
                    int cmp = MemberSortComparisonService.compareCategoryMemberValues(loc, m1, m2);
                    if (cmp != 0) {
                        return cmp;
                    }
                }
            }
            return 0;
        }

        /**
         * Example: full [a, b, c] with endInclusive 1 gives [a, b]; a null key gives an empty key.
         */
        private CompositeKey rowKeyPrefix(CompositeKey full, int endInclusive) {
            CompositeKey p = new CompositeKey();
            if (full == null) {
                return p;
            }
            for (int j = 0; j <= endInclusive && j < full.getMemberCount(); j++) {
                p.addMember(full.getMember(j));
            }
            return p;
        }

        @SuppressWarnings("unchecked")
        
        private CommonComparator getCommonComparator() {
            if (_comparer == null) {
                Locale locale = getI18nContext().getLanManager().getLocale();
                _comparer = new CommonComparator(locale);
                _comparer.setEmptyAheadAlways(false);
            }
            return _comparer;
        }

        //
        // 按维度组合键逐个成员比较。
        //
        private class MySortableItem extends SortableItem {

            /**
             * Set only when sorting by dimension; null means the base comparison by measure value
             * is used.
             */
            private CompositeKey _mySortAccording;

            public void setSortAccording(CompositeKey dimKey) {
                _mySortAccording = dimKey;
            }

            @Override
            public int compareTo(SortableItem o) {
                if (_mySortAccording == null) {
                    return super.compareTo(o);
                }

                // Compares member by member in this key's order and returns the first non-zero
                // result. It expects the other item to be a MySortableItem whose key has at least
                // as many members.
                CompositeKey anotherOne = ((MySortableItem) o)._mySortAccording;
                for (int i = 0; i < _mySortAccording.getMemberCount(); i++) {
                    Comparable<?> member = (Comparable<?>) _mySortAccording.getMember(i);
                    Comparable<?> anotherMember = (Comparable<?>) anotherOne.getMember(i);
                    @SuppressWarnings({ "unchecked", "rawtypes" })
                    int compared = getCommonComparator().compare(member, anotherMember);
                    if (compared != 0) {
                        return compared;
                    }
                }
                return 0;
            }
        }

    }

    /**
     * The context that style scripts run against: it exposes the current row, column and cells,
     * resolves script variables, and gives setter functions their target objects.
     */
    private class ScriptExecuteContext extends AbstractConditionStyleExecuteContext implements
            IGridConditionStyleExecuteContext {

        private int _rowNum;
        private GridChartModel.Row _currentRow;
        private List<GridChartModel.Column> _columns;
        private List<GridChartModel.Cell> _cells;
        private int _currentColIdx;

        /**
         * Column-only context: row number 0 and no row, so there are no cells.
         */
        public void setContext(List<GridChartModel.Column> columns, int columnIndex) {
            setContext(0, null, columns, columnIndex);
        }

        /**
         * Row context with column index 0.
         */
        public void setContext(int rowNum, GridChartModel.Row row, List<GridChartModel.Column> columns) {
            setContext(rowNum, row, columns, 0);
        }

        public void setContext(int rowNum, GridChartModel.Row row, List<GridChartModel.Column> columns, int columnIndex) {
            _rowNum = rowNum;
            _currentRow = row;
            _columns = columns;
            // No row means no cells, which makes VALUE, getValue and cell hosts yield null.
            _cells = row == null ? null : row.getCells();
            _currentColIdx = columnIndex;
        }

        private GridChartModel.Column getCurrentColumn() {
            // An index past the last column gives a new empty column instead of an out-of-range
            // error.
            return _currentColIdx < _columns.size() ? _columns.get(_currentColIdx) : new GridChartModel.Column();
        }

        private GridChartModel.Cell getCurrentCell() {
            return _cells == null ? null : _cells.get(_currentColIdx);
        }

        private GridChartModel.Cell searchCell(String columnName) {
            // Searches from the last column backward with a case-insensitive title match, so when
            // titles repeat the rightmost column's cell is returned.
            for (int i = _columns.size() - 1; i >= 0; i--) {
                if (_columns.get(i).getTitle().equalsIgnoreCase(columnName)) {
                    return _cells == null ? null : _cells.get(i);
                }
            }
            return null;
        }

        @Override
        public Object getValue(IExpr expr) throws ExecuteException {
            if (expr instanceof VariantExpr) {
                String name = ((VariantExpr) expr).getName();
                if ("ROW_NUM".equalsIgnoreCase(name)) {
                    return new BigDecimal(_rowNum);
                }
                if ("COLUMN_NUM".equalsIgnoreCase(name)) {
                    int num = _currentColIdx + 1 + getColumnNumberOffset();
                    return new BigDecimal(num);
                }
                if ("COLUMN_NAME".equalsIgnoreCase(name)) {
                    return getCurrentColumn().getTitle();
                }
                if ("VALUE".equalsIgnoreCase(name)) {
                    GridChartModel.Cell cell = getCurrentCell();
                    return cell == null ? null : cell.getValue();
                }
            } else if (expr instanceof AbstractAssistedExecutableFunction) {
                AbstractAssistedExecutableFunction func = (AbstractAssistedExecutableFunction) expr;
                String name = func.getName();
                if ("getValue".equalsIgnoreCase(name)) {
                    String columnName = func.getStringParamValue(0, this);
                    GridChartModel.Cell cell = searchCell(columnName);
                    return cell == null ? null : cell.getValue();
                }
            }

            return attemptToGetValue(expr);
        }

        @Override
        public Object getHost(AbstractFunctionExpr expr) {
            String functionName = expr.getName();
            if ("setColumn".equalsIgnoreCase(functionName)) {
                return getCurrentColumn();
            }

            if ("setRow".equalsIgnoreCase(functionName) || "setHeadRow".equalsIgnoreCase(functionName)
                    || "setFootRow".equalsIgnoreCase(functionName)) {
                return _currentRow;
            }

            if ("setCell".equalsIgnoreCase(functionName) || "setHeadCell".equalsIgnoreCase(functionName)
                    || "setFootCell".equalsIgnoreCase(functionName)) {
                return getCurrentCell();
            }

            return null;
        }

        @Override
        public StyleStorage getStyleStorage() {
            return AbstractSimilarListMaker.this.getStyleStorage();
        }

    }

}
