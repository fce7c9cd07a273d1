/*
 * Builds the entity tree and the design-time entity model from REST responses, using
 * RESTfulHttpResultParseTool for decoding and validation. getUsableEntities lists every returned
 * entity as a "table" leaf. When the URL model names a resource path, the list is narrowed to that
 * one entity. getDesigntimeDataObject maps only the first entity in the structure to an Entity,
 * renaming duplicate property names and aliases so each stays unique within it.
 */
package com.dornemex.abi.data.domain.source.api.parser;

import com.dornemex.abi.data.exception.api.OpenAPIException;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.designtime.RESTfulURLModel;
import com.dornemex.abi.data.model.runtime.api.restful.EntityStructure;
import com.dornemex.abi.data.model.runtime.api.restful.RESTfulEntity;
import com.dornemex.abi.data.model.runtime.api.restful.RESTfulNode;
import com.dornemex.abi.data.model.runtime.api.restful.RESTfulProperty;
import com.dornemex.abi.data.model.vo.AbstractNode;
import com.dornemex.abi.data.model.vo.DesigntimeDataObject;
import com.dornemex.abi.data.model.vo.FolderNode;
import com.dornemex.abi.data.model.vo.LeafNode;
import com.dornemex.abi.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 解析工具类
 */
public class RESTfulResultParseTool {
    
    // 解析所有可用实体数据->树
    public static AbstractNode getUsableEntities(String resultJsonStr, RESTfulURLModel restfulURLModel) throws OpenAPIException {
        // Decoding or validation failures propagate here as OpenAPIException before any tree is
        // built.
        List<RESTfulNode> restfulEntityList = RESTfulHttpResultParseTool.getUsableEntities(resultJsonStr);
        
        FolderNode root = new FolderNode();
        for(RESTfulNode restfulEntity : restfulEntityList) {
            LeafNode leafNode = new LeafNode();
            leafNode.setName(restfulEntity.getName());
            leafNode.setDisplayName(restfulEntity.getAlias());
            leafNode.setCommentInfo(restfulEntity.getAlias());
            leafNode.setType("table");
            root.addChild(leafNode);
        }
        
        // A blank resource path keeps the full list; any other value narrows the tree to the
        // entity with that name.
        if (StringUtils.isBlank(restfulURLModel.getResourcePath())) {// 是root节点
            return root;
        } else {
            return isNotRootPathGetUsableEntities(restfulURLModel, root);
        }
    }

    /**
     * Scans the leaves built from the response for the first one whose name equals the resource
     * path and copies its display name. If no leaf matches, a blank leaf with no name or type is
     * still added.
     */
    private static AbstractNode isNotRootPathGetUsableEntities(RESTfulURLModel restfulURLModel, FolderNode root) {
        String entityName = restfulURLModel.getResourcePath();
        LeafNode leafNode = new LeafNode();
        for(AbstractNode node : root.getChildren()) {// 寻找指定的节点
            if(node.getName().equals(entityName)) {
                leafNode.setName(entityName);
                leafNode.setDisplayName(node.getDisplayName());
                leafNode.setCommentInfo(node.getDisplayName());
                leafNode.setType("table");
                break;
            }
        }
        // 再次封装
        root.setChildren(null);
        root.addChild(leafNode);
        return root;
    }
    
    // 解析某个实体元数据
    public static DesigntimeDataObject getDesigntimeDataObject(String dbName, String resultJsonStr, String associateName) throws OpenAPIException {
        // The structure has already been checked for null values in every entity and property
        // before it reaches this point.
        EntityStructure entityStructure = RESTfulHttpResultParseTool.getDesigntimeDataObject(resultJsonStr);
        Map<String, String> nameMap = new HashMap<>();
        Map<String, String> aliasMap = new HashMap<>();
        Entity entity = new Entity();

        // 只解析第一个实体
        Iterator<RESTfulEntity> iterator = entityStructure.getEntities().iterator();
        // With no entities, the returned object still wraps an Entity that has no name, source or
        // properties set.
        if(iterator.hasNext()) {
            RESTfulEntity resTfulEntity = iterator.next();
            entity.setSource(dbName);
            entity.setUnionUnit(false);
            entity.setName(resTfulEntity.getName());
            entity.setAlias(resTfulEntity.getAlias());
            entity.setCommentInfo(resTfulEntity.getAlias());
            entity.setAssociateName(resTfulEntity.getName());
            List<Property> properties = new ArrayList<>(resTfulEntity.getProperties().size());
            // The index counts every property, renamed or not, so a suffix reflects the property's
            // position in the list.
            int index = 0;
            for(RESTfulProperty resTfulProperty : resTfulEntity.getProperties()) {
                Property property = new Property();
                String name = resTfulProperty.getName();
                String alias = resTfulProperty.getAlias();
                // A name seen earlier gets its position appended. For example, names id, name, id
                // become id, name, id_2. Aliases are deduplicated separately by the same rule.
                name = nameMap.containsKey(name) ? name + "_" + index : name;
                alias = aliasMap.containsKey(alias) ? alias + "_" + index : alias;
                property.setName(name);
                property.setAlias(alias);
                property.setCommentInfo(name);
                property.setDataType(resTfulProperty.getDataType());
                // The appointed type starts out equal to the reported type. Every property is
                // preselected and has an empty related base property.
                property.setAppointedDataType(resTfulProperty.getDataType());
                property.setAssociateName(name);
                property.setSelected(true);
                property.setRelatedBaseProperty("");
                property.setPrecision(resTfulProperty.getPrecision());
                properties.add(property);
                // The possibly suffixed name is recorded, so a later property literally named id_2
                // would also be suffixed.
                nameMap.put(name, name);
                aliasMap.put(alias, alias);
                index++;
            }
            entity.setProperties(properties);
        }
        DesigntimeDataObject designtimeDataObject = new DesigntimeDataObject();
        designtimeDataObject.setName(associateName);
        designtimeDataObject.setEntity(entity);
        return designtimeDataObject;
    }
}
