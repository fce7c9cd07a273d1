/*
 * Pie-chart settings layered on the shared chart property base: a cutoff count, a label type, a
 * flag for negative values and a legend ordering mode. The fields are read from and written back
 * to XML attributes through the base class's toXmlMore and fromXmlMore hooks. The label-related
 * subset is handed to the renderer as a fresh map.
 */
package com.dornemex.abi.core.model.analysis.square.chart.property;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.common.pie.LegendOrderMode;

import java.util.HashMap;
import java.util.Map;

/**
 * 饼图属性基类
 */
public abstract class AbstractPieChartProperty extends AbstractChartProperty {
    /**
     * Stays null until it is set or read from XML; getTopN reports null as -1.
     */
    private Integer topN;
    /**
     * Starts at 4, but fromXmlMore replaces it with whatever the attribute reader returns for
     * labelType.
     */
    private Integer labelType = 4;
    private Boolean hideNegative;
    private LegendOrderMode legendOrderMode = LegendOrderMode.AUTO;

    public LegendOrderMode getLegendOrderMode() {
        return legendOrderMode;
    }

    public int getTopN() {
        return this.topN == null ? -1 : this.topN;
    }

    public void setTopN(int topN) {
        this.topN = topN;
    }

    public boolean isHideNegative() {
        return Boolean.TRUE.equals(this.hideNegative);
    }

    public Integer getLabelType() {
        return labelType;
    }

    @Override
    protected void toXmlMore(IXmlElement node) {
        XmlUtil.writeAttrIntWhenExist(node, "topN", topN);
        XmlUtil.writeAttrIntWhenExist(node, "labelType", labelType);
        XmlUtil.writeAttrBoolWhenExist(node, "hideNegative", hideNegative);
        XmlUtil.writeAttrNotNull(node, "legendOrderMode", legendOrderMode.toPersistance());
    }

    @Override
    protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
        this.topN = XmlUtil.readAttrIntWhenExist(node, "topN");
        this.labelType = XmlUtil.readAttrIntWhenExist(node, "labelType");
        this.hideNegative = XmlUtil.readAttrBoolWhenExist(node, "hideNegative");

        // A missing legendOrderMode attribute falls back to AUTO; any string that is present goes
        // to LegendOrderMode.fromPersistance.
        String mode = XmlUtil.readAttrWhenExist(node, "legendOrderMode");
        this.legendOrderMode = mode == null ? LegendOrderMode.AUTO : LegendOrderMode.fromPersistance(mode);
    }

    /**
     * Combines the base class's label settings with labelType and hideNegative; topN and
     * legendOrderMode are not placed in this map.
     */
    @Override
    public Map<String, Object> toRenderAttr() {
        Map<String, Object> attr = new HashMap<>();

        attr.put("showLabel", isShowLabel());
        attr.put("labelOverlappable", isLabelOverlappable());
        attr.put("labelFormat", getLabelFormat());
        attr.put("labelType", getLabelType());
        attr.put("hideNegative", isHideNegative());

        return attr;
    }
}
