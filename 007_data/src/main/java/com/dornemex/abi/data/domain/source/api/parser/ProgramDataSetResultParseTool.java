/*
 * Turns an API table description into the design-time models used for entity selection.
 * getUsableEntities wraps the single entity of a design-time object as one "table" leaf under a
 * new folder root. getDesigntimeDataObject copies the table and its fields into an Entity with one
 * Property per field, converting each field's data type through its persistence form, and wraps
 * the result under the caller's associate name.
 */
package com.dornemex.abi.data.domain.source.api.parser;

import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.exception.api.OpenAPIException;
import com.dornemex.abi.data.model.designtime.DesigningDataType;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.designtime.source.OpenAPISource;
import com.dornemex.abi.data.model.runtime.api.APIField;
import com.dornemex.abi.data.model.runtime.api.APITable;
import com.dornemex.abi.data.model.vo.AbstractNode;
import com.dornemex.abi.data.model.vo.DesigntimeDataObject;
import com.dornemex.abi.data.model.vo.FolderNode;
import com.dornemex.abi.data.model.vo.LeafNode;
import com.dornemex.abi.util.StackTraceUtil;

import java.util.ArrayList;
import java.util.List;

public class ProgramDataSetResultParseTool {
    
    // 解析所有可用实体数据->树
    public static AbstractNode getUsableEntities(DesigntimeDataObject designtimeDataObject) {
        // The root is built fresh on each call, so the tree only ever holds this one leaf.
        FolderNode root = new FolderNode();
        LeafNode leafNode = new LeafNode();
        String alias = designtimeDataObject.getEntity().getAlias();
        String name = designtimeDataObject.getEntity().getName();
        leafNode.setName(name);
        leafNode.setDisplayName(alias);
        // The alias serves as both the display text and the comment, so a null alias leaves both
        // empty.
        leafNode.setCommentInfo(alias);
        leafNode.setType("table");
        root.addChild(leafNode);
        return root;
    }
    
    // 解析某个实体元数据
    public static DesigntimeDataObject getDesigntimeDataObject(APITable apiTable, OpenAPISource openAPISource, String associateName) throws OpenAPIException {
        Entity entity = new Entity();
        entity.setSource(openAPISource.getName());
        entity.setUnionUnit(false);
        entity.setName(apiTable.getName());
        entity.setAlias(apiTable.getAlias());
        // The entity's associate name is the table name; the associateName parameter is applied
        // only to the wrapping data object.
        entity.setAssociateName(apiTable.getName());
        entity.setCommentInfo(apiTable.getAlias());
        // The list is pre-sized to the field count because exactly one Property is added per
        // field, in field order.
        List<Property> properties = new ArrayList<>(apiTable.getAPIFields().size());
        for(APIField apiField : apiTable.getAPIFields()) {
            Property property = new Property();
            property.setName(apiField.getName());
            property.setAlias(apiField.getAlias());
            // Fields use their name as the comment, while the entity above uses its alias.
            property.setCommentInfo(apiField.getName());
            try {
                // The API field type is converted to its persistence form and back into a
                // DesigningDataType. A ModelParseException aborts the whole entity as an
                // OpenAPIException with code 2062200, carrying the stack trace text.
                property.setDataType(DesigningDataType.fromPersistence(apiField.getDataType().toPersistance()));
            } catch (ModelParseException e) {
                throw new OpenAPIException(2062200, StackTraceUtil.getStackTrace(e.fillInStackTrace()));
            }
            property.setAssociateName(apiField.getName());
            property.setPrecision(apiField.getPrecision());
            properties.add(property);
        }
        entity.setProperties(properties);
        DesigntimeDataObject designtimeDataObject = new DesigntimeDataObject();
        // The caller-supplied associate name becomes the data object's name; the entity keeps the
        // table's own name.
        designtimeDataObject.setName(associateName);
        designtimeDataObject.setEntity(entity);
        return designtimeDataObject;
    }
}
