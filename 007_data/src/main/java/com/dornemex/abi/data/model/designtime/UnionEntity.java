/*
 * Models an entity that combines several child Entity objects side by side and reads and writes
 * itself as a UnionEntity XML element. Whether the union counts as a direct or an extract model
 * comes from its children rather than from a stored flag, so setDirectModel does nothing. The
 * unionType value picks between BIZ and NOT_BIZ and drives both getEntityType and whether
 * parentName is written. createNewUnionEntity builds a copy limited to a subset of children by
 * sending this object's own XML back through fromXml.
 */
package com.dornemex.abi.data.model.designtime;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 表示横向扩展
 */
public class UnionEntity extends AbstractEntity {
    
    /**
     * 孩子
     */
    private List<Entity> children = new ArrayList<Entity>();

    public List<Entity> getChildren() {
        return children;
    }

    public void setChildren(List<Entity> children) {
        this.children = children;
    }
    
    /**
     * 获取同源的直接模式实体
     * @return
     */
    public Map<String, Set<Entity>> getSameSourceDirectModelEntityMap()
    {
        // Groups only the children that report a direct model, keyed by their source name, and
        // leaves the rest out. For example, A(s1, direct), B(s1, direct) and C(s2, not direct)
        // give {s1: {A, B}}, while an empty or all-extract child list gives an empty map.
        Map<String, Set<Entity>> sameSourceDirectModelEntityMap = new HashMap<>();
        for(Entity entity : children)
        {
            if(entity.hasDirectModel())
            {
                String sourceName = entity.getSource();
                
                Set<Entity> entitySet = null;
                
                if(sameSourceDirectModelEntityMap.containsKey(sourceName))
                {
                    entitySet = sameSourceDirectModelEntityMap.get(sourceName);
                }
                else
                {
                    entitySet = new HashSet<>();
                    sameSourceDirectModelEntityMap.put(sourceName, entitySet);
                }
                
                entitySet.add(entity);
            }
        }
        
        return sameSourceDirectModelEntityMap;
    }
    
    /**
     * 是否是横向扩展
     */
    @Override
    public boolean isUnion()
    {
        return true;
    }

    /**
     * 创建新的联合实体
     * @param entitySet
     * @return
     * @throws ModelParseException
     */
    public UnionEntity createNewUnionEntity(final Set<Entity> entitySet) throws ModelParseException {
        // Saves the current children so they can be put back afterwards; the temporary swap makes
        // toXml write only the entities in entitySet.
        List<Entity> oldChildren = new ArrayList<>();
        oldChildren.addAll(this.children);
        
        this.children.clear();
        this.children.addAll(entitySet);
        
        UnionEntity unionEntity = new UnionEntity();
        // The copy is parsed from the XML this union writes, limited to the chosen children; an
        // empty name set is passed as unknownSourceNames.
        unionEntity.fromXml(this.toXml(), new HashSet<String>());
        
        // Puts the original children back in their original order, so on a normal return this
        // union is left as it was.
        this.children.clear();
        this.children.addAll(oldChildren);
        
        return unionEntity;
    }

    /**
     * True only when no child has a direct model. Mixed children make both this and hasDirectModel
     * false, and with no children both return true.
     */
    @Override
    public boolean hasExtractModel()
    {
        for(Entity entity : children)
        {
            if(entity.hasDirectModel())
            {
                return false;
            }
        }
        return true;
    }
    
    /**
     * True only when every child has a direct model; a single extract child makes it false.
     */
    @Override
    public boolean hasDirectModel()
    {
        for(Entity entity : children)
        {
            if(!entity.hasDirectModel())
            {
                return false;
            }
        }
        return true;
    }
    
    /**
     * 联合实体不设置isDirectModel属性
     */
    @Override
    public void setDirectModel(boolean directModel) {
    }

    @Override
    public boolean isUnionUnitEntity() 
    {
        return false;
    }

    @Override
    public boolean isRealDataEntity() {
        return false;    
    }

