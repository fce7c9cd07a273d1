/*
 * Rebuilds each child's property list for a union entity without column-to-row conversion, walking
 * the union's properties in order. A calculated field gets a copy. A child property whose related
 * base matches the union name is reused, renamed and given the union's output type and selected
 * state. Anything else becomes a copy flagged invalid for the union. The per-child name map then
 * goes to filterProcessor for the child's filter items.
 */
package com.dornemex.abi.data.model.runtime.process;

import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.designtime.UnionEntity;
import com.dornemex.abi.data.util.PropertyRelatedBaseKeySelector;
import com.dornemex.abi.util.MapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * unionentity的默认修复，没有使用行列转换
 *
 */
public class FixUnionEntityChildRuntimeBaseProcess extends AbstractFixUnionEntityChildProcessor {

    public FixUnionEntityChildRuntimeBaseProcess(BoxFixScene fixScene) {
        super(fixScene);
    }

    @Override
    protected void doFixEntityChild(UnionEntity unionEntity) {
        List<Property> unionEntityProperties = unionEntity.getProperties();
        List<Entity> unionEntityChildren = unionEntity.getChildren();

        for (Entity unionEntityChild : unionEntityChildren) {
            List<Property> newUnionEntityChildProperties = new ArrayList<>();
            Map<String, Property> unionEntityChildPropertyMap = new HashMap<>();
            // Taken from the child's old properties before setProperties replaces them at the end
            // of the loop.
            Map<String, Property> unionEntityChildRelatedBasePropertyMap = MapUtils.collectionToMap(unionEntityChild.getProperties(), new PropertyRelatedBaseKeySelector());
            for (Property unionEntityProperty : unionEntityProperties) {
                if (unionEntityProperty.isCalculation()) {
                    Property newProperty = unionEntityProperty.createCopy();
                    unionEntityChildPropertyMap.put(newProperty.getName(), newProperty);
                    newUnionEntityChildProperties.add(newProperty);
                    continue;
                }

                String unionEntityPropertyName = unionEntityProperty.getName();
                Property unionEntityChildProperty = unionEntityChildRelatedBasePropertyMap.get(unionEntityPropertyName);
                if (unionEntityChildProperty != null) {
                    // Renaming to the union name means the map and the filter matching use the
                    // union's name for this child property.
                    unionEntityChildProperty.setName(unionEntityPropertyName);
                    // 主表的output类型必须仍然传递
                    unionEntityChildProperty.setAppointedDataType(unionEntityProperty.getOutputDataType());
                    unionEntityChildProperty.setSelected(unionEntityProperty.isSelected());
                    newUnionEntityChildProperties.add(unionEntityChildProperty);
                    unionEntityChildPropertyMap.put(unionEntityPropertyName, unionEntityChildProperty);
                } else {
                    // No child property maps to this union name: the copy is flagged invalid and
                    // its related base points at its own name.
                    Property newProperty = unionEntityProperty.createCopy();
                    String newPropertyName = newProperty.getName();
                    newProperty.setInvalid4Union(true);
                    newProperty.setRelatedBaseProperty(newPropertyName);
                    newUnionEntityChildProperties.add(newProperty);
                    unionEntityChildPropertyMap.put(newPropertyName, newProperty);
                }
            }
            unionEntityChild.setProperties(newUnionEntityChildProperties);

            filterProcessor.processFilterItem(unionEntity, unionEntityChild, unionEntityChildPropertyMap);
        }
    }
}
