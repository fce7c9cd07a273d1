/*
 * Abstracts a mutable XML tree node: name, ordered attributes, ordered children with a parent
 * link, and text. XmlUtil builds these nodes when parsing and walks them when writing, so the
 * attribute order and child order here become the written order.
 */
package com.dornemex.abi.common.xml;

import java.util.List;

/**
 * One element of an XML document: a name, attributes in their written order, child elements and
 * text (written as CDATA).
 */
public interface IXmlElement {

    String getName();

    void setName(String name);

    /**
     * @return the attribute's value, null when the element has no such attribute
     */
    String getAttribute(String name);

    /**
     * Sets the attribute; a null value removes it.
     */
    void setAttribute(String name, String value);

    /**
     * XmlUtil writes attributes in this order and skips any key whose value is null.
     */
    List<String> getAttributeKeys();

    void addChild(IXmlElement child);

    void removeChild(IXmlElement child);

    boolean containChild(IXmlElement child);

    /**
     * @return the first child element with the name, null when there is none
     */
    IXmlElement getChild(String name);

    /**
     * Returns the child at a position among all children, in document order.
     */
    IXmlElement getChild(int index);

    /**
     * XmlUtil.write treats an empty list together with null text as an element to write as
     * self-closing.
     */
    List<IXmlElement> getChildren();

    /**
     * @return the child elements with the name, in document order
     */
    List<IXmlElement> getChildren(String name);

    /**
     * @return the child elements with the name, in document order (an empty list when none)
     */
    List<IXmlElement> searchChildren(String name);

    int getChildCount();

    boolean hasChildren();

    IXmlElement getParent();

    /**
     * @return the text of the element, null when it has none
     */
    String getText();

    void setText(String text);

    /**
     * Appends the text to the element's text; it is written as a CDATA section.
     */
    void addCData(String text);
}
