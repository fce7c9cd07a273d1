/*
 * Holds a dashboard definition and converts it to and from an XML element, and to and from bytes.
 * The component tree is written as nested elements that each component builds and reads itself.
 * The flat map, i18n, utils and constants sections are JSON text in CDATA, and version and css are
 * root attributes. getReferences and replaceChartTitle walk the tree depth-first, either to list
 * image and chart references or to rename linked charts.
 */
package com.dornemex.abi.newdashboard.model;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.newdashboard.model.components.BaseComponent;
import com.dornemex.abi.newdashboard.model.components.Chart;
import com.dornemex.abi.newdashboard.model.components.ComponentFactory;
import com.dornemex.abi.newdashboard.model.components.Image;
import com.dornemex.abi.util.JsonUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 仪表板模型，可与XML互相转换
 */
public class DashboardModel {
    /**
     * toXml writes this name as the root element, but fromXml reads whatever element it is given
     * and does not check the name.
     */
    private static final String ROOT_NODE = "ABIDashboard";

    private String version;
    private List<Map<String, Object>> componentsMap;
    /**
     * These are the top-level components only; each may hold children through getChildren, which
     * the recursive walks below descend into.
     */
    private List<BaseComponent> componentsTree;
    private Map<String, Object> i18n;
    private List<Map<String, Object>> utils;
    private Map<String, Object> constants;
    private String css;

