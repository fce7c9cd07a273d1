/*
 * Holds the display settings of a table chart and moves them to and from XML attributes and a flat
 * render map. Settings for global text, column and row headers, and column and row totals live
 * twice: in nested TextStyle, HeaderStyle and TotalConfig objects, and in flat fields named after
 * the same attribute keys. The paired setters write both copies. fromXmlMore fills the nested
 * objects and then calls syncToFlatFields. toXmlMore first calls syncFromFlatFields and then lets
 * the nested objects write themselves. The sort and filter configs are held as plain object
 * fields, and the XML and render-map methods leave them out.
 */
package com.dornemex.abi.core.model.analysis.square.chart.property;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.common.Order;
import com.dornemex.abi.core.model.parser.StyleScriptParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chart property for the table chart type. Every attribute it reads or writes sits on the one node
 * that the base class passes to toXmlMore and fromXmlMore. Name prefixes such as "columnHeader"
 * and "rowTotal" keep the nested objects' attributes apart on that shared node.
 */
public class TableChartProperty extends AbstractChartProperty {

    // ========== 单一样式 ==========
    private String style = "default";

    // ========== 配色/斑马纹 ==========
    private String themeColor;
    /**
     * Primitive flags like this one, and globalBorderShow below, can never be null. So
     * toRenderAttr puts them into the map unconditionally, and toXmlMore passes them boxed to the
     * boolean writer.
     */
    private boolean zebraStripe = true;
    private String zebraStripeColor;

    // ========== 全局边框 ==========
    private String globalBorderMode = "auto";
    private boolean globalBorderShow = true;
    private String globalBorderColor;

    // ========== 全局文本 ==========
    private String globalTextMode = "auto";
    /**
     * Created once and never replaced: fromXml and the setters mutate this instance in place.
     * Being transient, it is skipped by default Java serialization, while the flat global text
     * fields next to it are not.
     */
    private transient TextStyle globalTextStyle = new TextStyle();
    // 平铺字段由 setter 同步写入，getter 返回 globalTextStyle 对象
    private String globalTextFontFamily;
    /**
     * Flat global text fields have no getters. Only the paired setters and syncToFlatFields write
     * them, and only syncFromFlatFields reads them. A null here means "no override", never "clear
     * the nested value".
     */
    private Integer globalTextFontSize;
    private Boolean globalTextBold;
    private Boolean globalTextItalic;
    private String globalTextColor;
    private String globalTextAlign;

    // ========== 展示模式 ==========
    private String displayMode = "flat";
    private boolean autoWrap = false;
    /**
     * Defaults to "auto". fromXmlMore replaces it only when the attribute reads as non-null, so a
     * node without rowHeightMode keeps "auto".
     */
    private String rowHeightMode = "auto";
    /**
     * Nullable heights: when null, toRenderAttr leaves the headerRowHeight and bodyRowHeight keys
     * out of the map entirely, instead of putting a null value.
     */
    private Integer headerRowHeight;
    private Integer bodyRowHeight;

    // ========== 列宽 ==========
    private boolean columnEqualWidth = true;

    // ========== 冻结 ==========
    private String frozenRow = "headerRow";
    /**
     * Nullable count read as an Integer. fromXmlMore assigns it directly, so a node without the
     * attribute replaces an earlier value with whatever the int reader returns for a missing
     * attribute.
     */
    private Integer frozenRowCount;
    /**
     * Defaults to "headerColumn", kept on read when the attribute is absent, the same way
     * frozenRow keeps "headerRow".
     */
    private String frozenColumn = "headerColumn";

    // ========== 行号列 ==========
    private boolean showRowNum = false;
    /**
     * Assigned straight from the reader in fromXmlMore. When null, it is left out of the render
     * map, as is rowNumTitle.
     */
    private String rowNumBasis; // 计算依据
    private String rowNumTitle; // 列标题

    // ========== 分页 ==========
    private boolean paginationEnabled = false;
    /**
     * Primitive with default 20. fromXmlMore reads into an Integer first and assigns only a
     * non-null result, so a node without pageSize keeps 20 rather than unboxing null.
     */
    private int pageSize = 20;

    // ========== 自动滚屏 ==========
    private boolean autoScrollEnabled = false;

    // ========== 列头行头 ==========
    private transient HeaderStyle columnHeaderStyle = new HeaderStyle();
    /**
     * Column and row headers share the HeaderStyle type and start with identical defaults. They
     * differ only by the prefix passed to toXml, fromXml and toRenderAttr.
     */
    private transient HeaderStyle rowHeaderStyle = new HeaderStyle();
    // 平铺字段，与嵌套对象同步
    private String columnHeaderBgColor;
    /**
     * Each flat header field name equals the attribute key that HeaderStyle produces with its
     * prefix. For example, columnHeaderTextBold matches "columnHeader" plus "Text" plus "Bold".
     */
    private String columnHeaderBorderMode;
    /**
     * Boolean wrapper, although HeaderStyle stores borderShow as a primitive, so that null can
     * mean "not set". The setters and syncFromFlatFields skip null before unboxing.
     */
    private Boolean columnHeaderBorderShow;
    private String columnHeaderBorderColor;
    private String columnHeaderWrapMode;
    private String columnHeaderTextMode;
    private String columnHeaderTextFontFamily;
    private Integer columnHeaderTextFontSize;
    private Boolean columnHeaderTextBold;
    private Boolean columnHeaderTextItalic;
    private String columnHeaderTextColor;
    private String columnHeaderTextAlign;
    private String rowHeaderBgColor;
    private String rowHeaderBorderMode;
    private Boolean rowHeaderBorderShow;
    private String rowHeaderBorderColor;
    private String rowHeaderWrapMode;
    private String rowHeaderTextMode;
    private String rowHeaderTextFontFamily;
    private Integer rowHeaderTextFontSize;
    private Boolean rowHeaderTextBold;
    private Boolean rowHeaderTextItalic;
    private String rowHeaderTextColor;
    private String rowHeaderTextAlign;

    // ========== 合计配置 ==========
    private transient TotalConfig columnTotalConfig = new TotalConfig();
    /**
     * The row total starts with position "right", while the column total uses the no-arg
     * constructor and starts with "bottom". A null rowTotalPosition therefore leaves "right" in
     * place in getRowTotalConfig.
     */
    private transient TotalConfig rowTotalConfig = new TotalConfig("right");
    // 列合计平铺字段，与嵌套对象同步
    private String columnTotalPosition;
    /**
     * Flat column total fields follow the same null rule as the header ones. getColumnTotalConfig
     * and syncFromFlatFields copy a value into columnTotalConfig only when it is non-null.
     */
    private Boolean columnTotalGrandTotal;
    private String columnTotalGrandTotalName;
    private String columnTotalGrandTotalBgColor;
    private String columnTotalGrandTotalFontMode;
    private String columnTotalGrandTotalFontFamily;
    private Integer columnTotalGrandTotalFontSize;
    private Boolean columnTotalGrandTotalBold;
    private String columnTotalGrandTotalColor;
    /**
     * Only the column side has a flat "fixed" field. The row TotalConfig still reads and writes
     * its own grandTotalFixed through XML, but no flat field mirrors it.
     */
    private Boolean columnTotalGrandTotalFixed;
    private Boolean columnTotalSubtotal;
    private String columnTotalSubtotalName;
    private String columnTotalSubtotalBgColor;
    private String columnTotalSubtotalFontMode;
    private String columnTotalSubtotalFontFamily;
    private Integer columnTotalSubtotalFontSize;
    private Boolean columnTotalSubtotalBold;
    private String columnTotalSubtotalColor;
    // 行合计平铺字段
    private String rowTotalPosition;
    /**
     * The flat total fields cover name, background, font mode, family, size, bold and colour, but
     * not italic or align. Those two live only in the nested TextStyle objects and travel through
     * their XML methods.
     */
    private Boolean rowTotalGrandTotal;
    private String rowTotalGrandTotalName;
    private String rowTotalGrandTotalBgColor;
    private String rowTotalGrandTotalFontMode;
    private String rowTotalGrandTotalFontFamily;
    private Integer rowTotalGrandTotalFontSize;
    private Boolean rowTotalGrandTotalBold;
    private String rowTotalGrandTotalColor;
    private Boolean rowTotalSubtotal;
    private String rowTotalSubtotalName;
    private String rowTotalSubtotalBgColor;
    private String rowTotalSubtotalFontMode;
    private String rowTotalSubtotalFontFamily;
    private Integer rowTotalSubtotalFontSize;
    private Boolean rowTotalSubtotalBold;
    private String rowTotalSubtotalColor;

    // ========== 表头排序/筛选 ==========
    private HeaderSortConfig headerSortConfig;
    /**
     * Both the sort config and the filter config stay null until a setter supplies one, so callers
     * of the getters must handle null.
     */
    private HeaderFilterConfig headerFilterConfig;

    // ========== Getters and Setters ==========

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    // ========== 配色/斑马纹 ==========

    public String getThemeColor() {
        return themeColor;
    }

    public void setThemeColor(String themeColor) {
        this.themeColor = themeColor;
    }

    public boolean isZebraStripe() {
        return zebraStripe;
    }

    public void setZebraStripe(boolean zebraStripe) {
        this.zebraStripe = zebraStripe;
    }

    public String getZebraStripeColor() {
        return zebraStripeColor;
    }

    public void setZebraStripeColor(String zebraStripeColor) {
        this.zebraStripeColor = zebraStripeColor;
    }

    // ========== 全局边框 ==========

    public String getGlobalBorderMode() {
        return globalBorderMode;
    }

    public void setGlobalBorderMode(String globalBorderMode) {
        this.globalBorderMode = globalBorderMode;
    }

    public boolean isGlobalBorderShow() {
        return globalBorderShow;
    }

    public void setGlobalBorderShow(boolean globalBorderShow) {
        this.globalBorderShow = globalBorderShow;
    }

    public String getGlobalBorderColor() {
        return globalBorderColor;
    }

    public void setGlobalBorderColor(String globalBorderColor) {
        this.globalBorderColor = globalBorderColor;
    }

    // ========== 全局文本 ==========

    public String getGlobalTextMode() {
        return globalTextMode;
    }

    public void setGlobalTextMode(String globalTextMode) {
        this.globalTextMode = globalTextMode;
    }

