/*
 * Rebuilds the property list of every child of a union entity when the union or one of its
 * children uses column-to-row conversion. For each union property, in the union's order, the first
 * matching rule picks what goes into the child: a copy for a calculated field, the child property
 * whose related base matches the union name, a child conversion name or value property of that
 * name, the union's own conversion property, or else a copy flagged invalid for the union. Reused
 * properties are renamed, retyped and given the union's selected state through
 * setUnionEntityChildProperty. A child's conversion input properties are appended at most once.
 * The resulting name map, widened with the union's conversion properties, is handed to
 * filterProcessor so the child's filter items are matched against it.
 */
package com.dornemex.abi.data.model.runtime.process;

import com.dornemex.abi.data.model.designtime.ColumnToRowProperty;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.designtime.UnionEntity;
import com.dornemex.abi.data.util.PropertyNameKeySelector;
import com.dornemex.abi.data.util.PropertyRelatedBaseKeySelector;
import com.dornemex.abi.util.MapUtils;
import com.dornemex.abi.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chosen by FixUnionEntityProcess whenever the union or any child has a non-empty conversion list;
 * otherwise FixUnionEntityChildRuntimeBaseProcess is used.
 */
public class FixUnionChildEntityProcess4ColToRow extends AbstractFixUnionEntityChildProcessor {

    public FixUnionChildEntityProcess4ColToRow(BoxFixScene fixScene) {
        super(fixScene);
    }

