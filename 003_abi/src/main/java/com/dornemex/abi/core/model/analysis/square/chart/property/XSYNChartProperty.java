/*
 * Holds the display settings of a chart whose first dimension runs along the x axis, and carries
 * them into two forms: XML through toXmlMore and fromXmlMore, and a flat map for the renderer
 * through toRenderAttr. Axis settings live in two AxisProperty objects that the x and y accessors
 * forward to, and the rest are plain fields. fromXmlMore also accepts an older layout, with flat
 * unit and format attributes and a Sort element, so documents in that shape still load.
 */
package com.dornemex.abi.core.model.analysis.square.chart.property;

import com.google.gson.annotations.SerializedName;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.Refline;
import com.dornemex.abi.core.model.analysis.square.chart.property.sub.TopNConfig;
import com.dornemex.abi.core.model.parser.StyleScriptParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 定义字段配置（第一维度在x轴展示）类型图表的属性
 */
public class XSYNChartProperty extends AbstractChartProperty implements AbstractChartProperty.IAdditionalMeasureProvider {
    /**
     * The y axis gets true as its second flag and is the axis whose format and ruler accessors
     * this class exposes; the y-first chart class swaps the second flags.
     */
    private AxisProperty yAxis = new AxisProperty(false, true);
    private AxisProperty xAxis = new AxisProperty(true, false);

    /**
     * X轴辅助线开关，仅在显示时为TRUE，否则为null
     */
    private Boolean xShowAssistantLine;

    private List<Refline> reflines;

    /**
     * 自定义排序/前N
     * <p>
     * 注意：反序列化时兼容旧字段名"sort"
     */
    @SerializedName(value = "topNConfig", alternate = "sort")
    private TopNConfig topNConfig;

    /**
     * 正负号标识头部圆角模式，绝对值为圆角比率
     */
    private Integer round;

    /**
     * 描述本图表中柱条的宽度比率
     */
    private Integer barWidthRatio;

    /**
     * 按图表内数据记录多选的选中数据影响范围
     */
    private String tooltipsSelectionScope;

    public void setXUnitText(String xUnitText) {
        xAxis.setUnitText(xUnitText);
    }

    public String getXUnitText() {
        return xAxis.getUnitText();
    }

    /**
     * Off is stored as null rather than FALSE, so a cleared switch looks the same as one never set
     * when toXmlMore passes the field on.
     */
    public void setXShowAssistantLine(boolean bShow) {
        xShowAssistantLine = bShow ? Boolean.TRUE : null;
    }

    /**
     * The field can still hold FALSE after fromXmlMore reads an explicit false attribute, so both
     * null and FALSE count as off.
     */
    public boolean isXShowAssistantLine() {
        return xShowAssistantLine != null && xShowAssistantLine;
    }

    public void setYUnitText(String yUnitText) {
        yAxis.setUnitText(yUnitText);
    }

    public String getYUnitText() {
        return yAxis.getUnitText();
    }

    public void setYFormat(String formatString) {
        yAxis.setFormat(formatString);
    }

    public String getYFormat() {
        return yAxis.getFormat();
    }

    public void setYRulerScale(RulerScale rulerScale) {
        yAxis.setRulerScale(rulerScale);
    }

    public RulerScale getYRulerScale() {
        return yAxis.getRulerScale();
    }

    public void setYRulerMin(String min) {
        yAxis.setRulerMin(min);
    }

    public String getYRulerMin() {
        return yAxis.getRulerMin();
    }

    public void setYRulerMax(String max) {
        yAxis.setRulerMax(max);
    }

    public String getYRulerMax() {
        return yAxis.getRulerMax();
    }

    public void setYRulerStart(RulerStart rulerStart) {
        yAxis.setRulerStart(rulerStart);
    }

    public RulerStart getYRulerStart() {
        return yAxis.getRulerStart();
    }

    public void setReflines(List<Refline> reflines) {
        this.reflines = reflines;
    }

    public List<Refline> getReflines() {
        return reflines;
    }

    /**
     * Creates an empty TopNConfig on first call, so the result is never null; toXmlMore reads the
     * field directly and skips an empty config, so calling this getter alone adds nothing to the
     * XML.
     */
    public TopNConfig getTopNConfig() {
        if (topNConfig == null) {
            topNConfig = new TopNConfig();
        }
        return topNConfig;
    }

    /**
     * round为空或0时返回0，为正时返回1，为负时返回2
     */
    public int getHeadRoundMode() {
        if (round == null || round == 0) {
            return 0;
        }
        // Only the sign matters here: round = 4 gives 1 and round = -4 gives 2, while
        // getHeadRadiusRatio returns 4 for both.
        return round > 0 ? 1 : 2;
    }

    /**
     * round为空或0时返回0，否则返回其绝对值
     */
    public int getHeadRadiusRatio() {
        if (round == null || round == 0) {
            return 0;
        }
        return Math.abs(round);
    }

    public Integer getBarWidthRatio() {
        return barWidthRatio;
    }

    public void setBarWidthRatio(Integer barWidthRatio) {
        this.barWidthRatio = barWidthRatio;
    }

    public void setTooltipsSelectionScope(String scope) {
        tooltipsSelectionScope = scope;
    }

    public String getTooltipsSelectionScope() {
        return tooltipsSelectionScope;
    }

    @Override
    public StyleScriptParser.Type getStyleScriptParserType() {
        return StyleScriptParser.Type.Normal;
    }

