/*
 * Describes one lookup of an analysis entity: its id, the id of the source it reads, the
 * properties it assigns, and two filter lists. It serializes to a Lookup XML element, with each
 * list in its own wrapper element, and toXml and fromXml mirror each other.
 */
package com.dornemex.abi.data.model.designtime.analysis;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.model.designtime.FilterItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询的引用
 *
 */
public class AnalysisLookup {

    /**
     * 唯一Id，不能为空
     */
    private String id;

    /**
     * 来源Id
     */
    private String sourceId;

    /**
     * 待赋值的属性集
     */
    private List<RefProperty> refProperties;

    /**
     * 过滤条件集
     */
    private List<FilterItem> filters;

    /**
     * 匹配过滤条件集
     */
    private List<FilterItem> matchFilters;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public List<RefProperty> getRefProperties() {
        return refProperties;
    }

    public void setRefProperties(List<RefProperty> refProperties) {
        this.refProperties = refProperties;
    }

    public List<FilterItem> getFilters() {
        return filters;
    }

    public void setFilters(List<FilterItem> filters) {
        this.filters = filters;
    }

    public List<FilterItem> getMatchFilters() {
        return matchFilters;
    }

    public void setMatchFilters(List<FilterItem> matchFilters) {
        this.matchFilters = matchFilters;
    }
    
    public IXmlElement toXml(){
        IXmlElement node = XmlUtil.createNode("Lookup");
        // id and sourceId are written unconditionally, unlike the three lists below.
        node.setAttribute("id", this.id);
        node.setAttribute("sourceId", this.sourceId);
        // Each list is written only when non-null and non-empty. An empty list therefore reads
        // back as null on a fresh object, because fromXml creates a list only when the wrapper
        // element exists.
        if(this.refProperties != null && !this.refProperties.isEmpty()){
            IXmlElement nodeRefProperties = XmlUtil.createNode("RefProperties");
            for(RefProperty refProperty : this.refProperties){
                nodeRefProperties.addChild(refProperty.toXml());
            }
            node.addChild(nodeRefProperties);
        }
        if(this.filters != null && !this.filters.isEmpty()){
            IXmlElement nodeFilters = XmlUtil.createNode("Filters");
            for(FilterItem filter : this.filters){
                nodeFilters.addChild(filter.toXml());
            }
            node.addChild(nodeFilters);
        }
        
        if(this.matchFilters != null && !this.matchFilters.isEmpty()){
            IXmlElement nodeMatchFilters = XmlUtil.createNode("MatchFilters");
            for(FilterItem matchFilter : this.matchFilters){
                nodeMatchFilters.addChild(matchFilter.toXml());
            }
            node.addChild(nodeMatchFilters);
        }
        return node;
    }
    
    public void fromXml(IXmlElement node) throws ModelParseException {
        this.id = node.getAttribute("id");
        // id is the only required part, and a lookup without it fails parsing; sourceId and all
        // three lists are optional.
        if(this.id == null){
            throw new ModelParseException("AnalysisLookup's id must be not null.");
        }
        this.sourceId = node.getAttribute("sourceId");
        
        IXmlElement nodeRefProperties = node.getChild("RefProperties");
        // A missing wrapper leaves the field untouched instead of clearing it, so parsing into a
        // reused object keeps earlier values for absent sections.
        if(nodeRefProperties != null){
            this.refProperties = new ArrayList<>();
            // Every child of the wrapper is read as a RefProperty, and one without a property
            // attribute makes the whole lookup fail.
            for(IXmlElement nodeRefProperty : nodeRefProperties.getChildren()){
                RefProperty refProperty = new RefProperty();
                refProperty.fromXml(nodeRefProperty);
                this.refProperties.add(refProperty);
            }
        }
        
        IXmlElement nodeFilters = node.getChild("Filters");
        // Filters and MatchFilters are parsed the same way, with each child read as a FilterItem.
        if(nodeFilters != null){
            this.filters = new ArrayList<>();
            for(IXmlElement nodeFilter : nodeFilters.getChildren()){
                FilterItem filter = new FilterItem();
                filter.fromXml(nodeFilter);
                this.filters.add(filter);
            }
        }
        
        IXmlElement nodeMatchFilters = node.getChild("MatchFilters");
        if(nodeMatchFilters != null){
            this.matchFilters = new ArrayList<>();
            for(IXmlElement nodeMatchFilter : nodeMatchFilters.getChildren()){
                FilterItem matchFilter = new FilterItem();
                matchFilter.fromXml(nodeMatchFilter);
                this.matchFilters.add(matchFilter);
            }
        }
    }
}
