/*
 * Holds map chart settings tied to a region map template and converts them to and from XML, while
 * toRenderAttr contributes no attributes. The template reference is created lazily by
 * getOutsideReference and tagged as a Map reference on every call, and its uid is stored as the
 * templateUid attribute. Region mappings form a tree of RegionMapping objects, each mapping data
 * members to region names at one level and holding sub-levels keyed by parent region, serialised
 * as nested Mapping nodes. fromXmlMore resets each optional child field before reading, so a child
 * missing from the XML leaves the field null rather than holding an earlier value.
 */
package com.dornemex.abi.core.model.analysis.square.chart.property;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.common.ContinuousColor;
import com.dornemex.abi.core.model.analysis.common.OutsideReference;
import com.dornemex.abi.core.model.analysis.square.chart.property.sub.TooltipsAutoDisplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 地图属性
 *
 */
public class MapChartProperty extends AbstractChartProperty {

    /**
     * 原地图模板的模板 ID。
     */
    public static final String ArchaicTemplateId = "map20180808_china";

    /**
     * Template reference, null until getOutsideReference first creates it; the serialisation
     * methods read it through that getter so it is never null there.
     */
    private OutsideReference reference;
    // 图例格式
    private String legendFormat;
    // 地区映射
    private RegionMapping regionMapping;
    // 连续色板
    private ContinuousColor continuousColor;
    // Tooltips 自动展示
    private TooltipsAutoDisplay tooltipsAutoDisplay;

    public OutsideReference getOutsideReference() {
        if (reference == null) {
            reference = new OutsideReference();
        }
        // The type is set on every call, not only on creation, so the returned reference always
        // carries the Map type whatever was set on it before.
        reference.setRefType("Map");
        return reference;
    }

    public void setLegendFormat(String formatString) {
        this.legendFormat = formatString;
    }

    public String getLegendFormat() {
        return this.legendFormat;
    }

    /**
     * Returns only the top level of the tree, or null when no Mapping node has been read.
     */
    public Map<String, List<String>> getRegionMapping() {
        return regionMapping == null ? null : regionMapping.getCurrentLevel();
    }

    public void setContinuousColor(ContinuousColor continuousColor) {
        this.continuousColor = continuousColor;
    }

    public ContinuousColor getContinuousColor() {
        return continuousColor;
    }

    // =======================
    //         串行化
    // =======================

    @Override
    protected void toXmlMore(IXmlElement node) {
        XmlUtil.writeAttrWhenExist(node, "legendFormat", legendFormat);
        // Going through the getter creates the reference if needed, so this runs even before any
        // reference was set.
        XmlUtil.writeAttrWhenExist(node, "templateUid", this.getOutsideReference().getUid());

        if (regionMapping != null) {
            // Each optional part goes into its own named child node and only when the field is
            // set; fromXmlMore looks up the same names.
            IXmlElement nodeMapping = XmlUtil.createNode("Mapping");
            regionMapping.toXml(nodeMapping);
            node.addChild(nodeMapping);
        }

        if (continuousColor != null) {
            IXmlElement nodeContinuousColor = XmlUtil.createNode("ContinuousColor");
            continuousColor.toXml(nodeContinuousColor);
            node.addChild(nodeContinuousColor);
        }

        if (tooltipsAutoDisplay != null) {
            IXmlElement nodeTooltipsAutoDisplay = XmlUtil.createNode("TooltipsAutoDisplay");
            tooltipsAutoDisplay.toXml(nodeTooltipsAutoDisplay);
            node.addChild(nodeTooltipsAutoDisplay);
        }
    }

    @Override
    protected void fromXmlMore(IXmlElement node) throws PersistentModelParseException {
        legendFormat = XmlUtil.readAttrWhenExist(node, "legendFormat");
        this.getOutsideReference().setUid(XmlUtil.readAttrWhenExist(node, "templateUid"));
        // Must run after the uid is read, because fixReference decides by comparing that uid with
        // ArchaicTemplateId.
        fixReference(getOutsideReference());

        // Reset first so a node without a Mapping child leaves no mapping from an earlier read.
        regionMapping = null;
        IXmlElement nodeMapping = XmlUtil.getChild(node, "Mapping");
        if (nodeMapping != null) {
            regionMapping = new RegionMapping();
            regionMapping.fromXml(nodeMapping);
        }

        continuousColor = null;
        IXmlElement nodeContinuousColor = XmlUtil.getChild(node, "ContinuousColor");
        if (nodeContinuousColor != null) {
            continuousColor = new ContinuousColor();
            continuousColor.fromXml(nodeContinuousColor);
        }

        tooltipsAutoDisplay = null;
        IXmlElement nodeTooltipsAutoDisplay = XmlUtil.getChild(node, "TooltipsAutoDisplay");
        if (nodeTooltipsAutoDisplay != null) {
            tooltipsAutoDisplay = new TooltipsAutoDisplay();
            tooltipsAutoDisplay.fromXml(nodeTooltipsAutoDisplay);
        }
    }