    /**
     * Replaces each child's properties, so afterwards a child's list follows the union's property
     * order, with the child's conversion input properties inserted right after the union property
     * that first triggers them.
     */
    @Override
    protected void doFixEntityChild(UnionEntity unionEntity) {
        List<Property> unionEntityProperties = unionEntity.getProperties();
        List<Entity> unionEntityChildren = unionEntity.getChildren();

        // 获取unionEntity的行列转换字段
        Map<String, Property> unionEntityColToRowPropertyMap = collectUnionEntityColumnToRowProperty(unionEntity);
        // Maps each name that the union's conversions list as used to the union property of that
        // name; a union property found here makes its matched child property input-only when the
        // union property is unselected.
        Map<String, Property> unionEntityColToRowUsedPropertyMap = collectUnionEntityColumnToRowUsedProperties(unionEntity);

        for (Entity unionEntityChild : unionEntityChildren) {
            List<Property> newUnionEntityChildProperties = new ArrayList<>();
            Map<String, Property> unionEntityChildPropertyMap = new HashMap<>();
            // Built from the child's old properties before setProperties replaces them, and looked
            // up by union property name.
            Map<String, Property> unionEntityChildRelatedBasePropertyMap = MapUtils.collectionToMap(unionEntityChild.getProperties(), new PropertyRelatedBaseKeySelector());

            // 获取子表的行列转换字段
            List<Property> childEntityColToRowUsedPropertyList = new ArrayList<>(16);
            List<Property> childEntityColToRowPropertyList = new ArrayList<>(16);
            // Fills both lists in one pass; the conversion name/value list is then indexed by
            // name, so a later duplicate name wins in the map.
            collectChildEntityColumnToRowUsedProperty(unionEntityChild, childEntityColToRowUsedPropertyList, childEntityColToRowPropertyList);
            Map<String, Property> childEntityColToRowPropertyMap = MapUtils.collectionToMap(childEntityColToRowPropertyList, new PropertyNameKeySelector());

            // 当前子表的行列转换所用字段是否已加入
            boolean isAlreadyAddColumnToRowProperty = false;

            // Every branch ends in continue, so the first matching rule wins and each union
            // property adds exactly one entry, plus the one-time input properties.
            for (Property unionEntityProperty : unionEntityProperties) {
                if (unionEntityProperty.isCalculation()) {
                    // A calculated field takes a copy of the union property and skips all matching
                    // against the child.
                    Property newProperty = unionEntityProperty.createCopy();
                    unionEntityChildPropertyMap.put(newProperty.getName(), newProperty);
                    newUnionEntityChildProperties.add(newProperty);
                    continue;
                }
                // 子表里是否有主表所引用的字段
                String unionEntityPropertyName = unionEntityProperty.getName();
                Property unionEntityChildProperty = unionEntityChildRelatedBasePropertyMap.get(unionEntityPropertyName);
                if (unionEntityChildProperty != null) {
                    // True is passed only when the union's conversion lists this name as used, so
                    // only then does an unselected union property turn the child property
                    // input-only; otherwise its output flags stay as they were.
                    if (unionEntityColToRowUsedPropertyMap.get(unionEntityPropertyName) != null) {
                        setUnionEntityChildProperty(true, unionEntityProperty, unionEntityChildProperty, unionEntityPropertyName, newUnionEntityChildProperties, unionEntityChildPropertyMap);
                    } else {
                        setUnionEntityChildProperty(false, unionEntityProperty, unionEntityChildProperty, unionEntityPropertyName, newUnionEntityChildProperties, unionEntityChildPropertyMap);
                    }

                    // 子表字段设置了行列转换字段后，需要将子表的输入字段都加到主表中
                    String relatedBaseProp = unionEntityChildProperty.getRelatedBaseProperty();
                    // The flag keeps the inputs from being appended twice when several union
                    // properties match this child; a blank related base skips the block and leaves
                    // the flag unset.
                    if (StringUtils.isNotBlank(relatedBaseProp) && !isAlreadyAddColumnToRowProperty) {
                        for (Property childColumnToRowProperty : childEntityColToRowUsedPropertyList) {
                            childColumnToRowProperty.setSelected(false);    // 默认不选中
                            // Input properties keep their own names but take the data type and
                            // selected state of the union property that triggered this loop.
                            setUnionEntityChildProperty(true, unionEntityProperty, childColumnToRowProperty, childColumnToRowProperty.getName(), newUnionEntityChildProperties, unionEntityChildPropertyMap);
                        }
                        // 每个子表只加入一次行列转换字段
                        isAlreadyAddColumnToRowProperty = true;
                    }
                    continue;
                }

                // 子表的行列转换字段里是否有主表所引用的字段
                unionEntityChildProperty = childEntityColToRowPropertyMap.get(unionEntityPropertyName);
                if (unionEntityChildProperty != null) {
                    setUnionEntityChildProperty(true, unionEntityProperty, unionEntityChildProperty, unionEntityPropertyName, newUnionEntityChildProperties, unionEntityChildPropertyMap);

                    // 若当前子表尚未加入过行列转换字段，则将其行列转换相关字段加入字段列表
                    if (!isAlreadyAddColumnToRowProperty) {
                        // These inputs were already deselected and flagged input-only when
                        // collected; here they take the triggering union property's type and
                        // selected state.
                        for (Property childColumnToRowProperty : childEntityColToRowUsedPropertyList) {
                            setUnionEntityChildProperty(true, unionEntityProperty, childColumnToRowProperty, childColumnToRowProperty.getName(), newUnionEntityChildProperties, unionEntityChildPropertyMap);
                        }
                        isAlreadyAddColumnToRowProperty = true;
                    }
                    continue;
                }

                // 表里是否有自身设置过行列转换所引用的字段
                unionEntityChildProperty = unionEntityColToRowPropertyMap.get(unionEntityPropertyName);
                if (unionEntityChildProperty != null) {
                    setUnionEntityChildProperty(true, unionEntityProperty, unionEntityChildProperty, unionEntityPropertyName, newUnionEntityChildProperties, unionEntityChildPropertyMap);
                    continue;
                }

                // 表里无引用上级或自身的字段
                Property newProperty = unionEntityProperty.createCopy();
                String newPropertyName = newProperty.getName();
                // 头表字段没有被子表占用，则头表字段置为废弃
                newProperty.setInvalid4Union(true);
                newProperty.setRelatedBaseProperty(newPropertyName);
                newUnionEntityChildProperties.add(newProperty);
                unionEntityChildPropertyMap.put(newPropertyName, newProperty);
            }
            // The new list is swapped in only after the loop; the related-base map above still
            // holds the old properties.
            unionEntityChild.setProperties(newUnionEntityChildProperties);
            // 主表行列转换的字段也要放到过滤条件可用字段中
            unionEntityChildPropertyMap.putAll(unionEntityColToRowPropertyMap);

            // The child's filter items are matched against every name gathered above, including
            // union-only conversion names.
            filterProcessor.processFilterItem(unionEntity, unionEntityChild, unionEntityChildPropertyMap);
        }
    }

    /**
     * Indexes the field-name property and every field-value property of all union conversions by
     * name; returns an empty map when there are none, and a later duplicate name overwrites an
     * earlier one. Each conversion's field-value list must be non-null.
     */
    private Map<String, Property> collectUnionEntityColumnToRowProperty(UnionEntity unionEntity) {
        Map<String, Property> unionEntityColToRowPropertyMap = new HashMap<>();
        List<ColumnToRowProperty> columnToRowProperties = unionEntity.getColumnToRowProperties();

        if (columnToRowProperties != null && columnToRowProperties.size() > 0) {
            int len = columnToRowProperties.size();
            for (int i = 0; i < len; i++) {
                ColumnToRowProperty columnToRowProperty = columnToRowProperties.get(i);

                Property fieldNameProperty = columnToRowProperty.getFieldNameProperty();
                unionEntityColToRowPropertyMap.put(fieldNameProperty.getName(), fieldNameProperty);

                List<Property> fieldValueProperties = columnToRowProperty.getFieldValueProperties();
                int size = fieldValueProperties.size();
                for (int j = 0; j < size; j++) {
                    Property fieldValueProperty = fieldValueProperties.get(j);
                    unionEntityColToRowPropertyMap.put(fieldValueProperty.getName(), fieldValueProperty);
                }
            }
        }

        return unionEntityColToRowPropertyMap;
    }

