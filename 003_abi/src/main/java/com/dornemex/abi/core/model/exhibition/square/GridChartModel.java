/*
 * Holds a grid chart as plain data: an ordered list of columns, a header row, data rows and a
 * footer row, where each row is an ordered list of cells, plus a list of styles. Columns, rows and
 * cells each keep an Integer style index that is set and read through IScriptHost. Builders call
 * addOneColumn, addOneRow and Row.addOneCell, which append a new element and return it for the
 * caller to fill in, while getHeader and getFooter create an empty row on first use. Equality
 * walks the same tree: the model compares its rows, columns, header and footer, and each nested
 * type compares only its own content and style fields.
 */
package com.dornemex.abi.core.model.exhibition.square;

import com.dornemex.abi.core.model.exhibition.common.AbstractComparableObject;
import com.dornemex.abi.core.model.exhibition.common.Style;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractChartModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 表格图
 *
 */
@SuppressWarnings("serial")
public class GridChartModel extends AbstractChartModel{

    /**
     * Column order is the list order; addOneColumn appends at the end, and nothing here keeps the
     * column count in step with the number of cells in any row.
     */
    private List<Column> columns = new ArrayList<>();
    private Row header;
    private List<Row> rows = new ArrayList<Row>();
    private Row footer;

    /**
     * Left null until setStyles is called, and never compared in isEqualTo.
     */
    private List<Style> styles;
    
    public List<Column> getColumns() {
        return columns;
    }

    public List<Row> getRows() {
        return rows;
    }

    /**
     * Creates the header on first access, so this getter never returns null, but calling it also
     * changes the model's state.
     */
    public Row getHeader() {
        if (header == null) {
            header = new Row();
        }
        return header;
    }

    /**
     * Same lazy creation as getHeader, applied to the footer row.
     */
    public Row getFooter() {
        if (footer == null) {
            footer = new Row();
        }
        return footer;
    }

    public List<Style> getStyles() {
        return styles;
    }

    public void setStyles(List<Style> styles) {
        this.styles = styles;
    }

    /**
     * The returned column is already in the list, so setting its title, style or bar here changes
     * the model directly.
     */
    public Column addOneColumn() {
        Column column = new Column();
        this.columns.add(column);
        return column;
    }

    public Row addOneRow() {
        Row row = new Row();
        this.rows.add(row);
        return row;
    }

    /**
     * Reads the header and footer fields directly instead of through the lazy getters; styles are
     * not compared, so two models that differ only in styles count as equal.
     */
    @Override
    public boolean isEqualTo(Object obj) {
        if (obj instanceof GridChartModel) {
            GridChartModel that = (GridChartModel) obj;
            return isListEqualEachOther(this.rows, that.rows)
                && isListEqualEachOther(this.columns, that.columns)
                && isEqualEachOther(this.header, that.header)
                && isEqualEachOther(this.footer, that.footer);
        }
        return false;
    }
    
    /**
     * One column definition: a title, a style index, an optional Bar setting, and two flags.
     */
    public static class Column extends AbstractComparableObject implements IScriptHost{
        private String title;
        private Integer style;
        private Bar bar;
        /**
         * Boolean wrappers let a flag stay null when unset; isStaticText and isMeasure both read
         * null as false.
         */
        private Boolean staticText;
        private Boolean measure;//是指标字段
        
        public String getTitle() {
            return title;
        }
        
        public void setTitle(String title) {
            this.title = title;
        }

        @Override
        public void setStyleIndex(Integer i) {
            this.style = i;
        }

        @Override
        public Integer getStyleIndex() {
            return this.style;
        }
        
        public Bar getBar() {
            return bar;
        }
        
        public void setBar(Bar bar) {
            this.bar = bar;
        }

        public boolean isStaticText() {
            return staticText != null && staticText;
        }

        /**
         * Unlike setMeasure, false is boxed and stored as FALSE, so a cleared flag is kept as a
         * value rather than as null.
         */
        public void setStaticText(boolean staticText) {
            this.staticText = staticText;
        }

        public boolean isMeasure() {
            return this.measure != null && this.measure;
        }

        /**
         * Stores TRUE or null, never FALSE, so a column that is not a measure carries no value
         * here; isMeasure returns false both when the flag was never set and when it was cleared.
         */
        public void setMeasure(boolean measure) {
            this.measure = measure ? Boolean.TRUE : null;
        }

