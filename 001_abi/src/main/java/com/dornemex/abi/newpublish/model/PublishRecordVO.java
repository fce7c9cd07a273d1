/*
 * Carries a publish record between the service and the client, adding to the stored columns the
 * publish source, an app-menu target, the viewers, per-operation restrictions and display strings.
 * Clients send it as JSON to savePublishRecord and updatePublishRecord; the test fills name,
 * targetType, directoryId or appMenuPath, sourceId, sourceType, imagePath, users and
 * noOperValueMap. The formatted* strings and publisher are separate String fields beside the
 * Timestamps, so changing a time does not update its text.
 */
package com.dornemex.abi.newpublish.model;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

/**
 * 发布记录；users/roles 为可查看的用户和角色，noOperValueMap 为各操作权限类型禁用的操作值
 */
public class PublishRecordVO {

    private String id;
    private String publishId;
    private String name;
    private String targetType;
    private String directoryId;
    private String imagePath;
    private String description;
    private String spaceId;
    private String creatorId;
    private String modifierId;
    /**
     * Timestamps here, while PublishRecordPO uses java.util.Date; since Timestamp extends Date, a
     * VO time can be put in a PO field without conversion.
     */
    private Timestamp createTime;
    private Timestamp modifiedTime;
    private String type;
    /**
     * sourceId and sourceType name what is published; in the test sourceType "0" goes with a chart
     * resource id and "1" with a dashboard resource id, and hasPublishRecord looks records up by
     * this pair.
     */
    private String sourceId;
    private String sourceType;
    private String excludeId;
    /**
     * Place in the app menu tree; the test sends cloudId, appId and appMenuId with targetType "1",
     * and getAppMenuTree then shows the cloud as cloud:c1 with the menu as menu:m1.
     */
    private PublishAppMenuVO appMenuPath;
    /**
     * Users allowed to view the record, each a value and display text; the test passes only the
     * value, and an update with an empty list takes the viewer's access away, after which
     * loadPublishedChartContent is refused with 5020006.
     */
    private List<ValueTextPair> users;
    private List<ValueTextPair> roles;
    /**
     * Maps an operation type code to an int of disabled operations; with {"0":2} the test expects
     * operation code "0" of type "0" to be refused, while code "1" of type "0" and code "0" of
     * type "1" stay allowed.
     */
    private Map<String, Integer> noOperValueMap;
    private String publisher;
    private String formattedCreateTime;
    private String formattedModifiedTime;
    private String formattedPublishModifiedTime;
    private String permissionTarget;
    private String publishSource;
    private String publishPath;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPublishId() {
        return publishId;
    }

    public void setPublishId(String publishId) {
        this.publishId = publishId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTargetType() {
        return targetType;
    }

    public void setTargetType(String targetType) {
        this.targetType = targetType;
    }

    public String getDirectoryId() {
        return directoryId;
    }

    public void setDirectoryId(String directoryId) {
        this.directoryId = directoryId;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSpaceId() {
        return spaceId;
    }

    public void setSpaceId(String spaceId) {
        this.spaceId = spaceId;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getModifierId() {
        return modifierId;
    }

    public void setModifierId(String modifierId) {
        this.modifierId = modifierId;
    }

    public Timestamp getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Timestamp createTime) {
        this.createTime = createTime;
    }

    public Timestamp getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(Timestamp modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getExcludeId() {
        return excludeId;
    }

    public PublishAppMenuVO getAppMenuPath() {
        return appMenuPath;
    }

    public void setAppMenuPath(PublishAppMenuVO appMenuPath) {
        this.appMenuPath = appMenuPath;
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

    public Map<String, Integer> getNoOperValueMap() {
        return noOperValueMap;
    }

    public void setNoOperValueMap(Map<String, Integer> noOperValueMap) {
        this.noOperValueMap = noOperValueMap;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getFormattedCreateTime() {
        return formattedCreateTime;
    }

    public void setFormattedCreateTime(String formattedCreateTime) {
        this.formattedCreateTime = formattedCreateTime;
    }

    public void setFormattedModifiedTime(String formattedModifiedTime) {
        this.formattedModifiedTime = formattedModifiedTime;
    }

    public void setFormattedPublishModifiedTime(String formattedPublishModifiedTime) {
        this.formattedPublishModifiedTime = formattedPublishModifiedTime;
    }

    public void setPermissionTarget(String permissionTarget) {
        this.permissionTarget = permissionTarget;
    }

    public void setPublishSource(String publishSource) {
        this.publishSource = publishSource;
    }

    public String getPublishPath() {
        return publishPath;
    }

    public void setPublishPath(String publishPath) {
        this.publishPath = publishPath;
    }
}
