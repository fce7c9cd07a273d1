/*
 * Holds table chart settings: whether a row number column is shown and what it is titled, and
 * whether the header is shown. These sit on top of the list settings inherited from the base
 * class. The header flag is persisted inverted as hideTopHead, and the base class writes and reads
 * the list settings after this class's own attributes. Style scripts use the Grid parser type, and
 * only the header flag is passed on for rendering.
 */
package com.dornemex.abi.core.model.analysis.square.chart.property;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.parser.StyleScriptParser;

import java.util.HashMap;
import java.util.Map;

/**
 * 表格。
 */
public class GridChartProperty extends AbstractListChartProperty {

    private boolean showRowNum; /* 显示行号 */

    private String titleOfRowNum;  /* 行号标题 */

    /**
     * Defaults to true, which matches a missing hideTopHead attribute on load.
     */
    private boolean showHeader = true; /* 显示表头 */

    public boolean isShowRowNum() {
        return this.showRowNum;
    }

    public void setShowRowNum(boolean showRowNum) {
        this.showRowNum = showRowNum;
    }

    public String getTitleOfRowNum() {
        return titleOfRowNum;
    }

    public void setTitleOfRowNum(String title) {
        this.titleOfRowNum = title;
    }

    public boolean isShowHeader() {
        return showHeader;
    }

    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }

    @Override
    public StyleScriptParser.Type getStyleScriptParserType() {
        return StyleScriptParser.Type.Grid;
    }

    ////////////////////////////////////////////////////////////////////

    @Override
    protected void toXmlMore(IXmlElement node) {
        // Stored inverted: a shown header writes hideTopHead as false.
        XmlUtil.writeAttrBoolWhenExist(node, "hideTopHead", !showHeader);
        XmlUtil.writeAttrBoolWhenExist(node, "showIdx", showRowNum);
        XmlUtil.writeAttrNotNull(node, "idxColTitle", titleOfRowNum);

        listToXml(node);
    }

    @Override
    protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
        // A missing hideTopHead reads as false, so the header is shown by default.
        showHeader = !XmlUtil.readAttrDefaultFalse(node, "hideTopHead");
        showRowNum = XmlUtil.readAttrDefaultFalse(node, "showIdx");
        titleOfRowNum = XmlUtil.readAttrWhenExist(node, "idxColTitle");

        // Base-class list settings are read after this class's attributes, in the same order
        // toXmlMore writes them.
        listFromXml(node);
    }

    @Override
    public Map<String, Object> toRenderAttr() {
        // Row number settings are not passed on here; only the header flag reaches the render map.
        Map<String, Object> attr = new HashMap<String, Object>();
        attr.put("showHeader", this.isShowHeader());
        return attr;
    }

}
