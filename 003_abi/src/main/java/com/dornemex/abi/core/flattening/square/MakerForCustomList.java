/*
 * Builds the grid model of a custom-list chart. Each content area of the design's content panel
 * becomes one column, and each cuboid dimension key becomes one row. A cell shows a bound
 * dimension member, a bound measure value, or the area's custom text with ${n}$ placeholders
 * filled in. makeColumns must run before the rows, since it builds the field-to-cuboid index maps,
 * the per-column colour-bar scopes and the static-text marks that makeOneRow and parseCustomText
 * read and update. postMake then fills colour-bar bounds left empty in the design and flags
 * columns whose text never changed. Header and footer rows use the grand-total cell, and
 * setHeadRow, setHeadCell, setFootRow and setFootCell scripts are set aside to run on those rows.
 */
package com.dornemex.abi.core.flattening.square;

import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.flattening.common.Scope;
import com.dornemex.abi.core.flattening.common.StyleStorage;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.CustomList;
import com.dornemex.abi.core.model.analysis.square.chart.property.CustomListChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.sub.CommonStyle;
import com.dornemex.abi.core.model.exhibition.square.GridChartModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 按照设计页面的自定义列表保存的样式及配置，生成分析页面初始渲染需要显示的数据对象。
 */
class MakerForCustomList extends AbstractSimilarListMaker {
    private CustomList getDesignModel() {
        return (CustomList)getModel().getChartModel();
    }

    private CustomListChartProperty getDesignProperty() {
        return (CustomListChartProperty)getDesignModel().getChartProperty();
    }

    /**
     * Finds f in lstSource by reference identity, not equals, and returns the first matching
     * position, or -1 when the field is absent or the list is empty.
     */
    private static int searchFieldIndex(AnalyticalField f, List<AnalyticalField> lstSource) {
        int indexFind = -1;
        for (int i = 0; i < lstSource.size(); ++i)
            if (lstSource.get(i) == f) {
                indexFind = i;
                break;
            }
        return indexFind;
    }

    @Override
    protected FieldSet getFieldSet() {
        return getDesignModel().getFieldSet();
    }

    @Override
    protected IDataProperty getDataProperty() {
        // Created on first use from the design property and cached, so later calls return the same
        // instance.
        if (null == _dataProperty) {
            _dataProperty = new ListChartDataProperty(getDesignProperty());
        }
        return _dataProperty;
    }

    @Override
    protected List<IExpr> getStyleExprs() {
        return getDesignProperty().getStyleExprs();
    }

    @Override
    protected int getColumnNumberOffset() {
        return 0;
    }

    /**
     * Maps a field-set field to its position in the cuboid's dimension fields, which is also the
     * index of its member in a dimension key.
     */
    private Map<AnalyticalField, Integer> _dimensionSearcher;

    /**
     * Maps a field-set field to its position in the cuboid's measure fields, used as the index
     * into a cell's aggregator array.
     */
    private Map<AnalyticalField, Integer> _measureSearcher;

    /**
     * Holds one entry per content area, in area order. An entry is non-null only for a measure
     * colour bar whose design lacks a min or a max, and it then gathers the values seen across the
     * rows.
     */
    private List<Scope> _scopes;

    /**
     * Maps an area index to whether its column holds static text. It starts true for unbound
     * areas, and parseCustomText clears it once any placeholder in that column resolves to a
     * value.
     */
    private Map<Integer, Boolean> _staticTextMark;

    private IDataProperty _dataProperty;

    /**
     * Holds the style scripts set aside by customDivideStyleScripts; each list stays null until
     * its first script arrives.
     */
    private List<IExpr> _exprsForHeadRow, _exprsForHeadCell, _exprsForFootRow, _exprsForFootCell;

