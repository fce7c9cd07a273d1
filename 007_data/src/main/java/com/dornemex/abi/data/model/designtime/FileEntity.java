/*
 * Extends Entity with a title line number. The number is written to the XML attribute titleLine
 * and read back from it, after the base class handles its own attributes.
 */
package com.dornemex.abi.data.model.designtime;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.data.exception.ModelParseException;

import java.util.Set;

public class FileEntity extends Entity {
    // 标题行号
    private int titleLine;

    public int getTitleLine() {
        return titleLine;
    }

    public void setTitleLine(int titleLine) {
        this.titleLine = titleLine;
    }

    @Override
    protected void subToXml(IXmlElement node) {
        super.subToXml(node);
        node.setAttribute("titleLine", String.valueOf(titleLine));
    }

    @Override
    protected void subFromXml(IXmlElement node, Set<String> unknownSourceNames) throws ModelParseException {
        super.subFromXml(node, unknownSourceNames);
        // An absent attribute keeps the current value, 0 on a new object; a non-numeric one makes
        // Integer.parseInt throw NumberFormatException.
        String titleLineValue = node.getAttribute("titleLine");
        if(null != titleLineValue){
            titleLine = Integer.parseInt(titleLineValue);
        }
    }

}
