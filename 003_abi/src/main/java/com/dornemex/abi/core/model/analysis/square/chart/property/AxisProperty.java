/*
 * Holds one chart axis's settings as nullable fields and resolves unset ones to built-in defaults
 * only when they are read, so unconfigured values stay out of storage. Axis and grid lines each
 * live in an optional AxisLine holder that setters create on first use; whether a line is shown
 * falls back to the per-instance defaultShowAxisLine or defaultShowGridLine. toXml writes only
 * values that differ from those defaults and omits the whole node when nothing does. fromXml reads
 * a node back into the fields, and toRenderAttrMap emits every key with defaults applied.
 */
package com.dornemex.abi.core.model.analysis.square.chart.property;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 坐标轴属性模型对象。
 *
 * 序列化约定：
 * <ul>
 *   <li>未持久化的字段在序列化时**不写出**</li>
 *   <li>反序列化时保留 null（不写默认值），由 getter 运行时兜底</li>
 *   <li>axisLine / gridLine 整组子节点缺失即视为未配置</li>
 * </ul>
 *
 * @see AbstractChartProperty
 */
public class AxisProperty {

    // ====== 渲染属性 key 常量 ======
    public static final String K_UNIT_TEXT = "unitText";
    /**
     * Keys from unitText to rulerStart, plus visible, showAxisValue, showTickMark and
     * labelRotation, double as attribute names on the axis XML node; the axis-line and grid-line
     * keys appear only in toRenderAttrMap, since XML keeps those on AxisLine and GridLine children
     * under show, type, width and color.
     */
    public static final String K_FORMAT = "format";
    public static final String K_RULER_SCALE = "rulerScale";
    public static final String K_RULER_MIN = "rulerMin";
    public static final String K_RULER_MAX = "rulerMax";
    public static final String K_RULER_START = "rulerStart";
    public static final String K_VISIBLE = "visible";
    public static final String K_SHOW_AXIS_VALUE = "showAxisValue";
    public static final String K_SHOW_TICK_MARK = "showTickMark";
    public static final String K_SHOW_AXIS_LINE = "showAxisLine";
    public static final String K_AXIS_LINE_TYPE = "axisLineType";
    public static final String K_AXIS_LINE_WIDTH = "axisLineWidth";
    public static final String K_AXIS_LINE_COLOR = "axisLineColor";
    public static final String K_SHOW_GRID_LINE = "showGridLine";
    public static final String K_GRID_LINE_TYPE = "gridLineType";
    public static final String K_GRID_LINE_WIDTH = "gridLineWidth";
    public static final String K_GRID_LINE_COLOR = "gridLineColor";
    public static final String K_LABEL_ROTATION = "labelRotation";
    // 兜底默认值（不写入模型对象）
    public static final AbstractChartProperty.RulerScale DEFAULT_RULER_SCALE = AbstractChartProperty.RulerScale.LINEAR;
    /**
     * The ruler defaults also serve as the comparison in toXml: a rulerScale or rulerStart equal
     * to its default is not written, so reading that XML back leaves the field null, which the
     * getter reports as the same default.
     */
    public static final AbstractChartProperty.RulerStart DEFAULT_RULER_START = AbstractChartProperty.RulerStart.ZERO;
    private static final boolean DEFAULT_VISIBLE = true;
    private static final boolean DEFAULT_SHOW_AXIS_VALUE = true;
    private static final boolean DEFAULT_SHOW_TICK_MARK = true;
    /**
     * The line-style defaults differ by slot, so the same AxisLine holder reads as solid for the
     * axis line but dashed for the grid line, each with its own colour.
     */
    private static final String DEFAULT_AXIS_LINE_TYPE = "solid";
    private static final int DEFAULT_AXIS_LINE_WIDTH = 1;
    private static final String DEFAULT_AXIS_LINE_COLOR = "rgba(0,0,0,0.16)";
    private static final String DEFAULT_GRID_LINE_TYPE = "dashed";
    private static final int DEFAULT_GRID_LINE_WIDTH = 1;
    private static final String DEFAULT_GRID_LINE_COLOR = "rgba(0,0,0,0.10)";
    // 未配置时按本实例的这两个默认值决定是否显示轴线 / 网格线
    private boolean defaultShowAxisLine;
    private boolean defaultShowGridLine;