    /**
     * Maps every name in the conversions' used-name lists to the union property with that name. A
     * name with no such property maps to null, which the null check in doFixEntityChild treats as
     * not listed. Without conversions it returns an empty map.
     */
    private Map<String, Property> collectUnionEntityColumnToRowUsedProperties(UnionEntity unionEntity) {
        Map<String, Property> unionEntityColToRowUsedPropertyMap = new HashMap<>();
        List<ColumnToRowProperty> columnToRowProperties = unionEntity.getColumnToRowProperties();

        if (columnToRowProperties != null && columnToRowProperties.size() > 0) {
            int len = columnToRowProperties.size();
            for (int i = 0; i < len; i++) {
                List<Property> unionProperties = unionEntity.getProperties();
                Map<String, Property> unionEntityPropertyMap = MapUtils.collectionToMap(unionProperties, new PropertyNameKeySelector());

                ColumnToRowProperty columnToRowProperty = columnToRowProperties.get(i);
                List<String> columnToRowUsedPropertyNames = columnToRowProperty.getUsedColumnToRowPropertyNames();
                if (columnToRowUsedPropertyNames != null && columnToRowUsedPropertyNames.size() > 0) {
                    for(String colToRowUsedPropertyName : columnToRowUsedPropertyNames) {
                        unionEntityColToRowUsedPropertyMap.put(colToRowUsedPropertyName, unionEntityPropertyMap.get(colToRowUsedPropertyName));
                    }
                }
            }
        }

        return unionEntityColToRowUsedPropertyMap;
    }

    /**
     * Fills two caller-owned lists from the child's conversions: every field-name and field-value
     * property goes into the second, and each used property that exists on the child goes into the
     * first. Each used-name list must be non-null here, unlike the null-checked union case.
     */
    private void collectChildEntityColumnToRowUsedProperty(Entity childEntity, List<Property> childEntityColToRowUsedPropertyList, List<Property> childEntityColToRowPropertyList) {
        Map<String, Property> childEntityAllPropertyMap = MapUtils.collectionToMap(childEntity.getProperties(), new PropertyNameKeySelector());

        List<ColumnToRowProperty> columnToRowProperties = childEntity.getColumnToRowProperties();
        if (columnToRowProperties != null && columnToRowProperties.size() > 0) {
            int len = columnToRowProperties.size();
            for (int i = 0; i < len; i++) {
                ColumnToRowProperty columnToRowProperty = columnToRowProperties.get(i);

                // 收集行列转换的指标名字段和指标值字段
                childEntityColToRowPropertyList.add(columnToRowProperty.getFieldNameProperty());
                childEntityColToRowPropertyList.addAll(columnToRowProperty.getFieldValueProperties());

                List<String> usedColumnToRowPropertyNames = columnToRowProperty.getUsedColumnToRowPropertyNames();
                int size = usedColumnToRowPropertyNames.size();
                for(int j = 0; j < size; j++) {
                    String propertyName = usedColumnToRowPropertyNames.get(j);
                    // A used name that is not among the child's properties is skipped. Found
                    // properties are deselected and flagged as input, not output; the flags remain
                    // even if a selected union property later sets their selection, because
                    // setUnionEntityChildProperty only ever adds these flags.
                    Property property = childEntityAllPropertyMap.get(propertyName);
                    if (property != null) {
                        property.setSelected(false);
                        property.addExtensionData("isInputProp", true);
                        property.addExtensionData("isOutPutProp", false);

                        childEntityColToRowUsedPropertyList.add(property);
                    }
                }
            }
        }
    }

    /**
     * Renames the child property to the union name, copies the union's appointed data type and
     * selected state, then records it in both the new list and the name map.
     */
    private void setUnionEntityChildProperty(boolean isNeedUpdateProOutputStatus, Property unionEntityProperty, Property unionEntityChildProperty,
            String unionEntityPropertyName, List<Property> newUnionEntityChildProperties, Map<String, Property> unionEntityChildPropertyMap) {
        // Example: union "amount" unselected with the flag true gives isInputProp true and
        // isOutPutProp false; if "amount" is selected, the flags are left untouched.
        if (isNeedUpdateProOutputStatus && !unionEntityProperty.isSelected()) {
            unionEntityChildProperty.addExtensionData("isInputProp", true);
            unionEntityChildProperty.addExtensionData("isOutPutProp", false);
        }
        unionEntityChildProperty.setName(unionEntityPropertyName);
        unionEntityChildProperty.setAppointedDataType(unionEntityProperty.getAppointedDataType());
        // 选中状态与主表字段保持一致
        unionEntityChildProperty.setSelected(unionEntityProperty.isSelected());
        newUnionEntityChildProperties.add(unionEntityChildProperty);
        unionEntityChildPropertyMap.put(unionEntityPropertyName, unionEntityChildProperty);
    }
}
