/*
 * Models one node of a dashboard component tree and converts it to and from XML. toXml writes an
 * element named after componentName and puts the scalar fields in attributes. It stores condition,
 * loop and extra as JSON text in CDATA under Condition, Loop and Extra child elements, hands props
 * to the overridable propsToXml hook, and recurses into children under a Children element. fromXml
 * reads the same layout back and rebuilds each child through ComponentFactory.createOrGeneric, so
 * element names without a registered subclass still load. Jackson omits null fields when the
 * object is serialized as JSON.
 */
package com.dornemex.abi.newdashboard.model.components;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class BaseComponent {
    /**
     * Serves both as the XML element name and as the ComponentFactory key; fromXml overwrites it
     * with the element's own name.
     */
    private String componentName;
    private String id;
    /**
     * Free-form properties that are written and read only through propsToXml and propsFromXml,
     * which subclasses can override.
     */
    private Map<String, Object> props;
    private List<BaseComponent> children;
    /**
     * condition, loop and extra hold arbitrary decoded JSON values and are stored as JSON text
     * inside CDATA, not as attributes.
     */
    private Object condition;
    private Object loop;
    private String loopArgs;
    private String title;
    /**
     * locked and isLocked are independent fields written to separate attributes; neither is
     * derived from the other.
     */
    private Boolean locked;
    private String description;
    private Map<String, Object> extra;
    private Boolean hidden;
    private Boolean isLocked;
    private String conditionGroup;
    private String docId;

    public BaseComponent(String componentName) {
        this.componentName = componentName;
    }

    public String getComponentName() { return componentName; }
    public void setComponentName(String componentName) { this.componentName = componentName; }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public Map<String, Object> getProps() { return props; }
    public void setProps(Map<String, Object> props) { this.props = props; }

    public List<BaseComponent> getChildren() { return children; }
    public void setChildren(List<BaseComponent> children) { this.children = children; }

    public Object getCondition() { return condition; }
    public void setCondition(Object condition) { this.condition = condition; }

    public Object getLoop() { return loop; }
    public void setLoop(Object loop) { this.loop = loop; }

    public String getLoopArgs() { return loopArgs; }
    public void setLoopArgs(String loopArgs) { this.loopArgs = loopArgs; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public Boolean getLocked() { return locked; }
    public void setLocked(Boolean locked) { this.locked = locked; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public Map<String, Object> getExtra() { return extra; }
    public void setExtra(Map<String, Object> extra) { this.extra = extra; }

    public Boolean getHidden() { return hidden; }
    public void setHidden(Boolean hidden) { this.hidden = hidden; }

    public Boolean getIsLocked() { return isLocked; }
    public void setIsLocked(Boolean isLocked) { this.isLocked = isLocked; }

    public String getConditionGroup() { return conditionGroup; }
    public void setConditionGroup(String conditionGroup) { this.conditionGroup = conditionGroup; }

    public String getDocId() { return docId; }
    public void setDocId(String docId) { this.docId = docId; }

    /**
     * Output order is fixed: attributes, then Condition, Loop, Extra, the props hook, and Children
     * last. Each child's own toXml call builds its subtree, so the recursion goes as deep as the
     * tree.
     */
    public IXmlElement toXml() {
        IXmlElement node = XmlUtil.createNode(componentName);
        XmlUtil.writeAttrWhenExist(node, "id", id);
        XmlUtil.writeAttrWhenExist(node, "title", title);
        XmlUtil.writeAttrBoolWhenExist(node, "locked", locked);
        XmlUtil.writeAttrWhenExist(node, "description", description);
        XmlUtil.writeAttrWhenExist(node, "loopArgs", loopArgs);
        XmlUtil.writeAttrBoolWhenExist(node, "hidden", hidden);
        XmlUtil.writeAttrBoolWhenExist(node, "isLocked", isLocked);
        XmlUtil.writeAttrWhenExist(node, "conditionGroup", conditionGroup);
        XmlUtil.writeAttrWhenExist(node, "docId", docId);
        // A null condition, loop or extra produces no element, and fromXml then leaves that field
        // unset.
        if (condition != null) {
            IXmlElement nodeCondition = XmlUtil.createNode("Condition");
            XmlUtil.addCdata(nodeCondition, JsonUtil.encodeToString(condition));
            node.addChild(nodeCondition);
        }
        if (loop != null) {
            IXmlElement nodeLoop = XmlUtil.createNode("Loop");
            XmlUtil.addCdata(nodeLoop, JsonUtil.encodeToString(loop));
            node.addChild(nodeLoop);
        }
        if (extra != null) {
            IXmlElement nodeExtra = XmlUtil.createNode("Extra");
            XmlUtil.addCdata(nodeExtra, JsonUtil.encodeToString(extra));
            node.addChild(nodeExtra);
        }
        propsToXml(node);
        // An empty children list writes no Children element, so after a round trip on a fresh
        // object the list reads back as null rather than empty.
        if (children != null && !children.isEmpty()) {
            IXmlElement nodeChildren = XmlUtil.createNode("Children");
            for (BaseComponent child : children) {
                nodeChildren.addChild(child.toXml());
            }
            node.addChild(nodeChildren);
        }
        return node;
    }

    /**
     * Fills this instance in place. Attributes are reassigned on every call, but condition, loop,
     * extra, props and children are assigned only when their element exists with content, so a
     * reused object keeps its earlier values for parts the XML lacks.
     */
    public void fromXml(IXmlElement node) {
        // The element name wins over the name the constructor set: a Button instance filled from a
        // Tag element reports Tag.
        componentName = node.getName();
        id = XmlUtil.readAttrWhenExist(node, "id");
        title = XmlUtil.readAttrWhenExist(node, "title");
        locked = XmlUtil.readAttrBoolWhenExist(node, "locked");
        description = XmlUtil.readAttrWhenExist(node, "description");
        loopArgs = XmlUtil.readAttrWhenExist(node, "loopArgs");
        hidden = XmlUtil.readAttrBoolWhenExist(node, "hidden");
        isLocked = XmlUtil.readAttrBoolWhenExist(node, "isLocked");
        conditionGroup = XmlUtil.readAttrWhenExist(node, "conditionGroup");
        docId = XmlUtil.readAttrWhenExist(node, "docId");
        IXmlElement nodeCondition = XmlUtil.getChild(node, "Condition");
        if (nodeCondition != null) {
            String json = XmlUtil.getCdata(nodeCondition);
            // A Condition element with null or empty CDATA is skipped rather than decoded.
            if (json != null && !json.isEmpty()) {
                condition = JsonUtil.decodeFromString(json, Object.class);
            }
        }
        IXmlElement nodeLoop = XmlUtil.getChild(node, "Loop");
        if (nodeLoop != null) {
            String json = XmlUtil.getCdata(nodeLoop);
            if (json != null && !json.isEmpty()) {
                loop = JsonUtil.decodeFromString(json, Object.class);
            }
        }
        IXmlElement nodeExtra = XmlUtil.getChild(node, "Extra");
        if (nodeExtra != null) {
            String json = XmlUtil.getCdata(nodeExtra);
            if (json != null && !json.isEmpty()) {
                // Decoded as a raw Map and cast unchecked; key and value types are not checked at
                // runtime.
                extra = (Map<String, Object>) JsonUtil.decodeFromString(json, Map.class);
            }
        }
        propsFromXml(node);
        IXmlElement nodeChildren = XmlUtil.getChild(node, "Children");
        if (nodeChildren != null) {
            // Children are rebuilt in document order, and element names without a registry entry
            // become GenericComponent, so they are kept rather than dropped.
            List<IXmlElement> childNodes = XmlUtil.getChildren(nodeChildren);
            children = new ArrayList<>(childNodes.size());
            for (IXmlElement childNode : childNodes) {
                BaseComponent child = ComponentFactory.createOrGeneric(childNode.getName());
                child.fromXml(childNode);
                children.add(child);
            }
        }
    }

    /**
     * Default hook: a null or empty props map writes nothing, so an empty map reads back as null.
     * propsFromXml looks for a child named Props.
     */
    protected void propsToXml(IXmlElement node) {
        Map<String, Object> p = this.props;
        if (p == null || p.isEmpty()) return;
        node.addChild(PropsXmlHelper.writeMapProps(p));
    }

    /**
     * Without a Props child the current props stay as they are; otherwise they are replaced
     * through setProps.
     */
    protected void propsFromXml(IXmlElement node) {
        IXmlElement nodeProps = XmlUtil.getChild(node, "Props");
        if (nodeProps == null) return;
        setProps(PropsXmlHelper.readMapProps(nodeProps));
    }
}
