/*
 * Single entity of an analysis table that adds a list of lookups to the base entity and reads and
 * writes them as a Lookups XML element. createProperty supplies AnalysisProperty instances, and
 * the entity always reports itself as EntityType.SINGLE and never as a union unit.
 */
package com.dornemex.abi.data.model.designtime.analysis;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.EntityType;
import com.dornemex.abi.data.model.designtime.Property;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 一个实体的逻辑单元
 *
 */
public class AnalysisEntity extends AbstractEntity {
    
    /**
     * 查询的引用
     */
    private List<AnalysisLookup> lookups = new ArrayList<AnalysisLookup>();

    /**
     * 获取查询的引用
     * @return
     */
    public List<AnalysisLookup> getLookups() {
        return lookups;
    }

    /**
     * 设置查询的引用
     * @param lookups
     */
    public void setLookups(List<AnalysisLookup> lookups) {
        this.lookups = lookups;
    }

    @Override
    public Property createProperty() {
        return new AnalysisProperty();
    }

    @Override
    public EntityType getEntityType() {
        return EntityType.SINGLE;
    }

    @Override
    public boolean isUnionUnitEntity() {
        return false;
    }

    @Override
    protected void subToXml(IXmlElement node) {
        // Lookups is written only when the list is non-null and non-empty, so an empty list and a
        // null list give the same XML.
        if(this.lookups != null && !this.lookups.isEmpty()){
            IXmlElement nodeLookups =  XmlUtil.createNode("Lookups");
            for(AnalysisLookup lookup : this.lookups){
                nodeLookups.addChild(lookup.toXml());
            }
            node.addChild(nodeLookups);
        }
    }

    @Override
    protected void subFromXml(IXmlElement node,
            Set<String> unknownSourceNames) throws ModelParseException {
        IXmlElement nodeLookups = node.getChild("Lookups");
        if(nodeLookups != null){
            // The list is replaced only when a Lookups element exists; without one, the current
            // lookups stay as they were. Every child element is parsed as an AnalysisLookup
            // whatever its tag name.
            this.lookups = new ArrayList<>(nodeLookups.getChildren().size());
            for(IXmlElement nodeLookup : nodeLookups.getChildren()){
                AnalysisLookup lookup = new AnalysisLookup();
                lookup.fromXml(nodeLookup);
                this.lookups.add(lookup);
            }
        }
    }
}
