/*
 * Describes a stored procedure call: a name, an associated name, an ordered parameter list, and
 * optionally the index of the output parameter that yields the result set plus a cursor field
 * name. fromXml and toXml map it to a StoredProcedure node with optional attributes and a
 * Parameters child. Each parameter entry is handed to StoredProcedureParameter for its own
 * conversion.
 */
package com.dornemex.abi.data.model.designtime;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StoredProcedure {
    private String associateName;
    private String              name;                   // 存储过程名称
    /**
     * Starts as an empty list, so getParameters is non-null until setParameters replaces it,
     * possibly with null, which toXml tolerates.
     */
    private List<StoredProcedureParameter> parameters = new ArrayList<StoredProcedureParameter>(); // 存储过程参数
    // 输出的第几个参数，这个参数的输出是结果集
    private Integer             outResultIdx;
    // 游标字段名称，当最后一个参数是游标的时候需要填写，用来获取拿游标。如ent_id
    private String              cursorFieldName;
    
    // ################################ getter setter ##############################
    /**
     * Get the value of associateName
     * 
     * @return the value of associateName
     */
    public String getAssociateName() {
        return associateName;
    }

    /**
     * Set the value of associateName
     * 
     * @param associateName
     */
    public void setAssociateName(String associateName) {
        this.associateName = associateName;
    }
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<StoredProcedureParameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<StoredProcedureParameter> parameters) {
        this.parameters = parameters;
    }

    public Integer getOutResultIdx() {
        return outResultIdx;
    }

    public void setOutResultIdx(Integer outResultIdx) {
        this.outResultIdx = outResultIdx;
    }

    public String getCursorFieldName() {
        return cursorFieldName;
    }

    public void setCursorFieldName(String cursorFieldName) {
        this.cursorFieldName = cursorFieldName;
    }
    
    public void fromXml(IXmlElement node) throws ModelParseException {
        this.associateName = node.getAttribute("associateName");
        this.name = node.getAttribute("name");
        if (node.getAttribute("outResultIdx") != null) {
            // Integer.parseInt throws NumberFormatException on non-numeric text, and that is not
            // caught or turned into a ModelParseException here.
            this.outResultIdx = Integer.parseInt(node.getAttribute("outResultIdx"));
        }
        if (node.getAttribute("cursorFieldName") != null) {
            this.cursorFieldName = node.getAttribute("cursorFieldName");
        }
        // A fresh list replaces the old one, so parsing never appends to earlier parameters; with
        // no Parameters child the list stays empty.
        this.parameters = new ArrayList<StoredProcedureParameter>();
        final IXmlElement parametersEle = node.getChild("Parameters");
        if (parametersEle != null) {
            // Every child of Parameters is read as a parameter, whatever its tag, in the order
            // getChildren returns them, and that becomes the list order.
            Iterator<IXmlElement> parametersIte = parametersEle.getChildren().iterator();
            while (parametersIte.hasNext()) {
                IXmlElement parameterEle = parametersIte.next();
                final StoredProcedureParameter parameter = new StoredProcedureParameter();
                parameter.fromXml(parameterEle);
                this.parameters.add(parameter);
            }
        }
    }

    public IXmlElement toXml() {
        final IXmlElement node = XmlUtil.createNode("StoredProcedure");
        node.setAttribute("associateName", this.associateName);
        node.setAttribute("name", this.name);
        if (this.outResultIdx != null) {
            // Written as decimal text, so 2 becomes "2", which fromXml parses back with
            // Integer.parseInt.
            node.setAttribute("outResultIdx", this.outResultIdx + "");
        }
        if (this.cursorFieldName != null) {
            node.setAttribute("cursorFieldName", this.cursorFieldName);
        }
        List<StoredProcedureParameter> parameters = this.getParameters();
        // A null or empty list writes no Parameters child, and fromXml reads that back as an empty
        // list.
        if (parameters != null && parameters.size() > 0) {
            final IXmlElement nodeParameters = XmlUtil.createNode("Parameters");
            for (StoredProcedureParameter par : parameters) {
                nodeParameters.addChild(par.toXml());
            }
            node.addChild(nodeParameters);
        }
        return node;
    }

}