    /**
     * Returns the live nested object without syncing it from the flat fields. A change made
     * through it, for example setColor("red") while globalTextColor holds "blue", is overwritten
     * back to "blue" by the next syncFromFlatFields in toXmlMore.
     */
    public TextStyle getGlobalTextStyle() {
        return globalTextStyle;
    }

    /**
     * Writes the flat field and the nested TextStyle together, so both stay equal, null included.
     * Passing null here does clear the nested value, unlike syncFromFlatFields.
     */
    public void setGlobalTextFontFamily(String fontFamily) {
        this.globalTextFontFamily = fontFamily;
        this.globalTextStyle.setFontFamily(fontFamily);
    }

    public void setGlobalTextFontSize(Integer fontSize) {
        this.globalTextFontSize = fontSize;
        this.globalTextStyle.setFontSize(fontSize);
    }

    public void setGlobalTextBold(Boolean bold) {
        this.globalTextBold = bold;
        this.globalTextStyle.setBold(bold);
    }

    public void setGlobalTextItalic(Boolean italic) {
        this.globalTextItalic = italic;
        this.globalTextStyle.setItalic(italic);
    }

    public void setGlobalTextColor(String color) {
        this.globalTextColor = color;
        this.globalTextStyle.setColor(color);
    }

    public void setGlobalTextAlign(String align) {
        this.globalTextAlign = align;
        this.globalTextStyle.setAlign(align);
    }

    // ========== 展示模式 ==========

    public String getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(String displayMode) {
        this.displayMode = displayMode;
    }

    public boolean isAutoWrap() {
        return autoWrap;
    }

    public void setAutoWrap(boolean autoWrap) {
        this.autoWrap = autoWrap;
    }

    public String getRowHeightMode() {
        return rowHeightMode;
    }

    public void setRowHeightMode(String rowHeightMode) {
        this.rowHeightMode = rowHeightMode;
    }

    public Integer getHeaderRowHeight() {
        return headerRowHeight;
    }

    public void setHeaderRowHeight(Integer headerRowHeight) {
        this.headerRowHeight = headerRowHeight;
    }

    public Integer getBodyRowHeight() {
        return bodyRowHeight;
    }

    public void setBodyRowHeight(Integer bodyRowHeight) {
        this.bodyRowHeight = bodyRowHeight;
    }

    // ========== 列宽 ==========

    public boolean isColumnEqualWidth() {
        return columnEqualWidth;
    }

    public void setColumnEqualWidth(boolean columnEqualWidth) {
        this.columnEqualWidth = columnEqualWidth;
    }

    // ========== 冻结 ==========

    public String getFrozenRow() {
        return frozenRow;
    }

    public void setFrozenRow(String frozenRow) {
        this.frozenRow = frozenRow;
    }

    public Integer getFrozenRowCount() {
        return frozenRowCount;
    }

    public void setFrozenRowCount(Integer frozenRowCount) {
        this.frozenRowCount = frozenRowCount;
    }

    public String getFrozenColumn() {
        return frozenColumn;
    }

    public void setFrozenColumn(String frozenColumn) {
        this.frozenColumn = frozenColumn;
    }

    // ========== 行号列 ==========

    public boolean isShowRowNum() {
        return showRowNum;
    }

    public void setShowRowNum(boolean showRowNum) {
        this.showRowNum = showRowNum;
    }

    // ========== 分页 ==========

    public boolean isPaginationEnabled() {
        return paginationEnabled;
    }

    public void setPaginationEnabled(boolean paginationEnabled) {
        this.paginationEnabled = paginationEnabled;
    }

    public int getPageSize() {
        return pageSize;
    }

    /**
     * No range check: zero or negative values are stored as given and reach both the XML attribute
     * and the render map unchanged.
     */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public boolean isAutoScrollEnabled() {
        return autoScrollEnabled;
    }

    public void setAutoScrollEnabled(boolean autoScrollEnabled) {
        this.autoScrollEnabled = autoScrollEnabled;
    }

    // ========== 行号列选项 ==========

    public String getRowNumBasis() {
        return rowNumBasis;
    }

    public void setRowNumBasis(String rowNumBasis) {
        this.rowNumBasis = rowNumBasis;
    }

    public String getRowNumTitle() {
        return rowNumTitle;
    }

    public void setRowNumTitle(String rowNumTitle) {
        this.rowNumTitle = rowNumTitle;
    }

    // ========== 列头/行头 ==========

    public HeaderStyle getColumnHeaderStyle() {
        // Returns the live HeaderStyle as is. No sync step runs here, unlike getColumnTotalConfig,
        // so it reflects only what setters and fromXml have written into it.
        return columnHeaderStyle;
    }

    public HeaderStyle getRowHeaderStyle() {
        // Same rule as the column header getter: the row header object is returned without pulling
        // in flat values first.
        return rowHeaderStyle;
    }

    /**
     * Each header setter stores the argument in its flat field and pushes the same value into the
     * nested HeaderStyle, or into its TextStyle for text properties. A null therefore clears both
     * copies.
     */
    public void setColumnHeaderBgColor(String bgColor) {
        this.columnHeaderBgColor = bgColor;
        this.columnHeaderStyle.setBgColor(bgColor);
    }

    public void setColumnHeaderBorderMode(String borderMode) {
        this.columnHeaderBorderMode = borderMode;
        this.columnHeaderStyle.setBorderMode(borderMode);
    }

    public void setColumnHeaderBorderShow(Boolean borderShow) {
        this.columnHeaderBorderShow = borderShow;
        // The guard is needed because HeaderStyle.setBorderShow takes a primitive boolean, and
        // unboxing null would throw NullPointerException. With null, the flat field is cleared but
        // the nested flag keeps its previous value.
        if (borderShow != null) this.columnHeaderStyle.setBorderShow(borderShow);
    }

    public void setColumnHeaderBorderColor(String borderColor) {
        this.columnHeaderBorderColor = borderColor;
        this.columnHeaderStyle.setBorderColor(borderColor);
    }

    public void setColumnHeaderWrapMode(String wrapMode) {
        this.columnHeaderWrapMode = wrapMode;
        this.columnHeaderStyle.setWrapMode(wrapMode);
    }

    public void setColumnHeaderTextMode(String textMode) {
        this.columnHeaderTextMode = textMode;
        this.columnHeaderStyle.setTextMode(textMode);
    }

    /**
     * The text setters reach the nested TextStyle through getTextStyle. TextStyle takes wrapper
     * types, so null passes through unguarded and clears the nested value.
     */
    public void setColumnHeaderTextFontFamily(String fontFamily) {
        this.columnHeaderTextFontFamily = fontFamily;
        this.columnHeaderStyle.getTextStyle().setFontFamily(fontFamily);
    }

    public void setColumnHeaderTextFontSize(Integer fontSize) {
        this.columnHeaderTextFontSize = fontSize;
        this.columnHeaderStyle.getTextStyle().setFontSize(fontSize);
    }

    public void setColumnHeaderTextBold(Boolean bold) {
        this.columnHeaderTextBold = bold;
        this.columnHeaderStyle.getTextStyle().setBold(bold);
    }

    public void setColumnHeaderTextItalic(Boolean italic) {
        this.columnHeaderTextItalic = italic;
        this.columnHeaderStyle.getTextStyle().setItalic(italic);
    }

    public void setColumnHeaderTextColor(String color) {
        this.columnHeaderTextColor = color;
        this.columnHeaderStyle.getTextStyle().setColor(color);
    }

    public void setColumnHeaderTextAlign(String align) {
        this.columnHeaderTextAlign = align;
        this.columnHeaderStyle.getTextStyle().setAlign(align);
    }

    public void setRowHeaderBgColor(String bgColor) {
        this.rowHeaderBgColor = bgColor;
        this.rowHeaderStyle.setBgColor(bgColor);
    }

    public void setRowHeaderBorderMode(String borderMode) {
        this.rowHeaderBorderMode = borderMode;
        this.rowHeaderStyle.setBorderMode(borderMode);
    }

    public void setRowHeaderBorderShow(Boolean borderShow) {
        this.rowHeaderBorderShow = borderShow;
        // Same unboxing guard as the column header: a null borderShow only clears the flat field.
        if (borderShow != null) this.rowHeaderStyle.setBorderShow(borderShow);
    }

    public void setRowHeaderBorderColor(String borderColor) {
        this.rowHeaderBorderColor = borderColor;
        this.rowHeaderStyle.setBorderColor(borderColor);
    }

    public void setRowHeaderWrapMode(String wrapMode) {
        this.rowHeaderWrapMode = wrapMode;
        this.rowHeaderStyle.setWrapMode(wrapMode);
    }

    public void setRowHeaderTextMode(String textMode) {
        this.rowHeaderTextMode = textMode;
        this.rowHeaderStyle.setTextMode(textMode);
    }

    public void setRowHeaderTextFontFamily(String fontFamily) {
        this.rowHeaderTextFontFamily = fontFamily;
        this.rowHeaderStyle.getTextStyle().setFontFamily(fontFamily);
    }

    public void setRowHeaderTextFontSize(Integer fontSize) {
        this.rowHeaderTextFontSize = fontSize;
        this.rowHeaderStyle.getTextStyle().setFontSize(fontSize);
    }

    public void setRowHeaderTextBold(Boolean bold) {
        this.rowHeaderTextBold = bold;
        this.rowHeaderStyle.getTextStyle().setBold(bold);
    }

    public void setRowHeaderTextItalic(Boolean italic) {
        this.rowHeaderTextItalic = italic;
        this.rowHeaderStyle.getTextStyle().setItalic(italic);
    }

    public void setRowHeaderTextColor(String color) {
        this.rowHeaderTextColor = color;
        this.rowHeaderStyle.getTextStyle().setColor(color);
    }

    public void setRowHeaderTextAlign(String align) {
        this.rowHeaderTextAlign = align;
        this.rowHeaderStyle.getTextStyle().setAlign(align);
    }

    // ========== 合计配置 ==========

