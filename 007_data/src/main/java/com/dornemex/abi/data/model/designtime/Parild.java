/*
 * Holds one Parild definition and converts it to and from an XML element named Parild. The
 * definition has a name, an associate name, an alias, the names of its id and parent-id fields, an
 * optional default display field, an optional sort field and a Necessary setting. fromXml checks
 * as it reads. It rejects a missing name or alias first, uses RootRepresented when necessary is
 * absent, and then rejects a missing idField or parentIdField. toXml writes the attributes under
 * the same names fromXml reads, and leaves out the two optional fields when they are null.
 */
package com.dornemex.abi.data.model.designtime;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;

/**
 * 表示父子型对象和模型的父子型
 */
public class Parild{
    /** 父子型名称 **/
    private String name;
    /** 父子型关联名称 **/
    private String associateName;
    /**父子型别名**/
    private String alias;
    /** 父子型是否必须存在 **/
    private Necessary necessary;
    /** 对象主键属性名 **/
    private String idField;
    /** 父子关系属性名 **/
    private String parentIdField;
    /** 默认显示属性 **/
    private String defaultDisplayField;
    /** 排序依据属性 **/
    private String sortAccordingField;
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAssociateName() {
        return associateName;
    }

    public void setAssociateName(String associateName) {
        this.associateName = associateName;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public Necessary getNecessary() {
        return necessary;
    }

    public void setNecessary(Necessary necessary) {
        this.necessary = necessary;
    }
    
    public String getIdField() {
        return idField;
    }

    public void setIdField(String idField) {
        this.idField = idField;
    }

    public String getParentIdField() {
        return parentIdField;
    }

    public void setParentIdField(String parentIdField) {
        this.parentIdField = parentIdField;
    }

    public String getDefaultDisplayField() {
        return defaultDisplayField;
    }

    public void setDefaultDisplayField(String defaultDisplayField) {
        this.defaultDisplayField = defaultDisplayField;
    }

    public String getSortAccordingField() {
        return sortAccordingField;
    }

    public void setSortAccordingField(String sortAccordingField) {
        this.sortAccordingField = sortAccordingField;
    }

    /**
     * necessary has to be set before this call, because toString is called on it. An object filled
     * by fromXml always has it, since fromXml substitutes RootRepresented when the attribute is
     * missing.
     */
    public IXmlElement toXml(){
        IXmlElement node = XmlUtil.createNode("Parild");
        node.setAttribute("name", name);
        node.setAttribute("associateName", associateName);
        node.setAttribute("alias", alias);
        node.setAttribute("idField", idField);
        node.setAttribute("parentIdField", parentIdField);
        node.setAttribute("necessary", necessary.toString());
        // Only these two fields are left out of the element when null; every other attribute is
        // written whatever its value.
        if(defaultDisplayField != null)
            node.setAttribute("defaultDisplayField", defaultDisplayField);
        if(sortAccordingField != null)
            node.setAttribute("sortAccordingField", sortAccordingField);
        return node;
    }
    
    /**
     * Fields are overwritten in order, so a thrown ModelParseException leaves the object partly
     * updated. For example, a missing idField is detected only after name, alias and necessary
     * have already been replaced.
     */
    public void fromXml(IXmlElement node) throws ModelParseException{
        name = node.getAttribute("name");
        associateName = node.getAttribute("associateName");
        alias = node.getAttribute("alias");
        if(name == null || alias == null)
            throw new ModelParseException("Parild's name and alias must be not null.");
        // Necessary.valueOf needs the exact constant name, e.g. "Indispensable". Any other text
        // throws IllegalArgumentException rather than ModelParseException.
        String sNecessary = node.getAttribute("necessary");
        if(sNecessary != null)
            necessary = Necessary.valueOf(sNecessary);
        else
            necessary = Necessary.RootRepresented;
            
        idField = node.getAttribute("idField");
        parentIdField = node.getAttribute("parentIdField");
        if(idField == null || parentIdField == null)
            throw new ModelParseException("Parild's id-field and parent-id-field must be not null.");
        defaultDisplayField = node.getAttribute("defaultDisplayField");
        sortAccordingField = node.getAttribute("sortAccordingField");
    }
    
    /**
     * The constant names are the exact strings stored in the necessary attribute, written by
     * toString in toXml and read by valueOf in fromXml. Renaming a constant therefore stops
     * earlier saved XML from parsing.
     */
    public enum Necessary{
        /** 父子型必须存在 **/
        Indispensable,
        /** 由根节点表示是否具有父子型 **/
        RootRepresented
    }
}
