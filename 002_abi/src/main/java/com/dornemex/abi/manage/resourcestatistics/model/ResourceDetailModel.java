/*
 * Describes one counted resource in the resource statistics and can flatten itself into a string
 * map. toMap is the bridge to consumers that want plain key-value rows. Each key is spelled
 * exactly like its field, so a renamed field must also be renamed in toMap, or the two drift
 * apart.
 */
package com.dornemex.abi.manage.resourcestatistics.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 资源统计的一条资源明细（主题、仪表板、发布或推送设置）。toMap的键与字段同名，供页面和导出使用。
 */
public class ResourceDetailModel {

    private String fid;
    private String name;
    private String pathName;
    /** ResourceColumnEnum 的名字，或发布来源 */
    private String type;
    private String userId;
    private String userName;
    /**
     * Raw creation time as a long. createTimeFormat holds the display text separately and is never
     * derived from this value here, so nothing keeps the two in step.
     */
    private long createTime;
    private String createTimeFormat;
    private String spaceId;
    private int spaceType;
    private String spaceName;

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPathName() {
        return pathName;
    }

    public void setPathName(String pathName) {
        this.pathName = pathName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getCreateTimeFormat() {
        return createTimeFormat;
    }

    public void setCreateTimeFormat(String createTimeFormat) {
        this.createTimeFormat = createTimeFormat;
    }

    public String getSpaceId() {
        return spaceId;
    }

    public void setSpaceId(String spaceId) {
        this.spaceId = spaceId;
    }

    public int getSpaceType() {
        return spaceType;
    }

    public void setSpaceType(int spaceType) {
        this.spaceType = spaceType;
    }

    public String getSpaceName() {
        return spaceName;
    }

    public void setSpaceName(String spaceName) {
        this.spaceName = spaceName;
    }

    /**
     * Builds a fresh HashMap on every call, so callers may change it freely. Null string fields
     * are stored as null values, while the two numeric fields always become text.
     */
    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("fid", fid);
        map.put("name", name);
        map.put("pathName", pathName);
        map.put("type", type);
        map.put("userId", userId);
        map.put("userName", userName);
        // String.valueOf on a long never yields null: an unset time gives "0", and a time of 123
        // gives "123".
        map.put("createTime", String.valueOf(createTime));
        map.put("createTimeFormat", createTimeFormat);
        map.put("spaceId", spaceId);
        map.put("spaceType", String.valueOf(spaceType));
        map.put("spaceName", spaceName);
        return map;
    }
}