    public TotalConfig getColumnTotalConfig() {
        // Pulls non-null flat values into the nested config before returning it, so the flat side
        // wins where it is set. Example: with columnTotalPosition "top" and nested position
        // "bottom", the result has "top". With columnTotalPosition null, it keeps "bottom".
        if (columnTotalPosition != null) columnTotalConfig.setPosition(columnTotalPosition);
        if (columnTotalGrandTotal != null) columnTotalConfig.setGrandTotal(columnTotalGrandTotal);
        if (columnTotalGrandTotalName != null) columnTotalConfig.setGrandTotalName(columnTotalGrandTotalName);
        if (columnTotalGrandTotalBgColor != null) columnTotalConfig.setGrandTotalBgColor(columnTotalGrandTotalBgColor);
        if (columnTotalGrandTotalFontMode != null) columnTotalConfig.setGrandTotalFontMode(columnTotalGrandTotalFontMode);
        if (columnTotalGrandTotalFontFamily != null) columnTotalConfig.getGrandTotalTextStyle().setFontFamily(columnTotalGrandTotalFontFamily);
        if (columnTotalGrandTotalFontSize != null) columnTotalConfig.getGrandTotalTextStyle().setFontSize(columnTotalGrandTotalFontSize);
        if (columnTotalGrandTotalBold != null) columnTotalConfig.getGrandTotalTextStyle().setBold(columnTotalGrandTotalBold);
        if (columnTotalGrandTotalColor != null) columnTotalConfig.getGrandTotalTextStyle().setColor(columnTotalGrandTotalColor);
        if (columnTotalGrandTotalFixed != null) columnTotalConfig.setGrandTotalFixed(columnTotalGrandTotalFixed);
        if (columnTotalSubtotal != null) columnTotalConfig.setSubtotal(columnTotalSubtotal);
        if (columnTotalSubtotalName != null) columnTotalConfig.setSubtotalName(columnTotalSubtotalName);
        if (columnTotalSubtotalBgColor != null) columnTotalConfig.setSubtotalBgColor(columnTotalSubtotalBgColor);
        if (columnTotalSubtotalFontMode != null) columnTotalConfig.setSubtotalFontMode(columnTotalSubtotalFontMode);
        if (columnTotalSubtotalFontFamily != null) columnTotalConfig.getSubtotalTextStyle().setFontFamily(columnTotalSubtotalFontFamily);
        if (columnTotalSubtotalFontSize != null) columnTotalConfig.getSubtotalTextStyle().setFontSize(columnTotalSubtotalFontSize);
        if (columnTotalSubtotalBold != null) columnTotalConfig.getSubtotalTextStyle().setBold(columnTotalSubtotalBold);
        if (columnTotalSubtotalColor != null) columnTotalConfig.getSubtotalTextStyle().setColor(columnTotalSubtotalColor);
        // The returned object is the live instance held by this property, so later edits through
        // it persist until a non-null flat value overwrites them on the next call.
        return columnTotalConfig;
    }

    public TotalConfig getRowTotalConfig() {
        // Row variant of the same merge. The grand total fixed flag is not merged here, because no
        // row flat field exists for it.
        if (rowTotalPosition != null) rowTotalConfig.setPosition(rowTotalPosition);
        if (rowTotalGrandTotal != null) rowTotalConfig.setGrandTotal(rowTotalGrandTotal);
        if (rowTotalGrandTotalName != null) rowTotalConfig.setGrandTotalName(rowTotalGrandTotalName);
        if (rowTotalGrandTotalBgColor != null) rowTotalConfig.setGrandTotalBgColor(rowTotalGrandTotalBgColor);
        if (rowTotalGrandTotalFontMode != null) rowTotalConfig.setGrandTotalFontMode(rowTotalGrandTotalFontMode);
        if (rowTotalGrandTotalFontFamily != null) rowTotalConfig.getGrandTotalTextStyle().setFontFamily(rowTotalGrandTotalFontFamily);
        if (rowTotalGrandTotalFontSize != null) rowTotalConfig.getGrandTotalTextStyle().setFontSize(rowTotalGrandTotalFontSize);
        if (rowTotalGrandTotalBold != null) rowTotalConfig.getGrandTotalTextStyle().setBold(rowTotalGrandTotalBold);
        if (rowTotalGrandTotalColor != null) rowTotalConfig.getGrandTotalTextStyle().setColor(rowTotalGrandTotalColor);
        if (rowTotalSubtotal != null) rowTotalConfig.setSubtotal(rowTotalSubtotal);
        if (rowTotalSubtotalName != null) rowTotalConfig.setSubtotalName(rowTotalSubtotalName);
        if (rowTotalSubtotalBgColor != null) rowTotalConfig.setSubtotalBgColor(rowTotalSubtotalBgColor);
        if (rowTotalSubtotalFontMode != null) rowTotalConfig.setSubtotalFontMode(rowTotalSubtotalFontMode);
        if (rowTotalSubtotalFontFamily != null) rowTotalConfig.getSubtotalTextStyle().setFontFamily(rowTotalSubtotalFontFamily);
        if (rowTotalSubtotalFontSize != null) rowTotalConfig.getSubtotalTextStyle().setFontSize(rowTotalSubtotalFontSize);
        if (rowTotalSubtotalBold != null) rowTotalConfig.getSubtotalTextStyle().setBold(rowTotalSubtotalBold);
        if (rowTotalSubtotalColor != null) rowTotalConfig.getSubtotalTextStyle().setColor(rowTotalSubtotalColor);
        // Returns the live rowTotalConfig. Its position stays at the constructor's "right" unless
        // a non-null flat value or fromXml changes it.
        return rowTotalConfig;
    }

    // ========== 列合计 Setters（委托嵌套） ==========

    public void setColumnTotalPosition(String position) { this.columnTotalPosition = position; this.columnTotalConfig.setPosition(position); }
    /**
     * The null guard protects the primitive setGrandTotal from unboxing null. A null argument
     * clears only the flat field, and the nested flag stays as it was.
     */
    public void setColumnTotalGrandTotal(Boolean grandTotal) { this.columnTotalGrandTotal = grandTotal; if (grandTotal != null) this.columnTotalConfig.setGrandTotal(grandTotal); }
    public void setColumnTotalGrandTotalName(String name) { this.columnTotalGrandTotalName = name; this.columnTotalConfig.setGrandTotalName(name); }
    public void setColumnTotalGrandTotalBgColor(String bgColor) { this.columnTotalGrandTotalBgColor = bgColor; this.columnTotalConfig.setGrandTotalBgColor(bgColor); }
    public void setColumnTotalGrandTotalFontMode(String fontMode) { this.columnTotalGrandTotalFontMode = fontMode; this.columnTotalConfig.setGrandTotalFontMode(fontMode); }
    public void setColumnTotalGrandTotalFontFamily(String fontFamily) { this.columnTotalGrandTotalFontFamily = fontFamily; this.columnTotalConfig.getGrandTotalTextStyle().setFontFamily(fontFamily); }
    public void setColumnTotalGrandTotalFontSize(Integer fontSize) { this.columnTotalGrandTotalFontSize = fontSize; this.columnTotalConfig.getGrandTotalTextStyle().setFontSize(fontSize); }
    /**
     * Bold goes to the nested TextStyle, whose setter takes a Boolean, so no guard is needed and
     * null clears the nested value.
     */
    public void setColumnTotalGrandTotalBold(Boolean bold) { this.columnTotalGrandTotalBold = bold; this.columnTotalConfig.getGrandTotalTextStyle().setBold(bold); }
    public void setColumnTotalGrandTotalColor(String color) { this.columnTotalGrandTotalColor = color; this.columnTotalConfig.getGrandTotalTextStyle().setColor(color); }
    /**
     * Guarded for the same unboxing reason as setColumnTotalGrandTotal, because
     * TotalConfig.setSubtotal takes a primitive.
     */
    public void setColumnTotalSubtotal(Boolean subtotal) { this.columnTotalSubtotal = subtotal; if (subtotal != null) this.columnTotalConfig.setSubtotal(subtotal); }
    public void setColumnTotalSubtotalName(String name) { this.columnTotalSubtotalName = name; this.columnTotalConfig.setSubtotalName(name); }
    public void setColumnTotalSubtotalBgColor(String bgColor) { this.columnTotalSubtotalBgColor = bgColor; this.columnTotalConfig.setSubtotalBgColor(bgColor); }
    public void setColumnTotalSubtotalFontMode(String fontMode) { this.columnTotalSubtotalFontMode = fontMode; this.columnTotalConfig.setSubtotalFontMode(fontMode); }
    public void setColumnTotalSubtotalFontFamily(String fontFamily) { this.columnTotalSubtotalFontFamily = fontFamily; this.columnTotalConfig.getSubtotalTextStyle().setFontFamily(fontFamily); }
    public void setColumnTotalSubtotalFontSize(Integer fontSize) { this.columnTotalSubtotalFontSize = fontSize; this.columnTotalConfig.getSubtotalTextStyle().setFontSize(fontSize); }
    public void setColumnTotalSubtotalBold(Boolean bold) { this.columnTotalSubtotalBold = bold; this.columnTotalConfig.getSubtotalTextStyle().setBold(bold); }
    public void setColumnTotalSubtotalColor(String color) { this.columnTotalSubtotalColor = color; this.columnTotalConfig.getSubtotalTextStyle().setColor(color); }

    // ========== 行合计 Setters（委托嵌套） ==========

