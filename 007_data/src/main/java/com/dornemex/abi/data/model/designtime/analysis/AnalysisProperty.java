/*
 * Property that also records the source it comes from, by id and by name, and the lookup that
 * supplies it. These three values are added as extra attributes on top of the base property's XML
 * element.
 */
package com.dornemex.abi.data.model.designtime.analysis;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.model.designtime.Property;

/**
 * 定制属性
 *
 */
public class AnalysisProperty extends Property {

    /**
     * 来源Id
     */
    private String sourceId;

    /**
     * sourceId所对应的source的名称
     */
    private String sourceName;

    /**
     * 查询Id
     */
    private String lookupId;

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getLookupId() {
        return lookupId;
    }

    public void setLookupId(String lookupId) {
        this.lookupId = lookupId;
    }
    
    @Override
    public IXmlElement toXml(){
        IXmlElement node =  super.toXml();
        // Each extra attribute is written only when set, so a property without them produces
        // exactly the base XML.
        if(this.sourceId != null){
            node.setAttribute("sourceId", this.sourceId);
        }
        if(this.sourceName != null){
            node.setAttribute("sourceName", this.sourceName);
        }
        if(this.lookupId != null){
            node.setAttribute("lookupId", this.lookupId);
        }
        return node;
    }

    @Override
    public void fromXml(IXmlElement node) throws ModelParseException {
        // Base attributes are read first, then all three extras are overwritten from the node on
        // every call.
        super.fromXml(node);
        this.sourceId = node.getAttribute("sourceId");
        this.sourceName = node.getAttribute("sourceName");
        this.lookupId = node.getAttribute("lookupId");
    }
    
    
}
