/*
 * Holds a discrete color assignment, made of a palette and an ordered list of display values, and
 * round-trips both through XML child elements. Only the palette's colors are written, through
 * baseToXml, so its name and gradient are not stored by this class. With no setters, both fields
 * are filled only by fromXml.
 */
package com.dornemex.abi.core.model.analysis.common;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;

import java.util.ArrayList;
import java.util.List;

/**
 * 类表示离散颜色配置，包含自定义调色板和调色板映射信息。
 */
public class DiscreteColor {

    /**
     * 自定义色板对象，存放相应的离散颜色列表与色板信息
     */
    private CustomPalette palette;
    
    /**
     * 色板映射列表。
     */
    private List<String> paletteMapping;

    /**
     * 默认构造函数，初始化 DiscreteColor 实例。
     */
    public DiscreteColor() {
    }

    /**
     * 获取自定义调色板对象。
     *
     * @return 自定义调色板对象。
     */
    public CustomPalette getCustomPalette() {
        return this.palette;
    }

    /**
     * 获取调色板映射列表。
     *
     * @return 调色板映射列表。
     */
    public List<String> getPaletteMapping() {
        return this.paletteMapping;
    }

    /**
     * 将当前离散颜色对象的信息转换为 XML 节点。
     *
     * @param node 要添加信息的 XML 节点。
     */
    public void toXml(IXmlElement node) {
        if (this.palette != null) {
            IXmlElement nodePalette = XmlUtil.createNode("Palette");
            this.palette.baseToXml(nodePalette);
            node.addChild(nodePalette);
        }

        // A null mapping writes no Mapping child and reads back as null, while an empty list
        // writes an empty Mapping child and reads back as an empty list.
        if (this.paletteMapping != null) {
            IXmlElement nodeMapping = XmlUtil.createNode("Mapping");
            for (String displayValue : this.paletteMapping) {
                IXmlElement nodeValue = XmlUtil.createNode("Value");
                XmlUtil.addCdata(nodeValue, displayValue);
                nodeMapping.addChild(nodeValue);
            }
            node.addChild(nodeMapping);
        }
    }

    /**
     * 从 XML 节点中读取离散颜色的信息。
     *
     * @param node 包含离散颜色信息的 XML 节点。
     * @throws PersistentModelParseException 如果解析离散颜色信息时发生异常。
     */
    public void fromXml(IXmlElement node) throws PersistentModelParseException {
        // Each part is reset before parsing, so an absent child leaves null rather than a value
        // from an earlier read.
        this.palette = null;

        IXmlElement nodePalette = XmlUtil.getChild(node, "Palette");
        if (nodePalette != null) {
            this.palette = new CustomPalette();
            this.palette.baseFromXml(nodePalette);
        }

        this.paletteMapping = null;

        IXmlElement nodeMapping = XmlUtil.getChild(node, "Mapping");
        if (nodeMapping != null) {
            this.paletteMapping = new ArrayList<>();
            List<IXmlElement> valueNodes = XmlUtil.getChildren(nodeMapping, "Value");
            // Value children are read in document order, which keeps the mapping in the order it
            // was written.
            for (IXmlElement nodeValue : valueNodes) {
                String displayValue = XmlUtil.getCdata(nodeValue);
                this.paletteMapping.add(displayValue);
            }
        }
    }
}