    @Override
    protected void makeColumns(GridChartModel chart) {
        _dimensionSearcher = new HashMap<AnalyticalField, Integer>();
        _measureSearcher = new HashMap<AnalyticalField, Integer>();
        FieldSet fields = getFieldSet();
        for (int i = 0, c = fields.getFieldCount(); i < c; ++i) {
            AnalyticalField field = fields.getField(i);
            int indexField;
            // Dimensions are searched first, so a field found in both lists is treated only as a
            // dimension. A field in neither list gets no entry, and its area falls back to custom
            // text in every row.
            if ((indexField = searchFieldIndex(field, getCuboid().getDimensionFields())) >= 0)
                _dimensionSearcher.put(field, indexField);
            else if ((indexField = searchFieldIndex(field, getCuboid().getMeasureFields())) >= 0)
                _measureSearcher.put(field, indexField);
        }

        _scopes = new ArrayList<Scope>();
        _staticTextMark = new HashMap<Integer, Boolean>();
        List<CustomListChartProperty.ContentArea> areas = getDesignProperty().getContentPanel().getAreas();
        for (int i = 0; i < areas.size(); ++i) {
            CustomListChartProperty.ContentArea area = areas.get(i);
            AnalyticalField field = area.getBoundField();
            // An area with no bound field gets an empty column title.
            String title = field == null ? "" : field.getTitle(getI18nContext());
            GridChartModel.Column column = chart.addOneColumn();
            column.setTitle(title);

            makeHostStyle(area, column);

            // A text-only area with no placeholders keeps true here, and postMake later marks its
            // column static.
            _staticTextMark.put(i, field == null);

            Scope scope = null;
            CustomListChartProperty.ColorBar colorBar = area.getColorBar();
            // Bars are made only for measure fields, and the design bounds are copied as they are.
            // A Scope is kept only when a bound is missing, so postMake can fill it from the row
            // data.
            if (colorBar != null && field != null && field.isMeasure()) {
                if (colorBar.getMax() == null || colorBar.getMin() == null) {
                    scope = new Scope();
                }

                GridChartModel.Bar bar = new GridChartModel.Bar();
                bar.setScopeMin(colorBar.getMin());
                bar.setScopeMax(colorBar.getMax());
                bar.setMainColor(colorBar.getNormalColor());
                bar.setNegativeColor(colorBar.getNegativeColor());
                bar.setCrossAxisColor(colorBar.getAxisColor());
                column.setBar(bar);
            }
            // A null is added for every other area so that list positions keep matching area and
            // column indexes.
            _scopes.add(scope);
        }
    }

    @Override
    protected void postMake(GridChartModel chart) {
        List<GridChartModel.Column> columns = chart.getColumns();
        for (int i = 0; i < columns.size(); ++i) {
            GridChartModel.Column column = columns.get(i);

            GridChartModel.Bar bar = column.getBar();
            if (bar != null) {
                // A bar bound that is still null here came from a missing design bound, for which
                // makeColumns created a Scope. Only the missing bounds are filled, from the min
                // and max that join gathered over the rows.
                Scope scope = _scopes.get(i);
                if (bar.getScopeMin() == null) {
                    bar.setScopeMin(scope.getMin().toPlainString());
                }
                if (bar.getScopeMax() == null) {
                    bar.setScopeMax(scope.getMax().toPlainString());
                }
            }

            Boolean mark = _staticTextMark.get(i);
            // The mark is still true only for unbound areas whose custom text never had a
            // placeholder replaced.
            if (mark != null && mark) {
                column.setStaticText(true);
            }
        }
    }

    @Override
    protected void makeOneRow(int rowNum, GridChartModel.Row row, CompositeKey dimKey) {
        // Aggregators are fetched once per row and indexed through _measureSearcher.
        Aggregator[] aggs = getCuboid().getCellAggregators(dimKey);
        List<CustomListChartProperty.ContentArea> areas = getDesignProperty().getContentPanel().getAreas();
        for (int i = 0; i < areas.size(); ++i) {
            String text = null;
            Object value = null;
            BigDecimal number = null;
            boolean done = false;
            CustomListChartProperty.ContentArea area = areas.get(i);
            AnalyticalField field = area.getBoundField();
            if (field != null) {
                // A bound field is looked up first as a dimension and then as a measure. Only a
                // hit sets done, so a field unknown to the cuboid falls through to custom text.
                Integer dimensionIdx = _dimensionSearcher.get(field);
                if (dimensionIdx != null) {
                    value = dimKey.getMember(dimensionIdx);
                    text = formatValue(value, field);
                    done = true;
                }
                else {
                    Integer measureIdx = _measureSearcher.get(field);
                    if (measureIdx != null) {
                        number = aggs[measureIdx].getNumberValue();
                        value = number;
                        text = formatNumber(number, field);

                        Scope scope;
                        // Each measure value in a bar column with a missing bound feeds that
                        // column's scope for postMake.
                        if ((scope = _scopes.get(i)) != null) {
                            scope.join(number);
                        }
                        done = true;
                    }
                }
            }

            if (!done) {
                String customText = area.getCustomText();
                // Null custom text gives an empty cell; otherwise the placeholders are filled with
                // this row's values.
                text = customText == null ? "" : parseCustomText(i, customText, rowNum, dimKey, aggs);
                value = text;
            }

            GridChartModel.Cell cell = row.addOneCell(text);
            cell.setValue(value);
            // Only measure cells carry a plain-string number; dimension and custom-text cells get
            // null.
            cell.setNumber(number == null ? null : number.toPlainString());
        }

        makeLinkageKeyword(row, dimKey);
        makeAffectionSrc(row, dimKey);
    }

