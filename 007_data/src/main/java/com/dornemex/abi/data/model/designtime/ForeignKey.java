/*
 * Holds three string settings for a link to another entity and copies them one-to-one to and from
 * attributes of a ForeignKey XML element.
 */
package com.dornemex.abi.data.model.designtime;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;

public class ForeignKey {
    private String entityAssociateName; //关联实体名

    private String pkPropertyName;  //关联实体的主键属性名

    private String displayPropertyName;    //关联实体的显示属性名

    public String getEntityAssociateName() {
        return entityAssociateName;
    }

    public void setEntityAssociateName(String entityAssociateName) {
        this.entityAssociateName = entityAssociateName;
    }

    public String getPkPropertyName() {
        return pkPropertyName;
    }

    public void setPkPropertyName(String pkPropertyName) {
        this.pkPropertyName = pkPropertyName;
    }

    public String getDisplayPropertyName() {
        return displayPropertyName;
    }

    public void setDisplayPropertyName(String displayPropertyName) {
        this.displayPropertyName = displayPropertyName;
    }

    /**
     * Attribute names equal the field names, the same ones fromXml reads, so the two methods
     * round-trip.
     */
    public IXmlElement toXml(){
        IXmlElement element = XmlUtil.createNode("ForeignKey");
        element.setAttribute("entityAssociateName",entityAssociateName);
        element.setAttribute("pkPropertyName",pkPropertyName);
        element.setAttribute("displayPropertyName",displayPropertyName);
        return  element;
    }

    /**
     * Assigns all three fields from the element on each call with no checks, so attributes absent
     * from the element replace earlier values with whatever getAttribute returns for them.
     */
    public void fromXml (IXmlElement fKNode) {
        this.entityAssociateName = fKNode.getAttribute("entityAssociateName");
        this.pkPropertyName = fKNode.getAttribute("pkPropertyName");
        this.displayPropertyName = fKNode.getAttribute("displayPropertyName");
    }

}
