package com.dornemex.abi.common.xml;

/**
 * A model that writes itself to an XML element and reads itself back from one.
 */
public interface IXmlSerializable {

    /**
     * @return a new element holding the model
     */
    IXmlElement toXml();

    /**
     * Fills the model from the element that toXml wrote.
     */
    void fromXml(IXmlElement element);
}