    public AxisProperty(boolean defaultShowAxisLine, boolean defaultShowGridLine) {
        this.defaultShowAxisLine = defaultShowAxisLine;
        this.defaultShowGridLine = defaultShowGridLine;
    }

    /**
     * Leaves defaultShowAxisLine and defaultShowGridLine false, so without a stored show value
     * both lines read as hidden.
     */
    public AxisProperty() {
    }

    public boolean isDefaultShowAxisLine() {
        return defaultShowAxisLine;
    }

    /**
     * Changing a default after the fields are set also shifts what toXml counts as a change: a
     * stored show equal to the new default is no longer written.
     */
    public void setDefaultShowAxisLine(boolean defaultShowAxisLine) {
        this.defaultShowAxisLine = defaultShowAxisLine;
    }

    public boolean isDefaultShowGridLine() {
        return defaultShowGridLine;
    }

    public void setDefaultShowGridLine(boolean defaultShowGridLine) {
        this.defaultShowGridLine = defaultShowGridLine;
    }

    /**
     * Null means unset; toXml writes unitText, format, rulerMin and rulerMax whenever they are
     * non-null, with no default comparison.
     */
    private String unitText;
    private String format;
    // 标尺
    private AbstractChartProperty.RulerScale rulerScale;
    private String rulerMin;
    private String rulerMax;
    private AbstractChartProperty.RulerStart rulerStart;
    // 其他
    private Boolean visible;
    /**
     * Setters store the flag even when it equals the default, yet toXml writes visible,
     * showAxisValue and showTickMark only when the effective value is false, so a stored true is
     * not persisted.
     */
    private Boolean showAxisValue;
    private Boolean showTickMark;
    /**
     * Both slots share the AxisLine type and stay null until a setter or a matching XML child
     * creates them.
     */
    private AxisLine axisLine;
    private AxisLine gridLine;
    private Integer labelRotation;

    public String getUnitText() {
        return unitText;
    }

