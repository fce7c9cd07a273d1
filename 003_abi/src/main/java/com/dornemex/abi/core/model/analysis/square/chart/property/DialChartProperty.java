/*
 * Holds the settings of a dial chart: pan style, arc and rotation angles, ruler and pointer label
 * switches and formats, a placeholder value for empty data, and an ordered list of colour
 * sections. Each section ends either at a fixed value or at a dynamic measure. fromXmlMore and
 * toXmlMore read and write these settings as attributes plus a Section/Item child tree, and
 * toRenderAttr flattens the display part into a map. confirmAdditionalMeasure resolves each
 * dynamic section against the query's measure list, appending measures when needed and recording
 * the index on the section, so it must run before getRuntimeMeasureIndex is read. upgradeGauge
 * converts a legacy gauge property node into this format.
 */
package com.dornemex.abi.core.model.analysis.square.chart.property;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.common.Aggregation;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.meta.MetaField;
import com.dornemex.abi.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 仪表盘（旧称：仪表）。
 */
public class DialChartProperty extends AbstractChartProperty 
    implements AbstractChartProperty.IAdditionalMeasureProvider {

    /**
     * 表盘样式。
     */
    public enum PanStyle {

        /** 仅刻度 */
        OnlyMark,

        /** 包含轨迹 */
        WithTrack;

        /**
         * The constant name itself is the stored form, so renaming a constant changes how already
         * saved files are read back.
         */
        public String toPersistance() {
            return name();
        }

        /**
         * Any failure of valueOf falls back to WithTrack instead of failing the load. That covers
         * an unknown name and also null, since valueOf throws on null; for example "Ruler" yields
         * WithTrack.
         */
        public static PanStyle fromPersistance(String name) {
            try {
                return valueOf(name);
            }
            catch (Exception ex) {
                return WithTrack;
            }
        }
    }

    /**
     * 区间设定。
     */
    public static class Section {

        /**
         * Kept as a string, not a number, and written under the XML attribute "value" rather than
         * "endValue".
         */
        private String endValue; /* 颜色区间的终点数值 */

        private String label; // 区间标签（可能为null）

        private String color; // 区间颜色

        /**
         * A section counts as dynamic only when both this and aggregation are non-null; a name
         * without an aggregation is treated as a fixed section by isShowDataEmptyTipsByDefault and
         * confirmAdditionalMeasure.
         */
        private String metaField; /*
                                   * 动态度量
                                   * （metaFieldFullName形式）
                                   */
        private Aggregation aggregation; /* 动态度量可能的聚合一起指定进来 */

        /**
         * Transient and not written by toXml, so it only means something after
         * confirmAdditionalMeasure has run on this object.
         */
        private transient int _runtimeMeasureIndex = -1; /*
                                                         *
                                                         * 度量索引，-1表示未确定
                                                         */

        public void setRuntimeMeasureIndex(int idx) {
            this._runtimeMeasureIndex = idx;
        }

        public int getRuntimeMeasureIndex() {
            return _runtimeMeasureIndex;
        }

        public String getEndValue() {
            return this.endValue;
        }

        public String getLabel() {
            return this.label;
        }

        public String getColor() {
            return this.color;
        }

        public String getMetaFieldFullName() {
            return this.metaField;
        }

        public Aggregation getAggregation() {
            return this.aggregation;
        }

        /**
         * Each attribute goes through the when-exist writer; the aggregation is converted to its
         * persisted form only when set, and a null aggregation is passed on as null.
         */
        public void toXml(IXmlElement node) {
            XmlUtil.writeAttrWhenExist(node, "value", endValue);
            XmlUtil.writeAttrWhenExist(node, "label", label);
            XmlUtil.writeAttrWhenExist(node, "color", color);
            XmlUtil.writeAttrWhenExist(node, "metaField", metaField);
            XmlUtil.writeAttrWhenExist(node, "aggregation",
                    aggregation == null ? null
                            : aggregation.toPersistance());
        }

        /**
         * Mirrors toXml: an absent aggregation attribute leaves aggregation null, which keeps the
         * section static even if metaField was read.
         */
        public void fromXml(IXmlElement node)
                throws PersistentModelParseException {
            endValue = XmlUtil.readAttrWhenExist(node, "value");
            label = XmlUtil.readAttrWhenExist(node, "label");
            color = XmlUtil.readAttrWhenExist(node, "color");
            metaField = XmlUtil.readAttrWhenExist(node, "metaField");

            String agg = XmlUtil.readAttrWhenExist(node, "aggregation");
            aggregation = agg == null ? null
                    : Aggregation.fromPersistance(agg);
        }

    }

    private PanStyle panStyle; // 表盘样式（是否包含表盘轨迹）

    private int arcDegree; // 弧度（角度制），默认为240；半圆为180

    /**
     * Null when not configured; getRotateDegree reports that as 0, while toXmlMore passes the raw,
     * possibly null, field on.
     */
    private Integer rotateDegree; // 旋转的度数，默认为空

    private boolean showRulerLabel; // 是否显示刻度值标签

    private String rulerLabelFormat; // 刻度值标签显示格式（可以为空）

    private List<Section> sections; /* 区间配置 */

    private boolean showPointerName; // 是否显示指针名称

    private boolean showPointerNumber; // 是否显示指针数值

    private boolean showPointerPercent; // 是否指针百分比

    private String pointerName; // 指针自定义名称

    private String pointerNumberFormat; // 指针数值显示格式

    /**
     * Starts as "0" and is set back to "0" by fromXmlMore when the attribute is missing.
     */
    private String dataEmptyInstead = "0"; // 当数据为空时使用的替代值

    public PanStyle getPanStyle() {
        return panStyle;
    }

    public int getArcDegree() {
        return arcDegree;
    }

    public int getRotateDegree() {
        return rotateDegree == null ? 0 : rotateDegree;
    }

    public boolean isShowRulerLabel() {
        return showRulerLabel;
    }

    public String getRulerLabelFormat() {
        return rulerLabelFormat;
    }

    /**
     * A null list, as left when no Item was read, counts as zero, so loops bounded by this count
     * never touch the null list.
     */
    public int getSectionCount() {
        return sections == null ? 0 : sections.size();
    }

    /**
     * No null or range guard: callers must keep idx below getSectionCount, as every loop in this
     * class does.
     */
    public Section getSection(int idx) {
        return sections.get(idx);
    }

    public boolean isShowPointerName() {
        return showPointerName;
    }

    public boolean isShowPointerNumber() {
        return showPointerNumber;
    }

    public boolean isShowPointerPercent() {
        return showPointerPercent;
    }

    public String getPointerName() {
        return pointerName;
    }

    public String getPointerNumberFormat() {
        return pointerNumberFormat;
    }

    public String getDataEmptyInstead() {
        return dataEmptyInstead;
    }

    /**
     * 判断是否可以在数据为空时显示提示信息：没有区间配置，或至少一个区间指定了动态度量时才显示
     */
    @Override
    protected boolean isShowDataEmptyTipsByDefault() {
        // Example: with one fixed section and one section that has both metaField and aggregation,
        // the loop returns true at the second; three fixed sections return false.
        if (getSectionCount() == 0)
            return true;
        else {
            int c = getSectionCount();
            for (int i = 0; i < c; i++) {
                Section section = getSection(i);
                if (section.getMetaFieldFullName() != null
                        && section.getAggregation() != null)
                    return true;
            }
        }
        return false;
    }

    @Override
    public void confirmAdditionalMeasure(List<AnalyticalField> measures,
            IMetaFieldSearcher metaFieldSearcher) {
        // Walks the sections in order. Each dynamic section is looked up by full name and mapped
        // to an index in measures, so the caller's list can grow in place.
        int c = getSectionCount();
        for (int i = 0; i < c; i++) {
            Section section = getSection(i);
            // Reset first, so an index from an earlier call does not survive when the field is no
            // longer found or the section is no longer dynamic.
            section.setRuntimeMeasureIndex(-1);

            if (section.getMetaFieldFullName() != null
                    && section.getAggregation() != null) { /* 需要指定补充度量 */
                MetaField metaField = metaFieldSearcher
                        .search(section.getMetaFieldFullName());
                // If the searcher finds nothing, the index stays -1 and no measure is added.
                if (metaField != null) { // 如果找到对应的元数据，则直接作为度量
                    int measureIndex = findOrAppendMeasure(measures, metaField,
                            section.getAggregation());
                    section.setRuntimeMeasureIndex(measureIndex);
                }
            }
        }

    }

    /**
     * Returns the index of the first measure with the same aggregation and the same meta field
     * full name. Otherwise it appends a new continuous measure and returns its index. A null list
     * yields -1 and nothing is added. Example: two entries, neither matching, so the new field
     * lands at index 2 and 2 is returned; a later section asking for the same field and
     * aggregation gets 2 back instead of adding a duplicate.
     */
    private static int findOrAppendMeasure(List<AnalyticalField> measures,
            MetaField metaField, Aggregation aggregation) {
        if (measures == null)
            return -1;

        for (int i = 0; i < measures.size(); i++) {
            AnalyticalField field = measures.get(i);
            // Aggregation is compared with ==, so the same field under a different aggregation
            // gets its own measure.
            if (aggregation == field.getAggregation()
                    && metaField.getFullName()
                            .equals(field.getMetaField().getFullName()))
                return i;
        }

        // 没找到，新增一个
        AnalyticalField neo = new AnalyticalField();
        neo.bindMetaField(metaField);
        neo.setName(metaField.getFullName());
        neo.setRole("measure");
        neo.setAggregation(aggregation);
        neo.setContinuous(true);
        measures.add(neo);

        return measures.size() - 1;
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void toXmlMore(IXmlElement node) {
        // arcDegree is always written as a plain int, while panStyle and rotateDegree go through
        // the when-exist writers and may be null.
        XmlUtil.writeAttrWhenExist(node, "panStyle",
                panStyle == null ? null : panStyle.toPersistance());
        XmlUtil.writeAttrInt(node, "arcDegree", arcDegree);
        XmlUtil.writeAttrIntWhenExist(node, "rotateDegree", rotateDegree);
        XmlUtil.writeAttrDefaultFalse(node, "showRulerLabel", showRulerLabel);
        XmlUtil.writeAttrWhenExist(node, "rulerLabelFormat", rulerLabelFormat);
        XmlUtil.writeAttrDefaultFalse(node, "showPointerName", showPointerName);
        XmlUtil.writeAttrDefaultFalse(node, "showPointerNumber",
                showPointerNumber);
        XmlUtil.writeAttrDefaultFalse(node, "showPointerPercent",
                showPointerPercent);
        XmlUtil.writeAttrWhenExist(node, "pointerName", pointerName);
        XmlUtil.writeAttrWhenExist(node, "pointerNumberFormat",
                pointerNumberFormat);
        XmlUtil.writeAttrWhenExist(node, "dataEmptyInstead", dataEmptyInstead);

        // The Section child is added even when there are no sections; fromXmlMore reads its Item
        // children back in the same order.
        IXmlElement nodeSection = XmlUtil.createNode("Section");
        int c = getSectionCount();
        for (int i = 0; i < c; i++) {
            Section section = getSection(i);
            IXmlElement nodeItem = XmlUtil.createNode("Item");
            section.toXml(nodeItem);
            nodeSection.addChild(nodeItem);
        }
        node.addChild(nodeSection);
    }

    @Override
    protected void fromXmlMore(IXmlElement node)
            throws PersistentModelParseException {
        String ps = XmlUtil.readAttrWhenExist(node, "panStyle");
        // An absent attribute leaves panStyle null, which toRenderAttr treats like OnlyMark. An
        // unrecognised value becomes WithTrack through fromPersistance.
        panStyle = ps == null ? null : PanStyle.fromPersistance(ps);

        try {
            // When readAttrInt throws XmlUtil.NullException, the arc falls back to 240 degrees.
            arcDegree = XmlUtil.readAttrInt(node, "arcDegree");
        }
        catch (XmlUtil.NullException e) {
            arcDegree = 240;
        }
        rotateDegree = XmlUtil.readAttrIntWhenExist(node, "rotateDegree");
        showRulerLabel = XmlUtil.readAttrDefaultFalse(node, "showRulerLabel");
        rulerLabelFormat = XmlUtil.readAttrWhenExist(node, "rulerLabelFormat");
        showPointerName = XmlUtil.readAttrDefaultFalse(node, "showPointerName");
        showPointerNumber = XmlUtil.readAttrDefaultFalse(node,
                "showPointerNumber");
        showPointerPercent = XmlUtil.readAttrDefaultFalse(node,
                "showPointerPercent");
        pointerName = XmlUtil.readAttrWhenExist(node, "pointerName");
        pointerNumberFormat = XmlUtil.readAttrWhenExist(node,
                "pointerNumberFormat");
        String instead = XmlUtil.readAttrWhenExist(node, "dataEmptyInstead");
        // A missing attribute restores the "0" default, so loading never sets this field to null.
        dataEmptyInstead = instead == null ? "0" : instead;

        IXmlElement nodeSection = XmlUtil.getChild(node, "Section");
        // Sections are appended to the list, which is created on the first Item. With no Item
        // children, sections stays null and getSectionCount reports 0.
        List<IXmlElement> itemNodes = XmlUtil.getChildren(nodeSection);
        for (IXmlElement nodeItem : itemNodes) {
            Section section = new Section();
            section.fromXml(nodeItem);

            if (sections == null)
                sections = new ArrayList<Section>();
            sections.add(section);
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    public Map<String, Object> toRenderAttr() {
        Map<String, Object> attr = new HashMap<String, Object>();
        // A null panStyle maps to false here, the same as OnlyMark.
        attr.put("panStyleWithTrack",
                getPanStyle() == DialChartProperty.PanStyle.WithTrack);
        attr.put("arcDegree", getArcDegree());
        attr.put("rotateDegree", getRotateDegree());
        attr.put("showRulerLabel", isShowRulerLabel());
        attr.put("rulerLabelFormat", getRulerLabelFormat());
        // The three flags are passed by position in this fixed order: name, number, percent.
        attr.put("showPointerLabels", new boolean[] { isShowPointerName(),
                isShowPointerNumber(), isShowPointerPercent() });
        attr.put("pointerName", getPointerName());
        attr.put("pointerNumberFormat", getPointerNumberFormat());

        // dataEmptyInstead and the sections are not part of this map.
        return attr;
    }

    /**
     * 升级：将旧的仪表属性节点转换为仪表盘属性节点。
     */
    public static IXmlElement upgradeGauge(IXmlElement nodeGaugeProperty) {
        // Builds a fresh property, fills it from the legacy attribute names, and serialises it
        // into a new node.
        DialChartProperty property = new DialChartProperty();

        // 1.基类
        try {
            // A parse failure in the shared base part is swallowed, so the upgrade still produces
            // a node from the dial-specific attributes.
            property.fromXmlBase(nodeGaugeProperty);
        }
        catch (PersistentModelParseException e) {
        }

        // 2.只有原来是ruler才有这个样式，其它都是带轨迹的
        String panStyle = XmlUtil.readAttrWhenExist(nodeGaugeProperty,
                "panStyle");
        // Any value other than "ruler", including a missing attribute, becomes WithTrack.
        property.panStyle = "ruler".equals(panStyle) ? PanStyle.OnlyMark
                : PanStyle.WithTrack;

        // 3. semicircle：半圆（180度），其它为240度
        String angleStyle = XmlUtil.readAttrWhenExist(nodeGaugeProperty,
                "angleStyle");
        // Likewise, only "semicircle" gives 180; any other value, or none, gives 240.
        property.arcDegree = "semicircle".equals(angleStyle) ? 180 : 240;

        // 4. 是否显示刻度值标签
        property.showRulerLabel = XmlUtil.readAttrDefaultFalse(nodeGaugeProperty,
                "showRuler");

        // 5. 刻度值标签显示格式（可以为空）
        property.rulerLabelFormat = XmlUtil.readAttrWhenExist(nodeGaugeProperty,
                "panNumberFormat");

        // 6. 指针名称显示方式 #1：名称 #2：数值 #4：占比
        Integer pointerLabelType = XmlUtil.readAttrIntWhenExist(nodeGaugeProperty,
                "pointerLabelType");
        // Bit flags: 1 name, 2 number, 4 percent. Example: 5 = 1+4 turns on name and percent and
        // leaves number false. When the attribute is missing, all three keep their default false.
        if (pointerLabelType != null) {
            property.showPointerName = (pointerLabelType & 1) == 1;
            property.showPointerNumber = (pointerLabelType & 2) == 2;
            property.showPointerPercent = (pointerLabelType & 4) == 4;
        }

        // 7. 指针自定义名称
        property.pointerName = XmlUtil.readAttrWhenExist(nodeGaugeProperty,
                "pointerLabelName");

        // 8. 指针数值显示格式
        property.pointerNumberFormat = XmlUtil.readAttrWhenExist(nodeGaugeProperty,
                "pointerNumberFormat");

        // 9. 当数据为空时使用的替代值
        String instead = XmlUtil.readAttrWhenExist(nodeGaugeProperty,
                "dataEmptyInstead");
        // Keeps the "0" field default when the legacy node has no value.
        if (instead != null)
            property.dataEmptyInstead = instead;

        // 10. 配置，注意这里从gaugeDetail里面下钻一层来取得数据
        List<Section> sections = new ArrayList<Section>();
        // Without a gaugeDetail child, no sections are built and sections stays null.
        IXmlElement nodeDetail = XmlUtil.getChild(nodeGaugeProperty, "gaugeDetail");
        if (nodeDetail != null) {
            String startValue = XmlUtil.readAttrWhenExist(nodeDetail, "startValue");
            String endValue = XmlUtil.readAttrWhenExist(nodeDetail, "endValue");
            String json = XmlUtil.readAttrWhenExist(nodeDetail, "segments");
            // The legacy start value becomes the first section, with only its end value set, ahead
            // of all others.
            if (startValue != null) {
                Section section = new Section();
                section.endValue = startValue;
                sections.add(section);
            }
            // Segments, when present, take priority over endValue. The value, label and color of
            // each JSON object become one section, in array order. Example: startValue "0" plus
            // two segments yields three sections; startValue "0" with endValue "100" and no
            // segments yields two.
            if (json != null) {
                // The cast is unchecked and assumes each array element decodes to a map of
                // strings.
                @SuppressWarnings("unchecked")
                List<Map<String, String>> list = (List<Map<String, String>>) JsonUtil
                        .decodeFromString(json, ArrayList.class);
                for (Map<String, String> map : list) {
                    Section section = new Section();
                    section.endValue = map.get("value");
                    section.label = map.get("label");
                    section.color = map.get("color");
                    sections.add(section);
                }
            }
            else if (endValue != null) {
                Section section = new Section();
                section.endValue = endValue;
                sections.add(section);
            }
        }
        // An empty list is not stored, so sections stays null, as after a load with no items.
        if (!sections.isEmpty())
            property.sections = sections;

        // II.产出
        IXmlElement nodeProperty = XmlUtil.createNode("Property");
        // The converted property is written in the current format through toXml, under a new
        // Property node that the caller receives.
        property.toXml(nodeProperty);

        return nodeProperty;
    }

}
