/*
 * Adds two optional integer settings, label type and thickness percent, to the YSXNChartProperty
 * options, stores them as XML attributes after the superclass ones and passes them to rendering
 * along with the custom palette.
 */
package com.dornemex.abi.core.model.analysis.square.chart.property;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;

import java.util.Map;

public class ProgressBarProperty extends YSXNChartProperty {

    private Integer labelType;
    private Integer thicknessPercent;

    public Integer getLabelType() {
        return labelType;
    }

    public Integer getThicknessPercent() {
        return thicknessPercent;
    }

    // =======================
    //         串行化
    // =======================

    @Override
    protected void toXmlMore(IXmlElement node) {
        super.toXmlMore(node);
        XmlUtil.writeAttrIntWhenExist(node, "labelType", labelType);
        XmlUtil.writeAttrIntWhenExist(node, "thicknessPercent", thicknessPercent);
    }

    @Override
    protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
        super.fromXmlMore(node);
        // A missing attribute leaves the field null rather than a number, and that null is later
        // put into the render map as is.
        labelType = XmlUtil.readAttrIntWhenExist(node, "labelType");
        thicknessPercent = XmlUtil.readAttrIntWhenExist(node, "thicknessPercent");
    }

    // =======================
    //         渲染属性
    // =======================

    @Override
    public Map<String, Object> toRenderAttr() {
        Map<String, Object> attr = super.toRenderAttr();
        // Both keys are added even when null; customPaletteToRenderAttr then works on the same map
        // after the superclass attributes and these two.
        attr.put("labelType", getLabelType());
        attr.put("thicknessPercent", getThicknessPercent());
        super.customPaletteToRenderAttr(attr);
        return attr;
    }
}
