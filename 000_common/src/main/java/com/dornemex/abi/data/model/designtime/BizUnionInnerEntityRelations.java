/*
 * Holds the relations among the entities inside one business union entity, identified by the root
 * union entity's name. Converts them to and from a "BizUnionInnerEntityRelation" node whose
 * children are Relation nodes.
 */
package com.dornemex.abi.data.model.designtime;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;

import java.util.ArrayList;
import java.util.List;

/**
 * 业务联合实体（以最顶层联合实体的名称标识）内部各实体之间的关系。
 */
public class BizUnionInnerEntityRelations {

    private String rootUnionEntityName;

    private List<Relation> relations = new ArrayList<Relation>();

    public String getRootUnionEntityName() {
        return rootUnionEntityName;
    }

    public void setRootUnionEntityName(String rootUnionEntityName) {
        this.rootUnionEntityName = rootUnionEntityName;
    }

    public List<Relation> getRelations() {
        return relations;
    }

    public void setRelations(List<Relation> relations) {
        this.relations = relations;
    }

    public IXmlElement toXml() {
        IXmlElement node = XmlUtil.createNode("BizUnionInnerEntityRelation");
        // Written even when null. The list is skipped when null, which leaves a node with no
        // children.
        node.setAttribute("rootUnionEntityName", rootUnionEntityName);
        if (relations != null) {
            for (Relation relation : relations) {
                node.addChild(relation.toXml());
            }
        }
        return node;
    }

    public void fromXml(IXmlElement node) throws ModelParseException {
        rootUnionEntityName = node.getAttribute("rootUnionEntityName");
        // A new list is built on every parse. Every child is read as a Relation regardless of its
        // name, so a write then read keeps the relations in their order.
        relations = new ArrayList<Relation>();
        for (IXmlElement child : node.getChildren()) {
            Relation relation = new Relation();
            relation.fromXml(child);
            relations.add(relation);
        }
    }
}
