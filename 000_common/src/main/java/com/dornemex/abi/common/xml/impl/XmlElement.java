/*
 * Holds one XML element in memory as a name, insertion-ordered attributes, an ordered child list,
 * a link to its parent and an optional text buffer. Adding or removing a child keeps that child's
 * parent link in step, but only when the child is also an XmlElement. Other IXmlElement children
 * are stored, but their parent is left untouched. Name lookups scan the children in order, and the
 * list getters return copies, so callers cannot reorder the internal lists.
 */
package com.dornemex.abi.common.xml.impl;

import com.dornemex.abi.common.xml.IXmlElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The in-memory element that XmlUtil creates, reads and writes.
 */
public class XmlElement implements IXmlElement {

    private String name;
    /**
     * LinkedHashMap keeps attributes in the order they were first set, so getAttributeKeys and
     * toString list them that way; setting an existing key again keeps its place.
     */
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<IXmlElement> children = new ArrayList<>();
    private IXmlElement parent;
    /**
     * Null means no text at all, which differs from an empty buffer; addCData creates the buffer
     * lazily and appends to it.
     */
    private StringBuilder text;

    public XmlElement(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public void setAttribute(String name, String value) {
        // A null value deletes the attribute rather than storing null, so getAttribute returns
        // null in both cases.
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    @Override
    public List<String> getAttributeKeys() {
        return new ArrayList<>(attributes.keySet());
    }

    @Override
    public void addChild(IXmlElement child) {
        if (child == null) {
            return;
        }
        children.add(child);
        // Only XmlElement children get their parent set; adding the same child twice puts it in
        // the list twice.
        if (child instanceof XmlElement) {
            ((XmlElement) child).parent = this;
        }
    }

    @Override
    public void removeChild(IXmlElement child) {
        // remove drops only the first equal occurrence, and the parent link is cleared only when
        // something was actually removed.
        if (children.remove(child) && child instanceof XmlElement) {
            ((XmlElement) child).parent = null;
        }
    }

    @Override
    public boolean containChild(IXmlElement child) {
        return children.contains(child);
    }

    @Override
    public IXmlElement getChild(String name) {
        for (IXmlElement child : children) {
            // Returns the first child with an equal name; a null argument never matches, because
            // equals on a non-null name is false for null.
            if (child.getName() != null && child.getName().equals(name)) {
                return child;
            }
        }
        return null;
    }

    @Override
    public IXmlElement getChild(int index) {
        return children.get(index);
    }

    @Override
    public List<IXmlElement> getChildren() {
        return new ArrayList<>(children);
    }

    @Override
    public List<IXmlElement> getChildren(String name) {
        List<IXmlElement> result = new ArrayList<>();
        for (IXmlElement child : children) {
            if (child.getName() != null && child.getName().equals(name)) {
                result.add(child);
            }
        }
        return result;
    }

    @Override
    public List<IXmlElement> searchChildren(String name) {
        return getChildren(name);
    }

    @Override
    public int getChildCount() {
        return children.size();
    }

    @Override
    public boolean hasChildren() {
        return !children.isEmpty();
    }

    @Override
    public IXmlElement getParent() {
        return parent;
    }

    @Override
    public String getText() {
        return text == null ? null : text.toString();
    }

    @Override
    public void setText(String text) {
        this.text = text == null ? null : new StringBuilder(text);
    }

    @Override
    public void addCData(String text) {
        if (text == null) {
            return;
        }
        if (this.text == null) {
            this.text = new StringBuilder();
        }
        this.text.append(text);
    }

    @Override
    public String toString() {
        return "<" + name + (attributes.isEmpty() ? "" : " " + attributes) + ">";
    }
}