        /**
         * Only title and style index decide equality; the bar and both flags are ignored.
         */
        @Override
        public boolean isEqualTo(Object obj) {
            if (obj instanceof Column) {
                Column that = (Column) obj;
                return isEqualEachOther(this.title, that.title)
                    && isEqualEachOther(this.style, that.style);
            }
            return false;
        }
    }
    
    /**
     * One grid row: its cells in order, a style index, an optional list of linkage keyword values,
     * and an optional affection source value and text pair.
     */
    public static class Row extends AbstractComparableObject implements IScriptHost{
        private List<Cell> cells=new ArrayList<Cell>();
        private Integer style;
        private List<String> linkage;
        private String affectionSrcValue;
        private String affectionSrcText;
        
        public List<Cell> getCells() {
            return cells;
        }
        
        /**
         * Creates a cell with the given content, appends it to this row and returns it, so the
         * caller can still set its number or style.
         */
        public Cell addOneCell(String content) {
            Cell cell = new Cell();
            cell.setContent(content);
            this.cells.add(cell);
            return cell;
        }

        @Override
        public void setStyleIndex(Integer i) {
            this.style = i;
        }

        @Override
        public Integer getStyleIndex() {
            return this.style;
        }
        
        /**
         * The linkage list starts null and is created on the first add; values are appended as
         * given, duplicates included.
         */
        public void addLinkageKeywordValue(String keywordValue) {
            if (this.linkage == null) {
                this.linkage = new ArrayList<>();
            }
            this.linkage.add(keywordValue);
        }

        /**
         * Value and text are always written together; passing null clears either one.
         */
        public void setAffectionSrc(String value, String text) {
            this.affectionSrcValue = value;
            this.affectionSrcText = text;
        }

        /**
         * Equality uses cells and style only; linkage values and the affection source do not
         * count.
         */
        @Override
        public boolean isEqualTo(Object obj) {
            if (obj instanceof Row) {
                Row that = (Row) obj;
                return isListEqualEachOther(this.cells, that.cells)
                    && isEqualEachOther(this.style, that.style);
            }
            return false;
        }
    }
    
    /**
     * One grid cell: display content, a number string, a style index, and a runtime value.
     */
    public static class Cell extends AbstractComparableObject implements IScriptHost{

        /**
         * Transient, so default Java serialization skips it; it also takes no part in equality.
         */
        private transient Object _value;
        private String content;
        private String number;
        private Integer style;

        public void setValue(Object value) {
            this._value = value;
        }
        
        public Object getValue() {
            return this._value;
        }

        public void setContent(String content) {
            this.content = content;
        }
        
        public String getContent() {
            return this.content;
        }

        public void setNumber(String number) {
            this.number = number;
        }
        
        public String getNumber() {
            return this.number;
        }
        
        @Override
        public void setStyleIndex(Integer i) {
            this.style = i;
        }

        @Override
        public Integer getStyleIndex() {
            return this.style;
        }

        /**
         * Compares content and style only; the number and the runtime value are ignored.
         */
        @Override
        public boolean isEqualTo(Object obj) {
            if (obj instanceof Cell) {
                Cell that = (Cell) obj;
                return isEqualEachOther(this.content, that.content)
                    && isEqualEachOther(this.style, that.style);
            }
            return false;
        }
    }
    
    /**
     * Settings for a bar drawn in a column: lower and upper scope plus three colors, all held as
     * strings with no parsing or checking here.
     */
    public static class Bar {
        private String scopeMin;
        private String scopeMax;
        private String mainColor;
        private String negativeColor;
        private String crossAxisColor;
        
        public void setScopeMin(String value) {
            this.scopeMin = value;
        }
        
        public String getScopeMin() {
            return this.scopeMin;
        }

        public void setScopeMax(String value) {
            this.scopeMax = value;
        }
        
        public String getScopeMax() {
            return this.scopeMax;
        }

        public void setMainColor(String value) {
            this.mainColor = value;
        }
        
        public String getMainColor() {
            return this.mainColor;
        }

        public void setNegativeColor(String value) {
            this.negativeColor = value;
        }
        
        public String getNegativeColor() {
            return this.negativeColor;
        }

        public void setCrossAxisColor(String value) {
            this.crossAxisColor = value;
        }
        
        public String getCrossAxisColor() {
            return this.crossAxisColor;
        }
    }
    
    /**
     * 
     * 脚本宿主
     *
     */
    public interface IScriptHost {
        /**
         * Implemented by Column, Row and Cell so any of them can have its style index assigned or
         * read through one type; null means no index has been set.
         */
        void setStyleIndex(Integer i);
        
        Integer getStyleIndex();
    }

}
