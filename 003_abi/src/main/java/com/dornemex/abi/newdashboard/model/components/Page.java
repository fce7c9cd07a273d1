/*
 * Holds a page model (state, methods, data sources, lifecycle hooks, CSS, source code and file
 * name) and converts it to and from XML on top of BaseComponent. Both toXml and fromXml handle the
 * base part first. After that, css and fileName travel as attributes, the four maps as JSON text
 * inside CDATA child elements, and originCode as plain CDATA text. Children are written only for
 * non-null fields and read only when present with non-empty content, so the two methods match each
 * other element by element.
 */
package com.dornemex.abi.newdashboard.model.components;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.util.JsonUtil;

import java.util.Map;

/**
 * 页面
 */
public class Page extends BaseComponent {
    /**
     * state, methods, dataSource and lifeCycles are stored as JSON in the State, Methods,
     * DataSource and LifeCycles children; the getters hand back the stored map itself.
     */
    private Map<String, Object> state;
    private Map<String, Object> methods;
    private Map<String, Object> dataSource;
    /**
     * css and fileName are kept as plain attributes on the page element rather than as child
     * nodes.
     */
    private String css;
    private Map<String, Object> lifeCycles;
    /**
     * Kept as raw text and never parsed or encoded as JSON, unlike the map fields.
     */
    private String originCode;
    private String fileName;


    public Page() {
        super(ComponentName.PAGE.getValue());
    }

    public Map<String, Object> getState() {
        return state;
    }

    public void setState(Map<String, Object> state) {
        this.state = state;
    }

    public Map<String, Object> getMethods() {
        return methods;
    }

    public void setMethods(Map<String, Object> methods) {
        this.methods = methods;
    }

    public Map<String, Object> getDataSource() {
        return dataSource;
    }

    public void setDataSource(Map<String, Object> dataSource) {
        this.dataSource = dataSource;
    }

    public String getCss() {
        return css;
    }

    public void setCss(String css) {
        this.css = css;
    }

    public Map<String, Object> getLifeCycles() {
        return lifeCycles;
    }

    public void setLifeCycles(Map<String, Object> lifeCycles) {
        this.lifeCycles = lifeCycles;
    }

    public String getOriginCode() {
        return originCode;
    }

    public void setOriginCode(String originCode) {
        this.originCode = originCode;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public IXmlElement toXml() {
        // The base element comes first so the page-specific attributes and children are added onto
        // the node BaseComponent already built.
        IXmlElement node = super.toXml();
        XmlUtil.writeAttrWhenExist(node, "css", this.css);
        XmlUtil.writeAttrWhenExist(node, "fileName", this.fileName);
        // A null map produces no element at all, while an empty map is written as the JSON "{}".
        if (this.state != null) {
            IXmlElement n = XmlUtil.createNode("State");
            XmlUtil.addCdata(n, JsonUtil.encodeToString(this.state));
            node.addChild(n);
        }
        if (this.methods != null) {
            IXmlElement n = XmlUtil.createNode("Methods");
            XmlUtil.addCdata(n, JsonUtil.encodeToString(this.methods));
            node.addChild(n);
        }
        if (this.dataSource != null) {
            IXmlElement n = XmlUtil.createNode("DataSource");
            XmlUtil.addCdata(n, JsonUtil.encodeToString(this.dataSource));
            node.addChild(n);
        }
        if (this.lifeCycles != null) {
            IXmlElement n = XmlUtil.createNode("LifeCycles");
            XmlUtil.addCdata(n, JsonUtil.encodeToString(this.lifeCycles));
            node.addChild(n);
        }
        if (this.originCode != null) {
            IXmlElement n = XmlUtil.createNode("OriginCode");
            // originCode goes into CDATA verbatim, so it must not be run through JSON decoding
            // when read back.
            XmlUtil.addCdata(n, this.originCode);
            node.addChild(n);
        }
        return node;
    }

    @Override
    public void fromXml(IXmlElement node) {
        // Base fields are restored first so this method only fills in page-specific fields.
        super.fromXml(node);
        this.css = XmlUtil.readAttrWhenExist(node, "css");
        this.fileName = XmlUtil.readAttrWhenExist(node, "fileName");

        // If a child is missing or its CDATA is empty, the field keeps whatever value it had
        // before this call, because nothing resets it to null.
        IXmlElement nState = XmlUtil.getChild(node, "State");
        if (nState != null) {
            String json = XmlUtil.getCdata(nState);
            if (json != null && !json.isEmpty()) {
                // The raw Map.class decode yields an untyped map whose values depend on what
                // JsonUtil produces for the JSON content.
                this.state = JsonUtil.decodeFromString(json, Map.class);
            }
        }
        IXmlElement nMethods = XmlUtil.getChild(node, "Methods");
        if (nMethods != null) {
            String json = XmlUtil.getCdata(nMethods);
            if (json != null && !json.isEmpty()) {
                this.methods = JsonUtil.decodeFromString(json, Map.class);
            }
        }
        IXmlElement nDs = XmlUtil.getChild(node, "DataSource");
        if (nDs != null) {
            String json = XmlUtil.getCdata(nDs);
            if (json != null && !json.isEmpty()) {
                this.dataSource = JsonUtil.decodeFromString(json, Map.class);
            }
        }
        IXmlElement nLifeCycles = XmlUtil.getChild(node, "LifeCycles");
        if (nLifeCycles != null) {
            String json = XmlUtil.getCdata(nLifeCycles);
            if (json != null && !json.isEmpty()) {
                this.lifeCycles = JsonUtil.decodeFromString(json, Map.class);
            }
        }
        IXmlElement nOriginCode = XmlUtil.getChild(node, "OriginCode");
        if (nOriginCode != null) {
            String raw = XmlUtil.getCdata(nOriginCode);
            // An originCode of "" is written as an empty CDATA but skipped here, so it reads back
            // as the prior value rather than as an empty string.
            if (raw != null && !raw.isEmpty()) {
                this.originCode = raw;
            }
        }
    }
}