    public void setUnitText(String unitText) {
        this.unitText = unitText;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public AbstractChartProperty.RulerScale getRulerScale() {
        return rulerScale != null ? rulerScale : DEFAULT_RULER_SCALE;
    }

    public void setRulerScale(AbstractChartProperty.RulerScale rulerScale) {
        this.rulerScale = rulerScale;
    }

    public String getRulerMin() {
        return this.rulerMin;
    }

    public void setRulerMin(String rulerMin) {
        this.rulerMin = rulerMin;
    }

    public String getRulerMax() {
        return rulerMax;
    }

    public void setRulerMax(String rulerMax) {
        this.rulerMax = rulerMax;
    }

    public AbstractChartProperty.RulerStart getRulerStart() {
        return this.rulerStart != null ? this.rulerStart : DEFAULT_RULER_START;
    }

    public void setRulerStart(AbstractChartProperty.RulerStart rulerStart) {
        this.rulerStart = rulerStart;
    }

    public boolean isVisible() {
        return visible != null ? visible : DEFAULT_VISIBLE;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isShowAxisValue() {
        return showAxisValue != null ? showAxisValue : DEFAULT_SHOW_AXIS_VALUE;
    }

    public void setShowAxisValue(boolean show) {
        this.showAxisValue = show;
    }

    public boolean isShowTickMark() {
        return showTickMark != null ? showTickMark : DEFAULT_SHOW_TICK_MARK;
    }

    public void setShowTickMark(boolean show) {
        this.showTickMark = show;
    }

    // ====== AxisLine getter／setter（show 未持久化时按 defaultShowAxisLine 决定） ======

    public boolean isShowAxisLine() {
        // A holder whose show is null, as after calling only style setters, still falls back to
        // defaultShowAxisLine.
        return (axisLine != null && axisLine.show != null) ? axisLine.show : defaultShowAxisLine;
    }

    public void setShowAxisLine(boolean show) {
        if (axisLine == null) {
            // Created lazily, so a style setter alone yields a holder whose show stays null and
            // keeps following the instance default.
            axisLine = new AxisLine();
        }
        axisLine.show = show;
    }

    public String getAxisLineType() {
        return (axisLine != null && axisLine.type != null) ? axisLine.type : DEFAULT_AXIS_LINE_TYPE;
    }

    public void setAxisLineType(String type) {
        if (axisLine == null) {
            axisLine = new AxisLine();
        }
        axisLine.type = type;
    }

    public int getAxisLineWidth() {
        return (axisLine != null && axisLine.width != null) ? axisLine.width : DEFAULT_AXIS_LINE_WIDTH;
    }

    public void setAxisLineWidth(int width) {
        if (axisLine == null) {
            axisLine = new AxisLine();
        }
        axisLine.width = width;
    }

    public String getAxisLineColor() {
        return (axisLine != null && axisLine.color != null) ? axisLine.color : DEFAULT_AXIS_LINE_COLOR;
    }

    public void setAxisLineColor(String color) {
        if (axisLine == null) {
            axisLine = new AxisLine();
        }
        axisLine.color = color;
    }

    // ====== GridLine getter／setter（show 未持久化时按 defaultShowGridLine 决定） ======

    public boolean isShowGridLine() {
        return (gridLine != null && gridLine.show != null) ? gridLine.show : defaultShowGridLine;
    }

    public void setShowGridLine(boolean show) {
        if (gridLine == null) {
            gridLine = new AxisLine();
        }
        gridLine.show = show;
    }

    public String getGridLineType() {
        return (gridLine != null && gridLine.type != null) ? gridLine.type : DEFAULT_GRID_LINE_TYPE;
    }

    public void setGridLineType(String type) {
        if (gridLine == null) {
            gridLine = new AxisLine();
        }
        gridLine.type = type;
    }

    public int getGridLineWidth() {
        return (gridLine != null && gridLine.width != null) ? gridLine.width : DEFAULT_GRID_LINE_WIDTH;
    }

    public void setGridLineWidth(int width) {
        if (gridLine == null) {
            gridLine = new AxisLine();
        }
        gridLine.width = width;
    }

    public String getGridLineColor() {
        return (gridLine != null && gridLine.color != null) ? gridLine.color : DEFAULT_GRID_LINE_COLOR;
    }

    public void setGridLineColor(String color) {
        if (gridLine == null) {
            gridLine = new AxisLine();
        }
        gridLine.color = color;
    }

    // ====== labelRotation getter／setter ======

    public Integer getLabelRotation() {
        // Has no default: a null rotation is passed to the render map as null and is not written
        // to XML.
        return labelRotation;
    }

    public void setLabelRotation(Integer labelRotation) {
        this.labelRotation = labelRotation;
    }

    // ====== XML 序列化 ======

    /**
     * 将轴属性写入 XML 节点。仅写出**已配置**的字段，未配置的字段保持 XML 中属性缺失。
     */
    public void toXml(IXmlElement parentNode, String nodeName) {
        // The node is built first and attached only at the end, once hasContent confirms that at
        // least one attribute or child was written; a fully default axis leaves the parent without
        // this child.
        IXmlElement axisNode = XmlUtil.createNode(nodeName);

        boolean hasContent = false;
        if (!isVisible()) {
            XmlUtil.writeAttrBoolWhenExist(axisNode, K_VISIBLE, false);
            hasContent = true;
        }
        if (!isShowAxisValue()) {
            XmlUtil.writeAttrBoolWhenExist(axisNode, K_SHOW_AXIS_VALUE, false);
            hasContent = true;
        }
        if (!isShowTickMark()) {
            XmlUtil.writeAttrBoolWhenExist(axisNode, K_SHOW_TICK_MARK, false);
            hasContent = true;
        }
        if (getUnitText() != null) {
            XmlUtil.writeAttrWhenExist(axisNode, K_UNIT_TEXT, getUnitText());
            hasContent = true;
        }
        if (getFormat() != null) {
            XmlUtil.writeAttrWhenExist(axisNode, K_FORMAT, getFormat());
            hasContent = true;
        }
        // The raw field is tested rather than getRulerScale, so an explicit LINEAR is treated like
        // an unset value; the enum name written here is what fromXml feeds back to valueOf.
        if (rulerScale != null && rulerScale != DEFAULT_RULER_SCALE) {
            XmlUtil.writeAttrWhenExist(axisNode, K_RULER_SCALE, rulerScale.name());
            hasContent = true;
        }
        if (getRulerMin() != null) {
            XmlUtil.writeAttrWhenExist(axisNode, K_RULER_MIN, getRulerMin());
            hasContent = true;
        }
        if (getRulerMax() != null) {
            XmlUtil.writeAttrWhenExist(axisNode, K_RULER_MAX, getRulerMax());
            hasContent = true;
        }
        if (rulerStart != null && rulerStart != DEFAULT_RULER_START) {
            XmlUtil.writeAttrWhenExist(axisNode, K_RULER_START, rulerStart.name());
            hasContent = true;
        }
        if (labelRotation != null) {
            XmlUtil.writeAttrIntWhenExist(axisNode, K_LABEL_ROTATION, labelRotation);
            hasContent = true;
        }

        IXmlElement axisLineNode = writeAxisLineNode();
        if (axisLineNode != null) {
            axisNode.addChild(axisLineNode);
            hasContent = true;
        }

        IXmlElement gridLineNode = writeGridLineNode();
        if (gridLineNode != null) {
            axisNode.addChild(gridLineNode);
            hasContent = true;
        }

        if (hasContent) {
            parentNode.addChild(axisNode);
        }
    }

    /**
     * AxisLine 子节点：仅在 show 偏离 defaultShowAxisLine 或 type/width/color 其一非 null 时输出
     */
    private IXmlElement writeAxisLineNode() {
        // showChanged compares the effective value with the default. With defaultShowAxisLine
        // true, setShowAxisLine(true) creates a holder but writes nothing, while
        // setShowAxisLine(false) yields an AxisLine node with show=false.
        boolean showChanged = isShowAxisLine() != defaultShowAxisLine;
        boolean hasStyle = axisLine != null
                && (axisLine.type != null || axisLine.width != null || axisLine.color != null);
        if (!showChanged && !hasStyle) {
            return null;
        }
        IXmlElement node = XmlUtil.createNode("AxisLine");
        if (showChanged) {
            XmlUtil.writeAttrBoolWhenExist(node, "show", isShowAxisLine());
        }
        if (axisLine != null) {
            XmlUtil.writeAttrWhenExist(node, "type", axisLine.type);
            // width is a nullable boxed Integer, so it is checked before the plain int writer;
            // type and color go through the write-when-exist helper.
            if (axisLine.width != null) {
                XmlUtil.writeAttrInt(node, "width", axisLine.width);
            }
            XmlUtil.writeAttrWhenExist(node, "color", axisLine.color);
        }
        return node;
    }

    /**
     * GridLine 子节点：与 AxisLine 一致
     */
    private IXmlElement writeGridLineNode() {
        // Follows the same rules as the axis line, measured against defaultShowGridLine and the
        // gridLine holder.
        boolean showChanged = isShowGridLine() != defaultShowGridLine;
        boolean hasStyle = gridLine != null
                && (gridLine.type != null || gridLine.width != null || gridLine.color != null);
        if (!showChanged && !hasStyle) {
            return null;
        }
        IXmlElement node = XmlUtil.createNode("GridLine");
        if (showChanged) {
            XmlUtil.writeAttrBoolWhenExist(node, "show", isShowGridLine());
        }
        if (gridLine != null) {
            XmlUtil.writeAttrWhenExist(node, "type", gridLine.type);
            if (gridLine.width != null) {
                XmlUtil.writeAttrInt(node, "width", gridLine.width);
            }
            XmlUtil.writeAttrWhenExist(node, "color", gridLine.color);
        }
        return node;
    }

    /**
     * 从 XML 节点读取轴属性。仅读入 XML 中存在的字段，不写默认值。
     * <p>
     * 节点本身缺失时不修改任何字段。
     */
    public void fromXml(IXmlElement parentNode, String nodeName) {
        // An absent axis node returns before any field is touched, so earlier values, including
        // setter results, survive.
        IXmlElement axisNode = parentNode.getChild(nodeName);
        if (axisNode == null) {
            return;
        }
        // Each of these fields is overwritten with whatever the reader returns for its attribute,
        // so a present node replaces them rather than merging into them.
        this.visible = XmlUtil.readAttrBoolWhenExist(axisNode, K_VISIBLE);
        this.showAxisValue = XmlUtil.readAttrBoolWhenExist(axisNode, K_SHOW_AXIS_VALUE);
        this.showTickMark = XmlUtil.readAttrBoolWhenExist(axisNode, K_SHOW_TICK_MARK);
        this.unitText = XmlUtil.readAttrWhenExist(axisNode, K_UNIT_TEXT);
        this.format = XmlUtil.readAttrWhenExist(axisNode, K_FORMAT);

        String rulerScaleStr = XmlUtil.readAttrWhenExist(axisNode, K_RULER_SCALE);
        // The ruler enums, unlike the scalars above, are assigned only when the attribute is
        // present, so a previous value is kept otherwise; Enum.valueOf throws
        // IllegalArgumentException for a string that is not a constant name.
        if (rulerScaleStr != null) {
            this.rulerScale = AbstractChartProperty.RulerScale.valueOf(rulerScaleStr);
        }
        this.rulerMin = XmlUtil.readAttrWhenExist(axisNode, K_RULER_MIN);
        this.rulerMax = XmlUtil.readAttrWhenExist(axisNode, K_RULER_MAX);
        String rulerStartStr = XmlUtil.readAttrWhenExist(axisNode, K_RULER_START);
        if (rulerStartStr != null) {
            this.rulerStart = AbstractChartProperty.RulerStart.valueOf(rulerStartStr);
        }
        this.labelRotation = XmlUtil.readAttrIntWhenExist(axisNode, K_LABEL_ROTATION);

        IXmlElement axisLineNode = axisNode.getChild("AxisLine");
        // A present child replaces the whole holder with a fresh one, so styles absent from the
        // XML become null; a missing child leaves the current holder as it was.
        if (axisLineNode != null) {
            this.axisLine = new AxisLine();
            this.axisLine.show = XmlUtil.readAttrBoolWhenExist(axisLineNode, "show");
            this.axisLine.type = XmlUtil.readAttrWhenExist(axisLineNode, "type");
            this.axisLine.width = XmlUtil.readAttrIntWhenExist(axisLineNode, "width");
            this.axisLine.color = XmlUtil.readAttrWhenExist(axisLineNode, "color");
        }

        IXmlElement gridLineNode = axisNode.getChild("GridLine");
        if (gridLineNode != null) {
            this.gridLine = new AxisLine();
            this.gridLine.show = XmlUtil.readAttrBoolWhenExist(gridLineNode, "show");
            this.gridLine.type = XmlUtil.readAttrWhenExist(gridLineNode, "type");
            this.gridLine.width = XmlUtil.readAttrIntWhenExist(gridLineNode, "width");
            this.gridLine.color = XmlUtil.readAttrWhenExist(gridLineNode, "color");
        }
    }

    /**
     * 输出渲染层 attr map，有默认值的 key 在模型字段缺失时用默认值兜底。
     *
     * @return 渲染用的轴属性 map
     */
    public Map<String, Object> toRenderAttrMap() {
        // All eighteen keys are always put. unitText, format, rulerMin, rulerMax and labelRotation
        // have no default and may map to null, while the rest go through their fallback getters.
        Map<String, Object> map = new HashMap<>();
        map.put(K_UNIT_TEXT, getUnitText());
        map.put(K_FORMAT, getFormat());
        map.put(K_RULER_SCALE, getRulerScale().name());
        map.put(K_RULER_MIN, getRulerMin());
        map.put(K_RULER_MAX, getRulerMax());
        map.put(K_RULER_START, getRulerStart().name());
        map.put(K_VISIBLE, isVisible());
        map.put(K_SHOW_AXIS_VALUE, isShowAxisValue());
        map.put(K_SHOW_TICK_MARK, isShowTickMark());
        map.put(K_SHOW_AXIS_LINE, isShowAxisLine());
        map.put(K_AXIS_LINE_TYPE, getAxisLineType());
        map.put(K_AXIS_LINE_WIDTH, getAxisLineWidth());
        map.put(K_AXIS_LINE_COLOR, getAxisLineColor());
        map.put(K_SHOW_GRID_LINE, isShowGridLine());
        map.put(K_GRID_LINE_TYPE, getGridLineType());
        map.put(K_GRID_LINE_WIDTH, getGridLineWidth());
        map.put(K_GRID_LINE_COLOR, getGridLineColor());
        map.put(K_LABEL_ROTATION, getLabelRotation());
        return map;
    }

    /**
     * 轴线／网格线描述：字段为 null 时使用默认值
     */
    public static class AxisLine {
        /**
         * Every field is nullable; null means unset, and the owning AxisProperty getter supplies
         * that slot's default.
         */
        public Boolean show;
        public String type;
        public Integer width;
        public String color;
    }
}
