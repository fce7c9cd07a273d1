/*
 * Named parameter value with a value mode and data type that round-trips through a Parameter XML
 * node. The getters for valueMode and value replace null with Const and an empty string, so toXml
 * writes those defaults. fromXml stores the raw attribute results and leaves defaulting to the
 * getters.
 */
package com.dornemex.abi.data.model.designtime;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;

public class Parameter {

    private String             name;
    private ValueMode          valueMode;
    private ParameterDataType  dataType;
    private String             value;

    // ################################getter setter##############################
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ValueMode getValueMode() {
        // A null mode reads as Const, and toXml then persists Const.
        return valueMode == null ? ValueMode.Const : valueMode;
    }

    public void setValueMode(ValueMode valueMode) {
        this.valueMode = valueMode;
    }

    public ParameterDataType getDataType() {
        return dataType;
    }

    public void setDataType(ParameterDataType dataType) {
        this.dataType = dataType;
    }

    public String getValue() {
        // Null reads as an empty string, so toXml writes value="" rather than handing null to
        // setAttribute.
        return value == null ? "" : value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    // ################################toXml和fromXml##############################
    public IXmlElement toXml() {
        final IXmlElement node = XmlUtil.createNode("Parameter");
        node.setAttribute("name", getName());
        node.setAttribute("valueMode", getValueMode().toPersistance());
        // getDataType has no default, so dataType must be set before toXml or this call throws
        // NullPointerException.
        node.setAttribute("dataType", getDataType().toPersistance());
        node.setAttribute("value", getValue());
        return node;

    }

    public void fromXml(IXmlElement node) throws ModelParseException {
        this.name = node.getAttribute("name");
        this.valueMode = ValueMode.fromPersistance(node.getAttribute("valueMode"));
        // ParameterDataType.fromPersistance uses Enum.valueOf, so an attribute that is not an
        // exact constant name such as INT throws IllegalArgumentException.
        this.dataType = ParameterDataType.fromPersistance(node.getAttribute("dataType"));
        this.value = node.getAttribute("value");
    }

}
