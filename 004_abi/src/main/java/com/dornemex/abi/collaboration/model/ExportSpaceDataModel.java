/*
 * Holds one exported data item, a type and a file name, and converts it to and from an XML element
 * named after the type.
 */
package com.dornemex.abi.collaboration.model;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;

/**
 * 空间的导出数据项信息
 */
public class ExportSpaceDataModel{

    //数据项类型
    private ExportDataType dataType;

    //文件名
    private String fileName;

    public ExportDataType getDataType() {
        return dataType;
    }

    public void setDataType(ExportDataType dataType) {
        this.dataType = dataType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public IXmlElement toXml(){
        // dataType must be set before calling toXml, because its name() becomes the element name.
        IXmlElement dataNode = XmlUtil.createNode(this.dataType.name());
        dataNode.setAttribute("fileName",this.fileName);
        return dataNode;
    }

    public void fromXml(IXmlElement dataNode){
        // valueOf throws IllegalArgumentException when the element name matches no ExportDataType
        // constant.
        this.dataType = ExportDataType.valueOf(dataNode.getName());
        this.fileName = dataNode.getAttribute("fileName");
    }
}
