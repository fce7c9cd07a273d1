package com.dornemex.abi.imexport.model.resource;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.macro.model.vo.EntityMacro;
import com.dornemex.abi.macro.model.vo.EntityProperty;
import com.dornemex.abi.macro.model.vo.Macro;
import com.dornemex.abi.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class ExportEntityMacro extends ExportMacro {

    /**
     * Description:选中属性列表<br>
     * 
     */
    private List<ExportEntityProperty> selectedPropertyNames;

    /**
     * Description:entity路径 <br>
     * 
     */
    private String entityPath;

    /**
     * Description:entity全名 <br>
     */
    private String entityFullName;

    /**
     * Description:entity编号 <br>
     */
    private String entityNumber;

    public String getEntityNumber() {
        return entityNumber;
    }

    /**
     * Description: <br>
     * 
     * @param entityNumber
     *            要设置的 entityNumber
     */
    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityFullName() {
        return entityFullName;
    }

    /**
     * Description: <br>
     * 
     * @param entityFullName
     *            要设置的 entityFullName
     */
    public void setEntityFullName(String entityFullName) {
        this.entityFullName = entityFullName;
    }

    public List<ExportEntityProperty> getSelectedPropertyNames() {
        return selectedPropertyNames;
    }

    public void setSelectedPropertyNames(List<ExportEntityProperty> selectedPropertyNames) {
        this.selectedPropertyNames = selectedPropertyNames;
    }

    public String getEntityPath() {
        return entityPath;
    }

    public void setEntityPath(String entityPath) {
        this.entityPath = entityPath;
    }

    @Override
    protected void toXml(IXmlElement xml) {
        if (entityPath != null)
            xml.setAttribute("entityPath", entityPath);
        if (entityFullName != null)
            xml.setAttribute("entityFullName", entityFullName);
        if (entityNumber != null)
            xml.setAttribute("entityNumber", entityNumber);

        if (CollectionUtils.isNotEmpty(selectedPropertyNames)) {
            IXmlElement propertiesElement = XmlUtil.createNode("properties");
            for (ExportEntityProperty entityProperty : selectedPropertyNames) {
                propertiesElement.addChild(entityProperty.toXml());
            }
            xml.addChild(propertiesElement);
        }
    }

    @Override
    protected void fromXml(IXmlElement xml) {
        IXmlElement propertiesElement = xml.getChild("properties");
        if (propertiesElement != null) {

            List<IXmlElement> propertyElements = propertiesElement.getChildren();
            selectedPropertyNames = new ArrayList<ExportEntityProperty>(propertyElements.size());
            for (IXmlElement propertyElement : propertyElements) {
                ExportEntityProperty property = new ExportEntityProperty();
                property.fromXml(propertyElement);

                selectedPropertyNames.add(property);
            }
        }
        entityPath = xml.getAttribute("entityPath");
        entityFullName = xml.getAttribute("entityFullName");
        entityNumber = xml.getAttribute("entityNumber");
    }

    @Override
    protected Macro convertToMacro() {

        EntityMacro entityMacro = new EntityMacro();
        entityMacro.setEntityPath(entityPath);
        entityMacro.setEntityFullName(entityFullName);
        if (CollectionUtils.isNotEmpty(selectedPropertyNames)) {
            int size = selectedPropertyNames.size();
            String[] selectedPropNames = new String[size];
            List<EntityProperty> selectedProps = new ArrayList<EntityProperty>(size);
            for (int i = 0; i < size; i++) {
                final ExportEntityProperty exportProp = selectedPropertyNames.get(i);
                EntityProperty property = new EntityProperty();
                property.setName(exportProp.getName());
                property.setAlias(exportProp.getAlias());
                selectedProps.add(property);
                selectedPropNames[i] = exportProp.getName();
            }
            entityMacro.setSelectedPropertyNames(selectedPropNames);
            entityMacro.setSelectedProperties(selectedProps);
        }
        return entityMacro;
    }

    /**
     * 本地entity分隔符
     */
    private static final char SPLIT_CHAR = '\u0001'; // 空白的控制字符
}