    // =======================
    //         渲染属性
    // =======================

    @Override
    public Map<String, Object> toRenderAttr() {
        // A fresh empty map on each call; map settings add nothing to the render attributes.
        Map<String, Object> attr = new HashMap<>();
        // 无
        return attr;
    }

    /**
     * 原地图模板补全引用信息。
     */
    private void fixReference(OutsideReference outsideReference) {
        // Only a reference pointing at the old template id is completed: the uid is copied into
        // the target id and a fixed name is set; any other uid is left untouched.
        if (ArchaicTemplateId.equals(outsideReference.getUid())) {
            outsideReference.setRefToId(outsideReference.getUid());
            outsideReference.setRefName("中国省份示意图");
        }
    }

    // =======================
    //         辅助类
    // =======================

    /**
     * 映射关系。
     *
     */
    public static class RegionMapping {

        /** 当前级别的映射。 */
        private Map<String, List<String>> mapping;
        /** 下层级对象。 */
        private Map<String, RegionMapping> subLevels;

        /**
         * 当前级别的映射。
         *
         * @return
         *      返回当前级别的映射。
         */
        public Map<String, List<String>> getCurrentLevel() {
            // Returns the internal map itself, so changes made by a caller change this mapping and
            // what toXml writes.
            return mapping;
        }

        /**
         * 获取下一级别的映射。
         *
         * @param regionName
         *      父级区域名。
         * @return
         *      返回对应父级区域下层级对象。
         */
        public RegionMapping getSubLevel(String regionName) {
            // Null both when no sub-levels exist and when regionName has none.
            return subLevels == null ? null : subLevels.get(regionName);
        }

        // =======================
        //         串行化
        // =======================

        public void toXml(IXmlElement node) {
            if (mapping != null) {
                // Each data member expands to one Item per region, so {A:[x,y]} becomes Item
                // data=A region=x and Item data=A region=y; the order of members follows the map's
                // iteration order.
                for (Iterator<Map.Entry<String, List<String>>> it = mapping.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<String, List<String>> mappingEntry = it.next();

                    List<String> regions = mappingEntry.getValue();
                    for (int i = 0; i < regions.size(); i++) {
                        String regionName = regions.get(i);
                        IXmlElement nodeItem = XmlUtil.createNode("Item");
                        nodeItem.setAttribute("data", mappingEntry.getKey());
                        nodeItem.setAttribute("region", regionName);
                        node.addChild(nodeItem);
                    }
                }
            }

            if (subLevels != null) {
                // Sub-levels are written as nested Mapping nodes tagged with parentRegion and
                // filled by this same method, so the tree is stored recursively to any depth.
                for (Iterator<Map.Entry<String, RegionMapping>> it = subLevels.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<String, RegionMapping> subLevelEntry = it.next();
                    RegionMapping subObj = subLevelEntry.getValue();
                    IXmlElement nodeSubMapping = XmlUtil.createNode("Mapping");
                    nodeSubMapping.setAttribute("parentRegion", subLevelEntry.getKey());
                    subObj.toXml(nodeSubMapping);
                    node.addChild(nodeSubMapping);
                }
            }
        }

        public void fromXml(IXmlElement node) {
            // 多级映射
            mapping = new HashMap<String, List<String>>();
            // Items are grouped by their data attribute, keeping order and duplicates: Items
            // (A,x), (A,y), (B,z) give {A:[x,y], B:[z]}.
            List<IXmlElement> itemNodes = XmlUtil.getChildren(node, "Item");
            for (IXmlElement nodeItem : itemNodes) {
                String dimensionMember = nodeItem.getAttribute("data");
                String regionName = nodeItem.getAttribute("region");

                List<String> regions = mapping.get(dimensionMember);
                if (regions == null) {
                    regions = new ArrayList<String>();
                    mapping.put(dimensionMember, regions);
                }
                regions.add(regionName);
            }

            // Each nested Mapping is read recursively before its parentRegion is taken; two nodes
            // with the same parentRegion leave only the later one, since put replaces the earlier.
            List<IXmlElement> subMappingNodes = XmlUtil.getChildren(node, "Mapping");
            for (IXmlElement nodeSubMapping : subMappingNodes) {
                RegionMapping subMapping = new RegionMapping();
                subMapping.fromXml(nodeSubMapping);
                String parentRegion = nodeSubMapping.getAttribute("parentRegion");
                // subLevels stays null when there are no nested nodes, a case getSubLevel and
                // toXml both check for.
                if (subLevels == null) {
                    subLevels = new HashMap<String, RegionMapping>();
                }
                subLevels.put(parentRegion, subMapping);
            }
        }
    }
}