    /**
     * Adds every dimension's formatted member to the row when the design has a linkage target or
     * data-detail examining. dimCount walks the key in field-set order, so the key's members must
     * follow the order of dimension fields in the field set.
     */
    private void makeLinkageKeyword(GridChartModel.Row row, CompositeKey dimKey) {
        if (getDesignProperty().hasLinkageTarget() || getDesignProperty().hasDataDetailExamining()) {
            int dimCount = 0;
            for (int i = 0, c = getFieldSet().getFieldCount(); i < c; ++i) {
                AnalyticalField field = getFieldSet().getField(i);
                if (field.isDimension()) {
                    Object value = dimKey.getMember(dimCount++);
                    String text = formatValue(value, field);
                    addLinkageKeywordValueToRow(row, value, text);
                }
            }
        }
    }

    /**
     * Puts the affection source field's member on the row. With fields [region, sales, city] and
     * city as the source, one dimension precedes it, so member 1 of the key is used.
     */
    private void makeAffectionSrc(GridChartModel.Row row, CompositeKey dimKey) {
        if (getDesignProperty().getAffectionSrcField() != null) {
            int dimCount = 0;
            for (int i = 0, c = getFieldSet().getFieldCount(); i < c; ++i) {
                AnalyticalField field = getFieldSet().getField(i);
                if (field == getDesignProperty().getAffectionSrcField()) {
                    Object value = dimKey.getMember(dimCount);
                    String text = formatValue(value, field);
                    setAffectionSrcToRow(row, value, text);

                }
                // The count is taken after the match test, so at the match it equals the number of
                // dimensions before the source field.
                if (field.isDimension()) {
                    dimCount ++;
                }
            }
        }
    }

    /**
     * Replaces placeholders written as ${n}$: n = 0 gives rowNum, and n = k gives field k-1 of the
     * field set, formatted as a dimension member or a measure value. For example "No.${0}$: ${1}$"
     * with rowNum 3, where field 0 is a dimension with member East, becomes "No.3: East".
     */
    private String parseCustomText(int colIdx, String customText, int rowNum, CompositeKey dimKey, Aggregator[] aggs) {
        StringBuilder text = new StringBuilder(customText);
        if (text.indexOf("${") >= 0) {
            FieldSet fieldSet = getFieldSet();
            int fieldCount = fieldSet.getFieldCount();
            // The bound is fieldCount + 1 because index 0 is the row number and indexes 1 to
            // fieldCount map to fields.
            for (int i = 0, c = fieldCount + 1; i < c; ++i) {
                // The closing }$ keeps ${1}$ from matching the start of ${10}$.
                String src = "${" + i + "}$";
                String dest = null;
                int charIdxFrom = text.indexOf(src);
                if (charIdxFrom >= 0) {
                    if (i == 0) {
                        dest = String.valueOf(rowNum);
                    }
                    else {
                        int fieldIdx = i - 1;
                        AnalyticalField field = fieldSet.getField(fieldIdx);
                        Integer dimensionIdx = _dimensionSearcher.get(field);
                        if (dimensionIdx != null) {
                            Object value = dimKey.getMember(dimensionIdx);
                            dest = formatValue(value, field);
                        }
                        else {
                            Integer measureIdx = _measureSearcher.get(field);
                            if (measureIdx != null) {
                                BigDecimal value = aggs[measureIdx].getNumberValue();
                                dest = formatNumber(value, field);
                            }
                        }
                    }

                    // A placeholder whose field is in neither searcher is left as written. A
                    // resolved one clears the column's static-text mark and is replaced at every
                    // occurrence.
                    if (dest != null) {
                        _staticTextMark.put(colIdx, false);
                        do {
                            int charIdxTo = charIdxFrom + src.length();
                            text.replace(charIdxFrom, charIdxTo, dest);
                            // Each pass finds the next remaining occurrence in the updated text,
                            // whose length changes with each replacement.
                            charIdxFrom = text.indexOf(src);
                        } while (charIdxFrom >= 0);
                    }
                }
            }
        }

        return text.toString();
    }

