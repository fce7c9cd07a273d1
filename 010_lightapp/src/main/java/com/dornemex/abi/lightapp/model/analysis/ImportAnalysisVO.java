/*
 * Adds import details to an analysis and its granted users: the target directory and path, whether
 * to overwrite and which publishId is overwritten, a chosen name and type, a tag, and a duplicate
 * marker. The overwrite and duplicate flags are kept as strings, not booleans.
 */
package com.dornemex.abi.lightapp.model.analysis;

import com.dornemex.abi.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 导入的分析及其导入信息
 */
public class ImportAnalysisVO extends AnalysisPermissionVO {

    /**
     * 分析导入的目标目录
     */
    private String directoryName;
    /**
     * Path segments of the target directory; the list starts empty.
     */
    private List<String> fullPathName = new ArrayList<>(4);
    /**
     * 被覆盖的主题的publishId
     */
    private String needOverwritePublishId;
    /**
     * 是否覆盖导入
     */
    private String overwrite;
    /**
     * 指定的主题、分析的名称
     */
    private String themeName;
    /**
     * 主题或分析的类型
     */
    private String themeType;

    /**
     * 主题/分析导入时标签
     */
    private String tagId;

    /**
     * 导入时是否重复
     */
    private String duplicate;

    public String getDirectoryName() {
        return directoryName;
    }

    public void setDirectoryName(String directoryName) {
        this.directoryName = directoryName;
    }

    public String getOverwrite() {
        return overwrite;
    }

    public void setOverwrite(String overwrite) {
        this.overwrite = overwrite;
    }

    public String getThemeName() {
        return themeName;
    }

    public void setThemeName(String themeName) {
        this.themeName = themeName;
    }

    public String getThemeType() {
        return themeType;
    }

    public void setThemeType(String themeType) {
        this.themeType = themeType;
    }

    public String getNeedOverwritePublishId() {
        return needOverwritePublishId;
    }

    public void setNeedOverwritePublishId(String needOverwritePublishId) {
        this.needOverwritePublishId = needOverwritePublishId;
    }

    public String getDuplicate() {
        return duplicate;
    }

    public void setDuplicate(String duplicate) {
        this.duplicate = duplicate;
    }

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public void setFullPathName(List<String> fullPathName) {
        this.fullPathName = fullPathName;
    }

    public List<String> getFullPathName() {
        // On first read, an empty path is filled with directoryName, so this getter changes the
        // stored list: an empty list with directoryName "Reports" becomes ["Reports"], and a null
        // directoryName adds a null element.
        if (CollectionUtils.isEmpty(fullPathName)) {
            fullPathName.add(directoryName);
        }
        return fullPathName;
    }

}