    public String getVersion() {
        return this.version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public List<Map<String, Object>> getComponentsMap() {
        return this.componentsMap;
    }

    public void setComponentsMap(List<Map<String, Object>> componentsMap) {
        this.componentsMap = componentsMap;
    }

    public List<BaseComponent> getComponentsTree() {
        return this.componentsTree;
    }

    public void setComponentsTree(List<BaseComponent> componentsTree) {
        this.componentsTree = componentsTree;
    }

    public Map<String, Object> getI18n() {
        return this.i18n;
    }

    public void setI18n(Map<String, Object> i18n) {
        this.i18n = i18n;
    }

    public List<Map<String, Object>> getUtils() {
        return this.utils;
    }

    public void setUtils(List<Map<String, Object>> utils) {
        this.utils = utils;
    }

    public Map<String, Object> getConstants() {
        return this.constants;
    }

    public void setConstants(Map<String, Object> constants) {
        this.constants = constants;
    }

    public String getCss() {
        return this.css;
    }

    public void setCss(String css) {
        this.css = css;
    }

    /**
     * Builds a new element on each call. Any section whose field is null is left out, so fromXml
     * does not touch that field when reading the result back.
     */
    public IXmlElement toXml() {
        IXmlElement root = XmlUtil.createNode(ROOT_NODE);

        XmlUtil.writeAttrWhenExist(root, "version", this.version);

        // Unlike the JSON sections, an empty tree is also skipped: a model with an empty list
        // writes no ComponentsTree, and reading that into a new model gives a null tree rather
        // than an empty list.
        if (this.componentsTree != null && !this.componentsTree.isEmpty()) {
            IXmlElement nodeTree = XmlUtil.createNode("ComponentsTree");

            for (BaseComponent component : this.componentsTree) {
                nodeTree.addChild(component.toXml());
            }

            root.addChild(nodeTree);
        }

        // Only null is skipped here, so an empty list is still written as JSON.
        if (this.componentsMap != null) {
            IXmlElement nodeMap = XmlUtil.createNode("ComponentsMap");
            XmlUtil.addCdata(nodeMap, JsonUtil.encodeToString(this.componentsMap));

            root.addChild(nodeMap);
        }

        if (this.i18n != null) {
            IXmlElement nodeI18n = XmlUtil.createNode("I18n");
            XmlUtil.addCdata(nodeI18n, JsonUtil.encodeToString(this.i18n));

            root.addChild(nodeI18n);
        }

        if (this.utils != null) {
            IXmlElement nodeUtils = XmlUtil.createNode("Utils");
            XmlUtil.addCdata(nodeUtils, JsonUtil.encodeToString(this.utils));

            root.addChild(nodeUtils);
        }

        if (this.constants != null) {
            IXmlElement nodeConstants = XmlUtil.createNode("Constants");
            XmlUtil.addCdata(nodeConstants, JsonUtil.encodeToString(this.constants));

            root.addChild(nodeConstants);
        }

        XmlUtil.writeAttrWhenExist(root, "css", this.css);

        return root;
    }

    /**
     * Fills this instance in place. If the tree or a JSON section is absent, or its CDATA is
     * empty, the field keeps its earlier value instead of being cleared, so use a new model when
     * stale data must not survive.
     */
    public void fromXml(IXmlElement xml) {
        this.version = XmlUtil.readAttrWhenExist(xml, "version");

        IXmlElement nodeTree = XmlUtil.getChild(xml, "ComponentsTree");

        if (nodeTree != null) {
            List<IXmlElement> childNodes = XmlUtil.getChildren(nodeTree);
            this.componentsTree = new ArrayList<BaseComponent>(childNodes.size());

            for (IXmlElement childNode : childNodes) {
                // The element name selects the component class, and the component then reads its
                // own attributes and children from that element.
                BaseComponent component = ComponentFactory.createOrGeneric(childNode.getName());
                component.fromXml(childNode);

                this.componentsTree.add(component);
            }
        }

        IXmlElement nodeMap = XmlUtil.getChild(xml, "ComponentsMap");

        if (nodeMap != null) {
            String json = XmlUtil.getCdata(nodeMap);

            // Missing or empty CDATA leaves componentsMap as it was instead of decoding an empty
            // string.
            if ((json != null) && !json.isEmpty()) {
                this.componentsMap = JsonUtil.decodeFromStringToList(json, Map.class);
            }
        }

        IXmlElement nodeI18n = XmlUtil.getChild(xml, "I18n");

        if (nodeI18n != null) {
            String json = XmlUtil.getCdata(nodeI18n);

            if ((json != null) && !json.isEmpty()) {
                this.i18n = JsonUtil.decodeFromString(json, Map.class);
            }
        }

        IXmlElement nodeUtils = XmlUtil.getChild(xml, "Utils");

        if (nodeUtils != null) {
            String json = XmlUtil.getCdata(nodeUtils);

            if ((json != null) && !json.isEmpty()) {
                this.utils = JsonUtil.decodeFromStringToList(json, Map.class);
            }
        }

        IXmlElement nodeConstants = XmlUtil.getChild(xml, "Constants");

        if (nodeConstants != null) {
            String json = XmlUtil.getCdata(nodeConstants);

            if ((json != null) && !json.isEmpty()) {
                this.constants = JsonUtil.decodeFromString(json, Map.class);
            }
        }

        this.css = XmlUtil.readAttrWhenExist(xml, "css");
    }

    /**
     * 将控件对象转XML并序列化为数组
     *
     * @return
     */
    public byte[] toXmlByte() {
        // The bytes are built only from toXml, so anything toXml leaves out is also absent from
        // the bytes.
        IXmlElement xml = this.toXml();
        return XmlUtil.toByteArray(xml);
    }

    /**
     * 从XML数组反序列化控件
     *
     * @param bytes
     * @throws XmlParsingException
     * @throws IOException
     */
    public void fromXmlByte(byte[] bytes) throws XmlParsingException, IOException {
        // The byte array is parsed as one XML document and its root element is passed to fromXml.
        // A parse failure raises one of the declared exceptions before any field changes.
        IXmlElement xml = XmlUtil.loadRootElement(new ByteArrayInputStream(bytes));
        this.fromXml(xml);
    }

    /**
     * 从组件中取出图片和图表对应的引用信息
     *
     * @return
     */
    public List<ReferenceMap> getReferences() {
        // Returns a new list on each call, empty when there is no tree. References come in
        // depth-first pre-order and duplicates are kept: a container holding an Image with refToId
        // a and a Chart with refToId b yields IMAGE a, then CHART b.
        List<ReferenceMap> references = new ArrayList<ReferenceMap>();

        if (this.componentsTree != null) {
            for (BaseComponent component : this.componentsTree) {
                this.collectReferences(component, references);
            }
        }

        return references;
    }
    
    /**
     * 图表名称同步
     */
    public void replaceChartTitle(String resourceId, String newName) {
        // Renames every chart in the tree whose refToId equals resourceId, not just the first one.
        // resourceId must not be null, because equals is called on it.
        if (this.componentsTree == null) {
            return;
        }
        for (BaseComponent component : this.componentsTree) {
            this.replaceChartTitleRecursive(component, resourceId, newName);
        }
    }
    
    /**
     * Checks the node itself before its children, so charts nested inside containers are also
     * reached. A chart whose refToId is null simply does not match.
     */
    private void replaceChartTitleRecursive(BaseComponent component, String resourceId, String newName) {
        if (component instanceof Chart) {
            Chart chart = (Chart) component;
            if (resourceId.equals(chart.getRefToId())) {
                chart.replaceChartTitle(newName);
            }
        }

        List<BaseComponent> children = component.getChildren();

        if (children != null) {
            for (BaseComponent child : children) {
                this.replaceChartTitleRecursive(child, resourceId, newName);
            }
        }
    }

    /**
     * Appends to the caller's list instead of returning one. A component with a null or empty
     * refToId adds nothing, but its children are still visited after it.
     */
    private void collectReferences(BaseComponent component, List<ReferenceMap> references) {
        if (component instanceof Image) {
            Image image = (Image) component;
            String refToId = image.getRefToId();

            if ((refToId != null) && !refToId.isEmpty()) {
                ReferenceMap ref = new ReferenceMap();
                ref.setRefToId(refToId);
                ref.setRefType(ReferenceTypeEnum.IMAGE.toPersistence());

                references.add(ref);
            }
        }

        if(component instanceof Chart){
            Chart chart = (Chart) component;
            String refToId = chart.getRefToId();

            if ((refToId != null) && !refToId.isEmpty()) {
                ReferenceMap ref = new ReferenceMap();
                ref.setRefToId(refToId);
                ref.setRefType(ReferenceTypeEnum.CHART.toPersistence());
                references.add(ref);
            }
        }

        List<BaseComponent> children = component.getChildren();

        if (children != null) {
            for (BaseComponent child : children) {
                this.collectReferences(child, references);
            }
        }
    }
}
