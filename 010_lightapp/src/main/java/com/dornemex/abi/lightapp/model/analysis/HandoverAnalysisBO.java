/*
 * Carries one analysis for a handover: its ids, names, owner unionId, user, view type and
 * directory path. parseObject fills the fields from a positional query row, and getFullPathName
 * falls back to the directory name when no path was set.
 */
package com.dornemex.abi.lightapp.model.analysis;

import com.dornemex.abi.lightapp.model.user.UserDO;
import com.dornemex.abi.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class HandoverAnalysisBO {
    private long analysisId;
    private String publishId;
    private long directoryId;
    private String analysisName;
    private String directoryName;
    /**
     * Starts as an empty list with room for four names; these are the path segments that
     * getFullPathNameStr joins.
     */
    private List<String> fullPathName = new ArrayList<>(4);
    private String unionId;
    private UserDO userDO;
    private ViewTypeEnum viewType;

    public long getAnalysisId() {
        return analysisId;
    }

    public void setAnalysisId(long analysisId) {
        this.analysisId = analysisId;
    }

    public String getPublishId() {
        return publishId;
    }

    public void setPublishId(String publishId) {
        this.publishId = publishId;
    }

    public long getDirectoryId() {
        return directoryId;
    }

    public void setDirectoryId(long directoryId) {
        this.directoryId = directoryId;
    }

    public String getAnalysisName() {
        return analysisName;
    }

    public void setAnalysisName(String analysisName) {
        this.analysisName = analysisName;
    }

    public String getDirectoryName() {
        return directoryName;
    }

    public void setDirectoryName(String directoryName) {
        this.directoryName = directoryName;
    }

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public UserDO getUserDO() {
        return userDO;
    }

    public void setUserDO(UserDO userDO) {
        this.userDO = userDO;
    }

    public ViewTypeEnum getViewType() {
        return viewType;
    }

    public void setViewType(ViewTypeEnum viewType) {
        this.viewType = viewType;
    }

    public void setFullPathName(List<String> fullPathName) {
        this.fullPathName = fullPathName;
    }

    public List<String> getFullPathName() {
        // When the path is empty, this adds directoryName to it and so changes the stored list;
        // later calls return that one-element list unchanged.
        if (CollectionUtils.isEmpty(fullPathName)) {
            fullPathName.add(directoryName);
        }
        return fullPathName;
    }
    
    public String getFullPathNameStr() {

        // Joins the list as it is, without the fallback: ["Root", "Sales"] gives "Root/Sales", and
        // an empty list gives an empty string unless getFullPathName ran first.
        return String.join("/", fullPathName);
    }

    /**
     * Reads seven columns in order: analysis id, publish id, directory id, analysis name, union
     * id, directory name, view type. Long.parseLong throws NumberFormatException if either id
     * column is null.
     */
    public void parseObject(Object[] array) {
        int i = 0;
        this.setAnalysisId(Long.parseLong(getStringValue(array[i++])));
        this.setPublishId(getStringValue(array[i++]));
        this.setDirectoryId(Long.parseLong(getStringValue(array[i++])));
        this.setAnalysisName(getStringValue(array[i++]));
        this.setUnionId(getStringValue(array[i++]));
        this.setDirectoryName(getStringValue(array[i++]));
        this.setViewType(ViewTypeEnum.fromPersistance(getStringValue(array[i++])));
    }

    private String getStringValue(Object object) {
        if (object != null) {
            return object.toString();
        } else {
            return null;
        }
    }

}
