/*
 * Carries a data connection between the service and the client: the live connection object,
 * creator details, ownership and grantees. toPO builds the stored row. When a source object is
 * present, it decides the type, the database kind for database sources, the XML content and the
 * hash; otherwise the plain sourceType and connectionType fields are used. The public flag is
 * stored as 1 or 0, which SourceManagePO.toVO reads back.
 */
package com.dornemex.abi.datasource.model.vo;

import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.datasource.model.po.SourceManagePO;
import com.dornemex.abi.datasource.model.source.ABIDBSource;
import com.dornemex.abi.datasource.model.source.AbstractABISource;
import com.dornemex.abi.dbmanage.model.ValueTextPair;
import java.util.List;

/**
 * 数据连接；source 为连接本身，users/roles 为非公开连接的授权用户和角色
 */
public class SourceManageVO {

    private String id;
    private String sourceName;
    private int sourceType;
    private String connectionType;
    /**
     * When set, it takes precedence over sourceType and connectionType in toPO.
     */
    private AbstractABISource source;
    private String description;
    private String connectionInfo;
    private String creatorId;
    private String creatorName;
    private String creatorAvatar;
    /**
     * Epoch milliseconds; SourceManagePO.toVO puts 0 here when the row has no create time.
     */
    private long createTime;
    private boolean owner;
    private SourcePermType permType;
    /**
     * Grantees as value/text pairs; toPO ignores both lists, as well as the creator name,
     * description and ownership fields.
     */
    private List<ValueTextPair> users;
    private List<ValueTextPair> roles;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    public AbstractABISource getSource() {
        return source;
    }

    public void setSource(AbstractABISource source) {
        this.source = source;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setConnectionInfo(String connectionInfo) {
        this.connectionInfo = connectionInfo;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public void setCreatorAvatar(String creatorAvatar) {
        this.creatorAvatar = creatorAvatar;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setOwner(boolean owner) {
        this.owner = owner;
    }

    public void setPermType(SourcePermType permType) {
        this.permType = permType;
    }

    public List<ValueTextPair> getUsers() {
        return users;
    }

    public void setUsers(List<ValueTextPair> users) {
        this.users = users;
    }

    public List<ValueTextPair> getRoles() {
        return roles;
    }

    public void setRoles(List<ValueTextPair> roles) {
        this.roles = roles;
    }

    private boolean isPublic;

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    /**
     * The source is stored as its XML, and its hash code is kept beside it so that the same
     * connection is found again by the hash.
     */
    public SourceManagePO toPO() throws ModelParseException {
        SourceManagePO po = new SourceManagePO();
        po.setId(id);
        po.setSourceName(sourceName);
        // The source's own type wins over the sourceType field; e.g. a view with sourceType 3 and
        // a source present stores source.getType().toPersistence(), not 3.
        po.setSourceType(source != null ? source.getType().toPersistence() : sourceType);
        // Only a database source with a known database kind overrides connectionType; other
        // sources, or a database source whose kind is null, keep the field value.
        if (source instanceof ABIDBSource && ((ABIDBSource) source).getDbType() != null) {
            po.setConnectionType(((ABIDBSource) source).getDbType().toPersistance());
        } else {
            po.setConnectionType(connectionType);
        }
        po.setIsPublic(isPublic ? 1 : 0);
        // Without a source, content and hash stay null, which SourceManagePO.toVO treats as no
        // source.
        if (source != null) {
            po.setContent(XmlUtil.toByteArray(source.toXml()));
            po.setHashCode(source.getSourceHashCode());
        }
        // Create and modify times and the modifier are left unset on the returned row.
        po.setCreatorId(creatorId);
        return po;
    }
}
