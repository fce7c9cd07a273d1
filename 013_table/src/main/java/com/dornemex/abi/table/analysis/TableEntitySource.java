/*
 * Describes a data source that points at a table entity by id, name, entity name, alias and table
 * id, along with its source type. It writes and reads these values as XML attributes. It also
 * derives a hash code from the table id and entity name.
 */
package com.dornemex.abi.table.analysis;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.SourceType;
import com.dornemex.abi.util.LogUtil;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 数据集分析数据源，用于存储表实体源数据信息
 */
public class TableEntitySource extends AbstractSource {

    private String id;
    private String name;
    private String entityName;
    private String alias;
    private String tableId;
    private SourceType type;

    /**
     * Leaves the type null until fromXml reads one.
     */
    public TableEntitySource() {
    }

    public TableEntitySource(SourceType type) {
        this.type = type;
    }

    @Override
    public SourceType getType() {
        return type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    /**
     * Only attributes that have a value are written, and the type is not among the attributes
     * written here.
     */
    protected IXmlElement innerToXml() {
        IXmlElement node = XmlUtil.createNode("Source");
        XmlUtil.writeAttrWhenExist(node, "id", id);
        XmlUtil.writeAttrWhenExist(node, "name", name);
        XmlUtil.writeAttrWhenExist(node, "entityName", entityName);
        XmlUtil.writeAttrWhenExist(node, "alias", alias);
        XmlUtil.writeAttrWhenExist(node, "tableId", tableId);
        return node;
    }

    public void fromXml(IXmlElement node) throws ModelParseException {
        id = node.getAttribute("id");
        name = node.getAttribute("name");
        entityName = node.getAttribute("entityName");
        alias = node.getAttribute("alias");
        tableId = node.getAttribute("tableId");
        // When the type attribute is absent, the existing type is kept.
        String typeStr = node.getAttribute("type");
        if (typeStr != null) {
            type = SourceType.fromPersistence(typeStr);
        }
    }

    @Override
    public String getSourceHashCode() {
        // The key joins tableId and entityName with no separator and skips nulls; tableId t1 with
        // entityName orders hashes the string t1orders into 32 hex characters.
        StringBuilder key = new StringBuilder();
        if (tableId != null) {
            key.append(tableId);
        }
        if (entityName != null) {
            key.append(entityName);
        }
        return DigestUtils.md5Hex(key.toString());
    }

    /**
     * Copies through the parent's clone; if that throws, the error is logged and null is returned,
     * so callers must handle null.
     */
    public AbstractSource cloneUserRecentUsedSource() {
        try {
            return (TableEntitySource) super.clone();
        } catch (CloneNotSupportedException e) {
            LogUtil.error("TableEntitySource cloneUserRecentUsedSource error", e);
        }
        return null;
    }

    public boolean checkUserRelated() {
        return false;
    }
}
