/*
 * Models a single design-time entity backed by one data source, adding a source name and
 * union-unit placement to the shared entity model. subToXml and subFromXml persist source,
 * unionUnit and unionLocation, while the extension provider is held only in memory. fromTable
 * builds an entity from a runtime table and turns each field into a selected property with
 * converted data types. This class also decides validity, whether the entity is ignored for an
 * unknown source, and property lookup, which also searches tree node properties.
 */
package com.dornemex.abi.data.model.designtime;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.data.domain.source.db.DataTypeToDesigningDataType;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.model.annotations.FieldPersistable;
import com.dornemex.abi.data.model.runtime.Field;
import com.dornemex.abi.data.model.runtime.IPropertyFilter;
import com.dornemex.abi.data.model.runtime.Table;
import com.dornemex.abi.util.NameUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Entity extends AbstractEntity {
	
    private String source;

    private boolean isUnionUnit;
    
    /**
     * -1 means no union position; subToXml writes the value only for a union unit whose location
     * is 0 or more.
     */
    private int unionLocation = -1;

    /**
     * 实体的扩展信息提供者，不参与持久化
     */
    @FieldPersistable(false)
    private transient IEntityExtensionProvider<?> extensionProvider;
    
    /**
     * 数据中介的实体类型，不参与持久化
     */
    @FieldPersistable(false)
    private String erpCloudEntityType;
    /**
     * 获取 extension 扩展信息
     * 
     * @param klass
     *            扩展的对应的类型
     * @return 如果无则为 {@code null}
     */
    public <T> T getExtension(Class<T> klass) {
        if (null == extensionProvider)
            return null;
        // klass.cast throws ClassCastException when the extension object is not of the requested
        // type.
        if (extensionProvider.getExtendObject() == null)
        	return null;
        else
        	return klass.cast(extensionProvider.getExtendObject());
    }
    /**
     * 设置扩展的 extensionProvider
     * 
     * @param extension
     *            {@code null} 则代表清空
     */
    public void setExtensionProvider(IEntityExtensionProvider extension) {
        this.extensionProvider = extension;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
    
    public void setUnionUnit(boolean isUnionUnit){
        this.isUnionUnit=isUnionUnit;
    }

    @Override
    public EntityType getEntityType() {
        return EntityType.SINGLE;
    }
    
    public int getUnionLocation() {
        return unionLocation;
    }

    public void setUnionLocation(int unionLocation) {
        this.unionLocation = unionLocation;
    }

    public String getErpCloudEntityType() {
		return erpCloudEntityType;
	}
	public void setErpCloudEntityType(String erpCloudEntityType) {
		this.erpCloudEntityType = erpCloudEntityType;
	}
	@Override
    public boolean isRealDataEntity() {
        return true;
    }
    
    @Override
    public boolean isUnionUnitEntity(){
        return isUnionUnit;
    }

    @Override
    protected void subToXml(IXmlElement node) {
        node.setAttribute("source", source);
        if(isUnionUnit){
            node.setAttribute("unionUnit", "true");
            if(unionLocation>-1){
                node.setAttribute("unionLocation", String.valueOf(unionLocation));
            }
        }
    }

    @Override
    protected void subFromXml(IXmlElement node, Set<String> unknownSourceNames) throws ModelParseException {
        source = node.getAttribute("source");
        // parseBoolean gives false for a missing attribute, and a non-numeric unionLocation makes
        // parseInt throw NumberFormatException.
        isUnionUnit = Boolean.parseBoolean(node.getAttribute("unionUnit"));
        String unionLocationValue = node.getAttribute("unionLocation");
        if (null != unionLocationValue) {
            this.unionLocation = Integer.parseInt(unionLocationValue);
        }
        // source, unionUnit and unionLocation are already assigned by the time this check fails.
        if (source == null) {
            throw new ModelParseException("Entity's source info not found.");
        }
    }

    @Override
    public boolean isIgnore(Set<String> unknownSourceNames) {
        return unknownSourceNames.contains(source);
    }

    @Override
    public boolean isInvalid() {
        // Union units skip the isPropertyExist check, but both kinds still need a name, an alias
        // and an associate name.
        if (!isUnionUnit) {
            return !isPropertyExist() || existNullAttributeValue(new String[]{getName(), getAlias(), this.getAssociateName()});
        } else {

            return existNullAttributeValue(new String[]{getName(), getAlias(), this.getAssociateName()});

        }
    }


    @Override
    public Property getProperties(IPropertyFilter filter) {
        Property matched = super.getProperties(filter);
        if (null != matched) {
            return matched;
        }
        // Tree node properties are searched in list order, and only after the inherited search
        // finds nothing; the first match wins.
        for (TreeProperty treeProperty : getTreeNodeProperties()) {
            Property property = treeProperty.getProperties(filter);
            if (null != property) {
                return property;
            }
        }
        return null;
    }

    public Entity copy() throws ModelParseException {
        Entity newEntity = new Entity();
        // The copy is made through an XML round trip with no unknown source names. subToXml does
        // not write the extension provider, so it is reattached afterwards.
        newEntity.fromXml(toXml(),null);
        newEntity.setExtensionProvider(this.extensionProvider);
        if(null!=this.getTreeNodeProperties()){
            // Tree node properties are shared as a read-only view: the copy sees later changes to
            // the original's list but cannot change it.
            newEntity.setTreeNodeProperties(Collections.unmodifiableList(this.getTreeNodeProperties()));
        }
        return newEntity;
    }

    public static Entity fromTable(Table<Field> table) {
        Entity entity = new Entity();
        entity.setName(NameUtil.getPureName(table.getName(), null));
        entity.setAssociateName(table.getName());
        entity.setCommentInfo(table.getName());
        // The alias falls back to the raw table name when the display name is null or empty.
        entity.setAlias(table.getDisplayName() != null && !table.getDisplayName().equals("") ? table.getDisplayName() : table.getName());
        entity.setSource(table.getSource());
        List<Property> properties = new ArrayList<Property>(table.getFieldNames().size());
        // The same map is passed to every field's getPureName call in the loop, while the call for
        // the table name gets null.
        Map<String, Integer> repeatedNameIndex = new HashMap<String, Integer>();
        for (Field field : table.getFields()) {
            Property property = new Property();
            property.setCommentInfo(field.getName());
            property.setName(NameUtil.getPureName(field.getName(), repeatedNameIndex));
            property.setAssociateName(field.getName());
            property.setAlias(field.getDisplayName() != null && !field.getDisplayName().equals("") ? field.getDisplayName() : field
                    .getName());
            property.setSelected(true);
            property.setDataType(DataTypeToDesigningDataType.runtimeToDesigntime(field.getDataType()));
            // The appointed type starts out equal to the converted data type.
            property.setAppointedDataType(property.getDataType());
            property.setNativeDataType(field.getNativeDataType());
            property.addExtensionData("COLUMN_CLASS_NAME", field.getClassName());
            property.setPrecision(field.getPrecision());
            properties.add(property);
        }
        entity.setProperties(properties);
        return entity;
    }
}