    @Override
    protected void toXmlMore(IXmlElement node) {
        XmlUtil.writeAttrBoolWhenExist(node, "xAssistantLine", xShowAssistantLine);

        // The element names YAxis and XAxis must match the names fromXmlMore looks for when it
        // decides whether to fall back to the flat attributes.
        yAxis.toXml(node, "YAxis");
        xAxis.toXml(node, "XAxis");

        // 参考线
        if (reflines != null) {
            // A non-null list always writes a Reflines element, even when empty, and reading that
            // back gives an empty list rather than null.
            IXmlElement nodeReflines = XmlUtil.createNode("Reflines");
            for (Refline item : reflines) {
                nodeReflines.addChild(item.toXml());
            }
            node.addChild(nodeReflines);
        }

        // 排序/前N配置
        if (topNConfig != null && !topNConfig.isEmpty()) {
            IXmlElement nodeTopN = XmlUtil.createNode("TopNConfig");
            topNConfig.toXml(nodeTopN);
            node.addChild(nodeTopN);
        }

        XmlUtil.writeAttrIntWhenExist(node, "round", round);

        XmlUtil.writeAttrIntWhenExist(node, "barWidthRatio", barWidthRatio);

        XmlUtil.writeAttrWhenExist(node, "tooltipsSelectionScope", tooltipsSelectionScope);
    }

    @Override
    protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
        xShowAssistantLine = XmlUtil.readAttrBoolWhenExist(node, "xAssistantLine");

        yAxis.fromXml(node, "YAxis");
        xAxis.fromXml(node, "XAxis");

        // 兼容
        if (node.getChild("YAxis") == null) {
            // Runs only when no YAxis element exists; each flat attribute is applied only if
            // present, so a missing one leaves what yAxis.fromXml set.
            final String oldYUnitText = XmlUtil.readAttrWhenExist(node, "yUnitText");
            if (oldYUnitText != null) {
                yAxis.setUnitText(oldYUnitText);
            }

            final String oldYFormat = XmlUtil.readAttrWhenExist(node, "yFormat");
            if (oldYFormat != null) {
                yAxis.setFormat(oldYFormat);
            }
        }

        if (node.getChild("XAxis") == null) {
            final String oldXUnitText = XmlUtil.readAttrWhenExist(node, "xUnitText");
            if (oldXUnitText != null) {
                xAxis.setUnitText(oldXUnitText);
            }
        }

        // 参考线
        final IXmlElement nodeReflines = node.getChild("Reflines");
        // Without a Reflines element the current list is kept, not cleared; with one, the list is
        // rebuilt in child order, one Refline per child element.
        if (nodeReflines != null) {
            final List<IXmlElement> itemNodes = XmlUtil.getChildren(nodeReflines);
            this.reflines = new ArrayList<Refline>(itemNodes.size());
            for (IXmlElement nodeItem : itemNodes) {
                final Refline refline = new Refline();
                refline.fromXml(nodeItem);
                this.reflines.add(refline);
            }
        }

        // 排序/前N配置
        final IXmlElement nodeTopN = node.getChild("TopNConfig");
        if (nodeTopN != null) {
            // The TopNConfig element wins, and Sort is read only when it is absent; fromXml works
            // on the object getTopNConfig returns, creating it if the field is null.
            getTopNConfig().fromXml(nodeTopN);
        } else {
            // 排序/前N配置-兼容
            final IXmlElement nodeSort = node.getChild("Sort");
            if (nodeSort != null) {
                final Integer topN = XmlUtil.readAttrIntWhenExist(nodeSort, "topN");
                final Boolean others = XmlUtil.readAttrBoolWhenExist(nodeSort, "others");
                // A Sort element with neither attribute leaves topNConfig as it was, so no empty
                // config is created for it.
                if (topN != null || others != null) {
                    TopNConfig cfg = getTopNConfig();
                    cfg.setTopN(topN);
                    cfg.setOthers(others);
                }
            }
        }

        // Unlike reflines and the axis values, these three fields are assigned straight from the
        // read result, replacing any earlier value.
        round = XmlUtil.readAttrIntWhenExist(node, "round");

        barWidthRatio = XmlUtil.readAttrIntWhenExist(node, "barWidthRatio");

        tooltipsSelectionScope = XmlUtil.readAttrWhenExist(node, "tooltipsSelectionScope");
    }

    @Override
    public Map<String, Object> toRenderAttr() {
        // Builds a fresh map on each call; headRoundMode and headRadiusRatio are always present, 0
        // when round is unset, while barWidthRatio and tooltipsSelectionScope appear only when
        // set, so a renderer must treat a missing key as unset.
        Map<String, Object> attr = new HashMap<String, Object>();

        attr.put("showLabel", isShowLabel());
        attr.put("labelOverlappable", isLabelOverlappable());
        attr.put("labelFormat", getLabelFormat());
        attr.put("yAxis", yAxis.toRenderAttrMap());
        attr.put("xAxis", xAxis.toRenderAttrMap());

        attr.put("xShowAssistantLine", isXShowAssistantLine());

        attr.put("headRoundMode", getHeadRoundMode());
        attr.put("headRadiusRatio", getHeadRadiusRatio());

        if (barWidthRatio != null) {
            attr.put("barWidthRatio", barWidthRatio);
        }

        if (tooltipsSelectionScope != null) {
            attr.put("tooltipsSelectionScope", tooltipsSelectionScope);
        }

        // Palette entries from the base class go into the same map after the chart's own keys.
        super.customPaletteToRenderAttr(attr);

        return attr;
    }

    /**
     * Leaves the measures list unchanged, so this chart contributes no additional measures.
     */
    @Override
    public void confirmAdditionalMeasure(List<AnalyticalField> measures, IMetaFieldSearcher metaFieldSearcher) {
        // do nothing
    }
}
