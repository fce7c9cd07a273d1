/*
 * Base value object for a publish entry. It carries identity, naming and path, source scheme,
 * ownership and space fields, permission targets, and flags for overwrite and carried data, all
 * set through plain accessors. toPO is the only logic: it copies most fields into a new PublishPO,
 * turns the source type name into a PublishSourceEnum and the epoch-millisecond create time into a
 * Date, and stamps the update time with the current moment. Display fields are not copied: the
 * creator, space and modifier names, the source names, users, roles, permission labels and the
 * preset flag.
 */
package com.dornemex.abi.publish.model;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Declared abstract but has no abstract methods; subclasses inherit all of the state and toPO.
 */
public abstract class AbstarctPublishVO {

    /**
     * The update codes are consecutive plain ints from 0 to 12, not bit flags, so each stands for
     * one case and they cannot be combined with OR.
     */
    public static final int UPDATE_NAME = 0;

    public static final int UPDATE_PATH = 1;

    public static final int UPDATE_USER = 2;

    public static final int UPDATE_ROLE = 3;

    public static final int UPDATE_SCHEME = 4;

    public static final int UPDATE_ANALYSIS = 5;

    public static final int UPDATE_ALL = 6;

    public static final int UPDATE_NOSCHEME = 7;

    public static final int UPDATE_ALL_CARRYDATA = 8;

    public static final int UPDATE_USER_AND_ROLE = 9;

    public static final int UPDATE_CREATETIME = 10;

    public static final int UPDATE_PERM_LABEL = 11;

    public static final int UPDATE_AUTH_TARGET = 12;

    /** 主键 */
    protected String id;

    /** 发布目标类型 */
    protected int publishTargetType;

    /**
     * Must be null or the exact name of a PublishSourceEnum constant, because toPO passes it to
     * valueOf, which throws IllegalArgumentException for any other text.
     */
    protected String publishSourceType;

    /** 发布来源名称 */
    protected String publishSourceName;

    /** 发布来源分组名称 */
    protected String publishSourceGroupName;

    /** 名称 */
    protected String name;

    /** 路径 */
    protected String path;

    /** 方案 */
    protected String schemaId;

    /**
     * 是否可分析
     */
    protected boolean isCanAnalysis;

    /**
     * toPO copies creatorId but not creatorName; the same split holds for modifier id versus name,
     * and for spaceId and spaceCreatorId versus space name and type.
     */
    private String creatorId;

    private String creatorName;

    private String spaceId;

    private String spaceName;

    private String spaceType;

    private String spaceCreatorId;

    private String modifierId;

    private String modifierName;

    /**
     * Holds milliseconds since the epoch and is boxed so that null can mean unset, in which case
     * toPO uses the current time as the create time.
     */
    private Long createTime;


    public String getSpaceName() {
        return this.spaceName;
    }

    public void setSpaceName(String spaceName) {
        this.spaceName = spaceName;
    }

    public String getSpaceType() {
        return this.spaceType;
    }

    public void setSpaceType(String spaceType) {
        this.spaceType = spaceType;
    }

    public String getModifierName() {
        return this.modifierName;
    }

    public void setModifierName(String modifierName) {
        this.modifierName = modifierName;
    }

