/*
 * Carries one selected entity property as a name and alias pair and maps it to and from a property
 * XML node. toXml and fromXml use the same two attribute names, so a node this class writes reads
 * back into the same values.
 */
package com.dornemex.abi.imexport.model.resource;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;

/**
 * exportpackage中实体宏选中的属性：属性名与别名。
 */
public class ExportEntityProperty {

    private String name;

    private String alias;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public IXmlElement toXml() {
        IXmlElement xml = XmlUtil.createNode("property");
        XmlUtil.writeAttrWhenExist(xml, "name", name);
        XmlUtil.writeAttrWhenExist(xml, "alias", alias);
        return xml;
    }

    public void fromXml(IXmlElement xml) {
        // Both fields are overwritten on every read, so any earlier values on this object are
        // replaced.
        name = xml.getAttribute("name");
        alias = xml.getAttribute("alias");
    }
}
