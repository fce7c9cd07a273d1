/*
 * Base for macros stored in an export package, holding the fields that every macro kind shares.
 * toXml writes those fields on a Macro element and then calls the subclass hook to add
 * kind-specific data. fromXml reads the shared fields back before calling its own hook. toMacro
 * asks the subclass for a concrete Macro and then fills in the shared fields.
 */
package com.dornemex.abi.imexport.model.resource;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.macro.model.MacroType;
import com.dornemex.abi.macro.model.vo.Macro;
import com.dornemex.abi.util.StringUtils;

import java.util.UUID;

/**
 * exportpackage中的宏抽象类设计，本抽象类应用到SQL宏以及实体宏。
 * 
 */
public abstract class ExportMacro {

    private String id;

    private String uid;

    private String name;

    private String desc;

    private MacroType type;

    private boolean multiValued;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public MacroType getType() {
        return type;
    }

    public void setType(MacroType type) {
        this.type = type;
    }

    public boolean isMultiValued() {
        return multiValued;
    }

    public void setMultiValued(boolean multiValued) {
        this.multiValued = multiValued;
    }

    public IXmlElement toXml() {
        IXmlElement xml = XmlUtil.createNode("Macro");
        xml.setAttribute("id", id);
        xml.setAttribute("uid", uid);
        xml.setAttribute("name", name);

        if (!StringUtils.isEmpty(desc)) {
            IXmlElement descElement = XmlUtil.createNode("desc");
            XmlUtil.addCdata(descElement, desc);
            xml.addChild(descElement);
        }

        // type must be non-null here. It is stored as the number from toPersistent, and
        // multiValued is stored as 1 or 0.
        xml.setAttribute("type", String.valueOf(type.toPersistent()));
        xml.setAttribute("multiValued", multiValued ? "1" : "0");
        // The hook runs last, so a subclass adds its attributes and children after the shared ones
        // are already set.
        toXml(xml);
        return xml;
    }

    protected abstract void toXml(IXmlElement xml);

    public void fromXml(IXmlElement xml, String version) {
        id = xml.getAttribute("id");
        uid = xml.getAttribute("uid");
        name = xml.getAttribute("name");
        // Integer.parseInt throws NumberFormatException when the type attribute is missing or not
        // a number, so the read fails before any subclass data is parsed.
        type = MacroType.fromPersistent(Integer.parseInt(xml.getAttribute("type")));
        // Only the exact text 1 gives true; 0, any other value, or no attribute gives false.
        multiValued = "1".equals(xml.getAttribute("multiValued"));
        IXmlElement descElement = xml.getChild("desc");
        if (descElement != null) {
            desc = descElement.getText();
        }
        fromXml(xml);
    }

    protected abstract void fromXml(IXmlElement xml);

    public Macro toMacro() {
        Macro macro = convertToMacro();
        // Each call draws a fresh random UUID as fid, so converting the same export macro twice
        // gives two different fids. id is not copied.
        macro.setFid(UUID.randomUUID().toString());
        macro.setDesc(this.desc);
        macro.setName(this.name);
        macro.setMultiValued(this.multiValued);
        macro.setType(this.type);
        macro.setUid(this.uid);
        return macro;
    }

    protected abstract Macro convertToMacro();
}
