/*
 * Abstract base for entity view items that read and write themselves as XML. The static create
 * picks the concrete class from a node's name, and the caller then runs fromXml on the new object.
 */
package com.dornemex.abi.data.model.designtime;

import com.dornemex.abi.common.xml.IXmlElement;

/**
 * 实体视图中的一项：分组(DMGroupView)或分组内的项(DMGroupItemView)。
 */
public abstract class AbstractDMViewItem {

    protected String name;

    /**
     * 按节点名选择视图项类型：GroupView 为分组，其余为分组内的项。
     */
    public static AbstractDMViewItem create(IXmlElement node) {
        // Case is ignored, so "groupview" also gives a group. Any other node name, including an
        // unknown one, becomes a group item.
        if ("GroupView".equalsIgnoreCase(node.getName())) {
            return new DMGroupView();
        }
        return new DMGroupItemView();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public abstract IXmlElement toXml();

    public abstract void fromXml(IXmlElement node);
}
