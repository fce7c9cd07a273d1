/*
 * Names one source property to assign, with an optional result name and aggregation, and maps it
 * to and from a RefProperty XML element.
 */
package com.dornemex.abi.data.model.designtime.analysis;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;

/**
 * 待赋值的属性
 *
 */
public class RefProperty {

    /**
     * 赋值后的名称
     */
    private String name;

    /**
     * 来源-属性引用，不能为空
     */
    private String property;

    /**
     * 聚合类型
     */
    private AggregationType aggregation;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public AggregationType getAggregation() {
        return aggregation;
    }

    public void setAggregation(AggregationType aggregation) {
        this.aggregation = aggregation;
    }
    
    public IXmlElement toXml(){
        IXmlElement node = XmlUtil.createNode("RefProperty");
        if(name != null){
            node.setAttribute("name", this.name);
        }
        // property is always written; name and aggregation are written only when set.
        node.setAttribute("property", this.property);
        if(this.aggregation != null){
            node.setAttribute("aggregation", this.aggregation.toPersistence());
        }
        return node;
    }
    
    public void fromXml(IXmlElement node) throws ModelParseException {
        this.name = node.getAttribute("name");
        this.property = node.getAttribute("property");
        // property is required, and a missing one fails parsing of this element.
        if(this.property == null){
            throw new ModelParseException("RefProperty's property must be not null.");
        }
        String agg = node.getAttribute("aggregation");
        // The aggregation is stored by enum name, so "SUM" reads back as SUM and an unknown name
        // throws a ModelParseException.
        if(agg != null){
            this.aggregation = AggregationType.fromPersistence(agg);
        }
    }
}
