/*
 * Sorting settings for a dimension: what to sort by, the measure and aggregation for measure
 * sorts, a direction, and a custom member order, with XML save and load. Query methods derive the
 * effective behaviour from these fields, such as the default direction and whether a measure sort
 * is usable. toXml writes only the values that are set, and fromXml restores them, applying VALUE
 * and null defaults for missing attributes.
 */
package com.dornemex.abi.core.model.analysis.common;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 排序配置类
 */
public class SortConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private SortBy sortBy;
    private String measureField; // 当 sortBy=MEASURE 时，指定排序的度量字段名
    private String aggregation; // 聚合方式
    private Order direction; // ASC / DESC，null 表示使用默认（ASC）
    /** 自定义顺序：成员标签列表，null/empty 表示不参与 customOrder 重排 */
    private List<String> customOrder;

    /**
     * No-arg instances sort by VALUE, with all other fields null.
     */
    public SortConfig() {
        this.sortBy = SortBy.VALUE;
    }

    /**
     * Sets MEASURE, but isMeasureSort stays false until measureField is non-empty.
     */
    public SortConfig(String measureField, String aggregation, Order direction) {
        this.sortBy = SortBy.MEASURE;
        this.measureField = measureField;
        this.aggregation = aggregation;
        this.direction = direction;
    }

    // Getters and Setters
    public SortBy getSortBy() {
        return sortBy;
    }

    public void setSortBy(SortBy sortBy) {
        this.sortBy = sortBy;
    }

    public String getMeasureField() {
        return measureField;
    }

    public void setMeasureField(String measureField) {
        this.measureField = measureField;
    }

    public String getAggregation() {
        return aggregation;
    }

    public void setAggregation(String aggregation) {
        this.aggregation = aggregation;
    }

    public Order getDirection() {
        return direction;
    }

    public void setDirection(Order direction) {
        this.direction = direction;
    }

    /**
     * 获取排序方向，默认为 ASC
     */
    public Order getDirectionOrDefaultAsc() {
        // 不排序或自定义排序时直接返回设定的方向（可能为 null）
        if(sortBy == SortBy.NONE || sortBy == SortBy.CUSTOM){
            // For NONE and CUSTOM the stored direction is returned, null included.
            return direction;
        }
        // Any other sortBy, null included, turns a null direction into ASC; for example, MEASURE
        // with no direction yields ASC.
        if (sortBy == null || sortBy == SortBy.VALUE || sortBy == SortBy.MEASURE) {
            return direction != null ? direction : Order.ASC;
        }
        return direction != null ? direction : Order.ASC;
    }

    public List<String> getCustomOrder() {
        return customOrder;
    }

    public void setCustomOrder(List<String> customOrder) {
        this.customOrder = customOrder;
    }

    /**
     * 是否需要按度量聚合排序
     */
    public boolean isMeasureSort() {
        return sortBy == SortBy.MEASURE && measureField != null && !measureField.isEmpty();
    }

    /**
     * 是否为自定义顺序排序
     */
    public boolean isCustomSort() {
        return sortBy == SortBy.CUSTOM;
    }

    /**
     * 是否设置为不进行排序
     */
    public boolean isNoneSort() {
        return sortBy == SortBy.NONE;
    }

    /**
     * 是否存在有效排序规则（非 null 且非 NONE）。
     */
    public boolean hasEffectiveSortRule() {
        // A null sortBy counts as no rule here, yet toXml writes it as VALUE, so after a save and
        // load the same config reports an effective rule.
        return sortBy != null && sortBy != SortBy.NONE;
    }

    /**
     * 转换为 XML 节点
     */
    public void toXml(IXmlElement node) {
        SortBy by = (sortBy != null) ? sortBy : SortBy.VALUE;
        XmlUtil.writeAttrNotNull(node, "sortBy", by.name());

        // A null or empty measureField or aggregation is omitted from the node.
        if (measureField != null && !measureField.isEmpty()) {
            XmlUtil.writeAttrNotNull(node, "measureField", measureField);
        }
        if (aggregation != null && !aggregation.isEmpty()) {
            XmlUtil.writeAttrNotNull(node, "aggregation", aggregation);
        }
        if (direction != null) {
            XmlUtil.writeAttrNotNull(node, "direction", direction.toPersistance());
        }
        // An empty list writes no CustomOrder element, so it loads back as null.
        if (customOrder != null && !customOrder.isEmpty()) {
            IXmlElement nodeCustomOrder = XmlUtil.createNode("CustomOrder");
            int c = customOrder.size();
            for (int i = 0; i < c; i++) {
                String member = customOrder.get(i);
                IXmlElement nodeMember = XmlUtil.createNode("Member");
                // Null members are written as empty CDATA, which fromXml reads back as null.
                XmlUtil.addCdata(nodeMember, (member != null) ? member : "");
                nodeCustomOrder.addChild(nodeMember);
            }
            node.addChild(nodeCustomOrder);
        }
    }

    /**
     * 从 XML 节点加载（无 sortBy 时默认为 VALUE）
     */
    public void fromXml(IXmlElement node) throws PersistentModelParseException {
        String sortByStr = XmlUtil.readAttrWhenExist(node, "sortBy");
        if (sortByStr == null || sortByStr.isEmpty()) {
            // 无 sortBy 时默认为 VALUE
            this.sortBy = SortBy.VALUE;
        } else {
            try {
                // Unknown names fall back to VALUE instead of failing.
                this.sortBy = SortBy.valueOf(sortByStr);
            } catch (IllegalArgumentException ex) {
                this.sortBy = SortBy.VALUE;
            }
        }

        this.measureField = XmlUtil.readAttrWhenExist(node, "measureField");
        this.aggregation = XmlUtil.readAttrWhenExist(node, "aggregation");

        String dirStr = XmlUtil.readAttrWhenExist(node, "direction");
        if (dirStr == null || dirStr.isEmpty()) {
            // 未设置方向时保持 null
            this.direction = null;
        } else {
            // Unlike sortBy, an unknown direction name is not tolerated and throws
            // PersistentModelParseException from Order.
            this.direction = Order.fromPersistance(dirStr);
        }

        // Reset first, so a node without CustomOrder clears any order left from earlier state.
        this.customOrder = null;
        IXmlElement nodeCustomOrder = node.getChild("CustomOrder");
        if (nodeCustomOrder != null) {
            List<IXmlElement> memberNodes = XmlUtil.getChildren(nodeCustomOrder, "Member");
            this.customOrder = new ArrayList<>(memberNodes.size());
            int n = memberNodes.size();
            for (int i = 0; i < n; i++) {
                String member = XmlUtil.getCdata(memberNodes.get(i));
                // Empty CDATA becomes null, so an empty member label and a null one load
                // identically; for example, members A, null, B save and reload as A, null, B.
                this.customOrder.add((member.length() == 0) ? null : member);
            }
        }
    }
}
