/*
 * Holds one row of resource statistics: counts of subjects, datasets, publish models and push
 * configurations plus a total, tied to a user and a space. toMap turns the row into string pairs
 * for output. The total is stored as set and is not computed from the other counts here.
 */
package com.dornemex.abi.manage.resourcestatistics.model;

import com.dornemex.abi.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class StatisticsVO {

    private String userId;
    private int subjectNum;
    private int dsbNum;
    private int publishNum;
    private int pushConfigNum;
    private int total;
    private String userAndName;
    private String spaceId;
    
    /**
     * As a primitive it reads 0 until it is set.
     */
    private int spaceType;
    private String spaceName;
    private String spaceCreator;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getSubjectNum() {
        return subjectNum;
    }

    public void setSubjectNum(int subjectNum) {
        this.subjectNum = subjectNum;
    }

    public int getDsbNum() {
        return dsbNum;
    }

    public void setDsbNum(int dsbNum) {
        this.dsbNum = dsbNum;
    }

    public int getPublishNum() {
        return publishNum;
    }

    public void setPublishNum(int publishNum) {
        this.publishNum = publishNum;
    }

    public int getPushConfigNum() {
        return pushConfigNum;
    }

    public void setPushConfigNum(int pushConfigNum) {
        this.pushConfigNum = pushConfigNum;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public String getUserAndName() {
        return userAndName;
    }

    public void setUserAndName(String userAndName) {
        this.userAndName = userAndName;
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

    public String getSpaceCreator() {
        return spaceCreator;
    }

    public void setSpaceCreator(String spaceCreator) {
        this.spaceCreator = spaceCreator;
    }

    /**
     * Builds a new HashMap each call, with the counts rendered by String.valueOf, e.g. a
     * subjectNum of 3 becomes "3". userId and spaceId are put as they are and may be null.
     * spaceType, spaceName and spaceCreator are not included in the map.
     */
    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("userId", getUserId());
        // A null or empty userAndName is written as a single space, so this key always holds a
        // non-empty string.
        if(StringUtils.isNotEmpty(userAndName)){
            map.put("userAndName", getUserAndName());
        }else{
            map.put("userAndName", " ");
        }
        map.put("subjectNum", String.valueOf(getSubjectNum()));
        map.put("dsbNum", String.valueOf(getDsbNum()));
        map.put("publishNum", String.valueOf(getPublishNum()));
        map.put("pushConfigNum", String.valueOf(getPushConfigNum()));
        map.put("spaceId",getSpaceId());
        map.put("total", String.valueOf(getTotal()));
        return map;
    }

}
