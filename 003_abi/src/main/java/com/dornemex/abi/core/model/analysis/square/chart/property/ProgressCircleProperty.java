/*
 * Holds percentage display options: decimal places and rounding up, a fallback percentage for
 * empty data, a label text, a value format and a thickness, saved as XML attributes and handed to
 * rendering together with the custom palette. It builds directly on AbstractChartProperty and its
 * render map starts empty.
 */
package com.dornemex.abi.core.model.analysis.square.chart.property;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;

import java.util.HashMap;
import java.util.Map;

public class ProgressCircleProperty extends AbstractChartProperty {

    private int percentageDecimalDigit = 0;    // 百分比 保留小数点位数 默认0
    private boolean percentageCeiling = true;    // 百分比 保留小数点位数后 向上取整
    private int percentageInstead = 0;    // 数据为空时返回百分比 默认0
    private String labelDesc;
    private String legendFormat;    // 环形图数值格式
    private Integer thicknessPercent; // 进度条粗细

    public int getPercentageDecimalDigit() {
        return percentageDecimalDigit;
    }

    public boolean isPercentageCeiling() {
        return percentageCeiling;
    }

    public int getDataEmptyPercentageInstead() {
        return percentageInstead;
    }

    public String getLabelDesc() {
        return labelDesc;
    }

    public String getLegendFormatString() {
        return legendFormat;
    }

    public Integer getThicknessPercent() {
        return thicknessPercent;
    }

    // =======================
    //         串行化
    // =======================

    @Override
    protected void toXmlMore(IXmlElement node) {
        XmlUtil.writeAttrIntWhenExist(node, "percentageDecimalDigit", percentageDecimalDigit);
        XmlUtil.writeAttrDefaultTrue(node, "percentageCeiling", percentageCeiling);
        XmlUtil.writeAttrIntWhenExist(node, "percentageInstead", percentageInstead);
        XmlUtil.writeAttrWhenExist(node, "labelDesc", labelDesc);
        XmlUtil.writeAttrWhenExist(node, "legendFormat", legendFormat);
        XmlUtil.writeAttrIntWhenExist(node, "thicknessPercent", thicknessPercent);
    }

    @Override
    protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
        // 未保存小数位数时按 2 位读取
        Integer digit = XmlUtil.readAttrIntWhenExist(node, "percentageDecimalDigit");
        percentageDecimalDigit = digit == null ? 2 : digit;
        // Written and read with a default of true, so a missing attribute means rounding up.
        percentageCeiling = XmlUtil.readAttrDefaultTrue(node, "percentageCeiling");
        Integer instead = XmlUtil.readAttrIntWhenExist(node, "percentageInstead");
        // A missing attribute falls back to 0, the same value the field starts with.
        percentageInstead = instead == null ? 0 : instead;
        labelDesc = XmlUtil.readAttrWhenExist(node, "labelDesc");
        legendFormat = XmlUtil.readAttrWhenExist(node, "legendFormat");
        // thicknessPercent stays null when absent, and that null is put into the render map.
        thicknessPercent = XmlUtil.readAttrIntWhenExist(node, "thicknessPercent");
    }

    // =======================
    //         渲染属性
    // =======================

    @Override
    public Map<String, Object> toRenderAttr() {
        // Only these keys plus the palette entries are sent: legendFormat is stored but not
        // rendered, and percentageInstead goes out under the key dataEmptyPercentageInstead.
        Map<String, Object> attr = new HashMap<>();
        attr.put("percentageDecimalDigit", getPercentageDecimalDigit());
        attr.put("percentageCeiling", isPercentageCeiling());
        attr.put("dataEmptyPercentageInstead", getDataEmptyPercentageInstead());
        attr.put("labelDesc", getLabelDesc());
        attr.put("thicknessPercent", getThicknessPercent());
        super.customPaletteToRenderAttr(attr);
        return attr;
    }
}