    public void setRowTotalPosition(String position) { this.rowTotalPosition = position; this.rowTotalConfig.setPosition(position); }
    /**
     * Row counterpart of the guarded grand total setter: with null, rowTotalConfig keeps its
     * current grandTotal flag.
     */
    public void setRowTotalGrandTotal(Boolean grandTotal) { this.rowTotalGrandTotal = grandTotal; if (grandTotal != null) this.rowTotalConfig.setGrandTotal(grandTotal); }
    public void setRowTotalGrandTotalName(String name) { this.rowTotalGrandTotalName = name; this.rowTotalConfig.setGrandTotalName(name); }
    public void setRowTotalGrandTotalBgColor(String bgColor) { this.rowTotalGrandTotalBgColor = bgColor; this.rowTotalConfig.setGrandTotalBgColor(bgColor); }
    public void setRowTotalGrandTotalFontMode(String fontMode) { this.rowTotalGrandTotalFontMode = fontMode; this.rowTotalConfig.setGrandTotalFontMode(fontMode); }
    public void setRowTotalGrandTotalFontFamily(String fontFamily) { this.rowTotalGrandTotalFontFamily = fontFamily; this.rowTotalConfig.getGrandTotalTextStyle().setFontFamily(fontFamily); }
    public void setRowTotalGrandTotalFontSize(Integer fontSize) { this.rowTotalGrandTotalFontSize = fontSize; this.rowTotalConfig.getGrandTotalTextStyle().setFontSize(fontSize); }
    public void setRowTotalGrandTotalBold(Boolean bold) { this.rowTotalGrandTotalBold = bold; this.rowTotalConfig.getGrandTotalTextStyle().setBold(bold); }
    public void setRowTotalGrandTotalColor(String color) { this.rowTotalGrandTotalColor = color; this.rowTotalConfig.getGrandTotalTextStyle().setColor(color); }
    /**
     * Guarded like the other primitive-backed total flags, so null leaves rowTotalConfig's
     * subtotal flag unchanged.
     */
    public void setRowTotalSubtotal(Boolean subtotal) { this.rowTotalSubtotal = subtotal; if (subtotal != null) this.rowTotalConfig.setSubtotal(subtotal); }
    public void setRowTotalSubtotalName(String name) { this.rowTotalSubtotalName = name; this.rowTotalConfig.setSubtotalName(name); }
    public void setRowTotalSubtotalBgColor(String bgColor) { this.rowTotalSubtotalBgColor = bgColor; this.rowTotalConfig.setSubtotalBgColor(bgColor); }
    public void setRowTotalSubtotalFontMode(String fontMode) { this.rowTotalSubtotalFontMode = fontMode; this.rowTotalConfig.setSubtotalFontMode(fontMode); }
    public void setRowTotalSubtotalFontFamily(String fontFamily) { this.rowTotalSubtotalFontFamily = fontFamily; this.rowTotalConfig.getSubtotalTextStyle().setFontFamily(fontFamily); }
    public void setRowTotalSubtotalFontSize(Integer fontSize) { this.rowTotalSubtotalFontSize = fontSize; this.rowTotalConfig.getSubtotalTextStyle().setFontSize(fontSize); }
    public void setRowTotalSubtotalBold(Boolean bold) { this.rowTotalSubtotalBold = bold; this.rowTotalConfig.getSubtotalTextStyle().setBold(bold); }
    public void setRowTotalSubtotalColor(String color) { this.rowTotalSubtotalColor = color; this.rowTotalConfig.getSubtotalTextStyle().setColor(color); }

    public HeaderSortConfig getHeaderSortConfig() {
        // May return null, since the field starts unset and fromXmlMore never assigns it.
        return headerSortConfig;
    }

    public void setHeaderSortConfig(HeaderSortConfig headerSortConfig) {
        this.headerSortConfig = headerSortConfig;
    }

    public HeaderFilterConfig getHeaderFilterConfig() {
        return headerFilterConfig;
    }

    public void setHeaderFilterConfig(HeaderFilterConfig headerFilterConfig) {
        this.headerFilterConfig = headerFilterConfig;
    }

    /**
     * Tells the style script parser to treat this property as the Table type.
     */
    @Override
    public StyleScriptParser.Type getStyleScriptParserType() {
        return StyleScriptParser.Type.Table;
    }

    // ========== 平铺字段 ↔ 嵌套 sync ==========

    /** 将嵌套对象的值同步到平铺字段（fromXml 后调用） */
    public void syncToFlatFields() {
        // 全局文本
        globalTextFontFamily = globalTextStyle.getFontFamily();
        // Copies nested values into the flat fields with no null checks, so afterwards each flat
        // field equals its nested source, nulls included. That is the reverse of
        // syncFromFlatFields, which skips nulls.
        globalTextFontSize = globalTextStyle.getFontSize();
        globalTextBold = globalTextStyle.getBold();
        globalTextItalic = globalTextStyle.getItalic();
        globalTextColor = globalTextStyle.getColor();
        globalTextAlign = globalTextStyle.getAlign();
        // 列头
        columnHeaderBgColor = columnHeaderStyle.getBgColor();
        columnHeaderBorderMode = columnHeaderStyle.getBorderMode();
        // isBorderShow returns a primitive, so after this sync the flat Boolean is never null,
        // even if it was null before. The same holds for the flat total flags below.
        columnHeaderBorderShow = columnHeaderStyle.isBorderShow();
        columnHeaderBorderColor = columnHeaderStyle.getBorderColor();
        columnHeaderWrapMode = columnHeaderStyle.getWrapMode();
        columnHeaderTextMode = columnHeaderStyle.getTextMode();
        columnHeaderTextFontFamily = columnHeaderStyle.getTextStyle().getFontFamily();
        columnHeaderTextFontSize = columnHeaderStyle.getTextStyle().getFontSize();
        columnHeaderTextBold = columnHeaderStyle.getTextStyle().getBold();
        columnHeaderTextItalic = columnHeaderStyle.getTextStyle().getItalic();
        columnHeaderTextColor = columnHeaderStyle.getTextStyle().getColor();
        columnHeaderTextAlign = columnHeaderStyle.getTextStyle().getAlign();
        // 行头
        rowHeaderBgColor = rowHeaderStyle.getBgColor();
        rowHeaderBorderMode = rowHeaderStyle.getBorderMode();
        rowHeaderBorderShow = rowHeaderStyle.isBorderShow();
        rowHeaderBorderColor = rowHeaderStyle.getBorderColor();
        rowHeaderWrapMode = rowHeaderStyle.getWrapMode();
        rowHeaderTextMode = rowHeaderStyle.getTextMode();
        rowHeaderTextFontFamily = rowHeaderStyle.getTextStyle().getFontFamily();
        rowHeaderTextFontSize = rowHeaderStyle.getTextStyle().getFontSize();
        rowHeaderTextBold = rowHeaderStyle.getTextStyle().getBold();
        rowHeaderTextItalic = rowHeaderStyle.getTextStyle().getItalic();
        rowHeaderTextColor = rowHeaderStyle.getTextStyle().getColor();
        rowHeaderTextAlign = rowHeaderStyle.getTextStyle().getAlign();
        // 列合计
        columnTotalPosition = columnTotalConfig.getPosition();
        // Autoboxed from a primitive. After a sync, getColumnTotalConfig always re-applies this
        // flag, which matches the nested value it came from.
        columnTotalGrandTotal = columnTotalConfig.isGrandTotal();
        columnTotalGrandTotalName = columnTotalConfig.getGrandTotalName();
        columnTotalGrandTotalBgColor = columnTotalConfig.getGrandTotalBgColor();
        columnTotalGrandTotalFontMode = columnTotalConfig.getGrandTotalFontMode();
        columnTotalGrandTotalFontFamily = columnTotalConfig.getGrandTotalTextStyle().getFontFamily();
        columnTotalGrandTotalFontSize = columnTotalConfig.getGrandTotalTextStyle().getFontSize();
        columnTotalGrandTotalBold = columnTotalConfig.getGrandTotalTextStyle().getBold();
        columnTotalGrandTotalColor = columnTotalConfig.getGrandTotalTextStyle().getColor();
        columnTotalGrandTotalFixed = columnTotalConfig.isGrandTotalFixed();
        columnTotalSubtotal = columnTotalConfig.isSubtotal();
        columnTotalSubtotalName = columnTotalConfig.getSubtotalName();
        columnTotalSubtotalBgColor = columnTotalConfig.getSubtotalBgColor();
        columnTotalSubtotalFontMode = columnTotalConfig.getSubtotalFontMode();
        columnTotalSubtotalFontFamily = columnTotalConfig.getSubtotalTextStyle().getFontFamily();
        columnTotalSubtotalFontSize = columnTotalConfig.getSubtotalTextStyle().getFontSize();
        columnTotalSubtotalBold = columnTotalConfig.getSubtotalTextStyle().getBold();
        columnTotalSubtotalColor = columnTotalConfig.getSubtotalTextStyle().getColor();
        // 行合计
        rowTotalPosition = rowTotalConfig.getPosition();
        // The row total sync copies the same set of values as the column one, except for the fixed
        // flag, which has no row flat field.
        rowTotalGrandTotal = rowTotalConfig.isGrandTotal();
        rowTotalGrandTotalName = rowTotalConfig.getGrandTotalName();
        rowTotalGrandTotalBgColor = rowTotalConfig.getGrandTotalBgColor();
        rowTotalGrandTotalFontMode = rowTotalConfig.getGrandTotalFontMode();
        rowTotalGrandTotalFontFamily = rowTotalConfig.getGrandTotalTextStyle().getFontFamily();
        rowTotalGrandTotalFontSize = rowTotalConfig.getGrandTotalTextStyle().getFontSize();
        rowTotalGrandTotalBold = rowTotalConfig.getGrandTotalTextStyle().getBold();
        rowTotalGrandTotalColor = rowTotalConfig.getGrandTotalTextStyle().getColor();
        rowTotalSubtotal = rowTotalConfig.isSubtotal();
        rowTotalSubtotalName = rowTotalConfig.getSubtotalName();
        rowTotalSubtotalBgColor = rowTotalConfig.getSubtotalBgColor();
        rowTotalSubtotalFontMode = rowTotalConfig.getSubtotalFontMode();
        rowTotalSubtotalFontFamily = rowTotalConfig.getSubtotalTextStyle().getFontFamily();
        rowTotalSubtotalFontSize = rowTotalConfig.getSubtotalTextStyle().getFontSize();
        rowTotalSubtotalBold = rowTotalConfig.getSubtotalTextStyle().getBold();
        rowTotalSubtotalColor = rowTotalConfig.getSubtotalTextStyle().getColor();
    }

