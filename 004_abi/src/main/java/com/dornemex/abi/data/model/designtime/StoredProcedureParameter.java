/*
 * Parameter with an ioType, written to the same Parameter node shape plus an ioType attribute.
 * Both XML methods repeat the base logic instead of calling super, so any change to Parameter's
 * attributes must be made here as well. isSame compares only name, data type and ioType.
 */
package com.dornemex.abi.data.model.designtime;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;

import java.util.Objects;

public class StoredProcedureParameter extends Parameter {
    private StoredProcedureParameterIoType ioType;
    
    // ################################getter setter##############################
    /**
     * Get the value of ioType
     * 
     * @return the value of ioType
     */
    public StoredProcedureParameterIoType getIoType() {
        return ioType;
    }

    /**
     * Set the value of ioType
     * 
     * @param ioType
     */
    public void setIoType(StoredProcedureParameterIoType ioType) {
        this.ioType = ioType;
    }


    // ################################toXml和fromXml##############################
    @Override
    public IXmlElement toXml() {
        final IXmlElement node = XmlUtil.createNode("Parameter");
        node.setAttribute("name", this.getName());
        node.setAttribute("valueMode", this.getValueMode().toPersistance());
        node.setAttribute("dataType", this.getDataType().toPersistance());
        node.setAttribute("value", this.getValue());
        // getIoType has no default, so ioType must be set before toXml or this call throws
        // NullPointerException.
        node.setAttribute("ioType", this.getIoType().toPersistance());
        return node;

    }

    @Override
    public void fromXml(IXmlElement node) throws ModelParseException {
        this.setName(node.getAttribute("name"));
        this.setValueMode(ValueMode.fromPersistance(node.getAttribute("valueMode")));
        this.setDataType(ParameterDataType.fromPersistance(node.getAttribute("dataType")));
        this.setValue(node.getAttribute("value"));
        this.setIoType(StoredProcedureParameterIoType.fromPersistance(node.getAttribute("ioType")));
    }
    
    /**
     * Value and valueMode are ignored, so two parameters that differ only in value count as the
     * same; both arguments must be non-null.
     */
    public static boolean isSame(StoredProcedureParameter oldParameter, StoredProcedureParameter newParameter){
        return Objects.equals(oldParameter.getName(), newParameter.getName()) && 
                Objects.equals(oldParameter.getDataType(), newParameter.getDataType()) &&
                Objects.equals(oldParameter.getIoType(), newParameter.getIoType());
    }

}
