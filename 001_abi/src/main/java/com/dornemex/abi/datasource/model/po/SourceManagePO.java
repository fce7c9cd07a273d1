/*
 * Holds one stored data connection row and rebuilds the view object from it. toVO copies the plain
 * columns, turns the integer public flag into a boolean and the create Date into epoch
 * milliseconds. When content bytes exist, it parses them as XML and hands the root element to
 * ABISourceFactory to recreate the connection object. XML and IO failures surface as
 * ModelParseException.
 */
package com.dornemex.abi.datasource.model.po;

import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.exception.ModelParseException;
import com.dornemex.abi.datasource.model.source.ABISourceFactory;
import com.dornemex.abi.datasource.model.vo.SourceManageVO;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;

/**
 * 数据连接（T_ABI_SOURCE_CONNECTION_INFO 一行），content 为连接的 XML，hashCode 为连接的 getSourceHashCode()
 */
public class SourceManagePO {

    private String id;
    private String sourceName;
    private int sourceType;
    private String connectionType;
    /**
     * Stored as an integer; toVO treats only 1 as public, so 0, 2 or any other value reads back as
     * not public.
     */
    private int isPublic;
    /**
     * Connection XML as written by SourceManageVO.toPO; null or empty leaves the rebuilt view
     * without a source.
     */
    private byte[] content;
    private String hashCode;
    private String creatorId;
    private Date createTime;
    private String modifierId;
    private Date modifyTime;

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

    public int getIsPublic() {
        return isPublic;
    }

    public void setIsPublic(int isPublic) {
        this.isPublic = isPublic;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public String getHashCode() {
        return hashCode;
    }

    public void setHashCode(String hashCode) {
        this.hashCode = hashCode;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getModifierId() {
        return modifierId;
    }

    public void setModifierId(String modifierId) {
        this.modifierId = modifierId;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public SourceManageVO toVO() throws ModelParseException {
        SourceManageVO vo = new SourceManageVO();
        vo.setId(id);
        vo.setSourceName(sourceName);
        vo.setSourceType(sourceType);
        vo.setConnectionType(connectionType);
        vo.setPublic(isPublic == 1);
        vo.setCreatorId(creatorId);
        // A missing create time becomes 0, the epoch, because the view's primitive long field
        // cannot hold null.
        vo.setCreateTime(createTime == null ? 0L : createTime.getTime());
        // Empty content is skipped as well as null, so a row saved without a source yields a view
        // whose source stays null.
        if (content != null && content.length > 0) {
            try {
                vo.setSource(ABISourceFactory.instanceFromXml(XmlUtil.loadRootElement(new ByteArrayInputStream(content))));
            } catch (XmlParsingException | IOException e) {
                // Both parse failures are wrapped so callers handle a single checked exception
                // type.
                throw new ModelParseException(e);
            }
        }
        return vo;
    }
}
