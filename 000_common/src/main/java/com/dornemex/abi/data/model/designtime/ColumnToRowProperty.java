/*
 * Describes a column-to-row transform: one field-name property, an ordered list of value
 * properties, and a list of items. Converts it to and from a "ColumnToRowProperty" XML node.
 * fromXml requires a FieldNameProperty child and replaces all three parts. toXml always writes the
 * value and item sections. The helper methods derive names from the properties and items for
 * callers that match columns by name.
 */
package com.dornemex.abi.data.model.designtime;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 列转行定义：每个转换项把若干原始列的值转成一行，字段列(fieldNameProperty)取转换项的名称，
 * 值列(fieldValueProperties)按位置依次取转换项中各原始列的值。
 */
public class ColumnToRowProperty {

    private Property fieldNameProperty;

    private List<Property> fieldValueProperties = new ArrayList<Property>();

    private List<ColumnToRowPropertyItem> columnToRowPropertyItems = new ArrayList<ColumnToRowPropertyItem>();

    public Property getFieldNameProperty() {
        return fieldNameProperty;
    }

    public void setFieldNameProperty(Property fieldNameProperty) {
        this.fieldNameProperty = fieldNameProperty;
    }

    public List<Property> getFieldValueProperties() {
        return fieldValueProperties;
    }

    public void setFieldValueProperties(List<Property> fieldValueProperties) {
        this.fieldValueProperties = fieldValueProperties;
    }

    public List<ColumnToRowPropertyItem> getColumnToRowPropertyItems() {
        return columnToRowPropertyItems;
    }

    public void setColumnToRowPropertyItems(List<ColumnToRowPropertyItem> columnToRowPropertyItems) {
        this.columnToRowPropertyItems = columnToRowPropertyItems;
    }

    /**
     * 值列的名称
     */
    public List<String> getFieldValueNames() {
        // The order follows fieldValueProperties. A property with a null name gives a null entry.
        List<String> names = new ArrayList<String>(fieldValueProperties.size());
        for (Property property : fieldValueProperties) {
            names.add(property.getName());
        }
        return names;
    }

    /**
     * 被转换项用到的原始列名称，按出现顺序且不重复
     */
    public List<String> getUsedColumnToRowPropertyNames() {
        // LinkedHashSet drops repeats but keeps first-seen order. For example, items with values
        // [a, b] and [b, c] give [a, b, c]. Null names and items without values are skipped.
        Set<String> names = new LinkedHashSet<String>();
        if (columnToRowPropertyItems != null) {
            for (ColumnToRowPropertyItem item : columnToRowPropertyItems) {
                if (item.getPropertyValues() != null) {
                    for (String propertyName : item.getPropertyValues()) {
                        if (propertyName != null) {
                            names.add(propertyName);
                        }
                    }
                }
            }
        }
        return new ArrayList<String>(names);
    }

    /**
     * 按名称找字段列或值列，没有则为 null
     */
    public Property getProperty(String propertyName) {
        // The field-name property is checked first, so if a value property has the same name, the
        // field-name property is returned.
        if (fieldNameProperty != null && fieldNameProperty.getName().equals(propertyName)) {
            return fieldNameProperty;
        }
        for (Property property : fieldValueProperties) {
            if (property.getName().equals(propertyName)) {
                return property;
            }
        }
        return null;
    }

    public IXmlElement toXml() {
        IXmlElement node = XmlUtil.createNode("ColumnToRowProperty");
        if (fieldNameProperty != null) {
            IXmlElement nodeFieldName = XmlUtil.createNode("FieldNameProperty");
            nodeFieldName.addChild(fieldNameProperty.toXml());
            node.addChild(nodeFieldName);
        }
        // The value and item sections are written even when empty, so the node always has them.
        IXmlElement nodeFieldValues = XmlUtil.createNode("FieldValueProperties");
        for (Property property : fieldValueProperties) {
            nodeFieldValues.addChild(property.toXml());
        }
        node.addChild(nodeFieldValues);
        IXmlElement nodeItems = XmlUtil.createNode("ColumnToRowPropertyItems");
        if (columnToRowPropertyItems != null) {
            for (ColumnToRowPropertyItem item : columnToRowPropertyItems) {
                nodeItems.addChild(item.toXml());
            }
        }
        node.addChild(nodeItems);
        return node;
    }

    public void fromXml(IXmlElement node) throws ModelParseException {
        IXmlElement nodeFieldName = node.getChild("FieldNameProperty");
        // Parsing fails unless FieldNameProperty exists and has at least one child. Only the first
        // child is read and any extra children are ignored.
        if (nodeFieldName == null || nodeFieldName.getChildren().isEmpty()) {
            throw new ModelParseException("ColumnToRowProperty's field name property not found.");
        }
        fieldNameProperty = new Property();
        fieldNameProperty.fromXml(nodeFieldName.getChildren().get(0));

        // Value properties and items are replaced with new lists on each parse. A missing section
        // leaves its list empty, not null.
        fieldValueProperties = new ArrayList<Property>();
        IXmlElement nodeFieldValues = node.getChild("FieldValueProperties");
        if (nodeFieldValues != null) {
            for (IXmlElement nodeProperty : nodeFieldValues.getChildren()) {
                Property property = new Property();
                property.fromXml(nodeProperty);
                fieldValueProperties.add(property);
            }
        }

        columnToRowPropertyItems = new ArrayList<ColumnToRowPropertyItem>();
        IXmlElement nodeItems = node.getChild("ColumnToRowPropertyItems");
        if (nodeItems != null) {
            for (IXmlElement nodeItem : nodeItems.getChildren()) {
                ColumnToRowPropertyItem item = new ColumnToRowPropertyItem();
                item.fromXml(nodeItem);
                columnToRowPropertyItems.add(item);
            }
        }
    }

    @Override
    public String toString() {
        // Shows names instead of full objects for the two property parts. The items are printed
        // through the list's and each item's own toString.
        return "ColumnToRowProperty{fieldNameProperty=" + (fieldNameProperty == null ? null : fieldNameProperty.getName())
                + ", fieldValueProperties=" + getFieldValueNames()
                + ", columnToRowPropertyItems=" + columnToRowPropertyItems + "}";
    }
}