    /** 将平铺字段的值同步到嵌套对象（toXml 前调用） */
    public void syncFromFlatFields() {
        // 全局文本
        if (globalTextFontFamily != null) globalTextStyle.setFontFamily(globalTextFontFamily);
        // Only non-null flat values are copied, so a null flat field never clears a nested value.
        // Example: columnHeaderBgColor null with a nested bgColor of "#eee" leaves "#eee" in
        // place.
        if (globalTextFontSize != null) globalTextStyle.setFontSize(globalTextFontSize);
        if (globalTextBold != null) globalTextStyle.setBold(globalTextBold);
        if (globalTextItalic != null) globalTextStyle.setItalic(globalTextItalic);
        if (globalTextColor != null) globalTextStyle.setColor(globalTextColor);
        if (globalTextAlign != null) globalTextStyle.setAlign(globalTextAlign);
        // 列头
        if (columnHeaderBgColor != null) columnHeaderStyle.setBgColor(columnHeaderBgColor);
        if (columnHeaderBorderMode != null) columnHeaderStyle.setBorderMode(columnHeaderBorderMode);
        // Unboxing here is guarded by the null check, so the primitive HeaderStyle.setBorderShow
        // never sees null.
        if (columnHeaderBorderShow != null) columnHeaderStyle.setBorderShow(columnHeaderBorderShow);
        if (columnHeaderBorderColor != null) columnHeaderStyle.setBorderColor(columnHeaderBorderColor);
        if (columnHeaderWrapMode != null) columnHeaderStyle.setWrapMode(columnHeaderWrapMode);
        if (columnHeaderTextMode != null) columnHeaderStyle.setTextMode(columnHeaderTextMode);
        if (columnHeaderTextFontFamily != null) columnHeaderStyle.getTextStyle().setFontFamily(columnHeaderTextFontFamily);
        if (columnHeaderTextFontSize != null) columnHeaderStyle.getTextStyle().setFontSize(columnHeaderTextFontSize);
        if (columnHeaderTextBold != null) columnHeaderStyle.getTextStyle().setBold(columnHeaderTextBold);
        if (columnHeaderTextItalic != null) columnHeaderStyle.getTextStyle().setItalic(columnHeaderTextItalic);
        if (columnHeaderTextColor != null) columnHeaderStyle.getTextStyle().setColor(columnHeaderTextColor);
        if (columnHeaderTextAlign != null) columnHeaderStyle.getTextStyle().setAlign(columnHeaderTextAlign);
        // 行头
        if (rowHeaderBgColor != null) rowHeaderStyle.setBgColor(rowHeaderBgColor);
        if (rowHeaderBorderMode != null) rowHeaderStyle.setBorderMode(rowHeaderBorderMode);
        if (rowHeaderBorderShow != null) rowHeaderStyle.setBorderShow(rowHeaderBorderShow);
        if (rowHeaderBorderColor != null) rowHeaderStyle.setBorderColor(rowHeaderBorderColor);
        if (rowHeaderWrapMode != null) rowHeaderStyle.setWrapMode(rowHeaderWrapMode);
        if (rowHeaderTextMode != null) rowHeaderStyle.setTextMode(rowHeaderTextMode);
        if (rowHeaderTextFontFamily != null) rowHeaderStyle.getTextStyle().setFontFamily(rowHeaderTextFontFamily);
        if (rowHeaderTextFontSize != null) rowHeaderStyle.getTextStyle().setFontSize(rowHeaderTextFontSize);
        if (rowHeaderTextBold != null) rowHeaderStyle.getTextStyle().setBold(rowHeaderTextBold);
        if (rowHeaderTextItalic != null) rowHeaderStyle.getTextStyle().setItalic(rowHeaderTextItalic);
        if (rowHeaderTextColor != null) rowHeaderStyle.getTextStyle().setColor(rowHeaderTextColor);
        if (rowHeaderTextAlign != null) rowHeaderStyle.getTextStyle().setAlign(rowHeaderTextAlign);
        // 列合计
        if (columnTotalPosition != null) columnTotalConfig.setPosition(columnTotalPosition);
        // Total flags are copied back only when non-null. Because syncToFlatFields fills them from
        // primitives, they are non-null after any fromXmlMore.
        if (columnTotalGrandTotal != null) columnTotalConfig.setGrandTotal(columnTotalGrandTotal);
        if (columnTotalGrandTotalName != null) columnTotalConfig.setGrandTotalName(columnTotalGrandTotalName);
        if (columnTotalGrandTotalBgColor != null) columnTotalConfig.setGrandTotalBgColor(columnTotalGrandTotalBgColor);
        if (columnTotalGrandTotalFontMode != null) columnTotalConfig.setGrandTotalFontMode(columnTotalGrandTotalFontMode);
        if (columnTotalGrandTotalFontFamily != null) columnTotalConfig.getGrandTotalTextStyle().setFontFamily(columnTotalGrandTotalFontFamily);
        if (columnTotalGrandTotalFontSize != null) columnTotalConfig.getGrandTotalTextStyle().setFontSize(columnTotalGrandTotalFontSize);
        if (columnTotalGrandTotalBold != null) columnTotalConfig.getGrandTotalTextStyle().setBold(columnTotalGrandTotalBold);
        if (columnTotalGrandTotalColor != null) columnTotalConfig.getGrandTotalTextStyle().setColor(columnTotalGrandTotalColor);
        if (columnTotalGrandTotalFixed != null) columnTotalConfig.setGrandTotalFixed(columnTotalGrandTotalFixed);
        if (columnTotalSubtotal != null) columnTotalConfig.setSubtotal(columnTotalSubtotal);
        if (columnTotalSubtotalBgColor != null) columnTotalConfig.setSubtotalBgColor(columnTotalSubtotalBgColor);
        if (columnTotalSubtotalFontMode != null) columnTotalConfig.setSubtotalFontMode(columnTotalSubtotalFontMode);
        if (columnTotalSubtotalFontFamily != null) columnTotalConfig.getSubtotalTextStyle().setFontFamily(columnTotalSubtotalFontFamily);
        if (columnTotalSubtotalFontSize != null) columnTotalConfig.getSubtotalTextStyle().setFontSize(columnTotalSubtotalFontSize);
        if (columnTotalSubtotalBold != null) columnTotalConfig.getSubtotalTextStyle().setBold(columnTotalSubtotalBold);
        if (columnTotalSubtotalColor != null) columnTotalConfig.getSubtotalTextStyle().setColor(columnTotalSubtotalColor);
        // 行合计
        if (rowTotalPosition != null) rowTotalConfig.setPosition(rowTotalPosition);
        // Row totals are copied back with the same null rule. Position stays "right" when
        // rowTotalPosition is null.
        if (rowTotalGrandTotal != null) rowTotalConfig.setGrandTotal(rowTotalGrandTotal);
        if (rowTotalGrandTotalName != null) rowTotalConfig.setGrandTotalName(rowTotalGrandTotalName);
        if (rowTotalGrandTotalBgColor != null) rowTotalConfig.setGrandTotalBgColor(rowTotalGrandTotalBgColor);
        if (rowTotalGrandTotalFontMode != null) rowTotalConfig.setGrandTotalFontMode(rowTotalGrandTotalFontMode);
        if (rowTotalGrandTotalFontFamily != null) rowTotalConfig.getGrandTotalTextStyle().setFontFamily(rowTotalGrandTotalFontFamily);
        if (rowTotalGrandTotalFontSize != null) rowTotalConfig.getGrandTotalTextStyle().setFontSize(rowTotalGrandTotalFontSize);
        if (rowTotalGrandTotalBold != null) rowTotalConfig.getGrandTotalTextStyle().setBold(rowTotalGrandTotalBold);
        if (rowTotalGrandTotalColor != null) rowTotalConfig.getGrandTotalTextStyle().setColor(rowTotalGrandTotalColor);
        if (rowTotalSubtotal != null) rowTotalConfig.setSubtotal(rowTotalSubtotal);
        if (rowTotalSubtotalBgColor != null) rowTotalConfig.setSubtotalBgColor(rowTotalSubtotalBgColor);
        if (rowTotalSubtotalFontMode != null) rowTotalConfig.setSubtotalFontMode(rowTotalSubtotalFontMode);
        if (rowTotalSubtotalFontFamily != null) rowTotalConfig.getSubtotalTextStyle().setFontFamily(rowTotalSubtotalFontFamily);
        if (rowTotalSubtotalFontSize != null) rowTotalConfig.getSubtotalTextStyle().setFontSize(rowTotalSubtotalFontSize);
        if (rowTotalSubtotalBold != null) rowTotalConfig.getSubtotalTextStyle().setBold(rowTotalSubtotalBold);
        if (rowTotalSubtotalColor != null) rowTotalConfig.getSubtotalTextStyle().setColor(rowTotalSubtotalColor);
    }

    @Override
    protected void toXmlMore(IXmlElement node) {
        // Runs first so that values held only in the flat fields reach the nested objects before
        // those objects write their attributes. Without it, the nested toXml calls below could
        // write older values.
        syncFromFlatFields();
        XmlUtil.writeAttrWhenExist(node, "style", this.style);
        // 配色/斑马纹
        XmlUtil.writeAttrWhenExist(node, "themeColor", this.themeColor);
        // Boxed primitives go to the boolean writer, so zebraStripe, globalBorderShow and the
        // other primitive flags are always passed a value, never null.
        XmlUtil.writeAttrBoolWhenExist(node, "zebraStripe", this.zebraStripe);
        XmlUtil.writeAttrWhenExist(node, "zebraStripeColor", this.zebraStripeColor);
        // 全局边框
        XmlUtil.writeAttrWhenExist(node, "globalBorderMode", this.globalBorderMode);
        XmlUtil.writeAttrBoolWhenExist(node, "globalBorderShow", this.globalBorderShow);
        XmlUtil.writeAttrWhenExist(node, "globalBorderColor", this.globalBorderColor);
        // 全局文本
        XmlUtil.writeAttrWhenExist(node, "globalTextMode", this.globalTextMode);
        // Writes the global text attributes on this same node with the "globalText" prefix. For
        // example, fontSize becomes globalTextFontSize, the same name as the flat field.
        globalTextStyle.toXml(node, "globalText");
        // 展示模式
        XmlUtil.writeAttrWhenExist(node, "displayMode", this.displayMode);
        XmlUtil.writeAttrBoolWhenExist(node, "autoWrap", this.autoWrap);
        XmlUtil.writeAttrWhenExist(node, "rowHeightMode", this.rowHeightMode);
        // Nullable Integers go to the int writer as they are. The null case is left to that
        // helper.
        XmlUtil.writeAttrIntWhenExist(node, "headerRowHeight", this.headerRowHeight);
        XmlUtil.writeAttrIntWhenExist(node, "bodyRowHeight", this.bodyRowHeight);
        // 列宽
        XmlUtil.writeAttrBoolWhenExist(node, "columnEqualWidth", this.columnEqualWidth);
        // 冻结
        XmlUtil.writeAttrWhenExist(node, "frozenRow", this.frozenRow);
        XmlUtil.writeAttrIntWhenExist(node, "frozenRowCount", this.frozenRowCount);
        XmlUtil.writeAttrWhenExist(node, "frozenColumn", this.frozenColumn);
        // 行号列
        XmlUtil.writeAttrBoolWhenExist(node, "showRowNum", this.showRowNum);
        XmlUtil.writeAttrWhenExist(node, "rowNumBasis", this.rowNumBasis);
        XmlUtil.writeAttrWhenExist(node, "rowNumTitle", this.rowNumTitle);
        // 分页
        XmlUtil.writeAttrBoolWhenExist(node, "paginationEnabled", this.paginationEnabled);
        // pageSize is boxed from a primitive, so the int writer always receives a value; for
        // example, 20 when never changed.
        XmlUtil.writeAttrIntWhenExist(node, "pageSize", this.pageSize);
        // 自动滚屏
        XmlUtil.writeAttrBoolWhenExist(node, "autoScrollEnabled", this.autoScrollEnabled);
        // 列头行头
        columnHeaderStyle.toXml(node, "columnHeader");
        // Header attributes share this node with the rest. The prefixes give keys such as
        // rowHeaderBorderMode and rowHeaderTextAlign, which cannot collide with columnHeader keys.
        rowHeaderStyle.toXml(node, "rowHeader");
        // 合计配置
        columnTotalConfig.toXml(node, "columnTotal");
        // Total attributes use prefixes like "columnTotal", giving keys such as
        // columnTotalGrandTotalFontSize and rowTotalSubtotalColor.
        rowTotalConfig.toXml(node, "rowTotal");
    }