    @Override
    protected void makeHeaderFooter(GridChartModel chart) {
        // An empty cuboid supplies its own totals and gets no footer. Otherwise the grand-total
        // cuboid is used, with the main cuboid as the fallback when it is null.
        boolean cuboidEmpty = getCuboid().getCellCount() == 0;
        Cuboid totalCuboid = cuboidEmpty ? null : getGrandTotalCuboid();
        if (totalCuboid == null) {
            totalCuboid = getCuboid();
        }
        // A key with the "com.dornemex.abi.All" member for every dimension addresses the
        // grand-total cell.
        CompositeKey dimKey = new CompositeKey();
        for (int i = 0, c = totalCuboid.getDimensionFields().size(); i < c; ++i) {
            dimKey.addMember("com.dornemex.abi.All");
        }
        // The aggregators may be null when no total cell exists; makeHeaderOrFooter then shows
        // custom text in measure areas.
        Aggregator[] aggs = totalCuboid.getNullableCellAggregators(dimKey);
        List<GridChartModel.Column> columns = chart.getColumns();

        CustomListChartProperty.ContentPanel head = getDesignProperty().getHeadPanel();
        if (head != null) {
            GridChartModel.Row row = chart.getHeader();
            makeHeaderOrFooter(head, aggs, row);
            if (_exprsForHeadRow != null) {
                // Scripts run with row number 0 and only after the cells are built, so they see
                // the final text and values.
                runRowScript(_exprsForHeadRow, 0, row, columns);
            }
            if (_exprsForHeadCell != null) {
                runCellScript(_exprsForHeadCell, 0, row, columns);
            }
        }

        CustomListChartProperty.ContentPanel tail = getDesignProperty().getTailPanel();
        // The footer is skipped for an empty cuboid, while the header is still built.
        if (tail != null && !cuboidEmpty) {
            GridChartModel.Row row = chart.getFooter();
            makeHeaderOrFooter(tail, aggs, row);
            if (_exprsForFootRow != null) {
                runRowScript(_exprsForFootRow, 0, row, columns);
            }
            if (_exprsForFootCell != null) {
                runCellScript(_exprsForFootCell, 0, row, columns);
            }
        }
    }

    /**
     * Builds one styled cell per area of the head or tail panel. A dimension shows * because the
     * total spans all of its members, and a measure shows its total value. Anything else shows the
     * custom text as written, with no ${n}$ substitution.
     */
    private void makeHeaderOrFooter(CustomListChartProperty.ContentPanel headOrTail, Aggregator[] aggs, GridChartModel.Row row) {
        List<CustomListChartProperty.ContentArea> areas = headOrTail.getAreas();
        for (int i = 0; i < areas.size(); ++i) {
            String text = null;
            Object value = null;
            boolean done = false;
            CustomListChartProperty.ContentArea area = areas.get(i);
            AnalyticalField field = area.getBoundField();
            if (field != null) {
                Integer dimensionIdx = _dimensionSearcher.get(field);
                if (dimensionIdx != null) {
                    text = "*";
                    done = true;
                }
                else {
                    Integer measureIdx = _measureSearcher.get(field);
                    if (measureIdx != null && aggs != null) {
                        value = aggs[measureIdx].getNumberValue();
                        text = formatNumber((BigDecimal) value, field);
                        done = true;
                    }
                }
            }

            if (!done) {
                text = area.getCustomText();
                value = text;
            }

            GridChartModel.Cell cell = row.addOneCell(text);
            cell.setValue(value);

            // Each header or footer cell gets its own area style here, while body columns take
            // theirs in makeColumns.
            makeHostStyle(area, cell);
        }
    }

    /**
     * Converts the area's style through StyleStorage and merges it into the host's current style
     * index; when no style map comes back, the host keeps its index.
     */
    private void makeHostStyle(CustomListChartProperty.ContentArea area, GridChartModel.IScriptHost host) {
        CommonStyle cs = area.getStyle();
        Map<String, Object> styleMap = StyleStorage.exhibit(cs);
        if (styleMap != null) {
            host.setStyleIndex(mergeStoreStyle(host.getStyleIndex(), styleMap));
        }
    }

    /**
     * Sorts style scripts by function name, ignoring case, into the head and foot lists and
     * returns true when one is taken; any other name returns false.
     */
    @Override
    protected boolean customDivideStyleScripts(String functionName, IExpr expr) {
        if ("setHeadRow".equalsIgnoreCase(functionName)) {
            if (_exprsForHeadRow == null) {
                _exprsForHeadRow = new ArrayList<IExpr>();
            }
            _exprsForHeadRow.add(expr);
            return true;
        }
        else if ("setHeadCell".equalsIgnoreCase(functionName)) {
            if (_exprsForHeadCell == null) {
                _exprsForHeadCell = new ArrayList<IExpr>();
            }
            _exprsForHeadCell.add(expr);
            return true;
        }
        else if ("setFootRow".equalsIgnoreCase(functionName)) {
            if (_exprsForFootRow == null) {
                _exprsForFootRow = new ArrayList<IExpr>();
            }
            _exprsForFootRow.add(expr);
            return true;
        }
        else if ("setFootCell".equalsIgnoreCase(functionName)) {
            if (_exprsForFootCell == null) {
                _exprsForFootCell = new ArrayList<IExpr>();
            }
            _exprsForFootCell.add(expr);
            return true;
        }
        return false;
    }
}
