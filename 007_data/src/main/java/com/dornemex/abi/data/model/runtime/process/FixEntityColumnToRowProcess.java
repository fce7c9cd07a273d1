/*
 * Rewrites an entity's property list for column-to-row transforms, and can undo that, but only in
 * the extract or preview scenes. process reads the entity's column-to-row definitions and passes
 * them to processProperties. That method marks the source columns as unselected and input-only,
 * then appends the generated name and value properties as output-only. reFixColumnToRowProperty
 * reverses this on a live entity: it reselects the source columns as input and output, and removes
 * the generated properties by name. Both work on the entity's own property list in place, so the
 * undo depends on the generated names matching those recorded on the definitions.
 */
package com.dornemex.abi.data.model.runtime.process;

import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.ColumnToRowProperty;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 用户列转行修复逻辑程序
 */
public class FixEntityColumnToRowProcess
{
    /**
     * The scene is fixed at construction; both instance methods do nothing unless it is extract or
     * preview.
     */
    private BoxFixScene boxFixScene;

    public FixEntityColumnToRowProcess(BoxFixScene boxFixScene)
    {
        this.boxFixScene = boxFixScene;
    }

    /**
     * 修复实体拥有的用户列转行属性
     *
     * @param dmEntity 待修复的DM上的实体
     */
    public void process(AbstractEntity dmEntity)
    {
        // Any other scene, such as analysis or datamodeling, leaves the entity untouched.
        if (boxFixScene != BoxFixScene.extract && boxFixScene != BoxFixScene.preview)
        {
            return;
        }

        List<ColumnToRowProperty> columnToRowProperties = dmEntity.getColumnToRowProperties();
        if (CollectionUtils.isEmpty(columnToRowProperties))
        {
            return;
        }
        List<Property> properties = dmEntity.getProperties();
        processProperties(columnToRowProperties, properties);
    }

    /**
     * 更新是否输入输出的属性
     *
     * @param columnToRowProperties 用户列转行属性
     * @param properties 属性集
     */
    public static void processProperties(List<ColumnToRowProperty> columnToRowProperties, List<Property> properties)
    {
        // If either list is null or empty, the method returns without changing anything.
        if (CollectionUtils.isEmpty(columnToRowProperties) || CollectionUtils.isEmpty(properties))
        {
            return;
        }

        // 列转行使用的属性名称
        List<String> usedColumnToRowProperties = new ArrayList<>();
        // 列转行要添加的属性
        List<Property> addNewProperties = new ArrayList<>();
        for (ColumnToRowProperty columnToRowProperty : columnToRowProperties)
        {
            // 列转行使用的属性，该属性设置成不需要输出
            usedColumnToRowProperties.addAll(columnToRowProperty.getUsedColumnToRowPropertyNames());
            // 添加字段名属性列
            addNewProperties.add(columnToRowProperty.getFieldNameProperty());
            // 添加属性值字段
            addNewProperties.addAll(columnToRowProperty.getFieldValueProperties());
        }

        // Names go into a hash set so that checking each used name below is a constant-time
        // lookup.
        Set<String> propertyNames = new HashSet<>(16);
        for (Property property : properties)
        {
            propertyNames.add(property.getName());
        }
        // 实体字段未包含列转行使用的属性时，不进行处理
        for (String colToRowUsedPropertyName : usedColumnToRowProperties)
        {
            // The check is all or nothing: if columns A and B are used but only A is present, no
            // property is changed and nothing is appended.
            if (!propertyNames.contains(colToRowUsedPropertyName))
            {
                return;
            }
        }

        // 更新列转行所使用的属性为只输入属性
        for (Property property : properties)
        {
            // List.contains is linear, so this loop costs the number of properties times the
            // number of used names; duplicate used names do no harm.
            if (usedColumnToRowProperties.contains(property.getName()))
            {
                property.setSelected(false);
                property.addExtensionData("isInputProp", true);
                property.addExtensionData("isOutPutProp", false);
            }
        }
        // 列转行新字段，设置成只输出属性
        for (Property property : addNewProperties)
        {
            property.addExtensionData("isInputProp", false);
            property.addExtensionData("isOutPutProp", true);
            // Generated properties go after all existing ones, so the original order of the
            // entity's properties is kept.
            properties.add(property);
        }
    }

    /**
     * 还原实体拥有的用户列转行属性
     *
     * @param liveEntity 待还原的实体
     */
    public void reFixColumnToRowProperty(Entity liveEntity)
    {
        if (boxFixScene != BoxFixScene.extract && boxFixScene != BoxFixScene.preview)
        {
            return;
        }

        List<ColumnToRowProperty> columnToRowProperties = liveEntity.getColumnToRowProperties();

        if (CollectionUtils.isEmpty(columnToRowProperties))
        {
            return;
        }
        List<Property> properties = liveEntity.getProperties();

        if (columnToRowProperties == null || properties == null)
        {
            return;
        }
        // 需要删除的属性
        List<String> removeColumnToRowPropertyNames = new ArrayList<>();
        // 需要恢复输出的属性
        List<String> recoverColumnToRowUsedPropertyNames = new ArrayList<>();
        for (ColumnToRowProperty columnToRowProperty : columnToRowProperties)
        {
            // 列转行使用的属性，该属性设置成需要输出
            recoverColumnToRowUsedPropertyNames.addAll(columnToRowProperty.getUsedColumnToRowPropertyNames());
            // 列转行新字段，设置成删除
            removeColumnToRowPropertyNames.add(columnToRowProperty.getFieldNameProperty().getName());
            // Generated value properties are matched here by name through getFieldValueNames,
            // while processProperties added them through getFieldValueProperties.
            removeColumnToRowPropertyNames.addAll(columnToRowProperty.getFieldValueNames());
        }

        // 更新列转行所使用的属性为需要输出
        Iterator<Property> propertyIterator = properties.iterator();
        while (propertyIterator.hasNext())
        {
            Property property = propertyIterator.next();
            // A name in both lists is restored rather than removed, because this branch is tested
            // first.
            if (recoverColumnToRowUsedPropertyNames.contains(property.getName()))
            {
                property.setSelected(true);
                property.addExtensionData("isInputProp", true);
                property.addExtensionData("isOutPutProp", true);
            }
            else if (removeColumnToRowPropertyNames.contains(property.getName()))
            {
                // Removing through the iterator lets the list shrink while it is walked, without a
                // ConcurrentModificationException.
                propertyIterator.remove();
            }
        }
    }
}