    public Long getCreateTime() {
        return this.createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public String getModifierId() {
        return this.modifierId;
    }

    public void setModifierId(String modifierId) {
        this.modifierId = modifierId;
    }

    public String getCreatorName() {
        return this.creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getCreatorId() {
        return this.creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getSpaceId() {
        return this.spaceId;
    }

    public void setSpaceId(String spaceId) {
        this.spaceId = spaceId;
    }

    public String getSpaceCreatorId() {
        return this.spaceCreatorId;
    }

    public void setSpaceCreatorId(String spaceCreatorId) {
        this.spaceCreatorId = spaceCreatorId;
    }

    /**
     * 正在执行中的标签
     */
    protected Map<String, String> executingTagMap;

    public Map<String, String> getExecutingTagMap() {
        return this.executingTagMap;
    }

    public void setExecutingTagMap(Map<String, String> executingTagMap) {
        this.executingTagMap = executingTagMap;
    }

    public String getPublishSourceFId() {
        return this.publishSourceFId;
    }

    /**
     * 发布的来源方案的FileId
     */
    protected String publishSourceFId;

    public void setPublishSourceFId(String publishSourceFId) {
        this.publishSourceFId = publishSourceFId;
    }

    /**************************权限信息******************************/
    /**
     * 需要进行关联的用户信息
     */
    protected List<ValueTextPair> users;

    /**
     * 需要进行关联的角色信息
     */
    protected List<ValueTextPair> roles;

    /**
     * 需要进行关联的权限标签信息
     */
    protected List<PermissionLabelVO> permLabels;

    /**************************权限信息*****************************/

    /** 子页签关系标签 Id */
    protected String tagId;

    /**
     * 路径的文本形式
     */
    protected String pathText;

    /**
     * 是否携带数据
     */
    protected boolean carryData;

    /**
     * 是否覆盖旧的内容
     */
    protected boolean isOverwrite;

    /**
     * 是否同时添加旧的权限
     */
    protected boolean isAddOldPermission;

    /**
     * 是否为预置内容
     */
    protected boolean isPreset;

    /**
     * failedUserIds, carryUsers, noOperValueMap and lastBiztag have no logic here; toPO hands them
     * to the matching PublishPO setters.
     */
    protected List<String> failedUserIds;

    protected List<ValueTextPair> carryUsers;

    protected Map<String, Integer> noOperValueMap;

    protected String lastBiztag;

    public String getLastBiztag() {
        return lastBiztag;
    }

    public void setLastBiztag(String lastBiztag) {
        this.lastBiztag = lastBiztag;
    }

    /**
     * The getters return the stored collection objects themselves, so changes made through them
     * alter this VO.
     */
    public List<ValueTextPair> getCarryUsers() {
        return carryUsers;
    }

    public void setCarryUsers(List<ValueTextPair> carryUsers) {
        this.carryUsers = carryUsers;
    }

    public List<String> getFailedUserIds() {
        return failedUserIds;
    }

    public void setFailedUserIds(List<String> failedUserIds) {
        this.failedUserIds = failedUserIds;
    }

    public boolean isPreset() {
        return this.isPreset;
    }

    public void setPreset(boolean isPreset) {
        this.isPreset = isPreset;
    }

    public Map<String, Integer> getNoOperValueMap() {
        return this.noOperValueMap;
    }

    public void setNoOperValueMap(Map<String, Integer> noOperValueMap) {
        this.noOperValueMap = noOperValueMap;
    }

    public boolean isCarryData() {
        return this.carryData;
    }

    public boolean isOverwrite() {
        return this.isOverwrite;
    }

    public void setOverwrite(boolean overwrite) {
        this.isOverwrite = overwrite;
    }

    public boolean isAddOldPermission() {
        return this.isAddOldPermission;
    }

    public void setAddOldPermission(boolean isAddOldPermission) {
        this.isAddOldPermission = isAddOldPermission;
    }

    public void setCarryData(boolean carryData) {
        this.carryData = carryData;
    }

    /**
     * @return 主键
     */
    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * A primitive that reads as 0 when never set; toPO copies it unchanged.
     */
    public int getPublishTargetType() {
        return this.publishTargetType;
    }

    public void setPublishTargetType(int publishTargetType) {
        this.publishTargetType = publishTargetType;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * The is-prefixed boolean fields (isCanAnalysis, isOverwrite, isAddOldPermission, isPreset)
     * are exposed through accessors without the extra prefix, such as isOverwrite() and
     * setOverwrite.
     */
    public boolean isCanAnalysis() {
        return this.isCanAnalysis;
    }

    public void setCanAnalysis(boolean isCanAnalysis) {
        this.isCanAnalysis = isCanAnalysis;
    }

    /**
     * users, roles and permLabels are held here only; toPO leaves them out, so they never reach
     * the PublishPO.
     */
    public List<ValueTextPair> getUsers() {
        return this.users;
    }

    public void setUsers(List<ValueTextPair> users) {
        this.users = users;
    }

    public List<ValueTextPair> getRoles() {
        return this.roles;
    }

    public void setRoles(List<ValueTextPair> roles) {
        this.roles = roles;
    }

    /**
     * @return 子页签关系标签Id
     */
    public String getTagId() {
        return this.tagId;
    }

    /**
     * @param tagId
     *            子页签关系标签Id
     */
    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    /**
     * @return 发布报表路径的显示
     */
    public String getPathText() {
        return this.pathText;
    }

    /**
     * @param pathText
     *            发布报表路径的显示
     */
    public void setPathText(String pathText) {
        this.pathText = pathText;
    }

    /**
     * @return the schemaId
     */
    public String getSchemaId() {
        return this.schemaId;
    }

    /**
     * @param schemaId
     *            the schemaId to set
     */
    public void setSchemaId(String schemaId) {
        this.schemaId = schemaId;
    }

    public String getPublishSourceType() {
        return this.publishSourceType;
    }

    public void setPublishSourceType(String publishSourceType) {
        this.publishSourceType = publishSourceType;
    }

    public String getPublishSourceName() {
        return this.publishSourceName;
    }

    public void setPublishSourceName(String publishSourceName) {
        this.publishSourceName = publishSourceName;
    }

    public String getPublishSourceGroupName() {
        return this.publishSourceGroupName;
    }

    public void setPublishSourceGroupName(String publishSourceGroupName) {
        this.publishSourceGroupName = publishSourceGroupName;
    }

    public List<PermissionLabelVO> getPermLabels() {
        return this.permLabels;
    }

    public void setPermLabels(List<PermissionLabelVO> permLabels) {
        this.permLabels = permLabels;
    }

    /**
     * Creates a fresh PublishPO on each call and does not change this VO.
     */
    public PublishPO toPO(String userId) {
        PublishPO publishInfo = new PublishPO();
        publishInfo.setId(this.id);
        publishInfo.setName(this.name);
        publishInfo.setPath(this.path);
        publishInfo.setPathText(this.pathText);
        publishInfo.setPublishTargetType(this.publishTargetType);
        // A null source type leaves the PO's source type unset instead of failing.
        if (this.publishSourceType != null) {
            PublishSourceEnum publishSourceEnum = PublishSourceEnum.valueOf(this.publishSourceType);
            publishInfo.setPublishSourceType(publishSourceEnum);
        }
        publishInfo.setCanAnalysis(this.isCanAnalysis);
        publishInfo.setTagId(this.tagId);
        publishInfo.setCreatorId(this.creatorId);
        publishInfo.setSchemaId(this.schemaId);
        // For example, createTime 0 gives the epoch instant and null gives now; either way the
        // update time below is always the current time.
        if (this.createTime != null) {
            publishInfo.setCreateTime(new Date(this.createTime));
        }
        else {
            publishInfo.setCreateTime(new Date());
        }
        publishInfo.setUpdateTime(new Date());
        publishInfo.setCarryData(this.carryData);
        publishInfo.setOverwrite(this.isOverwrite);
        publishInfo.setAddOldPermission(this.isAddOldPermission);
        publishInfo.setFailedUserIds(this.failedUserIds);
        publishInfo.setCarryUsers(this.carryUsers);
        publishInfo.setNoOperValueMap(this.noOperValueMap);
        publishInfo.setPublishSourceFId(this.publishSourceFId);
        publishInfo.setLastBiztag(this.lastBiztag);
        publishInfo.setExecutingTagMap(this.executingTagMap);
        publishInfo.setSpaceId(this.spaceId);
        publishInfo.setSpaceCreatorId(this.spaceCreatorId);
        publishInfo.setModifierId(this.modifierId);

        return publishInfo;
    }
}
