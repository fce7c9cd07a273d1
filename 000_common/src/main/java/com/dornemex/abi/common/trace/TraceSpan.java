/*
 * Tree node for tracing. A span stamps its start time when created with a description and stores
 * its cost when closed; TracerUtil links spans as children. toXml and fromXml write and rebuild
 * the whole subtree recursively. Attribute values are kept as Objects but always come back from
 * XML as Strings.
 */
package com.dornemex.abi.common.trace;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One timed step of a request's work: what it is, when it started, how long it took (set when it
 * is closed), its attributes and the steps it was made of.
 */
public class TraceSpan {

    private static final String NODE_TRACE = "Trace";
    private static final String NODE_ATTRIBUTE = "Attribute";
    private static final String CLASS_METHOD_ATTRIBUTE = "classMethod";

    private String description;
    private long startTime;
    private long cost;
    private Map<String, Object> attributeMap = new LinkedHashMap<>();
    /**
     * Both collections are returned live by their getters, so TracerUtil adds children straight
     * into this list.
     */
    private List<TraceSpan> children = new ArrayList<>();

    /**
     * Leaves the start time at 0 and the description null; fromXml fills the fields itself.
     */
    public TraceSpan() {
    }

    /**
     * Package-private: outside this package, spans come from TracerUtil.create or createEmpty.
     */
    TraceSpan(String description) {
        this.description = description;
        this.startTime = System.currentTimeMillis();
    }

    /**
     * A span started now that belongs to no thread's trace; the caller places it.
     */
    public static TraceSpan createEmpty(String description) {
        return new TraceSpan(description);
    }

    public String getDescription() {
        return description;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * @return the milliseconds the span took; 0 until it is closed
     */
    public long getCost() {
        // A span closed with a zero measured cost also reports 0, which TracerUtil treats as not
        // closed.
        return cost;
    }

    public Map<String, Object> getAttributeMap() {
        return attributeMap;
    }

    public List<TraceSpan> getChildren() {
        return children;
    }

    public void addAttribute(String name, String value) {
        attributeMap.put(name, value);
    }

    /**
     * Records the class and method that did the work.
     */
    public void addClassMethodAttribute(String classMethod) {
        attributeMap.put(CLASS_METHOD_ATTRIBUTE, classMethod);
    }

    /**
     * Ends the span: its cost is the time since its start.
     */
    public void close() {
        // Clamped at 0, so a clock that steps backward cannot produce a negative cost. For
        // example, a start of 1000 and a now of 990 give a cost of 0.
        cost = Math.max(0, System.currentTimeMillis() - startTime);
    }

    /**
     * Ends the span with the given cost, for work timed apart from the span.
     */
    void close(long cost) {
        this.cost = Math.max(0, cost);
    }

    /**
     * Emits a Trace element with description, startTime and cost attributes; startTime and cost
     * are always written. Then one Attribute child per entry carries name and value, and nested
     * Trace children follow for the child spans.
     */
    public IXmlElement toXml() {
        IXmlElement node = XmlUtil.createNode(NODE_TRACE);
        XmlUtil.writeAttrWhenExist(node, "description", description);
        XmlUtil.writeAttrLongWhenExist(node, "startTime", startTime);
        XmlUtil.writeAttrLongWhenExist(node, "cost", cost);
        for (Map.Entry<String, Object> entry : attributeMap.entrySet()) {
            IXmlElement attr = XmlUtil.createNode(NODE_ATTRIBUTE);
            XmlUtil.writeAttrWhenExist(attr, "name", entry.getKey());
            // A null value leaves out the value attribute entirely; any other value is written via
            // String.valueOf.
            XmlUtil.writeAttrWhenExist(attr, "value", entry.getValue() == null ? null : String.valueOf(entry.getValue()));
            node.addChild(attr);
        }
        for (TraceSpan child : children) {
            node.addChild(child.toXml());
        }
        return node;
    }

    /**
     * A missing or empty startTime or cost reads back as 0. A non-numeric value makes Long.valueOf
     * throw NumberFormatException.
     */
    public static TraceSpan fromXml(IXmlElement node) {
        TraceSpan span = new TraceSpan();
        span.description = XmlUtil.readAttrWhenExist(node, "description");
        Long start = XmlUtil.readAttrLongWhenExist(node, "startTime");
        span.startTime = start == null ? 0 : start;
        Long cost = XmlUtil.readAttrLongWhenExist(node, "cost");
        span.cost = cost == null ? 0 : cost;
        // Children other than Attribute and Trace are skipped. Attribute order follows the
        // document, because attributeMap is a LinkedHashMap.
        for (IXmlElement child : node.getChildren()) {
            if (NODE_ATTRIBUTE.equals(child.getName())) {
                span.attributeMap.put(XmlUtil.readAttrWhenExist(child, "name"), XmlUtil.readAttrWhenExist(child, "value"));
            } else if (NODE_TRACE.equals(child.getName())) {
                span.children.add(fromXml(child));
            }
        }
        return span;
    }
}