    @Override
    protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
        // For fields with a non-null initializer, the value is read into a local and assigned only
        // when non-null, so the initializer acts as the default for a missing attribute.
        String sStyle = XmlUtil.readAttrWhenExist(node, "style");
        if (sStyle != null) {
            this.style = sStyle;
        }
        // 配色/斑马纹
        this.themeColor = XmlUtil.readAttrWhenExist(node, "themeColor");
        // Boolean flags are assigned straight from the reader, unlike the string fields above, so
        // each read replaces the initializer's value.
        this.zebraStripe = XmlUtil.readAttrDefaultTrue(node, "zebraStripe");
        this.zebraStripeColor = XmlUtil.readAttrWhenExist(node, "zebraStripeColor");
        // 全局边框
        String sBorderMode = XmlUtil.readAttrWhenExist(node, "globalBorderMode");
        if (sBorderMode != null) this.globalBorderMode = sBorderMode;
        this.globalBorderShow = XmlUtil.readAttrDefaultTrue(node, "globalBorderShow");
        this.globalBorderColor = XmlUtil.readAttrWhenExist(node, "globalBorderColor");
        // 全局文本
        String sTextMode = XmlUtil.readAttrWhenExist(node, "globalTextMode");
        if (sTextMode != null) this.globalTextMode = sTextMode;
        // TextStyle.fromXml reassigns all six text fields from the node rather than merging, so
        // attributes missing from the node do not keep values that were set before the read.
        globalTextStyle.fromXml(node, "globalText");
        // 展示模式
        String sDisplayMode = XmlUtil.readAttrWhenExist(node, "displayMode");
        if (sDisplayMode != null) this.displayMode = sDisplayMode;
        // autoWrap and showRowNum use the default-false reader, while zebraStripe and
        // columnEqualWidth use the default-true one, matching their field initializers.
        this.autoWrap = XmlUtil.readAttrDefaultFalse(node, "autoWrap");
        String sRowHeightMode = XmlUtil.readAttrWhenExist(node, "rowHeightMode");
        if (sRowHeightMode != null) this.rowHeightMode = sRowHeightMode;
        this.headerRowHeight = XmlUtil.readAttrIntWhenExist(node, "headerRowHeight");
        this.bodyRowHeight = XmlUtil.readAttrIntWhenExist(node, "bodyRowHeight");
        // 列宽
        this.columnEqualWidth = XmlUtil.readAttrDefaultTrue(node, "columnEqualWidth");
        // 冻结
        String sFrozenRow = XmlUtil.readAttrWhenExist(node, "frozenRow");
        if (sFrozenRow != null) this.frozenRow = sFrozenRow;
        this.frozenRowCount = XmlUtil.readAttrIntWhenExist(node, "frozenRowCount");
        String sFrozenColumn = XmlUtil.readAttrWhenExist(node, "frozenColumn");
        if (sFrozenColumn != null) this.frozenColumn = sFrozenColumn;
        // 行号列
        this.showRowNum = XmlUtil.readAttrDefaultFalse(node, "showRowNum");
        this.rowNumBasis = XmlUtil.readAttrWhenExist(node, "rowNumBasis");
        this.rowNumTitle = XmlUtil.readAttrWhenExist(node, "rowNumTitle");
        // 分页
        this.paginationEnabled = XmlUtil.readAttrDefaultFalse(node, "paginationEnabled");
        Integer pageSizeVal = XmlUtil.readAttrIntWhenExist(node, "pageSize");
        // The null check keeps the default of 20 and avoids unboxing a null Integer into the
        // primitive field.
        if (pageSizeVal != null) this.pageSize = pageSizeVal;
        // 自动滚屏
        this.autoScrollEnabled = XmlUtil.readAttrDefaultFalse(node, "autoScrollEnabled");
        // 列头行头
        columnHeaderStyle.fromXml(node, "columnHeader");
        // Nested headers parse their own attributes by prefix. Their mode fields keep their
        // defaults when absent, just as the top-level modes do here.
        rowHeaderStyle.fromXml(node, "rowHeader");
        // 合计配置
        columnTotalConfig.fromXml(node, "columnTotal");
        // The flat fields are refreshed only after this last nested read. Otherwise stale flat
        // values would win on the next getter or toXml. Example: after
        // setColumnTotalPosition("top"), reading a node with position "bottom" would still report
        // "top".
        rowTotalConfig.fromXml(node, "rowTotal");
        // 将嵌套对象同步到平铺字段
        syncToFlatFields();
    }

    @Override
    public Map<String, Object> toRenderAttr() {
        // A fresh HashMap on each call, so the key order is not kept. The keys match the XML
        // attribute names written by toXmlMore.
        Map<String, Object> attr = new HashMap<>();
        attr.put("style", this.style);
        // 配色/斑马纹
        if (themeColor != null) attr.put("themeColor", themeColor);
        // Non-null defaults and primitives are always put. Nullable values such as themeColor and
        // zebraStripeColor are put only when set, so the map has no null values from this method.
        attr.put("zebraStripe", zebraStripe);
        if (zebraStripeColor != null) attr.put("zebraStripeColor", zebraStripeColor);
        // 全局边框
        attr.put("globalBorderMode", globalBorderMode);
        attr.put("globalBorderShow", globalBorderShow);
        if (globalBorderColor != null) attr.put("globalBorderColor", globalBorderColor);
        // 全局文本
        attr.put("globalTextMode", globalTextMode);
        // The nested object adds its own keys only for non-null text values, for example
        // globalTextColor but not a null globalTextAlign.
        globalTextStyle.toRenderAttr(attr, "globalText");
        // 展示模式
        attr.put("displayMode", displayMode);
        attr.put("autoWrap", autoWrap);
        attr.put("rowHeightMode", rowHeightMode);
        if (headerRowHeight != null) attr.put("headerRowHeight", headerRowHeight);
        if (bodyRowHeight != null) attr.put("bodyRowHeight", bodyRowHeight);
        // 列宽
        attr.put("columnEqualWidth", columnEqualWidth);
        // 冻结
        attr.put("frozenRow", frozenRow);
        if (frozenRowCount != null) attr.put("frozenRowCount", frozenRowCount);
        attr.put("frozenColumn", frozenColumn);
        // 行号列
        attr.put("showRowNum", showRowNum);
        if (rowNumBasis != null) attr.put("rowNumBasis", rowNumBasis);
        if (rowNumTitle != null) attr.put("rowNumTitle", rowNumTitle);
        // 分页
        attr.put("paginationEnabled", paginationEnabled);
        // Always present, since it is primitive; 20 unless changed by a setter or read from XML.
        attr.put("pageSize", pageSize);
        // 自动滚屏
        attr.put("autoScrollEnabled", autoScrollEnabled);
        // 列头行头
        columnHeaderStyle.toRenderAttr(attr, "columnHeader");
        // Header keys are added with the same prefixes as in XML. Mode and border keys are always
        // present, and colours only when non-null.
        rowHeaderStyle.toRenderAttr(attr, "rowHeader");
        // 合计配置
        columnTotalConfig.toRenderAttr(attr, "columnTotal");
        // Total keys are put last. Their names cannot collide with earlier keys because each
        // starts with "columnTotal" or "rowTotal".
        rowTotalConfig.toRenderAttr(attr, "rowTotal");
        // The caller receives the map itself. Nothing else holds a reference to it.
        return attr;
    }

    // ========== 嵌套配置类 ==========

    /**
     * 文本样式配置（可复用）
     */
    public static class TextStyle {
        /**
         * All text fields use wrapper types with no initializer, so a fresh TextStyle has every
         * value null. Null means "not set" in XML and in the render map.
         */
        private String fontFamily;
        private Integer fontSize;
        private Boolean bold;
        private Boolean italic;
        private String color;
        private String align;

        public String getFontFamily() {
            return fontFamily;
        }

        public void setFontFamily(String fontFamily) {
            this.fontFamily = fontFamily;
        }

        public Integer getFontSize() {
            return fontSize;
        }

        public void setFontSize(Integer fontSize) {
            this.fontSize = fontSize;
        }

        public Boolean getBold() {
            return bold;
        }

        public void setBold(Boolean bold) {
            this.bold = bold;
        }

        public Boolean getItalic() {
            return italic;
        }

        public void setItalic(Boolean italic) {
            this.italic = italic;
        }

        public String getColor() {
            return color;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public String getAlign() {
            return align;
        }

        public void setAlign(String align) {
            this.align = align;
        }

        /**
         * Appends the suffixes FontFamily, FontSize, Bold, Italic, Color and Align to the given
         * prefix. The caller's prefix therefore decides the final attribute names on the parent
         * node.
         */
        public void toXml(IXmlElement parentNode, String prefix) {
            XmlUtil.writeAttrWhenExist(parentNode, prefix + "FontFamily", fontFamily);
            XmlUtil.writeAttrIntWhenExist(parentNode, prefix + "FontSize", fontSize);
            XmlUtil.writeAttrBoolWhenExist(parentNode, prefix + "Bold", bold);
            XmlUtil.writeAttrBoolWhenExist(parentNode, prefix + "Italic", italic);
            XmlUtil.writeAttrWhenExist(parentNode, prefix + "Color", color);
            XmlUtil.writeAttrWhenExist(parentNode, prefix + "Align", align);
        }

        /**
         * Reads the same six prefixed names that toXml writes and assigns each one directly, so a
         * missing attribute replaces the previous value with the reader's result.
         */
        public void fromXml(IXmlElement parentNode, String prefix) {
            this.fontFamily = XmlUtil.readAttrWhenExist(parentNode, prefix + "FontFamily");
            this.fontSize = XmlUtil.readAttrIntWhenExist(parentNode, prefix + "FontSize");
            this.bold = XmlUtil.readAttrBoolWhenExist(parentNode, prefix + "Bold");
            this.italic = XmlUtil.readAttrBoolWhenExist(parentNode, prefix + "Italic");
            this.color = XmlUtil.readAttrWhenExist(parentNode, prefix + "Color");
            this.align = XmlUtil.readAttrWhenExist(parentNode, prefix + "Align");
        }

        /**
         * Puts only non-null values, so an unset style adds no keys at all under its prefix.
         */
        public void toRenderAttr(Map<String, Object> attr, String prefix) {
            if (fontFamily != null) attr.put(prefix + "FontFamily", fontFamily);
            if (fontSize != null) attr.put(prefix + "FontSize", fontSize);
            if (bold != null) attr.put(prefix + "Bold", bold);
            if (italic != null) attr.put(prefix + "Italic", italic);
            if (color != null) attr.put(prefix + "Color", color);
            if (align != null) attr.put(prefix + "Align", align);
        }
    }

    /**
     * 列头/行头配置
     */
    public static class HeaderStyle {
        /**
         * The colour fields, bgColor and borderColor, have no default. The three mode fields below
         * start as "theme", "follow" and "auto", and fromXml keeps those unless the node provides
         * a value.
         */
        private String bgColor;
        private String borderMode = "theme";
        /**
         * Primitive and defaulting to true. The outer class's Boolean flat fields hold the "unset"
         * state that this field cannot.
         */
        private boolean borderShow = true;
        private String borderColor;
        private String wrapMode = "follow";
        private String textMode = "auto";
        /**
         * Created with the header and never replaced, because no setter exists. Outer setters
         * write text values through getTextStyle into this instance.
         */
        private TextStyle textStyle = new TextStyle();

        public String getBgColor() {
            return bgColor;
        }

        public void setBgColor(String bgColor) {
            this.bgColor = bgColor;
        }

        public String getBorderMode() {
            return borderMode;
        }

        public void setBorderMode(String borderMode) {
            this.borderMode = borderMode;
        }

        public boolean isBorderShow() {
            return borderShow;
        }

        public void setBorderShow(boolean borderShow) {
            this.borderShow = borderShow;
        }

        public String getBorderColor() {
            return borderColor;
        }

        public void setBorderColor(String borderColor) {
            this.borderColor = borderColor;
        }

        public String getWrapMode() {
            return wrapMode;
        }

        public void setWrapMode(String wrapMode) {
            this.wrapMode = wrapMode;
        }

        public String getTextMode() {
            return textMode;
        }

        public void setTextMode(String textMode) {
            this.textMode = textMode;
        }

        public TextStyle getTextStyle() {
            return textStyle;
        }

        /**
         * Writes the header values and then the text style with the prefix plus "Text". For
         * example, "columnHeader" yields columnHeaderTextFontFamily.
         */
        public void toXml(IXmlElement parentNode, String prefix) {
            XmlUtil.writeAttrWhenExist(parentNode, prefix + "BgColor", bgColor);
            XmlUtil.writeAttrWhenExist(parentNode, prefix + "BorderMode", borderMode);
            XmlUtil.writeAttrBoolWhenExist(parentNode, prefix + "BorderShow", borderShow);
            XmlUtil.writeAttrWhenExist(parentNode, prefix + "BorderColor", borderColor);
            XmlUtil.writeAttrWhenExist(parentNode, prefix + "WrapMode", wrapMode);
            XmlUtil.writeAttrWhenExist(parentNode, prefix + "TextMode", textMode);
            textStyle.toXml(parentNode, prefix + "Text");
        }

        /**
         * The colours are assigned directly from the reader, while the three modes change only
         * when their attribute is present, keeping "theme", "follow" and "auto" otherwise.
         */
        public void fromXml(IXmlElement parentNode, String prefix) {
            this.bgColor = XmlUtil.readAttrWhenExist(parentNode, prefix + "BgColor");
            String sBorderMode = XmlUtil.readAttrWhenExist(parentNode, prefix + "BorderMode");
            if (sBorderMode != null) this.borderMode = sBorderMode;
            // Assigned straight from the default-true reader, matching the field initializer of
            // true.
            this.borderShow = XmlUtil.readAttrDefaultTrue(parentNode, prefix + "BorderShow");
            this.borderColor = XmlUtil.readAttrWhenExist(parentNode, prefix + "BorderColor");
            String sWrapMode = XmlUtil.readAttrWhenExist(parentNode, prefix + "WrapMode");
            if (sWrapMode != null) this.wrapMode = sWrapMode;
            String sTextMode = XmlUtil.readAttrWhenExist(parentNode, prefix + "TextMode");
            if (sTextMode != null) this.textMode = sTextMode;
            // Text attributes are read with the same "Text" suffix that toXml uses, so both
            // directions agree on names.
            textStyle.fromXml(parentNode, prefix + "Text");
        }

        /**
         * The modes and borderShow are always put, even when at their defaults; the colours are
         * put only when non-null.
         */
        public void toRenderAttr(Map<String, Object> attr, String prefix) {
            if (bgColor != null) attr.put(prefix + "BgColor", bgColor);
            attr.put(prefix + "BorderMode", borderMode);
            attr.put(prefix + "BorderShow", borderShow);
            if (borderColor != null) attr.put(prefix + "BorderColor", borderColor);
            attr.put(prefix + "WrapMode", wrapMode);
            attr.put(prefix + "TextMode", textMode);
            textStyle.toRenderAttr(attr, prefix + "Text");
        }
    }

    /**
     * 合计配置（列合计/行合计共用）
     */
    public static class TotalConfig {
        /**
         * Defaults to "bottom". The one-argument constructor replaces it, which is how the row
         * total starts at "right".
         */
        private String position = "bottom";
        /**
         * The primitive flags grandTotal, grandTotalFixed and subtotal start false, and fromXml
         * reads them with the default-false reader.
         */
        private boolean grandTotal;
        private String grandTotalName;
        private String grandTotalBgColor;
        private String grandTotalFontMode = "auto";
        /**
         * Separate text styles for the grand total and the subtotal. Their XML prefixes end in
         * "GrandTotal" and "Subtotal", so their keys never overlap.
         */
        private TextStyle grandTotalTextStyle = new TextStyle();
        private boolean grandTotalFixed;
        private boolean subtotal;
        private String subtotalName;
        private String subtotalBgColor;
        private String subtotalFontMode = "auto";
        private TextStyle subtotalTextStyle = new TextStyle();

        /**
         * Keeps the field initializer, position "bottom".
         */
        public TotalConfig() {
        }

        /**
         * Takes the starting position as given. Passing null would leave the position null, which
         * toRenderAttr would then put as a null value.
         */
        public TotalConfig(String defaultPosition) {
            this.position = defaultPosition;
        }

        public String getPosition() {
            return position;
        }

        public void setPosition(String position) {
            this.position = position;
        }

        public boolean isGrandTotal() {
            return grandTotal;
        }

        public void setGrandTotal(boolean grandTotal) {
            this.grandTotal = grandTotal;
        }

        public String getGrandTotalName() {
            return grandTotalName;
        }

        public void setGrandTotalName(String grandTotalName) {
            this.grandTotalName = grandTotalName;
        }

        public String getGrandTotalBgColor() {
            return grandTotalBgColor;
        }

        public void setGrandTotalBgColor(String grandTotalBgColor) {
            this.grandTotalBgColor = grandTotalBgColor;
        }

        public String getGrandTotalFontMode() {
            return grandTotalFontMode;
        }

        public void setGrandTotalFontMode(String grandTotalFontMode) {
            this.grandTotalFontMode = grandTotalFontMode;
        }

        public TextStyle getGrandTotalTextStyle() {
            return grandTotalTextStyle;
        }

        public boolean isGrandTotalFixed() {
            return grandTotalFixed;
        }

        public void setGrandTotalFixed(boolean grandTotalFixed) {
            this.grandTotalFixed = grandTotalFixed;
        }

        public boolean isSubtotal() {
            return subtotal;
        }

        public void setSubtotal(boolean subtotal) {
            this.subtotal = subtotal;
        }

        public String getSubtotalName() {
            return subtotalName;
        }

        public void setSubtotalName(String subtotalName) {
            this.subtotalName = subtotalName;
        }

        public String getSubtotalBgColor() {
            return subtotalBgColor;
        }

        public void setSubtotalBgColor(String subtotalBgColor) {
            this.subtotalBgColor = subtotalBgColor;
        }

        public String getSubtotalFontMode() {
            return subtotalFontMode;
        }

        public void setSubtotalFontMode(String subtotalFontMode) {
            this.subtotalFontMode = subtotalFontMode;
        }

        public TextStyle getSubtotalTextStyle() {
            return subtotalTextStyle;
        }

        /**
         * Writes position, flags, names, colours and font modes, plus both text styles. The grand
         * total style's prefix reuses "GrandTotal", so for example "columnTotal" yields
         * columnTotalGrandTotalBold next to columnTotalGrandTotal.
         */
        public void toXml(IXmlElement parentNode, String prefix) {
            XmlUtil.writeAttrWhenExist(parentNode, prefix + "Position", position);
            XmlUtil.writeAttrBoolWhenExist(parentNode, prefix + "GrandTotal", grandTotal);
            XmlUtil.writeAttrWhenExist(parentNode, prefix + "GrandTotalName", grandTotalName);
            XmlUtil.writeAttrWhenExist(parentNode, prefix + "GrandTotalBgColor", grandTotalBgColor);
            XmlUtil.writeAttrWhenExist(parentNode, prefix + "GrandTotalFontMode", grandTotalFontMode);
            grandTotalTextStyle.toXml(parentNode, prefix + "GrandTotal");
            XmlUtil.writeAttrBoolWhenExist(parentNode, prefix + "GrandTotalFixed", grandTotalFixed);
            XmlUtil.writeAttrBoolWhenExist(parentNode, prefix + "Subtotal", subtotal);
            XmlUtil.writeAttrWhenExist(parentNode, prefix + "SubtotalName", subtotalName);
            XmlUtil.writeAttrWhenExist(parentNode, prefix + "SubtotalBgColor", subtotalBgColor);
            XmlUtil.writeAttrWhenExist(parentNode, prefix + "SubtotalFontMode", subtotalFontMode);
            subtotalTextStyle.toXml(parentNode, prefix + "Subtotal");
        }

        /**
         * Mirrors toXml. Position and the two font modes change only when present, while names,
         * colours and flags are assigned directly from the readers.
         */
        public void fromXml(IXmlElement parentNode, String prefix) {
            String sPosition = XmlUtil.readAttrWhenExist(parentNode, prefix + "Position");
            if (sPosition != null) this.position = sPosition;
            // Read with the default-false reader, matching the primitive field's initial value of
            // false.
            this.grandTotal = XmlUtil.readAttrDefaultFalse(parentNode, prefix + "GrandTotal");
            this.grandTotalName = XmlUtil.readAttrWhenExist(parentNode, prefix + "GrandTotalName");
            // GrandTotalCalcMode 属性被读取但不使用
            XmlUtil.readAttrWhenExist(parentNode, prefix + "GrandTotalCalcMode");
            this.grandTotalBgColor = XmlUtil.readAttrWhenExist(parentNode, prefix + "GrandTotalBgColor");
            String sFontMode = XmlUtil.readAttrWhenExist(parentNode, prefix + "GrandTotalFontMode");
            if (sFontMode != null) {
                this.grandTotalFontMode = sFontMode;
            }
            // Reads the grand total text attributes under the same prefix toXml used, so
            // FontFamily, Bold and the other values round-trip.
            grandTotalTextStyle.fromXml(parentNode, prefix + "GrandTotal");
            this.grandTotalFixed = XmlUtil.readAttrDefaultFalse(parentNode, prefix + "GrandTotalFixed");
            this.subtotal = XmlUtil.readAttrDefaultFalse(parentNode, prefix + "Subtotal");
            this.subtotalName = XmlUtil.readAttrWhenExist(parentNode, prefix + "SubtotalName");
            this.subtotalBgColor = XmlUtil.readAttrWhenExist(parentNode, prefix + "SubtotalBgColor");
            String sSubFontMode = XmlUtil.readAttrWhenExist(parentNode, prefix + "SubtotalFontMode");
            if (sSubFontMode != null) this.subtotalFontMode = sSubFontMode;
            // The subtotal style reads after the subtotal flags, but order does not matter here:
            // every name is distinct, and each value is assigned independently.
            subtotalTextStyle.fromXml(parentNode, prefix + "Subtotal");
        }

        /**
         * Position, flags and font modes are always put; the names and background colours only
         * when non-null.
         */
        public void toRenderAttr(Map<String, Object> attr, String prefix) {
            attr.put(prefix + "Position", position);
            attr.put(prefix + "GrandTotal", grandTotal);
            if (grandTotalName != null) attr.put(prefix + "GrandTotalName", grandTotalName);
            if (grandTotalBgColor != null) attr.put(prefix + "GrandTotalBgColor", grandTotalBgColor);
            attr.put(prefix + "GrandTotalFontMode", grandTotalFontMode);
            // Adds the grand total text keys only for non-null values, such as
            // columnTotalGrandTotalColor.
            grandTotalTextStyle.toRenderAttr(attr, prefix + "GrandTotal");
            attr.put(prefix + "GrandTotalFixed", grandTotalFixed);
            attr.put(prefix + "Subtotal", subtotal);
            if (subtotalName != null) attr.put(prefix + "SubtotalName", subtotalName);
            if (subtotalBgColor != null) attr.put(prefix + "SubtotalBgColor", subtotalBgColor);
            attr.put(prefix + "SubtotalFontMode", subtotalFontMode);
            subtotalTextStyle.toRenderAttr(attr, prefix + "Subtotal");
        }
    }


    /**
     * 列头排序配置：维度排序与度量排序
     */
    public static class HeaderSortConfig {
        /**
         * Null until the setter or putDimSort runs. The helper methods below treat null the same
         * as an empty map.
         */
        private Map<String, Order> dimSorts;
        /**
         * Null means no measure sort. isEmpty counts it only when it is non-null.
         */
        private MeasureSortLane measureSort;

        public Map<String, Order> getDimSorts() {
            return dimSorts;
        }

        public void setDimSorts(Map<String, Order> dimSorts) {
            this.dimSorts = dimSorts;
        }

        public MeasureSortLane getMeasureSort() {
            return measureSort;
        }

        public void setMeasureSort(MeasureSortLane measureSort) {
            this.measureSort = measureSort;
        }

        /**
         * Null-safe lookup: returns null both when the map is missing and when the key has no
         * entry.
         */
        public Order getDimSort(String key) {
            return dimSorts != null ? dimSorts.get(key) : null;
        }

        /**
         * Creates the map on first use, then puts. An existing key has its order replaced, not
         * duplicated.
         */
        public void putDimSort(String key, Order order) {
            if (dimSorts == null) {
                dimSorts = new HashMap<>();
            }
            dimSorts.put(key, order);
        }

        /**
         * Does nothing when the map was never created, so it can be called before any put.
         */
        public void removeDimSort(String key) {
            if (dimSorts != null) {
                dimSorts.remove(key);
            }
        }

        /**
         * True only when there is neither a dimension sort nor a measure sort. Example: an empty
         * map with a null measureSort gives true; one map entry gives false.
         */
        public boolean isEmpty() {
            boolean noDim = dimSorts == null || dimSorts.isEmpty();
            return noDim && measureSort == null;
        }
    }

    /**
     * 列头度量排序子配置：按某一列泳道下指定度量值排序
     */
    public static class MeasureSortLane {
        /**
         * The array is stored as passed, so later changes to the caller's array show up here.
         */
        private String[] colPath;
        /**
         * Primitive int, so it is 0 until set.
         */
        private int measureIndex;
        /**
         * Nullable; no default direction is assumed.
         */
        private Order order;

        public String[] getColPath() {
            return colPath;
        }

        public void setColPath(String[] colPath) {
            this.colPath = colPath;
        }

        public int getMeasureIndex() {
            return measureIndex;
        }

        public void setMeasureIndex(int measureIndex) {
            this.measureIndex = measureIndex;
        }

        public Order getOrder() {
            return order;
        }

        public void setOrder(Order order) {
            this.order = order;
        }
    }

    /**
     * 列头过滤配置容器
     */
    public static class HeaderFilterConfig {
        /**
         * Null until set or until putFilterEntry first runs. The lookup, removal and isEmpty
         * methods all treat null as having no entries.
         */
        private List<HeaderFilterEntry> filters;

        public List<HeaderFilterEntry> getFilters() {
            return filters;
        }

        public void setFilters(List<HeaderFilterEntry> filters) {
            this.filters = filters;
        }

        /**
         * Linear scan that returns the first entry whose key equals the argument, or null when
         * there is none.
         */
        public HeaderFilterEntry getFilterEntry(String key) {
            if (filters == null) {
                return null;
            }
            for (HeaderFilterEntry entry : filters) {
                // Entries with a null key never match, so a null argument always yields null.
                if (entry.getKey() != null && entry.getKey().equals(key)) {
                    return entry;
                }
            }
            return null;
        }

        /**
         * Inserts an entry or replaces an existing one by key, creating the list on first use.
         */
        public void putFilterEntry(HeaderFilterEntry entry) {
            if (filters == null) {
                filters = new ArrayList<>();
            }
            // Replacement keeps the list position. Example: with keys [a, b], putting a new entry
            // keyed "b" sets index 1 and the size stays 2.
            for (int i = 0; i < filters.size(); i++) {
                if (filters.get(i).getKey() != null && filters.get(i).getKey().equals(entry.getKey())) {
                    filters.set(i, entry);
                    return;
                }
            }
            // Reached when no existing key matches. With keys [a, b], an entry keyed "c" makes the
            // size 3, and an entry with a null key is always appended here.
            filters.add(entry);
        }

        /**
         * Removes every entry with a matching key, not just the first. The key must be non-null,
         * because equals is called on it.
         */
        public void removeFilterEntry(String key) {
            if (filters != null) {
                filters.removeIf(e -> key.equals(e.getKey()));
            }
        }

        /**
         * True when the list is null or has no entries.
         */
        public boolean isEmpty() {
            return filters == null || filters.isEmpty();
        }
    }

    /**
     * 过滤条目
     */
    public static class HeaderFilterEntry {
        public static final String NULL_MARKER = "__null__";

        private String type;
        private String key;
        /**
         * Mode defaults to "include", and the other fields start as null or 0.
         */
        private String mode = "include";
        /**
         * The values list is stored as passed, without checks.
         */
        private List<String> values;
        /**
         * colPath and measureIndex are stored as given, like the same-named fields of
         * MeasureSortLane.
         */
        private String[] colPath;
        private int measureIndex;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getMode() {
            return mode;
        }

        public void setMode(String mode) {
            this.mode = mode;
        }

        public List<String> getValues() {
            return values;
        }

        public void setValues(List<String> values) {
            this.values = values;
        }

        public String[] getColPath() {
            return colPath;
        }

        public void setColPath(String[] colPath) {
            this.colPath = colPath;
        }

        public int getMeasureIndex() {
            return measureIndex;
        }

        public void setMeasureIndex(int measureIndex) {
            this.measureIndex = measureIndex;
        }
    }
}
