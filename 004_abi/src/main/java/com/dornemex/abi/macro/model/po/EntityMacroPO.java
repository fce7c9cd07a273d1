/*
 * Persistence form of an entity-type macro. It adds an entity path and a comma-joined list of
 * selected property names to the common MacroPO fields. toEntityMacro builds an EntityMacro view
 * from it: it copies the shared identity, naming and type fields, splits the property string into
 * names, and turns each stored Date into epoch milliseconds plus a formatted string.
 */
package com.dornemex.abi.macro.model.po;

import com.dornemex.abi.macro.model.vo.EntityMacro;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.StringUtils;

import java.util.Date;

/**
 * 资源表的实体类型数据持久对象
 */
public class EntityMacroPO extends MacroPO {
    /**
     * Selected property names joined by commas; toEntityMacro splits them back apart.
     */
    private String properties;
    private String entityPath;

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    public String getEntityPath() {
        return entityPath;
    }

    public void setEntityPath(String entityPath) {
        this.entityPath = entityPath;
    }

    public EntityMacro toEntityMacro() {
        EntityMacro entityMacro = new EntityMacro();
        entityMacro.setFid(this.getFid());
        entityMacro.setUid(this.getUid());
        entityMacro.setCreatorId(this.getCreatorId());
        entityMacro.setModifierId(this.getModifierId());
        entityMacro.setName(this.getName());
        entityMacro.setDesc(this.getDesc());
        entityMacro.setType(this.getType());
        entityMacro.setMultiValued(this.isMultiValued());
        entityMacro.setEntityPath(this.getEntityPath());
        // Splits on commas; for example, "a,b" becomes the names a and b.
        entityMacro.setSelectedPropertyNames(StringUtils.split(this.getProperties(), ','));
        Date createTime = this.getCreateTime();
        // A missing creation date leaves both time fields unset on the view instead of failing.
        if (createTime != null) {
            entityMacro.setCreateTime(createTime.getTime());
            entityMacro.setCreateFormatTime(IntegratedHelper.formatDateTime(createTime));
        }
        Date modifyTime = this.getModifyTime();
        // A missing modification date likewise leaves both modify fields unset on the view.
        if (modifyTime != null) {
            entityMacro.setModifyTime(modifyTime.getTime());
            entityMacro.setModifyFormatTime(IntegratedHelper.formatDateTime(modifyTime));
        }
        return entityMacro;
    }
}