    @Override
    protected void attrFromRootElement(final IXmlElement rootNode) {
        // A missing or empty unionType falls back to NOT_BIZ. Any other value must match a
        // constant name exactly, because valueOf throws IllegalArgumentException otherwise, as it
        // would for "biz".
        final String unionTypeValue = rootNode.getAttribute("unionType");
        if (StringUtils.isEmpty(unionTypeValue)) {
            unionType = UnionEntityType.NOT_BIZ;
        } else {
            unionType = UnionEntityType.valueOf(unionTypeValue);
        }
    }
    
    private UnionEntityType unionType = UnionEntityType.NOT_BIZ;

    public UnionEntityType getUnionType() {
        return unionType;
    }

    public void setUnionType(final UnionEntityType unionType) {
        this.unionType = unionType;
    }

    @Override
    public IXmlElement toXml() {
        final IXmlElement node = XmlUtil.createNode("UnionEntity");
        node.setAttribute("name", getName());
        node.setAttribute("alias", getAlias());
        node.setAttribute("unionType", unionType.name());
        
        final String parentName = getParentName();
        // parentName is written only for a BIZ union that has a parent name set.
        if (unionType == UnionEntityType.BIZ && null != parentName) {
            node.setAttribute("parentName", parentName);
        }
        
        if (getDesign() != null) {
            final IXmlElement nodeDesign = getDesign().toXml();
            nodeDesign.setName("Design");
            node.addChild(nodeDesign);
        }

        final IXmlElement nodeProperties = XmlUtil.createNode("Properties");
        for (Property property : this.getProperties()) {
            nodeProperties.addChild(property.toXml());
        }

        node.addChild(nodeProperties);

        // Filters and column-to-row sections are left out when null or empty, but Properties is
        // always written, even with no entries.
        if (getFilters() != null && getFilters().size() > 0) {
            final IXmlElement nodeFilters = XmlUtil.createNode("Filters");
            for (FilterItem filter : getFilters()) {
                nodeFilters.addChild(filter.toXml());
            }
            node.addChild(nodeFilters);
        }
        
        //列转行
        if (getColumnToRowProperties() != null && getColumnToRowProperties().size() > 0) {
            final IXmlElement nodeColumnToRowProperties = XmlUtil.createNode("ColumnToRowProperties");
            for (ColumnToRowProperty columnToRowProperty : getColumnToRowProperties()) {
                nodeColumnToRowProperties.addChild(columnToRowProperty.toXml());
            }
            
            node.addChild(nodeColumnToRowProperties);
        }

        for (Entity child : children) {
            node.addChild(child.toXml());
        }

        return node;
    }

    @Override
    public boolean isInvalid() {
        // The union is invalid when it has no children, when isPropertyExist is false, or when
        // name or alias fails the existNullAttributeValue check.
        return null == this.children || this.children.isEmpty()
                || !this.isPropertyExist()
                || this.existNullAttributeValue(new String[] { this.getName(), this.getAlias() });
    }

    /**
     * toXml is overridden here and already writes every union section, so this hook adds nothing.
     */
    @Override
    protected void subToXml(final IXmlElement node) {
        // nothing
    }

    @Override
    protected void subFromXml(final IXmlElement node, final Set<String> unknownSourceNames)
            throws ModelParseException {
        // Only child elements named Entity are read, and each one is parsed as a plain Entity.
        final List<IXmlElement> nodeChildren = node.searchChildren("Entity");
        for (IXmlElement nodeChild : nodeChildren) {
            final Entity child = new Entity();
            child.fromXml(nodeChild, unknownSourceNames);
            // 如果child所对应的source无法解析，那么则不加入children中
            if (!unknownSourceNames.contains(child.getSource())) {
                // The check runs after child.fromXml, so a child is kept only if its source is not
                // in unknownSourceNames at that point.
                children.add(child);
            }
        }
    }

    @Override
    public EntityType getEntityType() {
        // BIZ maps to BIZ_UNION; NOT_BIZ, and a null set through setUnionType, map to
        // COMMON_UNION.
        return (getUnionType() == UnionEntityType.BIZ) ? EntityType.BIZ_UNION : EntityType.COMMON_UNION;
    }
}
