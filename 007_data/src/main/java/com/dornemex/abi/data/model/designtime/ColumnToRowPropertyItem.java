/*
 * Holds one field name and an ordered list of property values for a column-to-row mapping, and
 * converts it to and from a ColumnToRowPropertyItem XML element. toXml writes fieldName as an
 * attribute and puts each value on a PropertyValue child under a PropertyValues element. fromXml
 * reads the same shape back and rebuilds the list in document order.
 */
package com.dornemex.abi.data.model.designtime;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 列转行的属性关联项
 */
public class ColumnToRowPropertyItem {

    private String fieldName;

    private List<String> propertyValues;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * Returns the live list, which is null until fromXml runs; there is no setter, so fromXml is
     * the only place here that assigns it.
     */
    public List<String> getPropertyValues() {
        return propertyValues;
    }

    public IXmlElement toXml() {
        IXmlElement columnToRowPropertyItemNode = XmlUtil.createNode("ColumnToRowPropertyItem");
        columnToRowPropertyItemNode.setAttribute("fieldName", fieldName);
        
        // The PropertyValues wrapper is left out when the list is null or empty, so both cases
        // come back from fromXml as an empty list.
        if (CollectionUtils.isNotEmpty(propertyValues)) {
            IXmlElement propertyValuesNode = XmlUtil.createNode("PropertyValues");
            for (String propertyValue : propertyValues) {
                IXmlElement propertyValueNode = XmlUtil.createNode("PropertyValue");
                // A null entry still adds a PropertyValue element, only without a value attribute,
                // so the count and position of entries are kept.
                if (propertyValue != null) {
                    propertyValueNode.setAttribute("value", propertyValue);
                }
                propertyValuesNode.addChild(propertyValueNode);
            }
            columnToRowPropertyItemNode.addChild(propertyValuesNode);
        }
        return columnToRowPropertyItemNode;
    }

    public void fromXml(IXmlElement columnToRowPropertyItemElement) throws ModelParseException {
        fieldName = columnToRowPropertyItemElement.getAttribute("fieldName");

        IXmlElement propertyValuesElement = columnToRowPropertyItemElement
                .getChild("PropertyValues");
        List<IXmlElement> propertyValuesChildren = new ArrayList<IXmlElement>();
        if (propertyValuesElement != null) {
            propertyValuesChildren = propertyValuesElement.getChildren();
        }
        // Sized to the child count; with no PropertyValues element the list ends up empty rather
        // than null.
        propertyValues = new ArrayList<String>(propertyValuesChildren.size());
        Iterator<IXmlElement> propertyValuesIterator = propertyValuesChildren.iterator();
        while (propertyValuesIterator.hasNext()) {
            IXmlElement propertyValueElement = propertyValuesIterator.next();
            String value = propertyValueElement.getAttribute("value");
            propertyValues.add(value);
        }
    }

    @Override
    public String toString() {
        StringBuilder sPropertyValues = new StringBuilder();
        // Braces appear only for a non-empty list: values a and b give propertyValues={a,b}, while
        // an empty list gives propertyValues=}.
        if (CollectionUtils.isNotEmpty(propertyValues)) {
            sPropertyValues.append("{").append(StringUtils.join(propertyValues, ',')).append("}");
        }
        return "ColumnToRowPropertyItem{fieldName=" + fieldName 
                + ", propertyValues=" + sPropertyValues 
                + "}";
    }

}
